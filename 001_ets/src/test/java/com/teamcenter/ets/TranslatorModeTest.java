/*
 * Drives the translator-mode command line end to end. The class setup launches each command as its
 * own JVM against one shared DC home and records exit codes and sorted listings of the translator
 * cache directory in static fields; the tests only assert on those. The order matters: the DC
 * started with -port must have written its cache file before start -n runs, extract must come
 * before the translation result is written and before load, and stopall comes last so every
 * earlier snapshot still sees running DCs. Teardown repeats stopall when cache files remain, then
 * closes the home.
 */
package com.teamcenter.ets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Translator mode through TranslatorMode's own path: start -port, start -n, extract, load and stopall
 * run in that order on one DC home, each a process of its own; the results are asserted per job.
 */
public class TranslatorModeTest
{
    /**
     * Main class run in every child process; the start -n script also execs it.
     */
    private static final String MAIN = "com.teamcenter.ets.translatormode.TranslatorMode";
    /**
     * Prefix ending in '$', so appending a nested class name yields a binary name such as
     * TestPlugins$StageTaskPrep for the DC to load.
     */
    private static final String PLUGINS = "com.teamcenter.ets.TestPlugins$";
    private static DcHome s_zHome;
    /**
     * Two free ports written to DispatcherClient.config as the list that start -n launches on;
     * they never equal the home's own port.
     */
    private static int[] s_aiPorts;
    /**
     * The DC launched with -port; setup never waits on it, so the stopall test can check that it
     * exits.
     */
    private static Process s_zPortDc;
    private static File s_zCache;
    /**
     * Sorted cache listings taken after both starts and after the three extracts; equal strings
     * mean extract left the cache untouched.
     */
    private static String s_scCacheAfterStart;
    private static String s_scCacheAfterExtract;
    private static int s_iStartN;
    private static int s_iExtract;
    private static int s_iExtractDefault;
    private static int s_iExtractUnknown;
    private static int s_iLoad;
    private static int s_iStopAll;

    @BeforeClass
    public static void runTranslatorMode() throws Exception
    {
        // Key=value entries: the tmstage service gets test plug-ins for both Prepare and Load,
        // while plain names only DefaultTaskPrep as its Prepare class.
        s_zHome = new DcHome(
            "TranslatorMode.SIEMENS.tmstage.Prepare=" + PLUGINS + "StageTaskPrep",
            "TranslatorMode.SIEMENS.tmstage.Load=" + PLUGINS + "JtDatabaseOperation",
            "Translator.SIEMENS.plain.Prepare=com.teamcenter.ets.extract.DefaultTaskPrep");
        // Seeds a DirectModel dataset type whose tool TL1 takes JTPART files with extension *.jt,
        // plus requests RA (tmstage) and RB (plain), which request() gives task ids TRA and TRB.
        s_zHome.add("{\"uid\":\"DT1\",\"class\":\"DatasetType\",\"props\":{\"datasettype_name\":\"DirectModel\","
                + "\"list_of_tools\":[{\"ref\":\"TL1\"}],\"ref_names\":[\"JTPART\"],\"ref_file_extensions\":[\"*.jt\"]}}",
            "{\"uid\":\"TL1\",\"class\":\"Tool\",\"props\":{\"object_name\":\"JtViewer\",\"object_string\":\"JtViewer\"}}",
            request("RA", "tmstage"), request("RB", "plain"));
        // Draws new pairs until neither port matches the home's port, because the -port DC already
        // holds that one and start -n would collide with it.
        do
        {
            s_aiPorts = freePorts();
        }
        while (s_aiPorts[0] == s_zHome.port || s_aiPorts[1] == s_zHome.port);
        // Replaces the client config with a comma list, e.g. Port=40001,40002, so start -n has
        // exactly these two ports to use.
        Files.write(s_zHome.home.resolve("conf/DispatcherClient.config"),
            ("Port=" + s_aiPorts[0] + "," + s_aiPorts[1] + "\n").getBytes(StandardCharsets.UTF_8));
        s_zHome.password("secret");
        // Each running DC leaves a file named <port>_0 here; its presence is the readiness signal,
        // and stopall is expected to empty the directory.
        s_zCache = s_zHome.home.resolve("cache/translator").toFile();

        s_zPortDc = s_zHome.start(MAIN, "-translate", "start", "-port", String.valueOf(s_zHome.port));
        // Polls every 100 ms for at most 600 rounds, about 60 seconds; on timeout setup carries
        // on, and the port test then fails on the snapshot instead.
        for (int i = 0; i < 600 && !new File(s_zCache, s_zHome.port + "_0").exists(); i++)
        {
            Thread.sleep(100);
        }
        // Runs only after the -port DC is up, so the snapshot that follows should list all three
        // <port>_0 files.
        s_iStartN = startN();
        s_scCacheAfterStart = cacheFiles();

        s_iExtract = run("extract", "-task", "TRA");
        s_iExtractDefault = run("extract", "-task", "TRB");
        // TNONE matches no request in the store, so this run is expected to exit with 1 and stage
        // nothing.
        s_iExtractUnknown = run("extract", "-task", "TNONE");
        s_scCacheAfterExtract = cacheFiles();

        // The module's translator writes the result that the task asks for.
        Path zStaging = s_zHome.home.resolve("staging/DC/TRA");
        Files.createDirectories(zStaging.resolve("result"));
        // Copying the staged source under the expected result name is enough, since the load test
        // only checks the loaded file's name part1.jt.
        Files.copy(zStaging.resolve("part1.prt"), zStaging.resolve("result/part1.jt"));
        s_iLoad = run("load", "-task", "TRA");

        // Runs last, so every snapshot and staged file above was taken while the DCs were still
        // alive.
        s_iStopAll = run("stopall");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        // Leftover cache files mean some DC may still run, for instance when setup failed before
        // its own stopall; list() is null when the directory does not exist.
        if (s_zCache != null && s_zCache.list() != null && s_zCache.list().length > 0)
        {
            run("stopall");
        }
        if (s_zHome != null)
        {
            s_zHome.close();
        }
    }

