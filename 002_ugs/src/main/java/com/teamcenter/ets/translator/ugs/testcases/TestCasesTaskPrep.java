package com.teamcenter.ets.translator.ugs.testcases;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.translator.ugs.basic.TaskPrep;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a sample task prep extension. This class tests the create translation
 * request SOA call is being performed properly. This would not be required for
 * the standard translators. This is just for testing the sample translator
 * extensions
 *
 */
public class TestCasesTaskPrep extends TaskPrep
{

	@Override
	public TranslationTask prepareTask() throws Exception
	{
		TranslationTask zTransTask = super.prepareTask();
		// The test runs only when the RunTests argument is "true" in any letter case; a missing
		// argument skips it. The task from the base prep is returned either way.
		String scRunTests = TranslationRequest.getTranslationArgValue(request,"RunTests");

		if( (scRunTests!=null) && scRunTests.equalsIgnoreCase("true"))
		{
			testCreateRequest();
		}
		return zTransTask;
	}

	/**
	 * Creates a second translation request from the current request's objects, provider and
	 * service. It throws if that request is not created or does not keep every argument and data
	 * file given to it.
	 */
	private void testCreateRequest() throws Exception
	{
		m_zTaskLogger.info("---------------------Running Create TestCase --------------------");

		ModelObject[] zPriObjs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		ModelObject[] zSecObjs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();
		String scProviderName = request.getPropertyObject("providerName").getStringValue();
		String scTransName = request.getPropertyObject("serviceName").getStringValue();

		Map<String, String> zTransArgs = new HashMap<String, String>(3);

		/************************************************************************
		 * Test case 1 -- Add valid Key Value pairs
		 ************************************************************************/
		zTransArgs.put("Key1","Value1");
		zTransArgs.put("Key2","Value2");
		zTransArgs.put("Key3","Value3");

		/***********************************************************************
		* Test case 2 -- Huge value
		 ************************************************************************/
		StringBuffer acLongArgVal = new StringBuffer();
		// Builds a 20000-character value to check that long argument values survive request
		// creation.
		for(int i=0; i<20000; i++)
		{
			acLongArgVal.append('c');
		}
		zTransArgs.put("Key4",acLongArgVal.toString());

		/***********************************************************************
		* Test case 3 -- Check bad characters. This property must be present
		* in the ETS properties of the translator extensions
		 ************************************************************************/
		String scBadChars = ETSInit.getETSProperties().getProperty("BadChars");
		zTransArgs.put("Key5",scBadChars);

		/***********************************************************************
		* Test case 4 -- check null value
		 ************************************************************************/
		zTransArgs.put("Key6",null);

		/***********************************************************************
		* Test case 5 -- check empty value
		 ************************************************************************/
		zTransArgs.put("Key7","");

		/***********************************************************************
		* Test case 6 -- Upload files
		 ************************************************************************/
		File zFileDir = new File (ETSInit.getETSHome() + File.separator + "conf");
		Map<String, String> zDataFiles = new HashMap<String, String>(7);
		File[] azFileList = zFileDir.listFiles();

		for (int j=0; j < azFileList.length; j++)
		{
			if (azFileList[j].isFile())
			{
				m_zTaskLogger.info("Adding File "+ azFileList[j].getCanonicalPath());
				// The key suffix is the index in the directory listing, so skipped subdirectories
				// leave gaps in the numbering, e.g. DataFile0, DataFile2.
				zDataFiles.put("DataFile"+j, azFileList[j].getCanonicalPath() );
			}
		}

		/****************************** Perform the create request ***************/
		ModelObject zRequest = TranslationRequest.create(zPriObjs, zSecObjs, scProviderName, scTransName,
				TranslationRequest.SCHED_PRIORITY_HIGH, null, -1, null, "TestCase" , zTransArgs, zDataFiles);

		if (zRequest == null)
		{
			throw new Exception("Test case failed. Request is Null");
		}

		int iNoOfArgs = TranslationRequest.getTranslationArgs(zRequest).size();

		// Seven keys were put, Key1 to Key7, including the null and empty values, so all seven
		// must come back from the request.
		if ( iNoOfArgs != 7)
		{
			throw new Exception("Test case failed. Translation Args size " + iNoOfArgs);
		}

		int iNoOfFiles = TranslationRequest.getDataFileKeys(zRequest).length;

		// One data file key is expected for each plain file found in the conf directory.
		if ( iNoOfFiles != zDataFiles.size())
		{
			throw new Exception("Test case failed. Translation Args size " + iNoOfFiles);
		}
	}
}
