package com.teamcenter.ets.translator.ugs.plmxmltojt;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * This class extends the DefaultDatabaseOperation class to perform DatabaseOperation specific actions.
 *  
 */

public class DatabaseOperation extends DefaultDatabaseOperation 
{

	private MyRegistry registry = new MyRegistry( "com.teamcenter.ets.translator.ugs.plmxmltojt.plmxmltojt");

    /**
     * This method must be implemented to provide specific load functionality for the translator.
     */ 
    protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList)
        throws Exception
    {
		boolean skipImport = getSkipDatasetImport();
		if( skipImport )
		{
			m_zTaskLogger.info( "Database operation canceled due to the skip configuration." );
			return;
		}

		updateTranslationArg();		
        loadPart(zFileList);
    }
    
    /**
     * Loads the Part data set into Teamcenter
     * 
     * @param zFileList The list of result files to attach to the dataset.
     */
    protected void loadPart(List<String> zFileList)
        throws Exception
    {
        String datasetType = registry.getString( "TaskPrep.Prop.DestDatasetType", "DirectModel" );
        String datasetRelation = registry.getString( "TaskPrep.Prop.DestDatasetRelation", "IMAN_Rendering" );
        String datasetNameRef = registry.getString( "TaskPrep.Prop.DestNamedReference", "JTPART" );
        
        zDtSetHelper.createInsertDataset(sourceItemRev, sourceDataset, datasetType, datasetRelation, datasetNameRef, m_scResultDir, zFileList, false);
    }
    
	private boolean getSkipDatasetImport() 
	{
		
		// check boolean to skip import
		boolean importDataset = registry.getBoolean( StringConstants.PROP_IMPORT_DATASET, true);

		if( !importDataset )
		{
			m_zTaskLogger.info( "The import of the dataset is not done due to the " + StringConstants.PROP_IMPORT_DATASET + " set to false." );
			return true;
		}
		
		// check filename function
		String skipImportFilename = registry.getString( StringConstants.PROP_SKIP_IMPORT_FILENAME );
		m_zTaskLogger.debug( "skipImportFilename: " + skipImportFilename );

		// check file cases
		if( skipImportFilename != null )
		{
			// check for bare filename
			if( !DataSetHelper.isFilenameOnly( skipImportFilename ) )
			{
				m_zTaskLogger.warn( "The " + StringConstants.PROP_SKIP_IMPORT_FILENAME + " property is invalid: " + skipImportFilename );
				
				// invalid filename, don't set the flag and carry on
				return false;
			}
						
			// check for file
			File fileCheck = new File( m_scResultDir, skipImportFilename );
			m_zTaskLogger.debug( "Looking for file: " + fileCheck.toString() );
			m_zTaskLogger.debug( "fileCheck.exists(): " + fileCheck.exists() + ", fileCheck.isFile(): " + fileCheck.isFile() );
			
			// check for existence
			if( fileCheck.exists() && fileCheck.isFile() )
			{					
				m_zTaskLogger.info( "The import of the dataset is not done due to the existance of the following file: " + fileCheck.toString() );
				
				// file found
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Update certain translation args from the task
	 * 
	 * @return true if any of the destination dataset settings was overridden
	 * @throws Exception
	 */
	private boolean updateTranslationArg() throws Exception 
	{
		m_zTaskLogger.debug( "In updateTranslationArg..." );

		Map<String, String> translationArgsMap = TranslationRequest.getTranslationArgs( request );

		// get the values from the translation args
		String datasetRelation = translationArgsMap.get( StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_RELATION  ); 
		String datasetType = translationArgsMap.get( StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_TYPE  ); 
		String datasetNamedRef = translationArgsMap.get( StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_NAMED_REF  ); 

		// set the returned value if it not null
		boolean updateArguments = false;

		if( datasetRelation != null )
		{
			registry.setString( "TaskPrep.Prop.DestDatasetRelation", datasetRelation );
			updateArguments = true;
		}

		if( datasetType != null )
		{
			registry.setString( "TaskPrep.Prop.DestDatasetType", datasetType );
			updateArguments = true;
		}

		if( datasetNamedRef != null )
		{
			registry.setString( "TaskPrep.Prop.DestNamedReference", datasetNamedRef );
			updateArguments = true;
		}

		return updateArguments;
	}	
}
