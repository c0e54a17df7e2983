package com.teamcenter.ets.request;

import com.teamcenter.ets.schedule.Scheduler;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.ets.util.StagingLocation;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically deletes <tt>TranslationRequest</tt> business objects in the
 * given states that are older than a set age.
 */
public class RequestCleanupTask extends TimerTask
{
	private Registry m_zRegistry;
	private String[] m_ascStates;
	private long m_lAge = 0;

	/**
	 * Each instance owns its own timer thread. A TimerTask can be scheduled only once, so schedule
	 * must be called at most once and never after cleanUp.
	 */
	private Timer m_zTimer = new Timer();
	private volatile boolean m_qExecute;
	private boolean m_qDeleteLogs;

	private IProcessLogger m_zETSLogger = LoggerFactoryUtil.getDefaultProcessLogger();

	/**
	 * Constructor
	 * 
	 * @param ascStates
	 *            States for Translation Requests that needs to be cleaned up.
	 * 
	 * @param lAge
	 *            Time in milliseconds. Requests created more than lAge ms
	 *            ago will be cleaned up.
	 * 
	 * @param qDeleteLogs
	 *            Should log files associated with each request be deleted too.
	 * 
	 */
	public RequestCleanupTask (String[] ascStates, long lAge, boolean qDeleteLogs)
	{
		m_zETSLogger = LoggerFactoryUtil.getProcessLogger (LoggerFactoryUtil.getMainLoggerName());

		m_ascStates = ascStates;
		m_lAge = lAge;
		m_qDeleteLogs = qDeleteLogs;
		m_zRegistry = Registry.getRegistry("com.teamcenter.ets.ets");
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
		// The timer thread only raises the flag; the queries and deletes run on whichever thread
		// calls cleanTasks. The field is volatile so that thread sees the write.
		m_qExecute = true;
	}

	/**
	 * Deletes the expired requests if the timer has fired since the last call.
	 */
	public void cleanTasks ()
	{
		int i;
		ModelObject[] azRequests;
		int j;
		int k;
		String scTaskId;
		String scState;

		if (m_qExecute == false)
			return;
		// Cleared before the work, so a tick arriving during a long pass triggers the next one. A
		// failed pass is not retried until the next tick.
		m_qExecute = false;

		try
		{
			// The cutoff is now minus the age. For example, an age of 86400000 ms keeps everything
			// created in the last 24 hours.
			Date zDate = new Date (System.currentTimeMillis() - m_lAge);
			m_zETSLogger.debug(m_zRegistry.getString("RequestCleanupTask.deleteOlderThan") + " " + DateFormat.getInstance().format (zDate));
			for (i = 0; i < m_ascStates.length; i++)
			{
				//fetch requests created before the cutoff date
				azRequests = TranslationRequest.queryRequests (zDate, m_ascStates[i]);
				if (azRequests != null && azRequests.length > 0)
				{
					m_zETSLogger.info(m_zRegistry.getString("RequestCleanupTask.requestsToDelete") + " " + m_ascStates[i] + " " + azRequests.length);

					SoaHelper.refresh (azRequests);
					ModelObject[] azRequestsToBeDeleted = new ModelObject[azRequests.length];
					k = 0;
					for (j = 0; j < azRequests.length; j++)
					{
						// Read after refresh, since a request may have changed state after the
						// query.
						scState = azRequests[j].getPropertyObject("currentState").getStringValue();
						// only handle requests that are actually in the queried state
						if (scState.compareTo (m_ascStates[i]) == 0)
						{
							scTaskId = azRequests[j].getPropertyObject("taskID").getStringValue();
							int iInterval = azRequests[j].getPropertyObject("interval").getIntValue();
							// A recurring request whose end time is still ahead is kept. One with
							// no end time is deleted.
							if (iInterval > 0)
							{
								Calendar zEndTime = azRequests[j].getPropertyObject("endTime").getCalendarValue();
								if (zEndTime != null && zEndTime.getTimeInMillis() > System.currentTimeMillis())
									continue; //recurring request not yet ended
							}
							m_zETSLogger.info(m_zRegistry.getString("RequestCleanupTask.delete") + ' ' + scState
									+ ' ' + m_zRegistry.getString("RequestCleanupTask.taskId") + ' ' + scTaskId);

							// Requests with no task id are still deleted, only without staging and
							// log cleanup.
							if (scTaskId != null && scTaskId.length() > 0)
							{
								Scheduler.getTransTaskManager().deleteFileServerStaging (scTaskId, null);
								// A failed staging location removal is logged and does not stop
								// the delete. Any other exception in this loop ends the pass for
								// all remaining states.
								try
								{
									StagingLocation.remove (scTaskId);
								}
								catch (Exception ex)
								{
									m_zETSLogger.warn(m_zRegistry.getString("RequestCleanupTask.deleteTaskStagLocFailed") + " (" + scTaskId + ")", ex);
								}

								if (m_qDeleteLogs)
									LoggerFactoryUtil.deleteTaskFiles (LoggerFactoryUtil.getCategory(), scTaskId);
							}
							azRequestsToBeDeleted[k] = azRequests[j];
							k++;
						}
					}
					// Only the k collected requests are sent; the unused tail of the array is cut
					// off.
					if (k > 0)
						SoaHelper.delete (Arrays.copyOf (azRequestsToBeDeleted, k));
				}
				else
					m_zETSLogger.debug(m_zRegistry.getString("RequestCleanupTask.noRequestsToDelete") + " " + m_ascStates[i]);
			}
		}
		catch (Exception zEx)
		{
			m_zETSLogger.error(m_zRegistry.getString("RequestCleanupTask.Exception"), zEx);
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
			m_zETSLogger.error("RequestCleanupTask cleanup error", zEx);
		}
	}
}
