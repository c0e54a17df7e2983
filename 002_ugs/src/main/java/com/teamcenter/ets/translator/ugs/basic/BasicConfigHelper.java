/*
 * Loads, for one provider and service, a table of supported source dataset types from preferences.
 * For each type it records the source named reference and file extension, the destination dataset
 * type, named reference and extension, the relation type and a relation-to-source flag. These
 * values are held in parallel arrays that share one index. Call initializeConfig first to read the
 * table once, then setDatasetType to pick the row matching a dataset. The accessors then return
 * that row's values, and each throws if no row is selected.
 */
package com.teamcenter.ets.translator.ugs.basic;

import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.strong.core._2007_06.DataManagement;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

public class BasicConfigHelper
{
    /**
     * Message bundle; every error and log text in this class is looked up from it by key.
     */
    private Registry registry = null;

    /**
     * Suffixes build preference names. The source type list is read from provider+service+suffix,
     * so provider "P" and service "S" give "PS_ets_ds_types". The other suffixes are read per
     * source type as prefix_type_suffix, for example "PS_SRC_ets_nr_types".
     */
    protected static final String ETS_DS_TYPES_SUFFIX = "_ets_ds_types";
    protected static final String ETS_NR_TYPES_SUFFIX = "_ets_nr_types";
    protected static final String DST_DS_TYPE_SUFFIX = "_ets_dst_ds_type";
    protected static final String DST_NR_TYPE_SUFFIX = "_ets_dst_nr_type";
    protected static final String RELATION_TYPE_SUFFIX = "_ets_dst_relation_type";
    /**
     * This preference is parsed with Boolean.parseBoolean, so any value other than a
     * case-insensitive "true" reads as false.
     */
    protected static final String RELATION_TO_SRC_SUFFIX = "_ets_dst_relation_to_src";
    protected static final String RELATION_TO_SRC_DEFAULT = "false";
    public static final String DOT = ".";
    protected ITaskLogger m_zTaskLogger = LoggerFactoryUtil.getDefaultTaskLogger();

    /**
     * Fields corresponding to the dataset, namedReferences, and relation
     * configuration for the provider/service combination
     */
    protected String[] srcDatasetType = null;
    /**
     * Index i of each array belongs to srcDatasetType[i], and all of them are allocated with that
     * array's length in getTranslationConfig.
     */
    protected String[] srcNmRefType = null;
    protected String[] dstDatasetType = null;
    protected String[] dstNmRefType = null;
    protected String[] dstRelationType = null;
    /**
     * Stays false for an entry that has no relation type or no relation-to-source preference.
     */
    protected boolean[] dstRelationOvr = null;
    protected String[] srcNmRefFileExt = null;
    protected String[] dstNmRefFileExt = null;
    /**
     * Row chosen by setDatasetType; -1 means no row is selected, and every accessor then throws.
     */
    protected int cfgIndex = -1;

    /**
     * Constructor
     * 
     * @param zTaskLogger
     */
    public BasicConfigHelper( ITaskLogger zTaskLogger )
    {
        // Replaces the default logger assigned at field initialisation with the caller's logger.
        m_zTaskLogger = zTaskLogger;
        registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.basic.basic");
    }

    /**
     * Get Configuration details and validate that the arrays all have entries.
     * 
     * @param providerName
     * @param serviceName
     * @throws Exception
     */
    public void initializeConfig(String providerName, String serviceName)
            throws Exception
    {
        m_zTaskLogger.trace("  BaseConfigHelper:initializeConfig begin... (" + providerName + ", " + serviceName
                + ")", 0);

        // Loads only once per instance: once srcDatasetType is set, later calls do nothing,
        // whatever provider and service they pass.
        if (srcDatasetType == null)
        {
            // A false result means no source dataset types are configured. Other configuration
            // problems surface as exceptions from getTranslationConfig itself.
            if (!getTranslationConfig(providerName + serviceName))
            {
                String message = new String(registry.getString("BasicConfigHelper.noConfigPrefForProvServ") + " "
                        + providerName + " " + serviceName);
                m_zTaskLogger.error(message);
                throw new Exception(message);
            }
        }

        m_zTaskLogger.trace("  BaseConfigHelper:initializeConfig complete", 0);
    }

