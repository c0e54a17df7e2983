/*
 * Scheduler hands translation tasks to a shared TranslationTaskManager and turns the manager's
 * event callbacks into state changes on the matching translation request. The constructor builds
 * that static manager and, outside translator mode, picks the timeout state and resubmits tasks
 * left processing. submit links task id to request uid, submits the task and moves the request
 * from PREPARING to SCHEDULED. onReport counts in-flight callbacks in an atomic counter that
 * clearSchedulerThreads polls; while a re-login is required, callbacks block on a mutex that
 * startSchedulerThreads notifies.
 */
package com.teamcenter.ets.schedule;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.IServiceConstants;
import com.teamcenter.ets.SessionManager;
import com.teamcenter.ets.load.Loader;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.impl.TranslationTaskManager;
import com.teamcenter.translationservice.process.IEventHandler;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.tstk.util.event.TranslationEvent;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Submits requests to the translation task manager and tracks their state.
 */
public class Scheduler implements IServiceConstants, IEventHandler
{
    /**
     * Static, so every Scheduler shares it and each constructor call replaces it;
     * getTransTaskManager and cleanUp see whichever manager was built last.
     */
    private static TranslationTaskManager m_zTransManager;
    /**
     * Number of onReport calls currently past the re-login wait; clearSchedulerThreads waits for
     * it to reach zero.
     */
    private AtomicInteger m_iSchdThreadCount = new AtomicInteger();
    /**
     * Final state handed to handleRequestFailure for the timeout event types 23 and 25.
     */
    private String m_scTimeOutOrTerminal = "TERMINAL";
    /**
     * Monitor that onReport waits on during re-login and that startSchedulerThreads notifies.
     */
    private Object m_zMutexObject     = new Object();
    private Registry    m_zRegistry;
    private IProcessLogger m_zETSLogger    = LoggerFactoryUtil.getDefaultProcessLogger();

    /**
     * Constructor.
     */
    public Scheduler(Loader zLoader) throws Exception
    {
        m_zETSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
        m_zETSLogger.trace("In DC Scheduler constructor.", 0);

        m_zRegistry = Registry.getRegistry("com.teamcenter.ets.ets");

        TranslationTaskManager.setBypassDebugUtil(true);

        if (ETSInit.inTranslatorMode () == true)
        {
           // Translator mode skips the property check and resubmission below, so
           // m_scTimeOutOrTerminal stays TERMINAL.
           m_zTransManager = new TranslationTaskManager(ETSInit.getETSProperties(), 
                                                        ETSInit.getETSHome(), "DC", 
                                                        this, zLoader, false);
        }
        else
        {
            // The default "true" keeps TERMINAL when the property is absent; only "false" in any
            // case switches to TIMEOUT, e.g. "FALSE" gives TIMEOUT while "no" gives TERMINAL.
            String scMarkTimeOutAsTerminal = ETSInit.getETSProperties().getProperty("Service.MarkTimeOutAsTerminal", "true");

            if(scMarkTimeOutAsTerminal != null && scMarkTimeOutAsTerminal.equalsIgnoreCase("false"))
            {
                m_scTimeOutOrTerminal = "TIMEOUT";
            }
            else
            {
                m_zETSLogger.debug("Using TERMINAL State in case of Time Out." );
            }

            m_zTransManager = new TranslationTaskManager(ETSInit.getETSProperties(), 
                                                         ETSInit.getETSHome(), "DC", 
                                                         this, zLoader, true);

            // Handle Running Translation Requests
            TranslationRequest.resubmitProcessingTasks();
        }
    }

    /**
     * Get Translation Task Manager.
     */
    static public TranslationTaskManager getTransTaskManager ()
    {
        // Returns null until a Scheduler has been constructed.
        return m_zTransManager;
    }

    /**
     * Clean up
     */
    synchronized public void cleanUp()
    {
        m_zTransManager.prepareExit();
    }

    /**
     *  Submit request to the translation task manager
     */
    synchronized public void submit(ModelObject zRequest, 
                                    TranslationTask zTransTask, ITaskLogger zTaskLogger) throws Exception
    {

        String scTaskId     = zTransTask.getId();

        zTaskLogger.info(m_zRegistry.getString("Scheduler.beginSchedule") + " " + scTaskId);

        // onReport finds the request through getReqObj(taskId), so this link is stored before the
        // task is handed to the manager.
        TranslationRequest.setReqObjString(scTaskId, zRequest.getUid());

		m_zTransManager.submit(zTransTask, true, zTaskLogger);

        /*
        * Updating Request State 
        */
        TranslationRequest.updateTransRqstState(zRequest, "PREPARING", 
                                                "SCHEDULED", zTaskLogger);
        // Remove Task from map, once submitted
        TranslationRequest.removeProcessingTask(scTaskId);


    }

