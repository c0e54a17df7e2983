/*
 * Sets up one dispatcher client home with preferences, dataset types, items, datasets with volume
 * files and SIEMENS dispatcher requests. It then runs the service once, until every listed request
 * has left the in-process states, and stops it, so each test only inspects the state that run left
 * behind. The helpers item, ds and request append JSON object texts to the shared s_zObjects list,
 * which is added to the home in one call before the start, so every helper call must come before
 * that add. The tests read results back through task and values, which parse a task's XML under
 * cache/DC/tasks, and through related, files and argsOfCreated, which scan the store's objects. No
 * test changes the store, so the tests do not depend on each other's order.
 */
package com.teamcenter.ets.translator.ugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The CAD visualisation plug-ins, each with requests through the DC's own Extractor, TaskPrep, Scheduler
 * and Loader in one service run: their staged files, tasks and loaded results, the update-existing rule
 * and datasets without the named reference a TaskPrep needs.
 */
public class VisualisationPluginsTest
{
    /**
     * The states awaitLeaving waits on: a request counts as finished once it is in none of them,
     * as in the COMPLETE, TERMINAL, SUPERSEDED and NO_TRANS states the tests expect.
     */
    private static final List<String> IN_PROCESS = Arrays.asList("INITIAL", "PREPARING", "SCHEDULED", "TRANSLATING", "LOADING", "SUPERSEDING");
    /**
     * Created once in runRequests, read by every test and helper, and closed in tearDown.
     */
    private static DcHome s_zHome;
    /**
     * Each entry is one store object as JSON text; they are collected here so that runRequests can
     * add them all in a single call.
     */
    private static List<String> s_zObjects = new ArrayList<String>();
    /**
     * Read by request() at call time and written into each request's priority; it stays 2 until
     * runRequests lowers it for the last three requests.
     */
    private static int s_iPriority = 2;

