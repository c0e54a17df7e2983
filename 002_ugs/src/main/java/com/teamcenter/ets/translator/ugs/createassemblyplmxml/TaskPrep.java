/*
 * Builds a translation task for createassemblyplmxml. The translation arguments and a fixed report
 * file name become translator options. A UTF-8 text file holding only the translator name is
 * written to staging and registered as the task input before a reference id is added.
 */
package com.teamcenter.ets.translator.ugs.createassemblyplmxml;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep
{

    @Override
    public TranslationTask prepareTask() throws Exception
    {
        m_zTaskLogger.debug("Start prepareTask() for createassemblyplmxml");
        TranslationTask zTransTask = new TranslationTask();
        // Prefixing the task ID keeps input files of different tasks apart; task ID T1 gives
        // T1createassemblyplmxml.txt.
        String scInputFileName = request.getPropertyObject("taskID").getStringValue() + "createassemblyplmxml.txt";
        // report file name, added to the translator options
        String scReportFileName = "createassemblyplmxml_report.log";
        String scInputFile = stagingLoc + File.separatorChar + scInputFileName;
        // Autoflush is off, so the line only reaches the file when the stream is closed in
        // finally.
        PrintStream zInputFilePrintStream = new PrintStream(new FileOutputStream(scInputFile), false, "UTF-8");
        try
        {
            // Write the translator name on the first line.
            zInputFilePrintStream.println("createassemblyplmxml");
            Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
            // Unlike the arguments, the report name is added after them as its own REPORTFILE
            // option.
            createTranslatorOptions(zTransTask, translationArgs);
            addOptions(zTransTask, "REPORTFILE", scReportFileName);

            // Refer the generated input file in the task.
            zTransTask = prepTransTask (zTransTask, null, null, scInputFileName, false, false, null, 0, null);
        }
        finally
        {
            zInputFilePrintStream.close(); 
        }
        m_zTaskLogger.debug("END prepareTask() for createassemblyplmxml");
        return addRefIdToTask( zTransTask, 0 );
    }
}
