/*
 * Polls for translation requests in the INITIAL state that pass the configured filters, claims
 * each one by moving it to PREPARING, and hands it to a task preparer chosen by provider and
 * service. The preparer's task is either queued on the Scheduler or, in translator mode, written
 * out as task XML plus a properties file in the staging location. The constructor reads
 * properties, logs in, schedules the cleanup and state tasks, and registers a shutdown hook and an
 * SCM listener. It then either blocks until cleanup (translator mode, where extract() drives the
 * work) or runs the start() polling loop. The m_qCleanedUp flag ends both waits and is set by
 * cleanUp, which can run from a failed constructor, the shutdown hook or an SCM event. The static
 * m_qPause flag makes getNext return nothing.
 */
package com.teamcenter.ets.extract;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.IServiceConstants;
import com.teamcenter.ets.SessionManager;
import com.teamcenter.ets.load.Loader;
import com.teamcenter.ets.request.FilterFactory;
import com.teamcenter.ets.request.RequestCleanupTask;
import com.teamcenter.ets.request.RequestFilter;
import com.teamcenter.ets.request.RequestStatesTask;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.schedule.Scheduler;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.translatormode.CacheDirManager;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.ets.util.StagingLocation;
import com.teamcenter.ets.util.jmx.impl.DispatcherClientInfo;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Person;
import com.teamcenter.translationservice.task.TranslationData;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslationTaskUtil;
import com.teamcenter.translationservice.task.User;
import com.teamcenter.translationservice.task.types.TranslationTaskContextType;
import com.teamcenter.tstk.server.fileserver.util.FileServerUtil;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;
import com.teamcenter.tstk.util.service.SCMEvent;
import com.teamcenter.tstk.util.service.SCMEventListener;
import com.teamcenter.tstk.util.service.SCMEventManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is responsible for extracting Translation Requests
 * from the Teamcenter Database. Requests matching the configured filters
 * are extracted, prepared and put on a translation queue.
 *
 */
public class Extractor implements IServiceConstants, SCMEventListener
{
    /****************************************************
     * This hashtable contains all the translator task preparer classes.
     */
    private static Hashtable<String, Class>     prepClasses     = new Hashtable<String, Class>();



    /**
     * Default for duplicate checking, read from Service.CheckForDuplicateRequests; getCheckDup
     * lets a per provider and service property override it for a single request.
     */
    private boolean                             m_qCheckDup     = true;

    /**  Translation Request poll Interval (in millisec) */
    private int                                 m_iPollInterval = 60;

    /** Session Manager */
    private SessionManager                      m_zSessionManager;

    /** The Translation Request Extractor */
    private static Extractor                    m_zExtractor    = null;

    /** Number of extractions in progress */
    private int                                 m_iNumOfExtractions;

    /** Extractor paused */
    private static volatile boolean             m_qPause        = false;

    /** The Scheduler */
    private Scheduler                           m_zScheduler;

    /** The Loader */
    private Loader                              m_zLoader;

    /** Request Filters */
    private RequestFilter[]                     m_zFilters;

    /** SuccessFul Requests Cleaner */
    private RequestCleanupTask                  m_zReqCleanUpSucc;

    /** UnSuccessFul Requests Cleaner */
    private RequestCleanupTask                  m_zReqCleanUpUnSucc;

    /**
     * Created only when its interval is positive, outside translator mode, and both registry state
     * lists exist; start() calls changeState on it once per loop pass.
     */
    private RequestStatesTask                   m_zReqStatesTask;

    /**
     * Class that contains infomation about this dispatcher client.
     */
    private DispatcherClientInfo                m_zDispClientInfo;

    /** States that translation request can be in Inprocess */
    private String[]                            m_ascInProcessStates;

    /** ETS Logger */
    private IProcessLogger                      m_zETSLogger    = LoggerFactoryUtil.getDefaultProcessLogger();

    /** Flag indicating ETS Dispatcher system has cleaned up */
    private volatile boolean                    m_qCleanedUp    = false;

    /**
     * Source of the localized log and exception messages, and of the RequestStatesTask in and out
     * state lists.
     */
    private Registry                            m_zRegistry;

