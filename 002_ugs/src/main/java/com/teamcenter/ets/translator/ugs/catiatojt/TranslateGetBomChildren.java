/*
 * Walks a CATIA BOM depth-first once, during construction, and sorts the leaf datasets it finds
 * into two paired lists: CATPart datasets with their item revisions, and catia datasets with
 * theirs. A leaf is kept only when it is locally owned, has every required named reference and,
 * unless existing visualization data is to be updated, has no JT rendering yet. The getters turn
 * the lists into arrays and add the root dataset and root revision to whichever pair matches the
 * root's type, which lets TaskPrep tell a pure assembly from a hybrid one.
 */
package com.teamcenter.ets.translator.ugs.catiatojt;

import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.PSBOMViewRevision;
import com.teamcenter.soa.exceptions.NotLoadedException;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Vector;

/**
 * TranslateGetBomChildren class is responsible for separating of CATIA root
 * dataset and its all children.
 */
public class TranslateGetBomChildren
{
    /**
     * Bundle used by isCADDatasetEmpty to map a dataset type to the name of its
     * required-references preference.
     */
    private Registry registry = null;
    /* Dataset type provided by Teamcenter */
    public static final String CATIA_DS_TYPE = "catia";
    public static final String CATPRODUCT_DS_TYPE = "CATProduct";
    public static final String CATPART_DS_TYPE = "CATPart";

    /**
     * Each dataset list is filled in step with its item revision list, so index i of one pairs
     * with index i of the other. A revision appears once for each accepted dataset it carries.
     */
    private Vector<Dataset> catiaDatasets         = new Vector<Dataset>();
    private Vector<ItemRevision> catiaItemRevs    = new Vector<ItemRevision>();
    private Vector<Dataset> catiav4Datasets       = new Vector<Dataset>();
    private Vector<ItemRevision> catiav4ItemRevs  = new Vector<ItemRevision>();

    /**
     * When true, leaves that already have a JT rendering are rejected; it is cleared when existing
     * visualization data is to be updated.
     */
    private boolean checkForChangedPart           = true;

    private DataSetHelper dsHlpr;
    BOMLine bomLine = null;
    /**
     * Set by the five-argument constructor only after the walk. With the four-argument constructor
     * it stays null, and the getters add no root.
     */
    Dataset rootDataset = null;
    protected ITaskLogger m_zTaskLogger = LoggerFactoryUtil.getDefaultTaskLogger();

    /**
     * Constructor
     * 
     * @param bomLine
     * @param zTaskLogger
     * @param updateExistingVisData
     * @param zDsHlpr
     * @throws Exception
     */
    public TranslateGetBomChildren(BOMLine bomLine, ITaskLogger zTaskLogger, boolean updateExistingVisData, DataSetHelper zDsHlpr) throws Exception
    {
        m_zTaskLogger = zTaskLogger;

        m_zTaskLogger.trace("TranslateGetBomChildren begin..", 0);

        registry = Registry.getRegistry("com.teamcenter.ets.ets");

        this.bomLine = bomLine;

        dsHlpr = zDsHlpr;

        if (updateExistingVisData)
        {
            checkForChangedPart = false;
        }

        // The whole traversal runs inside the constructor, so any load or validation failure
        // surfaces as a constructor exception.
        getAllChildren(bomLine);

    }

    /**
     * Constructor
     * 
     * @param bomLine
     * @param dataset
     * @param zTaskLogger
     * @param updateExistingVisData
     * @param zDsHlpr
     * @throws Exception
     */
    public TranslateGetBomChildren(BOMLine bomLine, Dataset dataset, ITaskLogger zTaskLogger, boolean updateExistingVisData, DataSetHelper zDsHlpr) throws Exception
    {
        this(bomLine, zTaskLogger, updateExistingVisData, zDsHlpr);
        // Assigned after this() returns, which works because the walk never reads rootDataset.
        this.rootDataset = dataset;
    }

    /**
     * Get catia dataset(s)
     * 
     * @return Dataset[]
     */
    public Dataset[] getCatiaDatasets() throws NotLoadedException
    {
        // Returns null, not an empty array, when no CATPart leaf was collected; TaskPrep uses that
        // null to detect the absence of CATPart leaves.
        Dataset[] catiaDatasetsArr = null;

        if (catiaDatasets.size() > 0)
        {
            // Retrieve the information from dataset
            System.out.println((rootDataset == null ? null : rootDataset.get_object_type()) + " equals " +  CATPRODUCT_DS_TYPE); 
            // The root CATProduct is appended only if CATPart leaves exist, and contains() stops
            // repeated calls from adding it twice. getCatiaItemRevs appends the root revision
            // under matching conditions, which keeps the two arrays aligned.
            if (rootDataset != null && rootDataset.getTypeObject().getName().equalsIgnoreCase(CATPRODUCT_DS_TYPE) && !catiaDatasets.contains(rootDataset))
            {
                catiaDatasets.add(rootDataset);
            }
            catiaDatasetsArr = catiaDatasets.toArray(new Dataset[0]);
        }

        return catiaDatasetsArr;
    }

