package com.teamcenter.ets;

import com.teamcenter.ets.extract.Extractor;
import com.teamcenter.ets.util.RmiUtil;
import com.teamcenter.ets.util.jmx.impl.DispatcherClientInfo;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * This class represents the Dispatcher Client working in the normal service mode.
 *
 */

public class ServiceMode 
{
    protected static IProcessLogger m_zTSLogger;

    /**
     * The Dispatcher Client logger is created based on the service marker and all the required
     * initialization work is done for the Dispatcher Client to work in service mode.
     * 
     * @param iPort Port on which Dispatcher Client needs to work.
     * @throws Exception
     */
    public ServiceMode(int iPort) 
    throws Exception 
    {
        m_zTSLogger = ETSInit.createLogger(ETSInit.createServiceMarker(iPort));

        //Run the configured custom service initialization
        ETSInit.serviceInit(m_zTSLogger);
    }

    /**
     * Start the Dispatcher Client to take requests on the given port (This actually gets passed on to 
     * RMI).
     * Some more messages are also printed in the used logger.
     * 
     * @param iPort port on which Dispatcher Client needs to work.
     * @throws Throwable
     */
    public void startService(int iPort) 
    throws Throwable
    {
        RmiUtil zRmiUtil = new RmiUtil(m_zTSLogger);
        zRmiUtil.startRMIServer(iPort);

        //Print some more messages
        ETSInit.startMessages(m_zTSLogger);

        // Start objects for processing Dispatcher requests. 
        new Extractor();
    }

//  stop the service using rmi
    /**
     * Command to stop the Dispatcher Client i.e. call "Remote" method on RMI.
     * 
     * @param iPort
     * @throws Exception
     */
    public void stopService(int iPort) 
    throws Exception 
    {
        RmiUtil zRmiUtil = new RmiUtil(m_zTSLogger);
        try 
        {
            IServiceManager zServiceMgr = zRmiUtil.connectRMIServer(iPort);
            zServiceMgr.stopAndExit();
        }
        catch (RemoteException zEx) 
        {
            //Ignore the excpetion for now. When it will stop, we would get this. 
        }
        m_zTSLogger.info("Stopped DispatcherClient.");
    }

    //  ping command to check if service up
    public void ping(int iPort) 
    throws Exception 
    {
        RmiUtil zRmiUtil = new RmiUtil(m_zTSLogger);
        try 
        {
            IServiceManager zServiceMgr = zRmiUtil.connectRMIServer(iPort);

            DispatcherClientInfo zTSInfo = zServiceMgr.getDispatcherClientInfo();
            
            System.out.println(zTSInfo.printDispatcherClientInfo());
        } 
        catch (Exception zEx) 
        {
            m_zTSLogger.error("Exception during ping. ", zEx);
        }
    }

    //  pause command to stop or resume taking new requests
    public void pause(int iPort, boolean qPause) 
    throws Exception 
    {
        RmiUtil zRmiUtil = new RmiUtil(m_zTSLogger);
        try 
        {
            IServiceManager zServiceMgr = zRmiUtil.connectRMIServer(iPort);
            zServiceMgr.pause(qPause);
            m_zTSLogger.info("Pause status set to " + qPause);
        }
        catch (Exception zEx) 
        {
            m_zTSLogger.error("Exception during pause. ", zEx);
        }
    }
    
    /**
     * Print the command usage to Dispatcher Client
     */
    public static void printUsage()
    {
        System.out.println( "Usage:" );
        System.out.println( "   runDispatcherClient.bat/sh" );
        System.out.println( "       To start the DispatcherClient.\n" );
        System.out.println( "   runDispatcherClient.bat/sh -stop" );
        System.out.println( "       To stop the DispatcherClient.\n" );
        System.out.println( "   runDispatcherClient.bat/sh -ping" );
        System.out.println( "       To get DispatcherClient runtime informations. The ping command" );
        System.out.println( "       also provides the runtime informations for the Scheduler and all" );
        System.out.println( "       the Modules associated with it." );
        System.out.println( "       Note: -ping command is performance intensive so it should be used only when needed.\n" );
        System.out.println( "   runDispatcherClient.bat/sh -pause true|false" );
        System.out.println( "       To pause or start DispatcherClient. Pause will stop taking new" );
        System.out.println( "       requests but handle requests already being processed." );
        System.out.println( "       true  - to stop processing of new requests." );
        System.out.println( "       false - to resume processing of new requests.\n" );
        System.out.println( "   runDispatcherClient.bat/sh -history" );
        System.out.println( "       To print the usage of the history options.\n" );
    }

    /**
     * This is sometimes required in Windows to keep console open even after exiting normally.
     * 
     */
    public static void exitWait()
    {
        //Add a wait for Win
        try
        {
            if (File.separatorChar == '\\')
            {
                Thread.sleep(Long.MAX_VALUE);
            }
        }
        catch( InterruptedException zEx )
        {
            System.exit( 1 );
        }
    }
    
    public static void main( String[] ascArgs )
    {
        try
        {
            Properties zProps = ETSInit.loadProperties();
            String scPort = zProps.getProperty("Port");
            
            int iPort = 2099; //default port
    
            if( scPort != null )
            {
                try
                {
                    iPort = Integer.parseInt( scPort );
                }
                catch( NumberFormatException zEx )
                {
                    if( ( scPort.indexOf(",") != -1 ) || ( scPort.indexOf("-") != -1 ) )
                    {
                        System.err.println( "Comma or \"-\" seperated ports are not supported by this " +
                            "command. " + scPort );
                    }
                    throw zEx;
                }
            }

            LoggerFactoryUtil.initialize(zProps);
            
            ServiceMode zServiceMode = new ServiceMode( iPort );
            for( int i = 0; i < ascArgs.length; i++ )
            {
                if( ascArgs[i].compareToIgnoreCase( "-stop" ) == 0 )
                {
                    zServiceMode.stopService( iPort );
                    System.exit( 0 );
                }
                else if( ascArgs[i].compareToIgnoreCase( "-pause" ) == 0 )
                {
                    boolean qPause = false;
                    if( ( ascArgs.length > ( i + 1 ) ) && 
                        ( ascArgs[i + 1] != null ) && 
                        ( ( ascArgs[i + 1].compareToIgnoreCase( "true" ) == 0 ) || 
                          ( ascArgs[i + 1].compareToIgnoreCase( "false" ) == 0 ) )
                    )
                    {
                        qPause = (Boolean.valueOf( ascArgs[i + 1] )).booleanValue();
                        zServiceMode.pause( iPort, qPause );
                    }
                    else
                    {
                        System.err.println("\"-pause\" should be followed by true or false argument.");
                    }
                    exitWait();
                    return;
                }
                else if( ascArgs[i].compareToIgnoreCase( "-ping" ) == 0 )
                {
                    zServiceMode.ping( iPort );
                    exitWait();
                    return;
                }
                else //Print usage
                {
                    printUsage();
                    exitWait();
                    return;
                }
            }
            
            zServiceMode.startService( iPort );
        }
        catch (java.lang.Throwable t)
        {
            if (m_zTSLogger == null)
            {
                t.printStackTrace();
            }
            else
            {
                m_zTSLogger.error("Exception.", t);
            }
            exitWait();
            System.exit( 1 );
        }
    }
}