    /**
     * Find the source dataset type in the available configurations and set the
     * current index.
     * 
     * @param dataset
     * @throws Exception
     */
    public void setDatasetType(Dataset dataset) throws Exception
    {
        // Requires initializeConfig to have loaded srcDatasetType first.
        String datasetType = dataset.getTypeObject().getName();
        m_zTaskLogger.debug("    setDatasetType begin... (" + datasetType + ")");

        // Reset first so a failed lookup leaves no earlier selection active, and the accessors
        // then throw.
        cfgIndex = -1;

        for (int i = 0; i < srcDatasetType.length; i++)
        {
            m_zTaskLogger.debug("      srcDatasetType[" + i + "] = " + srcDatasetType[i]);

            // The match is exact and case-sensitive; if a type is listed twice, the first entry
            // wins.
            if (datasetType.equals(srcDatasetType[i]))
            {
                cfgIndex = i;
                m_zTaskLogger.debug("      cfgIndex = " + cfgIndex);
                break;
            }
        }

        if (cfgIndex < 0)
        {
            String message = new String(registry.getString("BasicConfigHelper.datasetTypeNotSupported")
                    + " (" + datasetType + ", " + dataset.get_object_string() + ")");
            m_zTaskLogger.debug(message);
            throw new Exception(message);
        }

        m_zTaskLogger.debug("    setDatasetType complete");
    }

    /**
     * Validate that source dataset type is set properly
     * 
     * @throws Exception
     */
    protected void validateCfgIndex() throws Exception
    {
        // Rejects four cases: nothing loaded, an empty list, no selection, or an index past the
        // end. Every accessor calls this before indexing.
        if (srcDatasetType == null || srcDatasetType.length < 1 || cfgIndex < 0 || cfgIndex >= srcDatasetType.length)
        {
            String message = new String(registry.getString("BasicConfigHelper.invalidConfigAccess")
                    + " (" + cfgIndex + ")");
            m_zTaskLogger.debug(message);
            throw new Exception(message);
        }
    }

    /**
     * Get the configured source dataset type
     * 
     * @return
     * @throws Exception
     */
    public String sourceDatasetType() throws Exception
    {
        validateCfgIndex();
        return srcDatasetType[cfgIndex];
    }

    /**
     * Get the configured source dataset named reference type
     * 
     * @return
     * @throws Exception
     */
    public String sourceDatasetNRType() throws Exception
    {
        validateCfgIndex();
        return srcNmRefType[cfgIndex];
    }

    /**
     * Get the configured source dataset named reference file extension
     * 
     * @return
     * @throws Exception
     */
    public String sourceDatasetNRFileExt() throws Exception
    {
        validateCfgIndex();
        return srcNmRefFileExt[cfgIndex];
    }

    /**
     * Get the configured destination dataset type
     * 
     * @return
     * @throws Exception
     */
    public String destinationDatasetType() throws Exception
    {
        validateCfgIndex();
        return dstDatasetType[cfgIndex];
    }

    /**
     * Get the configured destination dataset named reference type
     * 
     * @return
     * @throws Exception
     */
    public String destinationDatasetNRType() throws Exception
    {
        validateCfgIndex();
        return dstNmRefType[cfgIndex];
    }

    /**
     * Get the configured destination dataset named reference file extension
     * 
     * @return
     * @throws Exception
     */
    public String destinationDatasetNRFileExt() throws Exception
    {
        validateCfgIndex();
        return dstNmRefFileExt[cfgIndex];
    }

    public String destinationDatasetRelationType() throws Exception
    {
        validateCfgIndex();
        return dstRelationType[cfgIndex];
    }