    public void clearSchedulerThreads()
    {
        m_zETSLogger.trace("Start of clearSchedulerThreads. Scheduler InProcess Count " + m_iSchdThreadCount, 0);

        /*
        *  Wait for threads to complete, at most 360 times 500 ms
        */
        int iCount=0;
        // Bounded wait of at most 360 × 500 ms = 180 seconds; the method returns even if callbacks
        // are still running, and a swallowed interrupt does not shorten the wait.
        while (m_iSchdThreadCount.get() >0 && iCount < 360)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException iex)
            {
            }
            iCount++;
        }

        m_zETSLogger.trace("End of clearSchedulerThreads. Scheduler InProcess Count " + m_iSchdThreadCount, 0);

    }

    public void startSchedulerThreads()
    {
        synchronized (m_zMutexObject)
        {
           // Releases every onReport callback blocked in the re-login wait at once.
           m_zMutexObject.notifyAll();
        }
    }

    /*
     * Event Callback Implementation
     */
    public void onReport (TranslationEvent zEvent, TranslationTask zTask)
    {
        m_zETSLogger.trace("Scheduler:onReport", 0);

        // During re-login the callback blocks for up to 600000 ms (10 minutes) or until notified;
        // the flag is not checked again, and an interrupt also just lets processing continue.
        if(SessionManager.getReLoginReq())
        {
            m_zETSLogger.trace("Wait 10 mts for relogin. Scheduler InProcess Count  " + m_iSchdThreadCount, 0);
            try
            {
               synchronized (m_zMutexObject)
               {
                  m_zMutexObject.wait(600000);
               }
            }
            catch (InterruptedException isEx)
            {
            }
        } 
        // Counted only after the wait, so callbacks still waiting for re-login do not hold up
        // clearSchedulerThreads.
        m_iSchdThreadCount.incrementAndGet();

        int     iType       = zEvent.getType ();
        String  scTaskId    = zEvent.getTaskId();

        ModelObject request = null;

        ITaskLogger zTaskLogger = LoggerFactoryUtil.getTaskLogger(scTaskId+LoggerFactoryUtil.getLoggerNameSuffix());

        String scMailMsg = null;
        // Update Translation Request state accordingly
        try
        {
            // Event types not listed below leave the request unchanged but still pass through the
            // counter.
            switch (iType)
            {
                case 12:
                {
                    // Get Request Object and update status
                    request = TranslationRequest.getReqObj(scTaskId);
                    TranslationRequest.updateTransRqstState(request, null, "TRANSLATING", 
                                                            zTaskLogger);

                    break;
                }
                // Failure events: the request is refreshed to read its current state, and throwing
                // sends it to the catch block with scMailMsg set; requests already in NO_TRANS are
                // skipped.
                case 13:
                case 20:
                case 24:
                case 29:
                {
                    request = TranslationRequest.getReqObj(scTaskId);
                    SoaHelper.refresh(request);
                    request = SoaHelper.getProperties(request, "currentState") ;
                    String scCurrentState = request.getPropertyObject("currentState").getStringValue();
                    //Requests already in state NO_TRANS are not reported as failed.
					if(scCurrentState.compareTo("NO_TRANS") != 0) 
					{
						scMailMsg = "Error returned by the translator...\n";
						throw new Exception(zEvent.getMessage());
					}
                    break;
                }
                case 15:
                {
                    // Get Request Object and update status
                    request = TranslationRequest.getReqObj(scTaskId);
                    // Marks the task as processing; submit removes this mark, and
                    // resubmitProcessingTasks at construction works from these entries.
                    TranslationRequest.setProcessingTasks(scTaskId);
                    TranslationRequest.updateTransRqstState(request, null, "LOADING", 
                                                            zTaskLogger);

                    break;
                }
                case 23:
                case 25:
                {
                    request = TranslationRequest.getReqObj(scTaskId);
                    SoaHelper.refresh(request);
                    request = SoaHelper.getProperties(request, "currentState") ;
                    String scCurrentState = request.getPropertyObject("currentState").getStringValue();
                    //Requests already in state TIMEOUT or NO_TRANS are left as they are.
					if(scCurrentState.compareTo("TIMEOUT") != 0 && scCurrentState.compareTo("NO_TRANS") != 0) 
					{
						// Uses the overload that takes the configured final state, so a timeout
						// ends as TERMINAL or TIMEOUT.
						TranslationRequest.handleRequestFailure(new Exception(zEvent.getMessage()),request, scTaskId, zTaskLogger, "Request execution timed out...\n",m_scTimeOutOrTerminal);
					}
                    break;
                }
            }
        }
        catch (Exception zEx)
        {
            try
            {
                // Looked up again because the exception may come before request was assigned; if
                // this lookup fails, request keeps its earlier value, possibly null.
                request = TranslationRequest.getReqObj(scTaskId);
            }
            catch(Exception e)
            {
                //Ignore
            }
            // scMailMsg is null here unless the failure-event branch set it.
            TranslationRequest.handleRequestFailure(zEx,request, scTaskId, zTaskLogger, scMailMsg);
        }
        finally
        {
            // Decrementing in finally keeps the counter balanced even when handleRequestFailure or
            // a lookup throws.
            m_iSchdThreadCount.decrementAndGet();
        }
    }
}
