/*
 * Runs one service session in the class setup and lets every test inspect what it left behind. The
 * setup builds a DcHome that imports the translator registrations and enables ProjectTransFilter,
 * then seeds its store with items, revisions, datasets, a file and one request per case, built as
 * JSON text by obj, req and refs. Store preferences and the result files of two loaders are
 * written before the service starts, because the run reads them. After start it waits for the
 * listed requests to leave the in-process states and stops the service. Tests then read request
 * states and properties, staged files, task records and task logs through the small helpers.
 */
package com.teamcenter.ets.translator.ugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teamcenter.ets.DcHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One service run through the DC's own Extractor, Scheduler and Loader with a request for each of the
 * requirements, publishing, compliance and project plug-ins, and one for each error path they check.
 */
public class ReqPublishProjectPluginsTest
{
    /**
     * The states passed to awaitLeaving alongside the request uids, so setup returns only after
     * each listed request has reached some other state.
     */
    private static final List<String> IN_PROCESS = Arrays.asList("INITIAL", "PREPARING", "SCHEDULED", "TRANSLATING", "LOADING");
    /**
     * Shared by all tests: created once in runRequests and closed in tearDown, so tests only read
     * it and must not change it.
     */
    private static DcHome s_zHome;

    @BeforeClass
    public static void runRequests() throws Exception
    {
        s_zHome = new DcHome("import=com/teamcenter/ets/translator/ugs/translators", "Service.Filters=ProjectTransFilter");
        // Each replace call edits the JSON text from req or obj. FT1 gets "file" added outside
        // props by replacing the final "}}". RSF gets a cleanup-ticket data file inserted before
        // "priority". RPT2's creation time moves to 10:01, so it is newer than RPT1. RPTX starts
        // in TRANSLATING at 09:01 and RPTH at 09:00, making RPTH the oldest projecttrans request
        // for IR1. RSFE, RSGE, RMME and RPTE are the error cases.
        s_zHome.add(obj("IT2", "Item", "", "\"item_id\":\"000124\""),
            obj("IR2", "ItemRevision", "", "\"item_id\":\"000124\",\"item_revision_id\":\"B\",\"items_tag\":{\"ref\":\"IT2\"}"),
            obj("DM1", "Dataset", "DirectModel", "\"object_name\":\"view1\""), obj("DM2", "Dataset", "DirectModel", "\"object_name\":\"view2\""),
            obj("FT1", "ImanFile", "", "\"original_file_name\":\"part1.prt\"").replace("}}", "},\"file\":\"part1.prt\"}"),
            req("RQC", "reqmgmtcomparecontents", "", "", "spec", "REQ-1", "other", "REQ-2"),
            req("RHW", "reqmgmthtmltoword", "", "", "html", "a.html"), req("RPO", "reqmgmtperformoperation", "", "", "op", "export", "id", "7"),
            req("RWH", "reqmgmtwordtohtml", "", "", "word", "a.docx", "style", "plain"),
            req("RSF", "store_and_forward", "", "", "site", "remote1").replace("\"priority\"",
                "\"dataFilesKeys\":[\"-cleanup_tickets_file=\"],\"dataFiles\":[{\"ref\":\"FT1\"}],\"priority\""),
            req("RSV", "subscmplvalidationservice", "IR1", ""),
            req("RPT1", "projecttrans", "IR2", "", "task", "T1", "schedule", "S1", "status", "open"),
            req("RPT2", "projecttrans", "IR2", "", "task", "T2", "schedule", "S1").replace("10:00", "10:01"),
            req("RPTX", "projecttrans", "IR1", "", "task", "T3", "schedule", "S1").replace("INITIAL", "TRANSLATING").replace("10:00", "09:01"),
            req("RPTH", "projecttrans", "IR1", "", "task", "T4", "schedule", "S1").replace("10:00", "09:00"),
            req("RMM", "mmvindexgen", "IR2", ""),
            req("RJS", "jttobboxandtso", "DM1\",\"DM2\",\"D1", "", "TRANSLATION_MODE", "SELECTED"),
            req("RJA", "jttobboxandtso", "IT1\",\"IR1\",\"IT2", "", "TRANSLATION_MODE", "ALL"),
            req("R3D", "tc3dpdftrans", "DM1\",\"IR1", "", "templateKey", "T", "locale", "en_US"),
            req("RPB", "publishbatch", "IR1\",\"D1", "", "templates", "2{(page,Tmpl1)(form,Tmpl2)}", "role", "author"),
            req("RMF", "tcmfg_update_productviews", "", "", "structureContextUID", "SC1", "NumberOfProductViews", "2",
                "productView1", "PV1", "productView2", "PV2", "ecCookie", "c1"),
            req("RGD", "generatedeclaration", "IR1", "D1", "password", "x", "declaration", "IPC1752"),
            req("RSG", "simpgen", "IR1", "", "RevisionRule", "Latest Working"),
            req("RSFE", "store_and_forward", "", ""), req("RSGE", "simpgen", "IR2", ""),
            req("RMME", "mmvindexgen", "IR1", "", "RevisionRule", "Latest Working"),
            req("RPTE", "projecttrans", "DM2", "", "task", "T5"));
        // The preferences must be written back to the store file before start; the
        // generatedeclaration test reads the PrimaryObject and SecondaryObject arguments these
        // attribute lists produce.
        JsonObject zStore = s_zHome.readStore();
        zStore.getAsJsonObject("preferences").add("SUBSCMPL_generate_declaration_dispatcher_primary_object_attributes", array("item_id", "object_name"));
        zStore.getAsJsonObject("preferences").add("SUBSCMPL_generate_declaration_dispatcher_secondary_object_attributes", array("object_name"));
        Files.write(s_zHome.store, zStore.toString().getBytes(StandardCharsets.UTF_8));
        // What the outside translators would leave in the result folders of the two loaders that read them.
        write("TRMF/result/results.txt", "out-1\nlog-1\n");
        write("TRGD/result/declaration.xml", "<d/>");
        write("TRGD/result/report.txt", "r");
        s_zHome.password("secret");
        s_zHome.start("com.teamcenter.ets.ServiceMode");
        // RPTX and RPTH are left out because, by design, one stays TRANSLATING and the other stays
        // INITIAL, so waiting on them would never end.
        s_zHome.awaitLeaving(IN_PROCESS, "R1", "RQC", "RHW", "RPO", "RWH", "RSF", "RSV", "RPT1", "RPT2", "RMM", "RJS", "RJA",
            "R3D", "RPB", "RMF", "RGD", "RSG", "RSFE", "RSGE", "RMME", "RPTE");
        // A second run with "-stop" ends the service started above, so the test fixtures see a
        // finished session.
        s_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
    }

