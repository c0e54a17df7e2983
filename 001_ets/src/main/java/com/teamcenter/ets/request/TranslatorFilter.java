package com.teamcenter.ets.request;

import com.teamcenter.soa.client.model.ModelObject;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Used by a multi-provider translator service to filter requests.
 * <P>
 * Properties required to run this filter are:<BR>
 * <li>Provider, comma separated list of providers
 * <li>Translator, comma separated list of translator services
 * 
 * Both lists must have the same number of entries; the n-th provider belongs
 * to the n-th translator service. The pairs are available through
 * <tt>getProviders</tt> and <tt>getServiceNames</tt>.
 */
public class TranslatorFilter extends RequestFilter
{
	private static final String PROP_PROVIDER = "Provider";
	private static final String PROP_TRANSLATOR = "Translator";
	private static final String[] requiredPropertyNames = new String[] {PROP_PROVIDER, PROP_TRANSLATOR};
	/**
	 * Static, so the pairs are shared by all instances. Each setProperties call replaces them,
	 * even one that then throws on a count mismatch.
	 */
	private static String[] m_ascProvider;
	private static String[] m_ascServiceName;

	public String[] getRequiredPropertyNames ()
	{
		return requiredPropertyNames;
	}

	public String[] getOptionalPropertyNames ()
	{
		return null;
	}

	public void setProperties (Properties p) throws Exception {
		super.setProperties (p);

		int i;
		// Both start as the same empty array, so a list with no tokens counts as zero entries.
		m_ascProvider = m_ascServiceName = new String[0];
		// StringTokenizer drops empty entries and does not trim: "a,,b" gives 2 providers, and "a,
		// b" gives "a" and " b".
		StringTokenizer pTok = new StringTokenizer(p.getProperty(PROP_PROVIDER), ",");
		if (pTok.countTokens() > 0)
		{
			m_ascProvider = new String [pTok.countTokens()];
	        i = 0;
			while(pTok.hasMoreTokens()) {
			     m_ascProvider[i] = pTok.nextToken();
			     i++;
			}

		}

	    StringTokenizer tTok = new StringTokenizer(p.getProperty(PROP_TRANSLATOR), ",");
		if (tTok.countTokens() > 0)
		{
			m_ascServiceName = new String [tTok.countTokens()];
	        i = 0;
			while(tTok.hasMoreTokens()) {
			     m_ascServiceName[i] = tTok.nextToken();
			     i++;
			}
		}

		if(m_ascProvider.length != m_ascServiceName.length)
			throw new Exception("Number of property values dont match for TranslatorFilter." +
					" Number of Providers " + m_ascProvider.length + " Service " + m_ascServiceName.length);

	}

	/**
	 * Never rejects a request; the pairs are exposed through getProviders and getServiceNames.
	 */
	public boolean filterRequest (ModelObject request) throws Exception {
		return false;
	}

	public static String[] getProviders() {
		return m_ascProvider;
	}

	public static String[] getServiceNames() {
		return m_ascServiceName;
	}
}
