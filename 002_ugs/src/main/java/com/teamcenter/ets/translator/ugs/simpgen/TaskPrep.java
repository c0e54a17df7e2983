/*
 * Prepares a translation task for the first primary object of the request, which is cast to an
 * ItemRevision. It creates an empty dummyRoot.plmxml in the staging area to serve as the task's
 * file. It then builds an argument map from the request and enriches it with the logged-in user
 * id, the login group name, the owning item's UID and the revision id. Every map entry becomes a
 * translator Option on the task. createTranslationArgsMap runs before createTranslatorOptions, and
 * setArgument is the only route for the derived values, dropping null or empty ones.
 */
package com.teamcenter.ets.translator.ugs.simpgen;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslatorOptions;

import java.io.File;
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep
{       
	public TranslationTask prepareTask() throws Exception
	{		
		//--- Get ItemRevision
		ModelObject[] primary_objs = request.getPropertyObject( "primaryObjects" ).getModelObjectArrayValue();
		// An empty primaryObjects array stops the task here. When several objects are sent, only
		// index 0 is used, and an object that is not an ItemRevision fails on the cast below.
		if( primary_objs.length < 1 )
        {   	        	
        	// no ItemRevision selected.         	    		
			String message = "Missing Item Revision Object";         	
            m_zTaskLogger.debug(message);            	
			throw new Exception(message);
		}
		ItemRevision itemRev = (ItemRevision) primary_objs[0];
		
		String dummyAssemNameWithPathSuffix = stagingLoc + File.separator + "dummyRoot.plmxml"; 
		File file = new File(dummyAssemNameWithPathSuffix);        		    				
		// createNewFile returns false when the file already exists. That result is ignored and the
		// existing file is used by name.
		file.createNewFile();
		
		//--- Create TranslationTask
        TranslationTask transTask = new TranslationTask();
                
        //--- Create TranslationArgsMap
		Map<String, String> translationArgsMap = createTranslationArgsMap(itemRev);
		
		//--- Create TranslatorOptions
		TranslatorOptions transOpts = createTranslatorOptions(translationArgsMap);
		// A task with no translator option is refused with an exception instead of being prepared.
		if( transOpts.getOptionCount() > 0)
		{
            transTask.setTranslatorOptions(transOpts);
        } 
        else
        {
        	String message = "Missing Translator Options";
            m_zTaskLogger.debug(message);
            throw new Exception( message );
        }
		
		String assemblySuffix = ".plmxml";
		// The task returned by prepTransTask is not kept. transTask, passed in as the first
		// argument, is what receives the reference id and is returned.
		prepTransTask(transTask, null, itemRev, file.getName(), false, false, assemblySuffix, 0, null);

		return addRefIdToTask(transTask, 0);
	}
	private Map<String, String> createTranslationArgsMap( ItemRevision itemRev)  throws Exception
	{
    	//--- Parsing argument keys and data sent with the request
		Map<String, String> translationArgsMap =  TranslationRequest.getTranslationArgs(request);

		//--- Make sure the argument list is not empty
		if (translationArgsMap.isEmpty()) 
		{
        	// An empty argument map stops the task before any user, group or item lookups are
        	// made.
        	String message = "Revision rule input to simpgen TaskPrep is not found";         	
            m_zTaskLogger.debug(message);            	       			
			throw new Exception(message);
        }
		
		// Bring the following information and add it to the arguments
		// 1. User Id
		// 2. Group name
		// 3. Item UID
		// 4. Item Revision ID

		//--- Bring User Name and Group Name
		User etsUser = SoaHelper.getLoggedInUser();
        // etsUser is replaced by the object getProperties returns, and login_group is then read
        // from that object.
        etsUser = (User)SoaHelper.getProperties(etsUser, "login_group");
       
        Group etsGroup = (Group) etsUser.get_login_group();
       
        String etsUserId = etsUser.get_user_id();
        String etsGroupName = etsGroup.get_name();
        
		//--- Bring Item UID
		 
		itemRev.getUid();
		// get_items_tag yields the owning Item, whose UID becomes the ItemUID argument.
		Item item = itemRev.get_items_tag( ) ;
		String itemUID =  item.getUid() ;
        
		// item_revision_id is requested on itemRev before get_item_revision_id reads it, and the
		// returned object replaces itemRev.
		itemRev = (ItemRevision) SoaHelper.getProperties( itemRev,  new String[] {"item_revision_id"});
		String revId = itemRev.get_item_revision_id();
				
		//--- Set user arguments        
		setArgument(translationArgsMap , "Username",    etsUserId );        
		setArgument(translationArgsMap , "Group",       etsGroupName );
		setArgument(translationArgsMap , "ItemUID",     itemUID);
		
		//--- Set Revision Id
		setArgument(translationArgsMap , "Revision",    revId );
        
		return translationArgsMap;
	}
	
	private TranslatorOptions createTranslatorOptions( Map<String, String> translationArgsMap) throws Exception
	{
		TranslatorOptions transOpts = new TranslatorOptions( );
        // One Option is made per map entry, in the map's key order, with name and value taken from
        // the entry and logged at info level.
        for( String key : translationArgsMap.keySet() )
        {       	          
          String value = translationArgsMap.get(key);
         
          Option transOption = new Option();	
          transOption.setName (key);
          transOption.setValue(value);
          transOpts.addOption(transOption);
         
          m_zTaskLogger.info("Created option: " + key + " -> " + value);
        }	
        return transOpts;
	}
	
	/**
	 * The pair is put into the map only when both key and value are non-null and non-empty.
	 * Otherwise the method logs and leaves the map unchanged. For example, setArgument(map,
	 * "Revision", "") keeps an existing Revision entry.
	 */
	private void setArgument(Map<String, String> translationArgsMap , String argumentKey, String argumentValue)
	{	   
	  if( argumentKey == null || argumentKey.length() == 0 )
	  {
	    String message = "setArgument skiping empty argumentKey: " + argumentKey;
	    m_zTaskLogger.info(message);       
	    return;
	  }
	  
	  if( argumentValue == null || argumentValue.length() == 0 )
	  {
	    String message = "setArgument skiping empty argumentValue: " + argumentValue;
	    m_zTaskLogger.info(message);       
	    return;
	  }
	  
	  Object previousValue = translationArgsMap.put(argumentKey, argumentValue);
	  
	  // put returns the old value, so a non-null result means a request argument of the same name
	  // was overwritten.
	  if( previousValue != null )
	  {
        m_zTaskLogger.info("setArgument replaced the value for argumentKey: " + argumentKey + ", previous value: " + previousValue.toString()) ;    
      }	 
	}
    
} // end of class
