/*
 * Runs the DC as separate JVMs against a prepared home and checks three login setups: a password
 * stored through the key manager, SSO that needs an application id, and two translator-mode DCs
 * sharing one home. twoTier builds the home with two requests and adds JVM options that name the
 * tcserver.sh and tcenv.sh scripts. serveAndStop then starts ServiceMode, waits for the login and
 * for both requests to complete, and stops the service. After the stop it checks that every
 * process the service had spawned has exited.
 */
package com.teamcenter.ets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** 2-tier logins (password from the key manager, SSO) through the stand-in tcserver scripts. */
public class LoginsTest
{
    /**
     * Each test assigns this through twoTier, and tearDown closes it.
     */
    private DcHome m_zHome;

    @After
    public void tearDown()
    {
        m_zHome.close();
    }

    private void twoTier(String... ascSettings) throws Exception
    {
        // The base settings come first and the caller's settings are appended after them, so the
        // SSO test's URL adds to these. The good service is prepared with DefaultTaskPrep.
        List<String> zSettings = new ArrayList<String>(Arrays.asList("Tc.URL=", "Service.Tc.ConnectDelay=0",
            "Translator.SIEMENS.good.Prepare=com.teamcenter.ets.extract.DefaultTaskPrep"));
        zSettings.addAll(Arrays.asList(ascSettings));
        m_zHome = new DcHome(zSettings.toArray(new String[0]));
        // Dataset D2 plus two good requests: RG1 on D1 and RG2 on D2, both with IR1 as secondary
        // object.
        m_zHome.add("{\"uid\":\"D2\",\"class\":\"Dataset\",\"props\":{\"object_name\":\"part2\"}}",
            request("RG1", "D1"), request("RG2", "D2"));
        // The translator-mode test expects the tcserver name files to appear in this directory.
        Files.createDirectories(m_zHome.home.resolve("cache"));
        // The path is made absolute so the child JVM finds the scripts whatever its working
        // directory is.
        Path zBin = Paths.get("../stubs/bin").toAbsolutePath().normalize();
        m_zHome.jvmOptions.addAll(Arrays.asList("-Dtc.bin=" + zBin.resolve("tcserver.sh"), "-Dtc.env=" + zBin.resolve("tcenv.sh")));
    }

    private static String request(String scUid, String scPrimary)
    {
        return "{\"uid\":\"" + scUid + "\",\"class\":\"DispatcherRequest\",\"props\":{\"providerName\":\"SIEMENS\","
            + "\"serviceName\":\"good\",\"priority\":2,\"primaryObjects\":[{\"ref\":\"" + scPrimary + "\"}],"
            + "\"secondaryObjects\":[{\"ref\":\"IR1\"}]}}";
    }

    /** Runs the requests RG1 and RG2 and stops the service; both must complete and the tcserver must be gone. */
    private void serveAndStop() throws Exception
    {
        Process zService = m_zHome.start("com.teamcenter.ets.ServiceMode");
        // The options are cleared once this process has started, so the later -stop run starts
        // without the tc.bin and tc.env options.
        m_zHome.jvmOptions.clear();
        assertTrue(m_zHome.awaitLog("Login to Teamcenter completed."));
        // The descendants are captured after the login, while they still run, so they can be
        // checked after the stop. An empty list fails the test.
        List<ProcessHandle> zTcServer = zService.toHandle().descendants().collect(Collectors.toList());
        assertFalse(zTcServer.isEmpty());
        m_zHome.awaitLeaving(Arrays.asList("INITIAL", "PREPARING", "SCHEDULED", "TRANSLATING", "LOADING"), "RG1", "RG2");
        assertEquals("COMPLETE", m_zHome.state("RG1"));
        assertEquals("COMPLETE", m_zHome.state("RG2"));
        // The service is stopped from a second process and must exit within 30 seconds, leaving no
        // captured descendant alive.
        m_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
        assertTrue(zService.waitFor(30, TimeUnit.SECONDS));
        for (ProcessHandle zProcess : zTcServer)
        {
            assertFalse(zProcess.isAlive());
        }
    }

