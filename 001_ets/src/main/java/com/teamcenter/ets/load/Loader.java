package com.teamcenter.ets.load;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.IServiceConstants;
import com.teamcenter.ets.SessionManager;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.ets.util.StagingLocation;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.process.IDBHelper;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements the loader that commits translated data
 * to Teamcenter.  Each translator that wants to commit data to
 * Teamcenter must provide a class that implements the IDatabaseOperation
 * interface, and pass it in as a property.  If no class is configured,
 * the Loader will not perform any DB operations.
 * <br/><br/>
 * Once the Loader commits data, it marks the translation request as having been
 * completed successfully.
 * <br/><br/>
 * Custom implementations can implement an IDatabaseOperation class in order to
 * handle creating and putting visFiles into the database in a custom way
 * (see the DefaultDatabaseOperation class for basic implementation details).
 */
public class Loader implements IServiceConstants, IDBHelper 
{
    /**
     * Resource registry
     */
    private Registry		m_zRegistry;
	/**
	 * This counts only loads in progress. Threads waiting for relogin are not included.
	 */
	private AtomicInteger	m_iLoaderThreadCount = new AtomicInteger();
	private Object			m_zMutexObject = new Object();
    private IProcessLogger	m_zETSLogger = LoggerFactoryUtil.getDefaultProcessLogger();
    private static Loader   m_zLoader;

    /**
     * Default constructor.
     *
     * @throws Exception Thrown when the registry could not be found.
     */
    public Loader() throws Exception
    {
        m_zRegistry = Registry.getRegistry( "com.teamcenter.ets.ets" );
        m_zETSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
        // Each construction replaces the shared instance, so getLoader() returns the most recently
        // constructed Loader.
        m_zLoader = this;
    }

    /**
     * Retrieves a singleton instance of the Loader class.
     * 
     * @return The loader object.
     * 
     * @throws Exception Thrown if the loader was not previously instantiated.
     */
    public static Loader getLoader ()
        throws Exception
    {
        // Fails until a Loader has been constructed at least once.
        if ( m_zLoader == null )
        {
            throw new Exception ( "Loader not instantiated." );
        }
        return ( m_zLoader );
    }
    
