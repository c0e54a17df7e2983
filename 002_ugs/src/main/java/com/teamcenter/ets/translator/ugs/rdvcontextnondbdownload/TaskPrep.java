/*
 * Prepares a structure-context download translation task. prepareTask treats the first primary
 * object as the structure context and writes the request's argument keys and data into a staging
 * text file named after the task ID. It then builds translator options from the request's
 * translation arguments plus the login user, group, FSC target, SCO UID and plmxml flag.
 * createTranslationArgsMap gathers these values through setArgument, which skips empty keys or
 * values, and createTranslatorOptions turns each map entry into an Option. The staging file is
 * written before prepTransTask is called, and its file name is passed to that call.
 */
package com.teamcenter.ets.translator.ugs.rdvcontextnondbdownload;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.StructureContext;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslatorOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * Java launcher helper for start_scos translators. This class writes the
 * translation arguments to the input file and prepares the translator options
 * to be sent along with the translation request.
 */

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
		// The path joins the staging directory and the task ID, so task ID "T1" gives stagingLoc
		// plus separator plus "T1.txt". prepTransTask later receives only the bare file name.
		String scPrimaryFile = stagingLoc + File.separatorChar + scPrimaryFileName;
		
		// The file is created before any validation, so a request that fails the checks below
		// still leaves an empty or partial file behind. The finally block closes the stream on
		// every path.
		FileOutputStream zOutputFile = new FileOutputStream(scPrimaryFile);
        PrintStream zPrintStream = new PrintStream(zOutputFile);
        TranslationTask transTask = new TranslationTask();
        try
		{
			// This check runs before the cast below, so an empty request fails with a clear
			// message instead of an index error.
			if(zPrimaryObjs.length<1)
			{	
				String message = "Missing Structure Context Object";
				m_zTaskLogger.debug(message);
				throw new Exception(message);
			}	
			// First object of zPrimaryObjs (ie., zPrimaryObjs[0]) is the
			// structure context object
			StructureContext sco = (StructureContext) zPrimaryObjs[0];
			String scoUid = sco.getUid();
			m_zTaskLogger.debug("  Structure Context(SCO UID) = " + scoUid);

			String[] translationArgs = request.getPropertyObject("argumentKeys").getStringArrayValue();
			String[] translationArgsData = request.getPropertyObject("argumentData").getStringArrayValue();
			// to debug the length of each argument and Data
			int translationArgslen = translationArgs.length;
			// The loop reads translationArgsData[i] for each key, so the data array must have at
			// least as many entries as the keys array.
			int translationArgsdatalen = translationArgsData.length;
			m_zTaskLogger.debug(" translationArgslen " + translationArgslen);
			m_zTaskLogger.debug(" translationArgsData " + translationArgsdatalen);

			// now here appending the arguments with data key with "=" signs
			String appendtext = "";
			String site_URL = "";
			// This stays "false" when the request sends no use_RDV_plmxml_file key.
			String RDV_plmxml_file="false";
			for (int i = 0; i < translationArgs.length; i++)
			{
				m_zTaskLogger.debug("translationArgs " + translationArgs[i]);
				m_zTaskLogger.debug("translationArgsData " + translationArgsData[i]);

				// The first pair replaces the empty text. Each pair adds at least "=###", so every
				// later pair is appended. For example, keys A,B with data 1,2 give "A=1###B=2###".
				if (appendtext.length() > 2)
				{
					appendtext = appendtext + translationArgs[i] + "=" + translationArgsData[i] + "###";
				}
				else
				{
					appendtext = translationArgs[i] + "=" + translationArgsData[i] + "###";
				}
				// Keys match without regard to case, and when a key repeats, the last value wins.
				if (translationArgs[i].equalsIgnoreCase("FSC_TARGETS"))
				{
					site_URL = translationArgsData[i];
				}
				if (translationArgs[i].equalsIgnoreCase("use_RDV_plmxml_file"))
				{
					RDV_plmxml_file = translationArgsData[i];
				}
			}
			// An empty site_URL never reaches the map, because setArgument skips empty values.
			Map<String, String> translationArgsMap = createTranslationArgsMap(scoUid,site_URL,RDV_plmxml_file);
			// Create translator options
			TranslatorOptions transOpts = createTranslatorOptions(translationArgsMap);
			// An empty option set aborts the task before any options are attached to it.
			if (transOpts.getOptionCount() <= 0)
			{
				String message = "Missing Translator Options";
				m_zTaskLogger.debug(message);
				throw new Exception(message);
			}
					
			transTask.setTranslatorOptions(transOpts);

			m_zTaskLogger.debug(" Input Argument to start_scos_dispatcher are  appended  as: " + appendtext);
			// println adds a line terminator after the single joined line.
			zPrintStream.println(appendtext);
		}
		finally
		{
			zPrintStream.close();
		}
		// Prepare translation task
		TranslationTask zTransTask = prepTransTask(transTask, null, null, scPrimaryFileName, false, false, null, 0,null);
		return addRefIdToTask(zTransTask, 0);
	}

		private Map<String, String> createTranslationArgsMap(String scoUid, String siteUrl, String RDV_plmxml_file) throws Exception
	{
		// translation args
		Map<String, String> translationArgsMap = TranslationRequest.getTranslationArgs(request);
		if (translationArgsMap.isEmpty())
		{
			String message = "StructureContext(SCO) UID input to rdvcontextnondbdownload TaskPrep is not found";
			m_zTaskLogger.debug(message);
			throw new Exception(message);
		}
		// Add some options to the full-structure context load request
		User etsUser = SoaHelper.getLoggedInUser();
		// The user is reloaded with login_group fetched so that get_login_group below has a value
		// to return.
		etsUser = (User) SoaHelper.getProperties(etsUser, "login_group");
		Group etsGroup = (Group) etsUser.get_login_group();
		String etsUserId = etsUser.get_user_id();
		String etsGroupName = etsGroup.get_name();
		// username = user ID of the logged-in user
		setArgument(translationArgsMap, "Username", etsUserId);
		// group = name of the logged-in user's login group
		setArgument(translationArgsMap, "Group", etsGroupName);
		// These put calls overwrite any same-named arguments from the request and log the replaced
		// value.
		setArgument(translationArgsMap, "FSC_TARGETS", siteUrl);
		setArgument(translationArgsMap, "SCO_UID", scoUid);
		
		setArgument(translationArgsMap, "RDV_plmxml_file", RDV_plmxml_file);

		return translationArgsMap;
	}

	private TranslatorOptions createTranslatorOptions(Map<String, String> translationArgsMap) throws Exception
	{
		TranslatorOptions transOpts = new TranslatorOptions();
		// Options are added in the map's keySet iteration order.
		for (String key : translationArgsMap.keySet())
		{
			String value = translationArgsMap.get(key);

			Option transOption = new Option();
			//
			// Translator option name
			//
			transOption.setName(key);
			//
			// Translator option value
			//
			transOption.setValue(value);
			//
			// Add option to translator options
			//
			transOpts.addOption(transOption);

			m_zTaskLogger.info("Created option: " + key + " -> " + value);
		}

		return transOpts;
	}

	private void setArgument(Map<String, String> translationArgsMap, String argumentKey, String argumentValue)
	{
		// An empty key is logged and ignored instead of being stored.
		if (argumentKey == null || argumentKey.length() == 0)
		{
			String message = "setArgument skiping empty argumentKey: " + argumentKey;
			m_zTaskLogger.info(message);
			return;
		}
		if (argumentValue == null || argumentValue.length() == 0)
		{
			String message = "setArgument skiping empty argumentValue: " + argumentValue;
			m_zTaskLogger.info(message);
			return;
		}

		// put returns the earlier mapping, which is non-null only when this key was already
		// present.
		Object previousValue = translationArgsMap.put(argumentKey, argumentValue);
		if (previousValue != null)
		{
			m_zTaskLogger.info("setArgument replaced the value for argumentKey: " + argumentKey + ", previous value: "
							+ previousValue.toString());
		}
		return;
	}
}
