/*
 * Runs one ServiceMode process once for the whole class and checks the end state each request
 * reached, one request per configured service. runRequests registers services backed by the
 * TestPlugins preparers and loaders, seeds the requests and two datasets, stores the password,
 * starts the service, waits until the listed requests have left the in-process states, and stops
 * it. The tests only read the resulting object store, staging area and log files, so they share
 * that single run, and their order does not matter.
 */
package com.teamcenter.ets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** One service run through the DC's own Extractor, Scheduler and Loader, a request for each ending. */
public class RequestEndingsTest
{
    /**
     * These are the states a request can hold before it ends. awaitLeaving is given all of them.
     */
    private static final List<String> IN_PROCESS = Arrays.asList("INITIAL", "PREPARING", "SCHEDULED", "TRANSLATING", "LOADING", "SUPERSEDING");
    /**
     * The $ joins outer and nested class names in the binary form that class loading by name
     * expects, for example TestPlugins$StageTaskPrep.
     */
    private static final String PLUGINS = "com.teamcenter.ets.TestPlugins$";
    private static DcHome s_zHome;

    @BeforeClass
    public static void runRequests() throws Exception
    {
        // stage loads JT results and keeps logs for completed requests. tmonly is configured only
        // under TranslatorMode, nodup turns duplicate detection off, and each other service pairs
        // with one TestPlugins class.
        s_zHome = new DcHome(
            "Translator.SIEMENS.stage.Prepare=" + PLUGINS + "StageTaskPrep",
            "Translator.SIEMENS.stage.Load=" + PLUGINS + "JtDatabaseOperation",
            "Translator.SIEMENS.stage.LogsForComplete=true",
            "TranslatorMode.SIEMENS.tmonly.Prepare=" + PLUGINS + "StageTaskPrep",
            "Translator.SIEMENS.nodup.Prepare=com.teamcenter.ets.extract.DefaultTaskPrep",
            "Translator.SIEMENS.nodup.Duplicate=false",
            "Translator.SIEMENS.empty.Prepare=" + PLUGINS + "EmptyTaskPrep",
            "Translator.SIEMENS.superseded.Prepare=" + PLUGINS + "SupersededTaskPrep",
            "Translator.SIEMENS.failing.Prepare=" + PLUGINS + "FailingTaskPrep",
            "Translator.SIEMENS.missing.Prepare=" + PLUGINS + "MissingFileTaskPrep",
            "Translator.SIEMENS.badload.Prepare=" + PLUGINS + "StageTaskPrep",
            "Translator.SIEMENS.badload.Load=" + PLUGINS + "FailingDatabaseOperation",
            "Translator.SIEMENS.deleted.Prepare=" + PLUGINS + "DeletedTaskPrep",
            "Service.StopServiceOnFatalErrors=5");
        // RIP (stage on D2) and RIP2 (nodup on D1) start in TRANSLATING and hold their objects.
        // RD, a second stage request on D2, is expected to become DUPLICATE, while RN on D1 still
        // completes because nodup sets Duplicate=false. RSUP works on D3, and RQ is raised to
        // priority 3.
        s_zHome.add(request("RS", "stage", "INITIAL"), request("RT", "tmonly", "INITIAL"),
            request("RIP", "stage", "TRANSLATING").replace("D1", "D2"), request("RD", "stage", "INITIAL").replace("D1", "D2"),
            request("RIP2", "nodup", "TRANSLATING"), request("RN", "nodup", "INITIAL"),
            request("RE", "empty", "INITIAL"), request("RSUP", "superseded", "INITIAL").replace("D1", "D3"),
            request("RF", "failing", "INITIAL"), request("RM", "missing", "INITIAL"), request("RB", "badload", "INITIAL"),
            request("RQ", "deleted", "INITIAL").replace("\"priority\":2", "\"priority\":3"),
            "{\"uid\":\"D2\",\"class\":\"Dataset\",\"type\":\"UGMASTER\",\"props\":{\"object_name\":\"part2\"}}",
            "{\"uid\":\"D3\",\"class\":\"Dataset\",\"type\":\"UGMASTER\",\"props\":{\"object_name\":\"part3\"}}");
        s_zHome.password("secret");
        s_zHome.start("com.teamcenter.ets.ServiceMode");
        // R1 is waited on alongside the added requests. RIP, RIP2 and RQ are left out: the first
        // two are seeded as already translating, and the preparer deletes RQ.
        s_zHome.awaitLeaving(IN_PROCESS, "R1", "RS", "RT", "RD", "RN", "RE", "RSUP", "RF", "RM", "RB");
        s_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
    }

    /**
     * Builds a request whose task ID is "T" plus its uid, with D1 as primary and IR1 as secondary.
     * Callers retarget it with String.replace; for example, request("RD", ...).replace("D1", "D2")
     * refers to D2.
     */
    private static String request(String scUid, String scService, String scState)
    {
        return "{\"uid\":\"" + scUid + "\",\"class\":\"DispatcherRequest\",\"props\":{\"providerName\":\"SIEMENS\","
            + "\"serviceName\":\"" + scService + "\",\"currentState\":\"" + scState + "\",\"priority\":2,"
            + "\"taskID\":\"T" + scUid + "\",\"primaryObjects\":[{\"ref\":\"D1\"}],\"secondaryObjects\":[{\"ref\":\"IR1\"}]}}";
    }

