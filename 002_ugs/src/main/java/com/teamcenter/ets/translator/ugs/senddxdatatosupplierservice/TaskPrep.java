/*
 * Writes every translation argument of the request as key=value lines into input.txt in the
 * staging location. It also hands the same map to createTranslatorOptions, so the arguments travel
 * as translator options on transTask. Finally it completes that task through prepTransTask with
 * input.txt as its file.
 */
package com.teamcenter.ets.translator.ugs.senddxdatatosupplierservice;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep
{
    public TranslationTask prepareTask() throws Exception
    {
        FileWriter fw = null;
        TranslationTask transTask = new TranslationTask();
        try
        {          
            // FileWriter encodes with the platform default charset, and input.txt is created or
            // overwritten in stagingLoc.
            fw = new FileWriter(new File(stagingLoc + File.separator + "input.txt"));
            Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
            Iterator<String> it = translationArgs.keySet().iterator();
            // Lines follow the map's key iteration order, one per argument, each ending in a
            // newline. An empty map leaves input.txt empty.
            while (it.hasNext())
            {
                String key = it.next();
                String value = translationArgs.get(key);

                fw.write(key + "=" + value + "\n");
            }

            createTranslatorOptions(transTask, translationArgs);

            fw.flush();
        }
        catch (IOException e)
        {
            m_zTaskLogger.error(e.getMessage());
            throw e;
        }
        finally
        {
            // fw stays null when the FileWriter constructor fails, so the guard skips closing in
            // that case.
            if (fw != null)
            {
                fw.close();
            }
        }

        TranslationTask zTransTask = prepTransTask(transTask, null, null, "input.txt", true, false, null, 0, null);
        
        return addRefIdToTask(zTransTask, 0);
    }

}
