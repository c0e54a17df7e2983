/*
 * Writes each translation argument of the request as a key=value line to input.txt in the staging
 * location. It then builds a translation task that names that file as input and passes the task
 * through addRefIdToTask with 0.
 */
package com.teamcenter.ets.translator.ugs.msdexchangeservice;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep
{
	/**
	 * Translation Task is prepared.
	 * @return zTransTask
	 *            Created Translation Task
	 * @throws Exception
	 * 
	 */

	@Override
	public TranslationTask prepareTask() throws Exception{

		FileWriter fw = null;

		TranslationTask transTask = new TranslationTask();

		try {
			// write the input parameters to an input file in the translator staging location
			fw = new FileWriter(new File(stagingLoc + File.separator + "input.txt"));

			Map<String,String> translationArgs = TranslationRequest.getTranslationArgs( request );

			for(Map.Entry<String,String> entry : translationArgs.entrySet()){ 

				String key  = entry.getKey();
				String value = entry.getValue();

				// Each pair becomes one line, so key "a" with value "b" gives "a=b"; text
				// containing "=" or a newline is written unchanged.
				fw.write(key+"="+value + "\n");
			} 
			createTranslatorOptions(transTask,translationArgs);

			fw.flush();

			fw.close();
		} catch (IOException  e) {
			// The error is logged and rethrown, so no task is built.
			m_zTaskLogger.error(e.getMessage());
			throw e;
		}finally{
			if (fw != null) {
				fw.close();
			}
		}
		// "input.txt" must match the file written above.
		TranslationTask zTransTask =  prepTransTask(transTask, null, null, "input.txt", true, false, null, 0, null);

		return addRefIdToTask(zTransTask,0);
	}

}
