package com.teamcenter.ets.translator.ugs.plmxmltojt;

import com.teamcenter.translationservice.util.ResourceBundleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class provides a couple of convenience methods for
 * getting and retrieving information from a .properties file.
 */
public class  MyRegistry
{
	private ResourceBundle m_zResBundle;
	private ResourceBundle m_zResBundle_locale;

	private Map<String, String> overrideTable = new HashMap<String,String>(); 

	/**
	 * Constructor for the Registry object.
	 * @param bundleName -- the name of the resource bundle to use.
	 */
	public MyRegistry(String bundleName)
	{
		m_zResBundle = ResourceBundleUtils.getBundle(bundleName); 

		// try opening the locale
		try 
		{
			// The locale bundle is optional. Any failure to load it is swallowed and leaves the
			// field null, which getString checks before using it.
			m_zResBundle_locale = ResourceBundleUtils.getBundle(bundleName + "_locale" );
		} catch ( Exception ex ) { }
	}

    /**
     * This call will retrieve the resource string defined by the
     * name parameter.
     *
     * <br>This method will first look in the values set through setString.
     * If unsuccessful, it will look in the main resource bundle and then
     * in the locale specific resource bundle.
     * @param name - the name of the key to identify the resource.
     * @return  The value found, or null.
     * 
     */
	public String getString(String name)
	{
		// Values set through setString take precedence over both bundles, even when the stored
		// value is an empty string.
		String scValue = overrideTable.get( name );

		if( scValue == null )
		{
			scValue = ResourceBundleUtils.getString( m_zResBundle,name );

			// getting the attribute from the locale bundle
			if( scValue == null && m_zResBundle_locale != null )
			{
				// The locale bundle is consulted only when the main bundle yields null for this
				// name.
				scValue = ResourceBundleUtils.getString(m_zResBundle_locale,name, null, false);
			}
		}

		return scValue;
	}

    /**
     * Returns the resource property's value associated with the specified name.  
     * Returns the defaultValue if no property is associated with the given name,
     * or the property cannot be found.
     * 
     * @param name - the name of the required resource property
     * @param defaultValue - the value to return if the property cannot be found
     *
     * @return The value of the property, or the defaultValue if the property cannot be found
     */
	public String getString(String name, String defaultValue)
	{
		String retval;

		try
		{
			String value = this.getString(name);

			if(value == null)
			{
				retval = defaultValue;
			}
			else
			{
				retval = value;
			}
		}
		catch(MissingResourceException ex)
		{
			retval = defaultValue;
		}

		return retval;
	}

    /**
     * Gets the resource property's value as an string array.  The property must
     * be formatted as description=elem1, elem2, elem3, ...
     * 
     * @param name - the name of the required resource property
     * @param tokenizer - the delimiter for the elements in the string array.  If none
     *   is provided, use ","
     * 
     * @return The string array of the property, null if the property cannot be found.
     */
	public String[] getStringArray(String name, String tokenizer )
	{

		String value = null;
		String[] stringArray = null;

		try
		{
			value = this.getString(name);
		}
		catch(MissingResourceException ex)
		{
			return null;
		}

		// A missing name gives a null value, which createStringArray turns into a null array.
		stringArray = createStringArray(value, tokenizer);

		return stringArray;
	}
	
    /**
     * Sets the first value to the second within the internal
     * hash table.
     * @param key The key of the table entry to set.
     * @param value the value to set for a given key in the table.
     */    
    public void setString(String key, String value)
    {
		if(value == null)
		    {
		    // A null value is stored as an empty string, not removed. Later lookups then return ""
		    // and never fall through to the bundles.
		    value = new String();
		    }
    
		// remove leading/trailing blanks on value
		value = value.trim();
		overrideTable.put(key, value);
    }

    /**
     * Gets the resource property's value as a single character.
     * 
     * @param name - the name of the required resource property
     * 
     * @return The first character of the property's value, or the defaultValue
     * if the property cannot be found
     */
    public char getChar(String name, char defaultValue)
    {
	    String stringValue;
	    char returnValue;

	    try
	    {
	        stringValue = this.getString(name);

	        // An empty value falls back to defaultValue, as does a missing one.
	        if(stringValue != null && stringValue.length() > 0)
	        {
	            returnValue = stringValue.charAt(0);
	        }
	        else
	        {
	            returnValue = defaultValue;
	        }
	    }
	    catch(MissingResourceException ex)
	    {
	        returnValue = defaultValue;
	    }

	    return returnValue;
    }

