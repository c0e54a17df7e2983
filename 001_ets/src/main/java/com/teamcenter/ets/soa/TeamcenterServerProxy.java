package com.teamcenter.ets.soa;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.internal.strong.core.FileManagementService;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core.DispatcherManagementService;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2006_03.DataManagement;
import com.teamcenter.services.strong.core._2006_03.FileManagement;
import com.teamcenter.services.strong.core._2007_01.Session;
import com.teamcenter.services.strong.core._2008_06.DispatcherManagement;
import com.teamcenter.soa.client.FileManagementUtility;
import com.teamcenter.soa.client.GetFileResponse;
import com.teamcenter.soa.client.model.ErrorStack;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.ImanVolume;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.Tool;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.soa.internal.client.FCCWrapper;
import com.teamcenter.soa.internal.client.FMSWrapper;
import com.teamcenter.soa.internal.client.FSCWrapper;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class is a proxy to commonly used Teamcenter services.
 */
public class TeamcenterServerProxy
{
    /**
     * These are partial-error codes that checkPartialErrrors handles specially. They are compared
     * only with the first code of the first error.
     */
    public static final int ERROR_UNMATCHED_STATE = 213008;
    public static final int ERROR_ACCESS_DENIED = 515001;
    
    // 515106 - instance violates a unique index.
    public static final int ERROR_INST_VIOLATES_UNIQUE = 515106;
    
 // Cache a reference to the singleton instance
    private static TeamcenterServerProxy m_singletonInstance = null;
    
    // registry reference
    private Registry                                        m_zRegistry;
    
    // Service references
    private DispatcherManagementService                     m_publicDispatcherMgmtService;
    private com.teamcenter.services.internal.strong.core.DispatcherManagementService
                                                            m_internalDispatcherMgmtService;
    private DataManagementService                           m_dataManagementService;
    private FileManagementService                           m_zFMServ;
    private com.teamcenter.services.strong.core.FileManagementService m_zPubFMServ;
    private FileManagementUtility                           m_zFileMgtUtil;
    private SessionService                                  m_SessionServ;
    
    // Used to determine if FSC should be used for file transfer operations
    private boolean                                         m_qUseFSC;
    
    // FMS wrapper classes are used as file transfer agents.
    // Either the FCCWrapper or FSCWrapper class is used to
    // implement file transfer methods depending on the use of FSC flag.
    private FMSWrapper                                      m_zFmsWrapper;
    
    /** 
     * Get an instance of the TeamcenterServerProxy class using default
     * connection parameters. 
     */
    public static TeamcenterServerProxy getInstance() throws Exception
    {
        // This reuses the existing instance and never forces a rebuild.
        return getInstance( false );
    }
    
    
    /** 
     * Get an instance of the TeamcenterServerProxy class and obtain a reference
     * to dispatcher and data management service 
     */
    public static TeamcenterServerProxy getInstance( boolean reInitialize )
                  throws Exception
    {
        // Create the instance if there is none yet or re-initialization is requested
        if ((m_singletonInstance == null) || (reInitialize == true))
        {
            // A new proxy is built when none exists or when re-initialization is requested. The
            // constructor fetches every service from the connection active at that moment, so this
            // is how the services get bound to a new connection. References callers already hold
            // keep the old services.
            m_singletonInstance = new TeamcenterServerProxy();
        }
        return m_singletonInstance;
    }
    
    /**
     * Logger used by this class
     */
    private IProcessLogger                                  m_zETSLogger = LoggerFactoryUtil.getDefaultProcessLogger();
    
    /**
     * Creates an instance of TeamcenterServerProxy
     * @throws Exception 
     */
    private TeamcenterServerProxy( ) throws Exception
    {
    	// The field initializer has already set a default logger before this body runs. Here it is
    	// replaced with the main process logger.
    	m_zETSLogger = LoggerFactoryUtil.getProcessLogger( LoggerFactoryUtil.getMainLoggerName() );
    	
    	m_zETSLogger.debugHigh( "Trying to get Dispatcher Management Service...." );
        m_publicDispatcherMgmtService = DispatcherManagementService.getService( ConnectionManager.getActiveConnection() ); 
        m_zETSLogger.debugHigh( "Got Dispatcher Management Service...." );
        m_zETSLogger.debugHigh( "Trying to get Internal Dispatcher Management Service...." );
        m_internalDispatcherMgmtService = com.teamcenter.services.internal.strong.core.DispatcherManagementService.getService(
                                                ConnectionManager.getActiveConnection() );
        m_zETSLogger.debugHigh( "Got Internal Dispatcher Management Service...." );
        m_zETSLogger.debugHigh( "Trying to get Data Management Service...." );
        m_dataManagementService = DataManagementService.getService( ConnectionManager.getActiveConnection() );
        m_zETSLogger.debugHigh( "Got Data Management Service...." );
        m_zETSLogger.debugHigh( "Trying to get File Management Service...." );
        m_zFMServ = FileManagementService.getService( ConnectionManager.getActiveConnection());
        m_zETSLogger.debugHigh( "Got File Management Service...." );
        m_zETSLogger.debugHigh( "Trying to get Public File Management Service...." );
        m_zPubFMServ = com.teamcenter.services.strong.core.FileManagementService.getService( ConnectionManager.getActiveConnection() );
        m_zETSLogger.debugHigh( "Got Public File Management Service...." );
        m_zETSLogger.debugHigh( "Trying to get Session Service...." );
        m_SessionServ = SessionService.getService( ConnectionManager.getActiveConnection());
        m_zETSLogger.debugHigh( "Session service received...." );
        
        // Load the registry
        m_zETSLogger.debugHigh( "Loading registry...." );
        // The registry has to be loaded before fileManagementInit runs. The preference lookup made
        // there goes through checkPartialErrrors, which reads the registry on an access-denied
        // error.
        m_zRegistry = Registry.getRegistry( "com.teamcenter.ets.ets" );
        m_zETSLogger.debugHigh( "Registry load complete...." );
        
        //Initialize file management
        m_zETSLogger.debugHigh( "Trying to initialize FileManagement...." );
        // This must run after the Session Service is obtained, because it reads the
        // Fms_BootStrap_Urls preference through that service. It is also the only place
        // m_zFmsWrapper and m_zFileMgtUtil are set, so every file transfer method depends on it.
        fileManagementInit();
        m_zETSLogger.debugHigh( "Done initializing FileManagement...." );
    }

    
    
