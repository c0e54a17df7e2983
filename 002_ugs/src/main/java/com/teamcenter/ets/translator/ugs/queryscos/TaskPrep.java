package com.teamcenter.ets.translator.ugs.queryscos;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This translation service task preparation class creates the
 * {@link TranslationTask} for a queryscos request.
 */
public class TaskPrep extends DefaultTaskPrep
{

    /**
     * Entry method for creating a task and returning it to the translation
     * service.
     * 
     * @exception Exception
     */
    public TranslationTask prepareTask() throws Exception
    {



        String taskId = request.getPropertyObject( "taskID" ).getStringValue( );
       String scPrimaryFileName =   taskId + ".txt";
       String scPrimaryFile = stagingLoc + File.separatorChar + scPrimaryFileName;
       FileOutputStream zOutputFile = new FileOutputStream(scPrimaryFile);
       PrintStream zPrintStream = new PrintStream(zOutputFile);
       
       try
       {
       // ArgumentList name-values should also be present in a file for Dispatcher.
       String[] translationArgs = request.getPropertyObject( "argumentKeys" ).getStringArrayValue( );
       String[] translationArgsData = request.getPropertyObject( "argumentData" ).getStringArrayValue( );

       String appendtext="";
       for (int i=0; i<translationArgs.length; i++)
       {
           m_zTaskLogger.debug("translationArgs " + translationArgs[i]);
           m_zTaskLogger.debug(" translationArgsData " + translationArgsData[i]);
           // sample parameter prints are name=value###name=value###name=value###
           if(appendtext.length() > 2)
           {
               appendtext = appendtext + translationArgs[i] +  "=" +  translationArgsData[i] + "###";
           }
           else
           {
                appendtext = translationArgs[i] +  "=" +  translationArgsData[i] + "###";
           }

       }
       m_zTaskLogger.debug(" Input Argument to start_scos_dispatcher are  appended  as: " +  appendtext);
       zPrintStream.println(appendtext);
       
       }
       
       finally
       {
           zPrintStream.close();

       }
       

       TranslationTask zTransTask = prepTransTask(null,null,null,scPrimaryFileName,false,false,null,0, null);

        /*
         * If you are using a parent/child reference Id for each task, construct
         * it here and pass it in as the last argument
         */
        return addRefIdToTask(zTransTask,0);
    }
}
