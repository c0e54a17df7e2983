/*
 * Reads string settings from a named resource bundle, with an optional companion bundle and an
 * in-memory override table, and converts them to chars, booleans, ints, longs or token arrays.
 * Every typed getter goes through getString, which checks overrides from setString first, then the
 * main bundle, then the companion bundle. The getters turn a MissingResourceException from that
 * lookup into the caller's default, or null for arrays.
 */
package com.teamcenter.ets.translator.ugs.qlcreate;

import com.teamcenter.translationservice.util.ResourceBundleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 *  Provides a means for retrieving items from a
 *  resource bundle as strings.  You can specify a default value to be returned
 *  if the specified resource could not be found.
 *  <P>
 */
public class MyRegistry
{
/**
 * Filled only by setString; entries win over both bundles for the life of this instance.
 */
private Map<String, String> overrideTable;  // table of overridden resource values

//==================================================
/**
 *  Constructor.
 *
 *  @param scName  Name of the resource bundle to initialize from.
 *  (without the .properties extension)
 */
public MyRegistry( String scName )
{
    overrideTable = new HashMap<String, String>();
    m_zResBundle = ResourceBundleUtils.getBundle( scName );
    try
    {
        // Optional companion bundle named with a _locale suffix; if loading it throws, the field
        // stays null and getString skips it.
        m_zResBundle_locale = ResourceBundleUtils.getBundle( scName + "_locale" );
    }
    catch ( Exception e )
    {
        // Resources not localized
    }
}
public String getString( String scName )
{
    // An override hides the bundle value even when it was stored as an empty string.
    String scValue = overrideTable.get( scName );
    if ( scValue == null )
    {
        scValue = ResourceBundleUtils.getString( m_zResBundle, scName );
        // The companion bundle is consulted only when the main bundle yields null, not when it
        // yields an empty string.
        if ( ( scValue == null ) && ( m_zResBundle_locale != null ) )
        {
            scValue = ResourceBundleUtils.getString( m_zResBundle_locale, scName, null, false );
        }
    }
    return scValue;
}
public String getString( String scName, String defaultValue )
{
    String scValue;
    try
    {
        scValue = getString( scName );
    }
    catch( MissingResourceException ex )
    {
        scValue = defaultValue;
    }
    return scValue;
}
public String [] getStringArray( String scName, String scDelimiter )
{
    String scValue = null;
    String [] result = null;
    try
    {
        scValue = getString( scName );
    }
    catch( MissingResourceException ex )
    {
        return null;
    }
    result = createStringArray( scValue, scDelimiter );
    return result;
}

public void setString( String scKey, String scValue )
{
    // Null is stored as an empty string, so the key still resolves from the override table instead
    // of the bundles; other values are trimmed, e.g. ' x ' becomes 'x'.
    if (  scValue == null )
        scValue = new String();
    else
        scValue = scValue.trim();

    overrideTable.put( scKey, scValue );
}

public char getChar( String scName, char cDefaultVal )
{
    try
    {
        String scValue = getString( scName );
        // An empty value keeps the default; otherwise only the first character counts, e.g. 'yes'
        // gives 'y'.
        cDefaultVal = scValue.length() > 0 ? scValue.charAt( 0 ) : cDefaultVal;
    }
    catch ( MissingResourceException ex )
    {
    }
    return cDefaultVal;
}
public boolean getBoolean( String scName, boolean bDefaultVal )
{
    try
    {
        String scValue = getString( scName );
        // A found value of 'true' in any case, '1', 'T', 'YES' or 'y' (case-insensitive) gives
        // true; any other found value, such as 'no', gives false rather than the default.
        if ( Boolean.valueOf( scValue )                  ||
             scValue.equals( "1" )                       ||
             scValue.equalsIgnoreCase( "T" )             ||
             scValue.equalsIgnoreCase( "YES" )           ||
             scValue.equalsIgnoreCase( "y" ) )
        {
            bDefaultVal = true;
        }
        else
        {
            bDefaultVal = false;
        }
    }
    catch ( MissingResourceException ex )
    {
    }
    return bDefaultVal;
}

public int getInt( String scName, int nDefaultVal )
{
    try
    {
        String scValue = getString( scName );
        nDefaultVal = Integer.parseInt( scValue );
    }
    catch ( MissingResourceException ex )
    {
    }
    return nDefaultVal;
}
public long getLong( String scName, long lDefaultVal )
{
    try
    {
        String scValue = getString( scName );
        Long zLong = new Long( scValue );
        lDefaultVal = zLong.longValue();
    }
    catch ( MissingResourceException ex )
    {
    }
    return lDefaultVal;
}

private ResourceBundle m_zResBundle;
private ResourceBundle m_zResBundle_locale;

public String[] createStringArray( String scValue, String scDelimiter )
{
    String array[] = null;
    if ( scValue != null )
    {
        if ( scDelimiter == null )
        {
            // A null delimiter means comma-separated.
            scDelimiter = ",";
        }
        StringTokenizer t = new StringTokenizer( scValue, scDelimiter );
        int numValues = t.countTokens();
        if ( numValues > 0 )
        {
            array = new String[numValues];
            for ( int i = 0; i < numValues; ++i )
            {
                // StringTokenizer skips empty tokens, so 'a, b,,c' with ',' yields three entries
                // 'a', 'b', 'c'; a whitespace-only token becomes an empty string after trimming.
                array[i] = new String( t.nextToken() ).trim();
            }
        }
    }
    return array;
}

}
