// Replacement of the TSTK process logger interface (com.teamcenter.tstk.util.log.IProcessLogger).
package com.teamcenter.tstk.util.log;

import java.util.List;

/**
 * Logger of a process. It extends {@link ITaskLogger} because the Dispatcher Client passes
 * loggers of either kind where the other is expected.
 */
public interface IProcessLogger extends ITaskLogger
{
    /** Logs at DEBUGHIGH level, a verbose level below DEBUG. */
    void debugHigh(String scMsg);

    /** @return true when DEBUGHIGH lines are written. */
    boolean isDebugHighEnabled();

    /** Logs at FATAL level. */
    void fatal(String scMsg);

    /** @return the absolute path of this logger's file (element 0), or an empty list for the console. */
    List<String> getLogLocation();
}
