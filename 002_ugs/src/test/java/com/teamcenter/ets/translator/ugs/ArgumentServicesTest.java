/*
 * Exercises the argument-driven plug-ins in one ServiceMode run. Setup seeds status objects,
 * structure contexts and one INITIAL request per case, waits until every request has left the
 * in-process states, then stops the service. Translator mode then handles a further asyncservice
 * request RA2: it is extracted, its state is rewritten to TERMINAL directly in the store file, and
 * then it is loaded, so the load sees a terminated request. The tests read only the end state:
 * request states and status objects from the store, staged files under staging/DC/T<uid> and task
 * XML under cache/DC/tasks, through the helpers below.
 */
package com.teamcenter.ets.translator.ugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teamcenter.ets.DcHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The argument-driven plug-ins, each with a request through the DC's own Extractor, TaskPrep,
 * Scheduler and Loader in one service run; asyncservice's load of a request terminated meanwhile
 * through translator mode (extract, request set TERMINAL, load).
 */
public class ArgumentServicesTest
{
    /**
     * States in which a request still counts as being worked on while setup waits for the
     * requests.
     */
    private static final List<String> IN_PROCESS = Arrays.asList("INITIAL", "PREPARING", "SCHEDULED", "TRANSLATING", "LOADING");
    /**
     * Twelve chunks make keys up to inputString12, where text order (inputString10 before
     * inputString2) differs from numeric order, so the joined file shows that numeric order is
     * used.
     */
    private static final String[] CHUNKS = {"<PLMXML>", "<Header/>", "<A/>", "<B/>", "<C/>", "<D/>", "<E/>", "<F/>", "<G/>", "<H/>", "<I/>", "</PLMXML>"};
    private static DcHome s_zHome;

