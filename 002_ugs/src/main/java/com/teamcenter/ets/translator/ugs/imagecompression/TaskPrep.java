/*
 * Prepares an image compression task for one dataset: the dataset UID comes from the
 * SECONDARY_OBJS request argument, its first named reference found in an allowed image list is
 * chosen, and that reference's first file is copied to staging. The staged path, a derived output
 * directory and the other request arguments become task options. extractFilesAndGetFilePath
 * records the staged name in mStrFileName, so it must run before getOutPutFilePath and
 * createTranslatorOptions, which both read it.
 */
package com.teamcenter.ets.translator.ugs.imagecompression;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Prepare TranslationTask to compress images. Extracts required files to staging.
 */

public class TaskPrep extends  DefaultTaskPrep
{
	/**
	 * Stays empty until a file is staged; with an empty name lastIndexOf finds no dot, so no
	 * FILENAMEWITHOUTEXT option is added.
	 */
	String mStrFileName = "";
	/**
	 * Filled once when the class loads and shared by all instances; only membership is checked, so
	 * the order of entries does not decide which reference is chosen.
	 */
	private static List<String> m_validImageNamedReferences = null;
	static
	{
		String[] sPref = null;
		try
		{
			sPref = SoaHelper
			    .getPreference("TC__thumbnail_dataset_type_order");
		}
		catch(Exception e)
		{
			// A failed preference lookup is only printed; sPref stays null and the built-in list
			// is used.
			e.printStackTrace();
		}
		// the built-in list when the preference is not set or cannot be read
		if(sPref == null || sPref.length == 0)
		{
			m_validImageNamedReferences = Arrays.asList(new String[] {
			    "JPEG_Reference", "JTPART", "Image", "TIF_Reference",
			    "ThumbnailImage", "Fnd0IconResourceReference",
			    "PNG_Reference", "GIF_Reference", "UG-QuickAccess-Binary",
			    "SE-QuickAccess-Binary", "Graphics-Interface", "Markup",
			    "BMP", "JPEG", "Shaded-Image", "Mes0BMP", "Mes0JPG",
			    "Mes0GIF", "Mes0PNG", "Mes0TIF", "Mes0JPG_Preview", });
		}
		else
		{
			m_validImageNamedReferences = Arrays.asList(sPref);
		}
	}

	public TranslationTask prepareTask() throws Exception
	{
		m_zTaskLogger.trace("Start ImageCompressionService prepareTask()", 0);
		TranslationTask transTask = new TranslationTask();
		Dataset datasetObj = getDatasetObject();
		m_zTaskLogger.info("Dataset " + datasetObj + " requires translation.");
		String sourceFilePath = extractFilesAndGetFilePath(datasetObj);
		String outPutFilePath = getOutPutFilePath(sourceFilePath);
		Map<String, String> translationArgs = TranslationRequest
		    .getTranslationArgs(request);
		createTranslatorOptions(transTask, translationArgs, sourceFilePath,
		    outPutFilePath);

		// The staged file name and ".JPG" go to the inherited prepTransTask; a reference id at
		// index 0 is then added to the task it returns.
		TranslationTask zTransTask = prepTransTask(transTask, datasetObj, null,
		    mStrFileName, true, true, ".JPG", 0, null);
		return addRefIdToTask(zTransTask, 0);
	}