    /**
     * Builds a TRANSLATING DispatcherRequest of priority 2 with task id T plus the uid, primary
     * D1, secondary IR1 and owner U1; request("RA", "tmstage") gives task TRA.
     */
    private static String request(String scUid, String scService)
    {
        return "{\"uid\":\"" + scUid + "\",\"class\":\"DispatcherRequest\",\"props\":{\"providerName\":\"SIEMENS\","
            + "\"serviceName\":\"" + scService + "\",\"currentState\":\"TRANSLATING\",\"priority\":2,\"taskID\":\"T" + scUid
            + "\",\"primaryObjects\":[{\"ref\":\"D1\"}],\"secondaryObjects\":[{\"ref\":\"IR1\"}],\"owning_user\":{\"ref\":\"U1\"}}}";
    }

    /**
     * Both sockets are bound at the same time, so the two ports differ; both are released on
     * return so the DCs can bind them.
     */
    private static int[] freePorts() throws IOException
    {
        try (ServerSocket zFirst = new ServerSocket(0); ServerSocket zSecond = new ServerSocket(0))
        {
            return new int[] { zFirst.getLocalPort(), zSecond.getLocalPort() };
        }
    }

    /** Runs -translate start -n 2 the way the start script does: DC_COMMAND names a script that starts one DC. */
    private static int startN() throws Exception
    {
        // The script execs the same main class with this home, store and classpath, passing its
        // own arguments on through "$@".
        Path zScript = s_zHome.home.resolve("dc.sh");
        Files.write(zScript, ("exec java -Ddispatcherclient.home=" + s_zHome.home + " -Dteamcenter.store=" + s_zHome.store
            + " -cp '" + System.getProperty("java.class.path") + "' " + MAIN + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        ProcessBuilder zBuilder = new ProcessBuilder("sh", zScript.toString(), "-translate", "start", "-n", "2")
            .redirectErrorStream(true).redirectOutput(s_zHome.home.resolve("out_n.txt").toFile());
        // The launcher appends its own arguments to this command; without it the log shows
        // "Launching null -port <port>", as the range test checks.
        zBuilder.environment().put("DC_COMMAND", "sh " + zScript + " -translate start");
        Process zProcess = zBuilder.start();
        // If the process is still alive after 120 seconds, exitValue throws
        // IllegalThreadStateException and the whole class setup fails.
        zProcess.waitFor(120, TimeUnit.SECONDS);
        return zProcess.exitValue();
    }

    private static int run(String... ascArgs) throws Exception
    {
        List<String> zArgs = new ArrayList<String>(Arrays.asList("-translate"));
        zArgs.addAll(Arrays.asList(ascArgs));
        Process zProcess = s_zHome.start(MAIN, zArgs.toArray(new String[0]));
        zProcess.waitFor(120, TimeUnit.SECONDS);
        return zProcess.exitValue();
    }

    private static String cacheFiles()
    {
        String[] ascFiles = s_zCache.list();
        // Sorting through a TreeSet makes the string comparable between snapshots; a missing
        // directory yields "[]", the same as an empty one.
        return ascFiles == null ? "[]" : new TreeSet<String>(Arrays.asList(ascFiles)).toString();
    }

    private static String read(String scPath) throws IOException
    {
        return new String(Files.readAllBytes(s_zHome.home.resolve(scPath)), StandardCharsets.UTF_8);
    }

    /**
     * Tries to bind up to 100 times, 100 ms apart, about 10 seconds in all, so a DC that is still
     * shutting down has time to release the port; each probe socket is closed at once.
     */
    private static boolean isFree(int iPort) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            try (ServerSocket zSocket = new ServerSocket(iPort))
            {
                return true;
            }
            catch (IOException zEx)
            {
                Thread.sleep(100);
            }
        }
        return false;
    }

