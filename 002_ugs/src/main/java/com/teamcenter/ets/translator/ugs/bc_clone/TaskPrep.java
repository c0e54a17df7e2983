/*
 * Builds a translation task whose single source entry is a text file of command-line arguments,
 * written into the staging location and named after the request's task ID. The request's
 * translation arguments become translator options, and two of them steer the rest: single_part
 * picks the argument name for each part, and operation=import switches to the import path. For
 * each primary object, paired by index with a secondary object, the item revision is resolved,
 * privilege is checked, its identifiers are recorded as user attributes, and one or two argument
 * lines are printed. The import path adds a load_log_file line, and other operations attach the
 * collected object UIDs to the data entry instead.
 */
package com.teamcenter.ets.translator.ugs.bc_clone;

import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.translator.ugs.ugtopv.UgCommonUtil;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.RevisionRule;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;
import com.teamcenter.translationservice.task.TranslationData;
import com.teamcenter.translationservice.task.TranslationDataRef;
import com.teamcenter.translationservice.task.TranslationSrcInfo;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslationTaskUtil;
import com.teamcenter.translationservice.task.TranslatorOptions;
import com.teamcenter.translationservice.task.types.TranslationSrcInfoItemFiletypeType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * Prepare BC_Clone translator task
 */
public class TaskPrep extends com.teamcenter.ets.translator.ugs.nxclone.TaskPrep {

