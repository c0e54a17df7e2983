/*
 * Builds a PLMXML replication task. The comma-separated ITEM_LIST argument is written one item per
 * line to a UTF-8 file in staging named after the task id, and every other argument becomes a task
 * option. A fixed REPORTFILE option is added, and then prepTransTask receives the task and the
 * input file name.
 */
package com.teamcenter.ets.translator.ugs.replicateplmxml;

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
        m_zTaskLogger.debug("Start prepareTask() for replicateplmxml");
		TranslationTask zTransTask = new TranslationTask();

		String scTaskId = request.getPropertyObject("taskID").getStringValue();
		String scInputFileName = scTaskId + "objectslist.txt";
		String scReportFileName = "replicateplmxml_report.log";
		String scInputFile  = stagingLoc + File.separatorChar + scInputFileName;
		String delimiter    = ",";
		// Input file listing the items, one per line
        PrintStream zInputFilePrintStream = new PrintStream(new FileOutputStream(scInputFile), false, "UTF-8");
		try {
			Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
			for ( Map.Entry<String, String> entry : translationArgs.entrySet() ) {	
				String optionName = entry.getKey();
				String optionVal = entry.getValue();
				// This is an exact, case-sensitive match, and the value goes only to the file,
				// never to the options. Example: A,B,C gives three lines; split drops empty items
				// after a final comma.
				if (optionName.compareTo("ITEM_LIST") == 0) {
					String[] itemsList = optionVal.split(delimiter);
					for(int i = 0; i < itemsList.length; i++) {
						zInputFilePrintStream.println(itemsList[i]);
					}
					m_zTaskLogger.debug("prepareTask() for replicateplmxml, created input items list");
					continue;
				}
				addOptions(zTransTask, optionName, optionVal);
			}
			// This is added after the loop, so REPORTFILE is set even when the request carries no
			// arguments.
			addOptions(zTransTask, 	"REPORTFILE", 		scReportFileName		);
			zTransTask = prepTransTask(zTransTask, null, null, scInputFileName, false, false, null,0, null);
		} finally {
			zInputFilePrintStream.close();
		}
        m_zTaskLogger.debug("End prepareTask() for replicateplmxml");
		return addRefIdToTask(zTransTask, 0);
	}

}