    /** method: createRequest
     * Creates a Dispatcher request.
     * 
     * @param primaryObjs The primary objects of the Dispatcher Request.
     * @param secondaryObjs The secondary objects of the Dispatcher Request.
     * @param providerName The provider name of the Dispatcher Request.
     * @param service The service name of the Dispatcher Request.
     * @param priority The priority of the Dispatcher Request.
     * @param startTime The start time of the Dispatcher Request.
     * @param interval The interval of the Dispatcher Request.
     * @param endTime The end time of the Dispatcher Request.
     * @param type The translation request type name of the Dispatcher Request.
     * @param requestArgs The job request arguments to be set in the Dispatcher Request.
     * @param files The files to attach. Key is the attribute name,
     *              value is the file path.
     * 
     * @return The created Dispatcher Request.
     * 
     * @throws Exception If an error occurs during the process.
     */
    @Deprecated
    public ModelObject createRequest(
            ModelObject[] primaryObjs,
            ModelObject[] secondaryObjs,
            String providerName,
            String service,
            int priority,
            String startTime,
            int interval,
            String endTime,
            String type,
            Map<String, String> requestArgs,
            Map<String, String> files ) throws Exception
    {
        m_zETSLogger.trace( "[createRequest] Begin createRequest...", 0 );
        DispatcherManagement.CreateDispatcherRequestArgs[] args = new DispatcherManagement.CreateDispatcherRequestArgs[1];
        args[0] =  new DispatcherManagement.CreateDispatcherRequestArgs();
        args[0].providerName = providerName;
        args[0].serviceName = service;
        args[0].priority = priority;
        args[0].interval = interval;
        args[0].primaryObjects = primaryObjs;
        args[0].secondaryObjects = secondaryObjs;
        
        // A null start time, end time or type leaves that field unset in the arguments.
        if (startTime != null)
        {
        	args[0].startTime = startTime;
        }
        
        if (endTime != null)
        {
        	args[0].endTime = endTime;
        }

        if (type != null)
        {
        	args[0].type = type;
        }
        
        //Attach our requestArgs. These are key/value pairs sent in for the job
        if ( requestArgs != null && !requestArgs.isEmpty() )
        {
            // The array is sized to the map. Keys come in the map's iteration order, and each
            // value is looked up by its key.
            DispatcherManagement.KeyValueArguments[] kvArgs = new DispatcherManagement.KeyValueArguments[requestArgs.size()];
            int i = 0;
            Iterator<String> zIter = requestArgs.keySet().iterator();
            while ( zIter.hasNext() )
            {
                kvArgs[i] = new DispatcherManagement.KeyValueArguments();
                kvArgs[i].key = zIter.next();
                kvArgs[i].value = requestArgs.get( kvArgs[i].key );
                i++;
            }
            args[0].keyValueArgs = kvArgs;
        }
        
        //Attach our files.
        if ( files != null && !files.isEmpty() )
        {
        	DispatcherManagement.DataFiles[] azDataFiles = new DispatcherManagement.DataFiles[files.size()];
            int i = 0;
            Iterator<String> zIter = files.keySet().iterator();
            String scKey = null;
            while ( zIter.hasNext() )
            {
                scKey = zIter.next();
                azDataFiles[i] = new DispatcherManagement.DataFiles();
                azDataFiles[i].key = scKey;
                // Each file is uploaded and committed here, before the request is created. If an
                // upload throws, no request is made. A null result from getImanFile is attached as
                // it is.
                azDataFiles[i].file = getImanFile(files.get( scKey ));
                i++;
            }
            args[0].dataFiles = azDataFiles;
        }        
        
        DispatcherManagement.CreateDispatcherRequestResponse responseObject = m_publicDispatcherMgmtService.createDispatcherRequest( args );
        ModelObject newRequest = null;
        
        // If no request was created and errors were returned, report them.
        if ((responseObject.requestsCreated.length == 0) || (responseObject.requestsCreated[0] == null) && 
            (responseObject.svcData.sizeOfPartialErrors() > 0))
        {
            checkPartialErrrors(responseObject.svcData);
        }
        else if ( responseObject.requestsCreated.length > 0 ) 
        {
            // This is reached whenever the result is non-empty, so the first entry is returned
            // even when it is null.
            newRequest = responseObject.requestsCreated[0];
        }
        
        m_zETSLogger.trace( "[createRequest] End createRequest...", 0 );
        return newRequest;
    }

    /** method: queryRequests
     * Queries Dispatcher requests.
     * 
     * @param providers The provider(s) the query will search for.
     * @param services The service(s) the query will search for.
     * @param states The state(s) the query will search for.
     * @param priorities The priorities the query will search for.
     * 
     * @return The queried Dispatcher Requests.
     */
    @Deprecated
    public ModelObject[] queryRequests(
            String[] providers,
            String[] services,
            String[] states,
            int[] priorities,
            String modifiedDate,
            ModelObject[] primaryObjects,
            String[] taskIDs,
            boolean qUnLoaded
            ) throws Exception
    {
        m_zETSLogger.debugHigh( "[queryRequests] Begin query..." );
        
        // Prepare the query arguments
        com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.QueryDispatcherRequestsArgs[] args = new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.QueryDispatcherRequestsArgs[1];
        args[0] = new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.QueryDispatcherRequestsArgs();        
        
        // Each filter is set only when it is non-null and non-empty. An empty array or empty
        // string leaves the field unset, exactly like null.
        if (  providers != null && providers.length > 0 )
        {
            args[0].providers = providers;
        }
        
        if (  services != null && services.length > 0 )
        {
            args[0].services = services;
        }
        
        if ( states != null && states.length > 0 )
        {
            args[0].states = states;
        }
        
        if (  priorities != null && priorities.length > 0 )
        {
            args[0].priorities = priorities;
        }
        
        if (  modifiedDate != null && modifiedDate.length() > 0 )
        {
            args[0].modifiedDate = modifiedDate;
        }
        
        if (  primaryObjects != null && primaryObjects.length > 0 )
        {
            args[0].primaryObjects = primaryObjects;
        }
        
        if (  taskIDs != null && taskIDs.length > 0 )
        {
            args[0].taskID = taskIDs;
        }
        
        // unLoaded is always sent, unlike the optional filters above.
        args[0].unLoaded = qUnLoaded;

        com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.QueryDispatcherRequestsResponse responseObject 
            = m_internalDispatcherMgmtService.queryDispatcherRequests( args );
        ModelObject[] queryResults = null;
        // Partial errors are checked before the output is read. Only the first output object's
        // requests are returned. When there is no output, the method returns null rather than an
        // empty array.
        checkPartialErrrors(responseObject.svcData);
        if ( responseObject.outputObjects.length > 0 )
        {
            queryResults = responseObject.outputObjects[0].queriedRequests;
        }
        if ( queryResults != null )
        {
            m_zETSLogger.debugHigh( "Query found " + queryResults.length + " requests." );
        }
        else
        {
            m_zETSLogger.debugHigh( "Query found 0 requests." );
        }
        return queryResults;
    }