    @BeforeClass
    public static void runRequests() throws Exception
    {
        s_zHome = new DcHome("import=com/teamcenter/ets/translator/ugs/translators");
        // Room for the file/in.xml pair plus one key/value pair per chunk: 2 + 2 * 12 = 26
        // entries.
        String[] ascPlmxml = new String[2 + 2 * CHUNKS.length];
        ascPlmxml[0] = "file";
        ascPlmxml[1] = "in.xml";
        for (int i = 0; i < CHUNKS.length; i++)
        {
            // Chunk i goes to key inputString(i+1): i = 0 fills slots 2 and 3 with inputString1
            // and <PLMXML>, and i = 11 fills slots 24 and 25 with inputString12 and </PLMXML>.
            ascPlmxml[2 + 2 * i] = "inputString" + (i + 1);
            ascPlmxml[3 + 2 * i] = CHUNKS[i];
        }
        // Each case isolates one service. RP2 lacks the file argument, RD2 has no primary object,
        // and RN2 and RF2 point at SCO2 without arguments; the failure tests expect all four to
        // end TERMINAL. RQ's primary string is spliced raw into the JSON, so it yields the two
        // primaries D1 and IR1.
        s_zHome.add(status("ST1"), status("ST2"),
            "{\"uid\":\"SCO1\",\"class\":\"StructureContext\",\"props\":{\"object_name\":\"sco1\"}}",
            "{\"uid\":\"SCO2\",\"class\":\"StructureContext\",\"props\":{\"object_name\":\"sco2\"}}",
            request("RA", "asyncservice", "INITIAL", "D1", "STATUS_UID", "ST1", "securetoken", "s3cr3t", "operation", "export"),
            request("RC", "cpd_process_sync", "INITIAL", null, "process", "P100", "mode", "full"),
            request("RCA", "createassemblyplmxml", "INITIAL", null, "rootItem", "000123"),
            request("RI", "importobjects", "INITIAL", null, "ITEM_LIST", "000123,000124", "site", "remote1"),
            request("RR", "replicateplmxml", "INITIAL", null, "ITEM_LIST", "000125,000126", "site", "remote2"),
            request("RM", "msdexchangeservice", "INITIAL", null, "exchange", "E1", "supplier", "ACME"),
            request("RS", "senddxdatatosupplierservice", "INITIAL", null, "exchange", "E2", "supplier", "Bolt"),
            request("RP", "plmxml_import_export", "INITIAL", null, ascPlmxml),
            request("RP2", "plmxml_import_export", "INITIAL", null, "inputString1", "<PLMXML/>"),
            request("RB", "plmxmlbasedsync", "INITIAL", null, "site", "S1"),
            request("RQ", "qsearchprocessqueue", "INITIAL", "D1\"},{\"ref\":\"IR1", "QSearchTranslation", "index"),
            request("RQS", "queryscos", "INITIAL", null, "scope", "all", "owner", "dcuser"),
            request("RD", "rdvcontextdbdownload", "INITIAL", "SCO1", "level", "2"),
            request("RD2", "rdvcontextdbdownload", "INITIAL", null, "level", "2"),
            request("RN", "rdvcontextnondbdownload", "INITIAL", "SCO1", "FSC_TARGETS", "http://fsc1", "use_RDV_plmxml_file", "true"),
            request("RN2", "rdvcontextnondbdownload", "INITIAL", "SCO2"),
            request("RF", "populatefsc", "INITIAL", "SCO1", "FSC_TARGETS", "http://fsc2"),
            request("RF2", "populatefsc", "INITIAL", "SCO2"));
        s_zHome.password("secret");
        // Started without waiting; -stop below ends it, and waitFor then makes sure it has exited
        // before translator mode works on the same home.
        Process zService = s_zHome.start("com.teamcenter.ets.ServiceMode");
        s_zHome.awaitLeaving(IN_PROCESS, "RA", "RC", "RCA", "RI", "RR", "RM", "RS", "RP", "RP2", "RB", "RQ", "RQS", "RD", "RD2", "RN", "RN2", "RF", "RF2");
        s_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
        zService.waitFor();

        // translator mode: the module extracts, the request is terminated meanwhile, the module loads
        s_zHome.add(request("RA2", "asyncservice", "TRANSLATING", "IR1", "STATUS_UID", "ST2"));
        String scTranslate = "com.teamcenter.ets.translatormode.TranslatorMode";
        // Start is not waited on; the loop polls for the <port>_0 cache file every 100 ms, up to
        // 300 rounds or about 30 seconds.
        s_zHome.start(scTranslate, "-translate", "start", "-port", String.valueOf(s_zHome.port));
        File zStarted = s_zHome.home.resolve("cache/translator/" + s_zHome.port + "_0").toFile();
        for (int i = 0; i < 300 && !zStarted.exists(); i++)
        {
            Thread.sleep(100);
        }
        s_zHome.run(scTranslate, "-translate", "extract", "-task", "TRA2");
        // Rewrites every currentState of TRANSLATING in the serialized store; the service-mode
        // requests were already waited out of that state, so only RA2 changes.
        String scStore = s_zHome.readStore().toString().replace("\"currentState\":\"TRANSLATING\"", "\"currentState\":\"TERMINAL\"");
        // Written straight to the store file between extract and load, so load finds the request
        // TERMINAL.
        Files.write(s_zHome.store, scStore.getBytes(StandardCharsets.UTF_8));
        s_zHome.run(scTranslate, "-translate", "load", "-task", "TRA2");
        // Stops the translator-mode DC, so no process is left running on the home when tearDown
        // closes it.
        s_zHome.run(scTranslate, "-translate", "stopall");
    }

    @AfterClass
    public static void tearDown()
    {
        s_zHome.close();
    }

    private static String status(String scUid)
    {
        // An object status of type 1 with no detailed messages; the terminated-request test
        // expects asyncservice to turn ST2 into type 3 with one message.
        return "{\"uid\":\"" + scUid + "\",\"class\":\"Fnd0ObjectStatus\",\"props\":{\"fnd0StatusType\":1,\"fnd0DetailedMessages\":[]}}";
    }

