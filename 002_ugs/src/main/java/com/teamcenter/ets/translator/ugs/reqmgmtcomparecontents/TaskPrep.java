package com.teamcenter.ets.translator.ugs.reqmgmtcomparecontents;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Java launcher helper for start_scos translators.
 * This class writes the comma separated argument data to the input
 * file that is sent along with the translation request.
 */

public class TaskPrep extends DefaultTaskPrep
{
	@Override
	public TranslationTask prepareTask() throws Exception
	{
		// Fetching task id for naming the input file
		String scTaskId = request.getPropertyObject("taskID").getStringValue();
		String scPrimaryFileName = scTaskId + ".txt";
		String scPrimaryFile = stagingLoc + File.separatorChar + scPrimaryFileName;

		FileOutputStream zOutputFile = new FileOutputStream(scPrimaryFile);
		PrintStream zPrintStream = new PrintStream(zOutputFile);
		try
		{
			String[] translationArgs = request.getPropertyObject("argumentKeys").getStringArrayValue();
			String[] translationArgsData = request.getPropertyObject("argumentData").getStringArrayValue();
			
			String appendtext = "";
			for (int i = 0; i < translationArgs.length; i++)
			{
				m_zTaskLogger.debug("translationArgs " + translationArgs[i]);
				m_zTaskLogger.debug(" translationArgsData " + translationArgsData[i]);

				if (i > 0)
				{
					appendtext = appendtext + "," + translationArgsData[i];
				}
				else
				{
					appendtext = translationArgsData[i];
				}
			}
			m_zTaskLogger.debug(" Input Argument to start_scos_dispatcher are  appended  as: " + appendtext);
			zPrintStream.print(appendtext); 
		}
		finally
		{
			zPrintStream.close();
		}
		// Prepare translation task
		 TranslationTask zTransTask = prepTransTask(null, null, null, scPrimaryFileName, false, false, null, 0, null);
		return addRefIdToTask(zTransTask, 0);
	}
}
