/*
 * Builds a dispatcher translation task. It writes the request's argument values to a UTF-8 text
 * file, named after the task ID, in the staging location, and registers that file as the task's
 * primary input. The values are joined with commas in array order, and the keys are only logged.
 */
package com.teamcenter.ets.translator.ugs.reqmgmthtmltoword;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Sample Task-Prep-Java-Class for preparing input to reqmgmthtmltoword dispatcher module.
 *
 */
public class TaskPrep extends DefaultTaskPrep
{
    public TranslationTask prepareTask() throws Exception
    {
        String scTaskId = request.getPropertyObject("taskID").getStringValue();
        String scPrimaryFileName = scTaskId + ".txt";
        String scPrimaryFile = stagingLoc + File.separatorChar + scPrimaryFileName;
        OutputStreamWriter outStream = new OutputStreamWriter(new FileOutputStream(scPrimaryFile), StandardCharsets.UTF_8);
        try
        {
            String[] translationArgs = request.getPropertyObject("argumentKeys").getStringArrayValue();
            // Read by the same index as the keys, so a data array shorter than the key array
            // throws ArrayIndexOutOfBoundsException inside the loop.
            String[] translationArgsData = request.getPropertyObject("argumentData").getStringArrayValue();
            String appendtext = "";

            for (int i = 0; i < translationArgs.length; i++)
            {
                m_zTaskLogger.debug("translationArgs " + translationArgs[i]);
                m_zTaskLogger.debug(" translationArgsData " + translationArgsData[i]);

                // Commas go only between values, so data {"a","b","c"} becomes "a,b,c". With no
                // keys the file is written empty.
                if (i > 0)
                {
                    appendtext = appendtext + "," + translationArgsData[i];
                }
                else
                {
                    appendtext = translationArgsData[i];
                }
            }
            m_zTaskLogger.debug(" Input Argument to start reqmgmthtmltoword dispatcher are  appended  as: " + appendtext);
            outStream.write(appendtext);
            outStream.flush();
            outStream.close();
        }
        catch (IOException e)
        {
            m_zTaskLogger.error(e.getMessage());
            throw e;
        }
        finally
        {
            // Runs on every path, so the file handle is released even when writing fails.
            outStream.close();
        }

        // Only the file name is passed, not the full path built above.
        TranslationTask zTransTask = prepTransTask(null, null, null, scPrimaryFileName, false, false, null, 0, null);

        return addRefIdToTask(zTransTask, 0);
    }
}
