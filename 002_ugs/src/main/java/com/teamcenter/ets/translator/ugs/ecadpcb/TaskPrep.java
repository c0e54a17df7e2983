/*
 * Builds the translation task for one PCB-layout or schematic dataset by checking the request's
 * primary dataset and secondary item revision, staging the dataset's file, and filling the task
 * with the service name, an output extension and two translator options. When the request holds
 * more than one primary object, it only sets isSuperseded and fills in nothing else. When it holds
 * none, the bare task goes straight on. Every path that does not throw ends in addRefIdToTask.
 */
package com.teamcenter.ets.translator.ugs.ecadpcb;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core._2007_01.DataManagement;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.BOMView_Revision;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslatorOptions;

import java.io.File;
import java.util.ArrayList;

public class TaskPrep extends DefaultTaskPrep
{
	private static final String m_sDefSrcDatasetType = "EDAGenPCBCAD";
    private static final String m_sSchSrcDatasetType = "EDAGenSchem";
    private static final String m_sTransServiceName  = "pcbtofatf";
    private static final String m_sDestFileExt       = ".xfatf";
    /**
     * Per-instance output extension. It starts as .xfatf and is reset from the dataset type before
     * prepTransTask reads it.
     */
    private String m_sFinalFileExt = m_sDestFileExt;
	
    private static Registry registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.ecadpcb.ecadpcb");
    
