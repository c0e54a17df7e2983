package com.teamcenter.ets.translator.ugs.catiatojt;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.util.List;

public class DatabaseOperation extends DefaultDatabaseOperation {

	protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception
	{
        // Attach the result files as a DirectModel dataset to the source ItemRevision
		zDtSetHelper.createInsertDataset(sourceItemRev, sourceDataset, "DirectModel", "IMAN_Rendering", "JTPART", m_scResultDir, zFileList, false);
	}

}