    @BeforeClass
    public static void runRequests() throws Exception
    {
        s_zHome = new DcHome("import=com/teamcenter/ets/translator/ugs/translators", "BadChars=#&%");
        // The preferences object is edited in place, so the changes exist only in memory until the
        // store is written back below.
        JsonObject zStore = s_zHome.readStore();
        JsonObject zPrefs = zStore.getAsJsonObject("preferences");
        for (String scPref : new String[] {"ets_ds_types=UGMASTER", "UGMASTER_ets_nr_types=UGPART", "UGMASTER_ets_dst_ds_type=UGMASTER",
            "UGMASTER_ets_dst_nr_type=JTPART", "UGMASTER_JTPART_ets_dst_nr_fileext=.jt", "UGMASTER_ets_dst_relation_type="})
        {
            // The name comes from the text before the first '=' and the value from everything
            // after it, wrapped as a one-element array. For example,
            // "UGMASTER_ets_dst_nr_type=JTPART" gives SIEMENStestcases_UGMASTER_ets_dst_nr_type =
            // ["JTPART"], and the trailing-'=' entry gives [""].
            zPrefs.add("SIEMENStestcases_" + scPref.split("=")[0], JsonParser.parseString("[\"" + scPref.split("=", 2)[1] + "\"]"));
        }
        // These two names do not take the SIEMENStestcases_ prefix, so they are added outside the
        // loop.
        zPrefs.add("CATIA_V4_translation_service_name", JsonParser.parseString("[\"SIEMENS.catiatojt\"]"));
        zPrefs.add("CATIA_V4_on_demand_generate_vis_data_priority", JsonParser.parseString("[\"2\"]"));
        // Writes the edited store to the store file before objects are added and the service
        // starts; without this, the preferences above would never leave the in-memory JsonObject.
        Files.write(s_zHome.store, zStore.toString().getBytes(StandardCharsets.UTF_8));
        // Each entry is "type namedReference extension"; for example, "ProPrt PrtFile prt" gives
        // DT-ProPrt with ref_names [PrtFile] and ref_file_extensions [*.prt].
        for (String scType : new String[] {"ProPrt PrtFile prt", "CATPart CATPart CATPart", "CATProduct CATProduct CATProduct", "Text Text txt", "catia catia model"})
        {
            String[] asc = scType.split(" ");
            s_zObjects.add("{\"uid\":\"DT-" + asc[0] + "\",\"class\":\"DatasetType\",\"props\":{\"datasettype_name\":\"" + asc[0]
                + "\",\"list_of_tools\":[{\"ref\":\"TL-NX\"}],\"ref_names\":[\"" + asc[1] + "\"],\"ref_file_extensions\":[\"*." + asc[2] + "\"]}}");
        }
        // D2 has no file, which is what RB2 needs to end TERMINAL for a missing source named
        // reference.
        ds("D2", "UGMASTER", "part2", 1, "IR1", "IMAN_specification");
        ds("D3", "UGPART", "part1-dwg", 1, "IR1", "IMAN_manifestation", "UGPART=part1-dwg.prt");
        ds("IMG1", "Image", "photo", 1, "IR1", "IMAN_specification", "Image=photo.png");
        // IMG2 has no image file; RIC2 is expected to fail on it.
        ds("IMG2", "Image", "blank", 1, "IR1", "IMAN_specification");
        item("2", "000200");
        ds("PE1", "ProPrt", "bracket", 1, "IR2", "IMAN_specification", "PrtFile=bracket.prt");
        ds("PE3", "ProPrt", "bracket2", 1, "IR2", "IMAN_specification", "PrtFile=bracket2.prt");
        // PE2 has no file, so RPJ2 fails with no named reference for nofile.
        ds("PE2", "ProPrt", "nofile", 1, "IR2", "IMAN_specification");
        // The upper-case .PRT extension is checked by RPJ3.
        ds("PE4", "ProPrt", "FLANGE", 1, "IR2", "IMAN_specification", "PrtFile=FLANGE.PRT");
        item("3", "000300");
        ds("C1", "CATPart", "wheel", 1, "IR3", "IMAN_specification", "CATPart=wheel.CATPart");
        item("32", "000320");
        ds("C2", "CATPart", "axle", 1, "IR32", "IMAN_specification", "CATPart=axle.CATPart");
        // IR31's structure holds IR3 and IR32, so the cart assembly C10 has the leaves wheel and
        // axle, which RCJ is expected to translate.
        item("31", "000310", "IR3", "IR32");
        ds("C10", "CATProduct", "cart", 1, "IR31", "IMAN_specification", "CATProduct=cart.CATProduct");
        item("34", "000340");
        ds("CV4", "catia", "frame", 1, "IR34", "IMAN_specification", "catia=frame.model");
        item("36", "000360");
        ds("C12", "CATPart", "caster", 1, "IR36", "IMAN_specification", "CATPart=caster.CATPart");
        // IR35's structure holds a CATPart (caster) and a catia dataset (frame), giving the mixed
        // assembly that RCH is expected to split.
        item("35", "000350", "IR36", "IR34");
        ds("C11", "CATProduct", "trolley", 1, "IR35", "IMAN_specification", "CATProduct=trolley.CATProduct");
        item("33", "000330");
        // C3 has no file; RCJ3 is expected to end TERMINAL with an ArrayIndexOutOfBoundsException
        // in its log.
        ds("C3", "CATPart", "bolt", 1, "IR33", "IMAN_specification");
        item("4", "000400");
        // M1, with M2 and M3 under items 000410 and 000420, matches the ItemID, ParamID and
        // CriteriaID arguments of RBM.
        ds("M1", "UGMASTER", "meshpart", 1, "IR4", "IMAN_specification", "UGPART=meshpart.prt");
        item("41", "000410");
        ds("M2", "Text", "meshparams", 1, "IR41", "IMAN_specification", "Text=params.txt");
        item("42", "000420");
        ds("M3", "Text", "meshcriteria", 1, "IR42", "IMAN_specification", "Text=criteria.txt");
        item("5", "000500");
        ds("D5", "UGMASTER", "plate", 1, "IR5", "IMAN_specification", "UGPART=plate.prt");
        // D6 already holds a JTPART file, so RTK, which has no ETSUpdOvr, is expected to be
        // refused.
        ds("D6", "UGMASTER", "disc", 1, "IR5", "IMAN_specification", "UGPART=disc.prt", "JTPART=disc.jt");
        // D7 also holds a JTPART file (FD71), but RTR passes ETSUpdOvr=true and must replace it.
        ds("D7", "UGMASTER", "cog", 1, "IR5", "IMAN_specification", "UGPART=cog.prt", "JTPART=cog.jt");
        // sources that already have results of their version (1), and one whose version is newer
        item("6", "000600");
        ds("DG", "UGMASTER", "gear", 1, "IR6", "IMAN_specification", "UGPART=gear.prt");
        // JG is an existing version-1 result of version-1 DG, which RBK must leave untouched.
        ds("JG", "DirectModel", "gear", 1, "IR6", "IMAN_Rendering", "JTPART=gear.jt");
        ds("DH", "UGMASTER", "hub", 1, "IR6", "IMAN_specification", "UGPART=hub.prt");
        ds("JH", "DirectModel", "hub", 1, "IR6", "IMAN_Rendering", "JTPART=hub.jt");
        ds("C4", "CATPart", "rim", 1, "IR6", "IMAN_specification", "CATPart=rim.CATPart");
        ds("J4", "DirectModel", "rim", 1, "IR6", "IMAN_Rendering", "JTPART=rim.jt");
        // Source version 2 against result J6's version 1, so RCV is expected to give J6 a new
        // version.
        ds("C6", "CATPart", "spoke", 2, "IR6", "IMAN_specification", "CATPart=spoke.CATPart");
        ds("J6", "DirectModel", "spoke", 1, "IR6", "IMAN_Rendering", "JTPART=spoke.jt");
        // DN and DW are the two primaries of RBS, each expected to get its own created request.
        ds("DN", "UGMASTER", "nut", 1, "IR6", "IMAN_specification", "UGPART=nut.prt");
        ds("DW", "UGMASTER", "washer", 1, "IR6", "IMAN_specification", "UGPART=washer.prt");
        request("RT", "testcases", "D5", "IR5", "RunTests", "true");
        // The quote-brace text inside the argument makes request() emit two references:
        // primaryObjects becomes [{"ref":"D1"},{"ref":"D3"}] and secondaryObjects becomes
        // [{"ref":"IR1"},{"ref":"IR1"}].
        request("RPV", "nxtopvdirect", "D1\"},{\"ref\":\"D3", "IR1\"},{\"ref\":\"IR1");
        request("RCG", "ugtocgmdirect", "D1", "IR1");
        // Null primary and secondary give empty object arrays; the quotes in the inputString value
        // are escaped by request().
        request("RNT", "nxtransdirect", null, null, "inputString", "<nxtrans part=\"000123/A\"/>", "use_module_user", "true", "outputFormat", "jt");
        request("RRF", "nxrefile", "D1", "IR1", "commandName", "refile_part");
        request("RPU", "partutility", "D3", "IR1", "commandName", "part_utility", "commandDir", "/opt/nx");
        // Numbered arguments whose values, joined in order, give the "<assy><part/></assy>" file
        // the test reads back.
        request("RTJ", "tctojt", null, null, "1", "<assy>", "2", "<part/>", "3", "</assy>");
        request("RPJ", "proetojt", "PE1\"},{\"ref\":\"PE3", "IR2\"},{\"ref\":\"IR2");
        request("RCJ", "catiatojt", "C10", "IR31");
        request("RCH", "catiatojt", "C11", "IR35");
        // The test expects SRCFILEPATH and DSTDIRPATH in the task options to be replaced by
        // absolute staging paths, with FILENAMEWITHOUTEXT added.
        request("RIC", "imagecompression", "IMG1", "IR1", "SECONDARY_OBJS", "IMG1", "SRCFILEPATH", "?", "DSTDIRPATH", "?");
        // The PartPath, ParameterFilePath and CriteriaFilePath values are expected in the written
        // XML as the staged file names, not as given here.
        request("RBM", "batchmesh", "M1", "IR4", "ItemID", "000400", "RevID", "A", "ParamID", "000410", "ParamRev", "A", "CriteriaID",
            "000420", "CriteriaRev", "A", "PartUID", "M1", "PartFileName", "meshpart.prt", "ItemKey", "item_id=000400", "ParamKey",
            "item_id=000410", "CriteriaKey", "item_id=000420", "PartPath", "?", "ParameterFilePath", "?", "CriteriaFilePath", "?",
            "Re-UseStatus", "false", "ImportFileDetails1", "nas", "ImportFileDetails2", "dat");
        request("RBK", "basic", "DG", "IR6");
        // Two primaries together with ETSUpdOvr; the test expects this request to be SUPERSEDED by
        // one created request per primary, each carrying ETSUpdOvr=true.
        request("RBS", "basic", "DN\"},{\"ref\":\"DW", "IR6\"},{\"ref\":\"IR6", "ETSUpdOvr", "true");
        request("RTK", "testcases", "D6", "IR5");
        request("RCV", "catiatojt", "C6", "IR6");
        request("RB2", "basic", "D2", "IR1");
        request("RPJ2", "proetojt", "PE2", "IR2");
        request("RPJ3", "proetojt", "PE4", "IR2");
        request("RCJ3", "catiatojt", "C3", "IR33");
        request("RIC2", "imagecompression", "IMG2", "IR1", "SECONDARY_OBJS", "IMG2");
        // extracted last, RCK (no ETSUpdOvr) after the two with it, so that their loads follow its extract
        s_iPriority = 1;
        request("RTR", "testcases", "D7", "IR5", "ETSUpdOvr", "true");
        request("RBR", "basic", "DH", "IR6", "ETSUpdOvr", "true");
        s_iPriority = 0;
        request("RCK", "catiatojt", "C4", "IR6");
        // Adds every collected object in one call; any helper call after this line would never
        // reach the store.
        s_zHome.add(s_zObjects.toArray(new String[0]));
        s_zHome.password("secret");
        s_zHome.start("com.teamcenter.ets.ServiceMode");
        // Blocks until each named request is in no IN_PROCESS state, so that every test sees a
        // finished request.
        s_zHome.awaitLeaving(IN_PROCESS, "R1", "RT", "RPV", "RCG", "RNT", "RRF", "RPU", "RTJ", "RPJ", "RCJ", "RCH", "RIC", "RBM", "RBR", "RTR",
            "RBK", "RBS", "RTK", "RCK", "RCV", "RB2", "RPJ2", "RPJ3", "RCJ3", "RIC2");
        // Stops the service only after all requests have left processing, so that later store
        // reads see final states.
        s_zHome.run("com.teamcenter.ets.ServiceMode", "-stop");
    }

