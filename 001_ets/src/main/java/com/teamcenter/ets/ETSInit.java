package com.teamcenter.ets;

import com.teamcenter.ets.util.Registry;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Utility class to do the handling of Dispatcher Client initialization.
 * 
 */
public class ETSInit 
{
    // Constants
    /** The mode when Dispatcher Client running as a Service. */
    public static final int s_iSERVICE_MODE = 1;
    /** The mode when Dispatcher Client runs in translator mode. */
    public static final int s_iTRANSLATOR_MODE = 2;

    /** The properties loaded from Dispatcher Client configuration files. */
    private static Properties s_zProp;
    /** Home of Dispatcher Client. */
    private static String s_scETSHome;
    /** Marker given to the Dispatcher Client. */
    private static String s_scServiceMarker;
    
    /** Mode:
     * true - Translator Mode
     * false - Service Mode
     */ 
    private static boolean s_qTranslatorMode = false;

    /** The running mode of the Dispatcher Client. */
    private static int s_iTSMode = s_iSERVICE_MODE;

    /**
     * Gets the Properties contained in internal data structure.
     * 
     * @return Properties object of Dispatcher Client properties.
     */
    public static Properties getETSProperties()
    {
        return s_zProp;
    }

    /**
     * Sets the Properties contained in internal data structure. This properties object should
     * contain all the Dispatcher Client properties.
     * 
     * @param zProp properties.
     */
    public static void setETSProperties(Properties zProp)
    {
        s_zProp = zProp;
    }

    /**
     * Gets the Home directory of the Dispatcher Client installation.
     * 
     * @return Dispatcher Client home.
     */
    public static String getETSHome()
    {
        return s_scETSHome;
    }

    /**
     * Sets the Home directory of the Dispatcher Client installation.
     * 
     * @param scETSHome The Dispatcher Client home.
     */
    public static void setETSHome(String scETSHome)
    {
        s_scETSHome = scETSHome;
    }

    /**
     * Gets the Dispatcher Client service marker used for logging.
     * 
     * @return Dispatcher Client service marker.
     */
    public static String getServiceMarker()
    {
        return s_scServiceMarker;
    }

    /**
     * Sets the Dispatcher Client service marker for logging.
     * 
     * @param scServiceMarker Dispatcher Client service marker.
     */
    public static void setServiceMarker(String scServiceMarker)
    {
        s_scServiceMarker = scServiceMarker;
    }
    
    /**
     * Creates Dispatcher Client service marker for logging.
     * 
     * @param iPort Port on which Dispatcher Client is running.
     * @return Dispatcher Client service marker.
     * @throws Exception
     */
    public static String createServiceMarker(int iPort) throws Exception 
    {
        s_scServiceMarker = "DispatcherClient_" 
            + InetAddress.getLocalHost().getHostAddress() + '_' + iPort;
        return s_scServiceMarker;
    }

    /**
     * Checks whether the Dispatcher Client is in the translator mode.
     * 
     * @return true if it is in translator mode, false otherwise.
     */
    public static boolean inTranslatorMode()
    {
        return s_qTranslatorMode;
    }
    
    /**
     * Gets the Dispatcher Client mode.
     * 
     * @return The Dispatcher Client mode.
     */
    public static int getTSMode()
    {
        return s_iTSMode;
    }

    /**
     * Sets the Dispatcher Client mode.
     * 
     * @param iMode The Dispatcher Client job mode.
     */
    public static void setTSMode(int iMode)
    {
        // Once the translator mode is set, s_qTranslatorMode stays true; setting another mode
        // later does not clear it, so inTranslatorMode() can differ from getTSMode().
        s_iTSMode = iMode;
        if (s_iTSMode == s_iTRANSLATOR_MODE)
        {
            s_qTranslatorMode = true;
        }
    }
    
