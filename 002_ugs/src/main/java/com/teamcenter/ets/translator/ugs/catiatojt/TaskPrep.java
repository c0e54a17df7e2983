/*
 * Prepares a CATIA-to-JT translation task from a request whose primary objects are datasets and
 * whose secondary objects are the item revisions paired with them by index. A single CATProduct or
 * structured catia selection is expanded through a temporary BOM window and
 * TranslateGetBomChildren into valid leaf datasets. If that expansion mixes CATPart and catia
 * leaves, the request is split into two new requests tagged with this task's ID, and the current
 * one is marked superseded. Otherwise each leaf dataset's file is staged, renamed when its name
 * holds bad characters, and added to the returned task with a running reference number.
 */
package com.teamcenter.ets.translator.ugs.catiatojt;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.strong.cad.StructureManagementService;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.BOMWindow;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.PSBOMViewRevision;
import com.teamcenter.soa.client.model.strong.RevisionRule;
import com.teamcenter.soa.exceptions.NotLoadedException;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * TaskPrep class for generating Catia To JT visualization data
 */
public class TaskPrep extends DefaultTaskPrep implements ITranslateConstants
{
    /**
     * Resource bundle loaded once per class; extractFiles reads its TaskPrep.BadChars entry.
     */
    private static Registry registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.catiatojt.catiatojt");
    /**
     * Translation argument key carrying the task ID of the request that split a hybrid assembly.
     * prepareTask only logs it, and the split methods write it into each request they create.
     */
    public static final String CAT_TRANSLATION_ARG_NAME_PARENT_TASK_ID = "CATParentTaskID";