    /**
     * Updates a Dispatcher request.
     * 
     * @param requestToUpdate The Dispatcher request to be updated.
     * @param currentState The current state of the Dispatcher Request.
     * @param nextState The next state of the Dispatcher Request.
     * @param taskID The task ID of the Dispatcher Request (not used).
     * @param requestArgs The job request arguments to be set in the Dispatcher Request.
     * 
     * @return Return true if update is performed successfully.
     * 
     * @throws Exception If an error occurs during the process.
     */
    @Deprecated
    public boolean updateTranslationRequest( 
            ModelObject requestToUpdate, 
            String currentState,
            String nextState,
            String taskID,
            Map<String, String> requestArgs,
            Map<String, String> files,
            String scType ) throws Exception
    {
        m_zETSLogger.debugHigh( "[updateTranslationRequest] Begin update requests..." );
        boolean requestUpdated = false;
        com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.UpdateDispatcherRequestArgs[] args = 
            new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.UpdateDispatcherRequestArgs[1];
        
        // can we update? Check the states
        if ( !isValidForUpdate( requestToUpdate, currentState, nextState) )
        {
            // don't bother trying to update and return false
            m_zETSLogger.debug( "The request was NOT updated because of current status or the state at which the update being set." );
            return false;
        }
        
        args[0] = 
            new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.UpdateDispatcherRequestArgs();
        // The taskID parameter is never sent.
        args[0].requestToUpdate = requestToUpdate;
        
        // Null and empty strings are treated the same way: the field is left unset.
        if (currentState != null && currentState.length() > 0 )
        {
            args[0].currentState = currentState;
        }
        
        if ( nextState != null && nextState.length() > 0 )
        {
            args[0].nextState = nextState;
        }
        
        if ( scType != null && scType.length() > 0 )
        {
            args[0].type = scType;
        }
        
        // Attach our requestArgs. These are key/value pairs sent in for the job.
        if (  requestArgs != null && !requestArgs.isEmpty() )
        {
            com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InternalKeyValueArguments[] kvArgs = new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InternalKeyValueArguments[requestArgs.size()];
            int i = 0;
            Iterator<String> zIter = requestArgs.keySet().iterator();
            while ( zIter.hasNext() )
            {
                kvArgs[i] = new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InternalKeyValueArguments();
                kvArgs[i].key = zIter.next();
                kvArgs[i].value = requestArgs.get( kvArgs[i].key );
                i++;
            }
            args[0].keyValueArgs = kvArgs;
        }
        
        //Attach our files.
        if ( files != null && !files.isEmpty() )
        {
        	com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InternalDataFiles[] azDataFiles = new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InternalDataFiles[files.size()];
            int i = 0;
            Iterator<String> zIter = files.keySet().iterator();
            String scKey = null;
            while ( zIter.hasNext() )
            {
                scKey = zIter.next();
                azDataFiles[i] = new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InternalDataFiles();
                azDataFiles[i].key = scKey;
                azDataFiles[i].file = getImanFile(files.get( scKey ));
                i++;
            }
            args[0].dataFiles = azDataFiles;
        }
        
        com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.UpdateDispatcherRequestResponse responseObject 
            = m_internalDispatcherMgmtService.updateDispatcherRequests( args );
        
        // An unmatched-state code is swallowed here, so that case shows up only as
        // wasRequestUpdated being false.
        checkPartialErrrors(responseObject.svcData);
        
        if (responseObject != null && responseObject.outputObjects != null && responseObject.outputObjects[0] != null)
        {
            // Only the first output entry is read, matching the single request that was sent.
            requestUpdated = responseObject.outputObjects[0].wasRequestUpdated;
        }
        
        m_zETSLogger.debugHigh( "[updateTranslationRequest] Request update status [" + requestUpdated + "]" );
        return requestUpdated;
    }

