/*
 * Loads ECAD PCB translation results into Teamcenter through SOA services. When the source dataset
 * has the PCB source type, the main result files are attached to the source revision. The main
 * result file is then parsed for its CircuitFile entries. For each entry, a child item is found or
 * created under the source item, given a revision matching the source's revision id, assigned an
 * owner, and loaded with its own result file. The collected child revisions then become the
 * structure under the source revision. The work relies on the inherited sourceDataset,
 * sourceItemRev, m_scResultDir, zDtSetHelper and m_zTaskLogger state.
 */
package com.teamcenter.ets.translator.ugs.ecadpcb;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.strong.cad.StructureManagementService;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2006_03.DataManagement;
import com.teamcenter.services.strong.core._2007_12.Session;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseOperation extends DefaultDatabaseOperation 
{
	private static final String m_sDefSrcDatasetType = "EDAGenPCBCAD";
	private static final String m_sDestDatasetType = "PCBFATF";
	private static final String m_sRelnType       = "IMAN_Rendering";
	private static final String m_sDestNamedType = "XFatf";
	private static final String m_sItemType = "PCBCircuit";
	private static final String m_sTagName = "CircuitFile";
	/**
	 * The Service.DataSetOwner value that selects copying the source dataset's owner onto the
	 * created objects; it is also the fallback when the property is unset.
	 */
	private static final String DATASET_OWNER_DEFAULT = "CAD";
	
	private static Connection m_connection = null;
	/**
	 * Supplies the logged and rethrown error messages by key.
	 */
	private static Registry registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.ecadpcb.ecadpcb");
	
	/**
	 * Does nothing when zFileList is empty. The first entry must name the main result file inside
	 * m_scResultDir. Children are parsed and loaded even when the source type doesn't match, in
	 * which case only the main-file dataset is skipped.
	 */
	@Override
	public void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception 
	{
		if( zFileList.size() > 0 )
		{
		    
			//use the name of the source dataset and item revision
			String sSourceDatasetType = sourceDataset.get_object_type();
	        Item parentItem = sourceItemRev.get_items_tag();  //get the Item object of source ItemRevision
	        
			try 
			{
				//create the dataset and put the generated XATF files into it
				//and main XATF file is in zFileList[0]
				if( sSourceDatasetType.equals(m_sDefSrcDatasetType) )					
				{
					zDtSetHelper.createInsertDataset( sourceItemRev, sourceDataset, m_sDestDatasetType, m_sRelnType, m_sDestNamedType, 
										m_scResultDir, zFileList, false );
				}
				
				//parse the xfatf file to get th sub xfatf file names
				String mainXfatf = zFileList.get(0);
				// The path is the result directory plus the first file name, for example "out" and
				// "main.xfatf" giving "out/main.xfatf" on a "/" system.
				ArrayList<String> newFileList = parseXML(m_scResultDir + File.separator + mainXfatf, m_sTagName);
				
				//create ItemRevision relative to parentItem
				List<ItemRevision> childItemRevs = new ArrayList<ItemRevision>();
				for( int listIdx = 0; listIdx < newFileList.size(); listIdx++ )
				{
				    //get child item folder name and corresponding xfatf file name
					String currentChild = newFileList.get(listIdx);
					// Each entry is split at its first separator, so "U1/u1.xfatf" gives folder
					// "U1" and file "u1.xfatf". An entry without a separator gives -1 here, and
					// substring then throws, which ends up as a load failure.
					int idxChar = currentChild.indexOf(File.separator);
					String childFolder = currentChild.substring( 0, idxChar );
					String childXfatf = currentChild.substring( idxChar + 1 );					
					String scChildResultDir = m_scResultDir + File.separator + childFolder;
					
					//prepare resultDataset and put the generated XATF file into it
					ArrayList<String> tempList = new ArrayList<String>();
					tempList.add(childXfatf);
					String relation_type = "IMAN_reference";
					// The folder name doubles as the child item's name, matched against the parent
					// item's IMAN_reference objects.
					Item newItem = findItem( parentItem, childFolder, relation_type );
					ItemRevision newItemRevision = null;
					//check the item existence under the same parent
					if( newItem == null )
					{
						//prepare itemRevision item
						newItem = createItem(childFolder, m_sItemType);
						//relate the newly created item with the parent item
						SoaHelper.createRelation(parentItem, relation_type, newItem);
						//get the latest ItemRevision from the new item
						newItem = (Item)SoaHelper.getProperties( newItem, "revision_list" );
						ModelObject[] revList = newItem.get_revision_list();
						// Takes the last entry of the freshly loaded revision list as the revision
						// to fill.
						newItemRevision = (ItemRevision)revList[revList.length - 1];    
					}
					else 
					{
						//the child item has exist, check if the input item has dataset with 
						//the same type and item revision id, delete it
						
						//get itemRevision
						newItem = (Item)SoaHelper.getProperties( newItem, "item_id" );
						// Reassigns the inherited sourceItemRev to the property-loaded copy, so
						// later iterations and setPSE use it too.
						sourceItemRev = (ItemRevision)SoaHelper.getProperties( sourceItemRev, "item_revision_id" );
						// Returns the child revision whose id equals the source's, having detached
						// its first PCBFATF rendering dataset, or null when the child has no such
						// revision.
						newItemRevision = deleteExistItemRevision( newItem.get_item_id(), sourceItemRev.get_item_revision_id(), m_sRelnType, m_sDestDatasetType );
												
						// With no matching revision, one is revised from the item's current
						// revision with the source's id; source revision "B" gives child revision
						// "B".
						if( newItemRevision == null )
						{
							//no revision with the source's revision id, so create it
							newItemRevision = createItemRevision( newItem, childFolder, sourceItemRev.get_item_revision_id() );
						}						
					}					
					// List order follows the parsed file order and becomes the child order in
					// setPSE.
					childItemRevs.add(newItemRevision);					
					
					//get the new itemRevisionID
					newItemRevision = (ItemRevision)SoaHelper.getProperties( newItemRevision, new String[] {"item_id", "item_revision_id"} );
					
					//prepare the child dataset
					String dataSet_Name = newItemRevision.get_item_id() + "/" + newItemRevision.get_item_revision_id();
					// The dataset is named "item id/revision id", for example "000123/A", and
					// takes the source dataset's type; createInsertDataSet returns null if the
					// response doesn't echo its client id.
					Dataset childDataSet = createInsertDataSet( dataSet_Name, sSourceDatasetType );
					
					//load object_name of childDataSet
					childDataSet = (Dataset)SoaHelper.getProperties( childDataSet, "object_name" );
			
					String scOwnershipCAD = ETSInit.getETSProperties().getProperty( "Service.DataSetOwner", DATASET_OWNER_DEFAULT);
					// The comparison ignores case, so "cad" also selects source ownership.
					if ( scOwnershipCAD.equalsIgnoreCase(DATASET_OWNER_DEFAULT) )
					{			
						User user = (User)sourceDataset.get_owning_user();
						Group group = (Group)sourceDataset.get_owning_group();

						String scMsg;
						try
						{
							// Item, revision and dataset all get the source dataset's owning user
							// and group. Any failure is logged and rethrown, then turned into the
							// generic load failure.
							SoaHelper.changeOwner(newItem, user, group);
							SoaHelper.changeOwner(newItemRevision, user, group);
							SoaHelper.changeOwner(childDataSet, user, group);
						}
						catch(Exception e )
						{
							scMsg = registry.getString("DatasetOpertion.changeCADOwnerFailed" );
							m_zTaskLogger.error( scMsg, e );
							throw new Exception(e.toString());	
						}
					}
					else	// change to ETS ownership
					{
						m_zTaskLogger.debug("  insure ETS ownership of resultDataset");
						User dsUser = (User) childDataSet.get_owning_user();
						Group dsGroup = (Group) childDataSet.get_owning_group();

						User etsUser = SoaHelper.getLoggedInUser();
						// login_group has to be loaded on the user before get_login_group can be
						// read.
						etsUser = (User)SoaHelper.getProperties( etsUser, "login_group" );
						Group etsGroup = (Group)etsUser.get_login_group();

						// user ids and group names for logging
						String dsUserId = dsUser.get_user_id();
						String dsGroupName = dsGroup.get_name();
						String etsUserId = etsUser.get_user_id();
						String etsGroupName = etsGroup.get_name();

						m_zTaskLogger.debug( "    childDataSet owning user " + dsUserId + ", group " + dsGroupName );
						m_zTaskLogger.debug( "    ETS owning user " + etsUserId + ", group " + etsGroupName );
									    
						// Owner change runs only when the dataset's user or group differs from the
						// logged-in user's.
						if ( !dsUser.equals(etsUser) || !dsGroup.equals(etsGroup) )
						{
							m_zTaskLogger.debug("    changing owner to ETS user/group...");
							try
							{
								SoaHelper.changeOwner(newItem, etsUser, etsGroup );
								SoaHelper.changeOwner(newItemRevision, etsUser, etsGroup );
								SoaHelper.changeOwner(childDataSet, etsUser, etsGroup);
							}
							catch(Exception e)
							{
								final String msg = registry.getString("DatasetOpertion.changeETSOwnerFailed" );									
								m_zTaskLogger.error(msg, e);
								throw new Exception(e.toString());	
							}				            
						}
	                }
	                 
					//create the dataset and put the generated XATF files into it
					zDtSetHelper.createInsertDataset( newItemRevision, childDataSet, m_sDestDatasetType, m_sRelnType, m_sDestNamedType, 
										scChildResultDir, tempList, false );
				}
			
				//set up the parent-children relationship
				setPSE( sourceItemRev, childItemRevs );
								
			} 
			catch (Exception e) 
			{
				// Every failure inside the loop, including the ownership messages, leaves load as
				// a new Exception carrying only this registry message.
				final String sErrorMessage = registry.getString("DatabaseOperation.loadFailure" );
				m_zTaskLogger.debug(sErrorMessage); 
	        	throw new Exception(sErrorMessage);  
			}
		}
	}
	
	/**
	 * Creates a single item of the given type and name through createItems. It returns the first
	 * output's item. Any error is replaced by the createItem registry message.
	 */
	public Item createItem(String item_name, String item_type) throws Exception
    {
		try
		{
			DataManagementService dmService = DataManagementService.getService(SoaHelper.getSoaConnection());
			DataManagement.ItemProperties[] azProp = new DataManagement.ItemProperties[1];
			azProp[0] = new DataManagement.ItemProperties();
			azProp[0].name = item_name;
			azProp[0].type = item_type;
			
			DataManagement.CreateItemsResponse zRes = dmService.createItems(azProp, null, item_type);
			
			Item item = zRes.output[0].item;
			
			return item;
		}
		catch(Exception e)
		{
			final String sErrorMessage = registry.getString("DatabaseOperation.createItem" );
			m_zTaskLogger.debug(sErrorMessage);
        	throw new Exception(sErrorMessage);  
		}
    }
	
	/**
	 * Revises the item's current revision into a new one with the given name and id. The new
	 * revision is read from the response map keyed by the old revision.
	 */
	public ItemRevision createItemRevision(Item item, String     revision_name, String  revision_id   ) throws Exception
	{
		// Runs outside the try, so a failure reading the current revision propagates unwrapped.
		ItemRevision itemRevision = (ItemRevision)item.get_item_revision();
		try
		{
			DataManagementService dmService = DataManagementService.getService(SoaHelper.getSoaConnection());
			
			DataManagement.ReviseProperties zProp = new DataManagement.ReviseProperties();
			zProp.name = revision_name;
			zProp.revId = revision_id;
			HashMap<ItemRevision, DataManagement.ReviseProperties> zMap = new HashMap<ItemRevision, DataManagement.ReviseProperties>(1);
			zMap.put(itemRevision, zProp);
			DataManagement.ReviseResponse zRes = dmService.revise(zMap);
			
			// A missing key means no revision was produced. The exception thrown here is caught
			// below and rethrown with the same message.
			if(zRes.oldItemRevToNewItemRev.containsKey(itemRevision))
			{
			    itemRevision = (ItemRevision)zRes.oldItemRevToNewItemRev.get(itemRevision);
			}
			else
			{
			    throw new Exception(registry.getString("DatabaseOperation.createItemRevisionFailure"));
			}
			return itemRevision;
		}
		catch(Exception e)
		{
			final String sErrorMessage = registry.getString("DatabaseOperation.createItemRevisionFailure" );
			m_zTaskLogger.debug(sErrorMessage);
        	throw new Exception(sErrorMessage);  
		}
	}

	/**
	 * Returns, in document order, the value of every text node that is a direct child of each
	 * element with the given tag. For example, <CircuitFile>U1/u1.xfatf</CircuitFile> yields
	 * "U1/u1.xfatf". Whitespace is kept as is. Text split by child elements or comments yields one
	 * entry per piece.
	 */
	public ArrayList<String> parseXML( String file_path, String tag_name ) throws Exception 
	{
		ArrayList<String> nodeValueList = new ArrayList<String>();
		try 
		{
			m_zTaskLogger.info("   begin to parse the main xfatf file");
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // do not resolve external entities
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    dbf.setXIncludeAware(false);
		    // Entity references stay as their own nodes, so getValue skips them because they are
		    // not text nodes.
		    dbf.setExpandEntityReferences(false);
		    DocumentBuilder db = null;
		    db = dbf.newDocumentBuilder();
		    Document doc = null;
	        
		    //get the available xatf file
		    InputStream is = new FileInputStream(new File(file_path));
		    try
		    {
		        doc = db.parse(is);
		    }
		    finally
		    {
		        // The stream is closed even when parsing throws.
		        is.close();
		    }
		    
		    //get the nodes with the given tag
		    NodeList nodeSet = doc.getElementsByTagName(tag_name);
		    //get the value of sub folder/xatf file
		    if(nodeSet != null)
		    {
		        for (int nodeIdx = 0; nodeIdx < nodeSet.getLength(); nodeIdx++) 
		        {
		        	 Node currentNode = nodeSet.item(nodeIdx);
					 NodeList subList = currentNode.getChildNodes();
					 for( int sub = 0; sub < subList.getLength(); sub++ )
					 {
						 final Node subNode = subList.item(sub);
						// get the value of a text node
						 String nodeValue = getValue( subNode, Node.TEXT_NODE ); 
						 if( nodeValue != null )
						 {
							 nodeValueList.add( nodeValue );
						 }
					 }
				}  
		    }
		}		    
	    catch (ParserConfigurationException pce)
	    {
	    	final String sErrorMessage = registry.getString("DatabaseOperation.parseBuilderFailure" );
			m_zTaskLogger.debug(sErrorMessage);
	    	throw new Exception(sErrorMessage);  
	    }
	    catch (Exception e)
	    {
	    	// Covers a missing file, malformed XML and any other error during reading.
	    	final String sErrorMessage = registry.getString("DatabaseOperation.parseNodeFailure" );
			m_zTaskLogger.debug(sErrorMessage); 
	    	throw new Exception(sErrorMessage);
	    }
		
	    m_zTaskLogger.info("   parse over");
		return nodeValueList;	  
	}
	
	/**
	 * Returns the node's value when its type equals nodeType, else null; for a text node the value
	 * is its text.
	 */
	public String getValue(Node node, short nodeType) 
	{
		String nodeValue = null;
		if (node.getNodeType() == nodeType)
		{
			nodeValue = node.getNodeValue();   
		}
		return nodeValue;
	}
	
	
	/**
	 * Only creates the dataset; it is attached later by zDtSetHelper.createInsertDataset. The
	 * fixed client id is checked on the first output to confirm the response matches the request.
	 */
	public Dataset createInsertDataSet(String dataset_name, String dataset_type) throws Exception
	{
	    Dataset childDataSet = null;
		try
		{
		    DataManagementService dmService = DataManagementService.getService(SoaHelper.getSoaConnection());
			
			com.teamcenter.services.strong.core._2006_03.DataManagement.DatasetProperties[] azProp = new com.teamcenter.services.strong.core._2006_03.DataManagement.DatasetProperties[1];
			azProp[0] = new DataManagement.DatasetProperties();
			azProp[0].clientId = "ecadpcb";
			azProp[0].name = dataset_name;
			azProp[0].type = dataset_type;
			
			DataManagement.CreateDatasetsResponse zRes = dmService.createDatasets(azProp);
			if((zRes.output.length > 0) && zRes.output[0].clientId.equals("ecadpcb"))
			{
			    childDataSet = zRes.output[0].dataset;
			}
			return childDataSet;
		}
		catch(Exception e)
		{
			final String sErrorMessage = registry.getString("DatabaseOperation.createInsertDataSetFailure" );
			m_zTaskLogger.debug(sErrorMessage);
        	throw new Exception(sErrorMessage);  
		}
	}
	
	/**
	 * Sends one relative-structure request with the source revision as parent and one imprecise
	 * child entry per revision, in list order. An empty list sends a zero-length child array. The
	 * bypass session flag is set first and cleared in finally, so it is reset whether the call
	 * succeeds or fails.
	 */
	public void setPSE(ItemRevision sourceItemRev, List<ItemRevision> listOfChildrenRev) throws Exception
	{
		try
		{
		    StructureManagementService smService = StructureManagementService.getService(SoaHelper.getSoaConnection());
		
		    int num_occs = listOfChildrenRev.size();
		
		    //set to bypass mode
		    setBypass("true");
			
		    StructureManagement.CreateOrUpdateRelativeStructureInfo[] inputs = new StructureManagement.CreateOrUpdateRelativeStructureInfo[1];
		    inputs[0] = new StructureManagement.CreateOrUpdateRelativeStructureInfo();
		    inputs[0].parent = sourceItemRev;
	
		    //create children
		    inputs[0].precise = false;
		    inputs[0].childInfo = new StructureManagement.RelativeStructureChildInfo[ num_occs ];
		
		    for( int idx = 0; idx < num_occs; ++idx )
		    {
		        inputs[0].childInfo[idx] = new StructureManagement.RelativeStructureChildInfo();
		        inputs[0].childInfo[idx].child = listOfChildrenRev.get( idx );
		    }
		    
		    StructureManagement.CreateOrUpdateRelativeStructurePref pref = new StructureManagement.CreateOrUpdateRelativeStructurePref();
		    
		    // On a partial error, the first error's messages form the thrown text, but the catch
		    // below replaces them with the createPSE registry message.
		    StructureManagement.CreateOrUpdateRelativeStructureResponse zRes = smService.createOrUpdateRelativeStructure(inputs, "", false, pref);
		    if ( zRes.serviceData.sizeOfPartialErrors() > 0 )
		    {
		        throw new Exception("SOA Partial Error received: "+Arrays.toString(zRes.serviceData.getPartialError(0).getMessages()));
		    }
		}
		catch(Exception e2)
		{
			final String sErrorMessage = registry.getString("DatabaseOperation.createPSEFailure" );
			m_zTaskLogger.debug(sErrorMessage);
        	throw new Exception(sErrorMessage);  
		}
		finally
		{
			setBypass("false");
		}		
	}
	
	/**
	 * Searches the parent's objects under the given relation for an Item whose object_name equals
	 * item_name. With duplicates, the first match wins and is refreshed. Returns null when nothing
	 * matches. Null parentItem or item_name throws NullPointerException after logging.
	 */
	public Item findItem( Item parentItem, String item_name, String relation_type ) throws Exception
	{
		m_zTaskLogger.trace("  findItem() begin...", 0);
		
		if(parentItem == null)
		{
			m_zTaskLogger.error( "    input param parentItem is null" );
			throw new NullPointerException("parentItem");
		}
		if(item_name == null)
		{
			m_zTaskLogger.error( "    input param item_name is null" );
			throw new NullPointerException("item_name");
		}
		
		Item foundItem = null;
		com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter2[] azFilters = new com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter2[1];
		azFilters[0] = new com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter2();
		azFilters[0].relationName = relation_type;
		
		ModelObject[] childComps = SoaHelper.getChildrenPrimary(parentItem, azFilters);
		if(childComps == null || childComps.length < 1)
		{
			m_zTaskLogger.debug( "    no child item found for specified parent component" );
		}
		// child item found
		if( childComps != null && childComps.length > 0 )
		{			
			for( int i=0; i<childComps.length; i++ )
			{
				if( childComps[i] instanceof Item )
				{					
					Item currentItem = (Item)(childComps[i]);
					currentItem = (Item)SoaHelper.getProperties( currentItem, "object_name" );
					if(item_name.equals(currentItem.get_object_name()))
					{
						m_zTaskLogger.debug( "    item found" );
						foundItem = currentItem;
						SoaHelper.refresh(foundItem);
						break;
					}
				}
			}
		}
		
		m_zTaskLogger.trace("  findItem() end", 0);
		return foundItem;
	}
	
	/**
	 * Looks up the revision by item id and revision id. It then detaches only the first related
	 * dataset whose type name equals dataset_type, and returns the revision whether or not one was
	 * detached. Returns null when the revision doesn't exist.
	 */
	public ItemRevision deleteExistItemRevision( String item_id, String rev_id, String relation_type, String dataset_type) throws Exception
	{
		//get itemRevision
		ItemRevision find_rev = null;
		
		find_rev = SoaHelper.getItemFromId( item_id, rev_id );
		m_zTaskLogger.debug( "    itemrevision found" );
	        
		if ( find_rev != null ) 
		{
			com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter2[] azFilters = new com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter2[1];
			azFilters[0] = new com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter2();
			azFilters[0].relationName = relation_type;
			
			ModelObject[] secObjList = SoaHelper.getChildrenPrimary(find_rev, azFilters);			
			if ( secObjList != null )
			{
				for (int child_idx = 0; child_idx < secObjList.length; child_idx ++) 
				{
					ModelObject temp = secObjList[child_idx];
					if (temp instanceof Dataset && temp.getTypeObject().getName().equals(dataset_type) ) 
					{
						try 
						{ 
							// A failed detach is logged and rethrown with the deleteDataset
							// registry message.
							SoaHelper.deleteRelation(find_rev, relation_type, temp);						
		            	} 
						catch (Exception e) 	
						{
							final String sErrorMessage = registry.getString("DatabaseOperation.deleteDataset" );
							m_zTaskLogger.debug( sErrorMessage );
	                     	throw new Exception(sErrorMessage);  
						}
						return find_rev;
	                }
				}
			}
		}
	    return find_rev;
	}

	/**
	 * Sets the "bypassFlag" user session state to the given string. When the call reports partial
	 * errors, it throws with the first error's messages.
	 */
	public void setBypass(String scBypassFlag) throws Exception
	{
		com.teamcenter.services.strong.core._2007_12.Session.StateNameValue[] azSNV = new com.teamcenter.services.strong.core._2007_12.Session.StateNameValue[1];
		azSNV[0] = new Session.StateNameValue();
		azSNV[0].name = "bypassFlag";
		azSNV[0].value = scBypassFlag;
		
		ServiceData zRes = SessionService.getService(SoaHelper.getSoaConnection()).setUserSessionState(azSNV);
		if ( zRes.sizeOfPartialErrors() > 0 )
		{
			throw new Exception("SOA Partial Error received: "+Arrays.toString(zRes.getPartialError(0).getMessages()));
		}
				
		return;
	}
}