    /**
     * Returns an empty TranslationTask when the request was split or an assembly yields no valid
     * leaf. Otherwise it returns the task built up by prepTransTask for each leaf, passed through
     * addRefIdToTask.
     */
    public TranslationTask prepareTask() throws Exception
    {

        m_zTaskLogger.trace("Start Catia To Jt prepareTask()", 0);
        
        // Create object to hold translation task assigned to scheduler
        TranslationTask transTask = new TranslationTask();

        // Both arrays are read in request order, so datasetObjs[i] and itemRevObjs[i] describe the
        // same selection. Every loop below relies on this index pairing.
        Dataset[] datasetObjs = getDatasetObjs();
        ItemRevision[] itemRevObjs = getItemRevObjs();
        
        String parent_task_id = TranslationRequest.getTranslationArgValue(request, CAT_TRANSLATION_ARG_NAME_PARENT_TASK_ID);
        
        // Set on requests created by the hybrid-split methods below; it is logged but does not
        // change the flow.
        if(parent_task_id != null)
        {
            m_zTaskLogger.info("***************************************************");
            m_zTaskLogger.info("This request is created from " + parent_task_id);
            m_zTaskLogger.info("***************************************************");
        }
        
        /* Log the selected objects */
        printf_object_info(datasetObjs, itemRevObjs);

        /* Check is selected object is assembly */
        if(isAssembly(datasetObjs[0], itemRevObjs[0]) && datasetObjs.length == 1)
        {
            // Assembly path, taken only for exactly one selection. isAssembly runs before the
            // length check, so datasetObjs[0] is examined even when several objects are selected.
            // The window is built from the item that owns the selected revision.
            StructureManagement.CreateBOMWindowsOutput zOut = createBomWindow(itemRevObjs[0].get_items_tag(), itemRevObjs[0]);
            BOMLine rootBomLine = zOut.bomLine;
            Dataset[] catiaDatasetsArr, catiav4DatasetsArr;
            ItemRevision[] catiaItemRevisionsArr, catiav4ItemRevisionsArr;
            try
            {
                // The constructor walks the whole BOM while the window is open. The getters then
                // return the collected leaves, with the root dataset and root revision appended to
                // the list that matches the root's type.
                TranslateGetBomChildren translateGetBomChildren = new TranslateGetBomChildren(rootBomLine, datasetObjs[0], m_zTaskLogger, updateExistingVisData, dsHlpr);
                catiaDatasetsArr = translateGetBomChildren.getCatiaDatasets();
                catiaItemRevisionsArr = translateGetBomChildren.getCatiaItemRevs();
                catiav4DatasetsArr = translateGetBomChildren.getCatiav4Datasets();
                catiav4ItemRevisionsArr = translateGetBomChildren.getCatiav4ItemRevs();
            }
            finally
            {
                // Closing in finally releases the BOM window even when the walk throws. All four
                // getters, which read the root BOM line, have already run by this point.
                StructureManagementService smServ = StructureManagementService.getService(SoaHelper.getSoaConnection());
                smServ.closeBOMWindows(new BOMWindow[] { zOut.bomWindow });
            }

            // If assembly contains no leaves, return an empty translation task
            if(catiav4DatasetsArr == null && catiaDatasetsArr == null)
            {
                // Both dataset getters return null when no child leaf passed validation, so there
                // is nothing to translate. The revision getters return empty arrays instead, which
                // is why only the dataset arrays are tested.
                return new TranslationTask();
            }

            // The root's dataset type decides which list is native: CATProduct roots own the
            // CATPart list and catia roots the catia list. A non-null list of the other type marks
            // a hybrid assembly.
            if( datasetObjs[0].getTypeObject().getName().equals("CATProduct") )
            {
                // hybrid assembly selected
                if(catiav4DatasetsArr != null)
                {
                    // CATProduct root with catia leaves. The catia leaves go to the V4 service in
                    // a new request, and the CATPart leaves plus the root go to a new request with
                    // this request's provider, service and priority. The current request is then
                    // superseded and returns an empty task, so nothing is translated here.
                    processCatiaV5HybridAssembly(catiaDatasetsArr, catiaItemRevisionsArr, catiav4DatasetsArr, catiav4ItemRevisionsArr);
                    isSuperseded = true;
                    return new TranslationTask();
                }
                else
                {
                    // Pure CATPart assembly. The appended root CATProduct is skipped inside
                    // extractCatiaAssembly because isAssembly is true for it.
                    extractCatiaAssembly(catiaDatasetsArr, catiaItemRevisionsArr, transTask);
                }
            }
            else if(datasetObjs[0].getTypeObject().getName().equals("catia"))
            {
                // hybrid assembly selected
                if(catiaDatasetsArr != null)
                {
                    // Mirror of the CATProduct case: CATPart leaves go to the V5 service, and the
                    // catia leaves plus the root go to this request's own service.
                    processCatiaV4HybridAssembly(catiaDatasetsArr, catiaItemRevisionsArr, catiav4DatasetsArr, catiav4ItemRevisionsArr);
                    isSuperseded = true;
                    return new TranslationTask();
                }
                else
                {
                    // Pure catia assembly. The root catia dataset has BOM views, so isAssembly
                    // skips it and only leaves are staged.
                    extractCatiaAssembly(catiav4DatasetsArr, catiav4ItemRevisionsArr, transTask);
                }
            }
        }

        /* Leaf part selected */
        else
        {
            // Leaf path, also taken whenever several objects are selected. With
            // updateExistingVisData set, every non-assembly selection is translated even if a JT
            // rendering already exists.
            if(updateExistingVisData)
            {
                extractCatiaAssembly(datasetObjs, itemRevObjs, transTask);
            }
            else
            {
                // Counts only the leaves actually added, so reference IDs run 0, 1, 2 without gaps
                // while i is still used for file naming. Example: selections (leaf with JT, leaf,
                // leaf) give refs 0 and 1 with file indexes 1 and 2.
                int no_jt_part_count = 0;
                for(int i = 0; i < datasetObjs.length; i++)
                {
                    if( !isAssembly(datasetObjs[i], itemRevObjs[i])) // Leaf part
                    {
                        m_zTaskLogger.info("Validating " + datasetObjs[i] + " for export");
                        // Asks the helper for a DirectModel/JTPART file under IMAN_Rendering. A
                        // hit means the leaf already has visualization data, so it is only logged.
                        boolean hasDirectModel = dsHlpr.hasNRFileObj(itemRevObjs[i], datasetObjs[i], "IMAN_Rendering", "DirectModel", "JTPART");

                        if(hasDirectModel )
                        {
                            m_zTaskLogger.info("Dataset " + datasetObjs[i] + " has updated JT file");
                        }
                        else
                        {
                            m_zTaskLogger.info("Dataset " + datasetObjs[i] + " requires translation");
                            String exportFilename = extractFiles( datasetObjs[i], i);

                            // Unlike in extractCatiaAssembly, the result is assigned back, so
                            // whatever prepTransTask returns becomes the working task.
                            transTask = prepTransTask(transTask, datasetObjs[i], itemRevObjs[i], exportFilename, true, true, ".jt", no_jt_part_count, null);
                            no_jt_part_count++;
                        }
                    }
                }
            }
        }

        return addRefIdToTask(transTask, 0); 
    }

