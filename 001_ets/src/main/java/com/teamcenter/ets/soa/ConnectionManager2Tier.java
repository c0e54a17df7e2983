/*
 * Starts a local tcserver process over TCTP, logs in to it through the SOA session service, and
 * later logs out and tears the process down. The constructor reads the login retry delay and the
 * base server name, sets the protocol, and may clear old server-name marker files from the cache
 * directory. connect() builds the server environment once by running a script and keeping its
 * NAME=VALUE output lines. It then reserves a unique name by creating a marker file, launches the
 * server with that name, and starts two threads that copy its stdout and stderr into the debug
 * log. It then tries login up to five times, pausing between attempts. disconnect() logs out,
 * waits for the process to exit, and then destroyTcServer kills it, closes the readers and deletes
 * the marker file.
 */
package com.teamcenter.ets.soa;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2006_03.Session;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.ss.SSOAppToken;
import com.teamcenter.ss.client.SSOClient;
import com.teamcenter.ss.client.SSOSession;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

public final class ConnectionManager2Tier
{
	/**
	 * Name of the marker file reserved by getTcServerName; it is static, so every instance shares
	 * it and each connect call overwrites it, and destroyTcServer deletes the file with this name.
	 */
	private static String m_scTcServerName;
	private static String m_scInitialServerName;
	/**
	 * Set by login and read by getLoggedInUser; it stays null until a login succeeds.
	 */
	private static Session.LoginResponse m_loginResponse = null;
	/**
	 * Seconds to pause between login attempts; the constructor overwrites it from
	 * Service.Tc.ConnectDelay (default 5), and disconnect derives its exit-poll interval from it.
	 */
	private static int m_iTcServerConnectDelaySecs = 1; 
	private BufferedReader   tcSvrStdErrBRdr;
	private BufferedReader   tcSvrStdOutBRdr;	
	private Process          tcServerProcess;
	/**
	 * Environment passed to the server process; getTcserverEnv builds it on the first call for
	 * this instance and caches it here.
	 */
	private String []        tcEnvStrings;
	private static IProcessLogger m_zLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
	
	public ConnectionManager2Tier(Properties zProperties) throws Exception
	{
		// Integer.parseInt throws NumberFormatException on a non-numeric setting, which fails
		// construction.
		m_iTcServerConnectDelaySecs =  Integer.parseInt(zProperties.getProperty("Service.Tc.ConnectDelay","5"));	
		m_scInitialServerName       = ETSInit.getETSProperties().getProperty("TcTp.2TierServerName","TC_DispatcherClient");
		ConnectionInformation.setProtocol("TCTP");

		/**
		 *  Clean up old server name files
		 */
		if (!ETSInit.inTranslatorMode())
		   deleteServerNameFiles();
	}
	
	public Connection connect() throws Exception 
	{
		m_zLogger.trace("login begin...",0);

		/**
		 *  Start the tcserver
		 */
		String [] envP = getTcserverEnv();

		// The command is the tc.bin path (default "."), then " id=", the reserved name and "
		// useTctp"; for example, the name TC_DispatcherClient2 gives "<tc.bin>
		// id=TC_DispatcherClient2 useTctp".
		String scCmd   = System.getProperty("tc.bin",".") + " id=" ;

		m_scTcServerName = getTcServerName();
		// The URL embeds the same name that is passed as id=, so login reaches the process started
		// below.
		ConnectionInformation.setConnectionUrl("tctp://" + m_scTcServerName);
		ConnectionInformation.isValid();
		
		try
		{				
		   scCmd +=  m_scTcServerName + " useTctp";
		
		    
		    /**
		     *  Start the 2 Tier TC Server
		     */
		   tcServerProcess = Runtime.getRuntime().exec(scCmd, envP);
		   m_zLogger.debug("Starting 2 Tier TC Server. Command " + scCmd);
		   		   
		    tcSvrStdOutBRdr = new BufferedReader(new InputStreamReader(tcServerProcess.getInputStream()));
		    tcSvrStdErrBRdr = new BufferedReader(new InputStreamReader(tcServerProcess.getErrorStream()));
			// Each stream is drained on its own thread, so the child process does not stall on a
			// full output pipe.
			Thread pollStdOutThread = new pollSvrStdOut();
			pollStdOutThread.start();
			Thread pollStdErrThread = new pollSvrStdErr();
			pollStdErrThread.start();
			if (m_zLogger.isDebugEnabled())
			{
			    ConnectionInformation.printConnectionInfo();
			}
		}
		catch(Exception zEx)
		{
		    m_zLogger.error("Start of TC Server failed.");
		    ConnectionInformation.printConnectionInfo();
		    throw zEx;
		}
		
		/**
		 *  Login to the server
		 */
		for(int i=1; i<= 5; i++)
		{
		    // On the fifth failure the server is destroyed and the last exception is rethrown;
		    // before that, each failure sleeps the delay unless it is 0 or less, so the default of
		    // 5 adds up to 20 seconds of waiting.
		    m_zLogger.info("Login to 2Tier TcServer attempt " + i);
		    try 
		    {
		        return login();
		    }
		    catch(Exception e)
		    {
		        if(i==5)
		        {
		        		destroyTcServer();
		        		throw e;
		        }
		        if (m_iTcServerConnectDelaySecs > 0)
		        {
		           m_zLogger.info("Sleeping for " + m_iTcServerConnectDelaySecs + " sec");
		           Thread.sleep(m_iTcServerConnectDelaySecs*1000);
		        }
		    }
		}
		// The loop returns or throws by its fifth attempt, so this line is not reached in
		// practice.
		return null; 
	}
	