    @AfterClass
    public static void tearDown()
    {
        s_zHome.close();
    }

    /**
     * Builds one store object as JSON text, omitting "type" when scType is empty; scProps is
     * pasted in as raw members. For example,
     * obj("DM1","Dataset","DirectModel","\"object_name\":\"view1\"") gives
     * {"uid":"DM1","class":"Dataset","type":"DirectModel","props":{"object_name":"view1"}}.
     */
    private static String obj(String scUid, String scClass, String scType, String scProps)
    {
        return "{\"uid\":\"" + scUid + "\",\"class\":\"" + scClass + "\"" + (scType.isEmpty() ? "" : ",\"type\":\"" + scType + "\"")
            + ",\"props\":{" + scProps + "}}";
    }

    /** A request; primaries and secondaries as uids joined by "\",\"", then argument keys and values. */
    private static String req(String scUid, String scService, String scPrimary, String scSecondary, String... ascArgs)
    {
        JsonArray zKeys = new JsonArray();
        JsonArray zData = new JsonArray();
        // Arguments come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // when reading the missing value.
        for (int i = 0; i < ascArgs.length; i += 2)
        {
            zKeys.add(ascArgs[i]);
            zData.add(ascArgs[i + 1]);
        }
        // Every request starts INITIAL with priority 2, task id "T" plus its uid and the same
        // creation time. Tests find staging folders and task records by that task id, and the
        // setup's replace calls depend on these exact texts.
        return obj(scUid, "DispatcherRequest", "", "\"providerName\":\"SIEMENS\",\"serviceName\":\"" + scService
            + "\",\"currentState\":\"INITIAL\",\"priority\":2,\"taskID\":\"T" + scUid + "\",\"primaryObjects\":" + refs(scPrimary)
            + ",\"secondaryObjects\":" + refs(scSecondary) + ",\"argumentKeys\":" + zKeys + ",\"argumentData\":" + zData
            + ",\"creation_date\":{\"date\":\"2026-12-10T10:00:00Z\"}");
    }