    /**
     * Print object info
     * @param datasetObjs
     * @param itemRevObjs
     */
    private void printf_object_info(Dataset[] datasetObjs, ItemRevision[] itemRevObjs)
    {
        // itemRevObjs is indexed with the same counter, so it must be at least as long as
        // datasetObjs.
        m_zTaskLogger.info("Translation request contains " + datasetObjs.length + " selection(s)... ");

        for (int inx = 0; inx < datasetObjs.length; inx++)
        {
            m_zTaskLogger.info("Dataset = " + datasetObjs[inx] + " , Item revision = " + itemRevObjs[inx]);
        }
    }

    /**
     * Process Catia v4 hybrid assembly
     * @param catiaDatasetsArr
     * @param catiaItemRevisionsArr
     * @param catiav4DatasetsArr
     * @param catiav4ItemRevisionsArr
     * @throws Exception 
     */
    private void processCatiaV4HybridAssembly(Dataset[] catiaDatasetsArr, ItemRevision[] catiaItemRevisionsArr, 
                                              Dataset[] catiav4DatasetsArr, ItemRevision[] catiav4ItemRevisionsArr ) 
                                              throws Exception
    {
        CommonUtils commonUtils = new CommonUtils();
        // Settings supply the V5 service names and on-demand priority. A priority at or below
        // GENVISDATA_NONE disables the V5 request below.
        commonUtils.setProviderAndService("CATIA_translation_service_name");
        int catiaOnDemandPriority = commonUtils.getSchedulerPriority("CATIA_on_demand_generate_vis_data_priority");

        m_zTaskLogger.info("Splitting Catia V4 hybrid assembly");

        //Now parse the given task id and add it in translation request args
        Map<String, String> trans_args = TranslationRequest.getTranslationArgs(request);
        // Each request created below gets this request's taskID under CATParentTaskID, so the
        // child's prepareTask can log its origin. The same map is passed to both create calls.
        trans_args.put(CAT_TRANSLATION_ARG_NAME_PARENT_TASK_ID, request.getPropertyObject("taskID").getStringValue());

        // Now create request for catiav5
        if (catiaOnDemandPriority > GENVISDATA_NONE)
        {
            // CATPart leaves are sent to the V5 provider and service only when on-demand V5
            // generation is enabled; otherwise no request is made for them.
            m_zTaskLogger.info("Creating new Catia V5 request");
            printf_object_info(catiaDatasetsArr, catiaItemRevisionsArr);

            // SOA call to create translation request
            TranslationRequest.create(catiaDatasetsArr, catiaItemRevisionsArr, commonUtils.getProvider(), commonUtils.getService(),
                                      catiaOnDemandPriority, null, 0, null, TranslationRequest.getTranslationArgValue(request, "ETSTrigger"), trans_args, null);
        }

        // Create request for catiav4
        if(catiav4DatasetsArr != null)
        {
            // When present, this array also holds the root catia dataset appended by the getter,
            // and it goes out with this request's own provider, service and priority.
            m_zTaskLogger.info("Creating new Catia V4 request");
            printf_object_info(catiav4DatasetsArr, catiav4ItemRevisionsArr);

            // SOA call to create translation request
            TranslationRequest.create(catiav4DatasetsArr, catiav4ItemRevisionsArr, request.getPropertyObject("providerName").getStringValue(), request.getPropertyObject("serviceName").getStringValue(),
                                      request.getPropertyObject("priority").getIntValue(), null, 0, null, TranslationRequest.getTranslationArgValue(request, "ETSTrigger"), trans_args, null);
        }
    }