    @AfterClass
    public static void tearDown()
    {
        s_zHome.close();
    }


    @Test
    public void translatedRequestIsLoadedAndCompletes() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RS"));
        // The staging directory is named after the task ID, here TRS.
        assertTrue(new File(s_zHome.home.toFile(), "staging/DC/TRS/result/part1.jt").isFile());
        JsonObject zRelation = null;
        String scResultUid = null;
        // Scans for the IMAN_Rendering relation, and the last match wins. If there is none,
        // zRelation stays null and the test fails at the next assertion.
        for (JsonElement zObject : s_zHome.readStore().getAsJsonArray("objects"))
        {
            JsonObject zObj = zObject.getAsJsonObject();
            if (zObj.has("type") && zObj.get("type").getAsString().equals("IMAN_Rendering"))
            {
                zRelation = zObj.getAsJsonObject("props");
                scResultUid = zRelation.getAsJsonObject("secondary_object").get("ref").getAsString();
            }
        }
        assertEquals("IR1", zRelation.getAsJsonObject("primary_object").get("ref").getAsString());
        // The relation's secondary object is the result dataset, and its first ref_list entry is
        // the imported file.
        JsonObject zResult = s_zHome.props(scResultUid);
        assertEquals("part1", zResult.get("object_name").getAsString());
        assertEquals("JTPART", zResult.getAsJsonArray("ref_names").get(0).getAsString());
        String scFile = zResult.getAsJsonArray("ref_list").get(0).getAsJsonObject().get("ref").getAsString();
        assertEquals("part1.jt", s_zHome.props(scFile).get("original_file_name").getAsString());
        // LogsForComplete=true makes the completed request carry the log file as its first data
        // file key.
        assertEquals("LOG_FILE0", s_zHome.props("RS").getAsJsonArray("dataFilesKeys").get(0).getAsString());
        // Reads the first History_ file that listFiles returns from the process log directory.
        String scHistory = new String(Files.readAllBytes(s_zHome.home.resolve("logs/Dispatcher/process").toFile()
            .listFiles((d, n) -> n.startsWith("History_"))[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(scHistory, scHistory.contains(" - TRS,COMPLETE,SIEMENS,stage,"));
    }

    @Test
    public void translatorModeOnlyServiceRunsThroughDefaultTaskPrep() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RT"));
        // tmonly is prepared by DefaultTaskPrep, which leaves dummy.txt in the task's staging
        // directory.
        assertTrue(new File(s_zHome.home.toFile(), "staging/DC/TRT/dummy.txt").isFile());
    }

    @Test
    public void secondRequestForObjectsInProcessIsDuplicateUnlessTurnedOff() throws Exception
    {
        // RD on D2 collides with RIP. RN on D1 collides with RIP2 but is let through.
        assertEquals("DUPLICATE", s_zHome.state("RD"));
        assertEquals("COMPLETE", s_zHome.state("RN"));
    }

    @Test
    public void emptyTaskEndsNoTrans() throws Exception
    {
        assertEquals("NO_TRANS", s_zHome.state("RE"));
    }

    @Test
    public void supersededRequestCreatesItsSuccessor() throws Exception
    {
        assertEquals("SUPERSEDED", s_zHome.state("RSUP"));
        // A successor is any object with serviceName empty and D3 as first primary. RE also has
        // serviceName empty, but its primary is D1, so it does not match.
        boolean qSuccessor = false;
        for (JsonElement zObject : s_zHome.readStore().getAsJsonArray("objects"))
        {
            JsonObject zProps = zObject.getAsJsonObject().getAsJsonObject("props");
            qSuccessor |= zProps.has("serviceName") && zProps.get("serviceName").getAsString().equals("empty")
                && zProps.getAsJsonArray("primaryObjects").get(0).getAsJsonObject().get("ref").getAsString().equals("D3");
        }
        assertTrue(qSuccessor);
    }

    @Test
    public void failuresEndTerminalWithTheErrorInTheTaskLog() throws Exception
    {
        // R1 uses service basic, which has no Prepare setting here, and its task log names the
        // missing preparer.
        assertEquals("TERMINAL", s_zHome.state("R1"));
        assertTrue(s_zHome.taskLog(s_zHome.props("R1").get("taskID").getAsString()).contains("No task preparer class found for provider and service SIEMENS basic"));
        assertEquals("TERMINAL", s_zHome.state("RF"));
        assertTrue(s_zHome.taskLog("TRF").contains("test preparer failed"));
        assertEquals("TERMINAL", s_zHome.state("RM"));
        assertTrue(s_zHome.taskLog("TRM").contains("missing.prt"));
        assertEquals("TERMINAL", s_zHome.state("RB"));
        assertTrue(s_zHome.taskLog("TRB").contains("test loader failed"));
    }

    @Test
    public void requestWhoseStateCannotBeUpdatedGoesToFailedTaskIdsWithStopServiceOnFatalErrors() throws Exception
    {
        // RQ's request is deleted during preparation, so its task ID TRQ must be the file's only
        // line.
        assertEquals(Arrays.asList("TRQ"), Files.readAllLines(s_zHome.home.resolve("errors/FailedTaskIds.txt")));
        assertTrue(s_zHome.processLog().contains("Failed task id TRQ has been added to"));
    }
}
