// Replacement of the TSTK service control manager bridge (com.teamcenter.tstk.util.service.SCMEventManager).
package com.teamcenter.tstk.util.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners for service control events. On this host there is no Windows service
 * control manager, so no event comes from outside; stopping goes through the JVM shutdown hook
 * and the {@code -stop} command instead.
 */
public class SCMEventManager
{
    private static final SCMEventManager s_zInstance = new SCMEventManager();

    private final List<SCMEventListener> m_zListeners = new CopyOnWriteArrayList<>();

    private SCMEventManager()
    {
    }

    /** @return the one manager of the process. */
    public static SCMEventManager getInstance()
    {
        return s_zInstance;
    }

    /** Registers a listener (once). */
    public void addSCMEventListener(SCMEventListener zListener)
    {
        if (!m_zListeners.contains(zListener))
        {
            m_zListeners.add(zListener);
        }
    }
}
