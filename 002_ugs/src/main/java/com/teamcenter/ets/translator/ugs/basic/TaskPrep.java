package com.teamcenter.ets.translator.ugs.basic;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.util.Calendar;

/**
 * TaskPrep for CAEBasicTranslator that ensures the request is valid and
 * prepares the task passed to the translator (subclass of
 * {@link com.teamcenter.ets.extract.DefaultTaskPrep DefaultTaskPrep}).
 */
public class TaskPrep extends DefaultTaskPrep
{
    private static Registry registry = null;
    static
    {
        registry = Registry.getRegistry(
            "com.teamcenter.ets.translator.ugs.basic.basic" );
    }

    /* (non-Javadoc)
     * @see com.teamcenter.ets.extract.DefaultTaskPrep#prepareTask()
     */
     public TranslationTask prepareTask() throws Exception
     {
        String providerName = request.getPropertyObject( "providerName" )
                                        .getStringValue();
        String translatorName = request.getPropertyObject( "serviceName" )
                                        .getStringValue();

        // create the basic config helper
        BasicConfigHelper cfgHlpr = new BasicConfigHelper( m_zTaskLogger );
        cfgHlpr.initializeConfig( providerName, translatorName );

        // get the dataset specified by this request.
        ModelObject[] primary_objs = request.getPropertyObject(
                            "primaryObjects" )
                            .getModelObjectArrayValue();
        ModelObject[] secondary_objs = request.getPropertyObject(
                            "secondaryObjects" )
                            .getModelObjectArrayValue();
        // only 1 dataset object is handled at a time

        if( primary_objs.length > 1 )
        {
           // more than one dataset is not translated here
           isSuperseded = true;
        }
        else if( primary_objs.length == 1 )
        {
           Dataset dataset = (Dataset)primary_objs[0];
           ItemRevision itemRev = (ItemRevision )secondary_objs[0];
           if( dataset != null && itemRev != null )
           {
               cfgHlpr.setDatasetType( dataset );

               // if dataset already has the destination file (and
               // updateExistingVisData is set to false), report as error
               validateDatasetForTranslation( dataset, dsHlpr, cfgHlpr );

               // get the source filename from the dataset.
               ImanFile srcFile = getSrcFile( dataset, dsHlpr, cfgHlpr );

               // all checks are passed, download the file from Teamcenter
               // and stage to the directory shared with the translator
               File file = TranslationRequest.getFileToStaging( srcFile, stagingLoc );

              // build the task from the staged file
               TranslationTask zTransTask = prepTransTask( null,
                                                           dataset,
                                                           itemRev,
                                                           file.getName(),
                                                           true,
                                                           true,
                                                           cfgHlpr.destinationDatasetNRFileExt(),
                                                           0,  
                                                           null );

               // if we have reached here, then no error.
               // let translator handle it
               return addRefIdToTask( zTransTask, 0 );
            }
            else
            {
                // one or both is null, this is an invalid condition
                String message = registry.getString("TaskPrep.nullPriAndOrSecObject");
                m_zTaskLogger.debug( message );
                throw new Exception( message );
            }
        }
        // no primary objects to process
        return new TranslationTask();
    }

