package com.teamcenter.ets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class ServiceModeTest
{
    private DcHome m_zHome;

    @After
    public void tearDown()
    {
        m_zHome.close();
    }

    @Test
    public void serviceLogsInAnswersPingAndStops() throws Exception
    {
        m_zHome = new DcHome();
        m_zHome.password("secret");
        Process zService = m_zHome.start("com.teamcenter.ets.ServiceMode");
        assertTrue(m_zHome.awaitLog("Started processing translation requests."));
        assertTrue(m_zHome.processLog().contains("Login to Teamcenter completed."));

        String scPing = m_zHome.run("com.teamcenter.ets.ServiceMode", "-ping");
        assertTrue(scPing, scPing.contains("Paused: false"));
        assertTrue(scPing, scPing.contains("Scheduler/Module info"));

        m_zHome.run("com.teamcenter.ets.ServiceMode", "-pause", "true");
        assertTrue(m_zHome.run("com.teamcenter.ets.ServiceMode", "-ping").contains("Paused: true"));

        m_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
        assertTrue(zService.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void wrongPasswordFailsTheLogin() throws Exception
    {
        m_zHome = new DcHome();
        m_zHome.password("wrong");
        m_zHome.start("com.teamcenter.ets.ServiceMode");
        assertTrue(m_zHome.awaitLog("Login to Teamcenter failed (dcuser, http://localhost:7001/tc)"));
        assertFalse(m_zHome.processLog().contains("Started processing translation requests."));
    }
}
