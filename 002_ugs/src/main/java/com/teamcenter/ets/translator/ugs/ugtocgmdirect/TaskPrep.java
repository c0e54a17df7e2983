/*
 * Writes one translator argument line per primary dataset into a UTF-8 text file in the staging
 * location, then builds the translation task around that file. Each line is built from properties
 * loaded through SoaHelper and formatted by UgCommonUtil. The file is closed before the method
 * returns or throws.
 */
package com.teamcenter.ets.translator.ugs.ugtocgmdirect;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.translator.ugs.ugtopv.UgCommonUtil;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Translator Task Prep for UG translator direct
 * performs the prepare task function overridden from the default class
 * Writes the @DB strings to the primary file and creates the translator task
 *
 *
 */
public class TaskPrep extends DefaultTaskPrep
{

	/**
	 * Prepare Task - Overrides the default class prepareTask.
	 *
	 */
	@Override
	public TranslationTask prepareTask() throws Exception
	{
		ModelObject[] zPrimaryObjs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		// Secondary objects pair with primary objects by index, so this array must be at least as
		// long and hold item revisions, or the loop throws.
		ModelObject[] zSecondaryObjs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();
		String scTaskId = request.getPropertyObject("taskID").getStringValue();
		// A task ID "T1" gives "T1.txt"; only this bare name, not the full path, is passed to
		// prepTransTask.
		String scPrimaryFileName = scTaskId + ".txt";
		String scPrimaryFile = stagingLoc + File.separatorChar + scPrimaryFileName;
		FileOutputStream zDBStringStream = null;
		PrintStream zPrintStream = null;

		try
		{
			zDBStringStream = new FileOutputStream(scPrimaryFile);
			zPrintStream = new PrintStream(zDBStringStream,false, "UTF-8" );

			UgCommonUtil zUgComUtil = new UgCommonUtil(m_zTaskLogger);
			String scTranslatorName = request.getPropertyObject("serviceName").getStringValue();

			for(int i=0;i<zPrimaryObjs.length;i++)
			{
				Dataset zDataset = (Dataset) zPrimaryObjs[i];
				ItemRevision zItemRev = (ItemRevision) zSecondaryObjs[i];
				// Properties are loaded before their getters are called, and the returned object
				// replaces the local reference.
				zItemRev = (ItemRevision)SoaHelper.getProperties(zItemRev,new String[] { "items_tag","item_revision_id"});

				zDataset = (Dataset)SoaHelper.getProperties(zDataset,"object_name");
				Item zItem = zItemRev.get_items_tag();
				// The owning item needs its own property load before its part identifier can be
				// read.
				zItem = (Item)SoaHelper.getProperties(zItem,"fnd0PartIdentifier");
				String scMfkId = zItem.get_fnd0PartIdentifier();
				String scRevId = zItemRev.get_item_revision_id();
				String scDatasetName = zDataset.get_object_name();
				String scRelationType = zUgComUtil.getRelationType(zItemRev,zDataset);

				String scTransArg = zUgComUtil.getUgTranslatorArg( scTranslatorName, zDataset.getTypeObject().getName(), scMfkId,
						scRevId, scRelationType, scDatasetName );

				// With no primary objects the file stays empty, yet a task is still created.
				zPrintStream.println(scTransArg);
			}

			TranslationTask zTransTask = prepTransTask(null, null, null, scPrimaryFileName, false, false, null, 0, null);
			return addRefIdToTask(zTransTask, 0);
		}

		finally
		{
			try
			{
				// The nested finally blocks close the underlying stream even if closing the print
				// stream throws.
				if (zPrintStream != null)
				{
					zPrintStream.close();
				}
			}
			finally
			{
				try
				{
					if (zDBStringStream != null)
					{
						zDBStringStream.close();
					}
				}
				finally
				{
					zPrintStream = null;
					zDBStringStream = null;
				}
			}
		}
	}

}
