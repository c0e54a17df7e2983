package com.teamcenter.ets.request;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.soa.FmsHelper;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.soa.TeamcenterServerProxy;
import com.teamcenter.ets.util.MailUtil;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.ets.util.history.OverallHistoryInfo;
import com.teamcenter.ets.util.history.ParseHistoryLog;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Property;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.soa.exceptions.NotLoadedException;
import com.teamcenter.translationservice.impl.TranslationTaskManager;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This convenience utility class is meant for use by user-written Translators.
 * It provides routines to find, update and translate Translation Requests in
 * the database.
 * 
 */
public class TranslationRequest
{
    /**
     * Current state property name
     */
    public static final String                   STATE                    = "currentState";

    /**
     * Task id property name
     */
    public static final String                   TASK_ID                  = "taskID";

    /**
     *  Owning user property name
     */
    public static final String                   OWNING_USER              = "owning_user";

    /**
     *  provider name property name
     */
    public static final String                   PROVIDER_NAME            = "providerName";        //$NON-NLS-1$

    /**
     *  Translator name property name
     */
    public static final String                   TRANSLATOR_NAME          = "serviceName";         //$NON-NLS-1$

    /**
     *  Primary objects property name
     */
    public static final String                   PRIMARY_OBJS             = "primaryObjects";      //$NON-NLS-1$

    /**
     *  Secondary objects property name
     */
    public static final String                   SECONDARY_OBJS           = "secondaryObjects";    //$NON-NLS-1$

    /**
     * priority property name
     */
    public static final String                   PRIORITY                 = "priority";            //$NON-NLS-1$

     /**
     * Creation date property name
     */
    public static final String                   CREATION_DATE            = "creation_date";       //$NON-NLS-1$

    /**
    * States property name
    */
    public static final String                   STATES                   = "historyStates";       //$NON-NLS-1$

     /**
    * State dates property name
    */
    public static final String                   STATE_DATES              = "historyDates";        //$NON-NLS-1$

     /**
    * Translation argument keys property name
    */
    public static final String                   TRANSLATION_ARGS_KEYS    = "argumentKeys";        //$NON-NLS-1$

     /**
    * Translation argument data property name
    */
    public static final String                   TRANSLATION_ARGS_DATA    = "argumentData";        //$NON-NLS-1$

     /**
    * Translation data file keys property name
    */
    public static final String                   DATA_FILES_KEYS          = "dataFilesKeys";       //$NON-NLS-1$

     /**
    * Translation data files property name
    */
    public static final String                   DATA_FILES               = "dataFiles";           //$NON-NLS-1$

     /**
    * Owning group property name
    */
    public static final String                   OWNING_GROUP             = "owning_group";        //$NON-NLS-1$

     /**
    * Last modified user name
    */
    public static final String                   LAST_MOD_USER            = "last_mod_user";       //$NON-NLS-1$

     /**
    * Last modified date of request.
    */
    public static final String                   LAST_MOD_DATE            = "last_mod_date";       //$NON-NLS-1$

     /**
    * Scheduled Start time of the request property Name
    */
    public static final String                   START_TIME               = "startTime";           //$NON-NLS-1$

     /**
    * Scheduled End time of the request property Name
    */
    public static final String                   END_TIME                 = "endTime";             //$NON-NLS-1$

     /**
    * Type of the translation request
    */
    public static final String                   TYPE                     = "type";                //$NON-NLS-1$

     /**
    *Interval of the translation request
    */
    public static final String                   INTERVAL                 = "interval";            //$NON-NLS-1$

     /**
     * No scheduler priority.
     */
    public static final int                      SCHED_PRIORITY_NONE =        0;    //$NON-NLS-1$

     /**
    * Low scheduler priority
    */
    public static final int                      SCHED_PRIORITY_LO =              1;    //$NON-NLS-1$

     /**
    * Medium scheduler priority
    */
    public static final int                      SCHED_PRIORITY_MED =             2;    //$NON-NLS-1$

     /**
    * High scheduler priority
    */
    public static final int                      SCHED_PRIORITY_HIGH =            3;    //$NON-NLS-1$

     /**
    * Checkin trigger
    */
    public static final String                   TRIGGER_CHECKIN =          "CHECKIN"; //$NON-NLS-1$

     /**
    * On demand trigger
    */
    public static final String                   TRIGGER_ONDEMAND =         "ONDEMAND";//$NON-NLS-1$

     /**
    * Import trigger
    */
    public static final String                   TRIGGER_IMPORT =           "IMPORT";  //$NON-NLS-1$

     /**
    * Translation arguments properties key value separator.
    */
    public static final String                   ETS_TRANSLATION_ARG_NV_SEP = "=";     //$NON-NLS-1$

     /**
    * Internal ETS translation argument name used to specify
    * the type of trigger that scheduled the request to
    * the translator.
    * <P>Possible values -
    * <UL>
    * <LI>TRIGGER_CHECKIN
    * <LI>TRIGGER_ONDEMAND
    * <LI>TRIGGER_IMPORT
    * </UL>
    */
    public static final String                   ETS_TRANSLATION_ARG_NAME_TRIGGER =
                                                                  "ETSTrigger";//$NON-NLS-1$

     /**
    * ETS translation argument name for the update override option.
    * <P>Valid values for the property are 
    * <UL>
    * <LI>ETS_TRANSLATION_ARG_VALUE_TRUE
    * <LI>ETS_TRANSLATION_ARG_VALUE_FALSE
    * </UL>
    */
    public static final String                   ETS_TRANSLATION_ARG_NAME_UPDOVR =
                                                                  "ETSUpdOvr";//$NON-NLS-1$

     /**
    * Internal ETS value for the ETS translation argument to set
    * truth value.
    */
    public static final String                   ETS_TRANSLATION_ARG_VALUE_TRUE =
                                                           "true";   //$NON-NLS-1$

     /**
    * Internal ETS value for the ETS translation argument to set
    * false value.
    */
    public static final String                   ETS_TRANSLATION_ARG_VALUE_FALSE =
                                                           "false";  //$NON-NLS-1$

     /**
    * Minimum value size for translation arg to be successfully processed
    * by ETS.
    */
    public static final int                      ETS_TRANSLATION_ARG_MIN_SIZE = 
                                                                           3;
    /**
     * Error messages and history settings are read from this resource bundle.
     */
    protected static Registry                    registry =                 Registry
                                                                                    .getRegistry("com.teamcenter.ets.ets"); //$NON-NLS-1$
    /**
     * Set on first use by formatHistory from the registry; null before that.
     */
    protected static String                      histLogDelim;

    protected static String                      histDateFormatString;
    /**
     * Success states followed by failure states, as given to setFinalStates; null until that is
     * called.
     */
    protected static String[]                    s_ascFinalStates;
    /**
     * Shared by getTime, so every use must hold its lock because SimpleDateFormat keeps mutable
     * state.
     */
    private static SimpleDateFormat              m_zFormat;
    /**
     * Maps task id to request UID for getReqObj. It is not synchronized.
     */
    private static HashMap<String, String>       s_zRequests =              new HashMap<String, String>(
                                                                                    3);
    /**
     * Task ids in progress, which saveProcessingTasks writes to ProcessingTasks.txt. Duplicates
     * are kept, and remove drops only the first occurrence. It is not synchronized.
     */
    private static ArrayList<String>             m_zProcessingTasks =       new ArrayList<String>(
                                                                                    2);
    /**
     * -1 means Service.StopServiceOnFatalErrors has not been read yet. 0 disables failed-task
     * tracking. A positive value caps how many failed task ids the file may hold.
     */
    private static int                           m_iStopServiceOnFatalIssues = -1;
    /**
     * Resolved once by getFailedTaskIdsFile.
     */
    private static File                          m_zFailedTaskIdsFile =     null;
    private static IProcessLogger                m_zETSLogger =             null;
    /**
     * Created on first need by setHistoryLogger.
     */
    private static IProcessLogger                m_zHistoryLogger = null;
    static
    {
        // Scheduled times keep minute precision; seconds are dropped and the JVM default time zone
        // applies.
        m_zFormat = new SimpleDateFormat(
                                            "MM/dd/yyyy HH:mm"); //$NON-NLS-1$
        m_zETSLogger = LoggerFactoryUtil
                                        .getProcessLogger(LoggerFactoryUtil
                                                                               .getMainLoggerName());

    }