    /**
     * Creates one new translation request per primary object of this
     * request, each with the matching secondary object, and hands its
     * ownership to the owning user and group of this request.
     */
    public void createSuccessorTranslationRequests() throws Exception
    {
        int i = 0;
        ModelObject[] primary_objs = request.getPropertyObject(
                                        "primaryObjects" )
                                .getModelObjectArrayValue();
        ModelObject[] secondary_objs = request.getPropertyObject(
                                        "secondaryObjects" )
                                .getModelObjectArrayValue();

        try
        {
            // Find some of the basic fields of the translation request. These
            // fields will be used when creating the follow-on requests
            if( primary_objs!=null && primary_objs.length > 0 )
            {
                int schedPriority = request.getPropertyObject(
                                           "priority" )
                                           .getIntValue();
                String providerName = request.getPropertyObject(
                            "providerName" )
                            .getStringValue();
                String translatorName = request.getPropertyObject(
                            "serviceName" )
                            .getStringValue();
                User owningUser = (User)request.getPropertyObject(
                            "owning_user" )
                            .getModelObjectValue();
                Group owningGroup = (Group)request.getPropertyObject(
                            "owning_group" )
                            .getModelObjectValue();
                Calendar zStartTime = request.getPropertyObject(
                                    "startTime" )
                                    .getCalendarValue();
                int interval = request.getPropertyObject(
                                    "interval" )
                                    .getIntValue();
                Calendar zEndTime = request.getPropertyObject(
                                    "endTime" )
                                    .getCalendarValue();
                String type = request.getPropertyObject(
                        "type" )
                        .getStringValue();

                // now create a translation request for each primary object
                for( i=0; i<primary_objs.length; i++)
                {
                    m_zTaskLogger.info( registry.getString("TaskPrep.createSuccessorRequest")
                                                    + " " +
                           primary_objs[i].getPropertyObject( "object_string" )
                                          .getStringValue() );

                    // create the primary and secondary array from elements
                    ModelObject[] pri_objs = new ModelObject[1];
                    pri_objs[0] = primary_objs[i];
                    ModelObject[] sec_objs = new ModelObject[1];
                    sec_objs[0] = secondary_objs[i];

                    // create the new translation request
                    ModelObject transRqst = TranslationRequest.create(
                                                 pri_objs,
                                                 sec_objs,
                                                 providerName,
                                                 translatorName,
                                                 schedPriority,
                                                 zStartTime,
                                                 interval,
                                                 zEndTime,
                                                 type,
                                                 TranslationRequest.getTranslationArgs( request ),
                                                 null );

                    // change ownership to configured values
                    SoaHelper.changeOwner( transRqst, owningUser, owningGroup );
                }
            }
        }
        catch( Exception e )
        {
            // log error
            m_zTaskLogger.error( registry.getString("TaskPrep.createSuccessorTransRqstFailed")
                    + " (" + primary_objs[i] + ")", e );
            throw e;
        }
    }

    /**
     * checks special case where the updateExistingVisData flag is false
     * and dataset already contains the destination NR file.
     * then error rather than translate the dataset.
     *
     */
    private void validateDatasetForTranslation( Dataset dataset, DataSetHelper dsHlpr,
                                                BasicConfigHelper cfgHlpr )
                                                throws Exception
    {
        m_zTaskLogger.trace(  "    validateDatasetForTranslation begin...", 0 );
        if ( updateExistingVisData==false &&
             dsHlpr.hasNRFileObj( dataset, cfgHlpr.destinationDatasetNRType() ) )
        {
            String scMessage = registry.getString("TaskPrep.datasetNamedRefAlreadyExists") +
                             " (" + cfgHlpr.destinationDatasetNRType() + ", " + dataset.get_object_string() + ")";
            m_zTaskLogger.debug( scMessage );
            throw new Exception( scMessage );
        }
        m_zTaskLogger.trace(  "    validateDatasetForTranslation complete", 0 );
    }

    /**
     * pulls the source dataset file for given dataset.
     * throws exception if source dataset file not attached to dataset.
     */
    private ImanFile getSrcFile( Dataset dataset, DataSetHelper dsHlpr, 
                                BasicConfigHelper cfgHlpr )
                                throws Exception
    {
        ImanFile[] srcFiles = dsHlpr.getNRFiles( dataset, cfgHlpr.sourceDatasetNRType() );
        if ( srcFiles==null || srcFiles.length < 1 )
        {
            String scMessage = new String( registry.getString("TaskPrep.reqdNRMissing") + 
                    " (" + cfgHlpr.sourceDatasetNRType() + "," + 
                    dataset.get_object_string() + ")" );
                m_zTaskLogger.debug( scMessage );
                throw new Exception( scMessage );
        }

        return srcFiles[0];
    }
}
