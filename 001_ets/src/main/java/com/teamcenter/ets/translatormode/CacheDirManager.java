/*
 * Keeps a directory of marker files, cache/translator under the ETS home, through which
 * translator-mode processes advertise themselves: each file is named <port>_<count>, where count
 * is the number of tasks running on the service on that port. A process creates one instance,
 * whose constructor also registers it as the instance getCacheDirManager returns, so it must be
 * built before any static lookup. The owning service rewrites its own file with
 * writeTransCacheFile, while launchers and clients read the directory to wait for a new service,
 * pick the least busy one or connect to all of them.
 */
package com.teamcenter.ets.translatormode;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.IServiceManager;
import com.teamcenter.ets.util.RmiUtil;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CacheDirManager
{
    /**
     * Static and replaced by each constructor call, so the last created instance decides which
     * logger every method writes to.
     */
    private static IProcessLogger m_zTSLogger = LoggerFactoryUtil.getDefaultProcessLogger();

    /**
     * Set by the constructor, not lazily; getCacheDirManager throws until some constructor has
     * run, and a later constructor replaces the earlier instance.
     */
    private static CacheDirManager m_zCacheDirManager;
    private String m_scTranslatorCache;
    /**
     * May be null in a manager that only reads the directory; writeTransCacheFile then refuses to
     * write.
     */
    private String m_scPort;

    /**
     * Constructor
     */
    public CacheDirManager(IProcessLogger zTSLogger, String scPort)
    {
        m_zTSLogger = zTSLogger;
        m_scPort = scPort;
        // For an ETS home H this gives H/cache/translator; every method builds its File from this
        // path.
        m_scTranslatorCache = ETSInit.getETSHome() + File.separator + "cache" + File.separator + "translator";
        m_zCacheDirManager = this;
    }

    /**
     * @return Instance of CacheDirManager
     * @throws Exception
     */
    public static CacheDirManager getCacheDirManager() throws Exception
    {
        if (m_zCacheDirManager == null)
        {
            throw new Exception("CacheDirManager not instantiated.");
        }
        return m_zCacheDirManager;
    }

    /**
     * @param scPort - Port where the TranslationService to verify is listening.
     * @throws Exception 
     */
    public void waitForServiceStart(String scPort) throws Exception
    {
        File zTransCache = new File(m_scTranslatorCache);

        boolean qFound = false;
        int iCounter = 0;

        // Polls every 3 seconds until a file starting with the port and an underscore appears, for
        // port 5001 a name such as 5001_0. The sleep comes before each listing and the counter is
        // checked after every poll, so about 101 polls of 3 seconds, roughly 303 seconds, is the
        // limit named as five minutes in the message.
        while (!qFound)
        {
            Thread.sleep(3000);
            File[] azFiles = zTransCache.listFiles();

            // A missing directory gives null from listFiles, which counts as not found rather than
            // as an error.
            for (int i = 0; azFiles != null && i < azFiles.length; i++)
            {
                if (azFiles[i].getName().startsWith(scPort + "_"))
                {
                    qFound = true;
                }
            }
            iCounter++;

            if (iCounter > 100)
            {
                throw new Exception("Could not start TranslationService on port " + scPort + " in 5 minutes.");
            }
        }
    }

    /**
     * @return References to all TranslationServices listed in the translator cache.
     * @throws Exception 
     */
    public List getAllService() throws Exception
    {
        File zTransCache = new File(m_scTranslatorCache);

        String[] ascFiles = zTransCache.list();

        List zAllServices = new ArrayList();
        RmiUtil zRmiUtil = new RmiUtil(m_zTSLogger);

        for (int i = 0; ascFiles != null && i < ascFiles.length; i++)
        {
            String[] ascFileInfo = ascFiles[i].split("_");

            // Only names that split on underscore into exactly two parts are used, so 5001_3 is
            // taken while 5001 or 5001_3_x is skipped silently.
            if (ascFileInfo.length == 2)
            {
                try
                {
                    // A non-numeric port throws here and lands in the outer catch, which logs it
                    // and moves on to the next file.
                    int iPort = Integer.parseInt(ascFileInfo[0]);
                    
                    int iRetryCount = 5;
                    // Up to five connection attempts per port with 7 seconds between them, so an
                    // unreachable port costs at least 28 seconds before the fifth failure is
                    // thrown.
                    for (int j = 1; j <= iRetryCount; j++)
                    {
                        try
                        {
                            zAllServices.add(zRmiUtil.connectRMIServer(iPort));
                            break;
                        }
                        catch (Exception zEx)
                        { 
                            m_zTSLogger.warn("Exception in getAllService failed for port. " + iPort + " (Attempt " + j + " of " + iRetryCount + ".)");
                            
                            if (j == iRetryCount)
                            {
                                // This exception is caught just below, so one unreachable service
                                // drops out of the list but never ends the scan.
                                throw new Exception("Max retry reached. Exception in getAllService failed for port " + iPort, zEx);
                            }
                            
                            try
                            {
                                Thread.sleep(7000); // Wait 7 seconds before retry.
                            }
                            catch (Exception zInterruptEx)
                            {
                                //Ignore
                            }
                        }
                    }
                }
                catch (Exception zEx)
                {

                    // catchException: Any exception is trapped and logged
                    // in order to continue the process of STOPALL ALL
                    // TranslatorMode instances.
                    m_zTSLogger.error("Exception in getAllService", zEx);
                }
            }
        }
        // Holds whatever connectRMIServer returned for each reachable port; an empty or missing
        // directory gives an empty list.
        return zAllServices;
    }

    /**
     * @return A new TranslationService server reference.
     * @throws Exception 
     */
    public IServiceManager getLeastUsedService() throws Exception
    {
        // Up to 10 rounds, each reading the directory afresh; a round that finds no usable file
        // waits 30 seconds, so the call can block about five minutes before giving up.
        for (int iCount = 0; iCount < 10; iCount++)
        {
            File zTransCache = new File(m_scTranslatorCache);

            String[] ascFiles = zTransCache.list();

            int iLeastCount = -1;
            String scPort = null;

            // Chooses the file with the lowest count, stopping at the first count of zero: with
            // 5001_2, 5002_1 and 5003_4 it picks 5002; with 5001_2 and 5004_0 it picks 5004 at
            // once. Ties keep the first file listed, and File.list defines no listing order.
            for (int i = 0; ascFiles != null && i < ascFiles.length; i++)
            {
                String[] ascFileInfo = ascFiles[i].split("_");

                if (ascFileInfo.length == 2)
                {
                    // The count part is parsed without a catch, so a non-numeric count ends the
                    // whole call with NumberFormatException.
                    int iCounter = Integer.parseInt(ascFileInfo[1]);

                    if (iCounter == 0)
                    {
                        scPort = ascFileInfo[0];
                        iLeastCount = 0;
                        break;
                    }
                    else if (iCounter < iLeastCount || iLeastCount == -1)
                    {
                        iLeastCount = iCounter;
                        scPort = ascFileInfo[0];
                    }
                }
            }

            if (scPort != null)
            {
                m_zTSLogger.info("Current number of tasks processing on port " + scPort + " is " + iLeastCount);

                RmiUtil zRmiUtil = new RmiUtil(m_zTSLogger);
                // Only the chosen port is tried, once; a failed connection propagates instead of
                // falling back to the next least busy file.
                return zRmiUtil.connectRMIServer(Integer.parseInt(scPort));
            }
            else
            {
                m_zTSLogger.info("No TranslationServices available in Translator Mode to connect.");
                Thread.sleep(30000);
            }
        }

        throw new Exception("Retry limit reached. No TranslationServices available in Translator Mode to connect.");
    }

    /**
     * Rewrites the translator cache file of this port with the given task counter; -1 only removes it.
     * 
     * @throws Exception
     */
    public synchronized void writeTransCacheFile(int iCounter) throws Exception
    {
        // Synchronized on this instance, so the delete-then-create below is not interleaved by two
        // threads of the same process; a null port, as in a manager built only to read, is
        // rejected first.
        if (m_scPort == null)
        {
            throw new Exception("Port not set for the TranslationService cannot write a Translator cache file.");
        }

        try
        {
            File zTransCache = new File(m_scTranslatorCache);

            // mkdir also returns false when the directory already exists, so this warning appears
            // on writes after the first as well; the method carries on either way.
            if (!zTransCache.mkdir())
            {
                m_zTSLogger.warn("Make directory failed for " + zTransCache);
            }

            File[] azFiles = zTransCache.listFiles();

            // Removes every file of this port first, so at most one <port>_<count> file is left
            // for it: 5001_2 is deleted before 5001_3 is created.
            for (int i = 0; azFiles != null && i < azFiles.length; i++)
            {
                if (azFiles[i].getName().startsWith(m_scPort + "_"))
                {
                    if (!azFiles[i].delete())
                    {
                        m_zTSLogger.error("Cannot delete file: " + azFiles[i].getCanonicalPath());
                    }
                }
            }

            // A counter of -1 stops after the delete, leaving the port with no file, which
            // getLeastUsedService and getAllService then skip.
            if (iCounter != -1)
            {
                String scFileName = m_scTranslatorCache + File.separator + m_scPort + "_" + iCounter;
                File zCounterFile = new File(scFileName);

                int iCount = 0;

                // createNewFile is tried up to three times with a second between tries; the exists
                // check after the loop decides success.
                while (iCount < 3)
                {
                    if (zCounterFile.createNewFile() && zCounterFile.exists())
                    {
                        break;
                    }

                    iCount++;
                    Thread.sleep(1000);
                }

                if (!zCounterFile.exists())
                {
                    throw new IOException("Translator Cache File not written: " + scFileName);
                }
            }
        }
        catch (IOException zEx)
        {
            // Wraps the IOException in a plain Exception carrying only its message.
            throw new Exception("IOException while writing translator cache file. " + zEx.getMessage());
        }
    }

    /**
     * Delete all files in the translator cache directory.
     */
    public void deleteAllCacheFile()
    {
        try
        {
            File zTransCache = new File(m_scTranslatorCache);

            // Deletes every entry in the directory regardless of port; a failed delete is logged
            // for that file and the loop goes on.
            File[] azFiles = zTransCache.listFiles();

            for (int i = 0; azFiles != null && i < azFiles.length; i++)
            {
                if (!azFiles[i].delete())
                {
                    m_zTSLogger.error("Cannot delete file: " + azFiles[i].getCanonicalPath());
                }
            }
        }
        catch (IOException zEx)
        {
            m_zTSLogger.error("IOException while deleting all translator cache files. " + zEx.getMessage());
        }
    }
}
