/*
 * Builds a translation task that points at one text file in the staging location and writes one
 * translator argument line into it for each source object. The i-th primary object is treated as a
 * dataset and the i-th secondary object as its item revision. For each pair, the needed properties
 * are fetched and the line is built by UgCommonUtil. Up to three optional request arguments are
 * copied into translator options. The options are attached only after every line is written
 * without a stream error, and both streams are closed in the finally block whatever the outcome.
 */
package com.teamcenter.ets.translator.ugs.nxrefile;

import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.translator.ugs.ugtopv.UgCommonUtil;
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
import java.io.IOException;
import java.io.PrintStream;

public class TaskPrep extends com.teamcenter.ets.extract.TaskPrep
{
   /**
    * Names under which arguments are looked up in the request and stored as options; a null value
    * is skipped, so the task carries zero to three options.
    */
   private static String commandNameOpt= "commandName";
   private static String commandDirOpt = "commandDir";
   private static String commandArgsOpt = "commandArgs";

	/**
	 * The single translation data entry and the data ref share id "0", which links the ref to the
	 * task-ID file; zSecondaryObjs must have at least as many entries as zPrimaryObjs.
	 */
	public TranslationTask prepareTask() throws Exception
	{
		ModelObject[] zPrimaryObjs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		ModelObject[] zSecondaryObjs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();

		String scTaskId = request.getPropertyObject("taskID").getStringValue();

		// Each request has its own file, named after its task ID.
		String scDBStringFileName = scTaskId + ".txt";

		TranslationTask         zTask;

		zTask = new TranslationTask();

		TranslationData zDBStringTransData = new TranslationData();
		TranslationSrcInfo zDBStringTransSourceInfo = new TranslationSrcInfo();
		zDBStringTransSourceInfo.setFiletype(TranslationSrcInfoItemFiletypeType.SOURCE);
		zDBStringTransSourceInfo.setFilename(scDBStringFileName);
		zDBStringTransData.setTranslationSrcInfo(zDBStringTransSourceInfo);
		zDBStringTransData.setId("0");
		zTask.addTranslationData(0,zDBStringTransData);

		TranslationDataRef zDBStringTransDataRef = new TranslationDataRef();
		zDBStringTransDataRef.setId("0");
		zTask.setTranslationDataRef(zDBStringTransDataRef);

		// Full path of the file written below, while the source info holds only the bare name;
		// task ID "abc" gives "abc.txt" inside stagingLoc.
		String scDBStringFile = stagingLoc + File.separatorChar + scDBStringFileName;

		UgCommonUtil zUgComUtil = new UgCommonUtil(m_zTaskLogger);
		String optionVal;
	
		Option zOption;
		TranslatorOptions zTransOpts = new TranslatorOptions();

        optionVal = TranslationRequest.getTranslationArgValue(request, commandNameOpt );

        if ( optionVal != null ) 
        {
            zOption = new Option();
            zOption.setName( commandNameOpt );
            zOption.setValue( optionVal );
            zTransOpts.addOption( zOption );
            m_zTaskLogger.info("  commandNameOpt=" + optionVal );
        }

        optionVal = TranslationRequest.getTranslationArgValue(request, commandDirOpt );

        if ( optionVal != null )
        {
            zOption = new Option();
            zOption.setName( commandDirOpt );
            zOption.setValue( optionVal );
            zTransOpts.addOption(zOption);
            m_zTaskLogger.info("  commandDirOpt=" + optionVal );
        }

        optionVal = TranslationRequest.getTranslationArgValue(request, commandArgsOpt );

        if ( optionVal != null )
        {
            zOption = new Option();
            zOption.setName( commandArgsOpt );
            zOption.setValue( optionVal );
            zTransOpts.addOption(zOption);
            m_zTaskLogger.info("  commandArgsOpt=" + optionVal );
        }

		// Open the file for nx files infomation
        FileOutputStream  zDBStringStream=null;
        PrintStream       zDBStringPrintStream=null;

		try
		{
			zDBStringStream = new FileOutputStream(scDBStringFile);

			// false means no automatic flush after println.
			zDBStringPrintStream = new PrintStream(zDBStringStream, false, "UTF-8");

			// Pairs are matched by index, and the casts throw ClassCastException if the request
			// holds other object types.
			for (int i=0; i<zPrimaryObjs.length; ++i) {
				Dataset zDataset = (Dataset)zPrimaryObjs[i];
				ItemRevision zItemRev = (ItemRevision)zSecondaryObjs[i];
			    Item zItem = zItemRev.get_items_tag();

			    // Get the properties needed from the secondary.
			    zItem     = (Item) SoaHelper.getProperties(zItem,"fnd0PartIdentifier");
			    zItemRev  = (ItemRevision) SoaHelper.getProperties(zItemRev,"item_revision_id");
			    zDataset  = (Dataset) SoaHelper.getProperties(zDataset,"object_name");
				
				String scMfkId = zItem.get_fnd0PartIdentifier();
				String scRevId = zItemRev.get_item_revision_id();
				String scDatasetName = zDataset.get_object_name();
				String scRelationType = zUgComUtil.getRelationType(zItemRev, zDataset);
				// Each pair yields exactly one line, built for the "nxtopvdirect" translator from
				// the dataset type name, part identifier, revision, relation type and dataset
				// name.
				String scTransArg = zUgComUtil.getUgTranslatorArg("nxtopvdirect", zDataset.getTypeObject().getName(), 
						scMfkId, scRevId, scRelationType, scDatasetName);
				zDBStringPrintStream.println(scTransArg);

				// The dataset UID and item type are only logged and do not affect the task.
				String scDatasetTag = zDataset.getUid();
				m_zTaskLogger.debug("  scDatasetTag " + scDatasetTag);
				String scItemType = zItem.get_object_type();
				m_zTaskLogger.debug("  scItemType " + scItemType);
			}
			// PrintStream does not throw on write errors, so checkError is the only way to detect
			// them; it also flushes, so buffered lines reach the file before the check.
			if (zDBStringPrintStream.checkError())
			{
				throw new IOException("Writing " + scDBStringFile + " failed.");
			}

			// Reached only when every line was written, so a failure leaves no options on any task
			// and throws instead.
			zTask.setTranslatorOptions(zTransOpts);
			return zTask;
		}
		finally
		{
			// Nested finally blocks let each close and the nulling run even if an earlier close
			// throws.
			try 
			{
				if ( zDBStringStream != null )
				{
					zDBStringStream.close();
				} 
			}
			finally 
			{
				try 
				{
					if ( zDBStringPrintStream != null )
					{
						zDBStringPrintStream.close();
					}
				} 
				finally 
				{
					zDBStringStream = null;
					zDBStringPrintStream = null;
				}
			}
		} 
	}

}