    /**
     * Checks if the request state transition and the request's
     * current state is valid.
     * 
     * @param request the request
     * @param currentState the current state
     * @param nextState the next state
     * 
     * @return true if a request can be updated, false otherwise
     * 
     * @throws Exception if any error.
     */
    private boolean isValidForUpdate(ModelObject request, String currentState,
            String nextState) throws Exception
    {
        // A null nextState skips every check and allows the update.
        if (nextState != null)
        {
            // get the current state
            if (currentState == null)
            {
                // When the caller does not pass the current state, it is read from the request. If
                // the property is not loaded yet, the read throws, so the property is fetched from
                // the server and read again.
                try
                {
                    currentState = request.getPropertyObject( "currentState" ).getStringValue();
                }
                catch (Exception zEx)
                {
                    // getProperties may return a different ModelObject than the one passed in, so
                    // the local reference is replaced before reading.
                    request = getProperties(request, "currentState");
                    currentState = request.getPropertyObject( "currentState" ).getStringValue();
                }
            }

            if (currentState == null)
            {
                throw new Exception("Cannot get Request property for currentState");
            }

            // now compare the current with next
            if (currentState.equals( nextState ))
            {
                // Moving a request to the state it already has is refused, so no service call is
                // made.
                return false;
            }

            // enable state transition from CANCELLEd to CANCELLED
            if (currentState.equals( "CANCELLEd" ))
            {
                // Comparisons are case-sensitive. From CANCELLEd only CANCELLED is accepted, so
                // CANCELLEd to COMPLETE returns false. Every other current state accepts any
                // different next state.
                if (!nextState.equals( "CANCELLED" ))
                {
                    // the only state allowed after CANCELLEd is CANCELLED
                    return false;
                }
            }

            // enable state transition from DELETe to DELETE
            if (currentState.equals( "DELETe" ))
            {
                // The same rule applies to DELETe, which may only move to DELETE.
                if (!nextState.equals( "DELETE" ))
                {
                    // the only state allowed after DELETe is DELETE
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * method: insertDatasetVersion
     * Calls the insertDatasetVersion method.
     * 
     * @param resultDataset The dataset of the result.
     * @param version The version number of the dataset.
     * 
     * @return The inserted datasets.
     * 
     * @throws Exception If an error occurs during the process.
     */
    @Deprecated
    public ModelObject[] insertDatasetVersion( 
        ModelObject resultDataset,
        int version ) throws Exception
    {        
        m_zETSLogger.trace( "insertDatasetVersion starts...", 0 );
        com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InsertDatasetVersionArgs[] args = 
            new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InsertDatasetVersionArgs[1];
        args[0] = 
            new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InsertDatasetVersionArgs();
        args[0].dataset = resultDataset;
        args[0].versionNumber = version;
        com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InsertDatasetVersionResponse responseObject 
            = m_internalDispatcherMgmtService.insertDatasetVersion( args );
        checkPartialErrrors(responseObject.svcData);
        ModelObject[] insertedDatasets = responseObject.datasetTags;
        m_zETSLogger.trace( "insertDatasetVersion ends...", 0 );
        return insertedDatasets;
    }
    
    /**
     * method: createDatasetOfVersion
     * Calls the createDatasetOfVersion method.
     * 
     * @param itemRevision The item revision for the version to be added to.
     * @param datasetName The dataset name.
     * @param typeName The dataset type name.
     * @param tool The tool.
     * @param version The version number.
     * 
     * @return The created datasets array.
     * 
     * @throws Exception If an error occurs during the process.
     */
    @Deprecated
    public Dataset[] createDatasetOfVersion(
        ItemRevision itemRevision, 
        String datasetName, 
        String typeName,
        Tool tool,
        int version) throws Exception
    {      
        m_zETSLogger.trace( "createDatasetOfVersion starts...", 0 );
        com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.CreateDatasetOfVersionArgs[] args = 
            new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.CreateDatasetOfVersionArgs[1];
        args[0] = 
            new com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.CreateDatasetOfVersionArgs();
        args[0].itemRevision = itemRevision;
        args[0].datasetName = datasetName;
        args[0].typeName = typeName;
        args[0].tool = tool;
        args[0].version = version;
        com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.CreateDatasetOfVersionResponse responseObject 
            = m_internalDispatcherMgmtService.createDatasetOfVersion( args );    
        checkPartialErrrors(responseObject.svcData);
        m_zETSLogger.trace( "createDatasetOfVersion ends...", 0 );
        return responseObject.createdDatasets;
    }
    
    /**
     * Get the specified preference values.
     * 
     * @param preferenceName Preference name
     * 
     * @return All values for the specified preference name
     * 
     * @throws Exception
     */
    @Deprecated
    public String[] getPreference( String preferenceName )
        throws Exception
    {
        m_zETSLogger.debugHigh( "getPreference " + preferenceName );
        String[] preferenceValues = null;
        
        // Create the preference request object
        Session.ScopedPreferenceNames[] preferencesToRetrieve =
            new Session.ScopedPreferenceNames[1];
        preferencesToRetrieve[0] = new Session.ScopedPreferenceNames();
        // The preference is requested in scope "all". Only the first preference's values are
        // returned, or null when none came back.
        preferencesToRetrieve[0].scope = "all";
        preferencesToRetrieve[0].names = new String[]{preferenceName};
        
        //Retrieve preferences from the session service
        Session.MultiPreferencesResponse responseObject =
            m_SessionServ.getPreferences( preferencesToRetrieve );
        
        checkPartialErrrors(responseObject.serviceData);
        
        // If we have data, get it for our return value
        if ( responseObject.preferences != null && responseObject.preferences.length > 0 )
        {
        	preferenceValues = responseObject.preferences[0].values;
        }
            
        return preferenceValues;
    }
    
    /**
     * Refresh object
     * 
     * @param zObj
     */
    @Deprecated
    public void refresh(ModelObject zObj)
    {
        refresh( new ModelObject[]{zObj} );
    }
    
    /**
     * Refresh objects
     * 
     * @param azObj
     */
    @Deprecated
    public void refresh(ModelObject[] azObj)
    {
        m_zETSLogger.trace( "refresh starts...", 0 );
        // Partial errors are swallowed here, access denied included, so callers get no sign of a
        // failed refresh.
        ServiceData zRes = m_dataManagementService.refreshObjects(azObj);
        try
        {
            checkPartialErrrors(zRes);
        } catch (Exception e)
        {          
        }
        
        m_zETSLogger.trace( "refresh ends...", 0 );
    }
    
    /**
     * Load a property of an object
     * 
     * @param object
     * @param property
     * 
     * @return ModelObject
     * 
     * @throws Exception
     */
    @Deprecated
    public ModelObject getProperties( ModelObject object, String property )
    throws Exception
    {
        return getProperties( object, new String[] { property } );
    }
    
    /**
     * Load properties of an object
     * 
     * @param object
     * @param properties
     * 
     * @return ModelObject
     * 
     * @throws Exception
     */
    @Deprecated
    public ModelObject getProperties( ModelObject object, String[] properties )
                       throws Exception
    {

        m_zETSLogger.debugHigh( "getProperties starts " + Arrays.toString( properties ) );
        
        ModelObject zUpdObj = object;
        
        ServiceData zRes = m_dataManagementService.getProperties(new ModelObject[] { object }, properties);
        
        checkPartialErrrors(zRes);
        
        // This returns the first plain object the service sends back, or the given object when
        // none comes back. Callers should use the return value.
        if ( zRes.sizeOfPlainObjects() > 0 )
        {
            zUpdObj = zRes.getPlainObject(0);
        }
        
        m_zETSLogger.debugHigh( "getProperties ends..." );
        
        return zUpdObj;
    }
 
    /**
     * Load a property of objects
     * 
     * @param objects
     * @param property
     * 
     * @throws Exception
     */
    @Deprecated
    public void getProperties( ModelObject[] objects, String property )
                       throws Exception
    {
        getProperties( objects, new String[] { property } );
    }
    
    /**
     * Load properties of objects
     * 
     * @param objects
     * @param properties
     * 
     * @throws Exception
     */
    @Deprecated
    public void getProperties( ModelObject[] objects, String[] properties )
                       throws Exception
    {

        m_zETSLogger.trace( "getProperties starts...", 0 );
        
        // A null array is a no-op. Otherwise, properties are loaded into the given objects and
        // nothing is returned.
        if ( objects != null )
        {
            ServiceData zRes = m_dataManagementService.getProperties(objects, properties);
            checkPartialErrrors(zRes);
        }
        m_zETSLogger.trace( "getProperties ends...", 0 );

    }
    
    /**
     * Method to set property
     * 
     * @param azModObject
     * @param azPropMap properties and values to set
     * 
     */
    protected void setProperties( ModelObject[] azModObject,
                                  Map            azPropMap)
                                  throws Exception
    {

        m_zETSLogger.trace( "setProperties starts ", 0 );
        
        ServiceData zRes = 
            m_dataManagementService.setProperties( azModObject, azPropMap );
        checkPartialErrrors(zRes);
        
        m_zETSLogger.trace( "setProperties ends...", 0 );
    }
    
    /**
     * Delete an object
     * 
     * @param zObj the Teamcenter object
     */
    @Deprecated
    public void delete(ModelObject zObj)
    {
        delete( new ModelObject[]{zObj} );  
    }
    
  /**
   * Delete objects
   * 
   * @param azObj the Teamcenter objects
   */
    @Deprecated
  public void delete(ModelObject[] azObj)
  {
      m_zETSLogger.trace( "delete starts...", 0 );
      ServiceData zRes = m_dataManagementService.deleteObjects(azObj);
      try
      {
          // As in refresh, partial errors from the delete are caught and dropped.
          checkPartialErrrors(zRes);
      } catch (Exception e)
      {          
      }       
      m_zETSLogger.trace( "delete ends...", 0 );
  }
  
    /**
     * We can get the model object from the UID here.  
     * 
     * @param scUID of the object
     * @return the modelObject
     */
  @Deprecated
  public ModelObject getModelObject (String scUID ) throws Exception
  {
      ModelObject[] zModObjs = getModelObject (new String[]{scUID});
      // This assumes the UID loads. An empty result raises an index exception here.
      return zModObjs[0];
  }
  
    /**
     * We can get the model objects from the UIDs here.  
     * 
     * @param ascUID the UIDs of the objects
     * @return the modelObjects
     */
  @Deprecated
  public ModelObject[] getModelObject (String[] ascUID ) throws Exception
  {
      m_zETSLogger.trace( "getModelObject starts...", 0 );
      int iObjs;
      ServiceData zServData = m_dataManagementService.loadObjects( ascUID );
      checkPartialErrrors(zServData);
      // The result holds only the objects the service returned, so it can be shorter than ascUID.
      iObjs = zServData.sizeOfPlainObjects();
      ModelObject[] zModObjs = new ModelObject[iObjs];
      for (int i = 0; i< iObjs; i++)
      {
          zModObjs[i] = zServData.getPlainObject(i);
      }
      m_zETSLogger.trace( "getModelObject ends...", 0 );
      return zModObjs;
  }
  
    /**
     * This method creates relation between two teamcenter objects givan valid relation type
     * 
     * @param priObject      Primary object
     * @param relationType   valid relation type
     * @param secObject      Secondary object
     * @throws Exception 
     */
  @Deprecated
  public void createRelation (ModelObject priObject, 
                                 String relationType, 
                                 ModelObject secObject)
                                 throws Exception
  {
      m_zETSLogger.trace( "createRelation starts...", 0 );
      DataManagement.Relationship[] azRelationships=new DataManagement.Relationship[1];
      azRelationships[0]= new DataManagement.Relationship();
      azRelationships[0].primaryObject = priObject;
      azRelationships[0].secondaryObject = secObject;
      azRelationships[0].relationType = relationType;
      DataManagement.CreateRelationsResponse zCrRes = 
          m_dataManagementService.createRelations(azRelationships);    
    checkPartialErrrors(zCrRes.serviceData);
    m_zETSLogger.trace( "createRelation ends...", 0 );
  }
  
  /**
   * This method deletes relation between two teamcenter objects givan valid relation type
   * 
   * @param priObject      Primary object
   * @param relationType   valid relation type
   * @param secObject      Secondary object
   * @throws Exception 
   */
  @Deprecated
  public void deleteRelation (ModelObject priObject, 
                                 String relationType, 
                                 ModelObject secObject)
                                 throws Exception
  {
      m_zETSLogger.trace( "deleteRelation starts...", 0 );
      DataManagement.Relationship[] azRelationships=new DataManagement.Relationship[1];
      azRelationships[0]= new DataManagement.Relationship();
      azRelationships[0].primaryObject = priObject;
      azRelationships[0].secondaryObject = secObject;
      azRelationships[0].relationType = relationType;
      ServiceData zRes = m_dataManagementService.deleteRelations(azRelationships);
      checkPartialErrrors(zRes);
      m_zETSLogger.trace( "deleteRelation ends...", 0 );
  }
  
  /**
   * Method to get children of object for given relation types.
   * 
   * @param zParent     Parent object
   * @param relationFilters Array of RelationAndTypesFilter2 objects
   * @return     Children objects as an array of ModelObject
   */
  @Deprecated
  public ModelObject[] getChildrenPrimary (
                           ModelObject zParent,
      com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter2[] relationFilters)
  {
      m_zETSLogger.trace( "getChildrenPrimary starts...", 0 );
      ArrayList<ModelObject> childrenlist = new ArrayList<ModelObject>();
      com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsPref zExpandPref = new com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsPref();
      zExpandPref.expItemRev = true;
      // A null filter array keeps the preference's default info.
      if (relationFilters != null)
      {
          zExpandPref.info = relationFilters;
      }
      com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsResponse zRes = 
          m_dataManagementService.expandGRMRelationsForPrimary(new ModelObject[] {zParent}, zExpandPref);
      try
      {
          // Partial errors are ignored; whatever output came back is still walked.
          checkPartialErrrors(zRes.serviceData);
      } catch (Exception e)
      {
          
      }
      for (com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsOutput zOut : zRes.output)
      {
          // Only output for zParent itself is collected. An empty array is returned when nothing
          // matches.
          if ( zOut.inputObject.equals( zParent ) )
          {
              for (com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsData zRelData : zOut.otherSideObjData)
              {
                  for (ModelObject zObj : zRelData.otherSideObjects)
                  {
                      childrenlist.add(zObj);
                  }
              }
          }
      }
      m_zETSLogger.trace( "getChildrenPrimary ends...", 0 );
      return childrenlist.toArray(new ModelObject[0]);
  }
  
  /**
   * Get the type information of a dataset type.
   * 
   * @param datasetTypeName the dataset type name
   * @return the dataset type information
   * @throws Exception 
   */
  @Deprecated
public com.teamcenter.services.strong.core._2007_06.DataManagement.DatasetTypeInfo[]  getDatasetTypeInfo(String datasetTypeName) throws Exception
  {
      m_zETSLogger.trace( "getDatasetTypeInfo starts...", 0 );
      com.teamcenter.services.strong.core._2007_06.DataManagement.DatasetTypeInfoResponse dtiRes = m_dataManagementService.getDatasetTypeInfo(new String[] {datasetTypeName});
      checkPartialErrrors(dtiRes.serviceData);
      m_zETSLogger.trace( "getDatasetTypeInfo ends...", 0 );
      return dtiRes.infos;
  }
  
  /**
   * Change owner of an object
   * 
   * @param zObject
   * @param newUser
   * @param newGroup
   * @throws Exception 
   */
  @Deprecated
  public void changeOwner(ModelObject zObject, User newUser, Group newGroup) throws Exception {
      m_zETSLogger.trace( "changeOwner starts...", 0 );
      // The service is fetched from the connection active now, rather than from the cached
      // m_dataManagementService.
      DataManagementService dmServ = DataManagementService.getService(
              ConnectionManager.getActiveConnection()
              );
      DataManagement.ObjectOwner[] azOwners=new DataManagement.ObjectOwner[1];
      azOwners[0]=new DataManagement.ObjectOwner();
      azOwners[0].object = zObject;
      azOwners[0].group = newGroup;
      azOwners[0].owner = newUser;
      ServiceData zData = dmServ.changeOwnership(azOwners);
      checkPartialErrrors(zData);
      m_zETSLogger.trace( "changeOwner ends...", 0 );
  }
  
  /**
   * Get an ItemRevision given ItemId and RevisionId
   * 
   * @param scItemId item id
   * @param scRevId revision id
   * @return ItemRevision
   * @throws Exception
   */
  @Deprecated
  public ItemRevision getItemFromId(String scItemId, String scRevId) throws Exception 
  {
      m_zETSLogger.trace( "getItemFromId starts...", 0 );
      ItemRevision zItemRev = null;      
      com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdInfo[] azItemInfos = new com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdInfo[1];
      
      azItemInfos[0] = new com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdInfo();
      azItemInfos[0].itemId = scItemId;
      azItemInfos[0].revIds = new String[]{scRevId};
          
      com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdResponse zRes = m_dataManagementService.getItemFromId(azItemInfos, 0, new com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdPref());
      try
      {
          // Partial errors are dropped. The result is null when no item or no revision came back.
          checkPartialErrrors(zRes.serviceData);
      } catch (Exception e)
    {

    }
    
    if ( zRes.output.length >= 1 && zRes.output[0].itemRevOutput.length >= 1 )
    {
        zItemRev = zRes.output[0].itemRevOutput[0].itemRevision;
    }
    
    m_zETSLogger.trace( "getItemFromId ends...", 0 );
    return zItemRev;
  }
  
    /**
     * This method returns a physical file from staging area given an ImanFile
     * @param zFile        ImanFile
     * @param scStagingDir location of staging area
     * @return File
     * @throws Exception
     */
  @Deprecated
  public File getFileToStaging(ImanFile zFile, String scStagingDir) throws Exception 
  {
   
      m_zETSLogger.trace( "getFileToStaging starts...", 0 );
      
      FileChannel srcChannel = null;
      FileChannel dstChannel = null;
      File[] fileToCopy;
      File zDestFile = null;      
      String scOrgFileName = null;
      // With a null zFile no name is loaded, and scOrgFileName stays null when it is used below as
      // the staging file name.
      if (zFile != null) 
      {
          // The property is loaded through the current singleton. After a re-initialization, that
          // may be a different instance from this one.
          zFile = (ImanFile) getInstance().getProperties( zFile, "original_file_name" );
          scOrgFileName = zFile.get_original_file_name();
      }
      
      // download through FSC
      if ( m_qUseFSC )
      {
          ImanFile[] files = {zFile};
          FileManagement.FileTicketsResponse response = m_zPubFMServ.getFileReadTickets(files);
          checkPartialErrrors(response.serviceData );
          // Get ticket for file
          String scTicket = (String) response.tickets.get(zFile);
          // The read ticket is registered with the FMS wrapper to get the uid used for the
          // download. Unregistering it in finally releases the ticket even when the download
          // throws.
          String uid = m_zFmsWrapper.RegisterTicket(scTicket);            
          try
          {
              // Ask FMS to download the file                               
              zDestFile = m_zFmsWrapper.DownLoadTransientFile( "DC", null, null, uid, scStagingDir, scOrgFileName );            
          }
          finally
          {
              m_zFmsWrapper.UnRegisterTicket(uid);
          }
      }
      else
      {
          // Partial errors from getFiles are logged, and only the first one, but never thrown.
          // This path carries on with whatever files came back.
          GetFileResponse getFileResp = m_zFileMgtUtil.getFiles(new ImanFile[]{zFile});
                    
          // At this point, partial errors may have occured but we persist on.
          if ( getFileResp.sizeOfPartialErrors() > 0 )
          {
              // If we have a partial error, then log it
              String scErrorMsg = "SOA Partial Error received: " + Arrays.toString( getFileResp.getPartialError( 0 ).getMessages() );
              m_zETSLogger.error( scErrorMsg );
          }
          
          // Once we have the list of files loop over them.
          fileToCopy = getFileResp.getFiles();
          
          // Every returned file is copied to the same name in the staging directory. With several
          // files, each copy overwrites the previous one and the last is returned. Null entries
          // are skipped.
          for (File file : fileToCopy) 
          {
              if ( file != null )
              {
                  try
                  {
                      // Make sure we get a handle on the channel and copy the file
                      srcChannel = new FileInputStream(file).getChannel();
                      zDestFile = new File(scStagingDir, scOrgFileName);
                      dstChannel = new FileOutputStream( zDestFile).getChannel();
                      // The whole source is copied in one transfer, starting at position 0 of the
                      // destination.
                      dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                  }
                  catch ( IOException e )
                  {
                      String scErrorMsg = "IOException while copying file: " + e.getMessage();
                      m_zETSLogger.error( scErrorMsg );
                      throw e;
                  }
                  finally
                  {
                      // Cleanup
                      if ( srcChannel != null )
                      {
                        srcChannel.close();
                      }
                      if ( dstChannel != null )
                      {
                        dstChannel.close();
                      }
                  }
              }
          }        
      }
      
      m_zETSLogger.trace( "getFileToStaging ends...", 0 );
     // This is null when the FCC path returned no non-null file.
     return zDestFile;
 }
  
    /**
     * Create an ImanFile object in Teamcenter from a file in staging.
     * 
     * @param scFilePath the path to the file in staging
     * @return the created ImanFile
     * @throws Exception
     */
  @Deprecated
  public ImanFile getImanFile(String scFilePath) throws Exception {
      m_zETSLogger.trace( "getImanFile starts...", 0 );
      ImanFile zIFile = null;
      // Only the bare file name is sent to the server; the full path is used just for the upload.
      // Tickets and committed files are looked up by that name, so "/stage/out/a.pdf" is keyed as
      // "a.pdf".
      File zFile = new File(scFilePath);
      String scFileName = zFile.getName();
      com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetRegularFileWriteTicketsInput azArgs[] =
              new com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetRegularFileWriteTicketsInput[1];
      {
          azArgs[0] = new com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetRegularFileWriteTicketsInput();
          azArgs[0].clientId = "DispatcherClient";
          
          com.teamcenter.services.internal.strong.core._2008_06.FileManagement.RegularFileInfo azInfo[] =
              new com.teamcenter.services.internal.strong.core._2008_06.FileManagement.RegularFileInfo[1];
          {
              azInfo[0] = new com.teamcenter.services.internal.strong.core._2008_06.FileManagement.RegularFileInfo();
              azInfo[0].fileName = scFileName;
              // The file is registered as non-text.
              azInfo[0].isText = false;                
          }
          azArgs[0].regularFileInfos = azInfo;                        
      }
      com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetRegularFileWriteTicketsResponse zRes = m_zFMServ.getRegularFileTicketsForUpload( azArgs );
      checkPartialErrrors(zRes.serviceData);
      // Without a write ticket for the name, nothing is uploaded and null is returned.
      if (zRes.writeTickets.containsKey(scFileName))
      {
          String scWriteTicket = (String) zRes.writeTickets.get(scFileName);
          String scFileUid = m_zFmsWrapper.RegisterTicket(scWriteTicket);
          try
          {
              // Unregistering in finally releases the ticket even if the upload throws. In that
              // case the commit below is skipped.
              m_zFmsWrapper.uploadFileToPlm(scFileUid, null, null, scFilePath);
          }
          finally
          {
              m_zFmsWrapper.UnRegisterTicket(scFileUid);
          }
          // Now build commit args array and make commit call
          com.teamcenter.services.internal.strong.core._2008_06.FileManagement.CommitUploadedRegularFilesInput azCommitArgs[] =
              new com.teamcenter.services.internal.strong.core._2008_06.FileManagement.CommitUploadedRegularFilesInput[1];
          {
              azCommitArgs[0] = new com.teamcenter.services.internal.strong.core._2008_06.FileManagement.CommitUploadedRegularFilesInput();
              azCommitArgs[0].clientId = "DispatcherClient";
              azCommitArgs[0].fileName = scFileName;
              // The commit reuses the write ticket and the clientId sent with the ticket request.
              azCommitArgs[0].fileTicket = scWriteTicket;
          }
          com.teamcenter.services.internal.strong.core._2008_06.FileManagement.CommitUploadedRegularFilesResponse zCommitRes = m_zFMServ.commitRegularFiles(azCommitArgs);
          checkPartialErrrors(zCommitRes.serviceData);
          // The result is null when the commit returns no file under that name.
          if (zCommitRes.files.containsKey(scFileName))
          {
              zIFile = (ImanFile) zCommitRes.files.get(scFileName);
          }
      }
      m_zETSLogger.trace( "getImanFile ends...", 0 );
      return zIFile;
  }
  
  /**
   * @return the FileMgtUtil
   */
  @Deprecated
  public FileManagementUtility getFileMgtUtil()
  {
      // This returns the utility built in fileManagementInit for the transfer mode chosen there.
      return m_zFileMgtUtil;
  }
  
  /**
   * @return the FMS wrapper
   */
  FMSWrapper getFmsWrapper()
  {
      // This gives package-private access to the wrapper chosen in fileManagementInit, either
      // FSCWrapper or FCCWrapper.
      return m_zFmsWrapper;
  }          
  
    /** 
     * Set the bypass flag on the session.
     * 
     * @param scBypassFlag the bypass flag.
     * @throws Exception
     */
  public void setBypass(String scBypassFlag) throws Exception {
      m_zETSLogger.trace( "setBypass starts...", 0 );
      com.teamcenter.services.strong.core._2007_12.Session.StateNameValue[] azSNV = new com.teamcenter.services.strong.core._2007_12.Session.StateNameValue[1];
      azSNV[0] = new com.teamcenter.services.strong.core._2007_12.Session.StateNameValue();
      // The session state named bypassFlag is set to the given string unchanged.
      azSNV[0].name = "bypassFlag";
      azSNV[0].value = scBypassFlag;
      ServiceData zRes = m_SessionServ.setUserSessionState(azSNV);
      checkPartialErrrors(zRes);
      m_zETSLogger.trace( "setBypass ends...", 0 );
  }
  
    /**
     * Get the teamcenter volume from the session. 
     * 
     * @return the ImanVolume
     * @throws Exception
     */
  public ImanVolume getSessionVol() throws Exception
  {
      m_zETSLogger.trace( "getSessionVol starts...", 0 );
      ImanVolume zImanVol = null;
      Session.GetTCSessionInfoResponse zSessionInfoResp = m_SessionServ.getTCSessionInfo();
      // A null response is logged and turned into an exception instead of returning null.
      if (zSessionInfoResp != null)
      {
          checkPartialErrrors(zSessionInfoResp.serviceData);
          zImanVol = zSessionInfoResp.tcVolume;
          m_zETSLogger.trace( "getSessionVol ends...", 0 );
          return zImanVol;
      }
      String scMsg = "GetTCSessionInfoResponse is null";
      m_zETSLogger.error( scMsg );
      throw new Exception(scMsg);
  }

    /**
     * Set the teamcenter volume for the current session.
     * 
     * @param zVolume the volume to be set
     * @throws Exception
     */
  public void setSessionVol(ImanVolume zVolume) throws Exception
  {
      m_zETSLogger.trace( "setSessionVol starts...", 0 );
      com.teamcenter.services.strong.core._2007_12.Session.StateNameValue[] azSNV = new com.teamcenter.services.strong.core._2007_12.Session.StateNameValue[1];
      azSNV[0] = new com.teamcenter.services.strong.core._2007_12.Session.StateNameValue();
      azSNV[0].name = "volume";
      // zVolume must not be null; the session state is set to its UID.
      azSNV[0].value = zVolume.getUid();
      ServiceData zRes = m_SessionServ.setUserSessionState(azSNV);
      checkPartialErrrors(zRes);
      m_zETSLogger.trace( "setSessionVol ends...", 0 );
  }
  
    /**
     * If there are any partial errors, throw an exception with the first partial error
     * in the list.  The caller can climb the error stack using the message list if required.
     * 
     * @param zServiceData    ServiceData object returned by a method invocation
     * @throws Exception    Caller can use stack trace or message stack to get descriptive error
     */
    private void checkPartialErrrors(ServiceData zServiceData)
        throws Exception
    {
        boolean qThrow = false;
        // Only the first partial error is inspected, and only its first code. Any further errors
        // are counted in the log but never examined, so an ignorable code at index 0 hides every
        // error after it.
        if ( zServiceData.sizeOfPartialErrors() > 0 )
        {
            m_zETSLogger.debugHigh( "[checkPartialErrrors] " + zServiceData.sizeOfPartialErrors() + " errors were found." );
        	// Look at the code of the first error.
            ErrorStack errorStack = zServiceData.getPartialError( 0 );
            
            // This assumes the first error stack holds at least one code.
            int partialErrorCode = errorStack.getCodes()[0];
        	m_zETSLogger.debugHigh( "Error code is " + partialErrorCode );
        	
            // ERROR_UNMATCHED_STATE and ERROR_INST_VIOLATES_UNIQUE return normally, so callers
            // carry on as if the call succeeded. ERROR_ACCESS_DENIED throws a
            // GeneralSecurityException. Any other code throws a plain Exception that carries the
            // first error's messages.
            switch ( partialErrorCode )
            {
                case ERROR_UNMATCHED_STATE:
                    m_zETSLogger.debugHigh( "Unmatched set state error was returned, returning false to client for update." );
                    break;
                    
                case ERROR_ACCESS_DENIED: 
                    // The message is read from the registry, so m_zRegistry must already be loaded
                    // whenever a service call can report access denied.
                    String errorMessage = m_zRegistry.getString("TeamcenterServerProxy.AccessDenied");
                    m_zETSLogger.error( errorMessage );
                    throw new GeneralSecurityException( errorMessage );
                    
                case ERROR_INST_VIOLATES_UNIQUE:
                    // This error can occur when multiple dispatcher clients are working on the same request.
                    m_zETSLogger.info( "Ignoring error. Possible multiple DispatcherClients updating same DispatcherRequest at the same time." );
                    break;
                    
                default:
                    qThrow = true; 
                    break;    
            }
            
            if ( qThrow )
            {
                String scErrorMsg = "SOA Partial Error received: " + Arrays.toString( zServiceData.getPartialError( 0 ).getMessages() );
                m_zETSLogger.error( scErrorMsg );
                throw new Exception( scErrorMsg );
            }
        }
    }
    
    /**
     * Initialize the file management code.
     * 
     * @throws Exception
     */
    private void fileManagementInit( )
    throws Exception
    {
        // Load the properties file
        Properties zProp = ETSInit.getETSProperties();
        
        //Should we use FSC?
        m_qUseFSC = Boolean.valueOf( zProp.getProperty( "Service.UseFSC", "true" ) );
       
        // Boolean.valueOf treats only "true", in any letter case, as true. An absent property
        // defaults to FSC, but any other text, such as "yes" or "1", selects FCC.
        if ( m_qUseFSC )
        {
        	String scAssignedFsc = zProp.getProperty("Service.AssignedFsc");
        	String[] ascAssignedFsc = null;
        	
        	if (scAssignedFsc != null && scAssignedFsc.length() > 0)
        	{
        		// The list is split on commas with no trimming, so "a, b" yields "a" and " b". An
        		// absent or empty property gives null.
        		ascAssignedFsc = scAssignedFsc.split(",");
        	}
        	
        	// The bootstrap URLs come from the database preference, not the properties file. The
        	// FSC wrapper and the file management utility are given the same lists.
        	String[] ascFMSUrlList = getPreference("Fms_BootStrap_Urls");
        	
        	m_zETSLogger.debug( "Fms_BootStrap_Urls obtained from database: " + Arrays.toString( ascFMSUrlList ) );
        	m_zETSLogger.debug( "Service.AssignedFsc obtained from properties: " + Arrays.toString( ascAssignedFsc ) );
        	
        	m_zFmsWrapper = new FSCWrapper( null, ascAssignedFsc, ascFMSUrlList, null );
            m_zFileMgtUtil = new FileManagementUtility(ConnectionManager.getActiveConnection(), null, ascAssignedFsc, ascFMSUrlList, null );
        }                                   
        else
        {
            // Otherwise use FCC
            m_zFmsWrapper = new FCCWrapper();
            // In FCC mode the utility is built from the connection alone.
            m_zFileMgtUtil = new FileManagementUtility(ConnectionManager.getActiveConnection());
        }      
    }    
}