    /**
     * Process Catia v5 hybrid assembly
     * @param catiaDatasetsArr
     * @param catiaItemRevisionsArr
     * @param catiav4DatasetsArr
     * @param catiav4ItemRevisionsArr
     * @throws Exception 
     */
    private void processCatiaV5HybridAssembly(Dataset[] catiaDatasetsArr, ItemRevision[] catiaItemRevisionsArr, 
                                              Dataset[] catiav4DatasetsArr, ItemRevision[] catiav4ItemRevisionsArr ) 
                                              throws Exception
    {
        // Same split with the roles swapped: settings now supply the V4 service and priority, and
        // the CATPart list stays with this request's service.
        CommonUtils commonUtils = new CommonUtils();
        commonUtils.setProviderAndService("CATIA_V4_translation_service_name");
        int catiav4OnDemandPriority = commonUtils.getSchedulerPriority("CATIA_V4_on_demand_generate_vis_data_priority");

        m_zTaskLogger.info("Splitting Catia V5 hybrid assembly");

        //Now parse the given task id and add it in translation request args
        Map<String, String> trans_args = TranslationRequest.getTranslationArgs(request);
        trans_args.put(CAT_TRANSLATION_ARG_NAME_PARENT_TASK_ID, request.getPropertyObject("taskID").getStringValue());

        // Create request for catiav4
        if(catiav4OnDemandPriority > GENVISDATA_NONE)
        {
            m_zTaskLogger.info("Creating new Catia V4 request");
            printf_object_info(catiav4DatasetsArr, catiav4ItemRevisionsArr);

            // SOA call to create translation request
            TranslationRequest.create(catiav4DatasetsArr, catiav4ItemRevisionsArr, commonUtils.getProvider(),commonUtils.getService(), catiav4OnDemandPriority,
                                      null, 0, null, TranslationRequest.getTranslationArgValue(request, "ETSTrigger"), trans_args, null);
        }

        // Now create request for catiav5
        if(catiaDatasetsArr != null)
        {
            // This array includes the root CATProduct appended by getCatiaDatasets. A request with
            // several selections handled by this class takes the leaf path, where isAssembly skips
            // that root.
            m_zTaskLogger.info("Creating new Catia V5 request");
            printf_object_info(catiaDatasetsArr, catiaItemRevisionsArr);

            // SOA call to create translation request
            TranslationRequest.create(catiaDatasetsArr, catiaItemRevisionsArr, request.getPropertyObject("providerName").getStringValue(), request.getPropertyObject("serviceName").getStringValue(),
                                      request.getPropertyObject("priority").getIntValue(), null, 0, null, TranslationRequest.getTranslationArgValue(request, "ETSTrigger"), trans_args, null);
        }
    }

