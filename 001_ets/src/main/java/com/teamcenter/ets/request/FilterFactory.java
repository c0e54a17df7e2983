/*
 * Builds the request filters named, comma-separated, in the Service.Filters property: for each
 * name N with a Filter.N entry, the class it gives is loaded and instantiated reflectively, then
 * handed the properties read from keys Service.N.<prop> for each name it declares as required or
 * optional. getFilters sets the static registry that getFilterProperties uses for its messages, so
 * it must run first. A name without a Filter.N entry is skipped; an unknown class or a missing
 * required property aborts the whole load with an exception.
 */
package com.teamcenter.ets.request;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Factory to get <tt>RequestFilter</tt> objects.
 */
public abstract class FilterFactory
{
	public static RequestFilter[] getFilters  () throws Exception
	{
		Properties zProp;
		StringTokenizer azTok;
		int i;
		String scFilterName;
		String scFilterNameProp;
		RequestFilter[] zFilterArray;

		m_zETSLogger.trace ("getFilters begin..", 0);

		//get handle for message lookup
		registry = Registry.getRegistry("com.teamcenter.ets.ets");
		//::::::create RequestFilter instances:::::::::::::
		ArrayList<RequestFilter> filters = new ArrayList<RequestFilter>();
		zProp = ETSInit.getETSProperties();
		azTok = new StringTokenizer (zProp.getProperty("Service.Filters"), ",");
		i = 0;
		while(azTok.hasMoreTokens())
		{
			scFilterName = azTok.nextToken();

			String filterClassName = zProp.getProperty("Filter." + scFilterName);

			if (filterClassName != null)
			{
				RequestFilter filterInstance = null;
				try
				{
					Class<?> filterClass = Class.forName(filterClassName);

					// A ClassNotFoundException leaves filterInstance null, which is turned into
					// the badFilter exception further down.
					filterInstance = (RequestFilter)filterClass.newInstance();
				}
				catch (ClassNotFoundException e)
				{
				}

				scFilterNameProp = "Service." + scFilterName + ".";

				m_zETSLogger.info(registry.getString("FilterFactory.addingFilter") + " " +
						scFilterNameProp);

				Properties props = null;
				if(filterInstance != null)
				{
				    // A null result means a required property is absent; clearing the instance
				    // routes it to the same exception.
				    props = getFilterProperties(scFilterNameProp, filterInstance);
				    if (props == null)
					filterInstance = null;
				}
				if (filterInstance == null)
					throw new Exception(registry.getString("FilterFactory.badFilter") + " " + scFilterNameProp);

				filterInstance.setProperties(props);
				filters.add(filterInstance);
			}
			i++;
		}
		zFilterArray = filters.toArray(new RequestFilter[filters.size()]);

		m_zETSLogger.trace ("getFilters end..", 0);

		return zFilterArray;
	}

	private static Properties getFilterProperties (String scPropBase, RequestFilter zFilter)
	{
		Properties zProps;
		String[] requiredProps;
		int i;
		String value;
		String[] optionalProps;

		zProps = new Properties ();

		requiredProps = zFilter.getRequiredPropertyNames();
		if (requiredProps != null)
		{
			for (i = 0; i < requiredProps.length; i++)
			{
				// For base Service.Owner. and required name OwningUser the key read is
				// Service.Owner.OwningUser, stored back under OwningUser alone; the first missing
				// one makes the method return null.
				value = ETSInit.getETSProperties().getProperty(scPropBase + requiredProps[i], null);
				if (value == null)
				{
					m_zETSLogger.error(registry.getString("FilterFactory.missingProp") + " " +
							requiredProps[i]);
					return null;
				}
				zProps.setProperty (requiredProps[i], value);
			}
		}
		optionalProps = zFilter.getOptionalPropertyNames();
		if (optionalProps != null)
		{
			for (i = 0; i < optionalProps.length; i++)
			{
				value = ETSInit.getETSProperties().getProperty(scPropBase +
						optionalProps[i], null);
				// Absent optional properties are simply omitted.
				if (value != null)
					zProps.setProperty (optionalProps[i], value);
			}
		}
		return zProps;
	}

	private static IProcessLogger m_zETSLogger = LoggerFactoryUtil.getProcessLogger (LoggerFactoryUtil.getMainLoggerName());
	private static Registry registry;
}