	private String getTcServerName() throws Exception
	{
	   // createNewFile returns false when the file already exists, so the loop tries the base
	   // name, then base1, base2 and so on; for example, if TC_DispatcherClient and
	   // TC_DispatcherClient1 exist, it reserves TC_DispatcherClient2.
	   String scServerPrefix = getCacheDir() + m_scInitialServerName;
	   File zFile = new File(scServerPrefix);
	   int i=1;
	   while(!zFile.createNewFile())
	   {
	      zFile =  new File(scServerPrefix + (i++));
	   }
	   // deleteOnExit removes the marker when the JVM exits even if destroyTcServer never runs;
	   // only the bare file name is returned, not the path.
	   zFile.deleteOnExit();
	   return zFile.getName();
	}
	
	/**
	 * {ETS_HOME}/cache/
	 */
	private String getCacheDir()
	{
		// The path ends with a separator, so callers append a file name directly.
		return ETSInit.getETSHome() + File.separatorChar + "cache" + File.separatorChar;
	}		

	private void deleteServerNameFiles()
	{
		// Deletes every cache file whose name starts with the base server name, which covers the
		// numbered names getTcServerName creates; a failed delete is ignored.
		File zCacheDir = new File(getCacheDir());
		if (zCacheDir.exists() && zCacheDir.isDirectory())
		{
		   if ((zCacheDir.list() != null) && (zCacheDir.list().length >0))
		   {
		       File [] azFilesToDelete =
		    		   zCacheDir.listFiles(new FilenameFilter() {
		       		           public boolean accept(File dir, String name) {
		       		        	   return name.startsWith(m_scInitialServerName);
		       		           }
		       		       });
			   if (azFilesToDelete != null)
			   {
				   for(File zFileToDelete: azFilesToDelete)
				   {
					   if (!zFileToDelete.delete())
					   {
						
					   }
				   }
			   }
		   }
		}
	}
	
	private Connection login() throws Exception
	{
		m_zLogger.trace("ConnectionManager2Tier.connect begins...",0);
		// The credentials carry the same user, password, group and role that the login call below
		// sends.
		Credentials zCredentials = new Credentials(ConnectionInformation.getUsername(),
				ConnectionInformation.getPassword(),
				ConnectionInformation.getGroup(),
				ConnectionInformation.getRole(), "DispatcherClient");
		m_zLogger.debug("Creating SOAConnection...");
		Connection zSoaConnection = null;
	
		// Uses the tctp URL set in connect and the TCTP protocol set by the constructor.
		zSoaConnection = 
				new Connection(ConnectionInformation.getConnectionUrl(), zCredentials, "REST", ConnectionInformation.getProtocol());
		zSoaConnection.setExceptionHandler(new SOAExceptionHandler(0));
	
		m_zLogger.debug("Getting SessionService...");
		SessionService zSessionService = SessionService.getService(zSoaConnection);	
		m_zLogger.debug("Trying to login...");
		// With SSO on, loginSSO is called with the same arguments instead of login; either
		// response goes into the static m_loginResponse, and any exception propagates to connect's
		// retry loop.
		if (ConnectionInformation.isSSOEnabled())
		{
			m_loginResponse = zSessionService.loginSSO(ConnectionInformation.getUsername(),
					ConnectionInformation.getPassword(),
					ConnectionInformation.getGroup(),
					ConnectionInformation.getRole(), "", "DispatcherClient");
		} 
		else 
		{
			m_loginResponse = zSessionService.login(ConnectionInformation.getUsername(),
					ConnectionInformation.getPassword(),
					ConnectionInformation.getGroup(),
					ConnectionInformation.getRole(), "", "DispatcherClient");
		}
		m_zLogger.info("login() succeeded!");	
		return zSoaConnection;
	}
	