    /**
     * Extract the leaf parts/datasets
     * @param catiaDatasetsArr
     * @param catiaItemRevisionsArr
     * @param transTask
     * @throws Exception
     */
    private void extractCatiaAssembly(Dataset[] catiaDatasetsArr, ItemRevision[] catiaItemRevisionsArr, TranslationTask transTask ) throws Exception
    {
        // Null means no valid leaves of this type, so transTask is left unchanged.
        if(catiaDatasetsArr == null)
        {
            return;
        }

        // Process each of the assembly leaves

        int iRefId = 0;
        // iRefId counts only the leaves that are staged, while z, used in file naming, counts
        // every entry. Example: [CATPart, CATProduct, CATPart] gives refs 0 and 1 with file
        // indexes 0 and 2.
        for(int z = 0; z < catiaDatasetsArr.length; z++)
        {
            if( !isAssembly(catiaDatasetsArr[z], catiaItemRevisionsArr[z]) ) // leaf part
            {
                String exportFilename = extractFiles(catiaDatasetsArr[z], z);
                prepTransTask(transTask, catiaDatasetsArr[z], catiaItemRevisionsArr[z], exportFilename, true, true, ".jt", iRefId, null );
                iRefId++;
            }
        }
    }

    /**
     * Checks whether selection is assembly 
     * @param dataset
     * @param itemRev
     * @return is assembly
     * @throws Exception
     */
    private boolean isAssembly(Dataset dataset, ItemRevision itemRev) throws Exception
    {
        // structure_revisions must be loaded before it can be read; the reloaded object replaces
        // the parameter.
        itemRev = (ItemRevision) SoaHelper.getProperties(itemRev, "structure_revisions");
        PSBOMViewRevision[] bvrs = itemRev.get_structure_revisions();
        // A CATProduct is always an assembly, and a catia dataset counts as one only when its
        // revision has at least one BOM view revision; type names are compared ignoring case.
        // Example: catia without BOM views gives false, and CATPart gives false in every case.
        if(dataset.getTypeObject().getName().equalsIgnoreCase("CATProduct") || (dataset.getTypeObject().getName().equalsIgnoreCase("catia") && bvrs.length > 0))
        {
            return true;
        }
        return false;
    }

    /**
     * get input datasets
     * @return dataset objects
     * @throws NotLoadedException
     */
    private Dataset[] getDatasetObjs() throws NotLoadedException
    {
        // Each primary object is cast to Dataset, so a selection of any other type throws
        // ClassCastException here.
        ModelObject[] objs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();

        Dataset[] datasetObjs = new Dataset[objs.length];
        for (int i = 0; i < objs.length; i++)
        {
            datasetObjs[i] = (Dataset) objs[i];
        }

        return datasetObjs;
    }

    /**
     * get input item revisions
     * @return item revision objects
     * @throws NotLoadedException
     */
    private ItemRevision[] getItemRevObjs() throws NotLoadedException
    {
        // Secondary objects must be item revisions, and their order pairs them with the result of
        // getDatasetObjs.
        ModelObject[] objs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();

        ItemRevision[] itemRevObjs = new ItemRevision[objs.length];
        for (int i = 0; i < objs.length; i++)
        {
            itemRevObjs[i] = (ItemRevision) objs[i];
        }

        return itemRevObjs;
    }

    /**
     * Get named reference
     * @param dataset
     * @return the CATPart or catia named reference, or null if none
     * @throws Exception
     */
    public String getNamedReference(Dataset dataset) throws Exception
    {
        // ref_names must be loaded before it is read. The loop then returns the first name equal,
        // ignoring case, to CATPart or catia.
        dataset = (Dataset) SoaHelper.getProperties(dataset, "ref_names");

        String[] contexts = dataset.get_ref_names();

        for(int j=0; j < contexts.length; j++)
        {
            if(contexts[j].equalsIgnoreCase("CATPart") || contexts[j].equalsIgnoreCase("catia") )
            {
                return contexts[j];
            }
        }
        return null;
    }

