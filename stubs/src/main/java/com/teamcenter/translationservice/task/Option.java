// Replacement of the task model class (com.teamcenter.translationservice.task.Option).
package com.teamcenter.translationservice.task;

/**
 * A translator option: a name/value pair.
 */
public class Option
{
    private String m_scName;
    private String m_scValue;

    /** @return the name. */
    public String getName()
    {
        return m_scName;
    }

    /** Sets the name. */
    public void setName(String scName)
    {
        m_scName = scName;
    }

    /** @return the value. */
    public String getValue()
    {
        return m_scValue;
    }

    /** Sets the value. */
    public void setValue(String scValue)
    {
        m_scValue = scValue;
    }
}
