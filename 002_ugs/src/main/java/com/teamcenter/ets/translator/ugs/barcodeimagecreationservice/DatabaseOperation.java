/*
 * Reads a key/value input file named by the translation task's "-f" option into static fields,
 * checks that the barcode image file it names exists, then creates or updates an Image dataset
 * related to a business object and attaches the image to it as a named reference. query parses the
 * input, validate checks the path built from dir, file name and extension, and load uses the same
 * values, so the three depend on being called in that order. All of them, and every helper, share
 * state only through the static fields, which every instance in the same class loader sees and
 * changes. load looks up relations of the configured type on the object: with none it creates a
 * dataset; otherwise, for each related dataset, it inserts a new version when the names match or
 * deletes and recreates it when they differ.
 */
package com.teamcenter.ets.translator.ugs.barcodeimagecreationservice;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.soa.TeamcenterServerProxy;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core._2007_06.DataManagement;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.DatasetType;
import com.teamcenter.soa.client.model.strong.Tool;
import com.teamcenter.translationservice.task.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class DatabaseOperation extends DefaultDatabaseOperation {

	private static String boTag;
	private static String barCodeImageFile;
	/**
	 * Default relation type, restored before every parse in getDataFromFile; a RELATION line in
	 * the input file overrides it.
	 */
	private static String relationName="Pka0DgtAssetRepresentation";
	/**
	 * Created once, when the class is loaded, from the SOA connection SoaHelper returns at that
	 * moment; load hands it to getRelationObjects and reads properties through it.
	 */
	private static DataManagementService m_dmService=null;
	/**
	 * Holds the MESSAGE value, used both as the image file's base name and as the dataset's name.
	 */
	private static String fileName="";
	private static String dir="";
	/**
	 * Default extension, joined after a dot; a FILETYPE line overrides it.
	 */
	private static String fileExtension = "png";


	static {
    	m_dmService = DataManagementService.getService(SoaHelper.getSoaConnection());
    }
	

	/**
	 * Takes the value of the first "-f" translator option as the input file path; later "-f"
	 * options are ignored because of the break.
	 */
	public void query() throws Exception {
		try {
			
			String inputFileName = "";
			Option[] taskOptions = transTask.getTranslatorOptions().getOption();			
			for (int i = 0; i < taskOptions.length; i++) {
				String key = taskOptions[i].getName();
				String val = taskOptions[i].getValue();
				if("-f".equals(key)) {
						inputFileName = val;
						break;
				}
			}
			
			// A "-f" option with an empty value is treated the same as no option and ends in the
			// exception below, which the catch logs and rethrows.
			if(!"".equals(inputFileName)) {
				getDataFromFile(inputFileName);
			}else {
				throw new Exception("Input File not Found.");
			}
			
			if(m_zTaskLogger.isDebugEnabled()) 
			{
				m_zTaskLogger.debug("BO TAG :"+ DatabaseOperation.getBoTag());
				m_zTaskLogger.debug("ImageFile :"+ DatabaseOperation.getFileName());
				m_zTaskLogger.debug("ImageFile :"+ DatabaseOperation.getDir());
			}
		}
		catch (Exception e) {
			m_zTaskLogger.error("Error in query method. Detailed Error: "+e.getMessage());
			throw e;
		}
	}


	/**
	 * Checks whether the barcode image file exists, so that load can create
	 * the dataset for it.
	 */
	public boolean validate() throws Exception
	{		
		if(m_zTaskLogger.isDebugEnabled())
		{
			m_zTaskLogger.debug("\tIn the validate method.");
		}
		boolean isValid = false;

		getDir();
		getFileName();
		getFileExtension();
		try {
		// Example: dir "/tmp/out", file name "ABC123" and extension "png" give
		// "/tmp/out/ABC123.png" on Unix; with dir left empty the path starts at the separator, as
		// "/ABC123.png".
		String filePath = DatabaseOperation.getDir() + File.separator + DatabaseOperation.getFileName() + "." + DatabaseOperation.getFileExtension();
		File barCodeImageFile = new File(filePath);

		if (m_zTaskLogger.isDebugEnabled()) {
			m_zTaskLogger.debug("\tfinding file at :" + filePath);
		}
		// A directory at that path counts as not found; a missing file makes the method return
		// false rather than throw.
		if (barCodeImageFile.exists() && !barCodeImageFile.isDirectory()) {
			if (m_zTaskLogger.isDebugEnabled()) {
				m_zTaskLogger.debug("\t This is a valid scenario, Image file found ");
			}
			isValid = true;
		} 

		} catch (Exception e) {
		
			m_zTaskLogger.error("Barcode Image not found "+e.getMessage());
			throw e;
		}
		
		return isValid;
	}

	/**
	 * Chooses between creating a new dataset and updating related ones, depending on what
	 * relations of the configured type the business object already has.
	 */
	public void load() throws Exception {
		
		try {
			// The helper is created on first use and then kept; addNRFileToDataset relies on it
			// having been set here.
			if (zDtSetHelper == null) 
				zDtSetHelper = new DataSetHelper(m_zTaskLogger,false,false);

			if(m_zTaskLogger.isDebugEnabled()) 
			{
				m_zTaskLogger.debug("In the Load method of barcodeimagecreation  service DatabaseOperation.");
				m_zTaskLogger.debug("Data is :");
				m_zTaskLogger.debug("\t\t BO :"+DatabaseOperation.getBoTag());
				m_zTaskLogger.debug("\t\t Rel :"+DatabaseOperation.getRelationName());
				m_zTaskLogger.debug("\t\t ImageFile :"+DatabaseOperation.getFileName());
				m_zTaskLogger.debug("\t\t Dir :"+DatabaseOperation.getDir());
			}

			// Get the object on which the barcode image has to be created
			ModelObject barcodeBO = SoaHelper.getModelObject(DatabaseOperation.getBoTag());

			// Find the relations of the configured type that already exist on the object
			ModelObject[] existingRelations = getRelationObjects(m_dmService, barcodeBO, null, getRelationName());

			if(m_zTaskLogger.isDebugEnabled()) 
				m_zTaskLogger.debug(" Relations Found: "+(existingRelations == null ? 0 : existingRelations.length));
				
			// getRelationObjects returns null when the expansion produced no relationship data, so
			// null and an empty array take the same path.
			if (existingRelations == null || existingRelations.length == 0) {
				if(m_zTaskLogger.isDebugEnabled()) 
					m_zTaskLogger.debug("There are no derived datasets already related to this source dataset. Now creating.");

				createAndRelateDataset(barcodeBO);
			} 
			else {
				if (existingRelations != null && existingRelations.length > 0)
				{
					for (int ii = 0; ii < existingRelations.length; ii++) 
					{
						if(m_zTaskLogger.isDebugEnabled())
							m_zTaskLogger.debug("\t\t*** existingRelations.length: "+existingRelations.length);
						
						ModelObject zImanRelation = existingRelations[ii];

						if ( m_zTaskLogger.isDebugEnabled() )
							m_zTaskLogger.debug("\t\t*** zImanRelation: " + zImanRelation );

						// Property values must be fetched from the server before the client model
						// can return them, which is why each read in this loop follows a
						// getProperties call.
						ServiceData propService = m_dmService.getProperties(
								new ModelObject[] { zImanRelation },
								new String[] { "secondary_object" });
						
						ModelObject existingDatasetObj = propService.getPlainObject(0).getPropertyObject("secondary_object").getModelObjectValue();

						if ( m_zTaskLogger.isDebugEnabled() )
							m_zTaskLogger.debug("\t\t*** existingDataset: " + existingDatasetObj );
								
						// Load the object name and revision number of the dataset
						m_dmService.getProperties(new ModelObject[] { existingDatasetObj },
								new String[] { "object_name", "revision_number" });

						Dataset existingDataset = null;
						
						// A secondary object that is not a Dataset is skipped without any change.
						if (existingDatasetObj instanceof Dataset) 
						{
							if ( m_zTaskLogger.isDebugEnabled() )
								m_zTaskLogger.debug("\t\t*** isInstanceOf Dataset: true" );
							existingDataset = (Dataset) existingDatasetObj;
						}

						if (existingDataset != null) {
							String name = existingDataset.get_object_name();
							int version = existingDataset.get_revision_number();

							if ( m_zTaskLogger.isDebugEnabled() )
							{
								m_zTaskLogger.debug("\t\t*** name: " + name );
								m_zTaskLogger.debug("\t\t*** getFileName(): " + getFileName() );
								m_zTaskLogger.debug("\t\t*** version: " + version );
							}
							
							// Same name: insert a new version of the dataset and attach the image to it
							if (name.equalsIgnoreCase(getFileName())) 
							{
								if ( m_zTaskLogger.isDebugEnabled() )
									m_zTaskLogger.debug("\t\t\t*** existing dataset has same name ***" );

								// Insert new Dataset version. 
								ModelObject[] insertedModelObjects = null;

								// Asks for the next revision number, e.g. a dataset at revision 3
								// gets version 4.
								insertedModelObjects = TeamcenterServerProxy.getInstance().insertDatasetVersion(existingDataset, version+1);

								// Anything other than exactly two returned objects with a non-null
								// first entry throws, and the outer catch logs and rethrows it.
								if (insertedModelObjects.length != 2 || insertedModelObjects[0] == null) {
									String errorMsg;
									m_zTaskLogger.error("  insertDatasetVersion failed.");
									errorMsg = "InsertDatasetVersion returned no objects";
									throw new Exception(errorMsg);
								}

								Dataset insertedDataset = null;

								if (insertedModelObjects[0] instanceof Dataset) 
								{
									if ( m_zTaskLogger.isDebugEnabled() )
										m_zTaskLogger.debug("\t\t*** isInstanceOf Dataset: true" );
									insertedDataset = (Dataset) insertedModelObjects[0];
								} 

								if (insertedDataset != null) 
								{
									addNRFileToDataset(insertedDataset);
								}
								
							} else { // Different name: delete the old dataset and create a new one
								if ( m_zTaskLogger.isDebugEnabled() )
								{
									m_zTaskLogger.debug("\t\t\t*** existing dataset do not have same name ***" );
									m_zTaskLogger.debug("\t\t\t*** delete this dataset and create a new one ***" );	
								}
								// The relation is removed first, then the old dataset is deleted,
								// and only then is a replacement created and related.
								SoaHelper.deleteRelation(barcodeBO, getRelationName(), existingDatasetObj);
								SoaHelper.delete(new ModelObject[] { existingDatasetObj });
								if ( m_zTaskLogger.isDebugEnabled() )
									m_zTaskLogger.debug("\t\t\t*** dataset deleted and creating a new one ***" );	
								
								createAndRelateDataset(barcodeBO);
							}
						}
					}
				}
			}
		} 
		catch (Exception e) {
			m_zTaskLogger.error("Error in load method. Detailed Error: "+e.getMessage());
			throw e;
		}
	}


	/**
	 * @param primaryObject the business object the new image dataset is related to
	 */
	public void createAndRelateDataset(ModelObject primaryObject) throws Exception {
		try {

			if ( m_zTaskLogger.isDebugEnabled() )
			{
				m_zTaskLogger.debug ( "\t\t inside createAndRelateDataset " );
			}

			String typeName = null;
			Tool tool = null;
			//Get the Dataset creation parameter
			DataManagement.DatasetTypeInfo zInfos[] = SoaHelper.getDatasetTypeInfo("Image");

			// Uses the first type info returned for "Image"; an empty result array would throw an
			// index exception here.
			DatasetType dsType = zInfos[0].tag;
			// The result is reassigned because the returned object carries the loaded properties
			// read just below.
			dsType = (DatasetType) SoaHelper.getProperties(dsType,new String[] { "datasettype_name", "list_of_tools", "object_string" });
			typeName = dsType.get_datasettype_name();

			if (typeName == null || typeName.length() == 0) 
			{
				m_zTaskLogger.error("Dataset data type name is null or zero length.");
				throw new NullPointerException("Dataset data type name is null or zero length.");
			}

			SoaHelper.getProperties(dsType.get_list_of_tools(), new String[] { "object_string" });
			// The first tool in the type's list is used to create the dataset; its object_string
			// was loaded on the line above so the check below can read it.
			tool = dsType.get_list_of_tools()[0];

			if (tool == null || tool.get_object_string().length() == 0) 
			{
				m_zTaskLogger.error("Dataset data tool name is null or zero length");
				throw new NullPointerException("Dataset data tool name is null or zero length");
			}			

			// Create an Image dataset named after the image file
			Dataset returnedObjects[] = null;
			int version = 1;
			// Creates version 1 of an "Image" dataset named after the file name, with null as the
			// first argument.
			returnedObjects = SoaHelper.createDatasetOfVersion(null, getFileName(),
					"Image", tool, version);

			if ( m_zTaskLogger.isDebugEnabled() )
				m_zTaskLogger.debug("Derived dataset created : "+returnedObjects[0].getUid());

			// Relate this dataset to the business object
			SoaHelper.createRelation(primaryObject, getRelationName(), returnedObjects[0]);

			if ( m_zTaskLogger.isDebugEnabled() )
				m_zTaskLogger.debug("Derived dataset related to BO ");

			// The file is attached only after the dataset is created and related, so the relation
			// exists even while the upload runs.
			addNRFileToDataset(returnedObjects[0]);

			if ( m_zTaskLogger.isDebugEnabled() )
			{
				m_zTaskLogger.debug("\t\t Dataset created, attached to BO, added Named Ref File to dataset");
			}
		} catch (Exception e) {
			m_zTaskLogger.error("Error in createNewDerivedDatasets method. Detailed Error: "+e.getMessage());
			throw e;
		}
	}

	// Adds the image file as a named reference to the given dataset
	public void addNRFileToDataset(Dataset dataset) throws Exception {
		if ( m_zTaskLogger.isDebugEnabled() )
		{
			m_zTaskLogger.debug("\t\t\t inside addNRFileToDataset " );
		}
	
		try {
			// Example: file name "ABC123" and extension "png" give "ABC123.png", looked up in the
			// directory from getDir().
			String outputFileName =  getFileName() + "." + getFileExtension();
			if ( m_zTaskLogger.isDebugEnabled() )
				m_zTaskLogger.debug("\t\t\t outputFileName : " + outputFileName);
			
			List<String> fileList = new ArrayList<String>();

			fileList.add(outputFileName);

			// The list holds exactly one file name, attached under the "Image" reference from the
			// directory held in dir.
			zDtSetHelper.addNRFiles(dataset, "Image", getDir(), fileList, dataset);
			if ( m_zTaskLogger.isDebugEnabled() )
				m_zTaskLogger.debug ( "\t\t\tNamed ref file added to the dataset : " + dataset.getUid() );
		} catch (Exception e) {
			m_zTaskLogger.error("Error in addNRFileToDataset method. Detailed Error: "+e.getMessage());
			throw e;
		}
	}
		


  /**
    * Returns the relation objects of the given type found on the primary object
    * OR the secondary object, whichever is passed in
    * 
    * @param dmService the data management service used for the expansion
    * @param primaryObject  the primary object of the relation. This may be NULL
    * @param secondaryObject  the secondaryObject of the relation. This may be NULL
    * @param relName the relation type name
    * 
    */
   public static ModelObject[] getRelationObjects(DataManagementService dmService, ModelObject primaryObject, 
                                                     ModelObject secondaryObject, String relName ) throws Exception {
      // relObjs stays null unless the expansion returns relationship data, which is how callers
      // tell "nothing found".
      ModelObject relationInstanceObj = null;
      ModelObject relObjs[] = null;
      
      //This function expand the GRM relations on the primary Object
      com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsPref2 input = new com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsPref2();
      
      //For RelationTypes 
      DataManagement.RelationAndTypesFilter info = new DataManagement.RelationAndTypesFilter();
      info.relationTypeName = relName;	      
      input.info = new DataManagement.RelationAndTypesFilter[] { info };
      input.returnRelations = true;
      
      // With both objects null no service call is made and null is returned.
      if ( primaryObject != null || secondaryObject != null ) {
		 com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsResponse2  response;
         // When both objects are given, the secondary one wins and the primary is ignored.
         if ( secondaryObject != null )
			response = dmService.expandGRMRelationsForSecondary(new ModelObject[] { secondaryObject }, input);
		 else
			response = dmService.expandGRMRelationsForPrimary(new ModelObject[] { primaryObject }, input);
		
         
         com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsOutput2 output[] = response.output;
         int inx, jnx, knx;
         
         if ( output != null  ) {
            if ( output.length > 0 ) {
               for ( inx = 0; inx < output.length; inx++ ) {
                  com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsData2 relData[] = output[inx].relationshipData;
                  if ( relData != null ) {
                     if ( relData.length > 0 ) {
                        for ( jnx = 0; jnx < relData.length; jnx++ ) { //Only one iteration is expected
                           // Each pass replaces relObjs, so across all outputs and relationship
                           // data only the last set of relations is returned; with one input
                           // object and one filter only one set is expected.
                           com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationship relObj[] = relData[jnx].relationshipObjects;
                           
                           // This loop extracts the relation for which matching relation is found
                           relObjs = new ModelObject[relObj.length];
                           for ( knx = 0; knx < relObj.length; knx++ ) {
                              relObjs[knx ] = relObj[knx].relation;
                           }                        
                        }
                     }
                  }    
               }
            }
         }
      }
      // May be null, or an empty array when the relationship data holds no relation objects.
      return relObjs;
   }
   
   /**
    * Reads "KEY:value" lines; keys are upper-cased, so "filepath" works like "FILEPATH", unknown
    * keys are ignored, and a key repeated later overwrites the earlier value.
    */
   private static void getDataFromFile(String inputFileName) throws Exception {
		FileReader fr = null;
		try {
			// The fields are static: forget what an earlier request's file set
			DatabaseOperation.setBoTag(null);
			DatabaseOperation.setFileName("");
			DatabaseOperation.setRelationName("Pka0DgtAssetRepresentation");
			DatabaseOperation.setFileExtension("png");
			DatabaseOperation.setDir("");
			fr = new FileReader(new File(inputFileName));
			BufferedReader bufferreader = new BufferedReader(fr);
			String line;
			while ((line = bufferreader.readLine()) != null) {
				// split drops trailing empty strings, so a line like "MESSAGE:" yields one token
				// and is ignored along with lines that have no colon.
				String[] tokens = line.split(":");
				String key = "";
				String value = "";
				if (tokens.length > 1) {
					key = tokens[0].toUpperCase();
					value = tokens[1];
					// Rejoins the remaining tokens with ":" so values that contain colons survive:
					// "FILEPATH:C:\img" gives key FILEPATH and value "C:\img". Values are not
					// trimmed, so "MESSAGE: ABC" keeps the leading space.
					for(int i=2;i<tokens.length;i++) {
						value=value+":"+tokens[i];
					}
					switch (key) {
						case "ITEMREVUID":
							DatabaseOperation.setBoTag(value);
							break;
						case "MESSAGE":
							DatabaseOperation.setFileName(value);
							break;	
						case "FILEPATH":
							DatabaseOperation.setDir(value);
							break;
						case "RELATION":
							DatabaseOperation.setRelationName(value);
							break;
						case "FILETYPE":
							DatabaseOperation.setFileExtension(value);
							break;
					}
				}
			}
			bufferreader.close();
			fr.close();
		} 
		catch (Exception e) {
			throw e;
		}
		finally {
			if (fr != null)
				fr.close();
		}
	}
   
	/**
	 * Stays null until an ITEMREVUID line is read; load resolves it to the business object.
	 */
	public static String getBoTag() {
		return boTag;
	}

	public static void setBoTag(String boTag) {
		DatabaseOperation.boTag = boTag;
	}

	public static String getRelationName() {
		return relationName;
	}

	public static void setRelationName(String relationName) {
		DatabaseOperation.relationName = relationName;
	}
	
	public static String getFileName() {
		return fileName;
	}

	public static void setFileName(String fileName) {
		DatabaseOperation.fileName = fileName;
	}

	public static String getDir() {
		return dir;
	}

	public static void setDir(String dir) {
		DatabaseOperation.dir = dir;
	}

	/**
	 * @return the fileExtension
	 */
	public static String getFileExtension() {
		return fileExtension;
	}

	/**
	 * @param fileExtension the fileExtension to set
	 */
	public static void setFileExtension(String fileExtension) {
		DatabaseOperation.fileExtension = fileExtension;
	}
}