    /**
     * Method which creates and relates information in the database.
     * Does nothing when running in translator mode.
     * 
     * @param zTask The task that is being processed for load.
     */
    public void createAndRelateInDB (
        TranslationTask zTask)
    {
        if (!ETSInit.inTranslatorMode()) {
            if (SessionManager.getReLoginReq()) {
                m_zETSLogger.trace("Wait 10 mts for relogin. Loader InProcess Count  " + m_iLoaderThreadCount,0);
                try {
                    synchronized (m_zMutexObject) {
                        // A single timed wait of 1000 * 60 * 10 = 600000 ms (10 minutes). It ends
                        // early when startLoaderThreads() calls notifyAll(). After a notify, a
                        // timeout or a swallowed interrupt the load goes ahead, whether or not the
                        // relogin has finished.
                        m_zMutexObject.wait(1000 * 60 * 10);
                    }
                } catch (InterruptedException iex) {
                }
            }
            // The count rises only after the relogin wait, so threads still waiting are not seen
            // by clearLoaderThreads() or getNumLoaderThreads(). The finally block below decrements
            // it.
            m_iLoaderThreadCount.incrementAndGet();

            String 			scTaskId = zTask.getId();
            String 			scMailMsg;
            ModelObject 	request = null;
            ITaskLogger		zTaskLogger = LoggerFactoryUtil.getTaskLogger(scTaskId + LoggerFactoryUtil.getLoggerNameSuffix());

            try
            {
                //refresh the request object
                request = TranslationRequest.getReqObj(scTaskId);
                
                //see if the request has already been completed
                boolean qIsTeminal = TranslationRequest.isInTerminalState(request);
                
                //get information about what should be moved to Teamcenter as logs
                String scResultDir = StagingLocation.getResultPath(scTaskId);
                String scProvider  = request.getPropertyObject("providerName").getStringValue();
                String scTranslator = request.getPropertyObject("serviceName").getStringValue();
                String scKey = scProvider + '.' + scTranslator;
                String scLogFile = ETSInit.getETSProperties().getProperty("Translator." + scKey + ".Log");
                if (scLogFile == null) {
                    // The translator-mode key is a fallback in every mode here, unlike the Load
                    // lookup. The "" default keeps the tokenizer input non-null.
                    scLogFile = ETSInit.getETSProperties().getProperty("TranslatorMode." + scKey + ".Log", "");
                }
                String scLogsForComplete = ETSInit.getETSProperties().getProperty("Translator." + scKey + ".LogsForComplete"); 
                // Only a case-insensitive "true" enables logs on non-terminal requests.
                boolean qLogsForComplete = (scLogsForComplete == null) ? false : scLogsForComplete.equalsIgnoreCase("true");

                //commit logs to Teamcenter, if any are requested
                if (qIsTeminal || qLogsForComplete)	{
                    StringTokenizer zLogTok = new StringTokenizer(scLogFile, ",");
                    // With no configured names, one default log is used, named
                    // provider_service.log. For example, provider "P" and service "S" give
                    // "P_S.log", attached as LOG_FILE0.
                    if (zLogTok.countTokens() == 0) {
                        manageLogs(request, scResultDir, scProvider + '_' + scTranslator + ".log", 0, zTaskLogger);
                    } else {
                        int i = 0;
                        while (zLogTok.hasMoreTokens()) {
                            // Names are split on commas and are not trimmed. For example,
                            // "a.log,b.log" attaches LOG_FILE0 and LOG_FILE1.
                            manageLogs(request, scResultDir, zLogTok.nextToken(), i++, zTaskLogger);
                        }
                    }
                }
                
                //put the results into Teamcenter
                request = loadToDB(zTask, zTaskLogger);
                
                //update task status
                if (!qIsTeminal) {
                    TranslationRequest.updateTransRqstState(request, "LOADING", "COMPLETE", zTaskLogger);
                }

                // The cached request string is removed only on the success path.
                TranslationRequest.removeReqObjString(scTaskId);
                m_zETSLogger.info(m_zRegistry.getString("Loader.endLoad") + ' ' + scTaskId);
                zTaskLogger.info(m_zRegistry.getString("Loader.endLoad"));            
            }
            catch (Throwable zEx)
            {
                // Catching Throwable sends every error, including the soft-failure exception from
                // loadToDB, through handleRequestFailure. Here request is null if getReqObj()
                // itself failed.
                scMailMsg = "Error returned by the Loader...\n" + zEx.getMessage();
                TranslationRequest.handleRequestFailure(zEx, request, scTaskId, zTaskLogger, scMailMsg);
            }
            finally
            {
                m_iLoaderThreadCount.decrementAndGet();
            }
        }
    }  
    
    /**
     * This method calls the database operation class to insert the dataset 
     * into the database.
     * 
     * @param zTask The task that contains the index of what needs to be stored in Teamcenter.
     * @param zTaskLogger The task logger to log messages when processing this request.
     * 
     * @return The request object after the load has completed.
     * 
     * @throws Exception Thrown if an error occurs in loading.
     */
    public ModelObject loadToDB (
        TranslationTask  zTask,
        ITaskLogger      zTaskLogger
        ) 
    		throws Exception
    {
        //log information
        String scTaskId = zTask.getId();

        String beginMsg = m_zRegistry.getString("Loader.beginLoad") + ' ' + scTaskId;
        m_zETSLogger.info(beginMsg);
        zTaskLogger.info(beginMsg);

        // refresh the request object
        ModelObject request = TranslationRequest.getReqObj(scTaskId);
        TranslationRequest.refreshPriAndSecObjs(request);

        //get result directory and provider/translator information
        String scResultDir = StagingLocation.getResultPath(scTaskId);
	    String scProvider  = request.getPropertyObject("providerName").getStringValue();
        String scTranslator = request.getPropertyObject("serviceName").getStringValue();
        
		//retrieve the database operations class/translator, if it's defined in the translator's properties
		String scKey = scProvider + '.' + scTranslator;
		String scDBClassName = ETSInit.getETSProperties().getProperty("Translator." + scKey + ".Load");
        
        //if there is no class name for loading assigned in the translator's properties and we are running
        //in translator mode, use the translator mode property instead
		if (ETSInit.inTranslatorMode() && scDBClassName == null) {
			scDBClassName = ETSInit.getETSProperties().getProperty("TranslatorMode." + scKey + ".Load");
		}

        //real work
        if (scDBClassName != null && scDBClassName.length() > 0) {
            //setup a log message for later use
            IDatabaseOperation zDbOp = null;
            String scDbOpMsg = ' ' + scProvider + ' ' + scTranslator + " (" + scDBClassName + ')';

            //retrieve the instance if it's configured, throw an error if it cannot be loaded
            try {
                // The class needs a public no-argument constructor and must implement
                // IDatabaseOperation. A ClassCastException falls into the generic catch, which
                // logs and rethrows it. A missing class is rethrown without being logged here.
                zDbOp = (IDatabaseOperation)Class.forName(scDBClassName).newInstance();
            } catch (ClassNotFoundException cnfe) {
                throw new Exception(m_zRegistry.getString("Loader.noClassProviderAndService") + scDbOpMsg);
            } catch (Exception zEx) {
                String scMsg = m_zRegistry.getString("Loader.mapErrProviderAndService") + scDbOpMsg;
                zTaskLogger.error(scMsg, zEx);
                throw zEx;
            }

            //initialize the database operation
            zDbOp.init(request, zTask, scResultDir, zTaskLogger);

            //process the task elements
    		zTaskLogger.info("------------------------------------------------------------");
    		zTaskLogger.info(m_zRegistry.getString("Loader.startDBOperation") + scDbOpMsg);
    		zTaskLogger.debug("Results directory: " + scResultDir);
    		// Phases run in a fixed order after init(). An exception in one skips the later phases
    		// and the soft-failure check.
    		zDbOp.processTaskPre();
    		zDbOp.processTask();
    		zDbOp.processTaskPost();

    		//if we encountered a soft failure, mark the job as a failure
            if (zDbOp.softFailureEncountered()) {
                throw new Exception(m_zRegistry.getString("Loader.softFail"));
            }

    		zTaskLogger.info(m_zRegistry.getString("Loader.endDBOperation") + scDbOpMsg);
    		zTaskLogger.info("------------------------------------------------------------");
        } else {
            //we had no Load class for this translator...let the user know.
    		zTaskLogger.debug("No DataBaseOperation class for " + scProvider + ' ' + scTranslator);
        }
        
        return request;
    }
    