    /**
     * Creates a TranslationRequest in the server with parameters
     * 
     * @param primaryObjs
     *           Translation request primary objects.
     * @param secondaryObjs
     *           Translation request secondary objects.
     * @param providerName
     *           Translation request provider.
     * @param translatorName
     *           Translation request translation service name.
     * @param priority
     *           Translation request scheduling priority used by the scheduler.
     *           <p>
     *           Valid register priorities are -
     *           <ul>
     *           <li>SCHED_PRIORITY_HIGH
     *           <li>SCHED_PRIORITY_MED
     *           <li>SCHED_PRIORITY_LO
     *           </ul>
     * @param zStartTime
     *           The time to start processing the translation request
     * @param interval
     *           Specifies the duration between two consecutive scheduled executions of the task.
     * @param zEndTime
     *           The final schedule execution time of the task.
     * @param type
     *           The type of the translation request.
     * @param translationArgs
     *           Translation request translation arguments.
     * @param dataFiles
     *           A map where the key is the translation request data file key
     *           and the value is the full path of the storage file.
     * @return A new translation request ModelObject
     * @throws Exception
     *            When there are any error processing the request.
     * @see ModelObject
     */
    public static ModelObject create ( ModelObject[] primaryObjs,
                                       ModelObject[] secondaryObjs,
                                       String providerName,
                                       String translatorName,
                                       int priority, Calendar zStartTime,
                                       int interval, Calendar zEndTime,
                                       String type,
                                       Map<String, String> translationArgs,
                                       Map<String, String> dataFiles )
            throws Exception
    {
        // Only values of 1 and above pass, so SCHED_PRIORITY_NONE is rejected. No upper bound is
        // checked here.
        if ( priority < SCHED_PRIORITY_LO )
        {
            throw new Exception ( "Invalid priority" ); //$NON-NLS-1$
        }

        if ( providerName == null )
        {
            throw new Exception ( "Null providerName" ); //$NON-NLS-1$
        }

        // An empty name is refused as well as null.
        if ( providerName.length() < 1 )
        {
            throw new Exception ( "Invalid providerName" ); //$NON-NLS-1$
        }

        if ( translatorName == null )
        {
            throw new Exception ( "Null translatorName" ); //$NON-NLS-1$
        }

        if ( translatorName.length() < 1 )
        {
            throw new Exception ( "Invalid translatorName" ); //$NON-NLS-1$
        }

        String scStartTime = null;
        String scEndTime = null;

        // Without a start time the request is not scheduled, and interval and end time are not
        // sent.
        if ( zStartTime != null )
        {
            scStartTime = getTime ( zStartTime );
            // An end time is required only for repeating requests. With an interval of 0 or less
            // it is ignored.
            if ( interval > 0 )
            {
                if ( zEndTime == null )
                    throw new Exception ( "Interval: " + interval + //$NON-NLS-1$
                                                                                   " If interval is set end time cannot be null." );//$NON-NLS-1$
                scEndTime = getTime ( zEndTime );

            }
        }

        // Times go to the server as "MM/dd/yyyy HH:mm" strings or as null.
        ModelObject newRequest = TeamcenterServerProxy.getInstance().createRequest (
                                                                                     primaryObjs, secondaryObjs,
                                                                                     providerName, translatorName,
                                                                                     priority, scStartTime,
                                                                                     interval, scEndTime, type,
                                                                                     translationArgs, dataFiles );
         return newRequest;
    }

    /**
     * Returns a String having the date and time value in MM/dd/yyyy HH:mm
     * format.
     * 
     * @param zTime
     *           Scheduled Start time of the request
     * @return A string indicating the date time.
     */
    public static String getTime ( Calendar zTime )
    {
        // The lock guards the shared formatter against concurrent callers.
        synchronized ( m_zFormat )
        {
            return m_zFormat.format ( zTime.getTime() );
        }
    }

    /**
     * Finds the request with the specified <code>taskId</code>.
     * 
     * @param scTaskId
     *           The <code>String</code> task id of the request to retrieve.
     * @return A request <code>ModelObject</code>. Return null if no such
     *         request with the given <code>taskId</code> is found.
     * @throws Exception
     *            If multiple requests with the same <code>taskId</code>, or
     *            any request retrieval errors.
     */
    public static ModelObject find ( String scTaskId )
            throws Exception
    {
        return find ( scTaskId, true );
    }

    /**
     * qUnLoaded is passed straight to the server query; see queryRequests for its meaning.
     */
    public static ModelObject find ( String scTaskId,
                                     boolean qUnLoaded )
            throws Exception
    {
        String[] taskIDs =
            { scTaskId };
        ModelObject request = null;

        ModelObject[] zQueriedRequests = TeamcenterServerProxy.getInstance().queryRequests (
                                                                                             null, null, null,
                                                                                             null, null, null,
                                                                                             taskIDs, qUnLoaded );
        // A null result is an error, while an empty array means no such request and gives null.
        if ( zQueriedRequests != null )
        {
            if ( zQueriedRequests.length == 1 )
            {
                request = zQueriedRequests[0];
            }
            else if ( zQueriedRequests.length > 1 )
            {
                throw new Exception (
                                      "Multiple requests found for given task id." ); //$NON-NLS-1$
            }
        }
        else
        {
            throw new Exception ( "Queried requests are null." ); //$NON-NLS-1$
        }

        return request;
    }

    /**
     * Use this to find requests with a certain <code>currentState</code>
     * which also meet the specified filter requirements.
     * 
     * @param currentState
     *           The state to query for.
     * @param filters
     *           Set of filters to apply.
     * @return a list of translation request model objects, or null if none
     *         were found
     * @throws Exception
     *            unable to query requests
     * 
     * @see ModelObject
     */
    public static ArrayList<ModelObject> queryRequests (
                                                                             String currentState,
                                                                             RequestFilter[] filters )
            throws Exception
    {
        String[] statesToQuery =
            { currentState };
        ModelObject[] queryResults = TeamcenterServerProxy.getInstance().queryRequests (
                                                                                         null, null,
                                                                                         statesToQuery,
                                                                                         null, null,
                                                                                         null, null, true );
        ArrayList<ModelObject> requests = null;
        // Returns null when the server finds nothing, but an empty list when every result was
        // filtered out.
        if ( queryResults != null && queryResults.length > 0 )
        {
            requests = new ArrayList<ModelObject>();
            for ( int i = 0; i < queryResults.length; i++ )
            {
                if ( !filterRequest ( queryResults[i], filters ) )
                {
                    requests.add ( queryResults[i] );
                }
            }
        }
        return requests;
    }

    /**
     * Used by the Translator Service Task (TaskListener) to find the next
     * request to process.
     * 
     * @param scCurrentState
     *           The current state of the request
     * @param zFilters
     *           An array of <i>RequestFilter </i> objects that contain
     *           filter conditions to be applied to each request to test
     *           whether they are to be processed or not.
     * 
     * @return A <code>ModelObject</code> if the next processable request
     *         is found and <code>null</code> if no such request is found.
     * @throws Exception
     *            when there are problems with the servers.
     * 
     * @see ModelObject
     */
    public static ModelObject getFilteredRequest ( String scCurrentState,
                                                   RequestFilter[] zFilters )
            throws Exception
    {
        String[] ascStatesToQuery =
            { scCurrentState };
        // The provider, service and priority lists from TranslatorFilter and PriorityFilter let
        // the server narrow the results before the client-side filters run.
        ModelObject[] zQueryResults = TeamcenterServerProxy.getInstance().queryRequests (
                                                                                          TranslatorFilter
                                                                                                           .getProviders(),
                                                                                          TranslatorFilter
                                                                                                           .getServiceNames(),
                                                                                          ascStatesToQuery,
                                                                                          PriorityFilter
                                                                                                        .getPriorities(),
                                                                                          null, null, null,
                                                                                          true );

        if ( zQueryResults != null )
        {
            for ( int i = 0; i < zQueryResults.length; i++ )
            {
                if ( !filterRequest ( zQueryResults[i], zFilters ) )
                {
                    // Returns the first request that passes every filter and is not listed in the
                    // failed task ids file. Later results are not examined.
                    if ( handleFailedRequest ( zQueryResults[i] ) )
                        return zQueryResults[i];
                }
            }
        }
        return null;
    }

    private static int getStopServiceOnFatalErrors ()
            throws Exception
    {
        // The property is read only once. 0 is stored first so a missing or empty property stays 0
        // and is not read again.
        if ( m_iStopServiceOnFatalIssues == -1 )
        {
            m_iStopServiceOnFatalIssues = 0;
            String scKey = "Service.StopServiceOnFatalErrors";
            String scStopServiceOnFatalIssues = ETSInit.getETSProperties()
                                                                                      .getProperty (
                                                                                                     scKey );
            if ( scStopServiceOnFatalIssues != null
                    && scStopServiceOnFatalIssues.length() > 0 )
            {
                try
                {
                    m_iStopServiceOnFatalIssues = Integer.parseInt ( scStopServiceOnFatalIssues );
                }
                catch ( NumberFormatException zEx )
                {
                    // The cached value is already 0 when this throws, so later calls return 0
                    // without reporting the bad value again.
                    throw new Exception ( "Invalid value for property "
                                                                                                 + scKey + " "
                                                                                                 + scStopServiceOnFatalIssues );
                }
            }
        }
        return m_iStopServiceOnFatalIssues;
    }

