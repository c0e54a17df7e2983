package com.teamcenter.ets.load;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.tstk.util.log.ITaskLogger;

/**
 * Interface that the XXXExtractLoad classes will implement.  
 * It contains the methods init(), processTaskPre(), processTask(),
 * processTaskPost() and softFailureEncountered().
 */
public interface IDatabaseOperation {
    /**
     * Initialize the database operation prior to processing.
     *
     * @param zRequest The originating request of this database operation.
     * @param zTransTask Task containing the result information for this database operation. 
     * @param scResultDir Directory containing the result files for this database operation.
     * @param zTaskLogger Logger for this database operation.
     */
    public void init(ModelObject zRequest,
    		TranslationTask zTransTask, 
            String scResultDir,
            ITaskLogger zTaskLogger) 
        throws Exception;
    
    /**
     * Called prior to processing of the task elements.
     */
    public void processTaskPre() 
        throws Exception;
    
    /**
     * Called to process the task elements.
     */
    public void processTask() 
        throws Exception;
    
    /**
     * Called after processing of the task elements.
     */
    public void processTaskPost() 
        throws Exception;

    /**
     * Indicates if a soft failure was encountered.
     *
     * @return true if soft failure encountered, otherwise false.
     */
    public boolean softFailureEncountered();
}
