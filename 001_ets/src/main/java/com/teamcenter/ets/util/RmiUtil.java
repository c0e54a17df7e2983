package com.teamcenter.ets.util;

import com.teamcenter.ets.IServiceManager;
import com.teamcenter.ets.ServiceManager;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * Supports a TranslationService client on the local machine to talk to 
 * the Translation Service running in a separate JVM through RMI.
 *
 */
public class RmiUtil
{
	
	/** The private static Logger. */
	private static IProcessLogger m_zTSLogger = LoggerFactoryUtil.getDefaultProcessLogger();
	
	/** The port the RMI server was started on. */
	private static String m_scPort;
	
	
	/**
	 * constructor.
	 * @param zTSLoggerParam tslogger instance
	 * @throws RemoteException 
	 */
	public RmiUtil(IProcessLogger zTSLoggerParam) throws RemoteException
	{
		// The logger is static, so this replaces it for every RmiUtil instance, including calls
		// already in use.
		m_zTSLogger = zTSLoggerParam;
	}

	/**
	 * Starts the service as service on a network port.
	 * 
	 * @param iPort
	 *            The port to start the service on.
	 */
	public void startRMIServer(int iPort)
	{
		m_zTSLogger.trace("ServiceManager::startRMIServer Start", 0);
		
		// The port is recorded before startup is attempted, so it is set even if startup fails.
		m_scPort = Integer.toString(iPort);
		
		// Failures are only logged; the method never throws.
		try
		{
			// Starting local Service manager
			IServiceManager zServiceManager = new ServiceManager();
	        
			// Export ServiceManager and bind it to RMI registry
			java.rmi.registry.Registry zRegistry = null;
			
			try
			{
				// This fails when a registry already exists on the port, for example one created
				// earlier in this JVM. The code then falls back to a reference to the existing
				// registry.
				zRegistry = LocateRegistry.createRegistry(iPort);
			}
			catch (RemoteException zEx)
			{
				try
				{
					zRegistry = LocateRegistry.getRegistry(iPort);
				}
				catch (RemoteException zEx1)
				{
					m_zTSLogger.error("RemoteException while creating registry.", zEx1);
				}
			}
			
			// Bind the service manager
			if (zRegistry != null)
			{	
				try
				{
					// rebind replaces any earlier binding. The name must match the one looked up
					// in connectRMIServer.
					zRegistry.rebind("UGSDispatcherClientRemote", 	zServiceManager);
				}
				catch (Exception zEx)
				{
					m_zTSLogger.error("Exception during registry rebind.", zEx);
				}
			}
			else
			{
				m_zTSLogger.error("Registry is null.");
			}
		}
		catch(Exception zEx)
		{
			m_zTSLogger.error("Exception.", zEx);
		}
		
		m_zTSLogger.trace("ServiceManager::startRMIServer End", 0);		
	}

	/**
	 * Connects to a TranslationService on a network port.
	 * 
	 * @param iPort	The port to connect on.
	 * @return A IServiceManager instance.
	 * @throws RemoteException 
	 */
	public IServiceManager connectRMIServer(int iPort) throws RemoteException
	{	
		// Any failure, including a missing binding or a failed cast, is rethrown as
		// RemoteException carrying only the original message text.
		try
		{
			m_zTSLogger.info("Connecting to DispatcherClient on Port: "+iPort);
			
			// getRegistry does not contact the registry; connection problems first appear at
			// lookup.
			java.rmi.registry.Registry zReg = LocateRegistry.getRegistry(iPort);

			IServiceManager zServiceManager = null;
			
			if (zReg != null)
			{
				zServiceManager = (IServiceManager) zReg.lookup(
					"UGSDispatcherClientRemote");
			}
			m_zTSLogger.info("Connected to DispatcherClient on Port: "+iPort);
			
			return zServiceManager;
		}
		catch(Exception zExcept)
		{
			throw new RemoteException("DispatcherClient lookup failed. " + zExcept.getMessage());
		}
	}
}