	public void disconnect(final Connection zSoaConnection) throws Exception
	{
		m_zLogger.trace("ConnectionManager2Tier.disconnect begins...",0);
		try
		{
		if (zSoaConnection != null) 
		{		        
		    SessionService.getService(zSoaConnection).logout();

		    //	Wait for TcServer to die
		    int waitTime = (m_iTcServerConnectDelaySecs/2)+1;
		    waitTime = (waitTime < 0) ? 1 : waitTime;
		    Thread.sleep( waitTime*1000 );
		    for( int i=1; i<5 && tcServerProcess.isAlive(); i++)
		    {
		       	m_zLogger.debug( "TcServer is alive. Disconnect waiting for " + waitTime +
		       	" seconds before retrying...");
		        Thread.sleep( waitTime*1000 );
		    }
		}
		}
		finally
		{
		    // The finally block runs even when logout throws or the connection is null, so the
		    // process, the readers and the marker file are released on every path.
		    destroyTcServer();
		}
	}
		
	public User getLoggedInUser()
	{
		// Throws NullPointerException if no login has succeeded yet.
		return m_loginResponse.user;
	}
	
	/**
	 * Returns two elements, the app user id and then the SSO session key, taken from a token
	 * generated for the configured application id; each failing step is wrapped in an Exception
	 * naming that step, and a null session or token also throws.
	 */
	public String[] getSSOCredential(final String scSSOUrl) throws Exception
	{
		SSOClient zSSOClient = null;
		SSOSession zSSOSession = null;
		
		try
		{
			m_zLogger.debug("Getting SSOClient for URL " + scSSOUrl);
			zSSOClient = new SSOClient(scSSOUrl);
		}
		catch (Exception zEx)
		{
			throw new Exception("Exception creating SSO Client with URL " + scSSOUrl, zEx);
		}		

		try
		{
			m_zLogger.debug("Getting SSOSession...");
			zSSOSession = zSSOClient.getSSOSession(false);
		}
		catch (Exception zEx)
		{
			throw new Exception ("Exception getting SSO Session.", zEx);
		}

		SSOAppToken zSSOToken = null;
		if (zSSOSession != null)
		{
			try
			{
				m_zLogger.debug("Getting SSOApplicationToken...");
				zSSOToken =  zSSOSession.generateSSOAppToken(ConnectionInformation.getApplicationId());
			}
			catch (Exception zEx)
			{
				throw new Exception ("Exception generating SSO token.", zEx);
			}
		} else
		{
			throw new Exception("SSO Session is null.");
		}
		if (zSSOToken != null)
		{
			return new String [] {zSSOToken.getAppUserId(), zSSOToken.getSSOSessionKey()};
		} else
		{
			throw new Exception("SSO Token is not generated.");
		}
	}
	

