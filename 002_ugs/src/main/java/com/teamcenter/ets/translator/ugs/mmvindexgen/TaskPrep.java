package com.teamcenter.ets.translator.ugs.mmvindexgen;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep {
	public TranslationTask prepareTask() throws Exception {
		m_zTaskLogger.info("In TaskPrep for Translator mmvindexgen");
		// get primary object
		ModelObject[] primary_objs = request.getPropertyObject(
				"primaryObjects").getModelObjectArrayValue();
		int primaryObjectsSize = primary_objs.length;
		// An empty primary list is an error; only index 0 is used after this point.
		if (primaryObjectsSize < 1) {
			String message = "Missing Item Revision Object";
			m_zTaskLogger.error(message);
			throw new Exception(message);
		}
		// A primary object of another type fails here with a ClassCastException before the null
		// check runs.
		ItemRevision itemRev = (ItemRevision) primary_objs[0];
		if (itemRev == null) {
			String message = "NULL Item Revision Object";
			m_zTaskLogger.error(message);
			throw new Exception(message);
		}

		String dummyAssemNameWithPathSuffix = stagingLoc + File.separator
				+ "dummyRoot.plmxml";
		File file = new File(dummyAssemNameWithPathSuffix);
		// createNewFile leaves an existing file in place, so a rerun in the same staging folder
		// does not fail.
		file.createNewFile();

		TranslationTask transTask = new TranslationTask();
		// Must run before createTranslatorOptions, because it supplies the options map.
		Map<String, String> translationArgsMap = createTranslationArgsMap(itemRev);

		createTranslatorOptions(transTask, translationArgsMap);

		
		String assemblySuffix = ".plmxml";
		prepTransTask(transTask, null, itemRev, file.getName(), false, false, assemblySuffix, 0, null);
		return addRefIdToTask(transTask, 0);
	}

	/**
	 * Starts from the request's own translation arguments, which must be empty, and then adds the
	 * item UID and the revision id.
	 */
	private Map<String, String> createTranslationArgsMap(ItemRevision itemRev)
			throws Exception {
		Map<String, String> translationArgsMap = TranslationRequest
				.getTranslationArgs(this.request);
		if(!translationArgsMap.isEmpty()) {
			String message = "Unexpected input to mmvindexgen TaskPrep is found";
			m_zTaskLogger.debug(message);
			throw new Exception(message);
		}
		itemRev.getUid();
		Item item = itemRev.get_items_tag();
		// Gets the first primary object as an ItemRevision, creates an empty dummyRoot.plmxml in
		// the staging location and builds a translation task around that file. Its arguments come
		// from createTranslationArgsMap, which rejects any incoming translation arguments and
		// fills in only the item UID ("itemuid") and revision id ("Revision"). setArgument adds
		// each pair, skipping empty keys or values and logging replaced values. The task is
		// prepared with the revision, the ".plmxml" suffix and reference id 0.
		String itemUID = item.getUid();
		// Loads item_revision_id onto the revision before the getter reads it.
		itemRev = (ItemRevision) SoaHelper.getProperties(itemRev,
				new String[] { "item_revision_id" });
		String revId = itemRev.get_item_revision_id();
		setArgument(translationArgsMap, "itemuid", itemUID);
		setArgument(translationArgsMap, "Revision", revId);
		return translationArgsMap;
	}
	/**
	 * Stores one argument, ignoring null or empty keys and values so that blank entries never
	 * reach the translator.
	 */
	private void setArgument(Map<String, String> translationArgsMap, String argumentKey, String argumentValue) {
		if((null == argumentKey) || ( 0 == argumentKey.length() ) ) {
			String message = "setArgument skiping empty argumentKey: " +  argumentKey; 
			m_zTaskLogger.info(message);
			return;
		}
		if((null == argumentValue) || ( 0 == argumentValue.length() ) ) {
			String message = "setArgument skiping empty argumentValue: " +  argumentValue;
			m_zTaskLogger.info(message);
			return;
		}
		// put returns the old value, which lets a replacement be logged instead of overwritten
		// silently.
		Object previousValue = translationArgsMap.put(argumentKey, argumentValue);
		if(null != previousValue) {
			m_zTaskLogger.info("setArgument replaced the value for argumentKey: " + argumentKey + ", previous value: " + previousValue.toString() );
		}
	}
}
