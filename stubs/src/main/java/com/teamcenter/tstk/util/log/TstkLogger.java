// Replacement of the TSTK logger implementation: writes lines to a file, or to the console.
package com.teamcenter.tstk.util.log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

/**
 * One logger per file (or the console when the file is null). Each line is
 * {@code yyyy-MM-dd HH:mm:ss,SSS LEVEL - message}; the file is opened in append mode for
 * every line, so the logger stays usable for ever and needs no closing.
 */
final class TstkLogger implements IProcessLogger
{
    /** Levels, finest first. */
    enum Level { TRACE, DEBUGHIGH, DEBUG, INFO, WARN, ERROR, FATAL }

    private static final DateTimeFormatter s_zDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

    private static volatile Level s_zThreshold = Level.INFO;

    private final File m_zFile;

    TstkLogger(File zFile)
    {
        m_zFile = zFile;
    }

    static void setThreshold(Level zLevel)
    {
        s_zThreshold = zLevel;
    }

    @Override
    public void trace(String scMsg, int iLevel)
    {
        log(Level.TRACE, scMsg, null);
    }

    @Override
    public void debugHigh(String scMsg)
    {
        log(Level.DEBUGHIGH, scMsg, null);
    }

    @Override
    public void debug(String scMsg)
    {
        log(Level.DEBUG, scMsg, null);
    }

    @Override
    public void info(String scMsg)
    {
        log(Level.INFO, scMsg, null);
    }

    @Override
    public void warn(String scMsg)
    {
        log(Level.WARN, scMsg, null);
    }

    @Override
    public void warn(String scMsg, Throwable zEx)
    {
        log(Level.WARN, scMsg, zEx);
    }

    @Override
    public void error(String scMsg)
    {
        log(Level.ERROR, scMsg, null);
    }

    @Override
    public void error(String scMsg, Throwable zEx)
    {
        log(Level.ERROR, scMsg, zEx);
    }

    @Override
    public void fatal(String scMsg)
    {
        log(Level.FATAL, scMsg, null);
    }

    @Override
    public boolean isDebugEnabled()
    {
        return isEnabled(Level.DEBUG);
    }

    @Override
    public boolean isDebugHighEnabled()
    {
        return isEnabled(Level.DEBUGHIGH);
    }

    @Override
    public List<String> getLogLocation()
    {
        return m_zFile == null ? Collections.emptyList()
                               : Collections.singletonList(m_zFile.getAbsolutePath());
    }

    @Override
    public void putAuxiliaryFile(File zFile)
    {
        if (m_zFile == null)
        {
            info("Auxiliary file kept at " + zFile.getAbsolutePath() + " (console logger has no log folder).");
            return;
        }
        File zTarget = new File(m_zFile.getParentFile(), zFile.getName());
        try
        {
            Files.createDirectories(zTarget.getParentFile().toPath());
            Files.copy(zFile.toPath(), zTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
            debug("Auxiliary file " + zFile.getAbsolutePath() + " copied to " + zTarget.getAbsolutePath());
        }
        catch (IOException zEx)
        {
            error("Cannot copy auxiliary file " + zFile.getAbsolutePath() + " to " + zTarget.getAbsolutePath(), zEx);
        }
    }

    private static boolean isEnabled(Level zLevel)
    {
        return zLevel.compareTo(s_zThreshold) >= 0;
    }

    private void log(Level zLevel, String scMsg, Throwable zEx)
    {
        if (!isEnabled(zLevel))
        {
            return;
        }
        StringWriter zText = new StringWriter();
        PrintWriter zOut = new PrintWriter(zText);
        zOut.printf("%s %-5s - %s%n", LocalDateTime.now().format(s_zDateFormat), zLevel, scMsg);
        if (zEx != null)
        {
            zEx.printStackTrace(zOut);
        }
        zOut.flush();
        write(zText.toString());
    }

    private synchronized void write(String scText)
    {
        if (m_zFile == null)
        {
            System.out.print(scText);
            return;
        }
        try
        {
            File zDir = m_zFile.getParentFile();
            if (zDir != null && !zDir.isDirectory())
            {
                Files.createDirectories(zDir.toPath());
            }
            Files.writeString(m_zFile.toPath(), scText, StandardCharsets.UTF_8,
                              StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException zEx)
        {
            System.err.print("Cannot write log file " + m_zFile + ": " + zEx.getMessage() + "\n" + scText);
        }
    }
}