    @Test
    public void startOnAPortLogsInAndWritesItsCacheFile() throws Exception
    {
        assertTrue(s_scCacheAfterStart, s_scCacheAfterStart.contains(s_zHome.port + "_0"));
        // The per-DC log name carries the loopback address and the port the DC was started on.
        String scLog = read("logs/Dispatcher/process/DispatcherClient_127.0.0.1_" + s_zHome.port + ".log");
        assertTrue(scLog, scLog.contains("Login to Teamcenter completed."));
    }

    @Test
    public void startNStartsADcOnEachPortOfTheList() throws Exception
    {
        // Start -n must exit 0 and leave a cache file for each listed port, besides the one of the
        // -port DC.
        assertEquals(0, s_iStartN);
        assertTrue(s_scCacheAfterStart, s_scCacheAfterStart.contains(s_aiPorts[0] + "_0"));
        assertTrue(s_scCacheAfterStart, s_scCacheAfterStart.contains(s_aiPorts[1] + "_0"));
        assertTrue(read("logs/Dispatcher/process/DispatcherClient.log").contains("Done starting all DispatcherClients."));
    }

    @Test
    public void extractStagesTheTaskWithItsPrepareClass() throws Exception
    {
        assertEquals(0, s_iExtract);
        assertTrue(s_zHome.home.resolve("staging/DC/TRA/part1.prt").toFile().isFile());
        assertTrue(read("staging/DC/TRA/TRA.xml").contains("<MapperResults type=\"visfile\" value=\"part1.jt\"/>"));
        assertTrue(read("staging/DC/TRA/Extractor_Output.prop").contains("MainFile=part1.prt"));
        assertEquals(0, s_iExtractDefault);
        assertTrue(read("staging/DC/TRB/Extractor_Output.prop").contains("MainFile=dummy.txt"));
        // The unknown task fails with exit code 1 and creates no staging directory.
        assertEquals(1, s_iExtractUnknown);
        assertFalse(s_zHome.home.resolve("staging/DC/TNONE").toFile().exists());
        assertEquals(s_scCacheAfterStart, s_scCacheAfterExtract);
    }

    @Test
    public void loadPutsTheResultsIntoTheStoreWithItsLoadClass() throws Exception
    {
        assertEquals(0, s_iLoad);
        String scDataset = null;
        // Finds the rendering relation whose primary is IR1, the request's secondary object; its
        // secondary is the dataset load created, and scDataset stays null if none exists.
        for (JsonElement zObject : s_zHome.readStore().getAsJsonArray("objects"))
        {
            JsonObject zObj = zObject.getAsJsonObject();
            if (zObj.has("type") && zObj.get("type").getAsString().equals("IMAN_Rendering"))
            {
                assertEquals("IR1", zObj.getAsJsonObject("props").getAsJsonObject("primary_object").get("ref").getAsString());
                scDataset = zObj.getAsJsonObject("props").getAsJsonObject("secondary_object").get("ref").getAsString();
            }
        }
        // The first file reference of that dataset must name the result copied into
        // staging/DC/TRA/result.
        JsonObject zFileRef = s_zHome.props(scDataset).getAsJsonArray("ref_list").get(0).getAsJsonObject();
        assertEquals("part1.jt", s_zHome.props(zFileRef.get("ref").getAsString()).get("original_file_name").getAsString());
        assertEquals("TRANSLATING", s_zHome.state("RA"));
    }

    @Test
    public void stopAllStopsEveryDcAndClearsTheCache() throws Exception
    {
        assertEquals(0, s_iStopAll);
        // After stopall the -port DC must end by itself within 30 seconds with exit code 0.
        assertTrue(s_zPortDc.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, s_zPortDc.exitValue());
        assertTrue(isFree(s_aiPorts[0]) && isFree(s_aiPorts[1]));
        assertEquals("[]", cacheFiles());
    }

    @Test
    public void startNOnARangeWhereNoDcCanBeLaunchedEnds() throws Exception
    {
        int iPort = freePorts()[0];
        // A port range written as p-(p+1), such as 40001-40002, instead of a comma list.
        DcHome zHome = new DcHome("Port=" + iPort + "-" + (iPort + 1));
        try
        {
            // No DC_COMMAND: each launch fails at once; every port of the range is tried once.
            Process zProcess = zHome.start(MAIN, "-translate", "start", "-n", "1");
            assertTrue(zProcess.waitFor(30, TimeUnit.SECONDS));
            // No DC came up, so start -n ends with exit code 1 rather than waiting.
            assertEquals(1, zProcess.exitValue());
            String scLog = new String(Files.readAllBytes(zHome.home.resolve("logs/Dispatcher/process/DispatcherClient.log")),
                StandardCharsets.UTF_8);
            // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts
            // occurrences: one launch line for the first port gives two pieces and the count 1.
            assertEquals(1, scLog.split("Launching null -port " + iPort + "\n", -1).length - 1);
        }
        finally
        {
            zHome.close();
        }
    }
}
