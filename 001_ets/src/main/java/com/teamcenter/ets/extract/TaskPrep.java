package com.teamcenter.ets.extract;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

/**
 * TaskPrep is the abstract helper class for translator-specific 
 * XXXExtractTaskPrep classes. It implements init(), isSuperseded() and
 * createSuccessorTranslationRequests(), and leaves prepareTask() abstract.
 * <br/><br/>
 * XXXExtractTaskPrep translator-specific classes take a translation request
 * and a staging directory as input and use this data to populate a
 * translation task structure.
 */
public abstract class TaskPrep implements ITaskPrep {
    /**
     * Helper class for dataset and related object creation. For more information,
     * see the DataSetHelper class.
     */
    protected DataSetHelper dsHlpr;

    /**
     * TranslationRequest object
     */
    protected ModelObject request;

    /**
     * TaskLogger object
     */
    protected ITaskLogger m_zTaskLogger = LoggerFactoryUtil.getDefaultTaskLogger();

    /**
     * Directory for staging results.
     */
    protected String stagingLoc;

    /**
     * Indicates whether to override or not when existing visualization data is found.
     */
    public static boolean updateExistingVisData = false;

    /**
     * Indicates whether or not this translation request has been
     * superseded by another translation request. Subclasses are
     * responsible for setting this value.
     */
    protected boolean isSuperseded = false;

    /**
     * Default constructor.
     */
    public TaskPrep() {
    }

    @Override
    public void init(
        ModelObject request, 
        String scSrcDir,
        ITaskLogger zTaskLogger)
        throws Exception {
        this.request = request;
        this.m_zTaskLogger = zTaskLogger;
        this.stagingLoc = scSrcDir;

		//initialize the update existing data flag from the service properties file
		updateExistingVisData = getUpdateExistingVisData(request, zTaskLogger);
        //instantiate a DataSetHelper
        this.dsHlpr = new DataSetHelper(zTaskLogger, updateExistingVisData, false);
    }

    /**
     * Gets whether existing visualization data is replaced for a request: the service property
     * Service.UpdateExistingVisualizationData, overridden by the request's ETSUpdOvr argument.
     *
     * @param request the translation request
     * @param zTaskLogger the task logger
     * @return true if existing visualization data is replaced
     * @throws Exception if the request's arguments cannot be read
     */
    public static boolean getUpdateExistingVisData(ModelObject request, ITaskLogger zTaskLogger)
        throws Exception {
		boolean updateExistingVisData = Boolean.parseBoolean( 
			ETSInit.getETSProperties().getProperty("Service.UpdateExistingVisualizationData", "false"));
		String updOvr = TranslationRequest.getTranslationArgValue(request, "ETSUpdOvr");
		if (updOvr != null) {
	     	zTaskLogger.debug("Translation arg for updateExistingVisData = " + updOvr);
			if (updOvr.compareTo("true") == 0) {
				updateExistingVisData = true;
			} else if (updOvr.compareTo("false") == 0) {
				updateExistingVisData = false;
			}
		}
		zTaskLogger.debug("updateExistingVisData = " + updateExistingVisData);        
        return updateExistingVisData;
    }

    @Override    
    public boolean isSuperseded() {
        return this.isSuperseded;
    }

    @Override    
    public void createSuccessorTranslationRequests()
        throws Exception {
        //Nothing to do by default
    }
    
    abstract public TranslationTask prepareTask() throws Exception;
}