    private static File getFailedTaskIdsFile ()
            throws Exception
    {

        if ( m_zFailedTaskIdsFile == null )
        {
            // The path is the ETS home, then errors, then FailedTaskIds.txt. It is canonicalized
            // and cached for the life of the process.
            m_zFailedTaskIdsFile = new File (
                                             ETSInit.getETSHome () + File.separatorChar
                                                                                + "errors" + File.separatorChar
                                                                                + "FailedTaskIds.txt" )
                                                                                                          .getCanonicalFile ();
        }
        return m_zFailedTaskIdsFile;
    }

    private static boolean handleFailedRequest ( ModelObject zRequest )
            throws Exception
    {
        boolean qHandleFailedRequests = true;
        // The file is consulted only when the property is positive and the file exists; otherwise
        // every request is processed.
        if ( getStopServiceOnFatalErrors () > 0
                && getFailedTaskIdsFile ().exists () )
        {
            zRequest = SoaHelper.getProperties ( zRequest, TASK_ID );
            String scTaskId = zRequest.getPropertyObject ( TASK_ID )
                                                                                      .getStringValue ();

            BufferedReader zTasksStream = null;
            String scFileTaskId = null;
            try
            {
                zTasksStream = new BufferedReader (
                                                                                             new InputStreamReader (
                                                                                                                     new FileInputStream (
                                                                                                                                           getFailedTaskIdsFile () ) ) );
                while ( ( scFileTaskId = zTasksStream.readLine () ) != null )
                {
                    // The match is exact and case-sensitive. A listed id keeps being skipped until
                    // an administrator deletes the file.
                    if ( scFileTaskId.equals ( scTaskId ) )
                    {
                        m_zETSLogger.error ( "TaskId: " + scTaskId
                                                                                                 + " is not processed based on file "
                                                                                                 + getFailedTaskIdsFile () );
                        qHandleFailedRequests = false;
                    }
                }
            }
            finally
            {
                // Errors while closing are ignored so they cannot replace the result.
                try
                {
                    if ( zTasksStream != null )
                        zTasksStream.close ();

                }
                catch ( Exception zEx )
                {}

            }
        }
        return qHandleFailedRequests;

    }

    /**
     * Appends the task id to the failed task ids file so later polls skip it. It also drops the id
     * from the processing list so it is not resubmitted after a restart.
     */
    private static void writeFailedTaskIdToFile ( ModelObject zRequest )
            throws Exception
    {
        PrintStream zUidOutputstream = null;
        String scTaskId = null;
        try
        {
            // The task id is fetched from the server if it was not loaded on the request.
            scTaskId = zRequest.getPropertyObject ( TASK_ID )
                                                                                   .getStringValue ();
        }
        catch ( NotLoadedException zEx )
        {
            zRequest = SoaHelper.getProperties ( zRequest, TASK_ID );
            scTaskId = zRequest.getPropertyObject ( TASK_ID )
                                                                                   .getStringValue ();
        }
        try
        {
            // Only the errors directory itself is created, not any missing parent, and the result
            // is ignored. A failure surfaces as FileNotFoundException below.
            getFailedTaskIdsFile ().getParentFile ().mkdir ();
            // Append mode keeps the ids already recorded.
            zUidOutputstream = new PrintStream (
                                                 new FileOutputStream ( getFailedTaskIdsFile (), true ) );
            zUidOutputstream.println ( scTaskId );

            removeProcessingTask ( scTaskId );
            m_zETSLogger.error ( "Failed task id " + scTaskId
                                                                                + " has been added to "
                                                                                + getFailedTaskIdsFile ()
                                                                                + " and will be ignored. Admin has to manually delete the file to reprocess the task ids in this file." );
        }
        catch ( FileNotFoundException zEx )
        {
            throw new Exception ( "Unable to create file "
                                                                                        + getFailedTaskIdsFile ()
                                                                                        + " to store "
                                                                                        + scTaskId, zEx );
        }
        finally
        {
            if ( zUidOutputstream != null )
                zUidOutputstream.close ();
        }
    }

    /**
     * Returns true when the failed task id may be recorded. That needs tracking to be enabled and
     * either no file yet, or a file that does not list this task id and holds fewer nonblank lines
     * than the limit. Example: with a limit of 3 and three ids already listed, the result is false
     * and the caller rethrows instead.
     */
    private static boolean canWriteFailedRequest ( ModelObject zRequest )
            throws Exception
    {
        boolean qAddFailedRequests = true;
        if ( getStopServiceOnFatalErrors () > 0 )
        {
            if ( getFailedTaskIdsFile ().exists () )
            {
                zRequest = SoaHelper.getProperties ( zRequest, TASK_ID );
                String scTaskId = zRequest.getPropertyObject ( TASK_ID )
                                                                                          .getStringValue ();

                BufferedReader zTasksStream = null;
                String scFileTaskId = null;
                int iFailedTasksInFile = 0;
                try
                {
                    zTasksStream = new BufferedReader (
                                                                                                 new InputStreamReader (
                                                                                                                         new FileInputStream (
                                                                                                                                               getFailedTaskIdsFile () ) ) );
                    while ( ( scFileTaskId = zTasksStream.readLine () ) != null )
                    {
                        // Blank lines do not count toward the limit.
                        if ( scFileTaskId.length () > 0 )
                        {
                            iFailedTasksInFile++;
                            if ( scFileTaskId.equals ( scTaskId ) )
                            {
                                qAddFailedRequests = false;
                            }
                        }
                    }
                    // Once the limit is reached, no more ids are added and the failure propagates
                    // to the caller, so the task is processed again on later polls.
                    if ( iFailedTasksInFile >= getStopServiceOnFatalErrors () )
                    {
                        m_zETSLogger
                                                      .error ( "Max Failed TaskIds reached. "
                                                                                                    + scTaskId
                                                                                                    + " will be processed. Number of Failed tasks ignored is "
                                                                                                    + iFailedTasksInFile );

                        qAddFailedRequests = false;
                    }
                }
                finally
                {
                    try
                    {
                        if ( zTasksStream != null )
                            zTasksStream.close ();

                    }
                    catch ( Exception zEx )
                    {}

                }
            }
        }
        else
        {
            // With tracking disabled, every failure propagates.
            qAddFailedRequests = false;
        }
        return qAddFailedRequests;

    }

    /**
     * Use this to query requests modified after a certain date which are in a
     * specific state
     * 
     * <p>
     * Use <code>queryRequests(String, RequestFilter[])</code> when no
     * modification date is needed.
     * <P>
     * The date is sent to the server in the "yyyy-MM-dd HH:mm:ss" format.
     * 
     * 
     * @param modificationDate
     *           The earliest modification date for results.
     * @param currentState
     *           The state to query for.
     * @return an array of translation request model objects
     * @throws Exception
     *            unable to query requests
     * 
     * @see ModelObject
     */
    public static ModelObject[] queryRequests (
                                                Date modificationDate, String currentState )
            throws Exception
    {
        String[] statesToQuery =
            { currentState };
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat (
                                                                      "yyyy-MM-dd HH:mm:ss" ); //$NON-NLS-1$

        // Second precision in the default time zone. A fresh formatter per call means no lock is
        // needed.
        String formattedDateString = simpleDateFormatter.format ( modificationDate );
        return TeamcenterServerProxy.getInstance().queryRequests ( null, null,
                                                                    statesToQuery, null, formattedDateString,
                                                                    null, null, true );
    }

    /**
     * Returns an array of translation request model objects based on the
     * parameters submitted.
     * 
     * @param ascProviders
     *           Only pick up requests with a request provider matching one of
     *           the specified in this list.
     * @param ascServices
     *           Only pick up requests with a translator name as a value in this list.
     * @param ascState
     *           Limit requests returned to listed states.
     * @param aiPriorities
     *           Limit requests to specified priorities.
     * @param scModifiedDate
     *           If not null, return requests modified on and after this
     *           date (in <code>yyyy-MM-dd HH:mm:ss</code> format).
     * @param azPriObjects
     *           Array of primary objects or <code>null</code> if no
     *           filtering based on primary objects.
     * @param ascTaskIDs
     *           Get requests with the listed task ids.
     * @param qUnLoaded <code>true</code> then the number of properties
     *           returned will be small, but will have access to unloaded
     *           properties.<BR>
     *           Otherwise, get a comprehensive set of properties, but no
     *           access to unloaded properties.
     * 
     * @return Array of <code>ModelObject</code> or <code>null</code> if no
     *         matching translation requests were found.
     * @throws Exception
     *            When there are problems with the server.
     * 
     * @see TranslatorFilter
     * @see ModelObject
     */
    public static ModelObject[] queryRequests (
                                                String[] ascProviders, String[] ascServices,
                                                String[] ascState, int[] aiPriorities,
                                                String scModifiedDate,
                                                ModelObject[] azPriObjects, String[] ascTaskIDs,
                                                boolean qUnLoaded )
            throws Exception
    {
        return TeamcenterServerProxy.getInstance().queryRequests ( ascProviders, ascServices, ascState,
                                                                    aiPriorities, scModifiedDate, azPriObjects,
                                                                    ascTaskIDs, qUnLoaded );
    }

