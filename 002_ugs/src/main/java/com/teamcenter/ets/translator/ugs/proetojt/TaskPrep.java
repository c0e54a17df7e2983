/*
 * Stages the part file of each "ProPrt" dataset among the request's primary objects and adds one
 * JT translation entry per dataset to a single task. Each primary dataset is paired by array
 * position with the item revision at the same index in the secondary objects. A dataset is only
 * staged if it has an ImanFile named reference whose extension is "prt" or begins with "prt.".
 * Before the entry is added, the staged file may be renamed using the registry's bad-character
 * list. Entries get reference ids 0, 1, 2 and so on in loop order.
 */
package com.teamcenter.ets.translator.ugs.proetojt;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;

public class TaskPrep extends DefaultTaskPrep
{
	private static Registry	registry	= Registry.getRegistry("com.teamcenter.ets.translator.ugs.proetojt.proetojt");

	public TranslationTask prepareTask() throws Exception
	{
		// The staged file's name is later split at the last occurrence of this extension.
		m_scSourceFileExt = ".prt";
		TranslationTask zTransTask = new TranslationTask();
		int iRefId = 0;
		ModelObject[] primary_objs = request.getPropertyObject("primaryObjects")
				.getModelObjectArrayValue();
		ModelObject[] secondary_objs = request.getPropertyObject("secondaryObjects")
				.getModelObjectArrayValue();
		for (int i = 0; i < primary_objs.length; i++)
		{
			Dataset dataset = (Dataset) primary_objs[i];
			// Datasets of any other type are skipped but still use up their index, so the
			// secondary array must stay aligned with the primary one.
			if (dataset.getTypeObject().getName().equalsIgnoreCase("ProPrt"))
			{
				ItemRevision itemRev = (ItemRevision) secondary_objs[i];
				// Return all named references of this dataset
				ModelObject[] contexts = dataset.get_ref_list();
				// Find the IMAN file with a prt extension
				ImanFile zIFile = null;
				for (int j = 0; j < contexts.length; j++)
				{
					if (contexts[j] instanceof ImanFile)
					{
						ImanFile zRefFile = (ImanFile) SoaHelper.getProperties(contexts[j], "file_ext");
						String scFileExt = zRefFile.get_file_ext();
						// Accepts "prt" or, for example, "prt.3"; the first matching reference
						// wins.
						if (scFileExt.equalsIgnoreCase("prt") || scFileExt.toLowerCase().matches("prt\\..*"))
						{
							zIFile = zRefFile;
							break;
						}
					}
				}
				if (zIFile == null)
				{
					throw new Exception("No named reference found for " + dataset.get_object_string());
				}
				File zFile = TranslationRequest.getFileToStaging(zIFile, stagingLoc);

				// Rename the staged Pro/E input file to a sanitized name if needed.
				String fileName = zFile.getName();
		        // For "Bracket.prt.3" the index is 7, so extension becomes ".prt.3" and the
		        // trimmed base becomes "Bracket".
		        int index = fileName.toLowerCase().lastIndexOf(m_scSourceFileExt);
				String extension = fileName.substring(index);
		        String fileNameExtTrim = fileName.substring(0,index);
				// Removes illegal character(s) if found in the input file.
		        String sanitizedFilename = getSanitizedFilename(registry.getString("TaskPrep.BadChars"), fileNameExtTrim);
				String exportFilename = null;
				if(sanitizedFilename != null)
				{
					// The loop index is appended so that two datasets with the same sanitized base
					// name get different staged names, for example base "S" at i = 1 gives
					// "S1.prt.3".
					exportFilename = sanitizedFilename + i + extension;
					m_zTaskLogger.debug("Sanitized file name = " + exportFilename);
			        try{     
			              zFile.renameTo(new File(stagingLoc + File.separator + exportFilename));
			     } 
			     catch(Exception zEx)
			     {
			    	 m_zTaskLogger.debug("Rename to " + stagingLoc + File.separator + exportFilename + " failed.");
			     }
				}
				else
				{
					exportFilename = fileName; // no need to sanitize, file name is OK.
					m_zTaskLogger.debug("File name was not sanitized as it has no special characters: " + exportFilename);
				}
				// The same task object is passed back in each time, so all datasets end up in one
				// task.
				zTransTask = prepTransTask(zTransTask, dataset, itemRev, exportFilename, true, true, ".jt", iRefId++, null);
			}
		}
		return addRefIdToTask(zTransTask, 0);
	}
}