    @AfterClass
    public static void tearDown()
    {
        s_zHome.close();
    }

    /** An item with revision A (IT<id>, IR<id>), whose structure has the child revisions given. */
    private static void item(String scId, String scItemId, String... ascChildren)
    {
        // Example: item("31", "000310", "IR3", "IR32") adds IT31, then BVR31 with children IR3 and
        // IR32, then IR31, which refers to IT31 and BVR31.
        s_zObjects.add("{\"uid\":\"IT" + scId + "\",\"class\":\"Item\",\"props\":{\"item_id\":\"" + scItemId + "\"}}");
        // Stays empty when there are no children, so the revision then gets no structure_revisions
        // property.
        String scBvr = "";
        if (ascChildren.length > 0)
        {
            s_zObjects.add("{\"uid\":\"BVR" + scId + "\",\"class\":\"PSBOMViewRevision\",\"props\":{\"children\":[{\"ref\":\""
                + String.join("\"},{\"ref\":\"", ascChildren) + "\"}]}}");
            scBvr = ",\"structure_revisions\":[{\"ref\":\"BVR" + scId + "\"}]";
        }
        // The revision id is always A, which the batchmesh arguments and the @DB strings the tests
        // expect rely on.
        s_zObjects.add("{\"uid\":\"IR" + scId + "\",\"class\":\"ItemRevision\",\"props\":{\"item_revision_id\":\"A\",\"items_tag\":{\"ref\":\"IT"
            + scId + "\"}" + scBvr + "}}");
    }

