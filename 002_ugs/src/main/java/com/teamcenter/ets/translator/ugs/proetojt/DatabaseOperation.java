/*
 * Stores a translation result only when the source dataset's type name is "ProPrt". The load
 * method fetches that name through SoaHelper, logs it and passes the file list to loadPart.
 * loadPart hands the files in m_scResultDir to createInsertDataset for the source item revision,
 * with "DirectModel", "IMAN_Rendering" and "JTPART" as arguments.
 */
package com.teamcenter.ets.translator.ugs.proetojt;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.strong.DatasetType;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.util.List;

public class DatabaseOperation extends DefaultDatabaseOperation
{

	protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception
	{
		String sourceDatasettypeName = ((DatasetType) SoaHelper.getProperties(sourceDataset.get_dataset_type(), "datasettype_name")).get_datasettype_name();
		m_zTaskLogger.debug("priobj PROP_DATASETTYPE_NAME = " + sourceDatasettypeName);
		// For any other dataset type nothing is loaded and no error is raised.
		if (sourceDatasettypeName.equals("ProPrt"))
		{
			loadPart(zFileList);
		}
	}

	protected void loadPart(List<String> zFileList) throws Exception
	{
		zDtSetHelper.createInsertDataset(sourceItemRev, sourceDataset, "DirectModel", "IMAN_Rendering", "JTPART",
				m_scResultDir, zFileList, false);
	}

}