    /** A request for SIEMENS/service with task id T<uid>, the primary object(s) given and the argument key/value pairs. */
    private static String request(String scUid, String scService, String scState, String scPrimary, String... ascArgs)
    {
        // Keys and values go into two parallel JSON arrays; only values get their double quotes
        // escaped. ascArgs must hold an even count, since each key reads the element after it.
        StringBuilder zKeys = new StringBuilder();
        StringBuilder zData = new StringBuilder();
        for (int i = 0; i < ascArgs.length; i += 2)
        {
            zKeys.append(i == 0 ? "" : ",").append("\"").append(ascArgs[i]).append("\"");
            zData.append(i == 0 ? "" : ",").append("\"").append(ascArgs[i + 1].replace("\"", "\\\"")).append("\"");
        }
        // A null scPrimary leaves primaryObjects empty; request("RC", ...) gets task id TRC and
        // owner U1.
        return "{\"uid\":\"" + scUid + "\",\"class\":\"DispatcherRequest\",\"props\":{\"providerName\":\"SIEMENS\","
            + "\"serviceName\":\"" + scService + "\",\"currentState\":\"" + scState + "\",\"priority\":2,\"taskID\":\"T" + scUid + "\","
            + "\"primaryObjects\":[" + (scPrimary == null ? "" : "{\"ref\":\"" + scPrimary + "\"}") + "],\"secondaryObjects\":[],"
            + "\"argumentKeys\":[" + zKeys + "],\"argumentData\":[" + zData + "],\"owning_user\":{\"ref\":\"U1\"}}}";
    }

    private static String staged(String scUid, String scFile) throws Exception
    {
        return new String(Files.readAllBytes(s_zHome.home.resolve("staging/DC/T" + scUid + "/" + scFile)), StandardCharsets.UTF_8);
    }

    /** The lines of a staged file, in any order. */
    private static HashSet<String> lines(String scUid, String scFile) throws Exception
    {
        // String.split drops trailing empty strings, so the final newline adds no empty line to
        // the set.
        return new HashSet<String>(Arrays.asList(staged(scUid, scFile).split("\n")));
    }

