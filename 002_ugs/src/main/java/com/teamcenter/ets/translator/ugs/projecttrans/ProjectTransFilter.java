/*
 * Decides whether a "projecttrans" request from provider "SIEMENS" must wait because another
 * request on the same first primary object is ahead of it. filterRequest loads its own properties
 * and queries every matching request on that primary. It then counts the others that are not in a
 * final state and were either created earlier or have left INITIAL. Any such request makes it
 * return true (filterOut). Other services, and requests with no primary objects, return false.
 */
package com.teamcenter.ets.translator.ugs.projecttrans;

import com.teamcenter.ets.request.RequestFilter;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Calendar;

public class ProjectTransFilter extends RequestFilter
{
	private IProcessLogger zTSLogger;

	/**
	 * If the logger lookup throws, the stack trace is printed and construction still completes
	 * with zTSLogger left null.
	 */
	public ProjectTransFilter()
	{
		super();

		try 
		{
			zTSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
		} 
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Both name lists are null; filterRequest fetches the properties it needs itself.
	 */
	public String[] getOptionalPropertyNames()
	{
		return null;
	}

	public String[] getRequiredPropertyNames()
	{
		return null;
	}

	public boolean filterRequest(ModelObject request) throws Exception
	{
		// Fixed to true, so both property fetches always run.
		boolean getProperties = true;

		if ( getProperties )
		{
			request = SoaHelper.getProperties(
					request, new String[]{ "providerName", "serviceName", "creation_date", "primaryObjects" } );
		}

		boolean filterOut = false;

		debugMsg("******************PROJECT FILTER*************");
		if (("SIEMENS".equalsIgnoreCase((request.getPropertyObject("providerName").getStringValue()))) &&
				("projecttrans".equalsIgnoreCase((request.getPropertyObject("serviceName").getStringValue())))) {

			//Get the request UID that's passed in.
			String thisUID = request.getUid();
			Calendar requestDate = request.getPropertyObject("creation_date").getCalendarValue();

			ModelObject[] primaryObj = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
			if (primaryObj != null && primaryObj.length >0) {
				ModelObject primary = primaryObj[0];

				debugMsg("primary: " + primary);
				debugMsg("Request UID: " + thisUID);
				debugMsg("Date: " + requestDate);

		        // The result includes this request too, which the loop skips by UID.
		        ModelObject[] allRequests = TranslationRequest.queryRequests( new String[] { "SIEMENS" },
		                							                                new String[] { "projecttrans" }, 
				                												null, null, null, new ModelObject[] { primary }, null, true );

		        int countInFront = 0;
				Calendar latestUpdate = null;

				if ( allRequests.length > 0 && getProperties )
				{
					DataManagementService dataMgmt = DataManagementService.getService(SoaHelper.getSoaConnection());
					// Fetches state and dates for all results in one batch call before the loop
					// reads them.
					dataMgmt.getProperties( allRequests, new String[] { "currentState", "creation_date", "last_mod_date" } );
				}

		        for (ModelObject req : allRequests) {
		        	//Ignore itself
		        	if (req != null && !thisUID.equals(req.getUid())) {

		        		debugMsg("Other Request UID: " + req.getUid());
		        		String state = req.getPropertyObject("currentState").getStringValue();
		        		Calendar date = req.getPropertyObject("creation_date").getCalendarValue();

	    				debugMsg("Other Date: " + date);
	        			debugMsg("Other state: " + state);

		        		boolean finalState = TranslationRequest.isFinalState(state);
		        		debugMsg("Other isFinalState: " + finalState);
		        		debugMsg("Other before: " + date.before(requestDate));

		        		// Example: an older request still INITIAL counts; a newer one counts only
		        		// once it is in a non-final state other than INITIAL; a final-state
		        		// request never counts.
		        		boolean initialState = "INITIAL".equals(state);

		        		//Count unfinished requests that are older or already past the initial state
		        		if (!finalState && (date.before(requestDate) || !initialState)) {
		        			countInFront++;
							Calendar update = req.getPropertyObject("last_mod_date").getCalendarValue();
							// Keeps the newest last_mod_date among counted requests; a null update
							// never replaces a set value, and the result is only logged.
							if (latestUpdate == null || (update != null && latestUpdate.before(update))) {
								latestUpdate = update;
							}
		        		}
		        	}
		        }

		        debugMsg("countInFront: " + countInFront);
		        debugMsg("latestUpdate: " + latestUpdate);
				//rule: if any request is in front, exclude this one
		        if (countInFront >= 1) {
		        	filterOut = true;
				}
			}
		}

		debugMsg("filterOut=" + filterOut);
		debugMsg("****************************End Project filter****");

		return filterOut;
	}

	private void debugMsg(String msg) {
		// The prefix marks these lines in the shared main log.
		zTSLogger.debug("ProjectTransFilter:  "+msg);
	}
}
