/*
 * Rejects requests whose owner differs from the configured OwningUser: setProperties stores that
 * required value, and filterRequest loads the request's owning_user, then that user's user_name,
 * and returns true, meaning filter out, on a mismatch.
 */
package com.teamcenter.ets.request;

import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.User;

import java.util.Properties;

/**
 * Used by a translator service to limit the number of requests to process.
 * 
 */
public class OwningUserFilter extends RequestFilter
{
	static final private String PROP_OWNING_USER = "OwningUser";
	static final private String[] requiredPropertyNames = new String[] {PROP_OWNING_USER};

	private String owningUser = "";

	public String[] getRequiredPropertyNames ()
	{
		return requiredPropertyNames;
	}

	public String[] getOptionalPropertyNames ()
	{
		return null;
	}

	public void setProperties (Properties p) throws Exception
	{
		super.setProperties (p);
		owningUser = p.getProperty (PROP_OWNING_USER);
	}

	public boolean filterRequest (ModelObject request) throws Exception
	{
		boolean filter = false;
		request = SoaHelper.getProperties (request, "owning_user");
		User user = (User)request
				.getPropertyObject ("owning_user").getModelObjectValue();

		user = (User)SoaHelper.getProperties (user, "user_name");
		String requestOwningUser = user.get_user_name();

		// The comparison is exact and case-sensitive; a request owned by the configured user
		// returns false and is kept.
		if (!requestOwningUser.equals(owningUser))
			filter = true;

		return filter;
	}
}