    /** A dataset of version iRev with a file per "namedReference=file" (in the volume), related to the primary. */
    private static void ds(String scUid, String scType, String scName, int iRev, String scPrimary, String scRelation, String... ascFiles)
        throws Exception
    {
        // The two builders are filled in step, so the i-th reference in ref_list and the i-th name
        // in ref_names belong together; files() depends on this pairing.
        StringBuilder zRefs = new StringBuilder();
        StringBuilder zNames = new StringBuilder();
        for (int i = 0; i < ascFiles.length; i++)
        {
            // asc[0] is the named reference and asc[1] is the original file name.
            String[] asc = ascFiles[i].split("=");
            Files.write(s_zHome.home.resolve("tc/volume/" + scUid + "_" + asc[1]), (scUid + " " + asc[1]).getBytes(StandardCharsets.UTF_8));
            // The file uid is "F" plus the dataset uid plus the index, for example FD50 for D5's
            // first file. file_ext is the text after the first dot, so "FLANGE.PRT" gives "PRT".
            s_zObjects.add("{\"uid\":\"F" + scUid + i + "\",\"class\":\"ImanFile\",\"props\":{\"original_file_name\":\"" + asc[1]
                + "\",\"file_ext\":\"" + asc[1].substring(asc[1].indexOf('.') + 1) + "\"},\"file\":\"" + scUid + "_" + asc[1] + "\"}");
            // A comma goes before every element but the first, keeping both JSON arrays valid.
            zRefs.append(i == 0 ? "" : ",").append("{\"ref\":\"F").append(scUid).append(i).append("\"}");
            zNames.append(i == 0 ? "" : ",").append("\"").append(asc[0]).append("\"");
        }
        s_zObjects.add("{\"uid\":\"" + scUid + "\",\"class\":\"Dataset\",\"type\":\"" + scType + "\",\"props\":{\"object_name\":\"" + scName
            + "\",\"revision_number\":" + iRev + ",\"ref_list\":[" + zRefs + "],\"ref_names\":[" + zNames + "],\"owning_user\":{\"ref\":\"U1\"}}}");
        // The relation REL<uid> links the primary to the dataset; related() finds results through
        // this same shape.
        s_zObjects.add("{\"uid\":\"REL" + scUid + "\",\"class\":\"ImanRelation\",\"type\":\"" + scRelation + "\",\"props\":{\"primary_object\":{\"ref\":\"" + scPrimary
            + "\"},\"secondary_object\":{\"ref\":\"" + scUid + "\"}}}");
    }

