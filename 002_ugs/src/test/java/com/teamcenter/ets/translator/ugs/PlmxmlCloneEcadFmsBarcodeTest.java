/*
 * Seeds one store with items, revisions, datasets with volume files, relations and 22 INITIAL
 * requests across seven services, plus pre-written translator output, then runs ServiceMode until
 * those requests, and afterwards every other request in the store, have left the in-process
 * states. Waiting twice is needed because the run itself creates requests, such as qlcreate
 * variants and the fmstransfer cleanup, that exist only once the first batch is processed. The
 * tests read the final store through objects(), which re-reads it on every call, follow relations
 * with related() and ref(), and check staged files and task XML for what the plug-ins wrote.
 */
package com.teamcenter.ets.translator.ugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamcenter.ets.DcHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One service run through the DC's own Extractor, Scheduler and Loader with the plmxmltojt, qlcreate,
 * nxclone, bc_clone, ecadpcb, fmstransfer and barcodeimagecreationservice plug-ins. Files a real
 * translator makes besides the stand-in's copies (results.txt, clone zips, ECAD child files, barcode
 * images) are put where that translator would write them before the run.
 */
public class PlmxmlCloneEcadFmsBarcodeTest
{
    /**
     * Unlike the argument test, SUPERSEDING also counts as still in progress.
     */
    private static final List<String> IN_PROCESS = Arrays.asList("INITIAL", "PREPARING", "SCHEDULED", "TRANSLATING", "LOADING", "SUPERSEDING");
    /**
     * The 22 requests created here; variantRequests() excludes them to find the requests the run
     * created.
     */
    private static final String[] REQUESTS = {"JT1", "JT2", "JT3", "JT4", "QL1", "QL2", "QL3", "QL5", "NX1", "NX3", "BC5", "BC6",
        "EC1", "EC2", "EC3", "EC4", "FM1", "FM3", "BAR1", "BAR2", "BAR3", "BAR5"};
    private static DcHome s_zHome;

