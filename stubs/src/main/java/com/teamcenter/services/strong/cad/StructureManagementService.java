// Stand-in for the Teamcenter server: replacement of the SOA service cad.StructureManagementService
// (revision and variant rules, BOM windows, structure edits).
//
// Structure shape in the store (what this file reads and writes):
//   ItemRevision   props.structure_revisions = [{"ref": <PSBOMViewRevision>}]  (the first one is expanded)
//   PSBOMViewRevision (class) props.children = [{"ref": <ItemRevision or Item>}, ...]
//     an ItemRevision child is precise; an Item child is configured to that item's latest revision
//     (the last of its revision_list) whatever the revision rule.
// A BOM window is stored while it is open: a BOMWindow {top_line, revision_rule} and one BOMLine per
// line {bl_window, bl_revision, bl_child_lines}; closeBOMWindows deletes them. A revision met again
// below itself gets no child lines.
package com.teamcenter.services.strong.cad;

import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateBOMWindowsInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateBOMWindowsOutput;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateBOMWindowsResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateOrUpdateRelativeStructureInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateOrUpdateRelativeStructurePref;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateOrUpdateRelativeStructureResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.GetRevisionRulesResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.GetVariantRulesResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.RelativeStructureChildInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.RevisionRuleInfo;
import com.teamcenter.services.strong.core.ServerObjects;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.BOMWindow;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.RevisionRule;
import com.teamcenter.soa.client.model.strong.VariantRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Revision rules, saved variant rules, BOM windows and structures of the store. */
public class StructureManagementService {
    private final Connection con;

    private StructureManagementService(Connection con) {
        this.con = con;
    }

    public static StructureManagementService getService(Connection con) {
        return new StructureManagementService(con);
    }

    /** @return every RevisionRule of the store */
    public GetRevisionRulesResponse getRevisionRules() {
        GetRevisionRulesResponse r = new GetRevisionRulesResponse();
        List<RevisionRuleInfo> rules = new ArrayList<>();
        try (Store s = con.begin()) {
            for (ModelObject mo : s.objects("RevisionRule")) {
                if (mo instanceof RevisionRule) {
                    RevisionRuleInfo info = new RevisionRuleInfo();
                    info.revRule = (RevisionRule) mo;
                    mo.setLoaded();
                    rules.add(info);
                }
            }
        }
        r.output = rules.toArray(new RevisionRuleInfo[0]);
        return r;
    }

    /** @return per item revision, the VariantRules related to it (by any relation) */
    public GetVariantRulesResponse getVariantRules(ItemRevision[] revisions) {
        GetVariantRulesResponse r = new GetVariantRulesResponse();
        r.inputItemRevToVarRules = new LinkedHashMap<>();
        try (Store s = con.begin()) {
            for (ItemRevision rev : revisions) {
                List<VariantRule> rules = new ArrayList<>();
                for (ModelObject rel : rev == null ? new ArrayList<ModelObject>() : s.relations(rev, null)) {
                    ModelObject other = s.property(rel, "secondary_object").getModelObjectValue();
                    if (other instanceof VariantRule) {
                        other.setLoaded();
                        rules.add((VariantRule) other);
                    }
                }
                r.inputItemRevToVarRules.put(rev, rules.toArray(new VariantRule[0]));
            }
        }
        return r;
    }

