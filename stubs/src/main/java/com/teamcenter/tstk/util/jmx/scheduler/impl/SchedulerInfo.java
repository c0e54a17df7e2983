// Replacement of the TSTK scheduler status bean (com.teamcenter.tstk.util.jmx.scheduler.impl.SchedulerInfo).
package com.teamcenter.tstk.util.jmx.scheduler.impl;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/**
 * A snapshot of the translation task manager's task counts. Serializable (it travels over RMI)
 * and an open-type bean (it is an MXBean attribute).
 */
public class SchedulerInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int m_iQueuedTasks;
    private final int m_iRunningTasks;
    private final int m_iCompletedTasks;
    private final int m_iFailedTasks;

    /**
     * @param iQueuedTasks    tasks waiting in the queue
     * @param iRunningTasks   tasks being translated
     * @param iCompletedTasks tasks translated successfully since start
     * @param iFailedTasks    tasks whose translation failed since start
     */
    @ConstructorProperties({"queuedTasks", "runningTasks", "completedTasks", "failedTasks"})
    public SchedulerInfo(int iQueuedTasks, int iRunningTasks, int iCompletedTasks, int iFailedTasks)
    {
        m_iQueuedTasks = iQueuedTasks;
        m_iRunningTasks = iRunningTasks;
        m_iCompletedTasks = iCompletedTasks;
        m_iFailedTasks = iFailedTasks;
    }

    /** @return tasks waiting in the queue. */
    public int getQueuedTasks()
    {
        return m_iQueuedTasks;
    }

    /** @return tasks being translated. */
    public int getRunningTasks()
    {
        return m_iRunningTasks;
    }

    /** @return tasks translated successfully since start. */
    public int getCompletedTasks()
    {
        return m_iCompletedTasks;
    }

    /** @return tasks whose translation failed since start. */
    public int getFailedTasks()
    {
        return m_iFailedTasks;
    }

    /** @return the counts as multi-line text for {@code -ping}. */
    public String printSchedulerInfo()
    {
        return "\n  Queued tasks: " + m_iQueuedTasks
             + "\n  Running tasks: " + m_iRunningTasks
             + "\n  Completed tasks: " + m_iCompletedTasks
             + "\n  Failed tasks: " + m_iFailedTasks;
    }
}