    @BeforeClass
    public static void runRequests() throws Exception
    {
        s_zHome = new DcHome("import=com/teamcenter/ets/translator/ugs/translators");
        JsonObject zStore = s_zHome.readStore();
        // Adds a store preference asking for png barcode output before any object is added,
        // matching the .png images written below.
        zStore.getAsJsonObject("preferences").add("PKG_barcode_output_format", JsonParser.parseString("[\"png\"]"));
        Files.write(s_zHome.store, zStore.toString().getBytes(StandardCharsets.UTF_8));
        // Objects are written with single quotes, which obj() swaps for double quotes. A class
        // given as Class:type also sets the object's type.
        List<String> zObjects = new ArrayList<String>(Arrays.asList(
            obj("DT-DMA", "DatasetType", "{'datasettype_name':'DirectModelAssembly','list_of_tools':[{'ref':'TL-JT'}],'ref_names':['PLMXML'],'ref_file_extensions':['*.plmxml']}"),
            obj("IT2", "Item", "{'item_id':'000200','object_name':'asm'}"),
            obj("IR2", "ItemRevision", "{'item_id':'000200','item_revision_id':'A','object_name':'asm','items_tag':{'ref':'IT2'}}"),
            obj("VR1", "VariantRule", "{'object_name':'Export'}"), rel("IMAN_reference", "IR2", "VR1"),
            obj("U2", "User", "{'user_id':'other','default_group':{'ref':'G2'}}"), obj("G2", "Group", "{'name':'design'}"),
            obj("IT4", "Item", "{'item_id':'000400','owning_user':{'ref':'U2'},'owning_group':{'ref':'G2'}}"),
            obj("IR4", "ItemRevision", "{'item_revision_id':'A','items_tag':{'ref':'IT4'},'owning_user':{'ref':'U2'},'owning_group':{'ref':'G2'}}"),
            obj("IT3", "Item", "{'item_id':'000300','object_name':'board'}"),
            obj("IR3", "ItemRevision", "{'item_revision_id':'A','object_name':'board','items_tag':{'ref':'IT3'}}"),
            obj("FZ", "ImanFile", "{'original_file_name':'clone_in.zip'}"), obj("FORM", "Form", "{'object_name':'notes'}"),
            obj("Dnofile", "Dataset:EDAGenPCBCAD", "{'object_name':'nofile','ref_list':[{'ref':'FORM'}],'ref_names':['PCB']}")));
        // Five DirectModelAssembly datasets under IR2, each with a one-line PLMXML file; the one
        // named Export shares its name with variant rule VR1, which IR2 references.
        for (String scName : new String[] {"asm1", "asm2", "asm3", "asm4", "Export"})
        {
            zObjects.add(dataset("IR2", "DirectModelAssembly", scName, "PLMXML", scName + ".plmxml", "<PLMXML/>"));
        }
        // Each row gives dataset type, named reference and file pattern; all four types list tool
        // TL-JT.
        for (String[] az : new String[][] {{"EDAGenPCBCAD", "PCB", "*.pcbdoc"}, {"EDAGenSchem", "SCH", "*.schdoc"}, {"PCBFATF", "XFatf", "*.xfatf"}, {"SCHFATF", "XSCH", "*.xsch"}})
        {
            zObjects.add(obj("DT-" + az[0], "DatasetType", "{'datasettype_name':'" + az[0] + "','list_of_tools':[{'ref':'TL-JT'}],'ref_names':['" + az[1] + "'],'ref_file_extensions':['" + az[2] + "']}"));
        }
        // The board file names its circuit as sub1, the platform separator and sub1.xfatf, the
        // same relative path the circuit file gets under result below.
        zObjects.add(dataset("IR3", "EDAGenPCBCAD", "board", "PCB", "board.pcbdoc", "<Board><CircuitFile>sub1" + File.separator + "sub1.xfatf</CircuitFile></Board>"));
        zObjects.add(dataset("IR3", "EDAGenSchem", "sheet", "SCH", "sheet.schdoc", "<Schematic/>"));
        // dataset() gives IR4's dataset owner U2 and group G2, the owner check that NX3 must fail.
        zObjects.add(dataset("IR4", "UGMASTER", "locked", "UGPART", "locked.prt", "part"));
        // Items 000500 and 000600 with revisions IR5 and IR6 owned by U1 and one UGMASTER dataset
        // each, Dnx5 and Dnx6.
        for (String scItem : new String[] {"5", "6"})
        {
            zObjects.add(obj("IT" + scItem, "Item", "{'item_id':'000" + scItem + "00'}"));
            zObjects.add(obj("IR" + scItem, "ItemRevision", "{'item_revision_id':'A','items_tag':{'ref':'IT" + scItem + "'},'owning_user':{'ref':'U1'}}"));
            zObjects.add(dataset("IR" + scItem, "UGMASTER", "nx" + scItem, "UGPART", "nx" + scItem + ".prt", "part"));
        }
        // Volume file behind ImanFile FZ, which BC5 carries as its cloneInputFile.
        write("tc/volume/clone_in.zip", "zip");
        // Absolute directory passed as FilePath to every barcode request.
        String scBarcodes = s_zHome.home.resolve("barcodes").toString();
        // The replace calls append extra properties to a request's props by rewriting its closing
        // }}, for the data file of BC5 and the type of FM1 and FM3.
        zObjects.addAll(Arrays.asList(request("JT1", "plmxmltojt", "Dasm1", "IR2"),
            request("JT2", "plmxmltojt", "Dasm2", "IR2", "DestDatasetRelation", "IMAN_manifestation"),
            request("JT3", "plmxmltojt", "Dasm3", "IR2"), request("JT4", "plmxmltojt", "D1", "IR1"),
            request("QL1", "qlcreate", "Dasm1", "IR2"), request("QL2", "qlcreate", "Dasm2", "IR2", "ScheduleVariants", "true", "VariantPriority", "3"),
            request("QL3", "qlcreate", "Dasm3", "IR2"), request("QL5", "qlcreate", "Dasm4", "IR2", "ScheduleVariants", "true", "RevisionRule", "none"),
            request("NX1", "nxclone", "IR1", null), request("NX3", "nxclone", "IR4", null),
            request("BC5", "bc_clone", "IR5", null, "operation", "import").replace("}}", ",'dataFilesKeys':['cloneInputFile'],'dataFiles':[{'ref':'FZ'}]}}"),
            request("BC6", "bc_clone", "IR6", null, "single_part", "yes"),
            request("EC1", "altium", "Dboard", "IR3"), request("EC2", "ecadsch", "Dsheet", "IR3"), request("EC3", "altium", "D1", "IR1"),
            request("EC4", "altium", "Dnofile", "IR3"),
            request("FM1", "fmstransfer", "F1", "D1").replace("}}", ",'type':'transfer'}}"),
            request("FM3", "fmstransfer", "Fnx5", "Dnx5").replace("}}", ",'type':'bogus'}}"),
            request("BAR1", "barcodeimagecreationservice", "IR1", null, "ItemRevUid", "IR1", "Message", "bc1", "FilePath", scBarcodes),
            request("BAR2", "barcodeimagecreationservice", "IR2", null, "ItemRevUid", "IR2", "Message", "bc2", "FilePath", scBarcodes, "Relation", "IMAN_capture"),
            request("BAR3", "barcodeimagecreationservice", "IR3", null, "ItemRevUid", "IR3", "Message", "bc3", "FilePath", scBarcodes),
            request("BAR5", "barcodeimagecreationservice", "IR5", null, "ItemRevUid", "IR5", "Message", "bc5", "FilePath", scBarcodes)));
        // Files and relations made by dataset() are already in the store, since it adds them while
        // this list is built.
        s_zHome.add(zObjects.toArray(new String[0]));
        // Three result lines that NX1's load turns into its result, message and ticket0 arguments.
        write("staging/DC/TNX1/result/results.txt", "0\nexported\nTICKET\n");
        // The zip that BC6's load attaches to the request as its cloneOutputFile.
        write("staging/DC/TBC6/result/single.zip", "zip");
        // Circuit output at the relative path named in board.pcbdoc, from which the child item
        // sub1 is loaded.
        write("staging/DC/TEC1/result/sub1/sub1.xfatf", "<Circuit/>");
        // Images only for bc1 to bc3; bc5 has none, so BAR5 has nothing to load.
        for (String scImage : new String[] {"bc1", "bc2", "bc3"})
        {
            write("barcodes/" + scImage + ".png", "png");
        }
        s_zHome.password("secret");
        s_zHome.start("com.teamcenter.ets.ServiceMode");
        s_zHome.awaitLeaving(IN_PROCESS, REQUESTS);
        List<String> zMore = new ArrayList<String>();
        // Collects every request now in the store, including those the run created, and waits for
        // them too; a request created after this snapshot is not waited for.
        for (JsonObject zRequest : objects("DispatcherRequest"))
        {
            zMore.add(zRequest.get("@uid").getAsString());
        }
        s_zHome.awaitLeaving(IN_PROCESS, zMore.toArray(new String[0]));
        s_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
    }

