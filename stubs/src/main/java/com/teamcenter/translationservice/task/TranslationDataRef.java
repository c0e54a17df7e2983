// Replacement of the task model class (com.teamcenter.translationservice.task.TranslationDataRef).
package com.teamcenter.translationservice.task;

/**
 * A reference to a translation data item by its id.
 */
public class TranslationDataRef
{
    private String m_scId;

    /** @return the referenced data id. */
    public String getId()
    {
        return m_scId;
    }

    /** Sets the referenced data id. */
    public void setId(String scId)
    {
        m_scId = scId;
    }
}