    /************************************************************
     * Initializes the extractor and starts processing requests.
     * @throws Throwable 
     */
    public Extractor() throws Throwable
    {
        // Any failure here, including one thrown later from the start() loop, runs cleanUp and is
        // rethrown wrapped in an Exception, so a half-built extractor tears down whatever it had
        // already started.
        try
        {
            Properties zProp = ETSInit.getETSProperties();
            m_zETSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());

            // Assigned before any step that can throw, because the catch block's cleanUp reads
            // messages from this registry.
            m_zRegistry = Registry.getRegistry( "com.teamcenter.ets.ets");

            String scStagingDir = zProp.getProperty("Staging.Dir");

            // Initialize and validate StagingLocation using 'staging.dir'
            // defined in properties file
            m_zETSLogger.debug("Initialize and validate Staging Location " + scStagingDir);
            // The staging location is set up first, because processRequest later asks it for a
            // per-task directory and removes that directory for empty or superseded tasks.
            StagingLocation.init("DC", scStagingDir);
            
            m_zSessionManager = new SessionManager();

            // Login completes before the preference reads below.
            m_zSessionManager.login();

            // Check requests for duplicates only if this is true.
            m_qCheckDup = Boolean.valueOf( zProp.getProperty( "Service.CheckForDuplicateRequests", "true"));

            // Set the request polling interval.
            m_iPollInterval = Integer.parseInt(zProp.getProperty("Service.PollingInterval", "60")) * 1000; // in  millisec

            // The filters are fetched once and reused by every getNext call to select INITIAL
            // requests.
            m_zFilters = FilterFactory.getFilters();

            // The in-process states are required, because validateRequest passes them to the
            // duplicate check; a null or empty preference aborts construction.
            m_ascInProcessStates = SoaHelper.getPreference("TS_inprocess_states");
            if ((m_ascInProcessStates == null) || (m_ascInProcessStates.length == 0))
                throw (new Exception(m_zRegistry.getString("Extractor.PrefMissing") + " " + "TS_inprocess_states"));

            // The interval is in minutes and defaults to 0, which disables successful-request
            // cleanup; for example, 60 becomes 3,600,000 ms after the conversion below.
            long lSuccInterval = Long.parseLong(zProp.getProperty("Service.RequestCleanup.Successful.Interval", "0"));

            String[] ascSuccessStates = SoaHelper.getPreference("TS_successful_states");
            // The successful-states preference is mandatory only when this cleanup is enabled;
            // otherwise a null array may reach setFinalStates below.
            if ((lSuccInterval > 0) && !ETSInit.inTranslatorMode())
            {
                if (ascSuccessStates == null)
                    throw (new Exception(m_zRegistry.getString("Extractor.PrefMissing") + " " + "TS_successful_states"));

                long lSuccThreshold = Long.parseLong(zProp.getProperty("Service.RequestCleanup.Successful.Threshold", "720"));
                boolean qSuccDelLogs = Boolean.parseBoolean(zProp.getProperty("Service.RequestCleanup.Successful.DeleteLogs", "true"));

                // Minutes are converted to milliseconds; the default threshold of 720 becomes
                // 43,200,000 ms, that is 12 hours.
                lSuccThreshold *= 60000;
                lSuccInterval *= 60000;
                m_zReqCleanUpSucc = new RequestCleanupTask(ascSuccessStates, lSuccThreshold, qSuccDelLogs);
                // The delay and the period are both the interval, so the first run comes one full
                // interval after startup.
                m_zReqCleanUpSucc.schedule(lSuccInterval, lSuccInterval);
            }

            long lUnSuccInterval = Long.parseLong(zProp.getProperty("Service.RequestCleanup.UnSuccessful.Interval", "0"));

            String[] ascUnSuccessStates = SoaHelper.getPreference("TS_unsuccessful_states");
            if((lUnSuccInterval > 0) && !ETSInit.inTranslatorMode())
            {
                if (ascUnSuccessStates == null)
                    throw (new Exception(m_zRegistry.getString("Extractor.PrefMissing") + " " + "TS_unsuccessful_states"));

                // The default threshold of 2880 minutes becomes 172,800,000 ms, two days, after
                // the conversion below.
                long lUnSuccThreshold = Long.parseLong(zProp.getProperty("Service.RequestCleanup.UnSuccessful.Threshold", "2880"));
                boolean qUnSuccDelLogs = Boolean.parseBoolean(zProp.getProperty("Service.RequestCleanup.UnSuccessful.DeleteLogs", "true"));

                lUnSuccThreshold *= 60000;
                lUnSuccInterval *= 60000;
                m_zReqCleanUpUnSucc = new RequestCleanupTask(ascUnSuccessStates, lUnSuccThreshold, qUnSuccDelLogs);
                // Scheduled like the successful cleanup: first run after one interval, then
                // repeating at that interval.
                m_zReqCleanUpUnSucc.schedule(lUnSuccInterval, lUnSuccInterval);
            }

            // Both arrays are passed even when their cleanup is disabled, so either may be null
            // here.
            TranslationRequest.setFinalStates(ascSuccessStates, ascUnSuccessStates);

            m_zLoader = new Loader();
            // The scheduler is built on the loader; start() later stops and restarts both together
            // around a re-login.
            m_zScheduler = new Scheduler(m_zLoader);

            // The value is in minutes with a default of 30, which becomes 1,800,000 ms below; 0 or
            // a negative value disables the task.
            int rqstStatesInterval = Integer.parseInt(zProp.getProperty( "Service.RequestStatesTask.Interval", "30"));
            m_zETSLogger.info(m_zRegistry.getString("Extractor.RequestStatesTaskInterval") + " " + rqstStatesInterval);
            if( rqstStatesInterval > 0 && !ETSInit.inTranslatorMode())
            {
                rqstStatesInterval *= 60000;
                
                String ascInStates[] = m_zRegistry.getStringArray( "RequestStatesTask.inStates");
                String ascOutStates[] = m_zRegistry.getStringArray( "RequestStatesTask.outStates");
    
                // If the registry lacks either state list, no states task is created and start()
                // skips it.
                if( ascInStates != null && ascOutStates != null)
                {
                    m_zReqStatesTask = new RequestStatesTask( ascInStates, ascOutStates);
                    m_zReqStatesTask.schedule(rqstStatesInterval, rqstStatesInterval);
                }
            }

            // The hook calls cleanUp when the JVM exits, so processing tasks get saved even
            // without an SCM exit event.
            Runtime.getRuntime().addShutdownHook(new ShutdownThread());
            SCMEventManager scm = SCMEventManager.getInstance();
            scm.addSCMEventListener(this);
            // The singleton is published only after setup succeeds; until then, getExtractor
            // throws.
            m_zExtractor = this;

            m_zETSLogger.info(m_zRegistry.getString("Extractor.startProcessRequest"));
            
            // In translator mode the process sits here and waits until cleaned up
            if( ETSInit.inTranslatorMode())
            {
                // Writes 0 to the translator cache file at startup; cleanUp writes -1 to the same
                // file, and this thread then sleeps in poll-interval steps until cleanUp sets
                // m_qCleanedUp.
                CacheDirManager.getCacheDirManager().writeTransCacheFile( 0);
                while( !m_qCleanedUp)
                    Thread.sleep( m_iPollInterval);
            }
            else
            {
                // Blocks in the polling loop until cleanUp runs, so the constructor returns only
                // after shutdown outside translator mode.
                start();
            }

        }
        catch (Throwable zEx)
        {
            // Cleans up before wrapping, so timers, the session and the scheduler started before
            // the failure are released.
            cleanUp();
            throw (new Exception(zEx));
        }
    }

    /****************************************************************
     * Returns the TranslationRequestExtractor that was instantiated by
     * this class. 
     * @return
     * @throws Exception
     */
    public static Extractor getExtractor() throws Exception
    {
        // Null until a constructor reaches its final setup step, so callers during startup or
        // after a failed startup get this exception.
        if (m_zExtractor == null)
        {
            throw (new Exception("Extractor not instantiated."));
        }
        return (m_zExtractor);
    }

    /************************************************************
     * This polls the database for requests to be processed. If no requests are available, the
     * thread will wait for a period of time. Each request found is prepared and
     * submitted for translation.
     * @throws Exception 
     */
    private void start() throws Exception
    {
        m_zETSLogger.trace("Extractor.start()", 0);
        // Re-login monitoring starts here, only outside translator mode; the loop below checks
        // SessionManager.getReLoginReq on each pass.
        m_zSessionManager.startReLogin();
        // The client info object exists only after start() runs; ping reuses and refreshes it.
        m_zDispClientInfo = new DispatcherClientInfo(this, ETSInit.getETSProperties());

        // The loop ends only when cleanUp, run from the shutdown hook or an SCM event, sets
        // m_qCleanedUp; each pass handles at most one request.
        while (m_qCleanedUp == false)
        {
            try
            {
                // Get the next request whose state is INITIAL. If none, then wait.
                ModelObject request = getNext();                
                // getNext returns null both when paused and when no filtered INITIAL request
                // exists; both cases sleep one poll interval.
                if (request != null)
                {
                    String scTaskId = getTaskId(request);
                    // The task id is recorded as processing; outside translator mode, cleanUp
                    // saves these ids through saveProcessingTasks.
                    TranslationRequest.setProcessingTasks(scTaskId);
                    processRequest(request, scTaskId);
                }
                else
                {
                    try
                    {
                        m_zETSLogger.debugHigh(m_zRegistry.getString("Extractor.waitingForRequests"));
                        // The sleep happens only when idle, so a backlog of requests is drained
                        // with no delay between them; an interrupt just ends the sleep early.
                        Thread.sleep(m_iPollInterval);
                    }
                    catch (InterruptedException iEx)
                    {
                    }
                }
            }
            catch (UpdateRequestException e)
            {  
            }

            // These maintenance calls run after every pass, whether or not a request was
            // processed, and also after an UpdateRequestException, which is swallowed so that
            // losing a claim does not stop the loop.
            if (m_zReqStatesTask != null)
                m_zReqStatesTask.changeState();

            if (m_zReqCleanUpSucc != null)
                m_zReqCleanUpSucc.cleanTasks();
            if (m_zReqCleanUpUnSucc != null)
                m_zReqCleanUpUnSucc.cleanTasks();

            if (SessionManager.getReLoginReq())
            {
                // Order matters: the scheduler and loader threads are stopped, the session is
                // re-established, and then both are started again.
                m_zScheduler.clearSchedulerThreads();
                m_zLoader.clearLoaderThreads();

                m_zSessionManager.reLogin();

                m_zScheduler.startSchedulerThreads();
                m_zLoader.startLoaderThreads();
            }
        }
    }

    /**
     * Runs one request from validation through task preparation to queueing or file output; every
     * failure is caught and logged at the end, so in non-translator mode this method only throws
     * if failure handling itself throws.
     */
    private void processRequest( ModelObject request, String scTaskId) throws Exception
    {
        // Counts extractions in flight for ping; the finally block decrements it on every path.
        m_iNumOfExtractions++;
        // A per-task logger keyed by the task id; the finally block removes it by the same name so
        // loggers do not build up.
        ITaskLogger zTaskLogger = LoggerFactoryUtil.getFirstTaskLogger( LoggerFactoryUtil.getCategory(), scTaskId, scTaskId + LoggerFactoryUtil.getLogFileSuffix(), scTaskId + LoggerFactoryUtil.getLoggerNameSuffix());

        try
        {
            String scBeginMsg = m_zRegistry.getString("Extractor.beginExtract") + " " + scTaskId;
            m_zETSLogger.info(scBeginMsg);
            zTaskLogger.info(scBeginMsg);

            // Refresh the latest cached copies of the primary and secondary objects.
            TranslationRequest.refreshPriAndSecObjs(request);

            zTaskLogger.info(m_zRegistry.getString("Extractor.validate"));

            // Validation fails for duplicate requests.
            if (!validateRequest(request, zTaskLogger))
            {
                // A failed validation means the request was a duplicate and is already marked
                // DUPLICATE, so it is only logged here.
                String scMsg = m_zRegistry.getString("Extractor.validationFailed");
                m_zETSLogger.info(scMsg);
                zTaskLogger.info(scMsg);
            }
            else
            {
                // Where the files for this task are.
                String scStagingLoc = StagingLocation.getStagingLoc(scTaskId);

                // The name of the current translator
                String scProvider = request.getPropertyObject("providerName").getStringValue();
                // The provider and service pair selects the preparer and fills in the task's
                // provider and service if the preparer left them null.
                String scService = request.getPropertyObject("serviceName").getStringValue();
                
                // Get the proper task preparer using the translator name,
                // instantiate it, and initialize it with the request.
                ITaskPrep zTaskPrep = getTaskPrep(scProvider, scService, zTaskLogger);

                // init must come before prepareTask, as ITaskPrep requires; a new preparer is
                // built for every request.
                zTaskPrep.init(request, scStagingLoc, zTaskLogger);

                // log the task preparer's class that is being started
                String scTaskPrepMsg = " " + scProvider + " " + scService + " " + zTaskPrep.toString();
                zTaskLogger.info("------------------------------------------------------------");
                zTaskLogger.info(m_zRegistry.getString("Extractor.startTaskPrep") + scTaskPrepMsg);

                // Let the preperator execute and create a translation task
                TranslationTask zTask = zTaskPrep.prepareTask();
                // A null task is treated as an error, reaching the catch block and the request
                // failure handling.
                if (zTask == null)
                    throw (new Exception(m_zRegistry.getString("Extractor.prepReturnedNull")));

                // log the task preparer's class that is being completed
                zTaskLogger.info(m_zRegistry.getString("Extractor.endTaskPrep") + scTaskPrepMsg);
                zTaskLogger.info("------------------------------------------------------------");

                // A task with translation data is queued; a task without it leads to either the
                // superseded path or the empty-task cleanup below.
                if (zTask.getTranslationDataCount() > 0)
                {
                    // Set TSTK taskID to DC taskID
                    zTask.setId(scTaskId);
                    
                    // Request priorities map to task priorities as HIGH 2, MED 1, LO 0 and NONE
                    // -1; any other value, for example 7, is logged and becomes 0.
                    int etsPriority = request.getPropertyObject("priority").getIntValue();

                    // Map the DC priority to the TSTK task priority
                    if (etsPriority == TranslationRequest.SCHED_PRIORITY_HIGH)
                    {
                        zTask.setPriority(2);
                    }
                    else if (etsPriority == TranslationRequest.SCHED_PRIORITY_MED)
                    {
                        zTask.setPriority(1);
                    }
                    else if (etsPriority == TranslationRequest.SCHED_PRIORITY_LO)
                    {
                        zTask.setPriority(0);
                    }
                    else if (etsPriority == TranslationRequest.SCHED_PRIORITY_NONE)
                    {
                        zTask.setPriority(-1);
                    } else {
                        zTaskLogger.debug("DC priority " + etsPriority + ", setting TSTK Task priority low");
                        zTask.setPriority(0);
                    }
                        
                    // A start time is optional; when it is set and the interval is positive, an
                    // end time is required. For example, interval 60 with a null endTime throws
                    // and fails the request.
                    Calendar zStartTime = request.getPropertyObject("startTime").getCalendarValue();
                    if (zStartTime != null)
                    {
                        zTask.setStarttime(TranslationRequest.getTime(zStartTime));
                        int iInterval = request.getPropertyObject("interval").getIntValue();
                        if (iInterval > 0)
                        {
                            zTask.setInterval(iInterval);
                            Calendar zEndTime = request.getPropertyObject("endTime").getCalendarValue();
                            if (zEndTime != null)
                                zTask.setEndtime(TranslationRequest.getTime(zEndTime));
                            else
                                throw new Exception(" Interval is set to " + iInterval + " End time cannot be set to null.");
                        }
                    }

                    // Values the preparer already set on the task are kept; only null ones take
                    // the request's provider or service.
                    if (zTask.getProvider() == null)
                        zTask.setProvider(scProvider);
                    if (zTask.getService() == null)
                        zTask.setService(scService);

                    zTask.setContext(TranslationTaskContextType.TRANSLATION);
                    zTask.setSrcdir(scStagingLoc);

                    // User
                    User taskUser = new User();
                    // The owner is reloaded with user_id; the user id becomes the task user name
                    // and the person's PA9 property becomes the email.
                    com.teamcenter.soa.client.model.strong.User user = (com.teamcenter.soa.client.model.strong.User) request.getPropertyObject("owning_user").getModelObjectValue();
                    user = (com.teamcenter.soa.client.model.strong.User) SoaHelper.getProperties(user, "user_id");
                    taskUser.setName(user.get_user_id());
                    Person zPer = (Person) SoaHelper.getProperties(user.get_person(), "PA9");
                    taskUser.setEmail(zPer.get_PA9());
                    zTask.setUser(taskUser);

                    zTaskLogger.info(m_zRegistry.getString("Extractor.staged") + " " + scStagingLoc);

                    // Outside translator mode the task goes to the scheduler queue; in translator
                    // mode it is written locally for the surrounding process to pick up.
                    if( !ETSInit.inTranslatorMode())
                    {
                        // Set the task into the queue for the given translator
                        m_zScheduler.submit(request, zTask, zTaskLogger);
                    }
                    else
                    {
                        // Write the task XML file
                        Scheduler.getTransTaskManager().writeTaskXmlFile( zTask, zTaskLogger);

                        // Store the TaskXml
                        TranslationTaskUtil zTaskUtil = TranslationTaskUtil.instance();
                        // The task is stored with the task utility before its root translation
                        // data is looked up.
                        zTaskUtil.putTask( zTask);
                        TranslationData zRootTransData = zTaskUtil.getRootTranslationData( zTask);

                        // Create a properties file in the staging location naming the main file
                         Properties zProp = new Properties();
                        // MainFile is written only when root data exists; otherwise the properties
                        // file is still written, with no entries.
                        if( zRootTransData != null)
                            zProp.put( "MainFile", zRootTransData.getTranslationSrcInfo().getFilename());

                        // Extractor_Output.prop lands in the task's staging directory; the finally
                        // block closes the stream even if store fails.
                        FileOutputStream zPropFileOutStr = new FileOutputStream( scStagingLoc + File.separatorChar + "Extractor_Output.prop");
                        try
                        {
                            zProp.store( zPropFileOutStr, "Extractor input file.");
                        }
                        finally
                        {
                            zPropFileOutStr.close();
                        }
                    }                        

                    zTaskLogger.info(m_zRegistry.getString("Extractor.endExtract"));
                }
                else
                {
                    // With no translation data, a superseded request spawns successor requests,
                    // and anything else is a no-translation request.
                    if (zTaskPrep.isSuperseded())
                    {
                        if (ETSInit.inTranslatorMode())
                            throw new Exception("Superseded state is not supported in Translator mode");

                        // The states move PREPARING to SUPERSEDING, then SUPERSEDED only after the
                        // successors exist and staging is removed; a successor failure is logged
                        // and rethrown to the outer catch.
                        TranslationRequest.updateTransRqstState( request, "PREPARING", "SUPERSEDING", zTaskLogger);
                        try
                        {
                            zTaskLogger.debug("runCreateSuccessorTranslationRequests() processing begin");
                            zTaskPrep.createSuccessorTranslationRequests();
                            zTaskLogger.debug("runCreateSuccessorTranslationRequests() processing complete");
                        }
                        catch (Exception zEx)
                        {
                            zTaskLogger.error(m_zRegistry.getString("Extractor.createSuccessorTransRqstsFailed"));
                            throw zEx;
                        }
                        zTaskLogger.info(m_zRegistry.getString("Extractor.cleanupSupersededTask"));
                        StagingLocation.remove(scTaskId);
                        TranslationRequest.updateTransRqstState( request, "SUPERSEDING", "SUPERSEDED", zTaskLogger);
                    }
                    else
                    {
                        // An empty task's staging directory is removed before the state change.
                        zTaskLogger.info(m_zRegistry.getString("Extractor.cleanupEmptyTask"));
                        StagingLocation.remove(scTaskId);

                        if( ETSInit.inTranslatorMode())
                        {
                            // In translator mode the request moves from TRANSLATING, not
                            // PREPARING, and the exception that follows tells the extract() caller
                            // that nothing was translated.
                            TranslationRequest.updateTransRqstState( request, "TRANSLATING", "NO_TRANS", zTaskLogger);
                            throw new Exception( "NO_TRANS state - No further translation required.");
                        }

                        TranslationRequest.updateTransRqstState( request, "PREPARING", "NO_TRANS", zTaskLogger);
                        
                    }
                    zTaskLogger.info(m_zRegistry.getString("Extractor.endExtract"));
                }
            }
        }
        catch (Throwable e)
        {
            // Any Throwable is logged to the task log; outside translator mode failure handling
            // absorbs it so the polling loop continues, while in translator mode it is rethrown
            // wrapped to the extract() caller.
            zTaskLogger.error( e.getLocalizedMessage(), e);

            if( !ETSInit.inTranslatorMode())
                TranslationRequest.handleRequestFailure( e, request, scTaskId, zTaskLogger, null);
            else
                throw new Exception(e);
        }
        finally
        {
            m_iNumOfExtractions--;
            // Removes the per-task logger by the same name used when it was created above.
            LoggerFactoryUtil.remove(scTaskId + LoggerFactoryUtil.getLoggerNameSuffix());
        }
    }
    

    /**
     * The translator-mode entry point: it finds the request by task id and processes it; being
     * synchronized, calls on one extractor run one at a time.
     */
    public synchronized void extract( String scTaskId) throws Exception
    {
        m_zETSLogger.info( "Start Extraction of: " + scTaskId);
        processRequest( TranslationRequest.find( scTaskId, false), scTaskId);
        m_zETSLogger.info( "End Extraction of: " + scTaskId);
    }

    
    /** Validates the request. A duplicate request is marked DUPLICATE
     * and is not valid.
     * 
     * @param request
     * @param zTaskLogger
     * @throws Exception
     * @return true if the request is valid
     */
    private boolean validateRequest(ModelObject request, ITaskLogger zTaskLogger) throws Exception
    {
        boolean result = true;

        // Duplicates are checked only when enabled for this provider and service and outside
        // translator mode; short-circuiting means isDuplicate is queried only when both hold.
        if ( getCheckDup( request) && !ETSInit.inTranslatorMode() && TranslationRequest.isDuplicate( request, m_ascInProcessStates))
        {
            zTaskLogger.info(m_zRegistry.getString("Extractor.duplicateRequest"));
            // The duplicate is moved from PREPARING to DUPLICATE, so processRequest only needs to
            // log it.
            TranslationRequest.updateTransRqstState( request, "PREPARING", "DUPLICATE", zTaskLogger);
            result = false;
        }

        return result;
    }

    /**
     * Get whether or not to check for duplicate requests
     * Default is true
     * 
     * @param request
     * @return
     */
    private boolean getCheckDup(ModelObject request) throws Exception
    {
        String scProvider = request.getPropertyObject("providerName").getStringValue();
        String scService = request.getPropertyObject("serviceName").getStringValue();
        // Per-translator override; for example, Translator.P.S.Duplicate=false turns checking off
        // for provider P and service S only.
        String scDupProperty = ETSInit.getETSProperties().getProperty("Translator." + scProvider + '.' + scService + ".Duplicate");

        if (scDupProperty != null && scDupProperty.length() > 0)
        {
            // Boolean.valueOf yields true only for "true" in any letter case, so any other
            // non-empty value disables checking; an absent or empty property falls back to
            // m_qCheckDup.
            return Boolean.valueOf(scDupProperty);
        }
        return m_qCheckDup;
    }

    /****************************************************************
     * This returns the ITaskPrep instance that corresponds to the request's translator..
     * @param scTranslator
     * @return
     * @throws Exception
     */
    private ITaskPrep getTaskPrep( String scProvider, String scTranslator, ITaskLogger zTaskLogger) throws Exception
    {
        String scClassName = null;
        // The key is "provider.service", used both for the property names and for the static class
        // cache shared by every instance.
        String scKey = scProvider + '.' + scTranslator; 
        Class zClass = prepClasses.get( scKey);

        if (zClass == null)
        {
            try
            {
                // Get the class name of the task preparer from the properties file.
                // If none, fall back to the TranslatorMode property; outside translator
                // mode that maps to the DefaultTaskPrep.
                scClassName = ETSInit.getETSProperties().getProperty("Translator." + scKey + ".Prepare");
                // Translator.key.Prepare takes precedence; if it is absent,
                // TranslatorMode.key.Prepare is used in translator mode, and its mere presence
                // selects DefaultTaskPrep outside it.
                if (scClassName == null)
                {
                    scClassName = ETSInit.getETSProperties().getProperty( "TranslatorMode." + scKey + ".Prepare");
                    if( scClassName != null && !ETSInit.inTranslatorMode())
                        scClassName = DefaultTaskPrep.class.getName();

                    // With neither property set, the lookup raises ClassNotFoundException,
                    // reported below with a null class name.
                    if (scClassName == null)
                        throw (new ClassNotFoundException("Property Translator." + scKey + ".Prepare" + " or " + "TranslatorMode." + scKey + ".Prepare" + " not available."));
                }
                zClass = Class.forName(scClassName);
                zTaskLogger.debug( scKey + " " + zClass);
                // Only a successfully loaded class is cached, so a missing mapping is looked up
                // again for every request.
                prepClasses.put( scKey, zClass);
            }
            catch (ClassNotFoundException zEx)
            {
                // A missing property or an unloadable class is logged and rethrown as a plain
                // Exception with a message.
                String scMsg = m_zRegistry.getString("Extractor.noClassProviderAndService") + " " + scProvider + " " + scTranslator+ " (" + scClassName + ")";
                m_zETSLogger.error(scMsg, zEx);
                throw (new Exception(scMsg));
            }
            catch (Exception zEx1)
            {
                // Any other exception is logged with the same provider, service and class detail,
                // then rethrown unchanged.
                String scMsg = m_zRegistry.getString("Extractor.mapErrProviderAndService") + " " + scProvider + " " + scTranslator+ " (" + scClassName + ")";
                m_zETSLogger.error(scMsg, zEx1);
                throw (zEx1);
            }
        }
        // A fresh instance comes from the cached class on each call, which needs an accessible
        // no-argument constructor; the cast to ITaskPrep fails if the class does not implement it.
        return ((ITaskPrep) zClass.newInstance());
    }

    /*********************************************************************
     * This returns the next INITIAL request and moves it to the PREPARING state.
     * If this extractor is paused (stopped), then null is returned. 
     * @return
     * @throws Exception 
     */
    private ModelObject getNext() throws Exception
    {
        // While paused, nothing is fetched, so start() sleeps one poll interval and tries again.
        if (!m_qPause)
        {
            ModelObject zRequest = TranslationRequest.getFilteredRequest( "INITIAL", m_zFilters);
            if (zRequest != null)
            {
                ITaskLogger zTaskLogger = LoggerFactoryUtil.getDefaultTaskLogger();
                // The state change from INITIAL to PREPARING claims the request; if it fails, the
                // request is treated as already taken and start() ignores the exception.
                if (TranslationRequest.updateTransRqstState( zRequest, "INITIAL", "PREPARING", zTaskLogger))
                    return zRequest;
                
                throw (new UpdateRequestException("Request is already updated"));
            }
        }
        return ( null);
    }

    /** 
     * Gets the task id of the request. If the request has none, a new
     * unique task id is created and stamped on the request.
     */
    private String getTaskId(ModelObject zRequest) throws Exception
    {
        // get the task ID if it exists
        String scTaskId = zRequest.getPropertyObject("taskID").getStringValue();

        // if no task ID, set a new one
        if (scTaskId == null || scTaskId.length() == 0)
        {
            // A new GUID is stamped on the request, so later lookups by task id, as in extract(),
            // find it.
            scTaskId = FileServerUtil.createGuId();
            TranslationRequest.setTaskId( zRequest, scTaskId);
        }
        return scTaskId;
    }

    /**
     * Signals a failed claim in getNext; start() catches and ignores it.
     */
    private class UpdateRequestException extends Exception
    {
        public UpdateRequestException( String message)
        {
            super(message);
        }
    }

        /*********************************************************************
         * Pause/resume polling for requests to process.
         * If we are paused we're not extracting.
         * @param qPaused
         */
    public void pause( boolean qPaused)
    {
        // The flag is static and volatile, so the change takes effect on the next getNext call in
        // the polling thread.
        m_qPause = qPaused;
        m_zETSLogger.info("DispatcherClient Pause status: " + m_qPause);
    }

    /*********************************************************************
     * Returns the status of the dispatcher client
     * @return
     */
    public DispatcherClientInfo ping()
    {
        try
        {
            // Refreshes the shared info object with the current extraction count, loader thread
            // count, pause flag, history and scheduler info; an error is logged and the previous
            // contents are returned.
            m_zDispClientInfo.init( m_iNumOfExtractions, m_zLoader.getNumLoaderThreads(), m_qPause,
                                    TranslationRequest.getOverallHistoryInfo(), Scheduler.getTransTaskManager().getSchedulerInfo());
        }
        catch (Exception zEx)
        {
            m_zETSLogger.error("Exception during ping.", zEx);
        }
        return m_zDispClientInfo;
    }

    /*******************************************************************************************
     * Cleans up the Dispatcher Client System. (Scheduler, Loader, and other Threads). 
     */
    public void cleanUp()
    {
        try
        {
            // Returns at once when cleanup has already started, so later calls from the hook or
            // SCM events do nothing.
            if( m_qCleanedUp == true)
                return;

            m_zETSLogger.info(m_zRegistry.getString("Extractor.serviceStopped"));

            // The flag is set before the teardown steps, so the start() loop and the
            // translator-mode wait both exit.
            m_qCleanedUp = true;

            if( m_zSessionManager != null)
            {
                m_zSessionManager.cleanUp();
            }

            // Translator mode records -1 in the cache file, matching the 0 written at startup;
            // otherwise the processing task ids are saved.
            if( ETSInit.inTranslatorMode())
                CacheDirManager.getCacheDirManager().writeTransCacheFile( -1);
                            else
                TranslationRequest.saveProcessingTasks();

            if( m_zScheduler != null)
            {
                m_zScheduler.cleanUp();
            }

            if( m_zReqStatesTask != null)
                m_zReqStatesTask.cleanUp();

            if (m_zReqCleanUpSucc != null)
                m_zReqCleanUpSucc.cleanUp();
            if (m_zReqCleanUpUnSucc != null)
                m_zReqCleanUpUnSucc.cleanUp();
        }
        catch (Exception zEx)
        {
            m_zETSLogger.error("CleanUp Exception.", zEx);
        }
    }

    /**
     * Registered as the JVM shutdown hook so that cleanUp runs on exit.
     */
    private class ShutdownThread extends Thread
    {
        public void run()
        {
            cleanUp();
        }
    }

    /*********************************************************
     * Callback method for SCM events. On the exit event the
     * Dispatcher Client System is stopped.
     */
    public void handleSCMEvent(SCMEvent zEvent)
    {
        // Only events with ID 1 trigger cleanUp; all other events are ignored.
        if (zEvent.getID() == 1)
            cleanUp();
    }
}