    @AfterClass
    public static void tearDown()
    {
        s_zHome.close();
    }

    private static String obj(String scUid, String scClass, String scProps)
    {
        // Dataset:UGMASTER gives class Dataset and type UGMASTER; every apostrophe becomes a
        // double quote, so values cannot contain one.
        String[] azClass = scClass.split(":");
        return ("{'uid':'" + scUid + "','class':'" + azClass[0] + (azClass.length > 1 ? "','type':'" + azClass[1] : "") + "','props':" + scProps + "}").replace('\'', '"');
    }

    private static String rel(String scType, String scPrimary, String scSecondary)
    {
        // The uid joins R with both uids, so rel("IMAN_reference", "IR2", "VR1") gives RIR2VR1;
        // two relations between the same pair would share a uid.
        return obj("R" + scPrimary + scSecondary, "ImanRelation:" + scType, "{'primary_object':{'ref':'" + scPrimary + "'},'secondary_object':{'ref':'" + scSecondary + "'}}");
    }

    /** A dataset D<name> with one file F<name> in the volume, related to the revision by IMAN_specification; IR4's belong to U2. */
    private static String dataset(String scRev, String scType, String scName, String scRef, String scFile, String scText) throws Exception
    {
        // Owner 2 for IR4 only; every other dataset gets U1 and G1.
        String scOwner = scRev.equals("IR4") ? "2" : "1";
        // The volume file, its ImanFile and the relation are written at once, while the dataset
        // object itself is returned for the caller to add; dataset("IR3", "EDAGenSchem", "sheet",
        // ...) makes Dsheet with file Fsheet for sheet.schdoc.
        write("tc/volume/" + scFile, scText);
        s_zHome.add(obj("F" + scName, "ImanFile", "{'original_file_name':'" + scFile + "'}"), rel("IMAN_specification", scRev, "D" + scName));
        return obj("D" + scName, "Dataset:" + scType, "{'object_name':'" + scName + "','revision_number':1,'ref_list':[{'ref':'F" + scName + "'}],'ref_names':['" + scRef
            + "'],'owning_user':{'ref':'U" + scOwner + "'},'owning_group':{'ref':'G" + scOwner + "'}}");
    }

