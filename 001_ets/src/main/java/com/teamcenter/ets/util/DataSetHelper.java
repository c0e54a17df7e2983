package com.teamcenter.ets.util;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.soa.FmsHelper;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.soa.TeamcenterServerProxy;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core._2007_01.DataManagement.VecStruct;
import com.teamcenter.services.strong.core._2007_06.DataManagement;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsOutput2;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsData2;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsPref2;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationship;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.tstk.util.log.ITaskLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper for finding datasets and their named references in Teamcenter and for
 * creating or updating the result (visualization) datasets when results are loaded.
 */
public class DataSetHelper
{
    /** Task logger. */
    protected ITaskLogger m_zTaskLogger;

    /** Whether existing visualization data is replaced. */
    protected boolean m_qUpdateExistingVisData;

    /** Whether a failure on one file is logged and the others are still loaded. */
    protected boolean m_qSoftFailureHandlingEnabled;

    /** Owner of the result datasets: "CAD" for the owner of the source dataset (Service.DataSetOwner). */
    protected String m_scDatasetOwner;

    /** Whether result files are stored in the source files' volume (Service.StoreInSourceVolume). */
    protected boolean m_qStoreInSourceVolume;

    /**
     * Constructor.
     *
     * @param zTaskLogger the task logger
     * @param qUpdateExistingVisData whether existing visualization data is replaced
     * @param qSoftFailureHandlingEnabled whether a failure on one file lets the others load
     */
    public DataSetHelper(ITaskLogger zTaskLogger, boolean qUpdateExistingVisData, boolean qSoftFailureHandlingEnabled)
    {
        m_zTaskLogger = zTaskLogger;
        m_qUpdateExistingVisData = qUpdateExistingVisData;
        m_qSoftFailureHandlingEnabled = qSoftFailureHandlingEnabled;
        // Read once per helper. Any value other than "CAD" leaves result datasets with the owner
        // they were created with, because createInsertDataset changes the owner only for "CAD".
        m_scDatasetOwner = ETSInit.getETSProperties().getProperty("Service.DataSetOwner", "CAD");
        // parseBoolean gives false for anything but "true" in any letter case, so an unset or
        // misspelled value keeps results out of the source volume.
        m_qStoreInSourceVolume = Boolean.parseBoolean(ETSInit.getETSProperties().getProperty("Service.StoreInSourceVolume", "false"));
    }

    /**
     * Gets the extension of a file template: "*.jt" gives ".jt".
     *
     * @param scFileTemplate the file template
     * @return the extension with its dot, or "" when the template has none
     */
    public static String getFileExtension(String scFileTemplate)
    {
        // The last dot is taken, so "*.tar.gz" gives ".gz". A template with no dot gives "".
        int iDot = scFileTemplate.lastIndexOf('.');
        return iDot < 0 ? "" : scFileTemplate.substring(iDot);
    }

    /**
     * Tells whether a name is a bare file name (no folder), as can be resolved inside the staging folder.
     *
     * @param scName the name, may be null
     * @return true for a bare file name
     */
    public static boolean isFilenameOnly(String scName)
    {
        // File.getName strips any folder part with the platform separator. For example, "a/b.jt"
        // gives "b.jt", which differs, so it is false. The backslash check also rejects
        // Windows-style folders where backslash is not a separator. "." and ".." survive getName
        // unchanged, so they are rejected by name.
        return scName != null && scName.length() > 0 && !scName.equals(".") && !scName.equals("..")
            && new File(scName).getName().equals(scName) && scName.indexOf('\\') < 0;
    }

    /**
     * Tells whether an object is mastered at this site (it has no owning site) rather than a Multi-Site replica.
     *
     * @param zObject the object; null counts as locally owned
     * @return true if the object is locally owned
     */
    public static boolean isLocallyOwned(ModelObject zObject) throws Exception
    {
        // Null counts as local, so callers need no check of their own.
        if (zObject == null)
        {
            return true;
        }
        // The property must be loaded before it is read. The object returned by getProperties is
        // the one read.
        zObject = SoaHelper.getProperties(zObject, "owning_site");
        // A non-null owning site means the object is a replica mastered at another site.
        return zObject.getPropertyObject("owning_site").getModelObjectValue() == null;
    }

