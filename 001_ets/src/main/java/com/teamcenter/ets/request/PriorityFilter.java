package com.teamcenter.ets.request;

import com.teamcenter.soa.client.model.ModelObject;

import java.util.Properties;

/**
 * Used by a translator service to limit the number of requests to process based on request priority.
 * <P>
 * Properties used by this filter are:<BR>
 * <li>Priority or
 * <li>PrioritiesToProcess
 * Either Priority or PrioritiesToProcess should be set, not both.
 * 
 * Priority : All the numbers starting from this value to the number 3 will
 * be picked up by the translator service for processing.
 * 
 * PrioritiesToProcess : This property is a comma separated priority string for the the translator service to process.
 * e.g. A value of "1, 3" means pick up requests with priority 1 or 3.
 */

public class PriorityFilter extends RequestFilter
{
	private static final String PROP_PRIORITY = "Priority";
	private static final String PROP_PRIORITIES_TO_PROCESS = "PrioritiesToProcess";

	/**
	 * Static, so every instance shares one list and the last setProperties call wins. It stays
	 * null until then.
	 */
	private static int[] m_aiPriority;

	public String[] getRequiredPropertyNames ()
	{
		return null;
	}

	public String[] getOptionalPropertyNames ()
	{
		return new String[] { PROP_PRIORITIES_TO_PROCESS, PROP_PRIORITY };
	}

	public void setProperties (Properties p) throws Exception {
		super.setProperties (p);

		String scPriority = p.getProperty(PROP_PRIORITY);
		String scPriorities = p.getProperty(PROP_PRIORITIES_TO_PROCESS);

		// Exactly one of the two properties must be set; none or both throws.
		if((scPriority == null) && (scPriorities == null)) {
			throw new Exception("PriorityFilter properties not set. " +
							"Either " + PROP_PRIORITY + " or " +
								PROP_PRIORITIES_TO_PROCESS + " should be set." );
		} else if(scPriority != null && scPriorities != null) {
			throw new Exception("PriorityFilter cannot work with both " +
								PROP_PRIORITY +
                                " and " +
								PROP_PRIORITIES_TO_PROCESS +
								" values set. " +
								"Either " + PROP_PRIORITY + " or " +
								PROP_PRIORITIES_TO_PROCESS + " should be set.");
		} else if(scPriority != null) {

			int iPriority = Integer.parseInt(scPriority);

			if(iPriority < TranslationRequest.SCHED_PRIORITY_LO || iPriority > TranslationRequest.SCHED_PRIORITY_HIGH)
				throw new Exception("Invalid " + "PriorityFilter " + iPriority + " valid values " + TranslationRequest.SCHED_PRIORITY_LO
						+ " to " + TranslationRequest.SCHED_PRIORITY_HIGH);

			// Priority p selects p up to SCHED_PRIORITY_HIGH. For example, a high bound of 3 and p
			// = 1 give {1, 2, 3}.
			int iNumOfPossibleChoices = TranslationRequest.SCHED_PRIORITY_HIGH - iPriority + 1;

			m_aiPriority = new int[iNumOfPossibleChoices];
			for (int i = 0; i < iNumOfPossibleChoices; i++)
				m_aiPriority[i] = iPriority++;

		} else if(scPriorities != null) {

			// Entries are trimmed, so "1, 3" gives {1, 3}. A trailing comma is dropped by split,
			// but an empty entry such as "1,,3" fails in parseInt. Duplicates are kept.
			String[] ascPriority = p.getProperty(PROP_PRIORITIES_TO_PROCESS).split(",");

			m_aiPriority = new int[ascPriority.length];
			for (int i = 0; i < ascPriority.length; i++) {
				int iPriority = Integer.parseInt(ascPriority[i].trim());

				if(iPriority < TranslationRequest.SCHED_PRIORITY_LO || iPriority > TranslationRequest.SCHED_PRIORITY_HIGH)
					throw new Exception("Invalid " + "PriorityFilter " + iPriority + " valid values " + TranslationRequest.SCHED_PRIORITY_LO
							+ " to " + TranslationRequest.SCHED_PRIORITY_HIGH);

				m_aiPriority[i] = iPriority;
			}
		}
	}

	/**
	 * Never rejects a request; the selected priorities are only available through getPriorities.
	 */
	public boolean filterRequest (ModelObject request) throws Exception {
		return false;
	}

	/**
	 * Returns the shared array itself, so changes by a caller affect every user.
	 */
	public static int[] getPriorities() {
		return m_aiPriority;
	}
}
