// Replacement of the TSTK task logger interface (com.teamcenter.tstk.util.log.ITaskLogger).
package com.teamcenter.tstk.util.log;

import java.io.File;

/**
 * Logger of one translation task. Every call is thread-safe and never throws.
 */
public interface ITaskLogger
{
    /** Logs an entering/leaving message at TRACE level; the level argument is not used. */
    void trace(String scMsg, int iLevel);

    /** Logs at DEBUG level. */
    void debug(String scMsg);

    /** Logs at INFO level. */
    void info(String scMsg);

    /** Logs at WARN level. */
    void warn(String scMsg);

    /** Logs at WARN level with the stack trace of the throwable. */
    void warn(String scMsg, Throwable zEx);

    /** Logs at ERROR level. */
    void error(String scMsg);

    /** Logs at ERROR level with the stack trace of the throwable. */
    void error(String scMsg, Throwable zEx);

    /** @return true when DEBUG lines are written. */
    boolean isDebugEnabled();

    /** Copies the file next to this logger's file so it is kept with the task logs. */
    void putAuxiliaryFile(File zFile);
}
