package com.teamcenter.ets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A Dispatcher Client home for tests: conf/ with the given settings, a copy of the example store and
 * its volume, and DC processes started on it the way bin/runDispatcherClient.sh starts them.
 */
public class DcHome
{
    public final Path home;
    public final Path store;
    public final int port;
    /** JVM options of the processes started next. */
    public final List<String> jvmOptions = new ArrayList<String>();
    private final List<Process> processes = new ArrayList<Process>();

    public DcHome(String... settings) throws IOException
    {
        // Each instance gets its own temporary home. close() ends the processes but leaves the
        // folder in place.
        home = Files.createTempDirectory("dchome");
        // The OS picks a free ephemeral port, so several homes can run side by side.
        port = freePort();
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("tc/volume"));
        // The paths are relative to the working directory, so the tests must run from the module
        // folder. A missing folder makes listFiles return null.
        for (File zFile : new File("../stubs/example/volume").listFiles())
        {
            Files.copy(zFile.toPath(), home.resolve("tc/volume/" + zFile.getName()));
        }
        store = home.resolve("tc/store.json");
        Files.copy(Paths.get("../stubs/example/store.json"), store);
        // Caller settings are written after these defaults. The test sets Service.Filters again
        // this way.
        List<String> zLines = new ArrayList<String>(Arrays.asList("Port=" + port, "import=",
            "Staging.Dir=" + home.resolve("staging"), "Service.Filters=", "Service.PollingInterval=1",
            "Tc.URL=http://localhost:7001/tc", "Service.Tc.User=dcuser"));
        zLines.addAll(Arrays.asList(settings));
        Files.write(home.resolve("conf/Service.properties"), zLines);
        // This creates an empty config file, so the file exists.
        Files.write(home.resolve("conf/DispatcherClient.config"), new byte[0]);
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket zSocket = new ServerSocket(0))
        {
            return zSocket.getLocalPort();
        }
    }

    /** Starts a DC process with the test class path; its output goes to a file in the home. */
    public Process start(String scMainClass, String... ascArgs) throws IOException
    {
        // The child process finds the home and the store through these system properties.
        List<String> zCmd = new ArrayList<String>(Arrays.asList("java", "-Ddispatcherclient.home=" + home,
            "-Dteamcenter.store=" + store));
        zCmd.addAll(jvmOptions);
        // The child reuses the test JVM's class path, so test classes such as MarkerInit can be
        // loaded.
        zCmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), scMainClass));
        zCmd.addAll(Arrays.asList(ascArgs));
        // Each process writes to out_<n>.txt, where n is its start index. run reads the file back
        // by that index.
        Process zProcess = new ProcessBuilder(zCmd).redirectErrorStream(true)
            .redirectOutput(home.resolve("out_" + processes.size() + ".txt").toFile()).start();
        processes.add(zProcess);
        return zProcess;
    }

    /** Runs a DC command to its end and returns its output. */
    public String run(String scMainClass, String... ascArgs) throws Exception
    {
        Process zProcess = start(scMainClass, ascArgs);
        // After 60 s, waitFor returns without ending the process. The output read below is
        // whatever exists by then.
        zProcess.waitFor(60, TimeUnit.SECONDS);
        // size()-1 is the process just started, so run must not be called from two threads at
        // once.
        return new String(Files.readAllBytes(home.resolve("out_" + (processes.size() - 1) + ".txt")), StandardCharsets.UTF_8);
    }

    /** Adds objects, each given as JSON in the store's shape, to the store. */
    public void add(String... ascObjects) throws IOException
    {
        JsonObject zStore = readStore();
        for (String scObject : ascObjects)
        {
            // Objects are appended without a uid check. With duplicates, props returns the first.
            zStore.getAsJsonArray("objects").add(JsonParser.parseString(scObject));
        }
        Files.write(store, zStore.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The store as it is now. */
    public JsonObject readStore() throws IOException
    {
        return JsonParser.parseString(new String(Files.readAllBytes(store), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The properties of a store object, null if it is not in the store. */
    public JsonObject props(String scUid) throws IOException
    {
        for (JsonElement zObject : readStore().getAsJsonArray("objects"))
        {
            if (zObject.getAsJsonObject().get("uid").getAsString().equals(scUid))
            {
                return zObject.getAsJsonObject().getAsJsonObject("props");
            }
        }
        return null;
    }

    /** The current state of a request. */
    public String state(String scUid) throws IOException
    {
        // A uid not in the store throws NullPointerException.
        return props(scUid).get("currentState").getAsString();
    }

    /** Waits until none of the requests is in one of the given states any more. */
    public void awaitLeaving(List<String> zStates, String... ascUids) throws Exception
    {
        // 600 rounds of 100 ms come to about 60 s. On timeout it returns silently, so callers
        // assert the states themselves.
        for (int i = 0; i < 600; i++)
        {
            boolean qDone = true;
            for (String scUid : ascUids)
            {
                qDone &= !zStates.contains(state(scUid));
            }
            if (qDone)
            {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** Stores the DC password with the password tool. */
    public void password(String scPassword) throws Exception
    {
        run("com.teamcenter.ets.util.TcDebugUtil", "-encrypt", scPassword);
    }

    /** The task log of a task. */
    public String taskLog(String scTaskId) throws IOException
    {
        return new String(Files.readAllBytes(home.resolve("logs/Dispatcher/task/" + scTaskId + "/" + scTaskId + "_dc.log")),
            StandardCharsets.UTF_8);
    }

    /** The process log of the service. */
    public String processLog() throws IOException
    {
        // Only the first matching log is read. "" means no log exists yet.
        File[] azLogs = home.resolve("logs/Dispatcher/process").toFile().listFiles((d, n) -> n.startsWith("DispatcherClient_"));
        return azLogs == null || azLogs.length == 0 ? "" : new String(Files.readAllBytes(azLogs[0].toPath()), StandardCharsets.UTF_8);
    }

    /** Waits until the process log holds the text. */
    public boolean awaitLog(String scText) throws Exception
    {
        // The wait is bounded at about 60 s, like awaitLeaving. The result tells whether the text
        // appeared.
        for (int i = 0; i < 600 && !processLog().contains(scText); i++)
        {
            Thread.sleep(100);
        }
        return processLog().contains(scText);
    }

    /** Ends every process started here. */
    public void close()
    {
        for (Process zProcess : processes)
        {
            // The processes are not waited on after they are killed.
            zProcess.destroyForcibly();
        }
    }
}
