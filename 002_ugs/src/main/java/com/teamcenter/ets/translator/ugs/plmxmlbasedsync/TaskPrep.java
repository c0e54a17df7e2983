package com.teamcenter.ets.translator.ugs.plmxmlbasedsync;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * This class handles the task prep tasks for the PlmXmlBasedSync Translator.
 * e.g. prepare the translation task including input file and options. 
 */
public class TaskPrep extends DefaultTaskPrep {

    /**
     * This method handles the actual task preparation for the
     * Plmxmlbasedsync Translator.
     *
     */
    public TranslationTask prepareTask() throws Exception{
    	m_zTaskLogger.debug("Start prepareTask() for plmxmlbasedsync");
        //create translation task
        TranslationTask zTransTask = new TranslationTask();
        
        //prepare input
        String scTaskId = request.getPropertyObject("taskID").getStringValue();
        String scInputFileName = scTaskId + "plmxmlbasedsync.txt";
        String scReportFileName = "plmxmlbasedsync_report.log";
        String scInputFile = stagingLoc + File.separatorChar + scInputFileName;
        PrintStream zInputFilePrintStream = new PrintStream(new FileOutputStream(
        		scInputFile), false, "UTF-8");
        try {
            zInputFilePrintStream.println("parseplmxml");
        
            Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
            
            createTranslatorOptions(zTransTask, translationArgs);
            
            addOptions(zTransTask, "REPORTFILE", scReportFileName);
            
            zTransTask = prepTransTask(zTransTask, null, null, scInputFileName, false, false, null, 0, null);
        } finally {
        	zInputFilePrintStream.close();
        } 
        
        m_zTaskLogger.debug("End prepareTask() for plmxmlbasedsync");
        
        return addRefIdToTask(zTransTask, 0);
    }
}