    /**
     * Get catia item revisions(s)
     * 
     * @return ItemRevision[]
     */
    public ItemRevision[] getCatiaItemRevs() throws NotLoadedException
    {
        // Unlike the dataset getter, this returns an empty array when nothing was collected.
        ItemRevision[] catiaItemRevisionsArr = new ItemRevision[0];

        if (catiaItemRevs.size() > 0)
        {
            // Retrieve the information from dataset
            if (rootDataset != null && rootDataset.getTypeObject().getName().equalsIgnoreCase(CATPRODUCT_DS_TYPE) && !catiaItemRevs.contains(bomLine.get_bl_revision()))
            {
                // The root line's revision pairs with the root dataset appended by
                // getCatiaDatasets, so both getters must be called for the arrays to stay aligned.
                catiaItemRevs.add((ItemRevision) bomLine.get_bl_revision());
            }


            catiaItemRevisionsArr = catiaItemRevs.toArray(catiaItemRevisionsArr);
        }

        return catiaItemRevisionsArr;
    }


    /**
     * Get catiav4 dataset(s)
     * 
     * @return Dataset[]
     */
    public Dataset[] getCatiav4Datasets()
    {
        // Works like getCatiaDatasets for the catia list: null when empty, and the root is
        // appended when it is a catia dataset.
        Dataset[] catiav4DatasetsArr = null;

        if (catiav4Datasets.size() > 0)
        {
            // Retrieve the information from dataset
            if (rootDataset != null && rootDataset.getTypeObject().getName().equalsIgnoreCase(CATIA_DS_TYPE) && !catiav4Datasets.contains(rootDataset))
            {
                catiav4Datasets.add(rootDataset);
            }
            catiav4DatasetsArr = catiav4Datasets.toArray(new Dataset[0]);
        }

        return catiav4DatasetsArr;
    }

    /**
     * Get catiav4 item revisions(s)
     * 
     * @return ItemRevision[]
     */
    public ItemRevision[] getCatiav4ItemRevs() throws NotLoadedException
    {
        ItemRevision[] catiav4ItemRevisionsArr = new ItemRevision[0];

        if (catiav4ItemRevs.size() > 0)
        {
            // Retrieve the information from dataset
            if (rootDataset != null && rootDataset.getTypeObject().getName().equalsIgnoreCase(CATIA_DS_TYPE) && !catiav4ItemRevs.contains(bomLine.get_bl_revision()))
            {
                catiav4ItemRevs.add((ItemRevision) bomLine.get_bl_revision());
            }

            catiav4ItemRevisionsArr = catiav4ItemRevs.toArray(catiav4ItemRevisionsArr);
        }

        return catiav4ItemRevisionsArr;
    }

