package com.teamcenter.ets.request;

import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Transitions a <tt>TranslationRequest</tt> from one state to another at
 * periodic times.
 * <p>
 * If the request is in an <i>inState</i> then, it is changed to the
 * corresponding <i>outState</i>.
 */
public class RequestStatesTask extends TimerTask
{
	private Timer m_zTimer = new Timer();
	private IProcessLogger m_zETSLogger = LoggerFactoryUtil.getDefaultProcessLogger();
	private Registry registry;
	//the states that the requests are in (old state) before they are moved to other (new) states
	private String[] inStates;
	/**
	 * Parallel to inStates: a request found in inStates[i] is moved to outStates[i], so outStates
	 * needs at least as many entries.
	 */
	private String[] outStates;
	private volatile boolean m_qExecute;

	/**
	 * Constructor
	 * 
	 * @param ascInStates
	 *            States that the Translation Requests to be moved are in.
	 * 
	 * @param ascOutStates
	 *            States that Translation Requests are moved to
	 *            after this timer has expired.
	 * 
	 */
	public RequestStatesTask (String[] ascInStates, String[] ascOutStates)
	{
		// Neither array may be null; both are walked here for debug logging.
		int i;

		m_zETSLogger = LoggerFactoryUtil.getProcessLogger (LoggerFactoryUtil.getMainLoggerName());

		registry = Registry.getRegistry("com.teamcenter.ets.ets");
		inStates = ascInStates;
		outStates = ascOutStates;
		m_zETSLogger.debug ("inStates:");
		for (i = 0; i < inStates.length; i++)
			m_zETSLogger.debug("  " + inStates[i]);
		m_zETSLogger.debug("outStates:");
		for (i = 0; i < outStates.length; i++)
			m_zETSLogger.debug("  " + outStates[i]);

	}

	/**
	 * Schedule this task.
	 * 
	 * @param lDelay
	 *            delay in milliseconds before task is to be scheduled.
	 * @param lPeriod
	 *            time in milliseconds between successive task executions.
	 */
	public void schedule (long lDelay, long lPeriod)
	{
		m_zTimer.schedule (this, lDelay, lPeriod);
	}

	/**
	 * Timer thread invokes this method at the scheduled interval.
	 */
	public void run()
	{
		// Only raises the flag; changeState does the work on its caller's thread. The field is
		// volatile so that thread sees the write.
		m_qExecute = true;
	}

	/**
	 * Moves the requests to their new states if the timer has fired since
	 * the last call.
	 */
	public void changeState ()
	{
		ModelObject[] azRequests;
		int i;
		int j;
		String scTaskId;
		String state;
		boolean updated;
		String trcLogName;

		if (m_qExecute == false)
			return;
		// Cleared before the pass, so a tick during a long pass triggers another. A failed pass
		// waits for the next tick.
		m_qExecute = false;

		try
		{
			// The cutoff is the current time, so requests of any age in the state are considered,
			// not only old ones.
			Date zDate = new Date (System.currentTimeMillis());
			for (i = 0; i < inStates.length; i++ )
			{
				azRequests = TranslationRequest.queryRequests (zDate, inStates[i]);
				if ((azRequests != null) &&
						(azRequests.length > 0))
				{
					m_zETSLogger.debug(azRequests.length + " requests found");

					SoaHelper.refresh (azRequests);
					for (j = 0; j < azRequests.length; j++)
					{
						// The state is reread after refresh; requests that already left the
						// queried state are skipped below.
						state = azRequests[j].getPropertyObject("currentState").getStringValue();
						scTaskId = azRequests[j].getPropertyObject("taskID").getStringValue();
						m_zETSLogger.debug("request[" + j + "] " + scTaskId + " " + state);
						// only handle requests that are actually in the queried state
						if (state.compareTo(inStates[i]) == 0)
						{
							// A task logger is created per request for the state change and
							// removed right after, so these loggers are not kept between passes.
							trcLogName = scTaskId + LoggerFactoryUtil.getLoggerNameSuffix();
							IProcessLogger zReqLogger = LoggerFactoryUtil.getTaskLogger (trcLogName);
							updated = TranslationRequest.updateTransRqstState (azRequests[j], state, outStates[i], zReqLogger);
							LoggerFactoryUtil.remove (trcLogName);
							if (updated)
								m_zETSLogger.info(registry.getString("RequestStatesTask.updated") + ' ' + scTaskId + ' ' + outStates[i]);
							else
								m_zETSLogger.debug("  NOT updated");
						}
					}
				}
				else
					m_zETSLogger.debug(registry.getString("RequestStatesTask.noRequests") + " " + outStates[i]);
			}
		}
		catch (Exception zEx)
		{
			m_zETSLogger.error(registry.getString("RequestStatesTask.Exception"), zEx);
		}
	}

	/**
	 * Stops the timer of this task.
	 */
	public void cleanUp ()
	{
		try
		{
			m_zTimer.cancel();
			m_zTimer = null;
		}
		catch (Exception zEx)
		{
			m_zETSLogger.error("RequestStatesTask cleanup error", zEx);
		}
	}
}