    /** A request for SIEMENS/service with task id T<uid>, its primary and secondary object(s) and argument key/value pairs. */
    private static void request(String scUid, String scService, String scPrimary, String scSecondary, String... ascArgs)
    {
        // The keys and the values go into two parallel arrays, argumentKeys and argumentData.
        StringBuilder zKeys = new StringBuilder();
        StringBuilder zData = new StringBuilder();
        // The arguments are read in pairs, so an odd count makes ascArgs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ascArgs.length; i += 2)
        {
            zKeys.append(i == 0 ? "" : ",").append("\"").append(ascArgs[i]).append("\"");
            // Only values get their quotes escaped, which keeps values such as <nxtrans
            // part="000123/A"/> valid inside the JSON string; keys are inserted as they are.
            zData.append(i == 0 ? "" : ",").append("\"").append(ascArgs[i + 1].replace("\"", "\\\"")).append("\"");
        }
        // The task id is "T" plus the uid, for example TRPV for RPV; the tests use it for
        // staging/DC/<task id> and for the task XML.
        s_zObjects.add("{\"uid\":\"" + scUid + "\",\"class\":\"DispatcherRequest\",\"props\":{\"providerName\":\"SIEMENS\",\"serviceName\":\""
            + scService + "\",\"currentState\":\"INITIAL\",\"priority\":" + s_iPriority + ",\"taskID\":\"T" + scUid + "\",\"primaryObjects\":["
            + (scPrimary == null ? "" : "{\"ref\":\"" + scPrimary + "\"}") + "],\"secondaryObjects\":["
            + (scSecondary == null ? "" : "{\"ref\":\"" + scSecondary + "\"}") + "],\"argumentKeys\":[" + zKeys + "],\"argumentData\":["
            + zData + "],\"owning_user\":{\"ref\":\"U1\"}}}");
    }

    private static String file(String scPath) throws Exception
    {
        // Reads a file under the home, as UTF-8 text, for exact comparison.
        return new String(Files.readAllBytes(s_zHome.home.resolve(scPath)), StandardCharsets.UTF_8);
    }

    private static Element task(String scTaskId) throws Exception
    {
        // Parses cache/DC/tasks/<id>.xml again on each call and returns its root element.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(s_zHome.home.resolve("cache/DC/tasks/" + scTaskId + ".xml").toFile()).getDocumentElement();
    }

    /** The values of the elements of a tag in the task: attribute scAttr, or name=value for Option and UserDefAttribute. */
    private static List<String> values(String scTaskId, String scTag, String scAttr) throws Exception
    {
        List<String> zValues = new ArrayList<String>();
        NodeList zList = task(scTaskId).getElementsByTagName(scTag);
        for (int i = 0; i < zList.getLength(); i++)
        {
            Element zElem = (Element) zList.item(i);
            // With no attribute given, an element yields name=value, or type=value when it has no
            // name attribute; for example, an Option with name commandName and value refile_part
            // gives "commandName=refile_part".
            zValues.add(scAttr != null ? zElem.getAttribute(scAttr) : zElem.getAttribute(zElem.hasAttribute("name") ? "name" : "type")
                + "=" + zElem.getAttribute("value"));
        }
        return zValues;
    }

    /** The uid of the dataset of that name related to the primary by the relation, null if none. */
    private static String related(String scPrimary, String scRelation, String scName) throws Exception
    {
        // Reads the store again on each call, so it sees the objects the run created.
        for (JsonElement zObject : s_zHome.readStore().getAsJsonArray("objects"))
        {
            JsonObject zObj = zObject.getAsJsonObject();
            JsonObject zProps = zObj.getAsJsonObject("props");
            // Matches on relation type, primary reference and the secondary dataset's object_name,
            // and returns the first relation that matches in store order.
            if (zObj.has("type") && zObj.get("type").getAsString().equals(scRelation) && ref(zProps, "primary_object").equals(scPrimary)
                && s_zHome.props(ref(zProps, "secondary_object")).get("object_name").getAsString().equals(scName))
            {
                return ref(zProps, "secondary_object");
            }
        }
        return null;
    }

    private static String ref(JsonObject zProps, String scName)
    {
        // Returns the uid inside a {"ref": ...} property; it fails if the property is missing.
        return zProps.getAsJsonObject(scName).get("ref").getAsString();
    }

    /** The named references and files of a dataset: "JTPART=part1.jt(<file uid>)". */
    private static List<String> files(String scDataset) throws Exception
    {
        JsonObject zProps = s_zHome.props(scDataset);
        List<String> zFiles = new ArrayList<String>();
        // Pairs ref_list[i] with ref_names[i]; for example, D5's first entry gives
        // "UGPART=plate.prt(FD50)".
        for (int i = 0; i < zProps.getAsJsonArray("ref_list").size(); i++)
        {
            String scFile = zProps.getAsJsonArray("ref_list").get(i).getAsJsonObject().get("ref").getAsString();
            zFiles.add(zProps.getAsJsonArray("ref_names").get(i).getAsString() + "=" + s_zHome.props(scFile).get("original_file_name").getAsString()
                + "(" + scFile + ")");
        }
        return zFiles;
    }