    /**
     * Sets the new state for the translation request. This routine will also
     * check if currentState is still the current state of request and will
     * complain if it is not.
     * 
     * @param request
     *           The translation request that must be updated to the new state.
     * @param currentState
     *           The current state of the translation request
     * @param nextState
     *           The value to set the state to.
     * @return boolean denoting success.
     * @throws Exception
     *            When there are errors updating the state.
     * 
     * @see ModelObject
     */
    public static boolean updateState ( ModelObject request,
                                         String currentState, String nextState )
            throws Exception
    {
        // Argument order of updateTranslationRequest as used throughout this class: request,
        // expected current state, next state, task id, translation args, data files, type. Here
        // only the two states are given; false means the request was not updated.
        boolean requestUpdated = TeamcenterServerProxy.getInstance().updateTranslationRequest ( request,
                                                                                                 currentState, nextState,
                                                                                                 null,
                                                                                                 null,
                                                                                                 null,
                                                                                                 null );
        return requestUpdated;
    }

    /**
     * Set the final states of the overall translation process. This method
     * is used by ETS to determine statistics for requests processed.
     * 
     * @param ascSuccessStates
     *           Set of final states which indicate overall translation
     *           success.
     * @param ascUnSuccessStates
     *           Set of final states which indicate overall translation failure.
     */
    public static void setFinalStates ( String[] ascSuccessStates,
                                         String[] ascUnSuccessStates )
    {
        // Replaces any previous set, with the success states first. Both arrays must be non-null.
        s_ascFinalStates = new String[ascSuccessStates.length + ascUnSuccessStates.length];
        m_zETSLogger.debug ( "Final states: " ); //$NON-NLS-1$

        for ( int i = 0; i < ascSuccessStates.length; i++ )
        {
            s_ascFinalStates[i] = ascSuccessStates[i];
            m_zETSLogger.debug ( "    " + ascSuccessStates[i] ); //$NON-NLS-1$
        }
        for ( int i = 0; i < ascUnSuccessStates.length; i++ )
        {
            s_ascFinalStates[ascSuccessStates.length + i] = ascUnSuccessStates[i];
            m_zETSLogger.debug ( "    " + ascUnSuccessStates[i] );//$NON-NLS-1$
        }
    }

