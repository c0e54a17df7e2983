/*
 * Writes a text file into the staging location that lists the UIDs of the request's primary
 * objects, one per line, and hands its name to a translation task. The TRANSLATION_MODE argument
 * picks what is listed: "ALL" (any case) lists Item objects, and any other value lists Datasets
 * whose type name is DirectModel. The mode is also copied into the task options, and the task gets
 * reference id 0.
 */
package com.teamcenter.ets.translator.ugs.jttobboxandtso;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class TaskPrep extends DefaultTaskPrep {

	/**
	 * Looked up once, when the class is loaded.
	 */
	private static Registry registry;
    static {
        registry = Registry
                .getRegistry("com.teamcenter.ets.translator.ugs.jttobboxandtso.jttobboxandtso");
    }
	
	public TranslationTask prepareTask() throws Exception {
		TranslationTask zTransTask = new TranslationTask();
		// Prefixing the task id makes the file name specific to this task, for example task "abc"
		// gives "abc_jttobboxandtso.txt".
		String scInputFileName = request.getPropertyObject("taskID").getStringValue() +  "_jttobboxandtso.txt";


		ModelObject[] primary_objs = request.getPropertyObject(
				"primaryObjects").getModelObjectArrayValue();

		// The full path is used only for writing; the task later gets just the bare file name.
		String scInputFile = stagingLoc + File.separatorChar + scInputFileName;
		PrintStream zInputFilePrintStream = new PrintStream(
				new FileOutputStream(scInputFile));
		
		//get TRANSLATION_MODE option
		String scKey = "TRANSLATION_MODE";
    	String scKeyValue = TranslationRequest.getTranslationArgValue(request, scKey);
    		
    	// The finally block closes the stream even if a property read throws, so the list is
    	// flushed to disk before the task is built.
    	try
		{
    		if(scKeyValue.equalsIgnoreCase("ALL"))
    		{
				for (int i = 0; i < primary_objs.length; i++) 
				{
					
					// Objects of other types are skipped, so the file can end up empty.
					if(primary_objs[i] instanceof Item)
					{
						Item zItem = (Item)primary_objs[i];			
						String scItemUid = zItem.getUid();
						m_zTaskLogger.debug("  Item Uid " + scItemUid);
						zInputFilePrintStream.println(scItemUid);	
					}			
				}
    		}
    		else
    		{
				for (int i = 0; i < primary_objs.length; i++) 
				{
					
					if(primary_objs[i] instanceof Dataset)
					{
						Dataset zDataset = (Dataset)primary_objs[i];	
	    		        // The type name match ignores case.
	    		        if(zDataset.getTypeObject().getName().equalsIgnoreCase("DirectModel"))
	    		        {
							String scDatasetUid = zDataset.getUid();
							m_zTaskLogger.debug("  Dataset Uid " + scDatasetUid);
							zInputFilePrintStream.println(scDatasetUid);	
	    		        }
					}			
				}
    		}
	
		}
		finally{zInputFilePrintStream.close();}		
		
		// The mode is passed on under the same key, so the translator sees the same choice as this
		// step.
		addOptions(zTransTask, scKey,scKeyValue);
		
		zTransTask = prepTransTask(zTransTask, null, null, scInputFileName, false, false, null,	0, null);
		
		return addRefIdToTask(zTransTask, 0);

	}

}