    @Test
    public void twoTierLoginWithTheKeyManagersPassword() throws Exception
    {
        twoTier();
        Path zPasswordFile = m_zHome.home.resolve("conf/DispatcherClient.pwd");
        // First KeyManager.Key has no value, and password() must not create DispatcherClient.pwd.
        Files.write(m_zHome.home.resolve("conf/keymanager.properties"), "KeyManager.Key=\n".getBytes(StandardCharsets.UTF_8));
        m_zHome.password("secret");
        assertFalse(zPasswordFile.toFile().exists());

        Files.write(m_zHome.home.resolve("conf/keymanager.properties"), "KeyManager.Key=site key\n".getBytes(StandardCharsets.UTF_8));
        m_zHome.password("secret");
        // Once a key is set, the stored password file must start with this key-manager prefix, and
        // the service must log in with it.
        assertTrue(new String(Files.readAllBytes(zPasswordFile), StandardCharsets.UTF_8).startsWith("KMPKG1:Teamcenter.Dispatcher:"));
        serveAndStop();
    }

    /** Two 2-tier translator-mode DCs on one home: the second gets a suffixed tcserver name, and its stop removes only that. */
    @Test
    public void stoppingTheSecondTranslatorModeDcKeepsTheServerNameOfTheFirst() throws Exception
    {
        twoTier();
        m_zHome.password("secret");
        File zFirstName = m_zHome.home.resolve("cache/TC_DispatcherClient").toFile();
        File zSecondName = m_zHome.home.resolve("cache/TC_DispatcherClient1").toFile();
        int iSecondPort;
        // Port 0 makes the OS pick a free port. The socket is closed at once so the second DC can
        // bind that port.
        try (ServerSocket zSocket = new ServerSocket(0))
        {
            iSecondPort = zSocket.getLocalPort();
        }
        // Polls for up to 600 × 100 ms = 60 s for this file under cache/translator, named after
        // the second port with suffix _0. The loop does not fail by itself; the assertion after it
        // does.
        File zSecondStarted = m_zHome.home.resolve("cache/translator/" + iSecondPort + "_0").toFile();
        Process zFirst = m_zHome.start("com.teamcenter.ets.translatormode.TranslatorMode", "-translate", "start", "-port", String.valueOf(m_zHome.port));
        assertTrue(m_zHome.awaitLog("Login to Teamcenter completed."));
        Process zSecond = m_zHome.start("com.teamcenter.ets.translatormode.TranslatorMode", "-translate", "start", "-port", String.valueOf(iSecondPort));
        for (int i = 0; i < 600 && !zSecondStarted.exists(); i++)
        {
            Thread.sleep(100);
        }
        // While both run, the first DC holds TC_DispatcherClient and the second
        // TC_DispatcherClient1.
        assertTrue(zFirstName.exists() && zSecondName.exists());
        // destroy() asks for a normal termination. The second DC must remove only its own name
        // file, so the first DC's file stays.
        zSecond.destroy();
        assertTrue(zSecond.waitFor(60, TimeUnit.SECONDS));
        assertFalse(zSecondName.exists());
        assertTrue(zFirstName.exists());
        zFirst.destroy();
        assertTrue(zFirst.waitFor(60, TimeUnit.SECONDS));
    }

    @Test
    public void ssoLoginNeedsTheApplicationIdAndNoPassword() throws Exception
    {
        // The first run has an SSO URL but no SSOAppId, and must log the SSO token error. It is
        // then killed and waited for before the second start.
        twoTier("Service.Tc.SSOUrl=http://localhost:8080/sso");
        m_zHome.jvmOptions.add("-Dsso.user=dcuser");
        Process zService = m_zHome.start("com.teamcenter.ets.ServiceMode");
        assertTrue(m_zHome.awaitLog("Exception generating SSO token."));
        zService.destroyForcibly().waitFor();

        // With the application id written to DispatcherClient.config, the full run must succeed,
        // even though this test never calls password().
        Files.write(m_zHome.home.resolve("conf/DispatcherClient.config"), "Service.Tc.SSOAppId=DispatcherClient\n".getBytes(StandardCharsets.UTF_8));
        serveAndStop();
    }
}