    private static String refs(String scUids)
    {
        // Splits the joined uids into ref objects, so "IR1\",\"D1" becomes
        // [{"ref":"IR1"},{"ref":"D1"}]; an empty string gives [].
        return scUids.isEmpty() ? "[]" : ("[{\"ref\":\"" + scUids + "\"}]").replace("\",\"", "\"},{\"ref\":\"");
    }

    private static JsonArray array(String... ascValues)
    {
        JsonArray zArray = new JsonArray();
        Arrays.stream(ascValues).forEach(zArray::add);
        return zArray;
    }

    private static void write(String scStagingFile, String scText) throws Exception
    {
        // Paths are relative to the task staging root, so "TRMF/result/results.txt" lands in RMF's
        // result folder; missing parent folders are created first.
        Path zFile = s_zHome.home.resolve("staging/DC/" + scStagingFile);
        Files.createDirectories(zFile.getParent());
        Files.write(zFile, scText.getBytes(StandardCharsets.UTF_8));
    }

    /** A staged file of a task, "" when it is missing. */
    private static String staged(String scFile) throws Exception
    {
        File zFile = s_zHome.home.resolve("staging/DC/" + scFile).toFile();
        // A missing file and an empty file both give "", so callers that need existence must check
        // it separately.
        return zFile.isFile() ? new String(Files.readAllBytes(zFile.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The task as the Scheduler got it (the task record it keeps). */
    private static String task(String scTaskId) throws Exception
    {
        // Reads the task record kept under the cache folder; a missing record throws instead of
        // returning empty text.
        return new String(Files.readAllBytes(s_zHome.home.resolve("cache/DC/tasks/" + scTaskId + ".xml")), StandardCharsets.UTF_8);
    }


    /**
     * Returns the argumentData entry at the index of the first matching argumentKeys entry, or
     * null when the key is absent, so loaders that add arguments can be checked by key.
     */
    private static String arg(String scUid, String scKey) throws Exception
    {
        JsonObject zProps = s_zHome.props(scUid);
        JsonArray zKeys = zProps.getAsJsonArray("argumentKeys");
        for (int i = 0; i < zKeys.size(); i++)
        {
            if (zKeys.get(i).getAsString().equals(scKey))
            {
                return zProps.getAsJsonArray("argumentData").get(i).getAsString();
            }
        }
        return null;
    }

    private static void assertOptions(String scTaskId, String... ascOptions) throws Exception
    {
        String scTask = task(scTaskId);
        for (int i = 0; i < ascOptions.length; i += 2)
        {
            // Matches exact text, so attribute order, quoting and the self-closing form must be
            // exactly as written; options are given as name/value pairs.
            assertTrue(scTask, scTask.contains("<Option name=\"" + ascOptions[i] + "\" value=\"" + ascOptions[i + 1] + "\"/>"));
        }
    }

    /**
     * Checks three things: the request completed, its task record names scSource as the SOURCE
     * file, and a log named from the provider prefix and the request's serviceName exists in its
     * result folder.
     */
    private static void assertComplete(String scUid, String scSource) throws Exception
    {
        assertEquals(scUid, "COMPLETE", s_zHome.state(scUid));
        assertTrue(task("T" + scUid), task("T" + scUid).contains("<TranslationSrcInfo filename=\"" + scSource + "\" filetype=\"SOURCE\"/>"));
        assertTrue(new File(s_zHome.home.toFile(), "staging/DC/T" + scUid + "/result/SIEMENS_" + s_zHome.props(scUid).get("serviceName").getAsString() + ".log").isFile());
    }

    @Test
    public void requirementsServicesPassTheArgumentValuesJoinedByCommas() throws Exception
    {
        // The expected text is the argument values in key order joined by commas; for RPO,
        // "export" and "7" give "export,7".
        String[][] aascCases = { { "RQC", "REQ-1,REQ-2" }, { "RHW", "a.html" }, { "RPO", "export,7" }, { "RWH", "a.docx,plain" } };
        for (String[] ascCase : aascCases)
        {
            assertComplete(ascCase[0], "T" + ascCase[0] + ".txt");
            assertEquals(ascCase[1], staged("T" + ascCase[0] + "/T" + ascCase[0] + ".txt"));
            // These services get their input only through the staged file, never as task options.
            assertFalse(task("T" + ascCase[0]).contains("<Option"));
        }
    }

    @Test
    public void storeAndForwardStagesTheCleanupTicketsFileAndPassesTheArgumentsAndUser() throws Exception
    {
        assertComplete("RSF", "dummyRoot.plmxml");
        // The cleanup-ticket file is staged under FT1's original file name, and its absolute path
        // is passed as the CleanupTicketsFile option.
        File zTickets = s_zHome.home.resolve("staging/DC/TRSF/part1.prt").toFile();
        assertTrue(zTickets.isFile());
        assertOptions("TRSF", "site", "remote1", "Username", "dcuser", "Group", "dba", "CleanupTicketsFile", zTickets.getAbsolutePath());
    }

    @Test
    public void subscmplvalidationserviceSendsAnEmptyInputFile() throws Exception
    {
        assertComplete("RSV", "input.txt");
        assertEquals("", staged("TRSV/input.txt"));
        // The empty check alone would also pass for a missing file, so existence is asserted
        // separately.
        assertTrue(s_zHome.home.resolve("staging/DC/TRSV/input.txt").toFile().isFile());
    }

    @Test
    public void projecttransWritesJobProperties() throws Exception
    {
        assertComplete("RPT1", "job.properties");
        assertTrue(staged("TRPT1/job.properties").contains("task=T1"));
        assertTrue(staged("TRPT1/job.properties").contains("schedule=S1"));
        assertTrue(staged("TRPT1/job.properties").contains("status=open"));
        // Only the arguments RPT1 supplied appear as key=value lines; none was given for an end
        // date.
        assertFalse(staged("TRPT1/job.properties").contains("enddate"));
    }

    @Test
    public void projectTransFilterHoldsARequestBackWhileAnotherForItsPrimaryIsUnfinished() throws Exception
    {
        // RPT2 waits for the older RPT1 (without the filter it would be DUPLICATE or run beside it).
        assertEquals("COMPLETE", s_zHome.state("RPT2"));
        JsonArray zFirst = s_zHome.props("RPT1").getAsJsonArray("historyDates");
        // RPT1's last history entry is when it finished and RPT2's first entry is when it started;
        // equal instants still pass.
        Instant zFirstDone = Instant.parse(zFirst.get(zFirst.size() - 1).getAsJsonObject().get("date").getAsString());
        Instant zSecondStart = Instant.parse(s_zHome.props("RPT2").getAsJsonArray("historyDates").get(0).getAsJsonObject().get("date").getAsString());
        assertFalse(zFirstDone + " " + zSecondStart, zSecondStart.isBefore(zFirstDone));
        // RPTH is the oldest request, but RPTX for the same primary is past INITIAL and never ends.
        assertEquals("INITIAL", s_zHome.state("RPTH"));
    }

    @Test
    public void mmvindexgenPassesItemAndRevision() throws Exception
    {
        assertComplete("RMM", "dummyRoot.plmxml");
        // The item uid and revision come from IR2, whose items_tag points to IT2 and whose
        // item_revision_id is "B".
        assertOptions("TRMM", "itemuid", "IT2", "Revision", "B");
    }

    @Test
    public void jttobboxandtsoListsDirectModelDatasetsOrForAllTheItems() throws Exception
    {
        assertComplete("RJS", "TRJS_jttobboxandtso.txt");
        // Of the primaries DM1, DM2 and D1, only the two DirectModel datasets are listed.
        assertEquals(Arrays.asList("DM1", "DM2"), Files.readAllLines(s_zHome.home.resolve("staging/DC/TRJS/TRJS_jttobboxandtso.txt")));
        assertOptions("TRJS", "TRANSLATION_MODE", "SELECTED");
        assertComplete("RJA", "TRJA_jttobboxandtso.txt");
        // In ALL mode the file lists the item uids from the primaries IT1, IR1 and IT2, leaving
        // out the revision.
        assertEquals(Arrays.asList("IT1", "IT2"), Files.readAllLines(s_zHome.home.resolve("staging/DC/TRJA/TRJA_jttobboxandtso.txt")));
    }

    @Test
    public void tc3dpdftransWritesTheParameterXml() throws Exception
    {
        assertComplete("R3D", "_tc3dpdftrans.xml");
        // The count 2 matches the two primaries, which appear in request order; endsWith ignores
        // any XML header before the root.
        assertTrue(staged("TR3D/_tc3dpdftrans.xml").endsWith("<tc3DPDFParameters><selectedobjects value=\"2\"><visscuid value=\"DM1\"/>"
            + "<visscuid value=\"IR1\"/></selectedobjects><templateKey value=\"T\"/><locale value=\"en_US\"/></tc3DPDFParameters>"));
    }

    @Test
    public void publishbatchWritesTheBatchXmlAndItsLoaderCompletes() throws Exception
    {
        assertComplete("RPB", "TRPB_publishbatch.xml");
        String scXml = staged("TRPB/TRPB_publishbatch.xml");
        // "2{(page,Tmpl1)(form,Tmpl2)}" becomes two classpageobject elements whose attribute name
        // is the first part of each pair; mode is empty because no mode argument was passed.
        assertTrue(scXml, scXml.contains("<tcpublishbatch><selectedobjects value=\"2\"><objectuid value=\"IR1\"/><objectuid value=\"D1\"/>"
            + "</selectedobjects><classpageobjects value=\"2\"><classpageobject page=\"Tmpl1\"/><classpageobject form=\"Tmpl2\"/>"
            + "</classpageobjects><role value=\"author\"/><mode value=\"\"/>"));
        // The log line shows the publishbatch loader ran, not just the preparation step.
        assertTrue(s_zHome.taskLog("TRPB").contains("End database operation: SIEMENS publishbatch"));
    }

    @Test
    public void tcmfgUpdateProductviewsWritesTheXmlAndLoadsTheResultTicketsIntoTheRequest() throws Exception
    {
        assertComplete("RMF", "TRMF_update_productviews.xml");
        // NumberOfProductViews 2 with productView1 and productView2 gives a product_views_uids
        // count of 2 followed by PV1 and PV2.
        assertTrue(staged("TRMF/TRMF_update_productviews.xml").endsWith("<tcmfg_update_productviews><structure_context_uid value=\"SC1\"/>"
            + "<product_views_uids value=\"2\"><objectuid value=\"PV1\"/><objectuid value=\"PV2\"/></product_views_uids>"
            + "<ecCookie value=\"c1\"/></tcmfg_update_productviews>"));
        assertEquals("out-1", arg("RMF", "outticket"));
        assertEquals("log-1", arg("RMF", "logticket"));
    }

    @Test
    public void generatedeclarationPassesObjectAttributesAndAttachesEveryResultFile() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RGD"));
        // These arguments are built from the attribute names in the two preferences written during
        // setup.
        assertEquals("000123", arg("RGD", "PrimaryObject.item_id"));
        assertEquals("part1", arg("RGD", "SecondaryObject.object_name"));
        String scStaging = s_zHome.home.resolve("staging/DC/TRGD").toString();
        assertEquals(scStaging + "/password.pwf", arg("RGD", "passwordfilepath"));
        assertEquals("part1", arg("RGD", "PrimaryObject.object_name"));
        // the files holding the password are gone once the results are loaded
        assertFalse(new File(scStaging, "password.pwf").exists());
        assertFalse(new File(scStaging, "argument.txt").exists());
        assertOptions("TRGD", "declaration", "IPC1752", "argumentsFilename", scStaging + "/argument.txt", "passwordfilepath", scStaging + "/password.pwf");
        JsonObject zProps = s_zHome.props("RGD");
        // Each of the three result files gets a numbered key, starting at FILE1.
        assertEquals(array("FILE1", "FILE2", "FILE3"), zProps.getAsJsonArray("dataFilesKeys"));
        Set<String> zNames = new TreeSet<String>();
        // Each data file ref is resolved to its stored object to read the name; a set is used so
        // the order of attachment does not matter.
        for (JsonElement zRef : zProps.getAsJsonArray("dataFiles"))
        {
            zNames.add(s_zHome.props(zRef.getAsJsonObject().get("ref").getAsString()).get("original_file_name").getAsString());
        }
        assertEquals(new TreeSet<String>(Arrays.asList("SIEMENS_generatedeclaration.log", "declaration.xml", "report.txt")), zNames);
    }

    @Test
    public void simpgenPassesRevisionRuleUserItemAndRevision() throws Exception
    {
        assertComplete("RSG", "dummyRoot.plmxml");
        // Username and Group take the same values as for store_and_forward.
        assertOptions("TRSG", "RevisionRule", "Latest Working", "Username", "dcuser", "Group", "dba", "ItemUID", "IT1", "Revision", "A");
    }

    @Test
    public void storeAndForwardAndSimpgenWithoutArgumentsEndTerminal() throws Exception
    {
        // RSFE has no arguments at all, while RSGE lacks the RevisionRule argument that RSG
        // supplied.
        assertEquals("TERMINAL", s_zHome.state("RSFE"));
        assertTrue(s_zHome.taskLog("TRSFE").contains("Input to store_and_forward TaskPrep is not found"));
        assertEquals("TERMINAL", s_zHome.state("RSGE"));
        assertTrue(s_zHome.taskLog("TRSGE").contains("Revision rule input to simpgen TaskPrep is not found"));
    }

    @Test
    public void mmvindexgenWithAnArgumentEndsTerminal() throws Exception
    {
        // RMM with no argument completes, so the RevisionRule argument alone drives RMME to
        // TERMINAL.
        assertEquals("TERMINAL", s_zHome.state("RMME"));
        assertTrue(s_zHome.taskLog("TRMME").contains("Unexpected input to mmvindexgen TaskPrep is found"));
    }

    @Test
    public void projecttransWithoutScheduleEndsTerminal() throws Exception
    {
        // RPTE lacks the schedule argument that RPT1 and RPT2 supplied, and it names a dataset as
        // its primary.
        assertEquals("TERMINAL", s_zHome.state("RPTE"));
        assertTrue(s_zHome.taskLog("TRPTE").contains("Invalid schedule translator args in the ETS Request Object. Value set to null"));
    }
}
