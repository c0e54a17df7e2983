/*
 * Starts one Dispatcher Client service on a fresh DcHome, with a store seeded with requests made
 * to pass or fail each filter, age under cleanup, or sit in states the state timer rewrites.
 * runService does the whole run before any test: it starts ServiceMode, waits for the timer log
 * lines, then stops the service with a second process. Each test only reads what that run left
 * behind: the store, the staging and log folders, the mails caught by GreenMail, or
 * ParseHistoryLog output. The static home and mail server are shared by all tests and freed in
 * tearDown.
 */
package com.teamcenter.ets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One service run with mail, filters, the cleanup and state timers and a start-up class; then the
 * history statistics of that run. The timers run once a minute, so the run takes a little over one.
 */
public class HousekeepingTest
{
    /**
     * Last-modified value for requests that cleanup is expected to delete (RCO, RTO); requests
     * without it are expected to stay.
     */
    private static final String OLD = "{\"date\":\"2026-01-01T00:00:00Z\"}";
    private static DcHome s_zHome;
    private static GreenMail s_zMail;

    /** A site's start-up class: marks that it ran. */
    public static class MarkerInit extends ServiceInit
    {
        /** Writes the file init-marker.txt into the DC home. */
        @Override
        public void init()
        {
            try
            {
                Files.write(new File(System.getProperty("dispatcherclient.home"), "init-marker.txt").toPath(),
                    "ran\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            catch (Exception zEx)
            {
                // init() declares no checked exception, so a failed write is rethrown unchecked.
                throw new IllegalStateException(zEx);
            }
        }
    }

    @BeforeClass
    public static void runService() throws Exception
    {
        // A dynamic port avoids clashes; the chosen port goes into Service.Email.SMTPServerName
        // below.
        s_zMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        s_zMail.start();
        String scFilter = "com.teamcenter.ets.request.";
        // Translator bad points at a class that does not exist, so RB1 is expected to end TERMINAL
        // and send the error mails. NOCLASS is listed in Service.Filters without a Filter.NOCLASS
        // entry. DeleteLogs=false for unsuccessful requests is why TRTO's task log must survive
        // cleanup.
        s_zHome = new DcHome("Translator.SIEMENS.good.Prepare=com.teamcenter.ets.extract.DefaultTaskPrep",
            "Translator.SIEMENS.bad.Prepare=no.such.Class", "Service.InitClass=" + MarkerInit.class.getName(),
            "Service.Email.SMTPServerName=localhost:" + s_zMail.getSmtp().getPort(),
            "Service.Email.AdminEmailId=admin1@test,admin2@test", "Service.Email.SendUserEmailOnError=1",
            "Service.Email.EmailSubjectPrefix=DC:",
            "Service.Filters=TF,PF,OU,TA,LS,NOCLASS", "Filter.TF=" + scFilter + "TranslatorFilter",
            "Service.TF.Provider=SIEMENS,SIEMENS", "Service.TF.Translator=good,bad",
            "Filter.PF=" + scFilter + "PriorityFilter", "Service.PF.Priority=2",
            "Filter.OU=" + scFilter + "OwningUserFilter", "Service.OU.OwningUser=Dispatcher Client",
            "Filter.TA=" + scFilter + "TranslationArgsFilter", "Service.TA.TranslationArgs=mode=fast;;level=2",
            "Filter.LS=" + scFilter + "LocallyOwnedSiteFilter",
            "Service.RequestCleanup.Successful.Interval=1", "Service.RequestCleanup.Successful.Threshold=10",
            "Service.RequestCleanup.UnSuccessful.Interval=1", "Service.RequestCleanup.UnSuccessful.Threshold=10",
            "Service.RequestCleanup.UnSuccessful.DeleteLogs=false", "Service.RequestStatesTask.Interval=1");
        // Each RX request fails exactly one filter: RXT by service name, RXP by priority 1, RXO by
        // owner U2, RXA by argument slow, RXS by its primary D5 being owned by remote site S1. RCR
        // is old but carries an interval and a later end time, and the cleanup test expects it
        // kept. RSC and RSD use odd-cased states that the state timer is expected to rewrite. D1
        // and IR1 are not added here, so they come from the copied example store.
        s_zHome.add("{\"uid\":\"U2\",\"class\":\"User\",\"props\":{\"user_id\":\"other\",\"user_name\":\"Other User\"}}",
            "{\"uid\":\"S1\",\"class\":\"POM_imc\",\"props\":{\"name\":\"remote site\"}}",
            "{\"uid\":\"D2\",\"class\":\"Dataset\",\"props\":{\"object_name\":\"part2\"}}",
            "{\"uid\":\"D3\",\"class\":\"Dataset\",\"props\":{\"object_name\":\"part3\"}}",
            "{\"uid\":\"D4\",\"class\":\"Dataset\",\"props\":{\"object_name\":\"part4\"}}",
            "{\"uid\":\"D5\",\"class\":\"Dataset\",\"props\":{\"object_name\":\"part5\",\"owning_site\":{\"ref\":\"S1\"}}}",
            request("RG1", "good", "INITIAL", "D1", ""), request("RG2", "good", "INITIAL", "D2", ""),
            request("RB1", "bad", "INITIAL", "D3", ""), request("RXT", "other", "INITIAL", "D4", ""),
            request("RXP", "good", "INITIAL", "D4", "").replace("\"priority\":2", "\"priority\":1"),
            request("RXO", "good", "INITIAL", "D4", ",\"owning_user\":{\"ref\":\"U2\"}"),
            request("RXA", "good", "INITIAL", "D4", "").replace("\"fast\"", "\"slow\""),
            request("RXS", "good", "INITIAL", "D5", ""),
            request("RCO", "good", "COMPLETE", "D1", ",\"last_mod_date\":" + OLD),
            request("RCN", "good", "COMPLETE", "D1", ""),
            request("RCR", "good", "COMPLETE", "D1", ",\"last_mod_date\":" + OLD
                + ",\"interval\":5,\"endTime\":{\"date\":\"2099-01-01T00:00:00Z\"}"),
            request("RTO", "bad", "TERMINAL", "D1", ",\"last_mod_date\":" + OLD),
            request("RTN", "bad", "TERMINAL", "D1", ""),
            request("RSC", "good", "CANCELLEd", "D1", ""), request("RSD", "good", "DELETe", "D1", ""));
        // Staging and task log folders for the requests whose cleanup is checked; the one-byte log
        // gives each folder a file.
        for (String scTaskId : Arrays.asList("TRCO", "TRTO", "TRCN"))
        {
            Files.createDirectories(s_zHome.home.resolve("staging/DC/" + scTaskId));
            Files.createDirectories(s_zHome.home.resolve("logs/Dispatcher/task/" + scTaskId));
            Files.write(s_zHome.home.resolve("logs/Dispatcher/task/" + scTaskId + "/" + scTaskId + "_dc.log"), new byte[1]);
        }
        s_zHome.password("secret");
        // start, not run, so the service keeps polling while this method waits on its log.
        s_zHome.start("com.teamcenter.ets.ServiceMode");
        for (String scText : Arrays.asList("Deleting request in state TERMINAL", "Request state updated: TRSC CANCELLED",
            "Request state updated: TRSD DELETE"))
        {
            // Each awaitLog polls up to 600 times at 100 ms, about one minute, and is tried up to
            // three times per text.
            for (int i = 0; i < 3 && !s_zHome.awaitLog(scText); i++)
            {
                // the timers fire one minute after the start
            }
        }
        // Stopping through a separate -stop process lets the service finish its store and history
        // writes before the tests read them.
        s_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
    }

    /**
     * The task id is T plus the uid, so RB1 runs as TRB1. Priority 2 and the arguments mode=fast
     * and level=2 match the PF and TA filters; scMore is spliced into props and must start with a
     * comma. The replace calls in runService edit this text to make requests that fail a filter.
     */
    private static String request(String scUid, String scService, String scState, String scPrimary, String scMore)
    {
        return "{\"uid\":\"" + scUid + "\",\"class\":\"DispatcherRequest\",\"props\":{\"providerName\":\"SIEMENS\","
            + "\"serviceName\":\"" + scService + "\",\"currentState\":\"" + scState + "\",\"priority\":2,"
            + "\"taskID\":\"T" + scUid + "\",\"primaryObjects\":[{\"ref\":\"" + scPrimary + "\"}],"
            + "\"secondaryObjects\":[{\"ref\":\"IR1\"}],\"argumentKeys\":[\"mode\",\"level\"],"
            + "\"argumentData\":[\"fast\",\"2\"]" + scMore + "}}";
    }

    @AfterClass
    public static void tearDown()
    {
        s_zHome.close();
        s_zMail.stop();
    }

    @Test
    public void historyStatisticsCountTheServiceRunPerStateProviderAndService() throws Exception
    {
        Path zHistory = s_zHome.home.resolve("logs/Dispatcher/process").toFile()
            .listFiles((d, n) -> n.startsWith("History_"))[0].toPath();
        String scMain = "com.teamcenter.ets.util.history.ParseHistoryLog";
        String scOut = s_zHome.run(scMain, "-history", "-f", zHistory.toString());
        // Per provider_service row: good has 2 COMPLETE (RG1, RG2) and bad 1 TERMINAL (RB1), 3 in
        // all.
        assertTrue(scOut, scOut.matches("(?s).*\n *SIEMENS_bad, +0 +, +1 *\n *SIEMENS_good, +2 +, +0 *\n.*"));
        assertTrue(scOut, scOut.contains(", COMPLETE, TERMINAL") && scOut.contains("\nTotal, 3"));
        // Only the two COMPLETE requests are counted, with their Prepare timing.
        scOut = s_zHome.run(scMain, "-history", "-state", "COMPLETE", "-time", "-f", zHistory.toString());
        assertTrue(scOut, scOut.contains("SIEMENS_good, Prepare, ") && scOut.contains("\nTotal, 2"));

        // a blank and a cut line (a hand-edited or still growing log) are skipped like other bad lines
        Files.write(zHistory, "\n2026-12\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // After the blank and cut lines are appended, the total is still 3.
        scOut = s_zHome.run(scMain, "-history", "-f", zHistory.toString());
        assertTrue(scOut, scOut.contains("\nTotal, 3"));
    }

    @Test
    public void historyThroughputCountsOnlyTheTranslationsItShows() throws Exception
    {
        Path zHistory = s_zHome.home.resolve("History_hand.log");
        Files.write(zHistory, Arrays.asList("# a comment line",
            "2026-12-10 10:00:00,000 INFO - 2026-12-10 10:00:00 - TA,COMPLETE,SIEMENS,good,2",
            "2026-12-10 10:10:00,000 INFO - 2026-12-10 10:10:00 - TB,COMPLETE,SIEMENS,bad,2",
            "2026-12-10 10:20:00,000 INFO - 2026-12-10 10:20:00 - TC,COMPLETE,SIEMENS,good,2",
            "2026-12-10 11:30:00,000 INFO - 2026-12-10 11:30:00 - TD,COMPLETE,SIEMENS,good,2"));
        String scOut = s_zHome.run("com.teamcenter.ets.util.history.ParseHistoryLog", "-history", "-tp", "-s", "good",
            "-f", zHistory.toString());
        // Service good keeps TA, TC and TD; TB is left out. The 11:00 row holds the 2 translations
        // at 10:00 and 10:20, and TD at 11:30 brings the total to 3.
        assertTrue(scOut, scOut.contains("\n2026-12-10 11:00:00, 2\n") && scOut.contains("\nTotal, 3"));
    }

    @Test
    public void terminalRequestMailsEachAdminAndTheOwner() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("RB1"));
        // Three mails: one to the owner and one per admin address.
        assertTrue(s_zMail.waitForIncomingEmail(10000, 3));
        List<String> zTo = new ArrayList<String>();
        for (MimeMessage zMessage : s_zMail.getReceivedMessages())
        {
            zTo.add(zMessage.getAllRecipients()[0].toString());
            // Subject is the prefix DC:, the process name ending in the service port, then the
            // task id.
            assertTrue(zMessage.getSubject(), zMessage.getSubject().matches("DC:DispatcherClient_.*_" + s_zHome.port + ":TRB1"));
            assertEquals("admin1@test", zMessage.getFrom()[0].toString());
            String scBody = (String) zMessage.getContent();
            assertTrue(scBody, scBody.contains("Task id: TRB1") && scBody.contains("Translator: bad")
                && scBody.contains("Primary object: part3") && scBody.contains("User email: dcuser@localhost"));
        }
        // The owner's mail comes first, then the admins in their configured order.
        assertEquals(Arrays.asList("dcuser@localhost", "admin1@test", "admin2@test"), zTo);
    }

