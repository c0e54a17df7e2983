/*
 * Drives ServiceMode as a separate JVM in four scenarios: a healthy run that answers -ping, -pause
 * and JMX queries; a failed login; resubmission of the task IDs saved in
 * cache/DC/ProcessingTasks.txt; and saving an in-process task at stop. Each test builds its own
 * DcHome, stores a password and starts the service. It then waits on log lines or request states,
 * and most tests stop the service with -stop sent from another process. tearDown closes whichever
 * home the test created.
 */
package com.teamcenter.ets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class ServiceModeTest
{
    private DcHome m_zHome;

    @After
    public void tearDown()
    {
        m_zHome.close();
    }

    @Test
    public void serviceLogsInAndAnswersPingPauseAndJmx() throws Exception
    {
        m_zHome = new DcHome("DispatcherClient.DataRefreshInterval=0");
        // JMX listens one port above the DC port, without authentication or SSL. These options
        // apply only to this start, since the list is cleared right after.
        int iJmxPort = m_zHome.port + 1;
        m_zHome.password("secret");
        m_zHome.jvmOptions.addAll(Arrays.asList("-Dcom.sun.management.jmxremote.port=" + iJmxPort,
            "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false"));
        Process zService = m_zHome.start("com.teamcenter.ets.ServiceMode");
        m_zHome.jvmOptions.clear();
        assertTrue(m_zHome.awaitLog("Started processing translation requests."));
        assertTrue(m_zHome.processLog().contains("Login to Teamcenter completed."));
        // R1 is the only request, so once it ends TERMINAL the ping's state table shows TERMINAL
        // with count 1 and 100.00%.
        m_zHome.awaitLeaving(Arrays.asList("INITIAL", "PREPARING"), "R1");

        String scPing = m_zHome.run("com.teamcenter.ets.ServiceMode", "-ping");
        assertTrue(scPing, scPing.contains("Number of Extraction: 0 Loading: 0 Paused: false"));
        assertTrue(scPing, scPing.contains("TERMINAL, 1, 100.00%"));
        assertTrue(scPing, scPing.contains("Scheduler/Module info"));

        // The paused flag must appear both in the next -ping and as the IsPaused JMX attribute
        // below.
        m_zHome.run("com.teamcenter.ets.ServiceMode", "-pause", "true");
        assertTrue(m_zHome.run("com.teamcenter.ets.ServiceMode", "-ping").contains("Paused: true"));

        try (JMXConnector zJmx = JMXConnectorFactory.connect(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + iJmxPort + "/jmxrmi")))
        {
            MBeanServerConnection zBeans = zJmx.getMBeanServerConnection();
            ObjectName zName = new ObjectName("DispatcherClient:type=DispatcherClientInfo");
            assertEquals(Boolean.TRUE, zBeans.getAttribute(zName, "IsPaused"));
            // The attribute comes back as an Integer, and the 0 is boxed to Integer so equals
            // compares values.
            assertEquals(0, zBeans.getAttribute(zName, "NumOfExtraction"));
            assertTrue(zBeans.getAttribute(zName, "SchedulerInfo") instanceof CompositeData);
        }

        m_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
        assertTrue(zService.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void wrongPasswordFailsTheLogin() throws Exception
    {
        m_zHome = new DcHome();
        // With the wrong password the service exits by itself within 30 seconds, with code 1. The
        // log names the user and URL, and processing never starts.
        m_zHome.password("wrong");
        Process zService = m_zHome.start("com.teamcenter.ets.ServiceMode");
        assertTrue(zService.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, zService.exitValue());
        assertTrue(m_zHome.processLog().contains("Login to Teamcenter failed (dcuser, http://localhost:7001/tc)"));
        assertFalse(m_zHome.processLog().contains("Started processing translation requests."));
    }

    @Test
    public void pendingTaskThatIsGoneDoesNotKeepTheNextFromBeingResubmitted() throws Exception
    {
        m_zHome = new DcHome();
        m_zHome.add("{\"uid\":\"RP\",\"class\":\"DispatcherRequest\",\"props\":{\"providerName\":\"SIEMENS\","
            + "\"serviceName\":\"basic\",\"currentState\":\"PREPARING\",\"priority\":2,\"taskID\":\"TRP\","
            + "\"primaryObjects\":[{\"ref\":\"D1\"}],\"secondaryObjects\":[{\"ref\":\"IR1\"}]}}");
        Files.createDirectories(m_zHome.home.resolve("cache/DC"));
        // The saved list has TGONE, which matches no request, ahead of TRP. The test checks that
        // TRP is still resubmitted and ends TERMINAL through the basic service.
        Files.write(m_zHome.home.resolve("cache/DC/ProcessingTasks.txt"), Arrays.asList("TGONE", "TRP"));
        m_zHome.password("secret");
        Process zService = m_zHome.start("com.teamcenter.ets.ServiceMode");
        m_zHome.awaitLeaving(Arrays.asList("INITIAL", "PREPARING"), "RP");
        assertEquals("TERMINAL", m_zHome.state("RP"));
        m_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
        assertTrue(zService.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void requestInProcessAtStopIsResubmittedAtTheNextStart() throws Exception
    {
        // SlowTaskPrep sleeps 4 seconds before returning an empty task, so R1 is still PREPARING
        // when -stop is sent.
        m_zHome = new DcHome("Translator.SIEMENS.basic.Prepare=com.teamcenter.ets.TestPlugins$SlowTaskPrep");
        m_zHome.password("secret");
        Process zService = m_zHome.start("com.teamcenter.ets.ServiceMode");
        m_zHome.awaitLeaving(Arrays.asList("INITIAL"), "R1");
        assertEquals("PREPARING", m_zHome.state("R1"));
        m_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
        assertTrue(zService.waitFor(30, TimeUnit.SECONDS));
        File zSaved = m_zHome.home.resolve("cache/DC/ProcessingTasks.txt").toFile();
        // The stop must have saved R1's task ID to ProcessingTasks.txt.
        assertTrue(new String(Files.readAllBytes(zSaved.toPath())).contains(m_zHome.props("R1").get("taskID").getAsString()));

        // On the next start R1 is resubmitted, ends NO_TRANS because its task is empty, and the
        // saved file is removed.
        m_zHome.start("com.teamcenter.ets.ServiceMode");
        m_zHome.awaitLeaving(Arrays.asList("INITIAL", "PREPARING"), "R1");
        assertEquals("NO_TRANS", m_zHome.state("R1"));
        assertFalse(zSaved.exists());
    }
}
