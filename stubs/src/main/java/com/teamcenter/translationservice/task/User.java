// Replacement of the task model class (com.teamcenter.translationservice.task.User).
package com.teamcenter.translationservice.task;

/**
 * The owner of a task.
 */
public class User
{
    private String m_scName;
    private String m_scEmail;

    /** @return the user id. */
    public String getName()
    {
        return m_scName;
    }

    /** Sets the user id. */
    public void setName(String scName)
    {
        m_scName = scName;
    }

    /** @return the e-mail address, or null. */
    public String getEmail()
    {
        return m_scEmail;
    }

    /** Sets the e-mail address. */
    public void setEmail(String scEmail)
    {
        m_scEmail = scEmail;
    }
}