    /**
     * Load Dispatcher Client properties from various files from file system.
     * One starting point is system property "dispatcherclient.home" to find files and
     * current directory is chosen otherwise.
     * <p>
     * It first reads "conf/Service.properties", then "conf/DispatcherClient.config", and
     * then the resources listed (comma delimited) in the "import" property.
     * 
     * @return Properties object containing properties.
     * @throws Exception
     */
    public static Properties loadProperties() throws Exception
    {
        // Properties loaded later override earlier keys. Service.properties is read first, then
        // DispatcherClient.config, then each import resource in the listed order.
        String scETSHome = System.getProperty("dispatcherclient.home");

        if (scETSHome == null || scETSHome.length() == 0)
        {
            scETSHome = ".";
        }

        setETSHome(scETSHome);
        // With no home property set, this is "./conf/" under the current working directory.
        String scPropDir = scETSHome + File.separator + "conf" + File.separator;
        String scTSPropFile = scPropDir + "Service.properties";

        Properties zProps = new Properties();
        // The stream is opened outside the try block. A missing file therefore surfaces as
        // FileNotFoundException, not as the wrapped Exception below.
        FileInputStream zPropInputStream = new FileInputStream(scTSPropFile);
        try
        {
            zProps.load(zPropInputStream);
        }
        catch (Exception zEx)
        {
            // The wrapping keeps only the message text, not the cause or its stack trace.
            throw new Exception("Exception while reading Property File: " +
                scTSPropFile + "\nMessage: " + zEx.getMessage());
        }
        finally
        {
            zPropInputStream.close();
        }
        
        scTSPropFile = scPropDir + "DispatcherClient.config";
        zPropInputStream = new FileInputStream(scTSPropFile);
        try
        {
            zProps.load(zPropInputStream);
        }
        catch (Exception zEx)
        {
            throw new Exception("Exception while reading Property File: " +
                scTSPropFile + "\nMessage: " + zEx.getMessage());
        }
        finally
        {
            zPropInputStream.close();
        }
        
        // An absent or empty "import" yields no tokens. Tokens are not trimmed, so "a, b" looks
        // for "a.properties" and " b.properties".
        StringTokenizer azTok = new StringTokenizer(zProps.getProperty("import", ""), ",");
        int i = 0;
        while (azTok.hasMoreTokens())
        {
            String scPropFile = azTok.nextToken() + ".properties";
            InputStream zInputStream = null;
            try
            {
                // Imports are classpath resources found through ServiceManager's class loader, not
                // files under conf. A resource that is not found is skipped without error.
                zInputStream = ServiceManager.class.getClassLoader().getResourceAsStream(scPropFile);
                if (zInputStream != null)
                {
                    zProps.load(zInputStream);
                }
            }
            catch (Exception zEx)
            {
                throw new Exception("Exception while reading Property File: " +
                    scPropFile + "\nMessage: " + zEx.getMessage());
            }
            finally
            {
                if (zInputStream != null)
                {
                    zInputStream.close();
                }
            }
            i++;
        }
        // The home directory was set at the start. The properties are set only here, after every
        // load succeeds; on any failure the previous properties object is kept.
        setETSProperties(zProps);
        return zProps;
    }

    /**
     * Creates the logger for the Dispatcher Client. This would create logger named same as 
     * service marker created for the Dispatcher Client for log file manager. 
     * The logger category, main logger name and name suffixes are also set so that other
     * loggers in the Dispatcher Client are created accordingly.
     * 
     * @param scServiceMarker Dispatcher Client service marker.
     * @return IProcessLogger object.
     */
    public static IProcessLogger createLogger(String scServiceMarker) 
    {
        // The process logger is created first. The category, main logger name and suffixes are set
        // afterwards, for loggers created later through LoggerFactoryUtil.
        IProcessLogger zTSLogger = LoggerFactoryUtil.getFirstProcessLogger(
            "Dispatcher", 
            scServiceMarker + ".log", scServiceMarker);

        LoggerFactoryUtil.setCategory("Dispatcher");
        LoggerFactoryUtil.setMainLoggerName(scServiceMarker);
//      Set the suffix to be used during creation of log files or logger objects
        LoggerFactoryUtil.setLoggerNameSuffix("_dc");
        LoggerFactoryUtil.setLogFileSuffix("_dc.log");
        
        return zTSLogger;
    }
    
    /**
     * Used to print some initial messages in logs.
     * 
     * @param zTSLogger the logger object.
     */
    public static void startMessages(IProcessLogger zTSLogger)
    {
        Registry zRegistry = Registry.getRegistry("com.teamcenter.ets.ets");
        zTSLogger.info(zRegistry.getString("ServiceManager.startingService"));

        // The property dump is built only at debug level. It requires loadProperties or
        // setETSProperties to have run, otherwise getETSProperties() is null.
        if (zTSLogger.isDebugEnabled())
        {
            zTSLogger.debug("Properties set are");
            Iterator zIterator = getETSProperties().keySet().iterator();
            while (zIterator.hasNext())
            {
                Object zKey = zIterator.next();
                zTSLogger.debug("   " + zKey + " = " + getETSProperties().get(zKey));
            }
        }
    }

    /**
     * Runs the custom startup initialization configured by the Service.InitClass property,
     * which names a subclass of {@link ServiceInit}.
     * 
     * @param zTSLogger the logger object.
     * @throws Exception
     */
    public static void serviceInit(IProcessLogger zTSLogger) throws Exception
    {
        String scClassName = ETSInit.getETSProperties().getProperty("Service.InitClass");

        // An absent or empty Service.InitClass means no custom initialization.
        if (scClassName != null && scClassName.length() > 0)
        {
            // The class must be loadable from ETSInit's class loader, have an accessible
            // no-argument constructor and extend ServiceInit. Otherwise this throws a lookup,
            // instantiation or ClassCastException, and init() is not called.
            Class clazz = Class.forName(scClassName);
            ServiceInit zServiceInit = (ServiceInit) clazz.newInstance();
            zServiceInit.init();
            
            zTSLogger.debug("Custom Service class " + clazz + " initialized.");
        }
    }
}
