package com.teamcenter.ets.extract;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.tstk.util.log.ITaskLogger;

public interface ITaskPrep
{
    /************************************************************************
     * Must be used to initialize the class with a request.
     * This will be called just before prepareTask() method.
     * @param request
     * @param scStagingLoc
     * @param zTaskLogger
     * @throws Exception 
     */
    public void init( ModelObject request, String scStagingLoc, ITaskLogger zTaskLogger) throws Exception;
    
    
    /*************************************************************
     * This method should prepare the StagingLoc for translation
     * and return a translation task describing the data to translate.
     * A task without translation data means nothing is to be translated.
     * Returning null is treated as an error.
     * @throws Exception 
     * @return a translation task with data information about the 
     *         translation sets
     */
    public TranslationTask prepareTask() throws Exception;
    
    
    /***********************************************************
     * Returns true if a given input in the request has been superseded.
     * @return
     */
    public boolean isSuperseded();
    
    /************************************************************
     * Creates a set of successor translation requests based on one
     * single translation request. Called when the request has been superseded.
     * @throws Exception 
     */
    public void createSuccessorTranslationRequests() throws Exception;
}
