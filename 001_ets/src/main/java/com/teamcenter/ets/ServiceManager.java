/*
 * Remote control object that other processes call over RMI to stop, pause, query, extract or load.
 * Stop, pause and query go to the shared Extractor from Extractor.getExtractor(). Extract and load
 * go to the TranslatorModeManager singleton. Stop and pause only log their failures. Query,
 * extract and load turn any failure into a RemoteException that carries only the message text.
 */
package com.teamcenter.ets;

import com.teamcenter.ets.extract.Extractor;
import com.teamcenter.ets.translatormode.TranslatorModeManager;
import com.teamcenter.ets.util.jmx.impl.DispatcherClientInfo;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Provides the "Remote" implementation of IServiceManager.
 * 
 */
public class ServiceManager extends UnicastRemoteObject
    implements IServiceManager 
{
    static final long serialVersionUID = -18987617841343657L;
    /**
     * Transient, so it is not serialized with the remote object. The constructor replaces this
     * default logger with the main named logger.
     */
    private transient IProcessLogger m_zTSLogger =  LoggerFactoryUtil.getDefaultProcessLogger();

    /**
     * Creates a ServiceManager object.
     * 
     * @throws RemoteException if there is any problem in exporting this object.
     */
    public ServiceManager() throws RemoteException 
    {
        // The UnicastRemoteObject constructor exports this object for remote calls, and that
        // export can throw RemoteException.
        super();
        //  get a logger
        m_zTSLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
    }
    
    /* (non-Javadoc)
     * @see com.teamcenter.ets.IServiceManager#stopAndExit()
     */
    @Override
    public void stopAndExit() throws RemoteException 
    {
        //call reader to stop processing of unprocessed tasks. 
        //Note: Command sent using runDispatcherClient.bat -stop
        try 
        {
            Extractor zReader = Extractor.getExtractor();
            zReader.cleanUp();
        } 
        catch (Exception zEx) 
        {
            m_zTSLogger.error("Exception during cleanup.", zEx);
        }
        // The JVM exits with status 0 even if cleanup threw, because that exception was caught and
        // logged above.
        System.exit( 0 );
    }

    /* (non-Javadoc)
     * @see com.teamcenter.ets.IServiceManager#pause(boolean)
     */
    @Override
    public void pause( boolean qPause ) throws RemoteException 
    {
        try 
        {
            // Any failure is only logged, so a remote caller cannot tell whether the pause or
            // resume took effect.
            Extractor.getExtractor().pause(qPause);
        } 
        catch (Exception zEx) 
        {
            m_zTSLogger.error("Exception during pause.", zEx);
        }
    }

    /* (non-Javadoc)
     * @see com.teamcenter.ets.IServiceManager#getDispatcherClientInfo()
     */
    @Override
    public DispatcherClientInfo getDispatcherClientInfo() throws RemoteException
    {
        try 
        {
            return Extractor.getExtractor().ping();
        } 
        catch (Exception zEx) 
        {
            // The original exception is not attached as the cause, and its message is appended
            // straight after the text with no separator.
            throw new RemoteException("Exception during ping." + zEx.getMessage());
        }
    }

    /** 
     * @see com.teamcenter.ets.IServiceManager#extract(java.lang.String)
     */
    @Override
    public void extract(String scTaskId) throws RemoteException {
        try {
            TranslatorModeManager.getInstance().extract(scTaskId);
        } 
        catch (Exception zEx) {
            // Only the message is passed on. If the exception has no message, the RemoteException
            // message reflects that null.
            throw new RemoteException(zEx.getMessage());
        }
    }

    /** 
     * @see com.teamcenter.ets.IServiceManager#load(java.lang.String)
     */
    @Override
    public void load(String scTaskId) throws RemoteException {
        try {
            TranslatorModeManager.getInstance().load(scTaskId);
        } 
        catch (Exception zEx) {
            throw new RemoteException(zEx.getMessage());
        }
    }
}
