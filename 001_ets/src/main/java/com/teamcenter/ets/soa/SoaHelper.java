/*
 * Gives static one-line access to Teamcenter SOA operations: each method passes its arguments
 * straight to the shared TeamcenterServerProxy instance or, for the connection and the logged-in
 * user, to ConnectionManager, and returns what they return. Single-object or single-property
 * overloads wrap their argument into a one-element array and call the array form, so the work goes
 * through the array variants. No state is kept here, and exceptions from the proxy reach the
 * caller unchanged.
 */
package com.teamcenter.ets.soa;

import com.teamcenter.services.strong.core._2007_06.DataManagement;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.Tool;
import com.teamcenter.soa.exceptions.NotLoadedException;

import java.util.Map;

/**
 * Holds no fields, so every call fetches the proxy singleton again and nothing is cached at this
 * level.
 */
public final class SoaHelper
{    
	/**
	 * Delegates to ConnectionManager, so the connection returned is whatever it currently holds.
	 */
	public static com.teamcenter.soa.client.Connection getSoaConnection()
	{
        return com.teamcenter.ets.soa.ConnectionManager.getConnection();  
    }

	public static com.teamcenter.soa.client.model.strong.User getLoggedInUser()
	{
        return ConnectionManager.getLoggedInUser(); 
    }

	public static ModelObject getProperties(ModelObject zModObject, String scProperty) throws Exception
	{
        // Wraps the single name so that getProperties(obj, "object_name") sends the same request
        // as getProperties(obj, new String[]{"object_name"}).
        String azProperties[] = {
            scProperty
        };
        return getProperties(zModObject, azProperties);
    }

	public static ModelObject getProperties(ModelObject zModObject, String azProperties[]) throws Exception
	{
        return TeamcenterServerProxy.getInstance().getProperties(zModObject, azProperties);
    }

	/**
	 * Array form returns nothing; it only forwards the objects and names to the proxy, and any
	 * failure reaches the caller as an exception.
	 */
	public static void getProperties(ModelObject azModObject[], String azProperties[]) throws Exception
	{
        TeamcenterServerProxy.getInstance().getProperties(azModObject, azProperties);
    }

	/**
	 * The map is raw-typed; its keys and values go to the proxy as given, with no checking here.
	 */
	public static void setProperties(ModelObject azModObject[], Map azPropMap) throws Exception
	{
        TeamcenterServerProxy.getInstance().setProperties(azModObject, azPropMap);
    }

	public static String[] getPreference(String scPreferenceName) throws Exception
	{
        return TeamcenterServerProxy.getInstance().getPreference(scPreferenceName);
    }

	/**
	 * The new user and the new group are forwarded together in one proxy call.
	 */
	public static void changeOwner(ModelObject zObject, com.teamcenter.soa.client.model.strong.User zNewUser, com.teamcenter.soa.client.model.strong.Group zNewGroup) throws Exception
	{
        TeamcenterServerProxy.getInstance().changeOwner(zObject, zNewUser, zNewGroup);
    }

	/**
     * @param scDatasetTypeName - Type name of the Dataset
     * @return Returns the DatasetTypeInfo details.
     */
	public static DataManagement.DatasetTypeInfo[] getDatasetTypeInfo(String scDatasetTypeName) throws Exception
	{
		return TeamcenterServerProxy.getInstance().getDatasetTypeInfo(scDatasetTypeName);
	}

	/**
     * @param scItemId - Item Id of a valid Item.
     * @param scRevId - Revision Id of the revision.
     * @return Returns Item Revision object for given Item Id and Revision Id.
     */
	public static ItemRevision getItemFromId(String scItemId, String scRevId) throws Exception
	{
        return TeamcenterServerProxy.getInstance().getItemFromId(scItemId, scRevId);
    }
	
	/**
     * @param scUID - UID of the object.
     * @return Returns ModelObject for the given uid.
     */
	public static ModelObject getModelObject(String scUID) throws Exception
	{
        // Reuses the array lookup with one UID and returns element 0, so it depends on the proxy
        // returning at least one element; an empty result throws ArrayIndexOutOfBoundsException
        // here.
        ModelObject[] zModObjs = getModelObject(new String[]
        {
            scUID
        });
        return zModObjs[0];
    }

	/**
     * @param ascUID - UIDs of the objects.
     * @return Returns ModelObjects for the given uids.
     */
	public static ModelObject[] getModelObject(String[] ascUID) throws Exception
	{
		return TeamcenterServerProxy.getInstance().getModelObject(ascUID);
	}

	public static void refresh(ModelObject zObj) throws Exception
	{
        // Wraps the single object so both overloads end in the same proxy refresh call.
        refresh(new ModelObject[]{zObj});
    }
	
	public static void refresh(ModelObject azObj[]) throws Exception
	{
		TeamcenterServerProxy.getInstance().refresh(azObj);
	}

	/**
	 * Forwards the parent and the relation filters unchanged; which children come back is decided
	 * by the proxy and the filters.
	 */
	public static ModelObject[] getChildrenPrimary(ModelObject zParent, DataManagement.RelationAndTypesFilter2[] zRelationFilters) throws Exception
	{
        return TeamcenterServerProxy.getInstance().getChildrenPrimary(zParent, zRelationFilters);
    }
	
	/**
	 * Arguments keep the primary, relation type, secondary order that the proxy call takes.
	 */
	public static void createRelation(ModelObject zPriObject, String scRelationType, ModelObject zSecObject) throws NotLoadedException, Exception
	{
		TeamcenterServerProxy.getInstance().createRelation(zPriObject, scRelationType, zSecObject);
	}

	public static void deleteRelation(ModelObject zPriObject, String scRelationType, ModelObject zSecObject) throws NotLoadedException, Exception
	{
		TeamcenterServerProxy.getInstance().deleteRelation(zPriObject, scRelationType, zSecObject);
	}

	public static void delete(ModelObject azObj[]) throws Exception
	{
		TeamcenterServerProxy.getInstance().delete(azObj);
	}
	
	/**
	 * The tool and version number go to the proxy together with the revision, name and type, and
	 * the created datasets come back as an array.
	 */
	public static Dataset[] createDatasetOfVersion(ItemRevision zItemRevision,String scDatasetName,String scTypeName,
			Tool zTool, int iVersion) throws Exception
	{		
        return TeamcenterServerProxy.getInstance().createDatasetOfVersion(zItemRevision, scDatasetName, scTypeName, zTool, iVersion);
    }
}