    public  TranslationTask prepareTask() throws Exception
    {
    	TranslationTask transTask = null;
        transTask = new TranslationTask();
        
        String sTranslatorName = request.getPropertyObject("serviceName").getStringValue();
        // The match ignores case, so "Altium" or "ALTIUM" is also sent on as "protel3" in
        // TRANS_NAME. Any other service name passes through unchanged.
        if(sTranslatorName.equalsIgnoreCase("altium"))
        {
        	sTranslatorName = "protel3"; 
        }
        ModelObject[] primary_objs   = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
	    ModelObject[] secondary_objs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();
	    
	    // Only the single-primary case below checks and fills the task. Two or more primaries only
	    // mark it superseded.
	    if (primary_objs.length > 1)
	    {
	    		isSuperseded   = true;
	    }	 
	    else if (primary_objs.length == 1)
	    {
	    	// The null check below catches only a null entry. A non-null object that is not a
	    	// Dataset fails at this cast instead.
	    	Dataset dataset = (Dataset) primary_objs[0];
	    	
	    	if (dataset == null)
	    	{
		    	String sErrorMessage = registry.getString("TaskPrep.nullDataset");
		    	m_zTaskLogger.debug(sErrorMessage);
		    	throw new Exception(sErrorMessage);
	    	}
	    	// if the TC object being process is not a pcbcad or sch type, then we cant preprocess.
	    	else if (!(dataset.get_object_type().equalsIgnoreCase(m_sDefSrcDatasetType) || dataset.get_object_type().equalsIgnoreCase(m_sSchSrcDatasetType)) )
	    	{
		    	String sErrorMessage = registry.getString("TaskPrep.invalidDatasetType");
		    	m_zTaskLogger.debug(sErrorMessage);
		    	throw new Exception(sErrorMessage);
	    	}
	    	
	    	// The first secondary object is taken as the item revision, so the request must carry
	    	// at least one.
	    	ItemRevision itemRev = (ItemRevision)secondary_objs[0];
	    	if (itemRev == null)
	    	{
		    	String sErrorMessage = registry.getString("TaskPrep.nullItemRev");
		    	m_zTaskLogger.debug(sErrorMessage);
		    	throw new Exception(sErrorMessage);
	    	}
	    	
	    	// The ref_list property is loaded here, before get_ref_list reads it on the returned
	    	// object.
	    	dataset = (Dataset)SoaHelper.getProperties(dataset, "ref_list");
	        //Get the OriginalFile argument
	        ModelObject []nrContexts = dataset.get_ref_list();
	        
	        ImanFile  imanFile  = null;
	        if (nrContexts != null && nrContexts.length > 0)
	        {
	             // The loop does not stop at the first match, so the last ImanFile wins. With
	             // references [file A, form, file B], file B is staged.
	             for (int j=0; j < nrContexts.length;j++)
	             {
	            	 if (nrContexts[j] instanceof ImanFile)
	            	 {
            			imanFile = (ImanFile)nrContexts[j];
	            	 }
	             }
	        }
	        else
	        {
	        	// A null or empty reference list fails here. A non-empty list with no ImanFile
	        	// fails at the noInputFile check below.
	        	String sErrorMessage = registry.getString("TaskPrep.invalidNRContexts");
	        	throw new Exception(sErrorMessage);
	        }
	    
	        if (imanFile == null)
	        {
	        	throw  new Exception(registry.getString("TaskPrep.noInputFile"));
	        }
	
	        //Now we got a pcbcad or sch dataset. Let's get an associated BOMView Rev
	        //Cache all bvrs and dataset, find a referenced dataset of type PCBFATF
	        ModelObject[] childrenlist = SoaHelper.getChildrenPrimary(itemRev,null);
	        ArrayList<ModelObject> tempBVRList = new ArrayList<ModelObject>();
	        Dataset targetDataset = null;
	        DataManagementService dmServ = DataManagementService.getService(SoaHelper.getSoaConnection());
	        
	        // Among the revision's primary children, a PCBFATF dataset becomes targetDataset only
	        // if whereReferenced reports at least one referencer. Later matches overwrite earlier
	        // ones. BOMView revisions are gathered into tempBVRList.
	        for (int child_idx = 0; child_idx < childrenlist.length; child_idx++)
	        {
	            ModelObject temp = childrenlist[child_idx];
	            if (temp instanceof Dataset)
	            {
	                if (temp.getTypeObject().getName().equals("PCBFATF"))
	                {
	                	DataManagement.WhereReferencedResponse refResponse = dmServ.whereReferenced(new WorkspaceObject[]{(Dataset) temp}, -1);
	                	if (refResponse.output[0].info.length > 0)
	                	{
	                		targetDataset = (Dataset) temp;
	                	}
	                }
	            }
	            else if (temp instanceof BOMView_Revision)
	            {
	                tempBVRList.add(temp);
	            }
	        }
	        
	        //Get the dataset Dir and file name
	        File zFile = TranslationRequest.getFileToStaging(imanFile, stagingLoc);
	        
	        // set the FinalFileExt as per the source dataset type
	        if (dataset.get_object_type().equalsIgnoreCase(m_sDefSrcDatasetType))
	        {
	        	m_sFinalFileExt = m_sDestFileExt;
	        }
	        else if (dataset.get_object_type().equalsIgnoreCase(m_sSchSrcDatasetType))
	        {
	        	m_sFinalFileExt = ".xsch";
	        }
	        
	        // The staged file's name and the chosen extension go into prepTransTask. The service
	        // is set after this call, on the task that prepTransTask returns.
	        transTask = prepTransTask(transTask, dataset, itemRev, zFile.getName(), true, true, m_sFinalFileExt,0, null);
	        transTask.setService(m_sTransServiceName);
	        
	        //Set the TRANS_NAME option to pass in the eda translation name
	        TranslatorOptions transOpts = new TranslatorOptions();
	        Option Opt1 = new Option();
	        Opt1.setName("TRANS_NAME");
	        Opt1.setValue(sTranslatorName);
	        transOpts.addOption(Opt1);
	
	        //Set the TRANS_TYPE option to pass the input format of the input File
	        Option Opt2 = new Option();
	        Opt2.setName("TRANS_TYPE");
	        // PCB and SCH follow the same type split as the output extension.
	        if (dataset.get_object_type().equalsIgnoreCase(m_sDefSrcDatasetType))
	        {
	        	Opt2.setValue("PCB");
	        }
	        else if (dataset.get_object_type().equalsIgnoreCase(m_sSchSrcDatasetType))
	        {
	        	Opt2.setValue("SCH");
	        }
	        m_zTaskLogger.debug("The value of Opt2 is :" + Opt2.getValue());        
	        transOpts.addOption(Opt2);
	        
	        transTask.setTranslatorOptions(transOpts);
	    }
        
    	// Both the superseded and the no-primary paths also pass through here.
    	return addRefIdToTask(transTask,0);
    }
}