    /**
     * Gets all versions of a dataset.
     *
     * @param zDataset the dataset
     * @return the versions of the dataset, or null if it has no revision anchor
     */
    public static ModelObject[] getAllRevisions(Dataset zDataset) throws Exception
    {
        ModelObject zAnchor = SoaHelper.getProperties(zDataset, "rev_chain_anchor")
            .getPropertyObject("rev_chain_anchor").getModelObjectValue();
        // This returns null, not an empty array, when there is no anchor. Every caller must check
        // for null.
        if (zAnchor == null)
        {
            return null;
        }
        // getBaseDataset relies on this order and takes element 0 as the head of the chain.
        return SoaHelper.getProperties(zAnchor, "revisions").getPropertyObject("revisions").getModelObjectArrayValue();
    }

    /**
     * Gets the datasets of a type attached to an item revision by a relation.
     *
     * @param zItemRev the item revision
     * @param scDatasetType the dataset type name
     * @param scRelationType the relation type name; null for any relation
     * @return the datasets, never null
     */
    public Dataset[] getDatasets(ItemRevision zItemRev, String scDatasetType, String scRelationType) throws Exception
    {
        return getRelatedDatasets(zItemRev, scDatasetType, scRelationType);
    }

    /** The datasets of a type that an object carries under a relation (any when null), their names loaded. */
    private static Dataset[] getRelatedDatasets(ModelObject zPrimary, String scDatasetType, String scRelationType)
        throws Exception
    {
        // A null filter is passed when no relation type is given, which stands for any relation.
        DataManagement.RelationAndTypesFilter2[] azFilter = null;
        if (scRelationType != null)
        {
            azFilter = new DataManagement.RelationAndTypesFilter2[] { new DataManagement.RelationAndTypesFilter2() };
            azFilter[0].relationName = scRelationType;
        }
        List<Dataset> zDatasets = new ArrayList<Dataset>();
        for (ModelObject zChild : SoaHelper.getChildrenPrimary(zPrimary, azFilter))
        {
            // The type name must match exactly and case-sensitively, so subtypes are not taken.
            // The instanceof test skips children that are not datasets.
            if (zChild instanceof Dataset && zChild.getTypeObject().getName().equals(scDatasetType))
            {
                zDatasets.add((Dataset) zChild);
            }
        }
        Dataset[] azDatasets = zDatasets.toArray(new Dataset[0]);
        // object_name is loaded for all found datasets in one call, so callers can read
        // get_object_name directly.
        SoaHelper.getProperties(azDatasets, new String[] { "object_name" });
        return azDatasets;
    }

    /** The result datasets of a type and name that an object carries under a relation. */
    private static List<Dataset> getResultDatasets(ModelObject zPrimary, String scDatasetType, String scRelationType,
        String scName) throws Exception
    {
        List<Dataset> zResults = new ArrayList<Dataset>();
        for (Dataset zDataset : getRelatedDatasets(zPrimary, scDatasetType, scRelationType))
        {
            // Several datasets may share the name. All of them are kept, in the order they were
            // found.
            if (scName.equals(zDataset.get_object_name()))
            {
                zResults.add(zDataset);
            }
        }
        return zResults;
    }

