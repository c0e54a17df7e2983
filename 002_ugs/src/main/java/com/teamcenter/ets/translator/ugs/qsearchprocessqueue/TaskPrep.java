package com.teamcenter.ets.translator.ugs.qsearchprocessqueue;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This translation service task preparation class creates the
 * {@link TranslationTask} for a qsearchprocessqueue request.
 */
public class TaskPrep extends DefaultTaskPrep
{

    private static com.teamcenter.ets.util.Registry registry = com.teamcenter.ets.util.Registry.getRegistry(
    "com.teamcenter.ets.translator.ugs.qsearchprocessqueue.qsearchprocessqueue" );

    /**
     * Entry method for creating a task and returning it to the translation
     * service.
     * 
     * 
     * @exception Exception
     */
    public TranslationTask prepareTask() throws Exception
    {
        TranslationTask zTransTask = new TranslationTask( );

        /*
         * Initiate the various variables with the data contained in the given
         * request
         */
        String scInputFileName = request.getPropertyObject("taskID").getStringValue()+"_qsearchprocessqueue.txt";

        ModelObject[] primary_objs = request.getPropertyObject( "primaryObjects" )
        .getModelObjectArrayValue( );

        /*
         * stagingLoc is already set up, simply use its value
         */
        // Input file.
        String scInputFile = stagingLoc + File.separatorChar + scInputFileName;
        PrintStream zInputFilePrintStream = new PrintStream( new FileOutputStream(scInputFile) );
         
        for ( int i = 0; i < primary_objs.length; ++i )
         {

            String scUid = primary_objs[i].getUid( );
            
            m_zTaskLogger.debug( "  Object Uid " + scUid );
            
            zInputFilePrintStream.println(scUid);

         }
        
        zInputFilePrintStream.close();
        
        
        /*
         * Send in the various variables to prepTransTask method, this will
         * create the TranslationTask for us
         */
        String scKey="QSearchTranslation";
        
        addOptions( zTransTask, scKey,
                TranslationRequest.getTranslationArgValue( request, scKey  ) );
        
        zTransTask = prepTransTask(zTransTask,null,null,scInputFileName,false,false,null,0, null );

        /*
         * If you are using a parent/child reference Id for each task, construct
         * it here and pass it in as the last argument
         */
        return addRefIdToTask(zTransTask,0);
    }
}
