// Replacement of the TSTK service control listener (com.teamcenter.tstk.util.service.SCMEventListener).
package com.teamcenter.tstk.util.service;

/**
 * Receives service control events.
 */
public interface SCMEventListener
{
    /** Called for each service control event. */
    void handleSCMEvent(SCMEvent zEvent);
}
