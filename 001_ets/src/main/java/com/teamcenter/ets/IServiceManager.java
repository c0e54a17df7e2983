package com.teamcenter.ets;

import com.teamcenter.ets.util.jmx.impl.DispatcherClientInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An interface which specifies various methods to be provided by Dispatcher Client service.
 * These methods are typically executed remotely using RMI mechanism.
 *
 */
public interface IServiceManager extends Remote
{
    /**
     * Stop processing of tasks and do shutdown. Equivalent of script "runDispatcherClient.bat -stop"
     *
     * @throws RemoteException
     */
    void stopAndExit() throws RemoteException;

    /**
     * Specify whether DispatcherClient should stop taking up new task for processing. It would complete
     * all the tasks which it has already started to process. Later, DispatcherClient can be started by
     * calling this method again.
     * It is available in command line as "runDispatcherClient.bat -pause true|false"
     *
     * @param qPause true - stop DispatcherClient taking new tasks, false - allow DispatcherClient
     * to accept new tasks.
     * @throws RemoteException
     */
    void pause(boolean qPause) throws RemoteException;

    /**
     * Provides the information of Dispatcher Client which includes various run time
     * information of internal objects like modules and Ets scheduler etc. It is
     * available in command line as "runDispatcherClient.bat -ping"
     *
     * @return {@link DispatcherClientInfo} object holding Dispatcher Client information.
     * @throws RemoteException
     */
    DispatcherClientInfo getDispatcherClientInfo() throws RemoteException;

    /**
     * Run extract on Dispatcher Client operating in "Translator Mode".
     *
     * @param scTaskId Task id.
     * @throws RemoteException
     */
    void extract(String scTaskId) throws RemoteException;

    /**
     * Loads a Dispatcher request data on Dispatcher Client operating in "Translator Mode".
     *
     * @param scTaskId Task id.
     * @throws RemoteException
     */
    void load(String scTaskId) throws RemoteException;
}