	@Override
	public TranslationTask prepareTask() throws Exception {
		// The two arrays are paired by index: secondary object i belongs to primary object i, and
		// a shorter secondary array leaves the trailing primaries with no secondary object.
		ModelObject[] zPrimaryObjs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		ModelObject[] zSecondaryObjs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();
		String scTaskId = request.getPropertyObject("taskID").getStringValue();

		// The task ID names the argument file, so task ID 123 writes 123.txt, and the full path is
		// built under stagingLoc below.
		String scDBStringFileName = scTaskId + ".txt";

		TranslationTask zTask = new TranslationTask();
		TranslationData zDBStringTransData = new TranslationData();
		TranslationSrcInfo zDBStringTransSourceInfo = new TranslationSrcInfo();
		TranslationDBMapInfo zTransDBMapInfo = new TranslationDBMapInfo();

		zDBStringTransSourceInfo.setFiletype(TranslationSrcInfoItemFiletypeType.SOURCE);
		zDBStringTransSourceInfo.setFilename(scDBStringFileName);

		zDBStringTransData.setTranslationSrcInfo(zDBStringTransSourceInfo);
		// The data entry and the task's data reference share id "0", which is what links the
		// single source entry to the reference.
		zDBStringTransData.setId("0");

		zTask.addTranslationData(0, zDBStringTransData);

		TranslationDataRef zDBStringTransDataRef = new TranslationDataRef();
		zDBStringTransDataRef.setId("0");

		zTask.setTranslationDataRef(zDBStringTransDataRef);

		// Create a file in staging location
		String scDBStringFile = stagingLoc + File.separatorChar + scDBStringFileName;

		UgCommonUtil zUgComUtil = new UgCommonUtil(m_zTaskLogger);

		// Both flags are set only by the option scan below and stay false when their options are
		// absent.
		boolean singlePart = false;
		boolean importOperation = false;
		// set the option values
		TranslatorOptions zTransOpts = new TranslatorOptions();
		Map<String, String> defaultOptions = TranslationRequest.getTranslationArgs(request);

		// Every option with a non-null value except operation is forwarded to the translator;
		// operation only selects the import path, and an option with a null value is logged but
		// never forwarded.
		for (Map.Entry<String, String> entry : defaultOptions.entrySet()) {
			String optionName = entry.getKey();
			String optionVal = entry.getValue();

			if (optionVal != null) {
				if (!optionName.equalsIgnoreCase("operation")) {
					Option zOption = new Option();
					zOption.setName(optionName);
					zOption.setValue(optionVal);
					zTransOpts.addOption(zOption);
				}

				// Name and value are both compared without case, so single_part=YES also selects
				// part lines instead of assembly lines.
				if (optionName.equalsIgnoreCase("single_part") && optionVal.equalsIgnoreCase("yes")) {
					singlePart = true;
				}

				if (optionName.equalsIgnoreCase("operation") && optionVal.equalsIgnoreCase("import")) {
					importOperation = true;
				}
				m_zTaskLogger.info(" " + optionName + "=" + optionVal);
			} else {
				m_zTaskLogger.info(" " + optionName + "=");
			}
		}

		// For import, the request's clone input file is copied into staging before the argument
		// file is written.
		if (importOperation) {
			// copy the input file in staging location
			TranslationRequest.getDataFile(request, "cloneInputFile", stagingLoc);
		}

		FileOutputStream zDBStringStream = null;
		PrintStream zDBStringPrintStream = null;

		try {
			zDBStringStream = new FileOutputStream(scDBStringFile);
			zDBStringPrintStream = new java.io.PrintStream(zDBStringStream, false, "UTF-8");

			for (int i = 0; i < zPrimaryObjs.length; i++) {
				ModelObject primaryObject = zPrimaryObjs[i];
				ModelObject secondaryObject = null;

				if (zSecondaryObjs.length > i)
					secondaryObject = zSecondaryObjs[i];

				Dataset dataset = null;
				ItemRevision itemRev = null;
				RevisionRule revRule = null;

				if (primaryObject instanceof Dataset) {
					dataset = (Dataset) primaryObject;
				} else if (primaryObject instanceof ItemRevision) {
					itemRev = (ItemRevision) primaryObject;
				}

				// Check if secondary object is ItemRevision or Revision Rule
				if (secondaryObject != null) {
					if (secondaryObject instanceof ItemRevision) {
						itemRev = (ItemRevision) secondaryObject;
					} else if (secondaryObject instanceof RevisionRule) {
						revRule = (RevisionRule) secondaryObject;
					}
				}

				// A pair without an item revision writes no line and is skipped, and the loop goes
				// on with the next pair.
				if (itemRev == null) {
					m_zTaskLogger.error("ItemRevision in NULL");
					continue;
				}

				// Missing privilege on any pair aborts the whole task; lines already printed stay
				// in the file, which the finally block still closes.
				if (!checkPrivilege(request, itemRev)) {
					m_zTaskLogger.error("No permission to ItemRevision or Dataset");
					throw new Exception("No Permission");
				}

				// Load the properties of item rev
				itemRev = (ItemRevision) SoaHelper.getProperties(itemRev, new String[] { "items_tag", "item_revision_id" });
				Item zItem = itemRev.get_items_tag();
				String primaryObjectUid = primaryObject.getUid();

				m_zTaskLogger.debug("  primaryObjectUid " + primaryObjectUid);
				// priobjuid and secobjuid are set on the one map info object shared by all pairs,
				// not on a per-pair object.
				TranslationTaskUtil.setUserAttrValue(zTransDBMapInfo, "priobjuid",
						primaryObjectUid);
				// Keep track of secondary object i.e. Revision Rule
				if (secondaryObject != null) {
					String secondaryObjectUid = secondaryObject.getUid();

					m_zTaskLogger.debug("  secondaryObjectUid " + secondaryObjectUid);
					TranslationTaskUtil.setUserAttrValue(zTransDBMapInfo, "secobjuid",
							secondaryObjectUid);
				}

				// Load the properties to get mfkid revision id
				zItem = (Item) SoaHelper.getProperties(zItem, "fnd0PartIdentifier");
				String scMfkId = zItem.get_fnd0PartIdentifier();
				String revId = itemRev.get_item_revision_id();
				// itemid receives fnd0PartIdentifier rather than the item ID, and is set on the
				// single shared source info on each pass.
				TranslationTaskUtil.setUserAttrValue(zDBStringTransSourceInfo, "itemid", scMfkId);
				TranslationTaskUtil.setUserAttrValue(zDBStringTransSourceInfo, "revisionid", revId);

				String partString = null;

				if (dataset != null) {
					// Load the properties to get object_name
					dataset = (Dataset) SoaHelper.getProperties(dataset, "object_name");
					String datasetName = dataset.get_object_name();
					String datasetType = dataset.get_object_type();
					String relationType = zUgComUtil.getRelationType(itemRev, dataset);

					// Dataset is master file of item if it is not UGPART
					boolean fMasterPart = !datasetType.equalsIgnoreCase("UGPART");
					partString = getCLIName(scMfkId, revId, fMasterPart, datasetName, relationType);
				} else {
					// Without a dataset, the item revision itself is named as a master part, with
					// no dataset name or relation.
					partString = getCLIName(scMfkId, revId, true, null, null);
				}

				// When a revision rule is present, its line comes before its pair's part or
				// assembly line, for example -revision_rule="Latest Working".
				if(revRule != null) {
					revRule = (RevisionRule) SoaHelper.getProperties(revRule, "object_name");
					String revisionRuleName = revRule.get_object_name();
					zDBStringPrintStream.println("-" + "revision_rule" + "=\"" + revisionRuleName + "\"");
				}

				// Each pair writes exactly one part or assembly line, which one depending only on
				// the single_part option.
				if (singlePart) {
					zDBStringPrintStream.println("-" + "part" + "=\"" + partString + "\"");
				} else {
					zDBStringPrintStream.println("-" + "assembly" + "=\"" + partString + "\"");
				}
			}

			// Import appends one load_log_file line after all pairs and never attaches the map
			// info; other operations attach it with the recorded UIDs.
			if (importOperation) {
				// set load_log_file option value
				zDBStringPrintStream.println("-" + "load_log_file" + "=" + "tcin_import_input.clone");
			} else // Set attributes
				zDBStringTransData.setTranslationDBMapInfo(zTransDBMapInfo);

		} finally {
			// Close the streams
			try {
				if (zDBStringStream != null) {
					zDBStringStream.close();
				}
			} finally {
				// The nested finally blocks attempt the second close even if the first one throws.
				try {
					if (zDBStringPrintStream != null) {
						zDBStringPrintStream.close();
					}
				} finally {
					zDBStringStream = null;
					zDBStringPrintStream = null;
				}
			}
		}

		// Options are attached only after the argument file was written without an exception.
		zTask.setTranslatorOptions(zTransOpts);
		return zTask;
	}
}
