package com.teamcenter.ets;

import com.teamcenter.ets.soa.ConnectionInformation;
import com.teamcenter.ets.soa.ConnectionManager;
import com.teamcenter.ets.soa.FmsHelper;
import com.teamcenter.ets.soa.TeamcenterServerProxy;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.ets.util.TcDebugUtil;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implematation of connect operations between Dispatcher Client and Teamcenter
 *
 */
public class SessionManager extends TimerTask 
{
	/**
	 * Static and volatile: the timer thread sets this flag, and another thread reads and clears it
	 * in reLogin(). It is shared by all SessionManager instances.
	 */
	private static volatile boolean m_qReLogin = false;
    private Registry m_zRegistry;
    private int m_dbReLoginInterval = 0;
    private IProcessLogger m_zETSLogger = LoggerFactoryUtil.getDefaultProcessLogger();
    /**
     * The Timer runs on a non-daemon thread. cleanUp() cancels it so that thread can end.
     */
    private Timer reLoginTimer = new Timer();
    
    /**
     * SessionManager object initialize internal objects and operations related to
     * login and logout required by Dispatcher Client to interact with Teamcenter
     * @throws Exception This is thrown if there is any error in setting up the connection
     * information and other internal error.
     */
    public SessionManager() throws Exception
    {
        m_zETSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
        m_zRegistry = Registry.getRegistry("com.teamcenter.ets.ets");
        
        ConnectionManager.init();
        Properties zProp = ETSInit.getETSProperties();
        // Requires ETSInit properties to be loaded already. The value is in minutes, and a
        // non-integer value makes the constructor throw NumberFormatException.
        m_dbReLoginInterval = Integer.parseInt( zProp.getProperty("Service.Tc.ReLoginInterval", "0") );
        
        setCredential();
    }

    /**
     * Sets the credential information in ConnectionInformation object. With SSO enabled the
     * user name and password come from the SSO credential; otherwise the user name is set
     * based on configuration and the password is obtained through TcDebugUtil.
     * 
     * @throws Exception if the credential cannot be obtained.
     */
    private void setCredential() throws Exception
    {
        m_zETSLogger.trace("Set login Info begin.", 0);        

        Properties zProp = ETSInit.getETSProperties();

        ConnectionInformation.setSSOUrl(zProp.getProperty("Service.Tc.SSOUrl"));
        if (ConnectionInformation.isSSOEnabled())
        {
            ConnectionInformation.setApplicationId(zProp.getProperty("Service.Tc.SSOAppId"));
            // The SSO credential is read as a pair: index 0 is the user name and index 1 is the
            // password.
            String[] ascCredential = ConnectionManager.getSSOCredential(ConnectionInformation.getSSOUrl());
            ConnectionInformation.setUsername(ascCredential[0]);
            ConnectionInformation.setPassword(ascCredential[1]);
        }
        else
        {
            ConnectionInformation.setUsername(zProp.getProperty("Service.Tc.User"));
            TcDebugUtil zDbgUtil = new TcDebugUtil(ETSInit.getETSHome(), m_zETSLogger);
            String scPassword = zDbgUtil.getPassWord();
            ConnectionInformation.setPassword(scPassword);
        }
        ConnectionInformation.setGroup(zProp.getProperty("Service.Tc.Group"));
    }
    
    /**
     * Logs into Teamcenter using connection parameters set in the ConnectionInformation object.
     * 
     * @throws Exception if there are connection issues.
     */
    public void login() throws Exception
    {
        m_zETSLogger.trace("login begin...", 0);        
        //  create connection
        try
        {
            ConnectionManager.connect();
            // The server proxy and FMS helper are obtained only after a non-null connection
            // exists.
            if (ConnectionManager.getConnection() == null)
            {
                throw new Exception("NULL tcserver connection");
            }
            TeamcenterServerProxy.getInstance(true);
            FmsHelper.getInstance(true);
            m_zETSLogger.info(m_zRegistry.getString("SessionManager.logInCompleted"));
        }
        //	log in failed
        catch (Exception ex)
        {
            // Only the user name and connection URL are logged. The original exception is rethrown
            // unchanged.
            m_zETSLogger.error(m_zRegistry.getString("SessionManager.loginFailed") +
                " (" + ConnectionInformation.getUsername() + ", " +
                ConnectionInformation.getConnectionUrl() + ")");
            throw ex;
        }
    }

    /**
     * Relogs into Teamcenter if a relogin was requested by the periodic relogin timer.
     * 
     * @throws Exception  This is thrown if any issues while re-logging in Teamcenter.
     * It may be other internal issues also.
     */
    public synchronized void reLogin() throws Exception
    {
        // The flag is cleared only after login() succeeds. If login throws, the flag stays set and
        // the next reLogin() call tries again.
        if( m_qReLogin )
        {
            m_zETSLogger.info( "Relogin called" );
            logout();

            try
            {
                // There is a five-second pause between logout and login. An interrupt ends the
                // pause early; the interrupt status is restored and login still proceeds.
                Thread.sleep( 1000 * 5 );
            }
            catch( InterruptedException zEx )
            {
                Thread.currentThread().interrupt();
            }
                
            login();
            m_qReLogin = false;
        }
    }
    
    public static boolean getReLoginReq()
    {
        return m_qReLogin;
    }

    /**
     * Logout of Teamcenter. Errors during logout are logged.
     * 
     * @throws Exception whenever there is problem in logging out.
     */
    public void logout() throws Exception 
    {
        m_zETSLogger.trace("logout begin...", 0);        
        // Disconnect failures are only logged, so reLogin() always goes on to login().
        try
        {
            ConnectionManager.disconnect();
        }
        catch (Exception zEx)
        {
            m_zETSLogger.error("LogOut failed.", zEx);
        }
        m_zETSLogger.trace("logout complete", 0);
    }
    
    /**
     * If the relogin periodic interval (in minutes) is configured, schedule periodic
     * relogin requests.
     * @throws Exception Any errors occur while scheduling the relogin.
     */
    public void startReLogin() throws Exception 
    {
        if( m_dbReLoginInterval > 0 )
        {
            m_zETSLogger.debug(m_zRegistry.getString("SessionManager.databaseReLogin") 
                + " " + m_dbReLoginInterval) ;
            // The period is in milliseconds, e.g. 30 minutes gives 1,800,000. Values above 35,791
            // minutes overflow int and become negative, which makes schedule() throw
            // IllegalArgumentException.
            int period = m_dbReLoginInterval * 1000 * 60;
            // This object is itself the TimerTask, and a TimerTask can be scheduled only once.
            // Calling this again throws IllegalStateException.
            this.reLoginTimer.schedule( this, period, period );
        }
    }
    
    @Override
    public void run()
    {
        // The timer only raises a request. The relogin itself runs when reLogin() is next called.
        m_qReLogin = true;
    }
    
    /**
     * Log out of Teamcenter and other cleanup.
     *
     */
    public void cleanUp()
    {
        try
        {
            this.reLoginTimer.cancel();
            this.reLoginTimer = null;
            logout();
        }
        catch (Exception zEx)
        {
            m_zETSLogger.error("Exception during cleanup.", zEx);
        }
    }
}