    private static Element taskXml(String scUid) throws Exception
    {
        // Parsed afresh on each call from cache/DC/tasks/T<uid>.xml.
        File zXml = s_zHome.home.resolve("cache/DC/tasks/T" + scUid + ".xml").toFile();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zXml).getDocumentElement();
    }

    /** The translator options of the task kept by the Scheduler stand-in. */
    private static Map<String, String> options(String scUid) throws Exception
    {
        Map<String, String> zOptions = new TreeMap<String, String>();
        // getElementsByTagName finds Option elements at any depth; an Option without a value
        // attribute maps to null, and a repeated name keeps its last value.
        NodeList zList = taskXml(scUid).getElementsByTagName("Option");
        for (int i = 0; i < zList.getLength(); i++)
        {
            Element zOption = (Element) zList.item(i);
            zOptions.put(zOption.getAttribute("name"), zOption.hasAttribute("value") ? zOption.getAttribute("value") : null);
        }
        return zOptions;
    }

    private static Map<String, String> map(String... ascPairs)
    {
        // Builds the expected options from name/value pairs; with an odd count the last key has no
        // value and the loop throws.
        Map<String, String> zMap = new TreeMap<String, String>();
        for (int i = 0; i < ascPairs.length; i += 2)
        {
            zMap.put(ascPairs[i], ascPairs[i + 1]);
        }
        return zMap;
    }

    /** The request is COMPLETE and its task has the one source file, the options given and a DB map info when asked. */
    private static void assertTask(String scUid, String scSource, boolean qDbMap, String... ascOptions) throws Exception
    {
        // The whole option map must match, so any extra option written for the task fails the
        // assertion; only the first TranslationSrcInfo is checked.
        assertEquals("COMPLETE", s_zHome.state(scUid));
        Element zSrc = (Element) taskXml(scUid).getElementsByTagName("TranslationSrcInfo").item(0);
        assertEquals(scSource, zSrc.getAttribute("filename"));
        assertEquals(qDbMap, taskXml(scUid).getElementsByTagName("TranslationDBMapInfo").getLength() > 0);
        assertEquals(map(ascOptions), options(scUid));
    }


    @Test
    public void asyncserviceWritesEveryArgumentAndLeavesTheStatusOfACompletedRequest() throws Exception
    {
        // No options are expected, yet the staged input.txt holds taskID plus every argument as
        // key=value, and a DB map info is written.
        assertTask("RA", "input.txt", true);
        assertEquals(new HashSet<String>(Arrays.asList("taskID=TRA", "STATUS_UID=ST1", "securetoken=s3cr3t", "operation=export")), lines("RA", "input.txt"));
        // The securetoken value is in the staged file but must not appear in the task log.
        assertFalse(s_zHome.taskLog("TRA").contains("s3cr3t"));
        // A completed request leaves its status object at type 1, as it was created.
        assertEquals(1, s_zHome.props("ST1").get("fnd0StatusType").getAsInt());
    }

    @Test
    public void asyncserviceMarksTheStatusOfATerminatedRequestAsError() throws Exception
    {
        // Exact content and order: the task id line, then the single argument.
        assertEquals("taskID=TRA2\nSTATUS_UID=ST2\n", staged("RA2", "input.txt"));
        JsonObject zStatus = s_zHome.props("ST2");
        assertEquals(3, zStatus.get("fnd0StatusType").getAsInt());
        JsonArray zMessages = zStatus.getAsJsonArray("fnd0DetailedMessages");
        assertEquals(1, zMessages.size());
        JsonObject zMessage = s_zHome.props(zMessages.get(0).getAsJsonObject().get("ref").getAsString());
        // The one detailed message has detail "3,0" and names the task and its TERMINAL state.
        assertEquals("3,0", zMessage.get("fnd0Detail").getAsString());
        assertEquals("Unable to process the request of task TRA2 (state TERMINAL).", zMessage.get("fnd0Message").getAsString());
    }

    @Test
    public void cpdProcessSyncWritesAndPassesEachArgument() throws Exception
    {
        // Arguments appear both as options and as key:value lines, with no REPORTFILE option
        // added.
        assertTask("RC", "cpd_process_sync.txt", false, "process", "P100", "mode", "full");
        assertEquals(new HashSet<String>(Arrays.asList("process:P100", "mode:full")), lines("RC", "cpd_process_sync.txt"));
    }

    @Test
    public void createassemblyplmxmlNamesItselfAndPassesTheArguments() throws Exception
    {
        // The staged file is named T<uid> plus the service name and holds the service name; a
        // REPORTFILE option <service>_report.log joins the arguments.
        assertTask("RCA", "TRCAcreateassemblyplmxml.txt", false, "rootItem", "000123", "REPORTFILE", "createassemblyplmxml_report.log");
        assertEquals("createassemblyplmxml\n", staged("RCA", "TRCAcreateassemblyplmxml.txt"));
    }

    @Test
    public void importobjectsListsTheItemsOnePerLine() throws Exception
    {
        // ITEM_LIST is not passed as an option; its comma list is split into one item per line of
        // the staged file.
        assertTask("RI", "TRIimportobjects.txt", false, "site", "remote1", "REPORTFILE", "importobjects_report.log");
        assertEquals("000123\n000124\n", staged("RI", "TRIimportobjects.txt"));
    }

    @Test
    public void replicateplmxmlListsTheItemsOnePerLine() throws Exception
    {
        // replicateplmxml stages the same kind of item list under the fixed name
        // T<uid>objectslist.txt.
        assertTask("RR", "TRRobjectslist.txt", false, "site", "remote2", "REPORTFILE", "replicateplmxml_report.log");
        assertEquals("000125\n000126\n", staged("RR", "TRRobjectslist.txt"));
    }

    @Test
    public void msdexchangeserviceAndSenddxdatatosupplierserviceWriteTheArgumentsToInputTxt() throws Exception
    {
        assertTask("RM", "input.txt", true, "exchange", "E1", "supplier", "ACME");
        assertEquals(new HashSet<String>(Arrays.asList("exchange=E1", "supplier=ACME")), lines("RM", "input.txt"));
        assertTask("RS", "input.txt", true, "exchange", "E2", "supplier", "Bolt");
        assertEquals(new HashSet<String>(Arrays.asList("exchange=E2", "supplier=Bolt")), lines("RS", "input.txt"));
    }

    @Test
    public void plmxmlImportExportJoinsTheInputChunksInTheOrderOfTheirNumber() throws Exception
    {
        // Only file and a logfilename derived from it (in.xml gives in.log) become options; the
        // inputString keys do not.
        assertTask("RP", "in.xml", false, "file", "in.xml", "logfilename", "in.log");
        assertEquals(String.join("", CHUNKS) + "\n", staged("RP", "in.xml"));
    }

    @Test
    public void plmxmlImportExportWithoutFileArgumentFails() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("RP2"));
        // The request fails before any task XML is written.
        assertFalse(s_zHome.home.resolve("cache/DC/tasks/TRP2.xml").toFile().exists());
    }

    @Test
    public void plmxmlbasedsyncAsksToParseThePlmxml() throws Exception
    {
        assertTask("RB", "TRBplmxmlbasedsync.txt", false, "site", "S1", "REPORTFILE", "plmxmlbasedsync_report.log");
        assertEquals("parseplmxml\n", staged("RB", "TRBplmxmlbasedsync.txt"));
    }

    @Test
    public void qsearchprocessqueueListsThePrimaryObjects() throws Exception
    {
        // The file T<uid>_<service>.txt lists each primary object uid, one per line, in request
        // order.
        assertTask("RQ", "TRQ_qsearchprocessqueue.txt", false, "QSearchTranslation", "index");
        assertEquals("D1\nIR1\n", staged("RQ", "TRQ_qsearchprocessqueue.txt"));
    }

    @Test
    public void queryscosAndRdvcontextdbdownloadJoinTheArgumentsOnOneLine() throws Exception
    {
        assertTask("RQS", "TRQS.txt", false);
        // Each argument becomes key=value followed by ###, all on one line, and none becomes an
        // option.
        assertEquals("scope=all###owner=dcuser###\n", staged("RQS", "TRQS.txt"));
        assertTask("RD", "TRD.txt", false);
        assertEquals("level=2###\n", staged("RD", "TRD.txt"));
    }

    @Test
    public void rdvcontextnondbdownloadAddsUserGroupAndStructureContext() throws Exception
    {
        // Beside its own arguments the task gets Username, Group, SCO_UID taken from the primary
        // object, and RDV_plmxml_file copied from use_RDV_plmxml_file; the staged file lists only
        // the request's arguments.
        assertTask("RN", "TRN.txt", false, "FSC_TARGETS", "http://fsc1", "use_RDV_plmxml_file", "true", "Username", "dcuser",
            "Group", "dba", "SCO_UID", "SCO1", "RDV_plmxml_file", "true");
        assertEquals("FSC_TARGETS=http://fsc1###use_RDV_plmxml_file=true###\n", staged("RN", "TRN.txt"));
    }

    @Test
    public void populatefscAddsUserGroupAndStructureContext() throws Exception
    {
        assertTask("RF", "dummyRoot.plmxml", false, "FSC_TARGETS", "http://fsc2", "Username", "dcuser", "Group", "dba", "SCO_UID", "SCO1");
        // The staged source dummyRoot.plmxml exists but is empty.
        assertTrue(staged("RF", "dummyRoot.plmxml").isEmpty());
    }

    @Test
    public void structureContextServicesFailWithoutTheirContextOrArguments() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("RD2"));
        // Each failure is logged in the task log of T<uid> with its own message.
        assertTrue(s_zHome.taskLog("TRD2").contains("Missing Structure Context Object"));
        assertEquals("TERMINAL", s_zHome.state("RN2"));
        assertTrue(s_zHome.taskLog("TRN2").contains("StructureContext(SCO) UID input to rdvcontextnondbdownload TaskPrep is not found"));
        assertEquals("TERMINAL", s_zHome.state("RF2"));
        assertTrue(s_zHome.taskLog("TRF2").contains("StructureContext(SCO) UID input to populatefsc TaskPrep is not found"));
    }
}
