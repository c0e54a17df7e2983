/*
 * Command-line entry point for translator mode: main parses -translate start, stopall, extract or
 * load with -n, -port and -task, sets up logging and the ETS mode, and then acts through a
 * CacheDirManager on the shared translator cache directory. start with -port runs a service in
 * this process on that port, while start with -n launches that many dispatcher client processes on
 * ports from the Port property and waits for each to appear in the cache. extract and load hand
 * the task to the running service with the fewest tasks, and stopall asks every listed service to
 * stop and then clears the cache. Any error ends with exit code 1, and a completed extract, load
 * or start with exit code 0.
 */
package com.teamcenter.ets.translatormode;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.IServiceManager;
import com.teamcenter.ets.ServiceMode;
import com.teamcenter.ets.util.LaunchCmd;
import com.teamcenter.tstk.server.util.SocketUtil;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class TranslatorMode
{
    /**
     * Action codes compared by main; start is the default when no action word is parsed.
     */
    private static int s_iSTART_ACTION = 1;
    private static int s_iSTOP_ACTION = 2;
    private static int s_iEXTRACT_ACTION = 3;
    private static int s_iLOAD_ACTION = 4;

    /**
     * Static and set in main; it stays null if loading properties or initializing logging throws,
     * which the final catch checks for.
     */
    protected static IProcessLogger m_zTSLogger;

    /**
     * @param iNumOfTS
     *            - Number of TranslationService dispatcher clients to execute
     *            in translator mode.
     *            <p>
     *            The command is constructed using the value of environment
     *            variable DC_COMMAND and property Port of the ETS properties.
     * @throws Exception
     */
    private void executeAllDispatcherClient(int iNumOfTS) throws Exception
    {
        int iPort = -1;

        int iCount = 0;

        // DC_COMMAND is read from the environment on each call and the port is appended per
        // launch: a value run_dc gives run_dc -port 5001.
        String scCmd = System.getenv("DC_COMMAND") + " -port ";

        String scPort = ETSInit.getETSProperties().getProperty("Port");

        // A dash in the Port property means a range such as 5000-5010; anything else is read as a
        // comma-separated list such as 5001,5002,5005, a single port included.
        if (iNumOfTS > 0 && scPort.indexOf("-") != -1)
        {
            StringTokenizer azTok = new StringTokenizer(scPort, "-");

            // Exactly two tokens are required, so 5000-5010-5020 is rejected.
            if (azTok.countTokens() != 2)
            {
                throw new Exception("Format of the property Port is not supported: " + scPort);
            }
            m_zTSLogger.debug("Port specified as a range." + scPort);

            String scFromPort = azTok.nextToken();
            String scToPort = azTok.nextToken();

            if (scFromPort == null || scToPort == null)
            {
                throw new Exception("Ports are null, From Port: " + scFromPort + " To Port: " + scToPort);
            }

            for (int i = 0; i < iNumOfTS; i++)
            {
                // Each pass asks for an unused port between the current start and the end of the
                // range, parsing both numbers from their strings again.
                int iUnUsedPort = SocketUtil.getUnusedPort(Integer.parseInt(scFromPort), Integer.parseInt(scToPort));

                if (launchDispatcherClient(scCmd, iUnUsedPort))
                {
                    iCount++;
                }
                else
                {
                    // On a failed launch the loop index is undone so the same slot is tried again,
                    // and the range start moves just past the failed port: if 5003 fails, the next
                    // search starts at 5004.
                    i--;
                    scFromPort = String.valueOf(iUnUsedPort + 1);
                }
            }
        }
        else
        {
            StringTokenizer azTok = new StringTokenizer(scPort, ",");

            // Tries the listed ports in order, skipping any that fail to launch, and stops once
            // iNumOfTS clients are running: with list 5001,5002,5003, n of 2 and 5001 busy, it
            // launches on 5002 and 5003.
            for (int i = 0; azTok.hasMoreTokens(); i++)
            {
                m_zTSLogger.debug("Port specified as comma separated. " + scPort);

                String scPortVal = azTok.nextToken();

                if (scPortVal != null)
                {
                    iPort = Integer.parseInt(scPortVal);
                    if (launchDispatcherClient(scCmd, iPort))
                    {
                        iCount++;
                    }
                    else
                    {
                        continue;
                    }

                    if (iCount >= iNumOfTS)
                    {
                        break;
                    }
                }
            }
        }

        // Only the list branch can get here short; the range loop only ends normally after
        // iNumOfTS successful launches.
        if (iCount < iNumOfTS)
        {
            throw new Exception("Could start " + iCount + " required " + iNumOfTS);
        }
    }

    /**
     * Launches a DispatcherClient on the given port and waits until it has started.
     * 
     * @param scCmd - Command without the port number.
     * @param iPort - Port for the DispatcherClient.
     * @return true if the DispatcherClient was started.
     */
    private boolean launchDispatcherClient(String scCmd, int iPort)
    {
        String scPort = String.valueOf(iPort);
        String scFinalCmd = scCmd + scPort;

        m_zTSLogger.info("Launching " + scFinalCmd);

        // A busy port is refused before any process is started, and returning false lets the
        // caller move on to another port.
        if (SocketUtil.isUnusedPort(iPort) == false)
        {
            m_zTSLogger.error("Port in use. Cannot execute DispatcherClient on port: " + scPort);
            m_zTSLogger.error("Failed Command: " + scFinalCmd);
            return false;
        }

        try
        {
            LaunchCmd zLaunchCmd = new LaunchCmd();

            zLaunchCmd.launch(scFinalCmd, scPort + " ");

            m_zTSLogger.debug("Checking if DispatcherClient has started on port " + scPort);
            // Needs the CacheDirManager that main creates before calling
            // executeAllDispatcherClient; this blocks until a cache file for the port exists or
            // about five minutes pass.
            CacheDirManager.getCacheDirManager().waitForServiceStart(scPort);

            m_zTSLogger.info("Done Launching DispatcherClient on port " + scPort);
            return true;
        }
        catch (Exception zEx)
        {
            // Launch and wait failures are logged and turned into false, so callers treat them
            // like a busy port instead of aborting.
            m_zTSLogger.error("Error launching DispatcherClient. Cmd " + scCmd, zEx);
        }
        return false;
    }

    /**
     * @return the static usage string.
     */
    public static String printUsage()
    {
        // 512 is only the initial capacity; StringBuffer grows as the lines are appended.
        StringBuffer scBuffer = new StringBuffer(512);
        scBuffer.append("\nUsage:\n");
        scBuffer.append("   runDispatcherClient -translate start -n <Number>\n");
        scBuffer.append("      Start specified number of DispatcherClient in Translator mode.\n");
        scBuffer.append("         <Number> - Is the number of DispatcherClients to start.\n");
        scBuffer.append("   runDispatcherClient -translate start -port <Port>\n");
        scBuffer.append("      Start DispatcherClient on a given port in Translator mode.\n");
        scBuffer.append("         <Port> - Is the Port for DispatcherClient RMI Registry.\n");
        scBuffer.append("   runDispatcherClient -translate stopall\n");
        scBuffer.append("      Stop all DispatcherClient started in Translator mode.\n");
        scBuffer.append("   runDispatcherClient -translate extract -task <Task Id>\n");
        scBuffer.append("      Extract a given task id in Translator mode.\n");
        scBuffer.append("   runDispatcherClient -translate load -task <Task Id>\n");
        scBuffer.append("         Load a given task Id in Translator mode.\n");

        return scBuffer.toString();
    }

    /**
     * Parses arguments, then runs one action; every error, a bad number in an argument included,
     * ends in the outer catch with exit code 1.
     */
    public static void main(String[] ascArgs)
    {
        try
        {
            TranslatorMode zTranslatorMode = new TranslatorMode();

            Properties zProps;
            // Properties are loaded and the logger factory initialized before the first logger is
            // fetched, since that logger depends on the factory.
            zProps = ETSInit.loadProperties();
            LoggerFactoryUtil.initialize(zProps);

            m_zTSLogger = LoggerFactoryUtil.getFirstProcessLogger("Dispatcher", "DispatcherClient.log", "DispatcherClient");

            // Set default Dispatcher log category for all loggers.
            LoggerFactoryUtil.setCategory("Dispatcher");
            LoggerFactoryUtil.setMainLoggerName("DispatcherClient");

            // The mode is set for the whole process before any action is dispatched.
            ETSInit.setTSMode(ETSInit.s_iTRANSLATOR_MODE);

            int iAction = s_iSTART_ACTION;
            String scTaskId = null;
            int iNumOfTS = -1;
            String scPort = null;
            try
            {
                // The first argument must be -translate in any letter case; otherwise only the
                // usage text is printed and main returns without calling System.exit.
                if (ascArgs.length < 1 || ascArgs[0].compareToIgnoreCase("-translate") != 0)
                {
                    System.out.println(printUsage());
                    return;
                }

                for (int i = 0; i < ascArgs.length; i++)
                {
                    // Stops before an option that has no following value, so a trailing -n, -port
                    // or -task is ignored: -translate start -n leaves iNumOfTS at -1, and start
                    // then fails with the usage text.
                    if (i + 1 >= ascArgs.length)
                    {
                        break;
                    }

                    if (ascArgs[i].compareToIgnoreCase("-translate") == 0)
                    {
                        i++;

                        if (ascArgs[i].compareToIgnoreCase("extract") == 0)
                        {
                            iAction = s_iEXTRACT_ACTION;
                        }
                        else if (ascArgs[i].compareToIgnoreCase("load") == 0)
                        {
                            iAction = s_iLOAD_ACTION;
                        }
                        else if (ascArgs[i].compareToIgnoreCase("stopall") == 0)
                        {
                            // stopall runs during parsing and returns at once, so later options
                            // are never read; its manager has no port because it only reads and
                            // clears the directory.
                            CacheDirManager zCacheDirManager = new CacheDirManager(m_zTSLogger, null);

                            List zAllServices = zCacheDirManager.getAllService();

                            int iSize = zAllServices.size();
                            m_zTSLogger.info("Stopping DispatcherClients: " + iSize);

                            // Each service is stopped on its own; a failure on one is swallowed so
                            // the rest still get the stop request and the directory is still
                            // cleared.
                            for (int j = 0; j < iSize; j++)
                            {
                                try
                                {
                                    IServiceManager zServiceManager = (IServiceManager) zAllServices.get(j);
                                    zServiceManager.stopAndExit();
                                }
                                catch (Exception zEx)
                                {
                                    // catchException: Any exception occurred during stopping the DispatcherClients are trapped and ignored.
                                }
                            }

                            zCacheDirManager.deleteAllCacheFile();

                            m_zTSLogger.info("Done stopping DispatcherClients.");
                            return;
                        }
                        else if (ascArgs[i].compareToIgnoreCase("start") == 0)
                        {
                            iAction = s_iSTART_ACTION;
                        }
                        else
                        {
                            System.out.println(printUsage());
                            return;
                        }
                    }
                    else if (ascArgs[i].compareToIgnoreCase("-n") == 0)
                    {
                        i++;
                        iNumOfTS = Integer.parseInt(ascArgs[i]);
                    }
                    else if (ascArgs[i].compareToIgnoreCase("-task") == 0)
                    {
                        i++;
                        scTaskId = ascArgs[i];
                    }
                    else if (ascArgs[i].compareToIgnoreCase("-port") == 0)
                    {
                        i++;
                        scPort = ascArgs[i];
                    }
                }
            }
            catch (Exception zEx)
            {
                // Parse errors, such as -n abc throwing NumberFormatException, are rethrown with
                // the usage text appended to their message.
                throw new Exception(zEx.getMessage() + printUsage());
            }

            // Built for every action because its constructor registers the instance that
            // getCacheDirManager returns, which launchDispatcherClient relies on; the port is null
            // unless -port was given.
            CacheDirManager zCacheDirManager = new CacheDirManager(m_zTSLogger, scPort);

            if (iAction == s_iEXTRACT_ACTION)
            {
                if (scTaskId == null || scTaskId.length() == 0)
                {
                    throw new Exception("Invalid TaskId: " + scTaskId);
                }

                m_zTSLogger.info("Start Extracting for Task: " + scTaskId);
                // Picks the service whose cache file shows the fewest running tasks, waiting up to
                // about five minutes for one to appear, then runs extract through the returned
                // reference.
                IServiceManager zServiceManager = zCacheDirManager.getLeastUsedService();

                zServiceManager.extract(scTaskId);
                m_zTSLogger.info("Done Extracting for Task: " + scTaskId);
            }
            else if (iAction == s_iLOAD_ACTION)
            {
                if (scTaskId == null || scTaskId.length() == 0)
                {
                    throw new Exception("Invalid TaskId: " + scTaskId);
                }

                m_zTSLogger.info("Start Loading for Task: " + scTaskId);
                IServiceManager zServiceManager = zCacheDirManager.getLeastUsedService();

                zServiceManager.load(scTaskId);
                m_zTSLogger.info("Done loading for Task: " + scTaskId);
            }
            else if (iAction == s_iSTART_ACTION)
            {
                // -port takes precedence over -n: with both given, only the single in-process
                // service on that port is started.
                if (scPort != null)
                {
                    // A non-numeric -port value is parsed here, outside the parse block, so it
                    // reaches the outer catch without the usage text.
                    int iPort = Integer.parseInt(scPort);
                    m_zTSLogger.info("Starting Service on port " + iPort);

                    ServiceMode zServiceMode = new ServiceMode(iPort);
                    zServiceMode.startService(iPort);
                }
                else if (iNumOfTS <= 0)
                {
                    throw new Exception("Port or Number of DispatcherClients to start not specified." + printUsage());
                }
                else
                {
                    m_zTSLogger.info("Number of DispatcherClients starting " + iNumOfTS);

                    zTranslatorMode.executeAllDispatcherClient(iNumOfTS);

                    m_zTSLogger.info("Done starting all DispatcherClients.");
                }
            }
        }
        catch (Throwable zEx) // catchException: To catch all exceptions from
                                // the try block.
        {
            // Throwable is caught so that even errors end with exit code 1; before the logger
            // exists the trace goes to standard error.
            if (m_zTSLogger == null)
            {
                // TS Logger not initialized at the time of exception, print the stack trace in console.
                zEx.printStackTrace();
            }
            else
            {
                m_zTSLogger.error("Exception.", zEx);
            }
            
            System.exit(1);
        }
        
        // Reached only after an action completes; the usage and stopall paths return earlier and
        // never reach this call.
        System.exit(0);
    }
}
