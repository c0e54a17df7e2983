package com.teamcenter.ets.translatormode;

import com.teamcenter.ets.extract.Extractor;
import com.teamcenter.ets.load.Loader;
import com.teamcenter.ets.schedule.Scheduler;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.rmi.RemoteException;

/**
 * Runs extract and load requests in Translator mode and keeps this process's cache count file in
 * step with the number of running tasks.
 */
public class TranslatorModeManager
{
    private static TranslatorModeManager m_zTransModeManager;

    /**
     * Static running-task count that writeTaskCounter puts into the file name. For example, two
     * tasks in progress on port 8080 give "8080_2".
     */
    private static int m_iTaskCounter = 0;

    private IProcessLogger m_zTSLogger;

    /**
     * Constructor
     */
    public TranslatorModeManager()
    {
        m_zTSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
    }

    /**
     * @return Instance of TranslatorModeManager
     */
    public static TranslatorModeManager getInstance()
    {
        if (m_zTransModeManager == null)
        {
            m_zTransModeManager = new TranslatorModeManager();
        }
        return m_zTransModeManager;
    }

    /**
     * Starts the extraction of the Task.
     * 
     * @param scTaskId
     *            - TaskId of the task to Extract
     */
    public void extract(String scTaskId) throws Exception
    {
        // Write the task counter in the file
        writeTaskCounter(1);

        // The count is raised before the work and lowered in finally, so a failed task still frees
        // its slot. If raising it throws, no task runs and nothing is lowered.
        try
        {
            Extractor.getExtractor().extract(scTaskId);
        }
        catch (Exception zEx)
        {
            String scMsg = "Exception during extract of " + scTaskId + " ";
            m_zTSLogger.error(scMsg, zEx);
            // Only the message is passed on in the RemoteException.
            throw new RemoteException(scMsg + zEx.getMessage());
        }
        finally
        {
            // Decrement the number of running task count and write the task counter file in the cache.
            writeTaskCounter(-1);
        }
    }

    /**
     * Starts the load of the Task to the database.
     * 
     * @param scTaskId
     *            - TaskId of the task to Load.
     * @throws Exception
     */
    public void load(String scTaskId) throws Exception
    {
        // Write the task counter in the file
        writeTaskCounter(1);

        // Use the taskId plus the logger name suffix for a separate task logger
        // so its log file name does not collide with the extract.
        ITaskLogger zTaskLogger = LoggerFactoryUtil.getTaskLogger(scTaskId + LoggerFactoryUtil.getLoggerNameSuffix());

        try
        {
            TranslationTask zTask = Scheduler.getTransTaskManager().mapFilesAndLoad(scTaskId, zTaskLogger);

            // A null task is turned into an exception, so it is logged and reported like any other
            // load failure.
            if (zTask == null)
            {
                throw new Exception("TranslationTask is null.");
            }

            load(zTask, zTaskLogger);
        }
        catch (Exception zEx)
        {
            String scMsg = "Exception during load of " + scTaskId + " ";
            zTaskLogger.error(scMsg, zEx);
            throw new RemoteException(scMsg + zEx.getMessage());
        }
        finally
        {
            // Decrement the number of running task count and write the task counter file in the cache.
            writeTaskCounter(-1);

            // Remove the task logger started for the load operation
            LoggerFactoryUtil.remove(scTaskId + LoggerFactoryUtil.getLoggerNameSuffix());
        }
    }

    /**
     * Loads the task to the database.
     */
    private synchronized void load(TranslationTask zTask, ITaskLogger zTaskLogger) throws Exception
    {
        // Synchronized on this instance, so database loads run one at a time, while extracts are
        // not serialized.
        Loader.getLoader().loadToDB(zTask, zTaskLogger);
    }

    /**
     * Changes the running task count by iStep and writes it in the cache file, both under one lock.
     */
    private static synchronized void writeTaskCounter(int iStep) throws Exception
    {
        // The shared lock keeps concurrent tasks from writing their counts out of order, which
        // could leave a stale count in the file.
        m_iTaskCounter += iStep;
        CacheDirManager.getCacheDirManager().writeTransCacheFile(m_iTaskCounter);
    }
}