	protected void createTranslatorOptions(TranslationTask zTransTask,
	    Map<String, String> zTranslationArgsMap, String sourceFilePath,
	    String outPutFilePath) throws Exception
	{
		// Every request argument becomes a task option; the two path keys keep their names but
		// carry the locally computed paths instead of the values sent in the request.
		for(String scKey : zTranslationArgsMap.keySet())
		{
			String scValue = zTranslationArgsMap.get(scKey);

			if(scKey.equals("SRCFILEPATH"))
			{
				addOptions(zTransTask, scKey, sourceFilePath);
				m_zTaskLogger.debug("Created option : " + scKey + " -> "
				    + sourceFilePath);
			}
			else if(scKey.equals("DSTDIRPATH"))
			{
				addOptions(zTransTask, scKey, outPutFilePath);
				m_zTaskLogger.debug("Created option :" + scKey + " -> "
				    + outPutFilePath);
			}
			else
			{
				addOptions(zTransTask, scKey, scValue);
				m_zTaskLogger.debug("Created option: " + scKey + " -> "
				    + scValue);
			}
		}
		
		// Only the last extension is removed: "part.v2.png" gives "part.v2".
		int index = mStrFileName.lastIndexOf(".");
		if(index != -1)
		{
			String fileNameWithOutExt = mStrFileName.substring(0, index);
			addOptions(zTransTask, "FILENAMEWITHOUTEXT", fileNameWithOutExt);
			m_zTaskLogger.debug("Created option :FILENAMEWITHOUTEXT -> "
			    + fileNameWithOutExt);
		}
	}

	private Dataset getDatasetObject() throws Exception
	{
		String secondaryObjectUid = "";
		Map<String, String> translationArgs = TranslationRequest
		    .getTranslationArgs(request);
		Iterator<String> it = translationArgs.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			String value = translationArgs.get(key);
			// Only the first SECONDARY_OBJS entry is taken; if it is missing or empty, null is
			// returned and no model object is fetched.
			if(key.equals("SECONDARY_OBJS"))
			{
				secondaryObjectUid = value;
				m_zTaskLogger.info(" The UID of secondary object is ="
				    + value);
				break;
			}
		}
		Dataset datasetObj = null;
		if(secondaryObjectUid != null && !secondaryObjectUid.isEmpty())
		{
			datasetObj = (Dataset)SoaHelper.getModelObject(secondaryObjectUid);
		}
		return datasetObj;
	}

	private String getOutPutFilePath(String sourceFilePath)
	{
		// Cuts the path at the first place the file name occurs and appends "result":
		// "/stage/t1/img.png" with name "img.png" gives "/stage/t1/result".
		int index = sourceFilePath.indexOf(mStrFileName);
		String outFileName = sourceFilePath.substring(0, index);
		outFileName = outFileName + "result";
		return outFileName;
	}

	/**
	 * returns file path
	 * 
	 * @param dataset
	 * @return the absolute path of the file extracted to staging
	 * @throws Exception
	 */
	public String extractFilesAndGetFilePath(Dataset dataset)
	    throws Exception
	{
		m_zTaskLogger.trace("Extracting file from " + dataset, 0);
		String namedReference = getNamedReference(dataset);
		m_zTaskLogger.trace("namedReference is  " + namedReference, 0);
		ImanFile[] fileNames = this.dsHlpr.getNRFiles(dataset, namedReference);
		// A chosen reference with no files, or no matching reference at all, stops the task with
		// an exception naming the dataset UID.
		if(fileNames.length == 0)
		{
			throw new Exception("No valid image named reference found in dataset " + dataset.getUid());
		}
		// Only the first file of the reference is staged; any others are ignored.
		File file = TranslationRequest.getFileToStaging(fileNames[0],
		    this.stagingLoc);
		this.mStrFileName = file.getName();
		return file.getAbsolutePath();

	}

	public String getNamedReference(Dataset dataset) throws Exception
	{
		// ref_names is loaded onto the dataset before being read; the first name in the dataset's
		// own order that is in the allowed list wins, and null is returned when none match.
		dataset = (Dataset)SoaHelper.getProperties(dataset, "ref_names");
		String contexts[] = dataset.get_ref_names();
		for(int j = 0; j < contexts.length; j++)
		{
			m_zTaskLogger.trace("The ref_names are ::: " + contexts[j], 0);
			if(m_validImageNamedReferences.contains(contexts[j]))
			{
				return contexts[j];
			}
		}
		return null;
	}

}
