/*
 * Builds a translation task for process sync by writing each translation argument both as a task
 * option and as a "name:value" line in a text file in the staging location. That file is then
 * registered as the task's input, and the task gets a reference id.
 */
package com.teamcenter.ets.translator.ugs.cpd_process_sync;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep
{
	private static Registry registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.cpd_process_sync.cpd_process_sync");

	@Override
	public TranslationTask prepareTask() throws Exception 
	{
	    // Create and fill in the TranslationTask.
        TranslationTask zTransTask = new TranslationTask();
        String scInputFileName = "cpd_process_sync.txt";
        request.getPropertyObject("primaryObjects").getModelObjectArrayValue();

        // The file name is fixed, and FileOutputStream truncates an existing file, so a second run
        // in the same staging location replaces the earlier content.
        String scInputFile = stagingLoc + File.separatorChar + scInputFileName;
        PrintStream zInputFilePrintStream = new PrintStream(new FileOutputStream(scInputFile));
        try {
            Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
            for(Map.Entry<String,String> entry : translationArgs.entrySet()) {
                String optionName  = entry.getKey();                    
                String optionVal   = entry.getValue();
                addOptions(zTransTask, optionName, optionVal);
                // An argument with key mode and value full is written as the line "mode:full", in
                // the platform default encoding.
                zInputFilePrintStream.println(optionName+":"+optionVal);
            }

            //  prep the task: set InputFormat, InputFiles (move file) , and OutputFiles
            zTransTask = prepTransTask (zTransTask, null, null, scInputFileName, false, false, null, 0, null);

        } finally {
            // The stream is closed in finally, so the file handle is released even when
            // prepTransTask throws.
            zInputFilePrintStream.close(); 
        }
        return addRefIdToTask( zTransTask, 0 );
	}
}
