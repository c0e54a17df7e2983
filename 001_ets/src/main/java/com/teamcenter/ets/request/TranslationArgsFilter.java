package com.teamcenter.ets.request;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Used by a translator service to limit the number of requests to process based on Translation Arguments in translation requests.
 * <P>
 * Properties used by this filter are:
 * <li>TranslationArgs, a set of name=value pairs separated by the delimiter, like data_rule=high_speed_rule;mls=2.
 * <li>Delimiter, An optional property for admin to specify how to delimit the translation arguments. defaults to ";".
 * <P>
 * Only requests whose translation arguments have all the given values are picked up.
 */

public class TranslationArgsFilter extends RequestFilter {
	private static final String PROP_TRANS_ARGS  = "TranslationArgs";
	private static final String PROP_DELIMITER = "Delimiter";

	private static final String[] requiredPropertyNames = new String[] {PROP_TRANS_ARGS};
	private static final String[] optionalPropertyNames = new String[] {PROP_DELIMITER};

	private String[] m_ascArgsKeys;
	private String[] m_ascArgsValues;

	private static IProcessLogger m_zLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());

	public String[] getRequiredPropertyNames ()
	{
		return requiredPropertyNames;
	}

	public String[] getOptionalPropertyNames ()
	{
		return optionalPropertyNames;
	}

	public void setProperties (Properties p) throws Exception {
		super.setProperties (p);

		String scArgsAndValues = p.getProperty(PROP_TRANS_ARGS);
		if(scArgsAndValues != null && scArgsAndValues.length() > 0) {
			String scDelimiter = p.getProperty(PROP_DELIMITER, ";");
			// Pattern.quote makes the delimiter literal, so "|" or "." split as plain characters
			// rather than as regular expressions.
			String[] ascArgsAndValues = scArgsAndValues.split(Pattern.quote(scDelimiter));

			m_ascArgsKeys = new String[ascArgsAndValues.length];
			m_ascArgsValues = new String[ascArgsAndValues.length];

			for (int i = 0; i < ascArgsAndValues.length; i++) {
				// Segments of two characters or fewer, such as "" from ";;" or "a=", are skipped
				// and leave null slots. Longer segments without "=" throw.
				if(ascArgsAndValues[i].length() > 2) {
					// Limit 2 keeps any later "=" in the value: "opt=a=b" gives key "opt" and
					// value "a=b". Neither part is trimmed.
					String[] ascArgsAndValuesSplit = ascArgsAndValues[i].split("=", 2);
					if(ascArgsAndValuesSplit.length == 2) {
						m_ascArgsKeys[i] = ascArgsAndValuesSplit[0];
						m_ascArgsValues[i] = ascArgsAndValuesSplit[1];

						m_zLogger.info("TranslationArgsFilter Translation args " + ascArgsAndValues[i]);

					} else {
						throw new Exception("TranslationArgsFilter TranslationArgs property not valid. Cannot find \"=\" in " + ascArgsAndValues[i]);
					}
				}
			}

		} else {
			throw new Exception("TranslationArgsFilter TranslationArgs property not set.");
		}
	}

	/**
	 * Returns true, rejecting the request, as soon as one configured argument is missing or
	 * differs. All arguments must match for the request to be processed. If every segment was
	 * skipped, nothing is rejected.
	 */
	public boolean filterRequest (ModelObject zRequest) throws Exception {

		for (int i = 0; i < m_ascArgsKeys.length; i++) {
			if(m_ascArgsKeys[i] == null) {
				continue; // a segment too short for name=value, skipped by setProperties
			}
			String scArgsValue = TranslationRequest.getTranslationArgValue(zRequest, m_ascArgsKeys[i]);

			if(scArgsValue == null || !(scArgsValue.equals(m_ascArgsValues[i]))) {
				return true;
			}
		}

		return false;
	}
}