    /**
     * Copies the dataset's first CATIA file into stagingLoc and returns its name there. i is the
     * caller's loop index, which is appended only when the name is sanitized.
     */
    public String extractFiles(Dataset dataset, int i) throws Exception
    {
        m_zTaskLogger.trace("Extracting file from " + dataset, 0);
        String namedReference = getNamedReference(dataset);
        ImanFile[] fileNames = dsHlpr.getNRFiles(dataset, namedReference);

        // Only the first file of the named reference is staged; any further files are ignored.
        File file = TranslationRequest.getFileToStaging(fileNames[0], stagingLoc);
        String scFileName = file.getName();

        // Splits at the last dot: "wing.v2.CATPart" gives base "wing.v2" and extension ".CATPart".
        // A name with no dot keeps the whole name and an empty extension.
        int index = scFileName.lastIndexOf(".");

        String fileNameExtTrim = index < 0 ? scFileName : scFileName.substring(0, index);
        String extension = index < 0 ? "" : scFileName.substring(index);

        // Check for bad character in the name
        String sanitizedFilename = getSanitizedFilename(registry.getString("TaskPrep.BadChars"), fileNameExtTrim);

        // Now rename the file if sanitized
        String exportFilename = null;
        // A non-null result means the base name was changed and the staged file must be renamed.
        // With null, the staged name is used as it is.
        if(sanitizedFilename != null)
        {
            // The index keeps names apart when different files sanitize to the same base. Example:
            // sanitized "part_a", i = 3 and ".CATPart" give "part_a3.CATPart".
            exportFilename = sanitizedFilename + i + extension;
            m_zTaskLogger.info("Sanitized file name = " + exportFilename);

            // Rename the file
            try
            {
                // renameTo reports failure by returning false, so that is turned into an exception
                // to share the fallback below.
                if (!file.renameTo(new File(stagingLoc, exportFilename)))
                {
                    throw new IOException("renameTo failed");
                }
            }
            catch(Exception zEx)
            {
                // After a failed rename the file still has its staged name, so that name is
                // returned instead of the sanitized one.
                m_zTaskLogger.debug("Rename to " + stagingLoc + File.separator + exportFilename + " failed.");
                // the file keeps its staged name
                exportFilename = scFileName;
            }
        }
        else
        {
            exportFilename = scFileName;
        }

        return exportFilename;
    }

    /**
     * Create BOM WIndows
     * @param zItem
     * @param zRev
     * @return the created BOM window output
     * @throws Exception
     */
    public StructureManagement.CreateBOMWindowsOutput createBomWindow(Item zItem, ItemRevision zRev) throws Exception
    {
        StructureManagementService smServ = StructureManagementService.getService(SoaHelper.getSoaConnection());

        // Fetches every revision rule and takes the first one whose name is exactly "Latest
        // Working".
        StructureManagement.GetRevisionRulesResponse zRevRes = smServ.getRevisionRules();
        String configRule = "Latest Working";

        RevisionRule zSelRule = null;
        for(StructureManagement.RevisionRuleInfo zRule : zRevRes.output)
        {
            if(zRule.revRule.get_object_name().equals(configRule))
            {
                zSelRule = zRule.revRule;
                break;
            }
        }

        StructureManagement.CreateBOMWindowsInfo[] createInfos = new StructureManagement.CreateBOMWindowsInfo[1];
        createInfos[0] = new StructureManagement.CreateBOMWindowsInfo();
        createInfos[0].item = zItem;
        createInfos[0].itemRev = zRev;
        // Without a matching rule, no revision rule is set on the window request.
        if(zSelRule != null)
        {
            m_zTaskLogger.info("Applying " + zSelRule.get_object_name() + " Revision rule to expand the assembly");
            createInfos[0].revRuleConfigInfo = new StructureManagement.RevisionRuleConfigInfo();
            createInfos[0].revRuleConfigInfo.revRule = zSelRule;
        }

        StructureManagement.CreateBOMWindowsResponse zRes = smServ.createBOMWindows(createInfos);
        // One input gives one output. The caller owns the returned window and must close it, as
        // prepareTask does in its finally block.
        return zRes.output[0];
    }
}