    /** Whether a version of one of the result datasets, numbered as the source's version, holds a named reference file. */
    private boolean holdsResultForVersion(List<Dataset> zResults, int iVersion, String scNamedRef) throws Exception
    {
        for (Dataset zResultDataset : zResults)
        {
            // The dataset itself is checked as well as its chain, because getAllRevisions returns
            // null when there is no anchor.
            List<ModelObject> zVersions = new ArrayList<ModelObject>(Arrays.asList(zResultDataset));
            ModelObject[] azAll = getAllRevisions(zResultDataset);
            if (azAll != null)
            {
                zVersions.addAll(Arrays.asList(azAll));
            }
            for (ModelObject zVersion : zVersions)
            {
                // The cast assumes every version in the chain is a Dataset.
                Dataset zResult = (Dataset) SoaHelper.getProperties(zVersion, "revision_number");
                // Both conditions must hold. A version with the right number but no file under the
                // named reference does not count.
                if (zResult.get_revision_number() == iVersion && hasNRFileObj(zResult, scNamedRef))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the type of the relation between an item revision and a dataset, or any other version of it.
     *
     * @param zItemRev the item revision (primary)
     * @param zDataset the dataset (secondary)
     * @return the relation type name, or null if they are not related
     */
    public String getRelationType(ItemRevision zItemRev, Dataset zDataset) throws Exception
    {
        DataManagement.RelationAndTypesFilter[] azFilter = { new DataManagement.RelationAndTypesFilter() };
        // The search is narrowed to the dataset's own type, so relations to objects of other types
        // are not returned.
        azFilter[0].otherSideObjectTypes = new String[] { zDataset.getTypeObject().getName() };
        // UGALTREP datasets are matched only under IMAN_UG_altrep. Other types are matched under
        // any relation type.
        if ("UGALTREP".equals(azFilter[0].otherSideObjectTypes[0]))
        {
            azFilter[0].relationTypeName = "IMAN_UG_altrep";
        }
        ExpandGRMRelationsPref2 zPref = new ExpandGRMRelationsPref2();
        zPref.info = azFilter;
        zPref.returnRelations = true;
        // Other versions are compared too, because the relation may point at a different version
        // than the one given.
        ModelObject[] azAllDatasets = getAllRevisions(zDataset);
        // Arrays.asList gives a fixed-size list. That is enough here, because only contains is
        // used on it.
        List<ModelObject> zVersions = azAllDatasets == null ? new ArrayList<ModelObject>() : Arrays.asList(azAllDatasets);

        DataManagementService zDmService = DataManagementService.getService(SoaHelper.getSoaConnection());
        for (ExpandGRMRelationsOutput2 zOut : zDmService.expandGRMRelationsForPrimary(new ModelObject[] { zItemRev }, zPref).output)
        {
            for (ExpandGRMRelationsData2 zRelData : zOut.relationshipData)
            {
                for (ExpandGRMRelationship zRelObj : zRelData.relationshipObjects)
                {
                    // The first match wins. If the dataset is related in several ways, the type
                    // returned follows the server's order.
                    if (zRelObj.otherSideObject.equals(zDataset) || zVersions.contains(zRelObj.otherSideObject))
                    {
                        String scRelType = zRelObj.relation.getTypeObject().getName();
                        m_zTaskLogger.debug("Relation Type returned: " + scRelType);
                        return scRelType;
                    }
                }
            }
        }
        m_zTaskLogger.debug("Relation Type is not found");
        return null;
    }

    /**
     * Gets the dataset object that relations point to (the head of the version chain) for any version of a dataset.
     *
     * @param zDataset a version of the dataset
     * @return the base dataset, or the given dataset if it has no other versions
     */
    public Dataset getBaseDataset(Dataset zDataset) throws Exception
    {
        ModelObject[] azVersions = getAllRevisions(zDataset);
        if (azVersions == null || azVersions.length == 0)
        {
            return zDataset;
        }
        // The first entry of the version list is taken as the head that relations point to.
        return (Dataset) azVersions[0];
    }

    /**
     * Creates the result dataset of a source dataset, or inserts a new version of it, relates it
     * to the target item revision (or to the source dataset) and attaches the result files.
     * An existing result dataset gets a new version when existing visualization data is replaced, or when
     * it holds no result file for the source's version; otherwise it is kept as it is.
     *
     * @param zTargetRev the item revision the result belongs to
     * @param zSourceDataset the translated dataset
     * @param scDatasetType the type of the result dataset
     * @param scRelationType the relation type between the target and the result dataset
     * @param scNamedRef the named reference of the result files
     * @param scResultDir the folder of the result files
     * @param zFileNames the names of the result files
     * @param qRelateToSource whether the result dataset is related to the source dataset instead of the item revision
     */
    public void createInsertDataset(ItemRevision zTargetRev, Dataset zSourceDataset, String scDatasetType,
        String scRelationType, String scNamedRef, String scResultDir, List<String> zFileNames,
        boolean qRelateToSource) throws Exception
    {
        // With no files, nothing is created or versioned, so no empty result dataset is made.
        if (zFileNames == null || zFileNames.isEmpty())
        {
            return;
        }
        // All four properties are read below. The owner pair is used only for "CAD" ownership.
        SoaHelper.getProperties(zSourceDataset, new String[] { "object_name", "revision_number", "owning_user", "owning_group" });
        String scName = zSourceDataset.get_object_name();
        int iVersion = zSourceDataset.get_revision_number();
        // This one object is both searched for an existing result and used as the primary of a new
        // relation.
        ModelObject zPrimary = qRelateToSource ? zSourceDataset : zTargetRev;

        List<Dataset> zResults = getResultDatasets(zPrimary, scDatasetType, scRelationType, scName);
        // With several same-named results, the last one found gets any new version, but
        // holdsResultForVersion checks them all.
        Dataset zResult = zResults.isEmpty() ? null : zResults.get(zResults.size() - 1);

        if (zResult == null)
        {
            // The first type info's first tool becomes the dataset's tool. A type with no tools
            // throws ArrayIndexOutOfBoundsException at index 0.
            DataManagement.DatasetTypeInfo[] azInfos = SoaHelper.getDatasetTypeInfo(scDatasetType);
            SoaHelper.getProperties(azInfos[0].tag, "list_of_tools");
            // The new dataset takes the source's version number, so holdsResultForVersion finds it
            // on a later run.
            zResult = SoaHelper.createDatasetOfVersion(zTargetRev, scName, scDatasetType,
                azInfos[0].tag.get_list_of_tools()[0], iVersion)[0];
            SoaHelper.createRelation(zPrimary, scRelationType, zResult);
            m_zTaskLogger.info("Created " + scDatasetType + " dataset " + scName + " (" + scRelationType + ")");
        }
        else if (m_qUpdateExistingVisData || !holdsResultForVersion(zResults, iVersion, scNamedRef))
        {
            // This is reached when replacing is on, or when no result version with the source's
            // number holds a file. The new version gets the source's number.
            zResult = (Dataset) TeamcenterServerProxy.getInstance().insertDatasetVersion(zResult, iVersion)[0];
            m_zTaskLogger.info("Inserted version " + iVersion + " of " + scDatasetType + " dataset " + scName);
        }
        else
        {
            m_zTaskLogger.info(scDatasetType + " dataset " + scName + " already exists; existing visualization data is kept.");
            // Returning here skips uploading and the owner change entirely.
            return;
        }

        addNRFiles(zResult, scNamedRef, scResultDir, zFileNames, zSourceDataset);
        // Ownership follows the source dataset only under option "CAD". It is changed after the
        // files are attached.
        if ("CAD".equals(getDatasetOwnerOption()))
        {
            SoaHelper.changeOwner(zResult, (User) zSourceDataset.get_owning_user(), (Group) zSourceDataset.get_owning_group());
        }
    }

    /**
     * Uploads files and adds them to a dataset under a named reference.
     *
     * @param zTarget the dataset that gets the files
     * @param scNamedRef the named reference
     * @param scDir the folder of the files
     * @param zFileNames the names of the files
     * @param zSourceDataset the source dataset (volume and ownership context)
     */
    public void addNRFiles(Dataset zTarget, String scNamedRef, String scDir, List<String> zFileNames,
        Dataset zSourceDataset) throws Exception
    {
        // The existing references are read and written back with the new ones, because
        // setNamedReferences writes the whole list, not an addition.
        SoaHelper.getProperties(zTarget, new String[] { "ref_list", "ref_names" });
        List<String> zRefs = new ArrayList<String>();
        // ref_list and ref_names are parallel: the i-th name belongs to the i-th object. Both
        // lists must always grow together.
        for (ModelObject zRef : zTarget.get_ref_list())
        {
            zRefs.add(zRef.getUid());
        }
        List<String> zNames = new ArrayList<String>(Arrays.asList(zTarget.get_ref_names()));
        Exception zFailure = null;
        for (String scFileName : zFileNames)
        {
            try
            {
                ImanFile zFile = FmsHelper.getInstance().getImanFile(scDir + File.separator + scFileName);
                // The uid and the name are added together, so a failed file adds neither and the
                // pairs stay aligned.
                zRefs.add(zFile.getUid());
                zNames.add(scNamedRef);
                m_zTaskLogger.info("Added " + scFileName + " as " + scNamedRef);
            }
            catch (Exception zEx)
            {
                // Without soft handling, the first failure throws before setNamedReferences runs,
                // so the dataset's references are left unchanged.
                if (!m_qSoftFailureHandlingEnabled)
                {
                    throw zEx;
                }
                m_zTaskLogger.warn("Adding " + scFileName + " failed.", zEx);
                zFailure = zEx;
            }
        }
        // With soft handling, the files that did upload are attached first. Only then is the last
        // failure rethrown; earlier failures are only logged.
        setNamedReferences(zTarget, zRefs, zNames);
        if (zFailure != null)
        {
            throw zFailure;
        }
    }

    /** Sets a dataset's named references: the referenced objects' uids and their reference names, in pairs. */
    private static void setNamedReferences(Dataset zDataset, List<String> zRefs, List<String> zNames) throws Exception
    {
        // Both arrays must have the same length and order, or names get attached to the wrong
        // objects.
        Map<String, VecStruct> zProps = new HashMap<String, VecStruct>();
        zProps.put("ref_list", new VecStruct());
        zProps.get("ref_list").stringVec = zRefs.toArray(new String[0]);
        zProps.put("ref_names", new VecStruct());
        zProps.get("ref_names").stringVec = zNames.toArray(new String[0]);
        SoaHelper.setProperties(new ModelObject[] { zDataset }, zProps);
    }

    /**
     * Removes the files of a dataset's named reference and adds the new files in their place.
     *
     * @param zItemRev the item revision of the dataset
     * @param zDataset the dataset
     * @param scNamedRef the named reference
     * @param scDir the folder of the new files
     * @param zFileNames the names of the new files
     */
    public void addReplaceNR(ItemRevision zItemRev, Dataset zDataset, String scNamedRef, String scDir,
        List<String> zFileNames) throws Exception
    {
        SoaHelper.getProperties(zDataset, new String[] { "ref_list", "ref_names" });
        ModelObject[] azRefs = zDataset.get_ref_list();
        String[] ascNames = zDataset.get_ref_names();
        List<String> zRefs = new ArrayList<String>();
        List<String> zNames = new ArrayList<String>();
        // The full old lists are kept so they can be written back if adding the new files fails.
        List<String> zOldRefs = new ArrayList<String>();
        for (int i = 0; i < azRefs.length; i++)
        {
            zOldRefs.add(azRefs[i].getUid());
            if (!ascNames[i].equals(scNamedRef))
            {
                zRefs.add(azRefs[i].getUid());
                zNames.add(ascNames[i]);
            }
        }
        // The old files of this named reference are dropped before the new ones are uploaded. All
        // other references keep their order.
        setNamedReferences(zDataset, zRefs, zNames);
        m_zTaskLogger.info("Removed the " + scNamedRef + " files of " + zDataset.get_object_name());
        try
        {
            // The dataset is passed as its own source dataset.
            addNRFiles(zDataset, scNamedRef, scDir, zFileNames, zDataset);
        }
        catch (Exception zEx)
        {
            if (!m_qSoftFailureHandlingEnabled)
            {
                // without soft failure handling no new file was added: the old files are put back
                setNamedReferences(zDataset, zOldRefs, Arrays.asList(ascNames));
            }
            // In both modes the failure reaches the caller. With soft handling, any files that
            // uploaded stay attached.
            throw zEx;
        }
    }

    /**
     * Gets the files a dataset holds under a named reference.
     *
     * @param zDataset the dataset
     * @param scNamedRef the named reference; null gives no files
     * @return the files in order, never null
     */
    public ImanFile[] getNRFiles(Dataset zDataset, String scNamedRef) throws Exception
    {
        List<ImanFile> zFiles = new ArrayList<ImanFile>();
        SoaHelper.getProperties(zDataset, new String[] { "ref_list", "ref_names" });
        ModelObject[] azRefs = zDataset.get_ref_list();
        String[] ascNames = zDataset.get_ref_names();
        for (int i = 0; i < azRefs.length; i++)
        {
            // A null named reference never equals a name, so it gives no files. Objects under the
            // name that are not files are skipped.
            if (ascNames[i].equals(scNamedRef) && azRefs[i] instanceof ImanFile)
            {
                zFiles.add((ImanFile) azRefs[i]);
            }
        }
        return zFiles.toArray(new ImanFile[0]);
    }

    /**
     * Tells whether a dataset holds a file under a named reference.
     *
     * @param zDataset the dataset
     * @param scNamedRef the named reference
     * @return true if it holds one
     */
    public boolean hasNRFileObj(Dataset zDataset, String scNamedRef) throws Exception
    {
        // The references are loaded again on each call.
        return getNRFiles(zDataset, scNamedRef).length > 0;
    }

    /**
     * Tells whether an object already carries, under a relation, a result dataset of a source dataset
     * (same name, the version of the source's revision number) that holds a file under a named reference.
     *
     * @param zContext the object the result is related to
     * @param zSource the source dataset
     * @param scRelationType the relation type
     * @param scResultType the result dataset type
     * @param scNamedRef the named reference
     * @return true if the result file exists
     */
    public boolean hasNRFileObj(ModelObject zContext, Dataset zSource, String scRelationType, String scResultType,
        String scNamedRef) throws Exception
    {
        SoaHelper.getProperties(zSource, new String[] { "object_name", "revision_number" });
        // Every same-named result dataset and each of its versions is checked against the source's
        // revision number.
        return holdsResultForVersion(getResultDatasets(zContext, scResultType, scRelationType, zSource.get_object_name()),
            zSource.get_revision_number(), scNamedRef);
    }

    /**
     * Tells whether a dataset has any object under a named reference.
     *
     * @param zDataset the dataset
     * @param scNamedRef the named reference
     * @return true if it has one
     */
    public boolean hasNRObj(Dataset zDataset, String scNamedRef) throws Exception
    {
        SoaHelper.getProperties(zDataset, "ref_names");
        // Any referenced object counts, not only files, unlike hasNRFileObj.
        return Arrays.asList(zDataset.get_ref_names()).contains(scNamedRef);
    }

    /**
     * Gets the named reference whose file template, as the dataset's type defines it, is the given one.
     *
     * @param zDataset the dataset
     * @param scFileTemplate the file template, e.g. "*.plmxml"
     * @return the named reference, or null if none
     */
    public String getReferenceName(Dataset zDataset, String scFileTemplate) throws Exception
    {
        for (DataManagement.DatasetTypeInfo zInfo : SoaHelper.getDatasetTypeInfo(zDataset.getTypeObject().getName()))
        {
            for (DataManagement.ReferenceInfo zRefInfo : zInfo.refInfos)
            {
                // The whole template is compared ignoring case, so "*.JT" matches "*.jt". The
                // first match across the type infos wins.
                if (zRefInfo.fileExtension.equalsIgnoreCase(scFileTemplate))
                {
                    return zRefInfo.referenceName;
                }
            }
        }
        return null;
    }

    /**
     * Gets the original file name of the first file of a named reference.
     *
     * @param zDataset the dataset
     * @param scNamedRef the named reference
     * @return the file name, or null if the reference has no file
     */
    public String getOriginalFilename(Dataset zDataset, String scNamedRef) throws Exception
    {
        ImanFile[] azFiles = getNRFiles(zDataset, scNamedRef);
        if (azFiles.length == 0)
        {
            return null;
        }
        // Only the first file in ref_list order is used.
        return SoaHelper.getProperties(azFiles[0], "original_file_name").getPropertyObject("original_file_name").getStringValue();
    }

    /**
     * Gets the names of a dataset's release statuses.
     *
     * @param zDataset the dataset
     * @param scDelimiter the delimiter between names
     * @return the joined names, "" if none
     */
    public String getDatasetReleaseStatus(Dataset zDataset, String scDelimiter) throws Exception
    {
        ModelObject[] azStatuses = SoaHelper.getProperties(zDataset, "release_status_list")
            .getPropertyObject("release_status_list").getModelObjectArrayValue();
        StringBuilder zNames = new StringBuilder();
        for (ModelObject zStatus : azStatuses)
        {
            // The delimiter goes only between names: "A" and "B" with "," give "A,B".
            zNames.append(zNames.length() > 0 ? scDelimiter : "")
                .append(SoaHelper.getProperties(zStatus, "name").getPropertyObject("name").getStringValue());
        }
        return zNames.toString();
    }

    /**
     * Gets the option to store result files in the source files' volume.
     *
     * @return true when results are stored in the source volume
     */
    public boolean getStoreInSourceVolumeOption()
    {
        return m_qStoreInSourceVolume;
    }

    /**
     * Gets the owner option of the result datasets.
     *
     * @return "CAD" when results belong to the owner of the source dataset
     */
    public String getDatasetOwnerOption()
    {
        return m_scDatasetOwner;
    }
}
