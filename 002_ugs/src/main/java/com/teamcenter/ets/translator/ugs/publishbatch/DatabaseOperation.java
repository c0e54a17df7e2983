/*
 * Skips the database load for publish-batch translations: load only logs a debug message and
 * stores nothing.
 */
package com.teamcenter.ets.translator.ugs.publishbatch;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.util.List;

public class DatabaseOperation extends DefaultDatabaseOperation
{
	protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception
	{
		m_zTaskLogger.debug("Done with PublishBatch database load ");
	}
	/**
	 * This empty override means the inherited query logic never runs.
	 */
	public void query() throws Exception
	{
	}
}
