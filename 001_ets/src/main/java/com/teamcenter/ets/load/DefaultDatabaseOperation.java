package com.teamcenter.ets.load;

import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;
import com.teamcenter.translationservice.task.TranslationSrcInfo;
import com.teamcenter.translationservice.task.TranslationTaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains basic DB operation functionality for loading datasets.
 * 
 */
public class DefaultDatabaseOperation extends DatabaseOperation {
    /**
     * The source item revision for this operation.
     */
    protected ItemRevision sourceItemRev;

    /**
     * The source dataset for this operation.
     */
    protected Dataset sourceDataset;

    /**
     * The list of result files that were not found while loading.
     */
    protected List<String> noResultFileList;
    
    /**
     * Helper class for datasets.
     */
    protected DataSetHelper zDtSetHelper;

    /**
     * Default constructor.
     */
    public DefaultDatabaseOperation() {
    }

    @Override
    public void query() throws Exception {
        super.query();

        //retrieve item revision and datasets
        //note: we will always assume the primary object is a Dataset and the 
        //secondary is an ItemRevision for this default implementation.
        sourceDataset = (Dataset)primaryObj;
        sourceItemRev = (ItemRevision)secondaryObj;
    }

    @Override
    public void load() throws Exception {
        //logging
        TranslationSrcInfo zSrcInfo = transData.getTranslationSrcInfo();
        if (zSrcInfo != null) {
            m_zTaskLogger.info("TranslationSrcInfo:");
    
            List userValue = TranslationTaskUtil.getUserAttrValue(zSrcInfo, "itemid");
            if (userValue != null && userValue.size() > 0) {
                m_zTaskLogger.info("   Item Id = " + userValue.get(0));
            }

            userValue = TranslationTaskUtil.getUserAttrValue(zSrcInfo, "revisionid");
            if (userValue != null && userValue.size() > 0) {
                m_zTaskLogger.info("   Revision Id = " + userValue.get(0));
            }

            m_zTaskLogger.info("   Filename = " + zSrcInfo.getFilename());
        }

        //load the results listed in the dbmapinfo of the current translation data
        TranslationDBMapInfo zDbMapInfo = transData.getTranslationDBMapInfo();
        if (zDbMapInfo != null) {
            //create a dataset helper for later dataset work
            zDtSetHelper = new DataSetHelper(m_zTaskLogger, updateExistingVisData, softFailureHandlingEnabled);
    
            m_zTaskLogger.info("TranslationDBMapInfo:");
            load(zDbMapInfo, getResultFileList(zDbMapInfo, "visfile"));
            loadPreviewFiles(zDbMapInfo, getResultFileList(zDbMapInfo, "previewfile"));
        }
    }

    public List<String> getResultFileList(TranslationDBMapInfo zDbMapInfo, String scResultFileType) {
        //Get all the results as reported by the DBMapper.  NOTE: we use the MAPPER
        //here, not the service!  ONLY results that are listed here should be loaded.
        List<String> zResultFileList = TranslationTaskUtil.getMapperResults(zDbMapInfo, scResultFileType);

        if (zResultFileList != null) {
            //confirm that all files reported by the mapper exist in the staging area
            for (int i = 0; i < zResultFileList.size(); i++) {
                String scResultFileFullPath = m_scResultDir + File.separator + zResultFileList.get(i);
                File zFile = new File(scResultFileFullPath);
                if (zFile.exists()) {
                    m_zTaskLogger.info("   Result file: " + scResultFileFullPath);
                } else {
                    zResultFileList.remove(i);
                    i--;

                    if (noResultFileList == null) {
                        noResultFileList = new ArrayList<String>();
                    }
                    noResultFileList.add(scResultFileFullPath);

                    m_zTaskLogger.info(registry.getString("DatabaseOperation.resultNotFound") + " " + scResultFileFullPath);
                }
            }
        }

        return zResultFileList;
    }

    /**
     * Load the files into the translated dataset(s).
     *
     * @param zDbMapInfo The translation DB map info object containing the mapping information.
     * @param zFileList The list of files names to load.
     */
    protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception {
    }

    /**
     * Load the files into the source item revision.
     *
     * @param zDbMapInfo The translation DB map info object containing the mapping information.
     * @param zFileList The list of files names to load.
     */
    protected void loadPreviewFiles(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception {
        if (zFileList != null && zFileList.size() > 0) {
            //Create the Reference Dataset (Name,Type) and attach the specs to the DS 
            zDtSetHelper.createInsertDataset(sourceItemRev, sourceDataset, "Image", "IMAN_specification", "Image", m_scResultDir, zFileList, false);
        }
    }
    
    @Override
    public void processTaskPost() 
        throws Exception {

        //if we encountered any result files not found, fail the job
        if (noResultFileList != null && !noResultFileList.isEmpty()) {
            m_zTaskLogger.debug("The following Result files were not found while loading");
            for (int i = 0; i < noResultFileList.size(); i++) {
                m_zTaskLogger.debug(noResultFileList.get(i));
            }
            noResultFileList.clear();
            throw new Exception(registry.getString("DatabaseOperation.resultNotFound"));
        }
    }
}