    /**
     * Returns false for an entry with no relation type, because dstRelationOvr is set only where a
     * relation type is configured.
     */
    public boolean destinationDatasetRelationToSource() throws Exception
    {
        validateCfgIndex();
        return dstRelationOvr[cfgIndex];
    }

    /**
     * Read the configuration details from the typePref preferences for the
     * provider/service combination. Returns false if no source dataset types
     * are configured.
     * 
     * @param prefPrefix
     * @return
     */
    protected boolean getTranslationConfig(String prefPrefix) throws Exception
    {
        m_zTaskLogger.trace("  BaseConfigHelper:getTranslationConfig begin... (" + prefPrefix + ")", 0);

        // Errors are collected instead of thrown at once, so every bad entry is logged before a
        // single exception is raised at the end.
        boolean configErr = false;
        String prefName = new String(prefPrefix + ETS_DS_TYPES_SUFFIX);
        m_zTaskLogger.debug("    prefName = " + prefName);
        // Assigned before the emptiness check, so the field holds the preference result even when
        // this method returns false.
        srcDatasetType = SoaHelper.getPreference(prefName);

        if (srcDatasetType == null || srcDatasetType.length < 1)
        {
            m_zTaskLogger.debug(registry.getString("BasicConfigHelper.noSourceDatasets") + " "
                            + prefName);
            return false;
        }
        else
        {
            srcNmRefType = new String[srcDatasetType.length];
            dstDatasetType = new String[srcDatasetType.length];
            dstNmRefType = new String[srcDatasetType.length];
            dstRelationType = new String[srcDatasetType.length];
            dstRelationOvr = new boolean[srcDatasetType.length];
            srcNmRefFileExt = new String[srcDatasetType.length];
            dstNmRefFileExt = new String[srcDatasetType.length];

            // For each source type the preferences are read in a fixed order: source named
            // reference, destination dataset type, destination named reference, relation type,
            // then relation-to-source. A continue skips whatever remains for that type.
            for (int i = 0; i < srcDatasetType.length; i++)
            {
                m_zTaskLogger.debug("    srcDatasetType[" + i + "] = " + srcDatasetType[i]);
                // A blank source type cannot form the per-type preference names, so the entry is
                // flagged and skipped.
                if (srcDatasetType[i] == null || srcDatasetType[i].length() <= 0)
                {
                    configErr = true;
                    m_zTaskLogger.error(registry.getString("BasicConfigHelper.missingSrcDatasetType") + " " + prefName);
                    continue;
                }
                else
                {
                    try
                    {
                        // The type must be defined on the server. An empty answer and an exception
                        // both flag the entry and skip it.
                        DataManagement.DatasetTypeInfo[] azResInfo = SoaHelper.getDatasetTypeInfo(srcDatasetType[i]);
                        if (azResInfo.length == 0)
                        {
                            configErr = true;
                            m_zTaskLogger.error(registry.getString("BasicConfigHelper.noDefSrcDatasetType") + " " + prefName + " (" + srcDatasetType[i] + ")");
                            continue;
                        }
                    }
                    catch (Exception e)
                    {
                        configErr = true;
                        m_zTaskLogger.error(registry.getString("BasicConfigHelper.invalidSrcDatasetType") + " " + prefName + " (" + srcDatasetType[i] + ")", e);
                        continue;
                    }
                }

                prefName = new String(prefPrefix + "_" + srcDatasetType[i] + ETS_NR_TYPES_SUFFIX);
                m_zTaskLogger.debug("      prefName = " + prefName);
                srcNmRefType[i] = SoaHelper.getPreference(prefName)[0];

                if (srcNmRefType[i] == null || srcNmRefType[i].length() <= 0)
                {
                    configErr = true;
                    m_zTaskLogger.error(registry.getString("BasicConfigHelper.missingSrcDatasetNRType") + " " + prefName);
                }
                else
                {
                    try
                    {
                        m_zTaskLogger.debug("    srcNmRefType[" + i + "] = " + srcNmRefType[i]);
                        srcNmRefFileExt[i] = getDatasetNRFileExt(srcDatasetType[i], srcNmRefType[i]);

                        // Only null counts as missing here; an empty extension from the type
                        // definition is accepted.
                        if (srcNmRefFileExt[i] == null)
                        {
                            configErr = true;
                            m_zTaskLogger.error(registry.getString("BasicConfigHelper.noNamedRefFileExt") + " " + prefName + " (" + srcNmRefType[i] + ")");
                        }
                    }
                    catch (Exception e)
                    {
                        configErr = true;
                        m_zTaskLogger.error(registry.getString("BasicConfigHelper.invalidSrcDatasetNRType") + " " + prefName + " (" + srcNmRefType[i] + ")", e);
                    }
                }

                prefName = new String(prefPrefix + "_" + srcDatasetType[i] + DST_DS_TYPE_SUFFIX);
                m_zTaskLogger.debug("      prefName = " + prefName);
                dstDatasetType[i] = SoaHelper.getPreference(prefName)[0];

                if (dstDatasetType[i] == null || dstDatasetType[i].length() <= 0)
                {
                    configErr = true;
                    m_zTaskLogger.error(registry.getString("BasicConfigHelper.missingDstDatasetType") + " " + prefName);
                }
                else
                {
                    try
                    {
                        m_zTaskLogger.debug("    dstDatasetType[" + i + "] = " + dstDatasetType[i]);
                        // If the destination type is undefined, the continue below skips the
                        // destination named reference and relation lookups, leaving them null for
                        // this entry.
                        DataManagement.DatasetTypeInfo[] azResInfo = SoaHelper.getDatasetTypeInfo(dstDatasetType[i]);
                        if (azResInfo.length == 0)
                        {
                            configErr = true;
                            m_zTaskLogger.error(registry.getString("BasicConfigHelper.noDefDstDatasetType") + " " + prefName + " (" + dstDatasetType[i] + ")");
                            continue;
                        }
                    }
                    catch (Exception e)
                    {
                        configErr = true;
                        m_zTaskLogger.error(registry.getString("BasicConfigHelper.invalidDstDatasetType") + " " + prefName + " (" + dstDatasetType[i] + ")", e);
                        continue;
                    }
                }

                prefName = new String(prefPrefix + "_" + srcDatasetType[i] + DST_NR_TYPE_SUFFIX);
                m_zTaskLogger.debug("      prefName = " + prefName);
                dstNmRefType[i] = SoaHelper.getPreference(prefName)[0];

                if (dstNmRefType[i] == null || dstNmRefType[i].length() <= 0)
                {
                    configErr = true;
                    m_zTaskLogger.error(registry.getString("BasicConfigHelper.missingDstDatasetNRType") + " " + prefName);
                }
                else
                {
                    try
                    {
                        m_zTaskLogger.debug("    dstNmRefType[" + i + "] = " + dstNmRefType[i]);
                        dstNmRefFileExt[i] = getDatasetNRFileExt(dstDatasetType[i], dstNmRefType[i]);

                        // The fallback preference name includes the destination named reference,
                        // for example "PS_SRC_NR_ets_dst_nr_fileext". prefName now holds it, so
                        // the error message that follows names this preference.
                        if (dstNmRefFileExt[i] == null || dstNmRefFileExt[i].length() == 0)
                        {
                            // No extension from the dataset type; fall back to
                            // the explicit file extension preference.
                            prefName = prefPrefix + "_" + srcDatasetType[i] + "_" + dstNmRefType[i] + "_ets_dst_nr_fileext";
                            dstNmRefFileExt[i] = SoaHelper.getPreference( prefName )[0];

                            m_zTaskLogger.info("Value for " + prefName + " (" + dstNmRefFileExt[i] + ")");
                        }

                        // After the fallback only null is treated as an error, so an empty
                        // fallback value is stored as it is.
                        if (dstNmRefFileExt[i] == null)
                        {
                            configErr = true;
                            m_zTaskLogger.error(registry.getString("BasicConfigHelper.noNamedRefFileExt") + " " + prefName + " (" + dstNmRefType[i] + ")");
                        }
                    }
                    catch (Exception e)
                    {
                        configErr = true;
                        m_zTaskLogger.error(registry.getString("BasicConfigHelper.invalidDstDatasetNRType") + " " + prefName + " (" + dstNmRefType[i] + ")", e);
                    }
                }

                prefName = new String(prefPrefix + "_" + srcDatasetType[i] + RELATION_TYPE_SUFFIX);
                m_zTaskLogger.debug("      prefName = " + prefName);
                dstRelationType[i] = SoaHelper.getPreference(prefName)[0];

                // A relation type may be omitted only when source and destination dataset types
                // are equal; otherwise the entry is flagged.
                if (dstRelationType[i] == null || dstRelationType[i].length() <= 0)
                {
                    if (!(srcDatasetType[i].equals(dstDatasetType[i])))
                    {
                        configErr = true;
                        m_zTaskLogger.error(registry.getString("BasicConfigHelper.missingDstRelationType") + " " + prefName);
                    }
                }
                else
                {
                    m_zTaskLogger.debug("    dstRelationType[" + i + "] = " + dstRelationType[i]);

                    prefName = new String(prefPrefix + "_" + srcDatasetType[i] + RELATION_TO_SRC_SUFFIX);
                    m_zTaskLogger.debug("      prefName = " + prefName);
                    // The default false is set before reading, so a null preference value keeps
                    // it.
                    dstRelationOvr[i] = false;
                    String scDstRelationVal = SoaHelper.getPreference(prefName)[0];

                    if (scDstRelationVal != null)
                    {
                        dstRelationOvr[i] = Boolean.parseBoolean(scDstRelationVal);
                    }

                    m_zTaskLogger.debug("    dstRelationOvr[" + i + "] = " + dstRelationOvr[i]);
                }
            }

            // Thrown only after the whole list is processed; the arrays keep whatever values were
            // read.
            if (configErr)
            {
                String message = new String(registry.getString("BasicConfigHelper.configErr") + " " + prefPrefix);
                m_zTaskLogger.debug(message);
                throw new Exception(message);
            }
        }

        m_zTaskLogger.trace("  BaseConfigHelper:getTranslationConfig complete", 0);

        // Reached only when at least one source type exists and no entry was flagged.
        return true;
    }