    /**
     * Always INITIAL with priority 2 and task id T<uid>; values are not escaped, and a null
     * secondary leaves secondaryObjects empty.
     */
    private static String request(String scUid, String scService, String scPrimary, String scSecondary, String... ascArgs)
    {
        StringBuilder zKeys = new StringBuilder();
        StringBuilder zValues = new StringBuilder();
        // ascArgs must alternate key and value with an even count, or the value lookup throws.
        for (int i = 0; i < ascArgs.length; i += 2)
        {
            zKeys.append(i > 0 ? "," : "").append("'").append(ascArgs[i]).append("'");
            zValues.append(i > 0 ? "," : "").append("'").append(ascArgs[i + 1]).append("'");
        }
        return obj(scUid, "DispatcherRequest", "{'providerName':'SIEMENS','serviceName':'" + scService + "','currentState':'INITIAL','priority':2,'taskID':'T" + scUid
            + "','primaryObjects':[{'ref':'" + scPrimary + "'}],'secondaryObjects':[" + (scSecondary == null ? "" : "{'ref':'" + scSecondary + "'}")
            + "],'argumentKeys':[" + zKeys + "],'argumentData':[" + zValues + "]}");
    }

    private static void write(String scPath, String scText) throws Exception
    {
        Path zPath = s_zHome.home.resolve(scPath);
        // Creates missing parent directories, so nested staging paths can be written before the DC
        // makes them.
        Files.createDirectories(zPath.getParent());
        Files.write(zPath, scText.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String scPath) throws Exception
    {
        return new String(Files.readAllBytes(s_zHome.home.resolve(scPath)), StandardCharsets.UTF_8);
    }

    /** The store objects of a class (all when null), their props with "@uid", "@type" and "@file" added. */
    private static List<JsonObject> objects(String scClass) throws Exception
    {
        // Reads the store afresh on each call, so results reflect its current state. Each props
        // object gets @uid, @type falling back to the class, and @file, which becomes JSON null
        // when the object has no file.
        List<JsonObject> zFound = new ArrayList<JsonObject>();
        for (JsonElement zObject : s_zHome.readStore().getAsJsonArray("objects"))
        {
            JsonObject zObj = zObject.getAsJsonObject();
            if (scClass == null || zObj.get("class").getAsString().equals(scClass))
            {
                JsonObject zProps = zObj.getAsJsonObject("props");
                zProps.add("@uid", zObj.get("uid"));
                zProps.add("@type", zObj.has("type") ? zObj.get("type") : zObj.get("class"));
                zProps.add("@file", zObj.get("file"));
                zFound.add(zProps);
            }
        }
        return zFound;
    }

    private static JsonObject object(String scUid) throws Exception
    {
        // Linear search over a fresh read of all objects; null when no uid matches.
        for (JsonObject zObj : objects(null))
        {
            if (zObj.get("@uid").getAsString().equals(scUid))
            {
                return zObj;
            }
        }
        return null;
    }

    private static String ref(JsonObject zProps, String scName)
    {
        JsonElement zValue = zProps.get(scName);
        // For an array property only the first element counts, so primaryObjects
        // [{"ref":"DExport"}] gives DExport; a missing or null property gives null.
        zValue = zValue != null && zValue.isJsonArray() ? ((JsonArray) zValue).get(0) : zValue;
        return zValue == null || zValue.isJsonNull() ? null : zValue.getAsJsonObject().get("ref").getAsString();
    }

    /** The object named scName related by scRelation to scPrimary, null if none. */
    private static JsonObject related(String scPrimary, String scRelation, String scName) throws Exception
    {
        // Returns the first relation of that type from scPrimary whose secondary object carries
        // object_name scName.
        for (JsonObject zRel : objects("ImanRelation"))
        {
            JsonObject zOther = object(ref(zRel, "secondary_object"));
            if (zRel.get("@type").getAsString().equals(scRelation) && scPrimary.equals(ref(zRel, "primary_object"))
                && zOther.has("object_name") && zOther.get("object_name").getAsString().equals(scName))
            {
                return zOther;
            }
        }
        return null;
    }

    /** Asserts the dataset holds one file of that name under that named reference. */
    private static void assertFile(JsonObject zDataset, String scRef, String scFile) throws Exception
    {
        // Only the first named reference and the first file of ref_list are compared.
        assertEquals(scRef, zDataset.getAsJsonArray("ref_names").get(0).getAsString());
        assertEquals(scFile, s_zHome.props(ref(zDataset, "ref_list")).get("original_file_name").getAsString());
    }

    private static String arg(String scUid, String scKey) throws Exception
    {
        JsonObject zProps = s_zHome.props(scUid);
        // argumentKeys and argumentData are parallel arrays: the key's index picks the value, and
        // an absent key gives null.
        int i = Arrays.asList(new Gson().fromJson(zProps.get("argumentKeys"), String[].class)).indexOf(scKey);
        return i < 0 ? null : zProps.getAsJsonArray("argumentData").get(i).getAsString();
    }

    /** The requests qlcreate scheduled for variants (they name their ParentTaskID). */
    private static List<JsonObject> variantRequests() throws Exception
    {
        List<JsonObject> zFound = new ArrayList<JsonObject>();
        for (JsonObject zRequest : objects("DispatcherRequest"))
        {
            // Kept only when created by the run and carrying a ParentTaskID argument.
            if (!Arrays.asList(REQUESTS).contains(zRequest.get("@uid").getAsString()) && arg(zRequest.get("@uid").getAsString(), "ParentTaskID") != null)
            {
                zFound.add(zRequest);
            }
        }
        return zFound;
    }


    @Test
    public void plmxmltojtLoadsTheJtAndKeepsDestinationOverridesToTheirRequest() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("JT1"));
        // The task's SrcDatasetFilename option names the source PLMXML file.
        assertTrue(read("cache/DC/tasks/TJT1.xml").contains("<Option name=\"SrcDatasetFilename\" value=\"asm1.plmxml\"/>"));
        // Without DestDatasetRelation the JT dataset is attached by IMAN_Rendering, under named
        // reference JTPART with the file <name>.jt; JT2's argument switches it to
        // IMAN_manifestation.
        assertFile(related("IR2", "IMAN_Rendering", "asm1"), "JTPART", "asm1.jt");
        assertEquals("COMPLETE", s_zHome.state("JT2"));
        assertFile(related("IR2", "IMAN_manifestation", "asm2"), "JTPART", "asm2.jt");
        assertEquals("COMPLETE", s_zHome.state("JT3"));
        assertFile(related("IR2", "IMAN_Rendering", "asm3"), "JTPART", "asm3.jt");
    }

    @Test
    public void plmxmltojtRefusesAnotherSourceDatasetType() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("JT4"));
        assertTrue(s_zHome.taskLog("TJT4").contains("Invalid dataset type: UGMASTER, expecting: DirectModelAssembly"));
    }

    @Test
    public void qlcreateStagesThePlmxmlAndSchedulesVariantsOnlyWhenItsRequestSaysSo() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("QL1"));
        assertTrue(new File(s_zHome.home.toFile(), "staging/DC/TQL1/asm1.plmxml").isFile());
        String scTask = read("cache/DC/tasks/TQL1.xml");
        // The PLMXML is staged and related by IMAN_specification, and the task carries no
        // MapperResults.
        assertTrue(scTask.contains("<Option name=\"DatasetRelation\" value=\"IMAN_specification\"/>"));
        assertFalse(scTask.contains("MapperResults"));
        List<String> zParents = new ArrayList<String>();
        for (JsonObject zRequest : variantRequests())
        {
            String scUid = zRequest.get("@uid").getAsString();
            zParents.add(arg(scUid, "ParentTaskID"));
            assertEquals("Export", arg(scUid, "VariantRule"));
            assertEquals("DExport", ref(zRequest, "primaryObjects"));
            assertEquals(3, zRequest.get("priority").getAsInt());
            assertEquals("COMPLETE", zRequest.get("currentState").getAsString());
        }
        assertTrue(zParents.contains("TQL2"));
        // QL1 and QL3 do not set ScheduleVariants, so no variant names them as parent.
        assertFalse(zParents.contains("TQL1") || zParents.contains("TQL3"));
        assertEquals("COMPLETE", s_zHome.state("QL3"));
    }

    @Test
    public void qlcreateChecksTheRulesBeforeSchedulingVariants() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("QL5"));
        // The unknown rule none ends QL5 before any variant is scheduled.
        assertTrue(s_zHome.taskLog("TQL5").contains("The specified revision rule was not found: none"));
        for (JsonObject zRequest : variantRequests())
        {
            assertFalse("TQL5".equals(arg(zRequest.get("@uid").getAsString(), "ParentTaskID")));
        }
    }

    @Test
    public void nxcloneWritesTheCliNameAndLoadsTheCloneResults() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("NX1"));
        // The staged CLI file names the revision as @DB/<item id>/<revision id>.
        assertEquals("-assembly=\"@DB/000123/A\"", read("staging/DC/TNX1/TNX1.txt").trim());
        // The three lines of results.txt come back as the result, message and ticket0 arguments,
        // in that order.
        assertEquals("0", arg("NX1", "result"));
        assertEquals("exported", arg("NX1", "message"));
        assertEquals("TICKET", arg("NX1", "ticket0"));
    }

    @Test
    public void nxcloneRefusesAnOwnerWithoutExportAccess() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("NX3"));
        assertTrue(s_zHome.taskLog("TNX3").contains("Owner of submitted task (dcuser) does not have permission to export item revision"));
    }

    @Test
    public void bcCloneImportsOnlyForOperationImportAndAttachesTheExportZip() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("BC5"));
        // operation=import adds the load_log_file line and stages the clone_in.zip attached as
        // cloneInputFile.
        assertEquals("-assembly=\"@DB/000500/A\"\n-load_log_file=tcin_import_input.clone", read("staging/DC/TBC5/TBC5.txt").trim());
        assertTrue(new File(s_zHome.home.toFile(), "staging/DC/TBC5/clone_in.zip").isFile());
        assertEquals("COMPLETE", s_zHome.state("BC6"));
        // single_part=yes switches the option from -assembly to -part, and the result zip becomes
        // the data file under the key cloneOutputFile.
        assertEquals("-part=\"@DB/000600/A\"", read("staging/DC/TBC6/TBC6.txt").trim());
        assertEquals("cloneOutputFile", s_zHome.props("BC6").getAsJsonArray("dataFilesKeys").get(0).getAsString());
        assertEquals("single.zip", s_zHome.props(ref(s_zHome.props("BC6"), "dataFiles")).get("original_file_name").getAsString());
    }

    @Test
    public void ecadpcbLoadsPcbWithItsCircuitsAndSchematicWithItsOwnLoader() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("EC1"));
        String scTask = read("cache/DC/tasks/TEC1.xml");
        // An altium request is scheduled as service pcbtofatf with translator name protel3.
        assertTrue(scTask.contains("service=\"pcbtofatf\"") && scTask.contains("<Option name=\"TRANS_NAME\" value=\"protel3\"/>"));
        assertFile(related("IR3", "IMAN_Rendering", "board"), "XFatf", "board.xfatf");
        // The circuit named in the board file becomes a PCBCircuit item related from IT3 by
        // IMAN_reference.
        JsonObject zChild = related("IT3", "IMAN_reference", "sub1");
        assertEquals("PCBCircuit", zChild.get("@type").getAsString());
        JsonObject zChildRev = null;
        for (JsonObject zRev : objects("ItemRevision"))
        {
            // Keeps the last revision whose items_tag points at the child item.
            zChildRev = zChild.get("@uid").getAsString().equals(ref(zRev, "items_tag")) ? zRev : zChildRev;
        }
        // The child's rendering dataset is named after its item id and revision A.
        String scChildDataset = zChild.get("item_id").getAsString() + "/A";
        assertFile(related(zChildRev.get("@uid").getAsString(), "IMAN_Rendering", scChildDataset), "XFatf", "sub1.xfatf");
        // IR3's first structure revision lists the child item as its first child.
        assertEquals(zChild.get("@uid").getAsString(), ref(s_zHome.props(ref(s_zHome.props("IR3"), "structure_revisions")), "children"));
        assertEquals("COMPLETE", s_zHome.state("EC2"));
        // The schematic goes through its own loader with TRANS_TYPE SCH and gets an XSCH
        // rendering.
        assertTrue(read("cache/DC/tasks/TEC2.xml").contains("<Option name=\"TRANS_TYPE\" value=\"SCH\"/>"));
        assertFile(related("IR3", "IMAN_Rendering", "sheet"), "XSCH", "sheet.xsch");
    }

    @Test
    public void ecadpcbRefusesOtherDatasetTypesAndDatasetsWithoutFile() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("EC3"));
        assertTrue(s_zHome.taskLog("TEC3").contains("The dataset is neither of type EDAGenPCBCAD nor EDAGenSchem."));
        assertEquals("TERMINAL", s_zHome.state("EC4"));
        // Dnofile's only reference is a Form, so it has no input file.
        assertTrue(s_zHome.taskLog("TEC4").contains("ERROR - The dataset has no input file."));
    }

    @Test
    public void fmstransferMovesTheFileAndItsCleanupRequestRemovesTheFormerCopy() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("FM1"));
        JsonObject zFile = null;
        for (JsonObject zObj : objects("ImanFile"))
        {
            // Keeps F1's props, including @file, the volume name the file has after the transfer.
            zFile = zObj.get("@uid").getAsString().equals("F1") ? zObj : zFile;
        }
        String scCopy = zFile.get("@file").getAsString();
        // The moved copy keeps the original name after an underscore prefix, and the former
        // part1.prt is gone from the volume.
        assertTrue(scCopy, scCopy.endsWith("_part1.prt") && new File(s_zHome.home.toFile(), "tc/volume/" + scCopy).isFile());
        assertFalse(new File(s_zHome.home.toFile(), "tc/volume/part1.prt").exists());
        // No cleanup stays pending once the cleanup request has completed.
        assertEquals(0, zFile.getAsJsonArray("pending_cleanup").size());
        JsonObject zCleanup = null;
        for (JsonObject zRequest : objects("DispatcherRequest"))
        {
            // The cleanup request is the one whose type is cleanup; if several exist, the last one
            // wins.
            zCleanup = "cleanup".equals(zRequest.has("type") ? zRequest.get("type").getAsString() : null) ? zRequest : zCleanup;
        }
        assertEquals("COMPLETE", zCleanup.get("currentState").getAsString());
        // It runs at priority 1 on the same file and dataset, and its ticket0 argument starts with
        // TCFMS-.
        assertEquals(1, zCleanup.get("priority").getAsInt());
        assertEquals("F1", ref(zCleanup, "primaryObjects"));
        assertEquals("D1", ref(zCleanup, "secondaryObjects"));
        assertTrue(arg(zCleanup.get("@uid").getAsString(), "ticket0").startsWith("TCFMS-"));
    }

    @Test
    public void fmstransferRefusesAnUnknownRequestType() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("FM3"));
        // The message quotes the rejected type in braces.
        assertTrue(s_zHome.taskLog("TFM3").contains("Unknown request type (expected transfer or cleanup): {bogus}"));
    }

    @Test
    public void barcodeAttachesTheImageByTheRelationOfItsOwnRequest() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("BAR1"));
        // Without a Relation argument the image is attached by Pka0DgtAssetRepresentation under
        // named reference Image.
        assertFile(related("IR1", "Pka0DgtAssetRepresentation", "bc1"), "Image", "bc1.png");
        assertEquals("COMPLETE", s_zHome.state("BAR2"));
        assertFile(related("IR2", "IMAN_capture", "bc2"), "Image", "bc2.png");
        assertEquals("COMPLETE", s_zHome.state("BAR3"));
        assertFile(related("IR3", "Pka0DgtAssetRepresentation", "bc3"), "Image", "bc3.png");
    }

    @Test
    public void barcodeWithoutItsImageLoadsNothing() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("BAR5"));
        // The request still ends COMPLETE, but no image dataset is related.
        assertNull(related("IR5", "Pka0DgtAssetRepresentation", "bc5"));
    }
}
