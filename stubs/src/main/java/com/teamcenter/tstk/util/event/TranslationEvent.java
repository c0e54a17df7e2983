// Replacement of the TSTK translation event (com.teamcenter.tstk.util.event.TranslationEvent).
package com.teamcenter.tstk.util.event;

/**
 * An event that the translation task manager reports about one task. The Dispatcher Client
 * reacts to the types 12 (translating), 15 (translated), 13/20/24/29 (failed) and 23/25 (timed out).
 */
public class TranslationEvent
{
    /** The task was picked up and its translation started. */
    public static final int TRANSLATING = 12;

    /** The translator failed. */
    public static final int TRANSLATION_FAILED = 13;

    /** The translation finished; the results are in {@code <srcdir>/result}. */
    public static final int TRANSLATION_COMPLETE = 15;

    private final int m_iType;
    private final String m_scTaskId;
    private final String m_scMessage;

    /**
     * @param iType     event type
     * @param scTaskId  the task id
     * @param scMessage text describing the event
     */
    public TranslationEvent(int iType, String scTaskId, String scMessage)
    {
        m_iType = iType;
        m_scTaskId = scTaskId;
        m_scMessage = scMessage;
    }

    /** @return the event type. */
    public int getType()
    {
        return m_iType;
    }

    /** @return the task id. */
    public String getTaskId()
    {
        return m_scTaskId;
    }

    /** @return the text describing the event. */
    public String getMessage()
    {
        return m_scMessage;
    }
}
