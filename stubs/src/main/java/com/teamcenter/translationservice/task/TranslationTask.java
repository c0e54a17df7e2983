// Replacement of the task model class (com.teamcenter.translationservice.task.TranslationTask).
package com.teamcenter.translationservice.task;

import com.teamcenter.translationservice.task.types.TranslationTaskContextType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A translation task: scheduling attributes, the owner, translator options and the data items.
 * Getters return null (0 for numbers) when a value was never set.
 */
public class TranslationTask
{
    private String m_scId;
    private int m_iPriority;
    private String m_scStarttime;
    private String m_scEndtime;
    private int m_iInterval;
    private String m_scProvider;
    private String m_scService;
    private TranslationTaskContextType m_zContext;
    private String m_scSrcdir;
    private User m_zUser;
    private TranslatorOptions m_zTranslatorOptions;
    private TranslationDataRef m_zTranslationDataRef;
    private final List<TranslationData> m_zData = new ArrayList<>();

    /** @return the task id. */
    public String getId()
    {
        return m_scId;
    }

    /** Sets the task id. */
    public void setId(String scId)
    {
        m_scId = scId;
    }

    /** @return the priority, -1..2, higher is more urgent. */
    public int getPriority()
    {
        return m_iPriority;
    }

    /** Sets the priority, -1..2, higher is more urgent. */
    public void setPriority(int iPriority)
    {
        m_iPriority = iPriority;
    }

    /** @return the start time {@code MM/dd/yyyy HH:mm}, or null. */
    public String getStarttime()
    {
        return m_scStarttime;
    }

    /** Sets the start time {@code MM/dd/yyyy HH:mm}. */
    public void setStarttime(String scStarttime)
    {
        m_scStarttime = scStarttime;
    }

    /** @return the end time of a recurring task {@code MM/dd/yyyy HH:mm}, or null. */
    public String getEndtime()
    {
        return m_scEndtime;
    }

    /** Sets the end time of a recurring task. */
    public void setEndtime(String scEndtime)
    {
        m_scEndtime = scEndtime;
    }

    /** @return the repeat interval; 0 when the task runs once. */
    public int getInterval()
    {
        return m_iInterval;
    }

    /** Sets the repeat interval. */
    public void setInterval(int iInterval)
    {
        m_iInterval = iInterval;
    }

    /** @return the provider, or null. */
    public String getProvider()
    {
        return m_scProvider;
    }

    /** Sets the provider. */
    public void setProvider(String scProvider)
    {
        m_scProvider = scProvider;
    }

    /** @return the service (translator), or null. */
    public String getService()
    {
        return m_scService;
    }

    /** Sets the service (translator). */
    public void setService(String scService)
    {
        m_scService = scService;
    }

    /** @return the context, or null. */
    public TranslationTaskContextType getContext()
    {
        return m_zContext;
    }

    /** Sets the context. */
    public void setContext(TranslationTaskContextType zContext)
    {
        m_zContext = zContext;
    }

    /** @return the staging folder holding the source files, or null. */
    public String getSrcdir()
    {
        return m_scSrcdir;
    }

    /** Sets the staging folder holding the source files. */
    public void setSrcdir(String scSrcdir)
    {
        m_scSrcdir = scSrcdir;
    }

    /** @return the owner, or null. */
    public User getUser()
    {
        return m_zUser;
    }

    /** Sets the owner. */
    public void setUser(User zUser)
    {
        m_zUser = zUser;
    }

    /** @return the translator options, or null when never set. */
    public TranslatorOptions getTranslatorOptions()
    {
        return m_zTranslatorOptions;
    }

    /** Sets the translator options. */
    public void setTranslatorOptions(TranslatorOptions zOptions)
    {
        m_zTranslatorOptions = zOptions;
    }

    /** @return the reference to the root data item, or null. */
    public TranslationDataRef getTranslationDataRef()
    {
        return m_zTranslationDataRef;
    }

    /** Sets the reference to the root data item. */
    public void setTranslationDataRef(TranslationDataRef zRef)
    {
        m_zTranslationDataRef = zRef;
    }

    /**
     * Inserts a data item at the index.
     *
     * @throws IndexOutOfBoundsException when the index is greater than the count
     */
    public void addTranslationData(int iIndex, TranslationData zData)
    {
        m_zData.add(iIndex, zData);
    }

    /** @return the data items in order. */
    public Enumeration<TranslationData> enumerateTranslationData()
    {
        return Collections.enumeration(new ArrayList<>(m_zData));
    }

    /** @return the data items in order; an empty array when there are none. */
    public TranslationData[] getTranslationData()
    {
        return m_zData.toArray(new TranslationData[0]);
    }

    /** @return the number of data items. */
    public int getTranslationDataCount()
    {
        return m_zData.size();
    }
}
