package com.teamcenter.ets.translator.ugs.populatefsc;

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
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep {
	@SuppressWarnings("nls")
	@Override
	public TranslationTask prepareTask() throws Exception {
		final ModelObject[] primary_objs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		// validate the input structure context(SCO) object.
		if (primary_objs.length < 1) {
			final String message = "Missing Structure Context Object";
			m_zTaskLogger.debug(message);
			throw new Exception(message);
		}
		final StructureContext sco = (StructureContext) primary_objs[0];
		final String scoUid = sco.getUid();
		m_zTaskLogger.debug("Structure Context(SCO UID) = " + scoUid);

		// Create a dummy root file in the staging area to serve as the task's input file.
		final String dummyAssemNameWithPathSuffix = stagingLoc + File.separator + "dummyRoot.plmxml";
		final File file = new File(dummyAssemNameWithPathSuffix);
		if(!file.createNewFile()){
			final String message = "The dummy file " + dummyAssemNameWithPathSuffix + " could not be created.";
			m_zTaskLogger.debug(message);
		}
		
		final TranslationTask transTask = new TranslationTask();
		final Map<String, String> translationArgsMap = createTranslationArgsMap(scoUid);
		final TranslatorOptions transOpts = createTranslatorOptions(translationArgsMap);

		if (transOpts.getOptionCount() > 0){
			transTask.setTranslatorOptions(transOpts);
			final String assemblySuffix = ".plmxml";
			final TranslationTask zTransTask = prepTransTask(transTask, null, null, file.getName(), false, false, assemblySuffix, 0, null);
			return addRefIdToTask(zTransTask,0);
		}else{
			final String message = "Missing Translator Options";
			m_zTaskLogger.debug(message);
			throw new Exception(message);
		}
	}
	
	/**
	 * Create the translation argument Map from the request's translation arguments.
	 * Also add translation arguments Username, Group and SCO_UID.
	 * @param scoUid the UID of the structure context object
	 * @return the translation argument map
	 * @throws Exception if the request has no translation arguments
	 */
	@SuppressWarnings("nls")
	private Map<String, String> createTranslationArgsMap(final String scoUid) throws Exception{
		final Map<String, String> translationArgsMap = TranslationRequest.getTranslationArgs(request);
		if (translationArgsMap.isEmpty()) {
			final String message = "StructureContext(SCO) UID input to populatefsc TaskPrep is not found"; 
			m_zTaskLogger.debug(message);
			throw new Exception(message);
		}
		// Attach the user name and login group
		User etsUser = SoaHelper.getLoggedInUser();
		etsUser = (User)SoaHelper.getProperties(etsUser, "login_group");
		final Group  etsGroup = (Group) etsUser.get_login_group();
		final String etsUserId = etsUser.get_user_id();
		final String etsGroupName = etsGroup.get_name();
		
		setArgument(translationArgsMap,"Username", etsUserId);
		setArgument(translationArgsMap,"Group", etsGroupName);
		setArgument(translationArgsMap,"SCO_UID", scoUid);
		
		return translationArgsMap;
	}
	
	/**
	 * Create the Translator Task Options from translationArgsMap and add into TranslatorOptions
	 * @param translationArgsMap the translation arguments
	 * @return the translator options, one per argument
	 * @throws Exception
	 */
	@SuppressWarnings("nls")
	private TranslatorOptions createTranslatorOptions(final Map<String, String> translationArgsMap) throws Exception{
		final String argumentDelimeter = "=";
		final TranslatorOptions transOpts = new TranslatorOptions();
		Option transOption = null;
		for (Map.Entry<String, String> entry : translationArgsMap.entrySet()) {
			final String key = entry.getKey();
			final String value = entry.getValue();
			transOption = new Option();
			transOption.setName(key);
			transOption.setValue(value);
			transOpts.addOption(transOption);
			m_zTaskLogger.info("Created option: " + key + " -> " + value);
		}
		return transOpts;
	}
	
	
	/**
	 * Add the argument key and value into the map. The method does not accept and skips
	 * 1) null or empty key
	 * 2) null or empty value
	 * @param translationArgsMap the map to be modified
	 * @param argumentKey The new or to be replaced
	 * @param argumentValue
	 */
	@SuppressWarnings("nls")
	private void setArgument(final Map<String, String> translationArgsMap, final String argumentKey, final String argumentValue) {
		if (null == argumentKey || argumentKey.length() == 0) {
			final String message = "setArgument skiping empty argumentKey: " + argumentKey;
			m_zTaskLogger.info(message);
			return;
		}
		if (null == argumentValue || argumentValue.length() == 0) {
			final String message = "setArgument skiping empty argumentValue: " + argumentValue;
			m_zTaskLogger.info(message);
			return;
		}
		final Object previousValue = translationArgsMap.put(argumentKey, argumentValue);
		if (null != previousValue) {
			m_zTaskLogger.info("setArgument replaced the value for argumentKey: " + argumentKey + ", previous value: " + previousValue.toString());
		}
	}

}
