// Replacement of the task model helper (com.teamcenter.translationservice.task.TranslationTaskUtil).
package com.teamcenter.translationservice.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers for the task model: a registry of tasks by id, the root data item, user-defined
 * attributes and mapper results.
 */
public class TranslationTaskUtil
{
    private static final TranslationTaskUtil s_zInstance = new TranslationTaskUtil();

    private final Map<String, TranslationTask> m_zTasks = new ConcurrentHashMap<>();

    private TranslationTaskUtil()
    {
    }

    /** @return the one helper of the process. */
    public static TranslationTaskUtil instance()
    {
        return s_zInstance;
    }

    /** Registers the task under its id. */
    public void putTask(TranslationTask zTask)
    {
        m_zTasks.put(zTask.getId(), zTask);
    }

    /** @return the task registered under the id, or null. */
    public TranslationTask getTask(String scTaskId)
    {
        return m_zTasks.get(scTaskId);
    }

    /**
     * @return the data item whose id is the task's root reference; the first item when the
     *         task has no root reference or no such item; null when the task has no data
     */
    public TranslationData getRootTranslationData(TranslationTask zTask)
    {
        TranslationData[] azData = zTask.getTranslationData();
        TranslationDataRef zRoot = zTask.getTranslationDataRef();
        for (TranslationData zData : azData)
        {
            if (zRoot != null && zRoot.getId() != null && zRoot.getId().equals(zData.getId()))
            {
                return zData;
            }
        }
        return azData.length > 0 ? azData[0] : null;
    }

    /** @return a copy of the values of the source attribute, or null when it is not set. */
    public static List<String> getUserAttrValue(TranslationSrcInfo zInfo, String scName)
    {
        return copyOf(zInfo.getUserDefAttributes(), scName);
    }

    /** @return a copy of the values of the mapping attribute, or null when it is not set. */
    public static List<String> getUserAttrValue(TranslationDBMapInfo zInfo, String scName)
    {
        return copyOf(zInfo.getUserDefAttributes(), scName);
    }

    /** Sets the source attribute to the single value (which may be null). */
    public static void setUserAttrValue(TranslationSrcInfo zInfo, String scName, String scValue)
    {
        setSingle(zInfo.getUserDefAttributes(), scName, scValue);
    }

    /** Sets the mapping attribute to the single value (which may be null). */
    public static void setUserAttrValue(TranslationDBMapInfo zInfo, String scName, String scValue)
    {
        setSingle(zInfo.getUserDefAttributes(), scName, scValue);
    }

    /** @return a mutable copy of the result file names of the type, or null when there are none. */
    public static List<String> getMapperResults(TranslationDBMapInfo zInfo, String scType)
    {
        return copyOf(zInfo.getMapperResults(), scType);
    }

    /** Sets the result file name of the type, replacing earlier ones. */
    public static void setMapperResults(TranslationDBMapInfo zInfo, String scType, String scValue)
    {
        setSingle(zInfo.getMapperResults(), scType, scValue);
    }

    private static List<String> copyOf(Map<String, List<String>> zMap, String scName)
    {
        List<String> zValues = zMap.get(scName);
        return zValues == null ? null : new ArrayList<>(zValues);
    }

    private static void setSingle(Map<String, List<String>> zMap, String scName, String scValue)
    {
        zMap.put(scName, new ArrayList<>(Collections.singletonList(scValue)));
    }
}