    /**
     * Checks if the request is in a terminal state which indicates that no
     * further processing should be done on the request
     * 
     * @param zRequest
     *           <code>ModelObject </code> of the request
     * @return boolean indicating whether the state is treated as a final
     *         state
     * @throws Exception
     *            Thrown in the following conditions :-
     *            <UL>
     *            <LI> Unable to get the current state of the translation
     *            request
     */
    public static boolean isInTerminalState ( ModelObject zRequest )
            throws Exception
    {

        // STATE must already be loaded. Only TERMINAL and TIMEOUT count; they are compared
        // case-sensitively and independently of setFinalStates.
        String scCurrentState = zRequest.getPropertyObject ( STATE )
                                                                             .getStringValue ();
        if ( ( scCurrentState != null )
                && ( ( scCurrentState.compareTo ( "TERMINAL" ) == 0 )//$NON-NLS-1$
                || ( scCurrentState.compareTo ( "TIMEOUT" ) == 0 ) ) )//$NON-NLS-1$
        {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the state parameter is defined for Service as a final
     * state after which no further processing should be done.
     * 
     * @param scState
     *           final state of Translation Request
     * @return boolean true for final state and false otherwise
     */
    public static boolean isFinalState ( String scState )
    {
        if ( s_ascFinalStates != null
                && s_ascFinalStates.length > 0 )
        {
            for ( int i = 0; i < s_ascFinalStates.length; i++ )
            {
                // The comparison ignores case. A null scState throws when any final states are
                // set.
                if ( scState.compareToIgnoreCase ( s_ascFinalStates[i] ) == 0 )
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Updates the given translation request.
     * 
     * @param request
     *           The translation request ModelObject
     * @param currentState
     *           The translation request current state
     * @param nextState
     *           The value to set the state to.
     * @param zTaskLogger
     *           The task logger to use, if task logging is enabled.
     * @return <code>true</code> if we could update else <code>false</code>
     * @throws Exception
     *            While updating the request if there is any exception
     */
    public static boolean updateTransRqstState ( ModelObject request,
                                                  String currentState, String nextState,
                                                  ITaskLogger zTaskLogger )
            throws Exception
    {
        boolean qStateUpdated = false;
        try
        {

            qStateUpdated = updateState ( request, currentState, nextState );
        }
        catch ( GeneralSecurityException zEx )
        {

            // Security failures are always rethrown and never recorded in the failed task ids
            // file.
            throw new Exception ( zEx );
        }
        catch ( Exception zEx )
        {

            // Other failures are recorded when canWriteFailedRequest allows it. In that case
            // qStateUpdated stays false, so the method logs the failed update and returns false
            // instead of throwing.
            if ( canWriteFailedRequest ( request ) )
            {

                writeFailedTaskIdToFile ( request );
            }
            else
            {

                throw new Exception ( zEx );
            }
        }
        if ( qStateUpdated )
        {
            // zTaskLogger must be non-null on both branches.
            String scTaskId = request.getPropertyObject ( TASK_ID )
                                                                                  .getStringValue ();

            zTaskLogger.debug ( "Task " + scTaskId + " updated from " + currentState + " to " + nextState ); //$NON-NLS-1$ //$NON-NLS-2$
            // Reaching a final state ends tracking of the task and appends one history line.
            // States outside setFinalStates produce no history entry.
            if ( isFinalState ( nextState ) )
            {
                removeProcessingTask ( scTaskId );

                setHistoryLogger();
                m_zHistoryLogger.info ( formatHistory ( request ) );
            }
        }
        else
        {
            String scMsg = registry.getString ( "TranslationRequest.noStateUpdate" ) + " " + //$NON-NLS-1$ //$NON-NLS-2$
                           currentState + " " + registry //$NON-NLS-1$
                           .getString ( "TranslationRequest.noStateUpdateTo" ) //$NON-NLS-1$
                           + " " + nextState; //$NON-NLS-1$
            zTaskLogger.error ( scMsg );

            m_zETSLogger.error ( scMsg + " " +//$NON-NLS-1$
                                  registry.getString ( "TranslationRequest.noStateUpdateForTask" ) + " " //$NON-NLS-1$
                                  + request.getPropertyObject ( TASK_ID )
                                                                                        .getStringValue () );
        }
        return qStateUpdated;
    }

    /**
     * Writes the exception to the process (Etslogs) and task logs (Task logs
     * folder). Call this function when you have encountered a fatal error.
     * 
     * @param e
     *           the Throwable
     * @param request
     *           The translation request ModelObject
     * @param taskId
     *           The taskId.  Required if request is null.
     * @param zTaskLogger
     *           Task Logger to write the log to.
     * @param mailMessage
     *           The message to send within the mail.
     */
    public static void handleRequestFailure ( Throwable e,
                                               ModelObject request, String taskId,
                                               ITaskLogger zTaskLogger, String mailMessage )
    {
        // TERMINAL is the state set when no other is given.
        handleRequestFailure ( e, request, taskId, zTaskLogger, mailMessage,
                                "TERMINAL" );
    }

    /**
     * Writes the exception to the process (Etslogs) and task logs (Task logs
     * folder). Call this function when you have encountered a fatal error.
     * 
     * @param e
     *           the Throwable
     * @param request
     *           The translation request ModelObject
     * @param taskId
     *           The taskId.  Required if request is null.
     * @param zTaskLogger
     *           Task Logger to write the log to.
     * @param mailMessage
     *           The message to send within the mail.
     * @param scStatus
     *           The state to set on the request
     */
    public static void handleRequestFailure ( Throwable e,
                                              ModelObject request, String taskId,
                                              ITaskLogger zTaskLogger, String mailMessage, String scStatus )
    {
        // A missing request is looked up by task id. If the lookup fails, it is logged and the
        // method continues with logging and mail only.
        if ( request == null && taskId != null )
        {
            try
            {
                request = getReqObj ( taskId );
            }
            catch (Exception zEx)
            {
                String scMsg = "Get Request object failed for TaskId " + taskId;
                zTaskLogger.error ( scMsg, zEx );
                m_zETSLogger.error ( scMsg, zEx );
            }
        }
        // The cache entry is dropped before the update, so a later getReqObj for this task id
        // queries the server again. HashMap accepts a null taskId here.
        s_zRequests.remove ( taskId );
        if ( request != null )
        {
            try
            {
                String currentState = null;
                try
                {
                    // The refresh comes first so the state read next is the server's current
                    // state, which is passed on as the expected state.
                    SoaHelper.refresh ( request );
                }
                catch (Exception zEx)
                {
                    String scMsg = registry.getString( "TranslationRequest.fatalRequestRefreshFailed" )
                                                           + " "
                                                           + "TERMINAL";
                    zTaskLogger.error ( scMsg, zEx );
                    m_zETSLogger.error ( scMsg, zEx );
                    // Each step logs and then rethrows to the outer catch, which swallows the
                    // exception. A failed refresh, read or update therefore never stops the error
                    // logging and mail below.
                    throw zEx;
                }
                try
                {
                    currentState = request.getPropertyObject ( STATE )
                                                                           .getStringValue ();
                }
                catch ( Exception zEx )
                {
                    String scMsg = registry.getString ( "TranslationRequest.fatalRequestGetStateFailed" )
                                                           + " "
                                                           + "TERMINAL";
                    zTaskLogger.error ( scMsg, zEx );
                    m_zETSLogger.error ( scMsg, zEx );
                    throw zEx;
                }
                try
                {
                    updateTransRqstState ( request, currentState, scStatus, zTaskLogger );
                }
                catch ( Exception zEx )
                {
                    String scMsg = registry.getString ( "TranslationRequest.fatalRequestUpdateStateFailed" )
                                                           + " " + "TERMINAL";
                    zTaskLogger.error ( scMsg, zEx );
                    m_zETSLogger.error ( scMsg, zEx );
                    throw zEx;
                }
            }
            catch ( Exception zEx )
            {
            }
        }
        // Both zTaskLogger and e must be non-null.
        zTaskLogger.error ( e.getLocalizedMessage (), e );
        try
        {
            String taskIdUse = null;
            // Uses the request's own task id first, then the argument, then a placeholder.
            if ( request != null )
                taskIdUse = request.getPropertyObject ( TASK_ID ).getStringValue ();
            else if ( taskId != null )
                taskIdUse = taskId;
            else
                taskIdUse = "<unknown>";
            m_zETSLogger.error ( registry
                                                                                     .getString ( "TranslationRequest.failedRequest" ) + " " + taskIdUse, e ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch ( Exception e1 )
        {
            System.err.println ( "ERROR: Exception during failed request processing! (service log)" ); //$NON-NLS-1$
            e1.printStackTrace ( System.err );
        }
        try
        {
            if ( mailMessage == null )
            {
                mailMessage = "Error in processing translation request...\n"; //$NON-NLS-1$
            }
            // Generate and send message for fatal error.
            MailUtil mailObj = new MailUtil();

            // request may still be null here when no request object could be resolved.
            mailObj.reportError ( request, ETSInit.getServiceMarker(),
                                                                                           mailMessage, e );
        }
        catch ( Exception e1 )
        {
            zTaskLogger.error ( "ERROR: Exception during failed request " + //$NON-NLS-1$
                                                   "processing! (mail)", e1 ); //$NON-NLS-1$
            m_zETSLogger.error ( "ERROR: Exception during failed request " + //$NON-NLS-1$
                                                                                     "processing! (mail)", e1 ); //$NON-NLS-1$
        }

        catch ( LinkageError e1 )
        {
            // LinkageError is caught separately from Exception because missing mail classes
            // surface as errors, and they must not escape the failure handler.
            zTaskLogger.error ( "ERROR: Missing mail classes!", e1 );
            m_zETSLogger.error ( "ERROR: Exception during failed request " + //$NON-NLS-1$
                                                     "processing! (mail)", e1 ); //$NON-NLS-1$
        }
    }

    /**
     * Gets the translation argument value for the given name.
     * 
     * @param request translation request ModelObject.
     * @param transArgName translation argument name.
     * 
     * @return translation argument value for the given name.
     */
    public static String getTranslationArgValue ( ModelObject request,
                                                   String transArgName )
            throws Exception
    {
        String retValue = null;
        // Keys and data are parallel arrays, with each value at the same index as its key.
        SoaHelper.getProperties ( request, new String[] {TRANSLATION_ARGS_KEYS,
                                                    TRANSLATION_ARGS_DATA } );
        String[] translationArgs = request.getPropertyObject (
                                                               TRANSLATION_ARGS_KEYS ).getStringArrayValue ();
        String[] translationArgsData = request.getPropertyObject (
                                                                   TRANSLATION_ARGS_DATA )
                                                                                            .getStringArrayValue ();
        for ( int i = 0; i < translationArgs.length; i++ )
        {
            String name = translationArgs[i];
            // The first matching key wins, and null is returned when the key is absent. A null key
            // in the array throws.
            if ( name.compareTo ( transArgName ) == 0 )
            {
                retValue = translationArgsData[i];
                break;
            }
        }
        return retValue;
    }

    /**
     * Prints the <i>translationArgs </i> map into the <i>outputfile </i> with
     * entries separated by <i>delimiter</i>.
     * 
     * @param zTranslationArgsMap
     *           the translationArgs
     * @param outputFile
     *           the argument file into which to print
     * @param delimeter
     *           the delimiter used to set off the <i>name-value </i> pair of
     *           <i>translationArgs</i>
     * @throws IOException
     *            producing file output
     */
    public static void writeTranslatorArgumentFile (
                                                                             Map<String, String> zTranslationArgsMap,
                                                                             File outputFile,
                                                                             String delimeter )
            throws IOException
    {
        // FileWriter replaces any existing contents and uses the platform default encoding.
        // PrintWriter does not throw on write errors, so only opening the file raises IOException.
        PrintWriter ps = new PrintWriter ( new FileWriter ( outputFile ) );
        for ( Map.Entry<String, String> zEntry : zTranslationArgsMap
                                                                                                                      .entrySet () )
        {
            // Example: key "mode", delimiter "=" and value "fast" give the line "mode=fast".
            ps.println ( zEntry.getKey () + delimeter + zEntry.getValue () );
        }
        ps.close ();
    }

    /**
     * Gets the Map object representing a request's translation arguments.
     * 
     * @param request The request to get the arguments for.
     * @return A <code>Map</code> where the key is the name of the translation
     *         argument and the value is the value of the translation argument.
     */
    public static Map<String, String> getTranslationArgs ( ModelObject request )
            throws Exception
    {
        SoaHelper.getProperties ( request, new String[] {TRANSLATION_ARGS_KEYS,
                                                    TRANSLATION_ARGS_DATA } );
        String[] translationArgs = request.getPropertyObject (
                                                               TRANSLATION_ARGS_KEYS ).getStringArrayValue ();
        String[] translationArgsData = request.getPropertyObject (
                                                                   TRANSLATION_ARGS_DATA )
                                                                                            .getStringArrayValue ();
        // LinkedHashMap keeps the server's key order, and a repeated key keeps the last value. The
        // data array must be at least as long as the keys.
        Map<String, String> zArgsMap = new LinkedHashMap<String, String> (
                                                                                             translationArgs.length );
        for ( int i = 0; i < translationArgs.length; i++ )
        {
            String scKey = translationArgs[i];
            String scData = translationArgsData[i];

            zArgsMap.put ( scKey, scData );
        }
        return zArgsMap;
    }

    /**
     * Updates the given translation request with the given translation
     * arguments.
     * 
     * @param request translation request ModelObject.
     * @param translationArgs translation arguments.
     * 
     * @return True if the request is successfully updated with the given
     *         translation arguments, false otherwise.
     * @throws Exception
     *            When there are errors updating the request.
     */
    public static boolean updateTranslationArgs ( ModelObject request,
                                                   Map<String, String> translationArgs )
            throws Exception
    {
        boolean requestUpdated = TeamcenterServerProxy.getInstance().updateTranslationRequest ( request,
                                                                                                 null,
                                                                                                 null,
                                                                                                 null,
                                                                                                 translationArgs,
                                                                                                 null,
                                                                                                 null );
        return requestUpdated;
    }

    /**
     * Gets data file keys.
     * 
     * @param request
     *           the translation request
     * 
     * @return array of data file keys
     * @throws Exception
     *            property cannot be found
     */
    public static String[] getDataFileKeys ( ModelObject request )
            throws Exception
    {
        // DATA_FILES_KEYS must already be loaded, since nothing is fetched here.
        String[] dataFilesKeys = request.getPropertyObject ( DATA_FILES_KEYS )
                                                                                 .getStringArrayValue ();
        return dataFilesKeys;
    }

    /**
     * Gets the full path to the File for the specified key to the staging directory (or downloaded).
     * 
     * @param request
     *           Translation request
     * @param scKey
     *           Data file key
     * @param scDestDir
     *           Staging directory
     * 
     * @return Retrieves the full path to the File for the specified key to the
     *         staging directory (or downloaded). Returns null if no such
     *         datafile key is found.
     * @throws Exception
     *            When there are any problems with the Translation Request
     *            Data File retrieval.
     */
    public static String getDataFile ( ModelObject request, String scKey,
                                        String scDestDir )
            throws Exception
    {
        // Keys and file objects are parallel arrays matched by index.
        request = SoaHelper.getProperties ( request, new String[] {DATA_FILES_KEYS,
                                                                  DATA_FILES });
        String[] dataFilesKeys = request.getPropertyObject ( DATA_FILES_KEYS )
                                                                                 .getStringArrayValue ();
        ModelObject[] dataFiles = request.getPropertyObject ( DATA_FILES )
                                                                            .getModelObjectArrayValue ();
        String scDataFile = null;

        // Every key is scanned, so when a key repeats, the last downloadable match wins.
        for ( int i = 0; i < dataFilesKeys.length; i++ )
        {
            String scFileKey = dataFilesKeys[i];
            if ( scKey.equals ( scFileKey ) )
            {
                // Entries that are not ImanFile are skipped, and a download that returns no file
                // leaves the result null.
                if ( dataFiles[i] != null && dataFiles[i] instanceof ImanFile )
                {
                    ImanFile zDataFile = (ImanFile) dataFiles[i];
                    File zFile = FmsHelper.getInstance().getFileToStaging ( zDataFile, scDestDir );
                    if ( zFile != null )
                    {
                        scDataFile = zFile.getAbsolutePath ();
                    }
                }
            }
        }

        return scDataFile; // return null if no such  file is found.
    }

    /**
     * Sets the data file against the key on the request.
     * <P>Note: The file will be attached to the request on the server.
     * 
     * @param request
     *           the translation request
     * @param scKey
     *           The data file key against which to set the name
     * @param scFilePath
     *           Full path of the storage file.
     * @return boolean
     * @throws Exception
     *            When there are errors updating the request.
     */
    public static boolean setDataFile ( ModelObject request, String scKey,
                                         String scFilePath )
            throws Exception
    {
        // A one-entry map passed in the data files position.
        Map<String, String> zFiles = new HashMap<String, String> ( 1 );
        zFiles.put ( scKey, scFilePath );
        boolean requestUpdated = TeamcenterServerProxy.getInstance().updateTranslationRequest ( request,
                                                                                                 null, null,
                                                                                                 null, null,
                                                                                                 zFiles, null );
        return requestUpdated;
    }

    /**
     * Gets the request type.
     * 
     * @param request
     *           the TranslationRequest
     * 
     * @return a value of the request type property or null
     * @throws Exception
     *            if unable to find the type in the request.
     */
    public static String getType ( ModelObject request )
            throws Exception
    {
        // TYPE must already be loaded.
        return request.getPropertyObject ( TYPE ).getStringValue ();
    }

    /**
     * Sets the request type.
     * 
     * @param request
     *           the TranslationRequest
     * @param scType
     *           a value for the request type property
     * @return boolean indicating whether update was successful
     * @throws Exception
     *            if unable to set the type in the request.
     */
    public static boolean setType ( ModelObject request, String scType )
            throws Exception
    {
        boolean requestUpdated = TeamcenterServerProxy.getInstance().updateTranslationRequest ( request,
                                                                                                 null, null,
                                                                                                 null, null,
                                                                                                 null, scType );
        return requestUpdated;
    }

    /**
     * Set the task id of the request to be processed<br>
     * <b>Warning: </b> This should be set only once, do not reset this value,
     *          resetting this can cause discrepancy in ETSLog Files.
     * 
     * @param request
     *           the TranslationRequest
     * @param taskId
     *           Task Id of the request.
     * @return boolean indicating whether update was successful
     * @throws Exception
     *            if unable to set the Task Id in the request.
     */
    public static boolean setTaskId ( ModelObject request, String taskId )
            throws Exception
    {
        // The task id goes in the fourth position and every other field is null.
        boolean bRequestUpdated = TeamcenterServerProxy.getInstance().updateTranslationRequest(request, null, null, taskId, null, null, null);
        return bRequestUpdated;
    }

    /**
     * Queries the database and checks if it contains any objects which are
     * like the given TranslationRequest object for given set of states. Two
     * requests are like each other if they have same provider, translator and
     * primary objects.
     * 
     * @param request
     *           Look for any other requests like this one. Every other
     *           request must be a different request (unique taskId).
     * 
     * @param states
     *           Look for requests in these states.
     * @return boolean indicating whether a translation request object having
     *         the same primary objects and providerName and translatorName
     *         exists in the database.
     * @throws Exception
     *            when server connection errors occur while talking to
     *            servers, or NotLoadedException.
     */
    public static boolean isDuplicate ( ModelObject request, String[] states )
            throws Exception
    {
        if ( request == null )
        {
            throw new Exception (
                                  registry
                                                       .getString ( "TranslationRequest.noRequestSpecified" ) ); //$NON-NLS-1$
        }

        boolean isDuplicate = false;
        String[] ascProvider =
            { request.getPropertyObject ( PROVIDER_NAME )
                               .getStringValue () };
        String[] ascService =
            { request.getPropertyObject ( TRANSLATOR_NAME )
                               .getStringValue () };
        Property primaryObjectProperty = request.getPropertyObject (
                                                                     PRIMARY_OBJS );
        // A request without primary objects is never reported as a duplicate.
        if ( primaryObjectProperty != null )
        {
            ModelObject[] primaryObjects = primaryObjectProperty.getModelObjectArrayValue ();
            if ( primaryObjects != null && primaryObjects.length > 0 )
            {
                ModelObject[] queriedRequests = TeamcenterServerProxy.getInstance().queryRequests (
                                                                                                     ascProvider,
                                                                                                     ascService,
                                                                                                     states, null,
                                                                                                     null,
                                                                                                     primaryObjects,
                                                                                                     null, true );
                // The query can also return this request itself when its state is among states, so
                // one result is not a duplicate and more than one is.
                if ( queriedRequests != null && queriedRequests.length > 1 )
                {
                    isDuplicate = true;
                }
            }
        }
        return isDuplicate;
    }

    /**
     * Refreshes the primary and secondary objects of the translation request.
     * 
     * @param request
     *           The translation request
     * @throws Exception
     *            While refreshing the objects if there is any exception
     */
    public static void refreshPriAndSecObjs ( ModelObject request )
            throws Exception
    {
        // Both properties must be loaded, and the secondary array must be non-null.
        Property prim_obj_prop = request.getPropertyObject ( PRIMARY_OBJS );
        Property sec_obj_prop = request.getPropertyObject ( SECONDARY_OBJS );

        ModelObject[] primary_objs = prim_obj_prop.getModelObjectArrayValue ();
        ModelObject[] secondary_objs = sec_obj_prop.getModelObjectArrayValue ();

        if ( primary_objs != null && primary_objs.length > 0 )
        {
            // Secondary objects are either absent or paired one-to-one with the primaries.
            if ( secondary_objs.length != 0
                    && secondary_objs.length != primary_objs.length )
            {
                throw new Exception (
                                      registry
                                                            .getString ( "TranslationRequest.objsLengthMismatch" ) ); //$NON-NLS-1$
            }

            for ( int i = 0; i < primary_objs.length; i++ )
            {
                if ( primary_objs[i] == null )
                {
                    throw new Exception (
                                          registry
                                                                .getString ( "TranslationRequest.missingPrimaryObj" ) ); //$NON-NLS-1$
                }
            }

            // Refresh happens only when there is at least one primary object.
            SoaHelper.refresh ( primary_objs );
            SoaHelper.refresh ( secondary_objs );
        }
    }

    /**
     * Filters the request with the <code>filters</code> passed.
     * 
     * @param request
     *           The TranslationRequest object to filter
     * @param filters
     *           Array of filters to filter the request
     * @return True if the request should be filtered, false otherwise.
     */
    private static boolean filterRequest ( ModelObject request,
                                            RequestFilter[] filters )
    {
        boolean filter = false;
        if ( filters != null )
        {
            // Stops at the first filter that excludes the request.
            for ( int i = 0; i < filters.length && !filter; i++ )
            {
                try
                {
                    filter = filters[i].filterRequest ( request );
                }
                catch ( Exception e )
                {
                    m_zETSLogger.error ( registry
                                                                                             .getString ( "TranslationRequest.filterFailed" ),//$NON-NLS-1$
                                                                                            e );
                    // A filter that throws excludes the request, so a failing filter cannot let an
                    // unchecked request through.
                    filter = true;
                }
            }
        }
        return filter;
    }

    /**
     * This method can format history log information
     * 
     * @param request
     *           The translation request ModelObject
     * @return formatted string representation that contains all the current
     *         history information of the TranslationRequest.
     * @throws Exception
     *            When there are any errors processing the request.
     */
    public static String formatHistory ( ModelObject request )
            throws Exception
    {
        // The delimiter and the date pattern are read from the registry once and kept for the life
        // of the process. They default to "," and "yyyy-MM-dd HH:mm:ss".
        if ( histLogDelim == null )
        {
            histLogDelim = registry.getString (
                                                "TranslationRequest.historyLogDelimiter", "," ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if ( histDateFormatString == null )
        {
            histDateFormatString = registry.getString (
                                                        "TranslationRequest.historyFormatString", //$NON-NLS-1$
                                                        "yyyy-MM-dd HH:mm:ss" ); //$NON-NLS-1$
        }

        // A new formatter is built per call because SimpleDateFormat is not thread-safe and this
        // one is never shared.
        SimpleDateFormat sdf = new SimpleDateFormat (
                                                      histDateFormatString);

        String taskId = request.getPropertyObject ( TASK_ID )
                                                              .getStringValue (),
                state = request.getPropertyObject ( STATE )
                                                           .getStringValue (), providerName = request.getPropertyObject(
                                                                                                                         PROVIDER_NAME )
                                                                                                                                         .getStringValue (), translatorName = request.getPropertyObject(
                                                                                                                                                                                                         TRANSLATOR_NAME )
                                                                                                                                                                                                                             .getStringValue ();

        int schedPriority = request.getPropertyObject ( PRIORITY )
                                                                               .getIntValue ();

        User owningUser = (User) request.getPropertyObject ( OWNING_USER )
                                                                                       .getModelObjectValue ();

        Group owningGroup = (Group) request.getPropertyObject ( OWNING_GROUP )
                                                                                               .getModelObjectValue ();

        User lastModUser = (User) request.getPropertyObject ( LAST_MOD_USER )
                                                                                       .getModelObjectValue ();

        Calendar lastModDate = request
                                                                                                       .getPropertyObject (
                                                                                                                            LAST_MOD_DATE )
                                                                                                                                          .getCalendarValue ();

        ModelObject[] priObjs = request.getPropertyObject ( PRIMARY_OBJS )
                                                                         .getModelObjectArrayValue (),
             secObjs = request.getPropertyObject ( SECONDARY_OBJS )
                                                                   .getModelObjectArrayValue ();

        // Loads the two history arrays and keeps the returned object, so the creation date read
        // further down also comes from it. Every property read before this point must already be
        // loaded on the request passed in.
        request = SoaHelper.getProperties ( request, new String[] {STATES, STATE_DATES });
        String[] states = request.getPropertyObject ( STATES )
                                                                        .getStringArrayValue ();
        Calendar[] stateDates = request.getPropertyObject ( STATE_DATES )
                                                                            .getCalendarArrayValue ();

        // We will now select the states that were consumed by the translators

        int latestHistIncrementOffset = 0;

        // Start from the end. Remove the last item since it isn't
        // consumed by this translator.
        for ( int i = states.length - 2; i > 0
                && latestHistIncrementOffset == 0; i-- )
        {
            // Scans the history backwards, from the second-to-last entry down to index 1, for the
            // most recent entry that matches a final state. The last entry is left out and index 0
            // is never checked, so an offset of 0 can mean "none found". setFinalStates must
            // already have been called whenever there are three or more history states, because
            // s_ascFinalStates is read here without a null check. Matching is case-sensitive here,
            // unlike isFinalState. Example: states [A, DONE, B, C, X] with DONE as a final state
            // stops at i = 1.
            for ( int j = 0; j < s_ascFinalStates.length
                    && latestHistIncrementOffset == 0; j++ )
            {
                if ( states[i].compareTo ( s_ascFinalStates[j] ) == 0 )
                {
                    latestHistIncrementOffset = i;
                }
            }
        }

        StringBuffer formatBuf = new StringBuffer ();

        // Get current date for stamping history increment
        Date currentDate = new Date();
        // Add a " - " in front of taskID so that it appears as the first field after splitting the log entry.
        formatBuf.append( sdf.format( currentDate ) + " - " );
        // The line after the stamp and " - " holds: taskId, state, provider, translator, priority,
        // owning user id, group name, last modifier id, last modified date, primary count and
        // names, secondary count and names, then the history count and state/date pairs. All
        // fields are separated by histLogDelim. The " - " makes the task id the first field when
        // the entry is split.
        formatBuf.append ( taskId );
        formatBuf.append ( histLogDelim );
        formatBuf.append ( state );
        formatBuf.append ( histLogDelim );
        formatBuf.append ( providerName );
        formatBuf.append ( histLogDelim );
        formatBuf.append ( translatorName );
        formatBuf.append ( histLogDelim );
        formatBuf.append ( schedPriority );
        formatBuf.append ( histLogDelim );
        String scUserId = null;
        try
        {
            // user_id is fetched on demand when the owning user was returned without it.
            scUserId = owningUser.get_user_id();
        }
        catch ( NotLoadedException zEx )
        {
            owningUser = (User) SoaHelper.getProperties ( owningUser,
                                                                                                                 "user_id" );
            scUserId = owningUser.get_user_id ();
        }
        formatBuf.append ( scUserId );
        formatBuf.append ( histLogDelim );
        String scGroupName = null;
        try
        {
            scGroupName = owningGroup.get_name();
        }
        catch ( NotLoadedException zEx )
        {
            owningGroup = (Group) SoaHelper.getProperties ( owningGroup,
                                                                                                                   "name" );
            scGroupName = owningGroup.get_name ();
        }
        formatBuf.append ( scGroupName );
        formatBuf.append ( histLogDelim );
        formatBuf.append ( lastModUser.get_user_id () );
        formatBuf.append ( histLogDelim );
        formatBuf.append ( sdf.format ( lastModDate.getTime () ) );
        formatBuf.append ( histLogDelim );
        if ( priObjs != null )
        {
            formatBuf.append ( priObjs.length );
            for ( int k = 0; k < priObjs.length; k++ )
            {
                formatBuf.append ( histLogDelim );
                // A null or nameless object still gets its delimiter and leaves an empty field, so
                // the number of fields always matches the count written before them.
                if ( priObjs[k] != null )
                {
                    String pOName = null;
                    try
                    {
                        // object_string is fetched when it is not loaded. Any other failure falls
                        // back to the UID, so one unreadable object does not abort the history
                        // line.
                        pOName = priObjs[k].getPropertyObject (
                                                                "object_string").getStringValue ();
                    }
                    catch ( NotLoadedException e )
                    {
                        priObjs[k] = SoaHelper.getProperties ( priObjs[k],
                                                                                    "object_string");
                        pOName = priObjs[k].getPropertyObject ( "object_string" ).getStringValue ();
                    }
                    catch ( Exception e )
                    {
                        pOName = priObjs[k].getUid ();
                    }
                    if ( pOName != null )
                    {
                        formatBuf.append ( pOName );
                    }
                }
            }
        }
        else
        {
            // A null array is written as count 0 with no name fields after it.
            formatBuf.append ( "0" ); //$NON-NLS-1$
        }
        formatBuf.append ( histLogDelim );
        if ( secObjs != null )
        {
            formatBuf.append ( secObjs.length );
            for ( int k = 0; k < secObjs.length; k++ )
            {
                formatBuf.append ( histLogDelim );
                if ( secObjs[k] != null )
                {
                    String sOName = null;
                    try
                    {
                        sOName = secObjs[k].getPropertyObject (
                                                                "object_string").getStringValue ();
                    }
                    catch ( NotLoadedException e )
                    {
                        secObjs[k] = SoaHelper.getProperties ( secObjs[k],
                                                                                    "object_string");
                        sOName = secObjs[k].getPropertyObject (
                                                                "object_string").getStringValue ();
                    }
                    catch ( Exception e )
                    {
                        sOName = secObjs[k].getUid ();
                    }
                    if ( sOName != null )
                    {
                        formatBuf.append ( sOName );
                    }
                }
            }
        }
        else
        {
            formatBuf.append ( "0" ); //$NON-NLS-1$
        }
        formatBuf.append ( histLogDelim );

        // We will use creation date if there are no final
        // states

        if ( latestHistIncrementOffset == 0 )
        {
            // When no earlier final state is found, the whole history is written. It is preceded
            // by a synthetic INITIAL entry stamped with the creation date, so the count is one
            // more than the history length: three history states give a count of 4.
            formatBuf.append ( states.length + 1 );
            formatBuf.append ( histLogDelim );
            formatBuf.append ( "INITIAL" ); // First
            formatBuf.append ( histLogDelim );
            formatBuf.append ( sdf.format ( request.getPropertyObject (
                                                                        CREATION_DATE ).getCalendarValue ()
                                                                                       .getTime () ) );
        }
        else
        {
            // The increment starts at the entry after the last final state. Continuing the
            // example, offset 1 becomes 2, the count written is 5 - 2 = 3, and B, C and X follow
            // with their dates.
            latestHistIncrementOffset++;
            formatBuf.append ( states.length - latestHistIncrementOffset );
        }

        // Each state is paired with the date at the same index, so historyDates must be at least
        // as long as historyStates.
        for ( int k = latestHistIncrementOffset; k < states.length; k++ )
        {
            formatBuf.append ( histLogDelim );
            formatBuf.append ( states[k] );
            formatBuf.append ( histLogDelim );
            formatBuf.append ( sdf.format ( stateDates[k].getTime () ) );
        }

        return formatBuf.toString ();
    }

    private static void setHistoryLogger ()
            throws Exception
    {
        if ( m_zHistoryLogger == null )
        {
            // One history log per service, named "History_" plus the service marker plus ".log",
            // created on first use.
            m_zHistoryLogger = LoggerFactoryUtil.getFirstProcessLogger (
                                                                         LoggerFactoryUtil.getCategory (),
                                                                         "History_" + ETSInit.getServiceMarker () + ".log", //$NON-NLS-1$ //$NON-NLS-2$
                                                                         "History" );//$NON-NLS-1$
        }

    }

    /**
     * This returns an Overall History Information Object which can be used to
     * get all the combined history of the Translation Requests corresponding
     * to the particular translation service handled by this ETS.
     * 
     * @return OverallHistoryInfo object containing the history from the log files
     * @throws Exception
     *            Thrown when there is any error accesssing the history files
     */
    public static OverallHistoryInfo getOverallHistoryInfo ()
            throws Exception
    {
        setHistoryLogger();
        
        // Only the first log location is parsed.
        List<String> zHistoryLoc = m_zHistoryLogger.getLogLocation ();

        if ( zHistoryLoc != null
                && zHistoryLoc.size () > 0 )
        {
            ParseHistoryLog.parseHistoryLog ( zHistoryLoc.get ( 0 ),
                                                                                 false );
        }

        return ParseHistoryLog.getOverallHistoryInfo ();
    }

    /**
     * Get Request ModelObject from cache.
     * 
     * @param scTaskId
     *           The <code>String</code> task id of the request to retrieve.
     * @return A request <code>ModelObject</code>.
     * @throws Exception
     *            If no request with the given <code>taskId</code> is found,
     *            multiple requests with the same <code>taskId</code>, or
     *            any request retrieval errors.
     */
    public static ModelObject getReqObj ( String scTaskId )
            throws Exception
    {
        ModelObject zRequest = null;

        // The cache holds UIDs. A hit is resolved through SoaHelper without querying for the task
        // id.
        String scReqObjString = s_zRequests.get ( scTaskId );
        if ( scReqObjString == null )
        {
            // In translator mode the request is loaded with the comprehensive property set
            // (qUnLoaded false). Otherwise it gets the smaller set with access to unloaded
            // properties.
            if ( ETSInit.inTranslatorMode() )
            {
                zRequest = find ( scTaskId, false );
            }
            else
            {
                zRequest = find ( scTaskId );
            }
        }
        else
        {
            zRequest = SoaHelper.getModelObject ( scReqObjString );
        }

        if ( zRequest == null )
        {
            throw new Exception (
                                  registry
                                                       .getString ( "TranslationRequest.eventNoRequest" ) + " " + scTaskId ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Caching the UID lets later calls for this task id skip the query.
        s_zRequests.put ( scTaskId, zRequest.getUid() );

        return zRequest;
    }

    /**
     * Set Request ModelObject in cache.
     * 
     * @param scTaskId
     *           The <code>String</code> task id of the request to set.
     * @param scRequestObjString
     *           The <code>String</code> request object string to set.
     */
    public static void setReqObjString ( String scTaskId,
                                         String scRequestObjString )
    {
        s_zRequests.put ( scTaskId, scRequestObjString );
    }

    /**
     * Remove Request ModelObject from cache given a <code>String</code> task id .
     * 
     * @param scTaskId
     *           The <code>String</code> task id of the request to remove.
     */
    public static String removeReqObjString ( String scTaskId )
    {
        return s_zRequests.remove ( scTaskId );
    }

    /**
     * Return fullpath of the file from FMS.
     * 
     * @param zFile
     *           - ImanFile whose file is to be returned
     * @param scStagingDir
     *           - File will be downloaded to the specfied staging directory.
     * @return File file from FMS.
     * @throws Exception
     *            When there are any errors processing the FMS file.
     */
    public static File getFileToStaging ( ImanFile zFile,
                                         String scStagingDir )
            throws Exception
    {
        return FmsHelper.getInstance().getFileToStaging ( zFile, scStagingDir );
    }

    /**
     * Saves information in a persistent cache about which tasks are being
     * processed.
     */
    public static void saveProcessingTasks ()
    {

        ArrayList<String> zProcessingTasks = getProcessingTasks ();
        int iSize = zProcessingTasks.size ();
        // Nothing is written when the list is empty, so any existing file is left as it is.
        if ( iSize > 0 )
        {
            PrintStream zPrintStream = null;
            try
            {

                // The file name is appended to the cache directory string with no separator added.
                // The file is overwritten on each save.
                zPrintStream = new PrintStream ( new FileOutputStream (
                                                                                                          TranslationTaskManager
                                                                                                                                      .getCacheDirectory ()
                                                                                                                                      + "ProcessingTasks.txt" ) ); //$NON-NLS-1$
                for ( int i = 0; i < iSize; i++ )
                {
                    zPrintStream
                                            .println ( zProcessingTasks.get ( i ) );

                }
            }
            catch ( FileNotFoundException zEx )
            {

                // A write failure is only logged.
                m_zETSLogger
                                  .error (
                                           "Exception savining Processing Tasks file.", zEx ); //$NON-NLS-1$

            }
            finally
            {

                if ( zPrintStream != null )
                    zPrintStream.close ();
            }
        }
    }

    // Resubmit the processing tasks in the ProcessingTasks.txt file
    /**
     * Resubmits previously processing tasks to the TaskManager.<br>
     * The tasks saved in the ProcessingTasks.txt file in the Cache directory
     * are read and their status is reset to INITIAL so that they will get
     * processed again. The file is deleted afterwards.
     */
    public static void resubmitProcessingTasks ()
    {
        m_zETSLogger.trace ( "start resubmitProcessingTasks", 0 );//$NON-NLS-1$
                             
        // Same path that saveProcessingTasks writes.
        String scProcessingTasks = TranslationTaskManager.getCacheDirectory () + "ProcessingTasks.txt"; //$NON-NLS-1$
        File zProcessingTasks = new File ( scProcessingTasks );
        if ( zProcessingTasks.exists () )
        {
            String scTaskId = null;
            BufferedReader zProcessingTasksStream = null;
            try
            {
                zProcessingTasksStream = new BufferedReader (
                                                                                                     new InputStreamReader (
                                                                                                                             new FileInputStream (
                                                                                                                                                   zProcessingTasks ) ) );
                ITaskLogger zTaskLogger = null;

                while ( ( scTaskId = zProcessingTasksStream.readLine () ) != null )
                {
                    m_zETSLogger
                                          .info ( "Processing Tasks pending from previous session: " + scTaskId ); //$NON-NLS-1$
                    zTaskLogger = LoggerFactoryUtil
                                                   .getTaskLogger ( scTaskId
                                                                                                              + LoggerFactoryUtil
                                                                                                                                  .getLoggerNameSuffix () );

                    try
                    {
                        ModelObject zRequest = getReqObj ( scTaskId );
                        zRequest = SoaHelper.getProperties ( zRequest, STATE );
                        String scCurrentState = zRequest.getPropertyObject ( STATE )
                                                                                       .getStringValue ();
                        // The state read just before is passed as the expected state, so the reset
                        // to INITIAL applies whatever state the task was left in.
                        updateTransRqstState ( zRequest, scCurrentState,
                                                "INITIAL", zTaskLogger );
                    }
                    catch ( Exception zEx )
                    {
                        // A task that cannot be resubmitted does not keep the others from it
                        m_zETSLogger.error ( "Error Processing Task pending " + scTaskId, zEx );//$NON-NLS-1$
                    }
                }
            }
            catch ( Exception zExcept )
            {
                m_zETSLogger.error ( "Error Processing Tasks pending", zExcept );//$NON-NLS-1$
            }
            finally
            {
                try
                {
                    zProcessingTasksStream.close ();
                }
                catch ( Exception e )
                {
                }
                // The file is deleted even when some or all resubmissions failed, so each saved
                // list is replayed only once.
                if ( !zProcessingTasks.delete () )
                {
                    m_zETSLogger.warn ( "Delete failed for " + zProcessingTasks ); //$NON-NLS-1$
                }
            }
        }
    }

    private static ArrayList<String> getProcessingTasks ()
    {
        return m_zProcessingTasks;
    }

    /**
     * Sets information in a persistent cache about which tasks are being
     * processed.
     * 
     * @param scTaskId The task to add to the cache.
     */
    public static void setProcessingTasks ( String scTaskId )
    {
        if ( scTaskId != null )
        {
            // The id is added even when it is already present.
            m_zProcessingTasks.add ( scTaskId );
        }
    }

    /**
     * Removes information from the persistent cache about processed tasks.
     * 
     * @param scTaskId The task to remove from the cache.
     */
    public static void removeProcessingTask ( String scTaskId )
    {
        if ( scTaskId != null )
        {
            m_zProcessingTasks.remove ( scTaskId );
        }
    }
}
