package com.teamcenter.ets.util;

import com.teamcenter.translationservice.util.ResourceBundleUtils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The Class Registry supporting resource bundles.
 */
public class Registry 
{
	/** The m_z res bundle. */
	private ResourceBundle m_zResBundle;

	/** The m_z res bundle_locale. */
	private ResourceBundle m_zResBundle_locale;
	
	/** Instances are created through getRegistry. */
	private Registry(String scName)
	{
		// A missing bundle is ignored, so getString returns null for every key it would have held.
		try 
		{
			m_zResBundle = ResourceBundleUtils.getBundle(scName);
		}
		catch (MissingResourceException e) 
		{
		}
		try 
		{
			m_zResBundle_locale = ResourceBundleUtils.getBundle(scName + "_locale");
		}
		catch (MissingResourceException e) 
		{
		}
	}
	
	/**
	 * Gets the registry.
	 * 
	 * @param scName the sc name
	 * 
	 * @return the registry
	 */
	public static Registry getRegistry(String scName)
	{
		// No caching; each call reloads both bundles.
		return new Registry(scName);
	}
	
	/**
	 * Gets the string.
	 * 
	 * @param scKey the sc key
	 * 
	 * @return the string
	 */
	public String getString(String scKey) 
	{
		String scValue = null;

		if (m_zResBundle != null)
		{
			scValue = ResourceBundleUtils.getString(m_zResBundle, scKey);
		}

		// The base bundle wins. The _locale bundle is consulted only when the base bundle is
		// absent or has no value for the key.
		if (scValue == null && m_zResBundle_locale != null) 
		{
			scValue = ResourceBundleUtils.getString(m_zResBundle_locale, scKey);
		}

		return scValue;
	}
		
	/**
	 * Gets the string.
	 * 
	 * @param scKey the sc key
	 * @param scDefaultValue the sc default value
	 * 
	 * @return the string
	 */
	public String getString(String scKey, String scDefaultValue)
	{
		String scValue = getString(scKey);

		if (scValue == null)
		{
			return scDefaultValue;
		}

		return scValue;
	}
	
	/**
	 * Gets the string array.
	 * 
	 * @param scKey the sc key
	 * 
	 * @return the string array
	 */
	public String[] getStringArray(String scKey)
	{
		String scValue = getString(scKey);

		return createStringArray(scValue, null);
	}

	/**
	 * Gets the string array.
	 * 
	 * @param scKey the sc key
	 * @param scDefaultValue the sc default value
	 * 
	 * @return the string array
	 */
	public String[] getStringArray(String scKey, String scDefaultValue)
	{
		String scValue = getString(scKey, scDefaultValue);

		return createStringArray(scValue, null);
	}

	/**
	 * Creates an array from a string
	 * 
	 * @param value the value
	 * @param delimiter the delimiter
	 */
	private static String[] createStringArray(String value, String delimiter)
	{
		if(value != null) 
		{
			// Only trim the values when the string contains a space.
			boolean trim = (value.indexOf(" ") > -1);					
			
			if(delimiter == null) 
			{
				delimiter = ",";
			}

			// split takes a regular expression and drops trailing empty strings: "a,b," gives
			// ["a","b"].
			String[] values = value.split(delimiter);						
			
			if(trim)
			{					
				for(int ii = 0; ii < values.length; ii++)
				{						
					values[ii] = values[ii].trim();
				}
			}
			
			return values;
		}
		
		return null;
	}
}
