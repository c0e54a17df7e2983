/*
 * Declares a JMX MXBean interface; a JMX client reads each getter as a read-only attribute, for
 * example getIsPaused as "IsPaused".
 */
package com.teamcenter.ets.util.jmx;

import com.teamcenter.ets.util.history.OverallHistoryInfo;
import com.teamcenter.tstk.util.jmx.scheduler.impl.SchedulerInfo;

public interface DispatcherClientInfoMXBean {
    public int getNumOfExtraction();
    public int getNumOfLoading();
    public boolean getIsPaused();
    /**
     * The MXBean framework converts returned objects like this into open data, so their types must
     * be mappable.
     */
    public OverallHistoryInfo getOverallHistoryInfo();
    public SchedulerInfo getSchedulerInfo();
}
