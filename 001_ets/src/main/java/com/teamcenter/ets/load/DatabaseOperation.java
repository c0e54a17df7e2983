package com.teamcenter.ets.load;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.extract.TaskPrep;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;
import com.teamcenter.translationservice.task.TranslationData;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslationTaskUtil;
import com.teamcenter.translationservice.task.types.TranslationSrcInfoItemFiletypeType;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Enumeration;
import java.util.List;

/**
 * DatabaseOperation is the helper class for the XXXExtractLoad classes. 
 * It leaves the method load() abstract.
 * <br/><br/>
 * For each source translation data of the task, the primary and secondary
 * objects are queried from the DB map info, the data is validated and then
 * loaded via loadPre(), load() and loadPost().
 */
public abstract class DatabaseOperation implements IDatabaseOperation {
    /**
     * Resource registry.
     */
    protected Registry registry;

    /**
     * TranslationRequest object
     */
    protected ModelObject request;
    
    /**
     * TransTask object
     */
    protected TranslationTask transTask;
    
    /**
     * TaskLogger object
     */
    protected ITaskLogger m_zTaskLogger = LoggerFactoryUtil.getDefaultTaskLogger();
    
    /**
     * Directory pointing to where result files are.
     */
    protected String m_scResultDir;

    /**
     * boolean processOnlySourceFileType determines whether to process source file type in translationSrcInfo.
     */
    protected boolean processOnlySourceFileType = true;

    /**
     * boolean updateExistingVisData determines whether to update existing visualization data.
     */
    protected boolean updateExistingVisData = false;
    
    /**
     * The current source translationData.
     */
    protected TranslationData transData;

    /**
     * The primary object for loading results.
     */
    protected ModelObject primaryObj;

    /**
     * The secondary object for loading results.
     */
    protected ModelObject secondaryObj;
    
    /**
     * Flag indicating whether soft failure handling is enabled or not.
     */
    protected boolean softFailureHandlingEnabled = true;

    /**
     * Flag indicating if we encountered a soft failure.
     */
    protected boolean softFailureEncountered = false;
    
    /**
     * Default constructor.
     */
    public DatabaseOperation() {
    }

    @Override
    public void init(ModelObject zRequest,
    		TranslationTask zTransTask, 
            String scResultDir,
            ITaskLogger zTaskLogger) 
        throws Exception
    {
		request = zRequest;
        transTask = zTransTask;
        m_zTaskLogger = zTaskLogger;
        m_scResultDir = scResultDir;
        updateExistingVisData = TaskPrep.getUpdateExistingVisData(zRequest, zTaskLogger);
        registry = Registry.getRegistry("com.teamcenter.ets.ets");

        
        //Determine whether or not soft failure handling is enabled.  Soft failure handling
        //is a means by which we can mark the job as a failure, but continue in order to
        //load other data.
        softFailureHandlingEnabled = Boolean.valueOf( ETSInit.getETSProperties().getProperty("Service.EnableSoftFailureHandling", "true") );
        m_zTaskLogger.debug("softFailureHandlingEnabled = " + softFailureHandlingEnabled);
    }
    
    @Override
    public void processTaskPre() 
        throws Exception {
        softFailureEncountered = false;
    }
    
    @Override
    public boolean softFailureEncountered() {
        return softFailureEncountered;
    }
    
    @Override
    public void processTask() 
        throws Exception {
        
        //process each source translationData in turn
        Enumeration zTransDataElem = transTask.enumerateTranslationData();
        while (zTransDataElem.hasMoreElements()) {
            transData = (TranslationData)zTransDataElem.nextElement();
            //validate and load the input data
            try {
                if( !processOnlySourceFileType || transData.getTranslationSrcInfo().getFiletype() == TranslationSrcInfoItemFiletypeType.SOURCE ) {
                    query();
                    if (validate()) {
                        loadPre();
                        load();
                        loadPost();
                    }
                }
            } catch (Exception zEx) {
                if (softFailureHandlingEnabled) {
                    m_zTaskLogger.warn("Soft Failure ", zEx);
                    softFailureEncountered = true;
                } else {
                    throw zEx;
                }
            }
        }
    }    
    
    @Override
    public void processTaskPost() 
        throws Exception {        
    }

    /**
	 * Get the required model objects used for loading.
	 */
	public void query() throws Exception {
		//retrieve primary and secondary objects
        primaryObj = null;
        secondaryObj = null;
        
        TranslationDBMapInfo zMapInfo = transData.getTranslationDBMapInfo();
        if (zMapInfo != null) {
	        List zPriObjList = TranslationTaskUtil.getUserAttrValue(zMapInfo, "priobjuid");
			if (zPriObjList != null && zPriObjList.size() > 0) {
		        String scPriObjStr = (String)zPriObjList.get(0);
		        if (scPriObjStr != null) {
		            primaryObj = SoaHelper.getModelObject(scPriObjStr);
		        }
			}
	        
			List zSecObjList = TranslationTaskUtil.getUserAttrValue(zMapInfo, "secobjuid");
			if (zSecObjList != null && zSecObjList.size() > 0) {
		        String scSecObjStr = (String)zSecObjList.get(0);
		        if (scSecObjStr != null) {
		            secondaryObj = SoaHelper.getModelObject(scSecObjStr);
		        }
			}
        }
        
        if (primaryObj == null) {
            throw new Exception("Primary Object is not set.");
        }
        
        if (secondaryObj == null) {
            throw new Exception("Secondary Object is not set.");
        }        
	}

	/**
	 * Helper to implement any type of validation before the load is done.
     *
     * @return true if validation is successful, otherwise false. 
	 */
	public boolean validate() throws Exception {
		return true;
	}

	/**
	 * Make any modifications before the load is done.
	 */
	public void loadPre() throws Exception {
	}

	/**
	 * Load the database.
	 */
	abstract public void load() throws Exception;

	/**
	 * After the load, post process is done to make any modifications.
	 */
	public void loadPost() throws Exception {
	}
}
