package com.teamcenter.ets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Translator mode through TranslatorMode's own path.
 */
public class TranslatorModeTest
{
    private static final String MAIN = "com.teamcenter.ets.translatormode.TranslatorMode";

    private static int[] freePorts() throws IOException
    {
        try (ServerSocket zFirst = new ServerSocket(0); ServerSocket zSecond = new ServerSocket(0))
        {
            return new int[] { zFirst.getLocalPort(), zSecond.getLocalPort() };
        }
    }

    @Test
    public void startNOnARangeWhereNoDcCanBeLaunchedEnds() throws Exception
    {
        int iPort = freePorts()[0];
        DcHome zHome = new DcHome("Port=" + iPort + "-" + (iPort + 1));
        try
        {
            // No DC_COMMAND: each launch fails at once; every port of the range is tried once.
            Process zProcess = zHome.start(MAIN, "-translate", "start", "-n", "1");
            assertTrue(zProcess.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, zProcess.exitValue());
            String scLog = new String(Files.readAllBytes(zHome.home.resolve("logs/Dispatcher/process/DispatcherClient.log")),
                StandardCharsets.UTF_8);
            assertEquals(1, scLog.split("Launching null -port " + iPort + "\n", -1).length - 1);
        }
        finally
        {
            zHome.close();
        }
    }
}