    /**
     * Gets the resource property's value as a boolean.
     * 
     * @param name - the name of the required resource property
     * 
     * @return The boolean value of the property, or defaultValue if the property
     * cannot be found
     */    
    public boolean getBoolean(String name, boolean defaultValue)
    {
		String stringValue;
		boolean returnValue;

		try
		{
			stringValue = this.getString(name);

			// Only a missing value returns defaultValue. An empty string falls through and yields
			// false.
			if (stringValue == null)
			{
				return defaultValue;
			}

			/* This method will return true if string matches any of
			 * the following:
			 *    "true"    
			 *    "1"
			 *    "T"
             *    "YES"
             *    "y"  (ignoring case)
			 */
			if (     (Boolean.valueOf(stringValue)).booleanValue() 
                  || stringValue.equals("1")
                  || stringValue.equalsIgnoreCase("T")
                  || stringValue.equalsIgnoreCase("YES")
                  || stringValue.equalsIgnoreCase("y") )
			{
				returnValue = true;
			}
			else
			{
				returnValue = false;
			}
		}
		catch(MissingResourceException ex)
		{
			returnValue =  defaultValue;
		}

		return returnValue;
    }

    /**
     * Gets the resource property's value as an integer.
     * 
     * @param name - the name of the required resource property
     * 
     * @return The integer value of the property, or defaultValue if the property
     * cannot be found
     */    
    public int getInt(String name, int defaultValue)
    {
    	String stringValue;
	    int integerValue;
	
	    try
	    {
	        stringValue = this.getString(name);
	        // parseInt throws NumberFormatException for null, padded text such as " 42", and
	        // out-of-range text such as "3000000000". All of these return defaultValue.
	        integerValue = Integer.parseInt(stringValue);
	    }
	    catch(MissingResourceException | NumberFormatException ex)
	    {
	        integerValue = defaultValue;
	    }
	
		return integerValue;
    }

    /**
     * Gets the resource property's value as a long.
     * 
     * @param name - the name of the required resource property
     * 
     * @return The long value of the property, or defaultValue if the property
     * cannot be found
     */
    public long getLong(String name, long defaultValue)
    {
    	String stringValue;
    	Long longValue;
	
	    try
	    {
	        stringValue = this.getString(name);
	        // A null value also throws NumberFormatException here, so a missing name yields
	        // defaultValue.
	        longValue = new Long(stringValue);
	    }
	    catch(MissingResourceException | NumberFormatException ex)
	    {
	        longValue = defaultValue;
	    }
	
	    // The boxed value is unboxed on return. It is never null, because both branches assign it.
	    return longValue;
    }

    /**
     * A short-hand method for creating a string array from the input string. Extraneous
     * white space is removed
     * @param value - The string used to create the string array.
     * @param delims - The delimiters separating the tokens in the array. NOTE: if the
     * delims string is null then a comma is assumed to be the delimiter.
     * @return The new string array.
     */
    public String[] createStringArray(String value, String delims)
    {
    	String[] stringArray = null;

	    if(value != null)
	    {
	        if(delims == null)
	            delims = ",";
	        // Each character of delims is a separate delimiter, and runs of delimiters produce no
	        // empty tokens. For example, "a,,b" gives ["a","b"], while "a, ,b" gives ["a","","b"]
	        // because the blank token is trimmed after splitting.
	        StringTokenizer t = new StringTokenizer(value,delims);
	        int numTokens = t.countTokens();
	        // A value made only of delimiters returns null, not an empty array.
	        if(numTokens > 0)
	        {
	            stringArray = new String[numTokens];
	            for(int i=0; i < numTokens; i++)
	            {
	                stringArray[i]= (new String(t.nextToken())).trim();
	            }
	        }
	    }
	
	    return stringArray;
    }
}
