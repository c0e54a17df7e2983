/*
 * Builds a structure context download task by writing the request's argument keys and values into
 * a text file in the staging location. prepareTask requires at least one primary object and casts
 * the first one to StructureContext. It joins every key to its value on one line and closes the
 * file. It then passes the file name to prepTransTask.
 */
package com.teamcenter.ets.translator.ugs.rdvcontextdbdownload;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.StructureContext;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class TaskPrep extends DefaultTaskPrep
{

	@Override
	public TranslationTask prepareTask() throws Exception
	{
		//Fetching Primary Objects from translation request
		ModelObject[] zPrimaryObjs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		//Fetching task id for naming the input file
		String scTaskId = request.getPropertyObject("taskID").getStringValue();
		String scPrimaryFileName = scTaskId + ".txt";
		String scPrimaryFile = stagingLoc + File.separatorChar + scPrimaryFileName;
		
		FileOutputStream zOutputFile = new FileOutputStream(scPrimaryFile);
        PrintStream zPrintStream = new PrintStream(zOutputFile);
		try
		{
			// An empty primary object array ends the task with an exception; the output file
			// already exists by then and is still closed by the finally block.
			if(zPrimaryObjs.length<1)
			{	
				String message = "Missing Structure Context Object";
				m_zTaskLogger.debug(message);
				throw new Exception(message);
			}	
			//first object of zPrimaryObjs (ie., zPrimaryObjs[0]) is the structure context object
			StructureContext sco =  (StructureContext) zPrimaryObjs[0];
			String scoUid = sco.getUid();
			m_zTaskLogger.debug("  Structure Context(SCO UID) = " +scoUid);
			
			String[] translationArgs = request.getPropertyObject("argumentKeys").getStringArrayValue();
			String[] translationArgsData = request.getPropertyObject("argumentData").getStringArrayValue();
			//to debug the length of each argument and Data
			int translationArgslen = translationArgs.length;
			int translationArgsdatalen = translationArgsData.length;
			m_zTaskLogger.debug(" translationArgslen "+translationArgslen);
			m_zTaskLogger.debug(" translationArgsData "+translationArgsdatalen);
			//now here appending the arguments with data key with "=" signs
			String appendtext = "";
			// Keys and data are paired by index, so argumentData must have at least as many
			// entries as argumentKeys. Example: keys [a, b] with data [1, 2] give a=1###b=2###.
			for (int i = 0; i < translationArgs.length; i++) 
			{
				m_zTaskLogger.debug("translationArgs " +translationArgs[i]);
				m_zTaskLogger.debug("translationArgsData " +translationArgsData[i]);
				// The text is empty on the first pass, so it is replaced; each pair adds at least
				// four characters, so every later pair is appended.
				if (appendtext.length() > 2)
				{
					appendtext = appendtext + translationArgs[i] + "=" + translationArgsData[i]+"###";
				}
				else
				{
					appendtext =  translationArgs[i] + "=" + translationArgsData[i]+"###";	
				}
			}
			m_zTaskLogger.debug(" Input Argument to start_scos_dispatcher are  appended  as: " +appendtext);
			zPrintStream.println(appendtext); 
		}
		finally
		{
			// Closing here flushes the line before the task is prepared, whether the steps above
			// succeed or fail.
			zPrintStream.close();
		}
		// Prepare translation task
		TranslationTask zTransTask = prepTransTask(null, null, null, scPrimaryFileName, false, false, null,0, null);
		return addRefIdToTask(zTransTask, 0);
	}
}
