package com.teamcenter.ets.translator.ugs.subscmplvalidationservice;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Converts a SubAssembly Component Validation Service request to a translation task
 * with a dummy input file in the staging directory.
 */
public class TaskPrep extends DefaultTaskPrep
{
    /** 
     * Overrides the DefaultTaskPrep.prepareTask method.
     * A translation task is created from an empty input file.
     */
    @Override
    public TranslationTask prepareTask() throws Exception
    {
        FileWriter fw = null;

        try
        {
            /* make a dummy input file */
            fw = new FileWriter( new File(stagingLoc + File.separator + "input.txt") );
        }
        catch( IOException ioEx )
        {
            m_zTaskLogger.error( ioEx.getMessage() );
            throw ioEx;
        }
        finally
        {
            if( fw != null )
            {
                fw.close();
            }
        }

        /* specify .out suffix for translator output file */
        TranslationTask zTransTask = prepTransTask(null, null, null, "input.txt", false, false, ".out",0,null);

        return addRefIdToTask( zTransTask, 0 );
    }
}
