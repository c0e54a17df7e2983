/*
 * Builds the translation task for the UG translator from paired inputs: primary object i is a
 * dataset and secondary object i is its item revision. For each pair it writes one @DB line into a
 * source file named after the task id and one quoted dataset tag line into a fixed property file,
 * both in the staging directory. Both files are registered as translation data: the source entry
 * refers to the property entry by id, and the task's top-level reference names the source entry's
 * id "0". Each item revision's type becomes a translator option named by its index.
 */
package com.teamcenter.ets.translator.ugs.ugtopv;

import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationData;
import com.teamcenter.translationservice.task.TranslationDataRef;
import com.teamcenter.translationservice.task.TranslationSrcInfo;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslatorOptions;
import com.teamcenter.translationservice.task.types.TranslationSrcInfoItemFiletypeType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Translator Task Prep for the UG translator.
 * Writes the @DB strings and the dataset tags to the staging directory and
 * creates the translator task with the item types as translator options
 *
 *
 */
public class TaskPrep extends com.teamcenter.ets.extract.TaskPrep
{
	
	/**
	 * Prepare Task - Overrides the default class prepareTask.
	 * 
	 */
	
	@Override
	public TranslationTask prepareTask() throws Exception
	{
		ModelObject[] zPrimaryObjs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		ModelObject[] zSecondaryObjs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();
		String scTaskId = request.getPropertyObject("taskID").getStringValue();
		// For a task id of "abc", the source file is "abc.txt".
		String scDBStringFileName = scTaskId + ".txt";
		String scCopyRelStatus = "copy_ug_rel_status.txt";

		TranslationTask zTask = new TranslationTask();

		TranslationData zCopyRelTransData = new TranslationData();
		TranslationSrcInfo zCopyRelTransSourceInfo = new TranslationSrcInfo();
		zCopyRelTransSourceInfo.setFiletype(TranslationSrcInfoItemFiletypeType.PROPERTY);
		zCopyRelTransSourceInfo.setFilename(scCopyRelStatus);
		zCopyRelTransData.setTranslationSrcInfo(zCopyRelTransSourceInfo);
		// The property entry's id is its file name, which is the id the source entry's reference
		// uses below.
		zCopyRelTransData.setId(scCopyRelStatus);

		TranslationData zDBStringTransData = new TranslationData();
		TranslationSrcInfo zDBStringTransSourceInfo = new TranslationSrcInfo();
		zDBStringTransSourceInfo.setFiletype(TranslationSrcInfoItemFiletypeType.SOURCE);
		zDBStringTransSourceInfo.setFilename(scDBStringFileName);
		zDBStringTransData.setTranslationSrcInfo(zDBStringTransSourceInfo);

		TranslationDataRef zTransDataRef = new TranslationDataRef();
		zTransDataRef.setId(scCopyRelStatus);
		zDBStringTransData.addTranslationDataRef(zTransDataRef);
		// "0" must match the id of the task-level reference set below, or the task would not point
		// at this entry.
		zDBStringTransData.setId("0");

		zTask.addTranslationData(0, zCopyRelTransData);
		zTask.addTranslationData(1, zDBStringTransData);

		TranslationDataRef zDBStringTransDataRef = new TranslationDataRef();
		zDBStringTransDataRef.setId("0");

		zTask.setTranslationDataRef(zDBStringTransDataRef);

		// The paths are built after the data entries, so those entries keep bare file names while
		// the streams open full staging paths. scCopyRelStatus is reassigned to the full path
		// here.
		String scDBStringFile = stagingLoc + File.separatorChar + scDBStringFileName;
		scCopyRelStatus = stagingLoc + File.separatorChar + scCopyRelStatus;
		Option zOptItemType = null;
		UgCommonUtil zUgComUtil = new UgCommonUtil(m_zTaskLogger);
		String scTranslatorName = request.getPropertyObject("serviceName").getStringValue();
		TranslatorOptions zTransOpts =  new TranslatorOptions();

		FileOutputStream zDBStringStream = null;
		FileOutputStream zCopyRelFile = null;
		PrintStream zDBStringPrintStream = null;
		PrintStream zCopyRelPrintStream = null;

		try
		{
			zDBStringStream = new FileOutputStream(scDBStringFile);
			zCopyRelFile = new FileOutputStream(scCopyRelStatus);
			zDBStringPrintStream = new PrintStream(zDBStringStream,false, "UTF-8" );
			zCopyRelPrintStream = new PrintStream(zCopyRelFile,false, "UTF-8" );

			// Pairs are matched by index, so secondaryObjs needs at least as many entries as
			// primaryObjs. The casts fail if an entry is not a Dataset or ItemRevision.
			for(int i=0;i<zPrimaryObjs.length;i++)
			{
				Dataset zDataset = (Dataset) zPrimaryObjs[i];
				ItemRevision zItemRev = (ItemRevision) zSecondaryObjs[i];
				// Properties are requested through SoaHelper before their getters are read, here
				// and for the item and dataset below.
				zItemRev = (ItemRevision)SoaHelper.getProperties(zItemRev,new String[] { "items_tag","item_revision_id"});

				Item zItem = zItemRev.get_items_tag();
				zItem = (Item)SoaHelper.getProperties(zItem,"fnd0PartIdentifier");
				String scMfkId = zItem.get_fnd0PartIdentifier();
				String scRevId = zItemRev.get_item_revision_id();
				zDataset = (Dataset)SoaHelper.getProperties(zDataset,"object_name");
				String scDatasetName = zDataset.get_object_name();
				// The relation type may be null. getUgTranslatorArg then throws only if the
				// configured format contains 'T'.
				String scRelationType = zUgComUtil.getRelationType(zItemRev,zDataset);
				String scTransArg = zUgComUtil.getUgTranslatorArg( scTranslatorName, zDataset.getTypeObject().getName(), scMfkId, 
						scRevId, scRelationType, scDatasetName );
				// Line i of the source file corresponds to dataset tag line i and option
				// ITEM_TYPE_i, because all three are written in the same pass.
				zDBStringPrintStream.println(scTransArg);

				String scDatasetTag = zDataset.getUid();
				m_zTaskLogger.debug("  scDatasetTag " + scDatasetTag);
				// For a dataset uid X, the written line is "-dataset_tag=X" including the
				// surrounding quotes.
				zCopyRelPrintStream.println("\"-dataset_tag=" + scDatasetTag + "\"");
				String scItemType = zItemRev.get_object_type();
				m_zTaskLogger.debug("  scItemType " + scItemType);
				zOptItemType =  new Option();
				// Options are named ITEM_TYPE_0, ITEM_TYPE_1 and so on, in input order.
				zOptItemType.setName("ITEM_TYPE_" + i);
				zOptItemType.setValue(scItemType);
				zTransOpts.addOption(zOptItemType);
			}
			zTask.setTranslatorOptions (zTransOpts);
			// The finally block still runs after this return, so both files are closed before the
			// caller receives the task.
			return zTask;
		}
		finally		
		{
			// Each close sits in its own nested finally, so an exception from one close still lets
			// the remaining streams be closed.
			try
			{
				if(zDBStringStream != null)
				{
					zDBStringStream.close();
				}
			}
			finally
			{
				try
				{
					if(zDBStringPrintStream != null)
					{
						zDBStringPrintStream.close();
					}
				}
				finally
				{
					try
					{
						if(zCopyRelFile != null)
						{
							zCopyRelFile.close();
						}
					}
					finally
					{
						try
						{
							if(zCopyRelPrintStream != null)
							{
								zCopyRelPrintStream.close();
							}
						}
						finally
						{
							zDBStringStream = null;
							zDBStringPrintStream = null;
							zCopyRelFile = null;
							zCopyRelPrintStream = null;
						}
					}
				}
			}
		}
	}
}
