/*
 * Handles the database step after a clone translation. query resolves the primary object from the
 * first "priobjuid" user attribute value and keeps it as the source item revision only when it is
 * an ItemRevision. validate always passes. load scans the result directory and registers the .zip
 * files found there under the request's "cloneOutputFile" data file key.
 */
package com.teamcenter.ets.translator.ugs.bc_clone;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;
import com.teamcenter.translationservice.task.TranslationTaskUtil;

import java.io.File;
import java.util.List;

/**
 * Handle database operations for BC_Clone translator
 */
public class DatabaseOperation extends DefaultDatabaseOperation {

	@Override
	protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception {

		try {
			// Get all the files from output directory
			File outputDir = new File(m_scResultDir);
			File[] files = outputDir.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					String fileName = file.getAbsolutePath();
					// Only regular files ending in .zip are registered; subdirectories and other
					// outputs are ignored.
					if (fileName.endsWith(".zip")) {
						TranslationRequest.setDataFile(request, "cloneOutputFile", fileName);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/*
	 * Always reports valid so that ETS continues loading output data.
	 * 
	 * @see com.teamcenter.ets.load.DefaultDatabaseOperation#validate()
	 */
	public boolean validate() throws Exception {
		return true;
	}

	/**
	 * Get query objects of BC Clone Task
	 */
	public void query() throws Exception {
		// Cleared first so that an early return leaves no source objects from an earlier call.
		sourceDataset = null;
		sourceItemRev = null;

		TranslationDBMapInfo zMapInfo = transData.getTranslationDBMapInfo();

		if (zMapInfo == null) {
			return;
		}

		List<?> zPriObjList = TranslationTaskUtil.getUserAttrValue(zMapInfo,
				"priobjuid");
		if (zPriObjList == null || zPriObjList.size() <= 0) {
			return;
		}

		// Only the first attribute value is used; any further values are ignored.
		String scPriObjStr = (String) zPriObjList.get(0);
		if (scPriObjStr == null) {
			return;
		}

		primaryObj = SoaHelper.getModelObject(scPriObjStr);
		// A primary object of another type stays in primaryObj, but sourceItemRev remains null.
		if (primaryObj instanceof ItemRevision) {
			sourceItemRev = (ItemRevision) primaryObj;
		}
	}

}