    /**
     * Find all valid datasets corresponding to the its BOM children.
     * 
     * @param bomLine
     * @throws Exception
     */
    @SuppressWarnings("static-access")
    private void getAllChildren(BOMLine bomLine) throws Exception
    {
        // The current revision and its BOM view revisions are refreshed before the children are
        // read.
        ItemRevision rev = (ItemRevision) bomLine.get_bl_revision();
        SoaHelper.refresh (rev);
        PSBOMViewRevision[] bvrs = rev.get_structure_revisions();
        SoaHelper.refresh(bvrs);
        // Child lines must be loaded as a property before get_bl_child_lines can return them.
        bomLine =(BOMLine) SoaHelper.getProperties(bomLine, "bl_child_lines");
        ModelObject[] cmps = bomLine.get_bl_child_lines();

        for(int i=0 ; i< cmps.length ; i++)
        {
            if (cmps[i] instanceof BOMLine)
            {
                BOMLine tempBomLine = (BOMLine) cmps[i];
                rev = (ItemRevision) tempBomLine.get_bl_revision();
                SoaHelper.refresh(rev);

                // A revision already collected is neither rescanned nor expanded again, so a part
                // used several times yields one entry.
                if( catiaItemRevs.contains(rev) || catiav4ItemRevs.contains(rev))
                {
                    // Already this revision is processed, skip it
                    continue;
                }

                // Loads the attached specification objects and the BOM views in one call for the
                // checks below.
                rev = (ItemRevision)SoaHelper.getProperties(rev , new String[] { "IMAN_specification", "structure_revisions" });
                ModelObject[] comps = rev.get_IMAN_specification();

                for (int inx = 0; inx < comps.length; inx++)
                {
                    String type = comps[inx].getTypeObject().getName();

                    bvrs = rev.get_structure_revisions();

                    // Scanning of this revision's attachments stops at the first CATProduct, or at
                    // once when the revision has BOM views, and attachments accepted before a
                    // CATProduct stay collected. The recursion below still runs, so the
                    // sub-assembly's own leaves are found.
                    if (type.equalsIgnoreCase(CATPRODUCT_DS_TYPE) || bvrs.length > 0 )
                    {
                        // This is sub assembly, do nothing.
                        break;
                    }

                    // CATPart leaves go to the V5 pair and catia leaves to the V4 pair; other
                    // attachment types are ignored.
                    if (type.equalsIgnoreCase(CATPART_DS_TYPE))
                    {
                        // Accumulate the catPart datasets
                        Dataset catPartDS = (Dataset) comps[inx];

                        if (validateDataset(rev, catPartDS, checkForChangedPart))
                        {
                            catiaItemRevs.add(rev);
                            catiaDatasets.add(catPartDS);
                        }
                    }

                    else if (type.equalsIgnoreCase(CATIA_DS_TYPE))
                    {
                        // Accumulate the catia datasets
                        Dataset catiaDS = (Dataset) comps[inx];

                        if (validateDataset(rev, catiaDS, checkForChangedPart))
                        {
                            catiav4ItemRevs.add(rev);
                            catiav4Datasets.add(catiaDS);
                        }
                    }
                }

                // Depth-first recursion into every child line, whether leaf or not; a leaf simply
                // has no child lines to visit.
                getAllChildren(tempBomLine);
            }
        }
    }

    /**
     * Checks whether the CAD dataset lacks any of the named references
     * listed in its type's preference.
     * 
     * @param dataset
     * @return boolean
     * @throws Exception
     */
    public boolean isCADDatasetEmpty(Dataset dataset) throws Exception
    {
        boolean status = false;
        // The preference name comes from a registry key built from the dataset type. Example: a
        // CATPart dataset reads TranslateGetBomChildren.CATPart_NR_TYPES_PREF.
        String prefName = registry.getString("TranslateGetBomChildren." + dataset.getTypeObject().getName() + "_NR_TYPES_PREF");

        String[] named_reference = SoaHelper.getPreference(prefName);

        // With no preference the dataset counts as non-empty. Otherwise one missing reference type
        // is enough to return true.
        if (named_reference != null)
        {
            dataset = (Dataset)SoaHelper.getProperties(dataset, "ref_list");

            for (int i = 0; i < named_reference.length; i++)
            {
                if( !dsHlpr.hasNRObj(dataset, named_reference[i]))
                {
                    status = true;
                    break;
                }
            }
        }

        return status;
    }

    /**
     * Check is dataset valid
     * 
     * @param itemRev
     * @param dataset
     * @param p_checkForChangedPart
     * @return boolean
     * @throws Exception
     */
    private boolean validateDataset(ItemRevision itemRev, Dataset dataset,
            boolean p_checkForChangedPart) throws Exception
    {
        m_zTaskLogger.info("Validating selected item for export " + dataset);

        if (dataset != null)
        {
            // The dataset is refreshed first, so ownership and references are checked on current
            // data.
            SoaHelper.refresh(dataset);

            // Each check logs and rejects on failure, in this order: not locally owned, missing
            // required references, then, if enabled, an existing JT.
            if( !DataSetHelper.isLocallyOwned(dataset) )
            {
                m_zTaskLogger.info("Dataset " + dataset + " is not locally owned. Skipping...");
                return false;
            }

            if (isCADDatasetEmpty(dataset))
            {
                m_zTaskLogger.info("Dataset " + dataset + " is empty. Skipping...");
                return false;
            }

            if (p_checkForChangedPart)
            {
                boolean hasJT = dsHlpr.hasNRFileObj(itemRev, dataset, "IMAN_Rendering", "DirectModel", "JTPART");
                if (hasJT)
                {
                    m_zTaskLogger.info("Dataset " + dataset + " has updated JT file. Skipping...");
                    return false;
                }
            }

            // Reached only when every enabled check passed, so the caller adds this dataset and
            // its revision as a pair.
            return true;
        }

        return false;
    }
}
