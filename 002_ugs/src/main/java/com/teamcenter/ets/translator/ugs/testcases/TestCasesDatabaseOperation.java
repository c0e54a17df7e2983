package com.teamcenter.ets.translator.ugs.testcases;

import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.translator.ugs.basic.DatabaseOperation;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.util.List;

/**
 * This is a sample database operation extension to the unigraphics translator.
 * The default database operation is extended to check for a translation
 * argument and then prints a message if set to TRUE. It is just for testing the
 * sample translator extensions. In general classes extending the DatabaseOperation
 * class should override the load() method if they need custom operations.
 *
 */
public class TestCasesDatabaseOperation extends DatabaseOperation {

	@Override
	protected void load(TranslationDBMapInfo zDbMapInfo, List<String> lstFiles) throws Exception {
		/** Call the super method to do the loading first */
		super.load(zDbMapInfo, lstFiles);

		/** Get the translation argument value associated with the key RunTests */
		String scRunTests = TranslationRequest.getTranslationArgValue(request,"RunTests");

		if(	(scRunTests!=null) && scRunTests.equalsIgnoreCase("true") )
		{
			m_zTaskLogger.info("In Test Cases");
		}
	}	
}
