/*
 * Builds the input for a project translation from the request's translator arguments. The "task"
 * and "schedule" arguments are required; if either is missing or empty, the error is logged and an
 * exception is thrown. The optional "status", "enddate" and "recalculate" arguments are kept only
 * when non-empty. The values are written as a properties file in the staging location, and the
 * returned translation task refers to that file by name.
 */
package com.teamcenter.ets.translator.ugs.projecttrans;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class TaskPrep extends DefaultTaskPrep
{
	private static final String s_scTASK = "task";
	private static final String s_scSCHEDULE = "schedule";
	private static final String s_scSTATUS = "status";
	private static final String s_scEND_DATE = "enddate";
	private static final String s_scRECALC = "recalculate";
	/**
	 * Relative name of the input file; it is used both to write the file under stagingLoc and as
	 * the file argument to prepTransTask, so the two must match.
	 */
	private static final String s_scINPUT_FILENAME = "job.properties";

	public TranslationTask prepareTask() throws Exception
	{
		String     scTask;
		String     scSchedule;
		String     scStatus;
		String     scEndDate;
		String     scRecalc;

		scTask = TranslationRequest.getTranslationArgValue(request, s_scTASK);
		if (scTask == null || scTask.length() == 0) 
		{ 
			String scMsg =
				"Invalid task translator args in the ETS Request Object. Value set to " + scTask;
			m_zTaskLogger.error(scMsg);
			throw new Exception(scMsg);
		}

		scSchedule = TranslationRequest.getTranslationArgValue(request, s_scSCHEDULE);
		if (scSchedule == null || scSchedule.length() == 0) 
		{ 
			String scMsg =
				"Invalid schedule translator args in the ETS Request Object. Value set to " + scSchedule;
			m_zTaskLogger.error(scMsg);
			throw new Exception(scMsg);
		}

		// Unlike task and schedule, these may be null or empty and are not checked here.
		scStatus = TranslationRequest.getTranslationArgValue(request, s_scSTATUS);
		scEndDate = TranslationRequest.getTranslationArgValue(request, s_scEND_DATE);
		scRecalc = TranslationRequest.getTranslationArgValue(request, s_scRECALC);

		if ( m_zTaskLogger.isDebugEnabled() )
		{
			m_zTaskLogger.debug("task is "+scTask);
			m_zTaskLogger.debug("schedule is "+scSchedule);
			m_zTaskLogger.debug("status is "+scStatus);
			m_zTaskLogger.debug("enddate is "+scEndDate);
			m_zTaskLogger.debug("recalculate is "+scRecalc);
		}

		Properties zProp = new Properties();

		zProp.put(s_scTASK, scTask);
		zProp.put(s_scSCHEDULE, scSchedule);
		// The guards are needed because Properties rejects null values with a
		// NullPointerException; empty values are also left out of the file.
		if ( scStatus != null && scStatus.length() > 0 )
		{
			zProp.put(s_scSTATUS, scStatus);
		}
		if ( scEndDate != null && scEndDate.length() > 0 )
		{
			zProp.put(s_scEND_DATE, scEndDate);
		}
		if ( scRecalc != null && scRecalc.length() > 0 )
		{
			zProp.put(s_scRECALC, scRecalc);
		}

		// Write the property file
		m_zTaskLogger.debug("Writing input property file");
		FileOutputStream zPropFileOutStr = new FileOutputStream(stagingLoc + File.separatorChar + s_scINPUT_FILENAME);
		zProp.store(zPropFileOutStr, "Project Translator input text file.");
		zPropFileOutStr.close();

		// Prepare a translation task
		return addRefIdToTask( prepTransTask(null, null, null, s_scINPUT_FILENAME, false, false, null, 0, null), 0);
	}

}