    @Test
    public void filtersKeepOutTheRequestsTheyShouldAndLetTheRestThrough() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RG1"));
        assertEquals("COMPLETE", s_zHome.state("RG2"));
        for (String scUid : Arrays.asList("R1", "RXT", "RXP", "RXO", "RXA", "RXS"))
        {
            assertEquals(scUid, "INITIAL", s_zHome.state(scUid));
        }
    }

    @Test
    public void cleanupDeletesOldFinishedRequestsAndTheirLogsWhenAsked() throws Exception
    {
        // RCO and RTO are old and finished, so cleanup removed them; RCN and RTN are new, RCR
        // repeats and RG1 finished during the run.
        assertNull(s_zHome.props("RCO"));
        assertNull(s_zHome.props("RTO"));
        for (String scUid : Arrays.asList("RCN", "RCR", "RTN", "RG1"))
        {
            assertTrue(scUid, s_zHome.props(scUid) != null);
        }
        assertFalse(s_zHome.home.resolve("staging/DC/TRCO").toFile().exists());
        assertFalse(s_zHome.home.resolve("staging/DC/TRTO").toFile().exists());
        assertTrue(s_zHome.home.resolve("staging/DC/TRCN").toFile().exists());
        assertFalse(s_zHome.home.resolve("logs/Dispatcher/task/TRCO").toFile().exists());
        // TRCO's task log is gone, but TRTO's stays because the unsuccessful cleanup keeps logs.
        assertTrue(s_zHome.home.resolve("logs/Dispatcher/task/TRTO/TRTO_dc.log").toFile().exists());
    }

    @Test
    public void stateTimerMovesRequestsToTheirOutStates() throws Exception
    {
        // The state timer rewrote the odd-cased states to CANCELLED and DELETE.
        assertEquals("CANCELLED", s_zHome.state("RSC"));
        assertEquals("DELETE", s_zHome.state("RSD"));
        assertTrue(s_zHome.processLog().contains("Request state updated: TRSC CANCELLED"));
    }

    @Test
    public void startUpClassRunsAtStart() throws Exception
    {
        assertTrue(s_zHome.home.resolve("init-marker.txt").toFile().isFile());
    }
}
