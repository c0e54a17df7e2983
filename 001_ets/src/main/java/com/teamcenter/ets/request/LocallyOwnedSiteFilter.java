package com.teamcenter.ets.request;

import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.soa.client.model.ModelObject;

/**
 * Used by a translator service to limit the number of requests to process.
 * <P>
 * This filter needs no properties.
 */
public class LocallyOwnedSiteFilter extends RequestFilter
{
	public String[] getRequiredPropertyNames ()
	{
		return null;
	}

	public String[] getOptionalPropertyNames ()
	{
		return null;
	}

	public boolean filterRequest (ModelObject zRequest) throws Exception
	{
		// primary objects
		ModelObject[] azPrimObj;
		ModelObject[] azSecObj;
		int i;

		zRequest = SoaHelper.getProperties (zRequest, new String[] {"primaryObjects", "secondaryObjects"});
		azPrimObj = zRequest.getPropertyObject("primaryObjects").getModelObjectArrayValue();

		// secondary objects
		azSecObj = zRequest.getPropertyObject("secondaryObjects").getModelObjectArrayValue();

		// this filter will return true if any dataset in primary or secondary
		// objects is not locally owned
		for (i = 0; i < azPrimObj.length; i++)
			if (DataSetHelper.isLocallyOwned(azPrimObj[i]) == false)
				return true;
		for (i = 0; i < azSecObj.length; i++)
			if (DataSetHelper.isLocallyOwned(azSecObj[i]) == false)
				return true;

		return false;
	}
}