    /** The arguments of the request the DC created for exactly these primary objects: "[keys][values]". */
    private static String argsOfCreated(String... ascPrimaries) throws Exception
    {
        // Builds the exact JSON text Gson prints for the array, so order matters: ("C12", "C11")
        // matches only [{"ref":"C12"},{"ref":"C11"}].
        String scPrimaries = "[{\"ref\":\"" + String.join("\"},{\"ref\":\"", ascPrimaries) + "\"}]";
        for (JsonElement zObject : s_zHome.readStore().getAsJsonArray("objects"))
        {
            JsonObject zProps = zObject.getAsJsonObject().getAsJsonObject("props");
            if (zProps.has("primaryObjects") && zProps.getAsJsonArray("primaryObjects").toString().equals(scPrimaries))
            {
                // Returns the key array text followed by the data array text, for example
                // ["CATParentTaskID"]["TRCH"].
                return zProps.get("argumentKeys").toString() + zProps.get("argumentData");
            }
        }
        return null;
    }


    /** The DirectModel result of the source: related, named as the source, holding name.jt (not the given file). */
    private static String assertJt(String scRev, String scName) throws Exception
    {
        String scJt = related(scRev, "IMAN_Rendering", scName);
        // Exactly one file is required, so a result that also kept an older file would fail here.
        assertEquals(1, files(scJt).size());
        assertTrue(files(scJt).toString(), files(scJt).get(0).startsWith("JTPART=" + scName + ".jt("));
        // Returns the uid so that callers can check whether an existing result dataset, such as JH
        // or J6, was reused.
        return scJt;
    }

    @Test
    public void basicCreatesTheConfiguredResultDatasetOnTheItemRevision() throws Exception
    {
        // R1's task id is read from its properties, not derived from its uid.
        String scTaskId = s_zHome.props("R1").get("taskID").getAsString();
        assertEquals("COMPLETE", s_zHome.state("R1"));
        assertTrue(new File(s_zHome.home.toFile(), "staging/DC/" + scTaskId + "/part1.prt").isFile());
        // containsAll allows further user attributes in the task.
        assertTrue(values(scTaskId, "UserDefAttribute", null).containsAll(Arrays.asList("priobjuid=D1", "secobjuid=IR1")));
        assertEquals(Arrays.asList("visfile=part1.jt"), values(scTaskId, "MapperResults", null));
        assertJt("IR1", "part1");
    }

