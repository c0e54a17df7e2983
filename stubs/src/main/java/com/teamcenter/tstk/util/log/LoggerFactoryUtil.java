// Replacement of the TSTK logger factory (com.teamcenter.tstk.util.log.LoggerFactoryUtil).
package com.teamcenter.tstk.util.log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Creates and finds the loggers. Files live under {@code <home>/logs}, home being the system
 * property {@code dispatcherclient.home} (default "."):
 * process logs in {@code <category>/process/<file>}, task logs in {@code <category>/task/<taskId>/<file>}.
 * The level comes from the property {@code Logging.Level} (TRACE, DEBUGHIGH, DEBUG, INFO, WARN,
 * ERROR, FATAL; default INFO). Every getter works before {@link #initialize(Properties)}.
 */
public class LoggerFactoryUtil
{
    /** Property holding the log level. */
    private static final String LEVEL_KEY = "Logging.Level";

    private static final TstkLogger s_zConsole = new TstkLogger(null);

    /** Loggers registered by name. */
    private static final Map<String, TstkLogger> s_zByName = new ConcurrentHashMap<>();

    /** One logger per file, kept after its name is removed. */
    private static final Map<String, TstkLogger> s_zByFile = new ConcurrentHashMap<>();

    private static volatile String s_scCategory = "Dispatcher";
    private static volatile String s_scMainLoggerName;
    private static volatile String s_scLoggerNameSuffix = "";
    private static volatile String s_scLogFileSuffix = ".log";

    /**
     * Sets the log level from the properties.
     *
     * @param zProps the Dispatcher Client properties
     */
    public static void initialize(Properties zProps)
    {
        String scLevel = zProps == null ? null : zProps.getProperty(LEVEL_KEY);
        if (scLevel == null || scLevel.trim().isEmpty())
        {
            return;
        }
        try
        {
            TstkLogger.setThreshold(TstkLogger.Level.valueOf(scLevel.trim().toUpperCase(Locale.ROOT)));
        }
        catch (IllegalArgumentException zEx)
        {
            s_zConsole.warn("Unknown " + LEVEL_KEY + " '" + scLevel + "'; the level stays as it was.");
        }
    }

    /**
     * Creates the named process logger writing {@code <logs>/<category>/process/<logFileName>},
     * or returns the one already registered under that name. The file is created at once.
     */
    public static IProcessLogger getFirstProcessLogger(String scCategory, String scLogFileName, String scLoggerName)
    {
        return s_zByName.computeIfAbsent(scLoggerName,
            scName -> forFile(new File(new File(categoryDir(scCategory), "process"), scLogFileName)));
    }

    /** @return the logger registered under the name, else the console logger; never null. */
    public static IProcessLogger getProcessLogger(String scLoggerName)
    {
        TstkLogger zLogger = scLoggerName == null ? null : s_zByName.get(scLoggerName);
        return zLogger == null ? s_zConsole : zLogger;
    }

    /** @return the console logger. */
    public static IProcessLogger getDefaultProcessLogger()
    {
        return s_zConsole;
    }

    /** @return the console logger. */
    public static ITaskLogger getDefaultTaskLogger()
    {
        return s_zConsole;
    }

    /**
     * Creates the task logger writing {@code <logs>/<category>/task/<taskId>/<logFileName>} and
     * registers it under the name. The file is created at once.
     */
    public static ITaskLogger getFirstTaskLogger(String scCategory, String scTaskId, String scLogFileName,
                                                 String scLoggerName)
    {
        TstkLogger zLogger = forFile(new File(taskDir(scCategory, scTaskId), scLogFileName));
        s_zByName.put(scLoggerName, zLogger);
        return zLogger;
    }

    /**
     * Returns the task logger registered under the name, or the one of the same file when the name
     * was removed or comes from an earlier run: task id = name without the logger-name suffix,
     * file = name + ".log".
     */
    public static IProcessLogger getTaskLogger(String scLoggerName)
    {
        TstkLogger zLogger = s_zByName.get(scLoggerName);
        if (zLogger != null)
        {
            return zLogger;
        }
        String scTaskId = scLoggerName;
        if (!s_scLoggerNameSuffix.isEmpty() && scLoggerName.endsWith(s_scLoggerNameSuffix))
        {
            scTaskId = scLoggerName.substring(0, scLoggerName.length() - s_scLoggerNameSuffix.length());
        }
        return forFile(new File(taskDir(s_scCategory, scTaskId), scLoggerName + ".log"));
    }

    /** Unregisters the name. Logger objects still held elsewhere keep writing to their file. */
    public static void remove(String scLoggerName)
    {
        s_zByName.remove(scLoggerName);
    }

    /** Deletes the task's log folder, including its auxiliary files. Failures are logged. */
    public static void deleteTaskFiles(String scCategory, String scTaskId)
    {
        File zDir = taskDir(scCategory, scTaskId);
        String scPrefix = zDir.getAbsolutePath() + File.separator;
        s_zByFile.keySet().removeIf(scPath -> scPath.startsWith(scPrefix));
        if (!zDir.exists())
        {
            return;
        }
        try (Stream<Path> zPaths = Files.walk(zDir.toPath()))
        {
            for (Path zPath : (Iterable<Path>) zPaths.sorted(Comparator.reverseOrder())::iterator)
            {
                Files.delete(zPath);
            }
        }
        catch (IOException zEx)
        {
            s_zConsole.warn("Cannot delete task log folder " + zDir.getAbsolutePath(), zEx);
        }
    }

    /** @return the log category (default "Dispatcher"). */
    public static String getCategory()
    {
        return s_scCategory;
    }

    /** Sets the log category. */
    public static void setCategory(String scCategory)
    {
        s_scCategory = scCategory;
    }

    /** @return the main logger name; null until set. */
    public static String getMainLoggerName()
    {
        return s_scMainLoggerName;
    }

    /** Sets the main logger name. */
    public static void setMainLoggerName(String scName)
    {
        s_scMainLoggerName = scName;
    }

    /** @return the suffix of task logger names (default ""). */
    public static String getLoggerNameSuffix()
    {
        return s_scLoggerNameSuffix;
    }

    /** Sets the suffix of task logger names. */
    public static void setLoggerNameSuffix(String scSuffix)
    {
        s_scLoggerNameSuffix = scSuffix == null ? "" : scSuffix;
    }

    /** @return the suffix of task log file names (default ".log"). */
    public static String getLogFileSuffix()
    {
        return s_scLogFileSuffix;
    }

    /** Sets the suffix of task log file names. */
    public static void setLogFileSuffix(String scSuffix)
    {
        s_scLogFileSuffix = scSuffix == null ? "" : scSuffix;
    }

    private static File categoryDir(String scCategory)
    {
        File zRoot = new File(System.getProperty("dispatcherclient.home", "."), "logs");
        return new File(zRoot, scCategory == null ? "Dispatcher" : scCategory).getAbsoluteFile();
    }

    private static File taskDir(String scCategory, String scTaskId)
    {
        return new File(new File(categoryDir(scCategory), "task"), scTaskId);
    }

    /** @return the one logger of the file, creating the file when it is new. */
    private static TstkLogger forFile(File zFile)
    {
        return s_zByFile.computeIfAbsent(zFile.getAbsolutePath(), scPath -> {
            try
            {
                Files.createDirectories(zFile.getParentFile().toPath());
                zFile.createNewFile();
            }
            catch (IOException zEx)
            {
                s_zConsole.error("Cannot create log file " + scPath, zEx);
            }
            return new TstkLogger(zFile);
        });
    }
}
