/*
 * Decides per connection whether a server connection error is waited out or raised. After a
 * successful login, a ConnectionException is absorbed by sleeping 10 seconds and returning
 * normally, until the configured retry window, measured from the first failure, runs out. Any
 * other server exception, a ConnectionException before login, or an expired window is thrown as a
 * RuntimeException and clears the login flag.
 */
package com.teamcenter.ets.soa;

import com.teamcenter.schemas.soa._2006_03.exceptions.ConnectionException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InternalServerException;
import com.teamcenter.soa.client.ExceptionHandler;
import com.teamcenter.soa.exceptions.CanceledOperationException;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

public class SOAExceptionHandler implements ExceptionHandler{

  private long m_lStartTime = 0;
  private long m_lSoaConnectExceptionRetryTime = 0;
  private long m_LastFailureTime = 0;
  private boolean m_qLoginSuccessful;
  
  private static IProcessLogger m_zLogger = 
    LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
  
  public SOAExceptionHandler(int iSoaConnectExceptionRetryTime){
    // Seconds become milliseconds, for example 30 becomes 30000; the default of 0 means no waiting
    // at all.
    m_lSoaConnectExceptionRetryTime = iSoaConnectExceptionRetryTime * 1000;
  }
  public void setLoginSuccessful(boolean qLoginSuccessful){
    m_qLoginSuccessful = qLoginSuccessful;
  }
  public void handleException(InternalServerException ise) {
    if(ise instanceof ConnectionException && m_qLoginSuccessful)
    {                                      
      // A new window starts when none is running or the last failure is over 60 seconds old, so
      // failures spaced more than a minute apart each get a fresh window.
      if((m_lStartTime <= 0) || (m_LastFailureTime + (1000 * 60) < System.currentTimeMillis()))
        {
          m_lStartTime = System.currentTimeMillis();
        }
      m_zLogger.warn ("The server returned a connection error.\n" +
                      ise.getMessage());
      // With a 30000 ms window, each failure sleeps and returns until 30 seconds have passed since
      // the window started.
      if((System.currentTimeMillis()-m_lStartTime) < m_lSoaConnectExceptionRetryTime)
      {
        m_zLogger.warn("Sleeping for 10 seconds before retrying.");
        try
        {
          // wait 10 seconds and retry
          Thread.sleep(10000);
        }
        catch(InterruptedException e)
        {
          // Restores the interrupt flag before aborting, so callers can still see the interrupt.
          Thread.currentThread().interrupt();
          throw new RuntimeException(ise);
        }
        long lRetryStopTime = m_lStartTime + m_lSoaConnectExceptionRetryTime - System.currentTimeMillis();
        if (lRetryStopTime > 0)
        {
          m_zLogger.warn("Retry will stop in approximately " + (int)lRetryStopTime / 1000 + " seconds.");
        }                               
        m_LastFailureTime = System.currentTimeMillis();
        return;
      }
      // Resets the window and the login flag, so waiting resumes only after the next successful
      // login.
      m_lStartTime = 0;
      m_LastFailureTime = 0;
      m_qLoginSuccessful = false;
      throw new RuntimeException(ise);
    }
    m_qLoginSuccessful = false;
    throw new RuntimeException(ise);
  }

  public void handleException(CanceledOperationException coe) {
    throw new RuntimeException(coe);
  }
}
