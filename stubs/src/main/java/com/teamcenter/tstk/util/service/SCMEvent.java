// Replacement of the TSTK service control event (com.teamcenter.tstk.util.service.SCMEvent).
package com.teamcenter.tstk.util.service;

/**
 * An event of the service control manager; id 1 asks the service to stop.
 */
public class SCMEvent
{
    private final int m_iId;

    /** @param iId the event id */
    public SCMEvent(int iId)
    {
        m_iId = iId;
    }

    /** @return the event id (1 = stop the service). */
    public int getID()
    {
        return m_iId;
    }
}
