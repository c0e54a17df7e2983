// Replacement of the task model class (com.teamcenter.translationservice.task.TranslationData).
package com.teamcenter.translationservice.task;

import java.util.ArrayList;
import java.util.List;

/**
 * One data item of a task: its source file, how its results map to the database, and the
 * ids of the other data items it depends on.
 */
public class TranslationData
{
    private String m_scId;
    private TranslationSrcInfo m_zSrcInfo;
    private TranslationDBMapInfo m_zDBMapInfo;
    private final List<TranslationDataRef> m_zRefs = new ArrayList<>();

    /** @return the id. */
    public String getId()
    {
        return m_scId;
    }

    /** Sets the id. */
    public void setId(String scId)
    {
        m_scId = scId;
    }

    /** @return the source information, or null. */
    public TranslationSrcInfo getTranslationSrcInfo()
    {
        return m_zSrcInfo;
    }

    /** Sets the source information. */
    public void setTranslationSrcInfo(TranslationSrcInfo zSrcInfo)
    {
        m_zSrcInfo = zSrcInfo;
    }

    /** @return the database mapping, or null when absent. */
    public TranslationDBMapInfo getTranslationDBMapInfo()
    {
        return m_zDBMapInfo;
    }

    /** Sets the database mapping. */
    public void setTranslationDBMapInfo(TranslationDBMapInfo zDBMapInfo)
    {
        m_zDBMapInfo = zDBMapInfo;
    }

    /** Appends a dependency on another data item. */
    public void addTranslationDataRef(TranslationDataRef zRef)
    {
        m_zRefs.add(zRef);
    }

    /** @return the dependencies; an empty array when there are none. */
    public TranslationDataRef[] getTranslationDataRef()
    {
        return m_zRefs.toArray(new TranslationDataRef[0]);
    }
}