	private String [] getTcserverEnv() throws Exception
	{
		m_zLogger.trace("getTcserverEnv begin...",0);
		
        // Only the first call builds the environment; later connects on the same instance reuse
        // it.
        if (tcEnvStrings == null)
        {
            /**
             *  acquire the TC env from a shell script
             */
            m_zLogger.debug("  Initializing tcserver environment strings...");
			ArrayList<String>	envVars	= new ArrayList<String>();			
			BufferedReader envOutBr  = null;
			Process envProc = null;
			
            try
            {
                m_zLogger.debug("  Starting tc_profilevars script...");
                // Runs the tc.env command (default ".") and reads its standard output.
                envProc = Runtime.getRuntime().exec(System.getProperty("tc.env",".") );
                
                m_zLogger.debug("  Opening buffered reader...");
                envOutBr  = new BufferedReader(new InputStreamReader( envProc.getInputStream()));
                        
                String s;
                while((s = envOutBr.readLine()) != null)
                {
                    int eqI = s.indexOf('=');
                    // Keeps a line only if '=' is neither its first nor its last character, so the
                    // name and value are both non-empty; for example, "A=1" is kept and "=x" and
                    // "A=" are dropped.
                    if(eqI > 0 && eqI < s.length()-1)
                    {
                        m_zLogger.debugHigh( "    adding " + s );
                        envVars.add(s);
                    }
                }

                // These two extra variables are added only at the highest debug level.
                if (m_zLogger.isDebugHighEnabled())
                {
                    envVars.add( "DISPATCHER_DEBUG=true" );
                    envVars.add( "TC_JOURNAL=FULL" );
                }
            }
            catch(Exception zEx)
            {
            	    String scMsg = "Initialization of the DispatcherClient tcserver runtime environment failed";
                m_zLogger.error(scMsg, zEx);
                // The cause is logged here; the thrown exception carries only the message.
                throw new Exception(scMsg);
            }
            finally
            {
                try
                {
                    m_zLogger.debug("  Closing buffered reader...");					
					if (envOutBr != null)
					{
                        envOutBr.close();
					}
					if (envProc != null)
					{
                        // The script process is destroyed once its output has been read or reading
                        // has failed.
                        envProc.destroy();
					}
                }catch(Exception zEx){}
			}
            // toArray fills the given array if it is large enough, otherwise it returns a new
            // array sized to the list.
            tcEnvStrings = new String[1];
            tcEnvStrings = envVars.toArray(tcEnvStrings);
        }
        m_zLogger.trace("getTcserverEnv complete",0);
        return tcEnvStrings;
	}
	

	
    private class pollSvrStdOut extends Thread
    {
        /**
         * Reads lines until end of stream, then sleeps 60 seconds and checks again; the loop ends
         * only once destroyTcServer sets the reader field to null, and read errors, such as after
         * a close, are logged as warnings and the loop continues.
         */
        public void run()
        {
            String s = null;
            while( tcSvrStdOutBRdr != null )
            {
                try
                {
                    while((s = tcSvrStdOutBRdr.readLine()) != null)
                    {
                        m_zLogger.debug("DC Server OUT - " + s);
                    }
                }
                catch(Exception zEx)
                {
                	    m_zLogger.warn("Error reading streams ", zEx);
                }

                try
                {
                    Thread.sleep(60000);
                }
                catch(InterruptedException zEx){}
                
            }
        }
    }
    //	-End class pollSvrStdOut
    
    private class pollSvrStdErr extends Thread
    {
        /**
         * Works like the stdout poller, but for the server's stderr reader.
         */
        public void run()
        {
            String s = null;
            while( tcSvrStdErrBRdr != null )
            {
                try
                {
                    while((s = tcSvrStdErrBRdr.readLine()) != null)
                    {
                        m_zLogger.debug("DC Server ERR - " + s);
                    }
                }
                catch(Exception zEx)
                {
                    m_zLogger.warn("Error reading streams ", zEx);
                }

                try
                {
                    Thread.sleep(60000);
                }
                catch(InterruptedException zEx){}
                
            }
        }
    }
    //	-End class pollSvrStdErr
	
    private void destroyTcServer()
    {
    		// Each resource is released on its own, with exceptions ignored and the field nulled
    		// in finally, so a repeat call skips them.
    		if (tcServerProcess != null)
		{
		    try
		    {
		        tcServerProcess.destroy();
		    }
		    catch (Exception zEx2)
		    {}
		    finally
		    {
		    	   tcServerProcess = null;
		    }
		}

		if (tcSvrStdOutBRdr != null)
		{
			try
			{
				tcSvrStdOutBRdr.close();
			}
			catch (Exception zEx3)
			{}
			finally
			{	
			    tcSvrStdOutBRdr = null;
			}
		}
		if (tcSvrStdErrBRdr != null)
		{
				try
				{
                    tcSvrStdErrBRdr.close();
				}
				catch (Exception zEx4)
				{}
    		    finally
			    {
			        tcSvrStdErrBRdr = null;
			    }
		}
		
		// Deletes the marker reserved by getTcServerName so a later connect can reuse the name;
		// the delete result is ignored.
		File zFile = new File(getCacheDir() + m_scTcServerName);
		if (!zFile.delete())
		{
		}
    }
}
