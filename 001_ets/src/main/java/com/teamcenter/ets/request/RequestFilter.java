package com.teamcenter.ets.request;

import com.teamcenter.soa.client.model.ModelObject;

import java.util.Properties;

/**
 * Subclasses allow for several methods of filtering <TT>TranslationRequest</TT>
 * s based on whatever needs to be filtered. Should be extended to do this
 * according to your needs.
 * 
 * 
 */
public abstract class RequestFilter
{
	protected Properties properties = null;

	/**
	 * Returns the list of properties that the extended subclass requires.
	 * 
	 * @return list of mandatory property names.
	 */
	public abstract String[] getRequiredPropertyNames ();

	/**
	 * Returns the list of optional properties that the extended subclass uses.
	 * 
	 * @return list of optional property names.
	 */
	public abstract String[] getOptionalPropertyNames ();

	/**
	 * Sets the properties for this filter.
	 * 
	 * @param p
	 *            properties needed by this filter.
	 */
	public void setProperties (Properties p) throws Exception
	{
		this.properties = p;
	}

	/**
	 * Determines whether the request passed in is a suitable request to pick out.
	 * 
	 * @param request
	 *            TransRequestBO to check against.
	 * 
	 * @return <tt>false</tt> if the object passed in satisfies the filtering
	 *         criteria set in the <tt>setProperties</tt> method. else returns
	 *         <tt>true</tt>.
	 */
	public abstract boolean filterRequest (ModelObject request) throws Exception;
}
