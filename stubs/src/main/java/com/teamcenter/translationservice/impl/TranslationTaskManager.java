// Stand-in for the Dispatcher Scheduler/Module and the translators they run (com.teamcenter.translationservice.impl.TranslationTaskManager).
package com.teamcenter.translationservice.impl;

import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.internal.client.FmsTicket;
import com.teamcenter.translationservice.process.IDBHelper;
import com.teamcenter.translationservice.process.IEventHandler;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;
import com.teamcenter.translationservice.task.TranslationData;
import com.teamcenter.translationservice.task.TranslationSrcInfo;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslationTaskUtil;
import com.teamcenter.tstk.util.event.TranslationEvent;
import com.teamcenter.tstk.util.jmx.scheduler.impl.SchedulerInfo;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues submitted tasks and "translates" them on one worker thread, highest priority first and
 * not before their start time. For each task the worker reports event 12, writes into
 * {@code <srcdir>/result/} every result file named by the data items' DB map info as a copy of
 * that item's source file, plus the translator log {@code <provider>_<service>.log}, then reports
 * event 15, maps the result folder and calls {@link IDBHelper#createAndRelateInDB}. A missing
 * source file gives event 13 with a message instead. Recurring tasks run once. The translator of
 * service fmstransfer does the FMS transfer or cleanup its source file asks for instead of copying
 * (see {@link #transferFms}).
 */
public class TranslationTaskManager
{
    private static final String START_TIME_FORMAT = "MM/dd/yyyy HH:mm";

    /** Result files with these extensions and the source's base name are mapped as previews. */
    private static final Set<String> PREVIEW_EXTENSIONS = Set.of("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff");

    private static final Comparator<QueuedTask> s_zOrder =
        Comparator.comparingInt((QueuedTask zQueued) -> -zQueued.m_zTask.getPriority())
                  .thenComparingLong(zQueued -> zQueued.m_lSequence);

    private static final String QUEUE_FILE = "QueuedTasks.txt";
    private static volatile boolean s_qBypassDebugUtil;

    private static volatile String s_scCacheDir = cacheDir(System.getProperty("dispatcherclient.home", "."), "DC");

    private final Properties m_zProps;
    private final String m_scClientName;
    private final IEventHandler m_zHandler;
    private final IDBHelper m_zDbHelper;
    private final IProcessLogger m_zLogger;
    private final List<QueuedTask> m_zQueue = new ArrayList<>();
    private final AtomicInteger m_iRunning = new AtomicInteger();
    private final AtomicInteger m_iCompleted = new AtomicInteger();
    private final AtomicInteger m_iFailed = new AtomicInteger();
    private final Thread m_zWorker;
    private long m_lNextSequence;
    private boolean m_qExit;

    /**
     * Prepares the cache folder {@code <home>/cache/<clientName>/} and, in service mode, starts
     * the worker thread.
     *
     * @param zProps       the Dispatcher Client properties ({@code Staging.Dir} locates task XML files)
     * @param scHome       the Dispatcher Client home
     * @param scClientName the client name, also the staging sub-folder
     * @param zHandler     receives the task events
     * @param zDbHelper    loads translated tasks
     * @param qServiceMode true to schedule and translate submitted tasks
     * @throws IOException when the cache folder cannot be created or written
     */
    public TranslationTaskManager(Properties zProps, String scHome, String scClientName, IEventHandler zHandler,
                                  IDBHelper zDbHelper, boolean qServiceMode) throws IOException
    {
        m_zProps = zProps;
        m_scClientName = scClientName;
        m_zHandler = zHandler;
        m_zDbHelper = zDbHelper;
        m_zLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());

        String scCacheDir = cacheDir(scHome, scClientName);
        File zCache = Files.createDirectories(Paths.get(scCacheDir)).toFile();
        if (!zCache.canWrite())
        {
            throw new IOException("Cache folder " + scCacheDir + " is not writable.");
        }
        s_scCacheDir = scCacheDir;
        m_zLogger.info("TranslationTaskManager: cache " + scCacheDir + ", service mode " + qServiceMode
                       + ", own password handling " + (s_qBypassDebugUtil ? "bypassed" : "not needed"));

        if (qServiceMode)
        {
            requeue();
            m_zWorker = new Thread(this::work, "TranslationTaskManager-" + scClientName);
            m_zWorker.setDaemon(true);
            m_zWorker.start();
        }
        else
        {
            m_zWorker = null;
        }
    }

    /** Tells the manager that the caller logs in itself, so the manager's own DebugUtil is not used. */
    public static void setBypassDebugUtil(boolean qBypass)
    {
        s_qBypassDebugUtil = qBypass;
    }

    /** @return the cache folder, ending with a file separator. */
    public static String getCacheDirectory()
    {
        return s_scCacheDir;
    }

    /**
     * Queues the task and returns; the worker translates it later.
     *
     * @param zTask       the task, with id and srcdir set
     * @param qKeepRecord true to keep a copy of the task XML in {@code <cache>/tasks/} until
     *                    {@link #deleteFileServerStaging(String, ITaskLogger)}
     * @param zTaskLogger the task's logger, used for the whole run of the task
     * @throws IllegalStateException when the manager does not schedule or is exiting
     */
    public void submit(TranslationTask zTask, boolean qKeepRecord, ITaskLogger zTaskLogger) throws Exception
    {
        if (m_zWorker == null)
        {
            throw new IllegalStateException("TranslationTaskManager was not started for scheduling (translator mode).");
        }
        if (zTask.getId() == null || zTask.getSrcdir() == null)
        {
            throw new IllegalArgumentException("A task needs an id and a srcdir.");
        }
        long lNotBefore = notBefore(zTask, zTaskLogger);
        if (zTask.getInterval() > 0)
        {
            zTaskLogger.info("Task " + zTask.getId() + " has interval " + zTask.getInterval() + "; it runs once here.");
        }
        if (qKeepRecord)
        {
            File zRecord = recordFile(zTask.getId());
            Files.createDirectories(zRecord.getParentFile().toPath());
            TaskXml.write(zTask, zRecord);
        }
        synchronized (m_zQueue)
        {
            if (m_qExit)
            {
                throw new IllegalStateException("TranslationTaskManager is exiting.");
            }
            m_zQueue.add(new QueuedTask(zTask, zTaskLogger, lNotBefore, m_lNextSequence++));
            m_zQueue.notifyAll();
        }
        zTaskLogger.info("Task " + zTask.getId() + " queued for " + zTask.getProvider() + "/" + zTask.getService()
                         + " with priority " + zTask.getPriority()
                         + (lNotBefore > 0 ? ", not before " + zTask.getStarttime() : ""));
    }

    /** Stops taking tasks and keeps the queued ones for the next start; a running task finishes. Returns at once. */
    public void prepareExit()
    {
        synchronized (m_zQueue)
        {
            if (m_qExit)
            {
                return;
            }
            m_qExit = true;
            m_zLogger.info("TranslationTaskManager exiting; " + m_zQueue.size() + " queued task(s) kept for the next start, "
                           + m_iRunning.get() + " running.");
            List<String> zIds = new ArrayList<>();
            m_zQueue.forEach(zQueued -> zIds.add(zQueued.m_zTask.getId()));
            try
            {
                Files.write(Paths.get(s_scCacheDir, QUEUE_FILE), zIds);
            }
            catch (IOException zEx)
            {
                m_zLogger.error("Cannot keep the queued tasks.", zEx);
            }
            m_zQueue.clear();
            m_zQueue.notifyAll();
        }
    }

    /** @return the current task counts; never null. */
    public SchedulerInfo getSchedulerInfo()
    {
        synchronized (m_zQueue)
        {
            return new SchedulerInfo(m_zQueue.size(), m_iRunning.get(), m_iCompleted.get(), m_iFailed.get());
        }
    }

    /** Writes the task as XML to {@code <srcdir>/<taskId>.xml} for an outside translator. */
    public void writeTaskXmlFile(TranslationTask zTask, ITaskLogger zTaskLogger) throws Exception
    {
        File zFile = new File(zTask.getSrcdir(), zTask.getId() + ".xml");
        TaskXml.write(zTask, zFile);
        zTaskLogger.info("Task XML written to " + zFile.getAbsolutePath());
    }

    /**
     * Finds the task (registered with {@link TranslationTaskUtil#putTask}, else read from
     * {@code <Staging.Dir>/<clientName>/<taskId>/<taskId>.xml}) and maps the files in its result
     * folder into its DB map info.
     *
     * @return the task, or null when it is unknown
     */
    public TranslationTask mapFilesAndLoad(String scTaskId, ITaskLogger zTaskLogger) throws Exception
    {
        TranslationTask zTask = TranslationTaskUtil.instance().getTask(scTaskId);
        if (zTask == null)
        {
            File zXml = new File(m_zProps.getProperty("Staging.Dir") + File.separator + m_scClientName
                                 + File.separator + scTaskId, scTaskId + ".xml");
            if (!zXml.isFile())
            {
                zTaskLogger.error("Task " + scTaskId + " is not registered and has no task XML " + zXml.getAbsolutePath());
                return null;
            }
            zTask = TaskXml.read(zXml);
            zTaskLogger.info("Task " + scTaskId + " read from " + zXml.getAbsolutePath());
        }
        mapResults(zTask, zTaskLogger);
        return zTask;
    }

    /** Deletes the task record kept in the cache, if any. */
    public void deleteFileServerStaging(String scTaskId, ITaskLogger zTaskLogger)
    {
        ITaskLogger zLogger = zTaskLogger != null ? zTaskLogger : m_zLogger;
        File zRecord = recordFile(scTaskId);
        if (zRecord.exists())
        {
            if (zRecord.delete())
            {
                zLogger.debug("Deleted task record " + zRecord.getAbsolutePath());
            }
            else
            {
                zLogger.warn("Cannot delete task record " + zRecord.getAbsolutePath());
            }
        }
    }

    /** Queues again the recorded tasks that were still queued when the manager last exited. */
    private void requeue() throws IOException
    {
        File zQueueFile = new File(s_scCacheDir, QUEUE_FILE);
        if (!zQueueFile.exists())
        {
            return;
        }
        for (String scTaskId : Files.readAllLines(zQueueFile.toPath()))
        {
            try
            {
                TranslationTask zTask = TaskXml.read(recordFile(scTaskId));
                m_zQueue.add(new QueuedTask(zTask, LoggerFactoryUtil.getTaskLogger(scTaskId + LoggerFactoryUtil.getLoggerNameSuffix()),
                                            0, m_lNextSequence++));
                m_zLogger.info("TranslationTaskManager: task " + scTaskId + " queued again.");
            }
            catch (Exception zEx)
            {
                m_zLogger.error("TranslationTaskManager: task " + scTaskId + " cannot be queued again.", zEx);
            }
        }
        Files.delete(zQueueFile.toPath());
    }

    private static String cacheDir(String scHome, String scClientName)
    {
        return Paths.get(scHome == null ? "." : scHome, "cache", scClientName).toAbsolutePath().normalize()
               + File.separator;
    }

    private static File recordFile(String scTaskId)
    {
        return new File(s_scCacheDir + "tasks", scTaskId + ".xml");
    }

    /** @return the start time in ms, or 0 when the task may start at once. */
    private static long notBefore(TranslationTask zTask, ITaskLogger zTaskLogger)
    {
        if (zTask.getStarttime() == null)
        {
            return 0;
        }
        try
        {
            return new SimpleDateFormat(START_TIME_FORMAT).parse(zTask.getStarttime()).getTime();
        }
        catch (ParseException zEx)
        {
            zTaskLogger.warn("Start time '" + zTask.getStarttime() + "' is not " + START_TIME_FORMAT + "; starting at once.");
            return 0;
        }
    }

    /** The worker loop. */
    private void work()
    {
        for (QueuedTask zQueued = take(); zQueued != null; zQueued = take())
        {
            try
            {
                run(zQueued.m_zTask, zQueued.m_zTaskLogger);
            }
            catch (RuntimeException | Error zEx)
            {
                m_zLogger.error("TranslationTaskManager: task " + zQueued.m_zTask.getId() + " failed unexpectedly.", zEx);
            }
            finally
            {
                m_iRunning.decrementAndGet();
            }
        }
    }

    /** @return the next task that may start, waiting for it; null when exiting. */
    private QueuedTask take()
    {
        synchronized (m_zQueue)
        {
            while (!m_qExit)
            {
                long lNow = System.currentTimeMillis();
                QueuedTask zBest = null;
                long lWait = 0;
                for (QueuedTask zQueued : m_zQueue)
                {
                    if (zQueued.m_lNotBefore <= lNow)
                    {
                        zBest = zBest == null || s_zOrder.compare(zQueued, zBest) < 0 ? zQueued : zBest;
                    }
                    else
                    {
                        long lDelay = zQueued.m_lNotBefore - lNow;
                        lWait = lWait == 0 ? lDelay : Math.min(lWait, lDelay);
                    }
                }
                if (zBest != null)
                {
                    m_zQueue.remove(zBest);
                    m_iRunning.incrementAndGet();
                    return zBest;
                }
                try
                {
                    m_zQueue.wait(lWait);
                }
                catch (InterruptedException zEx)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return null;
        }
    }

    /** Runs one task: event 12, translation, then event 15, mapping and load, or event 13. */
    private void run(TranslationTask zTask, ITaskLogger zTaskLogger)
    {
        // The Dispatcher Client's Scheduler.submit is synchronized and moves the request to
        // SCHEDULED after submit returns: taking its monitor once delivers event 12 after that.
        synchronized (m_zHandler)
        {
            zTaskLogger.debug("Task " + zTask.getId() + " taken by the translator.");
        }
        report(TranslationEvent.TRANSLATING, zTask,
               "Translating task " + zTask.getId() + " with " + zTask.getProvider() + "/" + zTask.getService());
        String scFailure = translate(zTask, zTaskLogger);
        if (scFailure != null)
        {
            m_iFailed.incrementAndGet();
            zTaskLogger.error(scFailure);
            report(TranslationEvent.TRANSLATION_FAILED, zTask, scFailure);
            return;
        }
        report(TranslationEvent.TRANSLATION_COMPLETE, zTask, "Translation of task " + zTask.getId() + " complete.");
        mapResults(zTask, zTaskLogger);
        m_iCompleted.incrementAndGet();
        m_zDbHelper.createAndRelateInDB(zTask);
    }

    private void report(int iType, TranslationTask zTask, String scMessage)
    {
        try
        {
            m_zHandler.onReport(new TranslationEvent(iType, zTask.getId(), scMessage), zTask);
        }
        catch (RuntimeException zEx)
        {
            m_zLogger.error("Event handler failed on event " + iType + " of task " + zTask.getId(), zEx);
        }
    }

    /**
     * Writes the result files and the translator log.
     *
     * @return null on success, else the failure message
     */
    private String translate(TranslationTask zTask, ITaskLogger zTaskLogger)
    {
        File zSrcDir = new File(zTask.getSrcdir());
        File zResultDir = new File(zSrcDir, "result");
        File zLog = new File(zResultDir, zTask.getProvider() + "_" + zTask.getService() + ".log");
        List<String> zLines = new ArrayList<>();
        zLines.add("Stand-in translator " + zTask.getProvider() + "/" + zTask.getService() + ", task "
                   + zTask.getId() + ", started " + new Date());
        String scFailure = null;
        try
        {
            Files.createDirectories(zResultDir.toPath());
            for (TranslationData zData : zTask.getTranslationData())
            {
                scFailure = translate(zData, zSrcDir, zResultDir, zLines, "fmstransfer".equals(zTask.getService()));
                if (scFailure != null)
                {
                    break;
                }
            }
        }
        catch (IOException zEx)
        {
            scFailure = "Translation of task " + zTask.getId() + " failed: " + zEx;
        }
        zLines.add(scFailure == null ? "Translation succeeded." : "Translation FAILED: " + scFailure);
        try
        {
            Files.write(zLog.toPath(), zLines);
            zTaskLogger.debug("Translator log written to " + zLog.getAbsolutePath());
        }
        catch (IOException zEx)
        {
            zTaskLogger.error("Cannot write translator log " + zLog.getAbsolutePath(), zEx);
        }
        return scFailure;
    }

    /** Copies the data item's source file to each result it names; adds a line per step. */
    private static String translate(TranslationData zData, File zSrcDir, File zResultDir, List<String> zLines, boolean qFms)
        throws IOException
    {
        TranslationSrcInfo zSrcInfo = zData.getTranslationSrcInfo();
        String scSource = zSrcInfo == null ? null : zSrcInfo.getFilename();
        TranslationDBMapInfo zMap = zData.getTranslationDBMapInfo();
        List<String> zResults = new ArrayList<>();
        if (zMap != null)
        {
            zMap.getMapperResults().values().forEach(zResults::addAll);
            zResults.removeIf(scResult -> scResult == null);
        }
        if (scSource == null || scSource.isEmpty())
        {
            zLines.add("Data " + zData.getId() + ": no source file.");
            return zResults.isEmpty() ? null : "Data " + zData.getId() + " names results " + zResults + " but no source file.";
        }
        File zSource = new File(zSrcDir, scSource);
        if (!zSource.isFile())
        {
            return "Source file " + zSource.getAbsolutePath() + " of data " + zData.getId() + " not found.";
        }
        if (zResults.isEmpty())
        {
            zLines.add("Data " + zData.getId() + ": read " + zSource.getAbsolutePath() + "; it names no result.");
        }
        for (String scResult : zResults)
        {
            File zTarget = new File(zResultDir, scResult);
            Files.createDirectories(zTarget.getAbsoluteFile().getParentFile().toPath());
            if (qFms)
            {
                transferFms(zSource, zTarget);
            }
            else
            {
                Files.copy(zSource.toPath(), zTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            zLines.add("Data " + zData.getId() + ": translated " + zSource.getAbsolutePath() + " to " + zTarget.getAbsolutePath());
        }
        return null;
    }

    /**
     * The FMS transfer translator. The source's first line is the service: fmstransfer, then a read
     * and a write ticket line per file, or fmscleanup, then a cleanup ticket line per file. Copies
     * each read ticket's file to its write ticket's place in the volume, or deletes each cleanup
     * ticket's file, and writes the service and per file "OK: " + the write or cleanup ticket, or
     * "FAILED: " + why, to the result.
     */
    private static void transferFms(File zSource, File zTarget) throws IOException
    {
        List<String> zIn = Files.readAllLines(zSource.toPath());
        List<String> zOut = new ArrayList<>(zIn.subList(0, Math.min(1, zIn.size())));
        boolean qTransfer = zOut.contains("fmstransfer");
        for (int i = 1; i < zIn.size(); i += qTransfer ? 2 : 1)
        {
            String scTicket = !qTransfer ? zIn.get(i) : i + 1 < zIn.size() ? zIn.get(i + 1) : "";
            try
            {
                File zFile = FmsTicket.decode(zIn.get(i)).file(Store.get());
                if (qTransfer)
                {
                    File zCopy = FmsTicket.decode(scTicket).file(Store.get());
                    Files.createDirectories(zCopy.getParentFile().toPath());
                    Files.copy(zFile.toPath(), zCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                else
                {
                    Files.delete(zFile.toPath());
                }
                zOut.add("OK: " + scTicket);
            }
            catch (IOException | RuntimeException zEx)
            {
                zOut.add("FAILED: " + zEx);
            }
        }
        Files.write(zTarget.toPath(), zOut);
    }

    /**
     * Adds each image file in the result folder that has a data item's source base name and is
     * not mapped yet as a {@code previewfile} of that item.
     */
    private static void mapResults(TranslationTask zTask, ITaskLogger zTaskLogger)
    {
        String[] ascFiles = new File(zTask.getSrcdir(), "result").list();
        if (ascFiles == null)
        {
            return;
        }
        for (TranslationData zData : zTask.getTranslationData())
        {
            TranslationDBMapInfo zMap = zData.getTranslationDBMapInfo();
            TranslationSrcInfo zSrcInfo = zData.getTranslationSrcInfo();
            if (zMap == null || zSrcInfo == null || zSrcInfo.getFilename() == null)
            {
                continue;
            }
            String scBase = baseName(new File(zSrcInfo.getFilename()).getName());
            for (String scFile : ascFiles)
            {
                int iDot = scFile.lastIndexOf('.');
                boolean qPreview = iDot > 0 && scFile.substring(0, iDot).equals(scBase)
                    && PREVIEW_EXTENSIONS.contains(scFile.substring(iDot + 1).toLowerCase(Locale.ROOT));
                if (qPreview && zMap.getMapperResults().values().stream().noneMatch(zList -> zList.contains(scFile)))
                {
                    zMap.getMapperResults().computeIfAbsent("previewfile", scType -> new ArrayList<>()).add(scFile);
                    zTaskLogger.debug("Mapped result " + scFile + " as previewfile of data " + zData.getId());
                }
            }
        }
    }

    private static String baseName(String scFile)
    {
        int iDot = scFile.lastIndexOf('.');
        return iDot > 0 ? scFile.substring(0, iDot) : scFile;
    }

    /** A queued task. */
    private static final class QueuedTask
    {
        private final TranslationTask m_zTask;
        private final ITaskLogger m_zTaskLogger;
        private final long m_lNotBefore;
        private final long m_lSequence;

        private QueuedTask(TranslationTask zTask, ITaskLogger zTaskLogger, long lNotBefore, long lSequence)
        {
            m_zTask = zTask;
            m_zTaskLogger = zTaskLogger;
            m_lNotBefore = lNotBefore;
            m_lSequence = lSequence;
        }
    }
}