    /**
     * Manage any log files located in the staging area.  This will put the logs into the default
     * task log location.
     *
     * @param zRequest The request to which to add the log.
     * @param scResultDir Directory containing the result files for this database operation.
     * @param scLogFile Name of the log file to handle.
     * @param iIndex Index used to append to "LOG_FILE" to attach the log the request.
     * @param zTaskLogger The handler for the logging operations.
     */
    private void manageLogs (
        ModelObject  zRequest,
        String       scResultDir,
        String       scLogFile,
        int          iIndex,
        ITaskLogger  zTaskLogger
        ) 
        throws Exception
    {
        if (scLogFile.length() > 0)
        {
            //load the log file, if it exists, copying it to the temporary task log so it will
            //be available as a task log, and attach it to the request
            scLogFile = scResultDir + File.separatorChar + scLogFile;
            File zLogFile = new File(scLogFile);
            if (zLogFile.exists()) {
                zTaskLogger.debug("Copying log file " + scLogFile + " to the task log location and attaching to the request.");
                zTaskLogger.putAuxiliaryFile(zLogFile);
                // The index is kept even when an earlier file is missing, so LOG_FILE1 can exist
                // without LOG_FILE0.
                TranslationRequest.setDataFile(zRequest, "LOG_FILE" + iIndex, scLogFile);
            }
        }
    }
    
    /**
     * Waits for the loader threads to finish.  It checks the count every
     * 0.5 second for a maximum of 3 minutes, then returns.
     */
    public void clearLoaderThreads ()
    {
        m_zETSLogger.trace("Start of clearLoaderThreads. Loader InProcess Count " + m_iLoaderThreadCount,0);
        // check 360 times every 0.5 seconds, for a maximum of 3 minutes
        for (int iCount = 0; m_iLoaderThreadCount.get() > 0 && iCount < 360; iCount++)    {
            try    {
                Thread.sleep(500);
            } catch (InterruptedException iex) {
            }
        }
        m_zETSLogger.trace("End of clearLoaderThreads. Loader InProcess Count " + m_iLoaderThreadCount,0);
    }

    /**
     * Return the number of running Loader threads.
     * 
     * @return The number of inprocess loader threads that are currently running.
     */
    public int getNumLoaderThreads ()
    {
        return ( m_iLoaderThreadCount.get() );
    }
    
    /**
     * Wakes up all loader threads waiting for a relogin.
     */
    public void startLoaderThreads()
	{
		// notifyAll() requires holding the monitor. It releases every thread parked in the relogin
		// wait at once.
		synchronized (m_zMutexObject) {
			m_zMutexObject.notifyAll();
		}
	}
}