    /**
     * Opens a window per input on the structure of itemRev (the latest revision of item when
     * itemRev is null) and builds all its lines; the window and every line come back loaded.
     */
    public CreateBOMWindowsResponse createBOMWindows(CreateBOMWindowsInfo[] infos) {
        CreateBOMWindowsResponse r = new CreateBOMWindowsResponse();
        r.serviceData = new ServiceData();
        List<CreateBOMWindowsOutput> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (CreateBOMWindowsInfo info : infos) {
                ModelObject top = info.itemRev != null ? info.itemRev : info.item != null ? latest(s, info.item) : null;
                if (!(top instanceof ItemRevision)) {
                    r.serviceData.addPartialError(Store.ERROR_INVALID, "No item revision to open a BOM window on.");
                    continue;
                } else if (!s.load(top, r.serviceData)) {
                    continue;
                }
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("revision_rule", info.revRuleConfigInfo != null ? info.revRuleConfigInfo.revRule : null);
                CreateBOMWindowsOutput out = new CreateBOMWindowsOutput();
                out.bomWindow = (BOMWindow) runtime(s, "BOMWindow", p);
                out.bomLine = line(s, out.bomWindow, top, new ArrayList<>());
                s.set(out.bomWindow, "top_line", out.bomLine);
                r.serviceData.addPlainObject(out.bomWindow);
                outputs.add(out);
            }
        }
        r.output = outputs.toArray(new CreateBOMWindowsOutput[0]);
        return r;
    }

    /** Closes the windows: deletes them and their lines. */
    public ServiceData closeBOMWindows(BOMWindow[] windows) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (BOMWindow window : windows) {
                if (s.load(window, data)) {
                    for (ModelObject line : s.objects("BOMLine")) {
                        if (window.equals(s.property(line, "bl_window").getModelObjectValue())) {
                            s.delete(line);
                        }
                    }
                    s.delete(window);
                }
            }
        }
        return data;
    }

    /**
     * Adds the children to the structure of each parent ItemRevision (its first PSBOMViewRevision,
     * made when it has none): as ItemRevisions when precise, else as their Items. A child already
     * there (same item) is replaced by the new entry. viewType and the flag are not used.
     */
    public CreateOrUpdateRelativeStructureResponse createOrUpdateRelativeStructure(CreateOrUpdateRelativeStructureInfo[] infos,
            String viewType, boolean flag, CreateOrUpdateRelativeStructurePref pref) {
        CreateOrUpdateRelativeStructureResponse r = new CreateOrUpdateRelativeStructureResponse();
        r.serviceData = new ServiceData();
        try (Store s = con.begin()) {
            for (CreateOrUpdateRelativeStructureInfo info : infos) {
                if (!(info.parent instanceof ItemRevision)) {
                    r.serviceData.addPartialError(Store.ERROR_INVALID, info.parent + " is no item revision.");
                    continue;
                } else if (!s.load(info.parent, r.serviceData)) {
                    continue;
                }
                ModelObject[] bvrs = s.property(info.parent, "structure_revisions").getModelObjectArrayValue();
                ModelObject bvr = bvrs.length > 0 ? bvrs[0] : null;
                if (bvr == null) {
                    String name = s.property(info.parent, "item_id").getStringValue() + "/"
                            + s.property(info.parent, "item_revision_id").getStringValue() + "-view";
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("object_name", name);
                    p.put("children", new ModelObject[0]);
                    bvr = ServerObjects.create(s, con, "PSBOMViewRevision", null, p);
                    s.set(info.parent, "structure_revisions", new ModelObject[] {bvr});
                }
                List<ModelObject> children = new ArrayList<>(Arrays.asList(s.property(bvr, "children").getModelObjectArrayValue()));
                for (RelativeStructureChildInfo c : info.childInfo == null ? new RelativeStructureChildInfo[0] : info.childInfo) {
                    if (!(c.child instanceof ItemRevision)) {
                        r.serviceData.addPartialError(Store.ERROR_INVALID, c.child + " is no item revision.");
                        continue;
                    } else if (!s.load(c.child, r.serviceData)) {
                        continue;
                    }
                    ModelObject item = s.property(c.child, "items_tag").getModelObjectValue();
                    children.removeIf(old -> old == null || old.equals(item) || item != null && item.equals(s.property(old, "items_tag").getModelObjectValue()));
                    children.add(info.precise || item == null ? c.child : item);
                }
                s.set(bvr, "children", children);
                s.touch(bvr, con.getSessionUser());
            }
        }
        return r;
    }

    /** Makes the line of rev and, unless rev is on the path above it, the lines of its children. */
    private BOMLine line(Store s, BOMWindow window, ModelObject rev, List<ModelObject> path) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("bl_window", window);
        p.put("bl_revision", rev);
        BOMLine line = (BOMLine) runtime(s, "BOMLine", p);
        List<ModelObject> childLines = new ArrayList<>();
        if (!path.contains(rev)) {
            path.add(rev);
            ModelObject[] bvrs = s.property(rev, "structure_revisions").getModelObjectArrayValue();
            for (ModelObject child : bvrs.length > 0 && bvrs[0] != null ? s.property(bvrs[0], "children").getModelObjectArrayValue() : new ModelObject[0]) {
                ModelObject childRev = child instanceof Item ? latest(s, child) : child;
                if (childRev instanceof ItemRevision) {
                    childRev.setLoaded();
                    childLines.add(line(s, window, childRev, path));
                }
            }
            path.remove(path.size() - 1);
        }
        s.set(line, "bl_child_lines", childLines);
        return line;
    }

    /** @return a new object of the open window (loaded, no owner) */
    private static ModelObject runtime(Store s, String cls, Map<String, Object> props) {
        ModelObject mo = s.create(null, cls, null, props);
        mo.setLoaded();
        return mo;
    }

    /** @return the latest revision of an item, or null */
    private static ModelObject latest(Store s, ModelObject item) {
        return s.property(item, "item_revision").getModelObjectValue();
    }
}
