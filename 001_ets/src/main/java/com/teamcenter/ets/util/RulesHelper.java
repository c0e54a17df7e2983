package com.teamcenter.ets.util;

import com.teamcenter.ets.soa.ConnectionManager;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.services.strong.cad.StructureManagementService;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.RevisionRule;
import com.teamcenter.soa.client.model.strong.VariantRule;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RulesHelper {
    protected DataSetHelper dsHelper;
    protected ITaskLogger m_zTaskLogger = LoggerFactoryUtil.getDefaultTaskLogger();
    
    /**
     * Constructor
     *
     * @param taskLogger   - an <code>ITaskLogger</code> instance
     *
     * @throws Exception
     */
    public RulesHelper(ITaskLogger taskLogger)
            throws Exception {

        m_zTaskLogger = taskLogger;
        m_zTaskLogger.debug("DataPrepUtils instance created");
        dsHelper = new DataSetHelper(taskLogger, false, false);
    }

    /**
     * Gets the datasets of the item revision whose names match the names of
     * its saved variant rules.
     *
     * @param itemRev the item revision
     * @param dataset the dataset whose type is searched for
     * @param includeSourceDataset whether the base dataset of the given dataset is kept
     * @param relations the relations to search; when empty the relation of the given dataset is used
     * @return the matching datasets
     * @throws Exception
     */
    public Dataset[] getMappedDatasetToVariantRules(ItemRevision itemRev, Dataset dataset,
                                                           boolean includeSourceDataset, String[] relations)throws Exception
    {
        m_zTaskLogger.debug("In getMappedDatasetToVariantRules...");
        VariantRule[] variants = getSavedVariantRules(itemRev);
        SoaHelper.getProperties(variants, new String[]{"object_name"});

        HashMap<String, ModelObject> variantNameMap = new HashMap<String, ModelObject>();
        for(VariantRule variant : variants)
        {
            String variantName = variant.get_object_name();
            if(variantNameMap.put(variantName, variant) != null)
            {
                m_zTaskLogger.warn("Duplicate variant name found: " + variantName);
            }
            else
            {
                m_zTaskLogger.debug("Added variant name to the map: " + variantName);
            }
        }

        //Get all datasets from the item revision using the relation and dataset type
        Set<Dataset> itemDatasets = new HashSet<Dataset>();
        if(relations != null && relations.length > 0)
        {
            for(String relation : relations)
            {
                Dataset[] datasets = dsHelper.getDatasets(itemRev, dataset.getTypeObject().getName(), relation);
                itemDatasets.addAll(Arrays.asList(datasets));
            }
        }
        else
        {
            String relationType = dsHelper.getRelationType(itemRev, dataset);
            Dataset[] datasets = dsHelper.getDatasets(itemRev, dataset.getTypeObject().getName(), relationType);
            itemDatasets.addAll(Arrays.asList(datasets));
        }
        
        if(!includeSourceDataset)
        {
            itemDatasets.remove(dsHelper.getBaseDataset(dataset));
        }

        m_zTaskLogger.debug("Found dataset count: " + itemDatasets.size());
        java.util.Vector<Dataset> foundList = new java.util.Vector<Dataset>();
        for(Dataset itemDataset : itemDatasets )
        {
            String datasetName = itemDataset.getPropertyObject("object_name").getStringValue();
            if(variantNameMap.containsKey(datasetName))
            {
                foundList.add(itemDataset);
                m_zTaskLogger.debug("Found a match on the dataset: " + datasetName);
            }
        }
        Dataset[] retArray = new Dataset[foundList.size()];
        foundList.copyInto(retArray);
        m_zTaskLogger.debug("Returning an array of length: " + retArray.length);
        return retArray;
    }


    /**
     * Gets the revision rule with the given name.
     *
     * @param revRule the name of the revision rule
     * @return the matching revision rule, or null if none matches
     * @throws Exception
     */
    public RevisionRule getRevisionRule(String revRule) throws Exception {
        
        m_zTaskLogger.debug("In getRevisionRule...");
        StructureManagementService sms = StructureManagementService.getService(ConnectionManager.getActiveConnection());
        
        StructureManagement.GetRevisionRulesResponse revisionRulesResponse = sms.getRevisionRules();
        RevisionRule[] revisionRules;
        revisionRules = new RevisionRule[revisionRulesResponse.output.length];
        for (int i = 0; i < revisionRulesResponse.output.length; i++) {
            revisionRules[i] = revisionRulesResponse.output[i].revRule;
        }

        SoaHelper.getProperties(revisionRules, new String[]{"object_name"});
        for (RevisionRule currentRevRule : revisionRules) {
            if (currentRevRule.get_object_name().equals(revRule)) {
                m_zTaskLogger.debug("Found a matching revision rule for string: " + revRule);
                return currentRevRule;
            }
        }
        m_zTaskLogger.debug("...leaving getRevisionRule");
        return null;
    }

    /**
     * Get the  Variant rules attached to an ItemRevision.
     *
     * @param itemRevObj Item Revision to get variant rules
     */
    public VariantRule[] getSavedVariantRules(ItemRevision itemRevObj)
            throws Exception {
        
        m_zTaskLogger.debug("In getSavedVariantRules...");
        StructureManagementService sms = StructureManagementService.getService(ConnectionManager.getActiveConnection());
        
        StructureManagement.GetVariantRulesResponse variantRulesResponse = sms.getVariantRules(new ItemRevision[]{itemRevObj});
        return (VariantRule[]) variantRulesResponse.inputItemRevToVarRules.get(itemRevObj);
    }
}