    /**
     * Get file extension for the named reference type.
     * 
     * @param namedRefType
     * @return
     */
    protected String getDatasetNRFileExt(String datasetType, String namedRefType)
            throws Exception
    {
        // Null also serves as the not-found marker that stops the outer loop once a match is
        // found.
        String fileExt = null;

        m_zTaskLogger.trace("    getDatasetNRFileExt begin... (" + namedRefType + ")", 0);

        for (DataManagement.DatasetTypeInfo datasetTypeInfo : SoaHelper.getDatasetTypeInfo(datasetType))
        {
            for (DataManagement.ReferenceInfo referenceInfo : datasetTypeInfo.refInfos)
            {
                // Reference names are compared ignoring case; the first match across all type
                // infos wins.
                if (referenceInfo.referenceName.equalsIgnoreCase(namedRefType))
                {
                    fileExt = referenceInfo.fileExtension;

                    // A single leading "*" is dropped, so "*.pdf" becomes ".pdf" and "pdf" stays
                    // as it is.
                    if (fileExt.startsWith("*"))
                    {
                        fileExt = fileExt.substring(1);
                    }

                    break;
                }
            }

            if (fileExt != null)
            {
                break;
            }
        }

        // Both callers in getTranslationConfig flag a null result as a configuration error; for
        // the destination named reference, an empty result first triggers the fallback preference.
        if (fileExt == null)
        {
            // Named reference type not found; no extension (null)
            m_zTaskLogger.error("      namedRefType " + namedRefType + " not found");
        }

        m_zTaskLogger.trace("    getDatasetNRFileExt complete, returning " + fileExt + " file extension", 0);

        return fileExt;
    }
}