    @Test
    public void testcasesLoadsIntoTheSourceDatasetAndCreatesItsTestRequest() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RT"));
        // The source file stays first with its own file uid, and the result is appended after it.
        assertEquals("UGPART=plate.prt(FD50)", files("D5").get(0));
        assertTrue(files("D5").toString(), files("D5").get(1).startsWith("JTPART=plate.jt("));
        assertTrue(s_zHome.taskLog("TRT").contains("In Test Cases"));
        // Looks at the first TestCase request only and returns once its checks pass.
        for (JsonElement zObject : s_zHome.readStore().getAsJsonArray("objects"))
        {
            JsonObject zProps = zObject.getAsJsonObject().getAsJsonObject("props");
            if (zProps.has("type") && zProps.get("type").getAsString().equals("TestCase"))
            {
                assertEquals("D5", zProps.getAsJsonArray("primaryObjects").get(0).getAsJsonObject().get("ref").getAsString());
                assertEquals(7, zProps.getAsJsonArray("argumentKeys").size());
                // The number of data files must equal the number of entries in the home's conf
                // directory.
                assertEquals(s_zHome.home.resolve("conf").toFile().list().length, zProps.getAsJsonArray("dataFilesKeys").size());
                return;
            }
        }
        fail("no TestCase request");
    }

    @Test
    public void nxtopvdirectWritesTheDbStringsAndDatasetTags() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RPV"));
        // One @DB line per primary; D3 is a manifestation dataset, so its line adds
        // /manifestation/<name>.
        assertEquals("@DB/000123/A\n@DB/000123/A/manifestation/part1-dwg\n", file("staging/DC/TRPV/TRPV.txt"));
        assertEquals("\"-dataset_tag=D1\"\n\"-dataset_tag=D3\"\n", file("staging/DC/TRPV/copy_ug_rel_status.txt"));
        assertEquals(Arrays.asList("PROPERTY", "SOURCE"), values("TRPV", "TranslationSrcInfo", "filetype"));
        assertEquals(Arrays.asList("copy_ug_rel_status.txt", "TRPV.txt"), values("TRPV", "TranslationSrcInfo", "filename"));
        assertEquals(Arrays.asList("ITEM_TYPE_0=ItemRevision", "ITEM_TYPE_1=ItemRevision"), values("TRPV", "Option", null));
    }

    @Test
    public void ugtocgmdirectWritesTheDbStringOfItsService() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RCG"));
        assertEquals("@DB/000123/A\n", file("staging/DC/TRCG/TRCG.txt"));
        assertEquals(Arrays.asList("TRCG.txt"), values("TRCG", "TranslationSrcInfo", "filename"));
    }

    @Test
    public void nxtransdirectWritesItsInputStringAndPassesTheOtherArguments() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RNT"));
        assertEquals("<nxtrans part=\"000123/A\"/>\n", file("staging/DC/TRNT/nxtrans.xml"));
        // changeOwnerToCad=true is expected in addition to the passed arguments.
        assertEquals(Arrays.asList("use_module_user=true", "outputFormat=jt", "changeOwnerToCad=true"), values("TRNT", "Option", null));
    }

    @Test
    public void nxrefileWritesTheNxtopvdirectDbStringWithItsCommand() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RRF"));
        assertEquals("@DB/000123/A\n", file("staging/DC/TRRF/TRRF.txt"));
        assertEquals(Arrays.asList("commandName=refile_part"), values("TRRF", "Option", null));
    }

    @Test
    public void partutilityWritesTheNxtopvdirectDbStringWithItsCommand() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RPU"));
        assertEquals("@DB/000123/A/manifestation/part1-dwg\n", file("staging/DC/TRPU/TRPU.txt"));
        assertEquals(Arrays.asList("commandName=part_utility", "commandDir=/opt/nx"), values("TRPU", "Option", null));
    }

    @Test
    public void tctojtJoinsTheNumberedArgumentsAndLoads() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RTJ"));
        String scXml = values("TRTJ", "TranslationSrcInfo", "filename").get(0);
        // The XML file name is generated, so only its prefix and suffix are checked.
        assertTrue(scXml, scXml.startsWith("assyjt") && scXml.endsWith(".xml"));
        assertEquals("<assy><part/></assy>", file("staging/DC/TRTJ/" + scXml));
        assertTrue(s_zHome.taskLog("TRTJ").contains("End database operation: SIEMENS tctojt"));
    }

    @Test
    public void proetojtTranslatesEachPartUnderItsOwnReferenceId() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RPJ"));
        // Each part gets its own TranslationData id, in request order.
        assertEquals(Arrays.asList("0", "1"), values("TRPJ", "TranslationData", "id"));
        assertEquals(Arrays.asList("bracket.prt", "bracket2.prt"), values("TRPJ", "TranslationSrcInfo", "filename"));
        assertEquals(Arrays.asList("visfile=bracket.jt", "visfile=bracket2.jt"), values("TRPJ", "MapperResults", null));
        assertJt("IR2", "bracket");
        assertJt("IR2", "bracket2");
        // an upper-case extension
        assertEquals("COMPLETE", s_zHome.state("RPJ3"));
        assertJt("IR2", "FLANGE");
    }

    @Test
    public void catiatojtTranslatesTheLeavesOfAnAssemblyAndSplitsAHybridOne() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RCJ"));
        assertEquals(Arrays.asList("wheel.CATPart", "axle.CATPart"), values("TRCJ", "TranslationSrcInfo", "filename"));
        assertTrue(new File(s_zHome.home.toFile(), "staging/DC/TRCJ/axle.CATPart").isFile());
        assertJt("IR3", "wheel");
        assertJt("IR32", "axle");
        // The assembly itself gets no result; only its leaves do.
        assertEquals(null, related("IR31", "IMAN_Rendering", "cart"));
        // a hybrid (V5 and V4) assembly is split into a request per CAD type
        assertEquals("SUPERSEDED", s_zHome.state("RCH"));
        assertEquals("[\"CATParentTaskID\"][\"TRCH\"]", argsOfCreated("CV4"));
        assertEquals("[\"CATParentTaskID\"][\"TRCH\"]", argsOfCreated("C12", "C11"));
    }

    @Test
    public void imagecompressionStagesTheImageOfItsArgumentDataset() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RIC"));
        String scStaging = s_zHome.home.resolve("staging/DC/TRIC").toAbsolutePath().toString();
        // File.separator keeps the expected absolute paths correct on each platform.
        assertEquals(Arrays.asList("SECONDARY_OBJS=IMG1", "SRCFILEPATH=" + scStaging + File.separator + "photo.png", "DSTDIRPATH="
            + scStaging + File.separator + "result", "FILENAMEWITHOUTEXT=photo"), values("TRIC", "Option", null));
        assertEquals(Arrays.asList("visfile=photo.JPG"), values("TRIC", "MapperResults", null));
        assertTrue(new File(scStaging, "result/photo.JPG").isFile());
    }

    @Test
    public void batchmeshWritesTheArgumentsAsXmlWithStagedFileNames() throws Exception
    {
        assertEquals("COMPLETE", s_zHome.state("RBM"));
        String scXml = file("staging/DC/TRBM/cae_ets_batchmeshing.xml");
        assertTrue(scXml, scXml.contains("<PartPath>meshpart.prt</PartPath><ParameterFilePath>params.txt</ParameterFilePath>"
            + "<CriteriaFilePath>criteria.txt</CriteriaFilePath><BatchMeshingTargets><BatchMeshingTarget><Re-UseStatus>false</Re-UseStatus>"
            + "<MeshResultFileExtension><ImportFileDetails>nas</ImportFileDetails><ImportFileDetails>dat</ImportFileDetails>"));
        // The staged file holds the volume content written by ds(), which shows the item's Text
        // dataset file was staged.
        assertEquals("M2 params.txt", file("staging/DC/TRBM/params.txt"));
        assertTrue(new File(s_zHome.home.toFile(), "staging/DC/TRBM/criteria.txt").isFile());
        assertEquals(Arrays.asList("cae_ets_batchmeshing.xml"), values("TRBM", "TranslationSrcInfo", "filename"));
    }

    @Test
    public void existingResultsAreReplacedOnlyWithUpdateExistingOrForANewerSourceVersion() throws Exception
    {
        // ETSUpdOvr=true: the related result becomes the new version with the new file; the old one is kept as before
        assertEquals("COMPLETE", s_zHome.state("RBR"));
        // With ETSUpdOvr, the existing dataset JH is reused, but with a new file.
        assertEquals("JH", assertJt("IR6", "hub"));
        assertNotEquals("JTPART=hub.jt(FJH0)", files("JH").get(0));
        String scAnchor = ref(s_zHome.props("JH"), "rev_chain_anchor");
        // Index 1 of the anchor's revisions is taken as the earlier version, which must still hold
        // FJH0.
        String scOld = s_zHome.props(scAnchor).getAsJsonArray("revisions").get(1).getAsJsonObject().get("ref").getAsString();
        assertEquals(Arrays.asList("JTPART=hub.jt(FJH0)"), files(scOld));
        assertEquals("SUPERSEDED", s_zHome.state("RBS"));
        assertEquals("[\"ETSUpdOvr\"][\"true\"]", argsOfCreated("DN"));
        assertEquals("[\"ETSUpdOvr\"][\"true\"]", argsOfCreated("DW"));
        assertEquals("COMPLETE", s_zHome.state("RTR"));
        assertEquals(2, files("D7").size());
        // The result must be a new cog.jt file, not D7's original FD71.
        assertTrue(files("D7").toString(), files("D7").get(1).startsWith("JTPART=cog.jt(") && !files("D7").get(1).contains("FD71"));
        // without it: basic keeps the result of the same version, its TaskPrep refuses a source holding the result,
        // catiatojt leaves it out; a result of an older source version gets a new version
        assertEquals("COMPLETE", s_zHome.state("RBK"));
        assertEquals(Arrays.asList("JTPART=gear.jt(FJG0)"), files("JG"));
        // An unchanged result gains no revision chain anchor.
        assertFalse(s_zHome.props("JG").has("rev_chain_anchor"));
        assertEquals("TERMINAL", s_zHome.state("RTK"));
        assertTrue(s_zHome.taskLog("TRTK").contains("The dataset already holds the result named reference (JTPART, disc)"));
        assertEquals("NO_TRANS", s_zHome.state("RCK"));
        assertEquals(Arrays.asList("JTPART=rim.jt(FJ40)"), files("J4"));
        assertEquals("COMPLETE", s_zHome.state("RCV"));
        assertEquals("J6", assertJt("IR6", "spoke"));
        // The older source version forces version 2 of J6 with a new file.
        assertEquals(2, s_zHome.props("J6").get("revision_number").getAsInt());
        assertNotEquals(Arrays.asList("JTPART=spoke.jt(FJ60)"), files("J6"));
    }

    @Test
    public void aDatasetWithoutTheNamedReferenceItsTaskPrepNeedsFails() throws Exception
    {
        assertEquals("TERMINAL", s_zHome.state("RB2"));
        // Each failing plug-in reports the missing file in its own words in the task log.
        assertTrue(s_zHome.taskLog("TRB2").contains("The dataset has no file for the source named reference (UGPART,part2)"));
        assertEquals("TERMINAL", s_zHome.state("RPJ2"));
        assertTrue(s_zHome.taskLog("TRPJ2").contains("No named reference found for nofile"));
        assertEquals("TERMINAL", s_zHome.state("RCJ3"));
        assertTrue(s_zHome.taskLog("TRCJ3").contains("ArrayIndexOutOfBoundsException"));
        assertEquals(null, related("IR33", "IMAN_Rendering", "bolt"));
        assertEquals("TERMINAL", s_zHome.state("RIC2"));
        assertTrue(s_zHome.taskLog("TRIC2").contains("No valid image named reference found in dataset IMG2"));
    }
}
