package com.teamcenter.ets.translator.ugs.generatedeclaration;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2007_01.Session;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public  class TaskPrep extends DefaultTaskPrep
{


	TranslationTask transTask;
	private Registry m_zRegistry;
	private IProcessLogger m_zETSLogger = LoggerFactoryUtil.getDefaultProcessLogger();


	/**
	 * This constructor initializes variables and set up required objects for this task
	 * Creates:
	 * 		- Registry instance(com.teamcenter.ets.ets)
	 * 		- process logger member variable  
	 * @throws Exception
	 */
	public TaskPrep() throws Exception 
	{	
		// Field initializers, including the session service lookup, run before this body, so an
		// SOA connection must already exist when this class is constructed.
		m_zRegistry = Registry.getRegistry("com.teamcenter.ets.ets");
		m_zETSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());		
	}

	/**
	 * Session service used to read the preferences
	 */
	private SessionService m_sessionService = SessionService.getService(SoaHelper.getSoaConnection());
	/**
	 * Prepares the ETS task, writing the argument and password files to the staging location
	 */
	public TranslationTask prepareTask() throws Exception 
	{
		ModelObject[] primary_objs = null;
		ModelObject[] secondary_objs = null;
		String[] preferenceprimaryValues = null;
		String[] preferencesecondaryValues = null;
		FileWriter fw=null;
		FileWriter passwordWriter=null;
		ITaskLogger zTaskLogger=null;


		TranslationTask transTask = new TranslationTask();
		
		// The load step deletes these two files by exactly these names, so the names must stay in
		// step with it.
		String argumentFilePath = stagingLoc + File.separator + "argument.txt";
		String passwrdFilePath = stagingLoc + File.separator + "password.pwf";
		File passwordFile = new File(passwrdFilePath);
		
		Session.ScopedPreferenceNames[] preferenceToRetrievePrimary = new  Session.ScopedPreferenceNames [1];
		preferenceToRetrievePrimary [0]=new Session.ScopedPreferenceNames();
		preferenceToRetrievePrimary[0].scope = "all";
		preferenceToRetrievePrimary[0].names = new String[]{"SUBSCMPL_generate_declaration_dispatcher_primary_object_attributes"};


		Session.ScopedPreferenceNames[] preferenceToRetrieveSecondary = new  Session.ScopedPreferenceNames [1];
		preferenceToRetrieveSecondary [0]=new Session.ScopedPreferenceNames();
		preferenceToRetrieveSecondary[0].scope = "all";
		preferenceToRetrieveSecondary[0].names = new String[]{"SUBSCMPL_generate_declaration_dispatcher_secondary_object_attributes"};

		

		
		
		
		// get the response object from preference of primary and secondary objects
			Session.MultiPreferencesResponse primaryResponse = m_sessionService.getPreferences(preferenceToRetrievePrimary);
			Session.MultiPreferencesResponse secondaryResponse = m_sessionService.getPreferences(preferenceToRetrieveSecondary);
		
		
			//get the primary attributes for declaration objects
			for(int i=0; i<primaryResponse.preferences.length;i++)
			{
				if( primaryResponse!=null && primaryResponse.preferences.length>0)
				{
				   // Only the values of the first returned preference are used.
				   preferenceprimaryValues = primaryResponse.preferences[0].values;
				}
			}

	
			//get the secondary attributes for declaration objects
			for(int i=0; i<secondaryResponse.preferences.length;i++)
			{
				if(secondaryResponse!=null && secondaryResponse.preferences.length>0)
				{
					preferencesecondaryValues = secondaryResponse.preferences[0].values;			
				}
			}

			/*
			 *  to prepare the task
			 */
			try
			{
				
				// setting ETS request
				primary_objs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
				secondary_objs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();
				
				// check the primary object
				if (primary_objs == null) {
					String message = "NO data for Primary object";
					m_zTaskLogger.error(message);
					throw new Exception(message);
				}
				// check the secondary object
				if (secondary_objs == null) {
					String message = "NO data for secondary object";
					m_zTaskLogger.error(message);
					throw new Exception(message);
				}
				Map<String, String> translationArgsMap = null;
				//  get the argument 
				translationArgsMap = TranslationRequest.getTranslationArgs(request);
				
				//set the primary argument from preference value
				for(int j=0;preferenceprimaryValues != null && j<preferenceprimaryValues.length;j++)
				{
					// Attribute values come only from the first primary object. Example:
					// preference value "object_name" becomes the argument key
					// "PrimaryObject.object_name".
					String attributeValue = primary_objs[0].getPropertyObject(preferenceprimaryValues[j]).getDisplayValue();
					setArgument(translationArgsMap, "PrimaryObject."+preferenceprimaryValues[j], attributeValue);
				}
				// updating the arguments 
				TranslationRequest.updateTranslationArgs(request,translationArgsMap);
				
				translationArgsMap = TranslationRequest.getTranslationArgs(request);
				// set the secondary argument value from preference
				for(int j=0;preferencesecondaryValues != null && j<preferencesecondaryValues.length;j++)
				{
					String attributeValue = secondary_objs[0].getPropertyObject(preferencesecondaryValues[j]).getDisplayValue();
					setArgument(translationArgsMap, "SecondaryObject."+preferencesecondaryValues[j], attributeValue);
				}

				 fw = new FileWriter(new File(argumentFilePath));
				 
				// Set before the loop so the argument file lists its own path; passwordfilepath is
				// added only after the loop, so it never appears in the argument file.
				setArgument(translationArgsMap, "argumentsFilename", argumentFilePath);
				// updating request with argument
				TranslationRequest.updateTranslationArgs(request,translationArgsMap);
				Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
				//getting the arguments one by one
				for ( Map.Entry<String, String> entry : translationArgs.entrySet() ) 
				{
					String key = entry.getKey();	
					// getting password with password key 
					if(key.equals("password"))
					{
						// Map keys are unique, so the password file is opened at most once. The
						// password is written both here and into the argument file.
						passwordWriter = new FileWriter(passwordFile); // to write the password into a separate file
						String value = entry.getValue();
						//writing for staging location for it to use
						passwordWriter.write(key+"="+value+"\n");
						//appending to the argument file
						fw.write("password="+value+"\n");
					}
					else
					{
						String value = entry.getValue();
						//writing into the argument file 
						fw.write(key+"="+value+"\n");
					}
				}
								

				// setting the password file path as argument so the password can be read from it
				setArgument(translationArgsMap, "passwordfilepath", passwrdFilePath);
				TranslationRequest.updateTranslationArgs(request,translationArgsMap);
				translationArgs = TranslationRequest.getTranslationArgs(request);
				// create translation options from the request arguments map
				createTranslatorOptions(transTask, translationArgs);					
				// prepare ETS task with request arguments
				transTask = this.prepTransTask(transTask,null,null,null,true,false,null, 0,null);			

			} // end of try
			catch(IOException e)
			{
				m_zTaskLogger.error(e.getMessage());
				throw e;				
			}
			finally
			{
				// Both writers are flushed and closed on any exit; exceptions other than
				// IOException propagate without being logged here.
				if(passwordWriter != null)
				{
					passwordWriter.flush();
					passwordWriter.close();
				}
				if(fw != null)
				{
					fw.flush();
					fw.close();
				}
		
			}
			// add reference ID of reference object to the ETS task object. 
		transTask = this.addRefIdToTask(transTask,0);
			return transTask;
			

	}
	/**
	 * This method sets argument to the translation request for future use
	 * @param translationArgsMap
	 * @param argumentKey
	 * @param argumentValue
	 */
	 private void setArgument(
		    Map<String,String> translationArgsMap,  String argumentKey, String argumentValue)   {


		        // Empty keys and empty values are never stored, so an attribute whose display
		        // value is "" adds no entry and leaves any earlier value under that key unchanged.
		        if ((argumentKey == null) || (argumentKey.length()==0)) {
		            String message = "setArgument skiping empty argumentKey: "+ argumentKey;
		            m_zTaskLogger.info( message );
		        }
		        else if ((argumentValue == null) || (argumentValue.length()==0)) {
		            //NULL value should not be added;
		            String message = "setArgument skiping empty argumentValue: "+ argumentValue;
		            m_zTaskLogger.info( message);
		        }
		        else {
		            // put replaces an existing value; the replaced value is logged.
		            Object previousValue = translationArgsMap.put( argumentKey, argumentValue );
		            if(previousValue != null) {
		                m_zTaskLogger.info( "setArgument replaced the value for argumentKey: "
		                + argumentKey + ", previous value: "+ previousValue.toString() );
		            }
		        }
		    }
}
