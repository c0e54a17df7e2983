// Stand-in for the Teamcenter server: replacement of the SOA service core.DataManagementService, computed on the store.
package com.teamcenter.services.strong.core;

import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateDatasetsOutput;
import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateDatasetsResponse;
import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateItemsOutput;
import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateItemsResponse;
import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateRelationsResponse;
import com.teamcenter.services.strong.core._2006_03.DataManagement.DatasetProperties;
import com.teamcenter.services.strong.core._2006_03.DataManagement.ItemProperties;
import com.teamcenter.services.strong.core._2006_03.DataManagement.ObjectOwner;
import com.teamcenter.services.strong.core._2006_03.DataManagement.Relationship;
import com.teamcenter.services.strong.core._2006_03.DataManagement.ReviseProperties;
import com.teamcenter.services.strong.core._2006_03.DataManagement.ReviseResponse;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdInfo;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdItemOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdItemRevOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdPref;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdResponse;
import com.teamcenter.services.strong.core._2007_01.DataManagement.VecStruct;
import com.teamcenter.services.strong.core._2007_01.DataManagement.WhereReferencedInfo;
import com.teamcenter.services.strong.core._2007_01.DataManagement.WhereReferencedOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.WhereReferencedResponse;
import com.teamcenter.services.strong.core._2007_06.DataManagement.DatasetTypeInfo;
import com.teamcenter.services.strong.core._2007_06.DataManagement.DatasetTypeInfoResponse;
import com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsData;
import com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsOutput;
import com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsPref;
import com.teamcenter.services.strong.core._2007_06.DataManagement.ExpandGRMRelationsResponse;
import com.teamcenter.services.strong.core._2007_06.DataManagement.ReferenceInfo;
import com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter;
import com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter2;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsData2;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsOutput2;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsPref2;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationsResponse2;
import com.teamcenter.services.strong.core._2007_09.DataManagement.ExpandGRMRelationship;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateIn;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateOut;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateResponse;
import com.teamcenter.services.strong.core._2009_10.DataManagement.GetItemFromAttributeInfo;
import com.teamcenter.services.strong.core._2009_10.DataManagement.GetItemFromAttributeItemOutput;
import com.teamcenter.services.strong.core._2009_10.DataManagement.GetItemFromAttributeItemRevOutput;
import com.teamcenter.services.strong.core._2009_10.DataManagement.GetItemFromAttributeResponse;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.DatasetType;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/** Reads, creates, changes and relates objects of the store. */
public class DataManagementService {
    private final Connection con;

    private DataManagementService(Connection con) {
        this.con = con;
    }

    public static DataManagementService getService(Connection con) {
        return new DataManagementService(con);
    }

    /** Loads the objects' properties into the client; @return them as plain objects */
    public ServiceData getProperties(ModelObject[] objects, String[] names) {
        // The names are ignored and every property of each object is loaded, just as
        // refreshObjects does. Teamcenter's getProperties loads only the properties named.
        return refreshObjects(objects);
    }

    /** Re-reads the store and loads the objects' properties; @return them as plain objects */
    public ServiceData refreshObjects(ModelObject[] objects) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (ModelObject mo : objects) {
                if (mo != null && s.load(mo, data)) {
                    data.addPlainObject(mo);
                }
            }
        }
        return data;
    }

    /** @return the objects of these uids, loaded, as plain objects */
    public ServiceData loadObjects(String[] uids) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (String uid : uids) {
                ModelObject mo = s.object(uid);
                if (mo == null) {
                    data.addPartialError(Store.ERROR_NOT_FOUND, "No object with uid " + uid + ".");
                } else {
                    mo.setLoaded();
                    data.addPlainObject(mo);
                }
            }
        }
        return data;
    }

    /** @param values property name to VecStruct (or String[]), values as strings */
    public ServiceData setProperties(ModelObject[] objects, Map<?, ?> values) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (ModelObject mo : objects) {
                if (s.load(mo, data)) {
                    for (Map.Entry<?, ?> e : values.entrySet()) {
                        Object v = e.getValue();
                        s.setStrings(mo, e.getKey().toString(), v instanceof VecStruct ? ((VecStruct) v).stringVec
                                : v instanceof String[] ? (String[]) v : new String[] {String.valueOf(v)});
                    }
                    s.touch(mo, con.getSessionUser());
                }
            }
        }
        return data;
    }

    /** Deletes the objects (null entries are skipped) and the relations they are part of. */
    public ServiceData deleteObjects(ModelObject[] objects) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (ModelObject mo : objects) {
                if (mo != null && s.load(mo, data)) {
                    s.delete(mo);
                }
            }
        }
        return data;
    }

    public ServiceData changeOwnership(ObjectOwner[] owners) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (ObjectOwner o : owners) {
                if (s.load(o.object, data)) {
                    if (o.owner != null) {
                        s.set(o.object, "owning_user", o.owner);
                    }
                    if (o.group != null) {
                        s.set(o.object, "owning_group", o.group);
                    }
                    s.touch(o.object, con.getSessionUser());
                }
            }
        }
        return data;
    }

    public CreateRelationsResponse createRelations(Relationship[] relations) {
        CreateRelationsResponse r = new CreateRelationsResponse();
        r.serviceData = new ServiceData();
        try (Store s = con.begin()) {
            for (Relationship rel : relations) {
                if (rel.relationType == null || rel.relationType.isEmpty()) {
                    r.serviceData.addPartialError(Store.ERROR_INVALID, "No relation type given.");
                } else if (s.load(rel.primaryObject, r.serviceData) && s.load(rel.secondaryObject, r.serviceData)) {
                    s.relate(rel.primaryObject, rel.relationType, rel.secondaryObject);
                }
            }
        }
        return r;
    }

    public ServiceData deleteRelations(Relationship[] relations) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (Relationship rel : relations) {
                boolean found = false;
                for (ModelObject r : rel.primaryObject == null ? new ArrayList<ModelObject>() : s.relations(rel.primaryObject, rel.relationType)) {
                    if (rel.secondaryObject != null && rel.secondaryObject.equals(s.property(r, "secondary_object").getModelObjectValue())) {
                        s.delete(r);
                        found = true;
                    }
                }
                if (!found) {
                    data.addPartialError(Store.ERROR_NOT_FOUND, "No " + rel.relationType + " relation from "
                            + rel.primaryObject + " to " + rel.secondaryObject + ".");
                }
            }
        }
        return data;
    }

    /** @return per object, its secondaries grouped by relation type (the types pref.info names, or all) */
    public ExpandGRMRelationsResponse expandGRMRelationsForPrimary(ModelObject[] objects, ExpandGRMRelationsPref pref) {
        ExpandGRMRelationsResponse r = new ExpandGRMRelationsResponse();
        r.serviceData = new ServiceData();
        List<ExpandGRMRelationsOutput> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (ModelObject mo : objects) {
                ExpandGRMRelationsOutput out = new ExpandGRMRelationsOutput();
                out.inputObject = mo;
                List<ExpandGRMRelationsData> list = new ArrayList<>();
                relationsByType(s, mo, true, r.serviceData, (type, other) -> wanted(pref, type)).forEach((type, relations) -> {
                    ExpandGRMRelationsData d = new ExpandGRMRelationsData();
                    d.relationName = type;
                    d.otherSideObjects = relations.stream().map(rel -> otherSide(s, rel, true)).toArray(ModelObject[]::new);
                    list.add(d);
                });
                out.otherSideObjData = list.toArray(new ExpandGRMRelationsData[0]);
                outputs.add(out);
            }
        }
        r.output = outputs.toArray(new ExpandGRMRelationsOutput[0]);
        return r;
    }

    /** @return per object, its relations and their secondaries grouped by relation type (filtered by pref.info) */
    public ExpandGRMRelationsResponse2 expandGRMRelationsForPrimary(ModelObject[] objects, ExpandGRMRelationsPref2 pref) {
        return expand(objects, pref, true);
    }

    /** @return per object, the relations to it and their primaries grouped by relation type (filtered by pref.info) */
    public ExpandGRMRelationsResponse2 expandGRMRelationsForSecondary(ModelObject[] objects, ExpandGRMRelationsPref2 pref) {
        return expand(objects, pref, false);
    }

    private ExpandGRMRelationsResponse2 expand(ModelObject[] objects, ExpandGRMRelationsPref2 pref, boolean forPrimary) {
        ExpandGRMRelationsResponse2 r = new ExpandGRMRelationsResponse2();
        r.serviceData = new ServiceData();
        List<ExpandGRMRelationsOutput2> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (ModelObject mo : objects) {
                ExpandGRMRelationsOutput2 out = new ExpandGRMRelationsOutput2();
                out.inputObject = mo;
                List<ExpandGRMRelationsData2> list = new ArrayList<>();
                relationsByType(s, mo, forPrimary, r.serviceData, (type, other) -> wanted(s, pref, type, other)).forEach((type, relations) -> {
                    ExpandGRMRelationsData2 d = new ExpandGRMRelationsData2();
                    d.relationName = type;
                    d.relationshipObjects = new ExpandGRMRelationship[relations.size()];
                    for (int i = 0; i < relations.size(); i++) {
                        d.relationshipObjects[i] = new ExpandGRMRelationship();
                        d.relationshipObjects[i].relation = relations.get(i);
                        d.relationshipObjects[i].otherSideObject = otherSide(s, relations.get(i), forPrimary);
                    }
                    list.add(d);
                });
                out.relationshipData = list.toArray(new ExpandGRMRelationsData2[0]);
                outputs.add(out);
            }
        }
        r.output = outputs.toArray(new ExpandGRMRelationsOutput2[0]);
        return r;
    }

    /**
     * @param levels how many levels up to follow (-1: all)
     * @return per object, the WorkspaceObjects that refer to it (by a relation to it or a property
     *         holding it), and at level 2 and up those that refer to these
     */
    public WhereReferencedResponse whereReferenced(WorkspaceObject[] objects, int levels) {
        WhereReferencedResponse r = new WhereReferencedResponse();
        r.serviceData = new ServiceData();
        r.output = new WhereReferencedOutput[objects.length];
        try (Store s = con.begin()) {
            for (int i = 0; i < objects.length; i++) {
                List<WhereReferencedInfo> infos = new ArrayList<>();
                List<ModelObject> level = new ArrayList<>();
                Set<ModelObject> seen = new HashSet<>();
                if (s.load(objects[i], r.serviceData)) {
                    level.add(objects[i]);
                    seen.add(objects[i]);
                }
                for (int depth = 1; !level.isEmpty() && (levels < 0 || depth <= levels); depth++) {
                    List<ModelObject> next = new ArrayList<>();
                    for (ModelObject mo : level) {
                        for (Map.Entry<ModelObject, String> e : s.referencers(mo).entrySet()) {
                            if (e.getKey() instanceof WorkspaceObject && seen.add(e.getKey())) {
                                WhereReferencedInfo info = new WhereReferencedInfo();
                                info.referencer = (WorkspaceObject) e.getKey();
                                info.relation = e.getValue();
                                info.level = depth;
                                info.referencer.setLoaded();
                                infos.add(info);
                                next.add(e.getKey());
                            }
                        }
                    }
                    level = next;
                }
                r.output[i] = new WhereReferencedOutput();
                r.output[i].info = infos.toArray(new WhereReferencedInfo[0]);
            }
        }
        return r;
    }

    /** Creates items (item_id from the server) with a first revision "A"; relationType is not used. */
    public CreateItemsResponse createItems(ItemProperties[] properties, ModelObject container, String relationType) {
        CreateItemsResponse r = new CreateItemsResponse();
        r.serviceData = new ServiceData();
        List<CreateItemsOutput> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (ItemProperties p : properties) {
                if (p.name == null || p.name.isEmpty()) {
                    r.serviceData.addPartialError(Store.ERROR_INVALID, "An item needs a name.");
                    continue;
                }
                CreateItemsOutput out = new CreateItemsOutput();
                // The container and relationType are ignored, so the new item is not put into any
                // container. Teamcenter relates each new item to the container that is passed in.
                out.item = ServerObjects.item(s, con, p.name, p.type == null || p.type.isEmpty() ? "Item" : p.type);
                r.serviceData.addPlainObject(out.item);
                outputs.add(out);
            }
        }
        r.output = outputs.toArray(new CreateItemsOutput[0]);
        return r;
    }

    /** Creates datasets (version 1, no named references) of the given types. */
    public CreateDatasetsResponse createDatasets(DatasetProperties[] properties) {
        CreateDatasetsResponse r = new CreateDatasetsResponse();
        r.serviceData = new ServiceData();
        List<CreateDatasetsOutput> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (DatasetProperties p : properties) {
                if (p.name == null || p.name.isEmpty() || p.type == null || p.type.isEmpty()) {
                    r.serviceData.addPartialError(Store.ERROR_INVALID, "A dataset needs a name and a type.");
                    continue;
                }
                CreateDatasetsOutput out = new CreateDatasetsOutput();
                out.clientId = p.clientId;
                out.dataset = ServerObjects.dataset(s, con, p.name, p.type, 1, null);
                r.serviceData.addPlainObject(out.dataset);
                outputs.add(out);
            }
        }
        r.output = outputs.toArray(new CreateDatasetsOutput[0]);
        return r;
    }

    /** Creates one object of class boName per input, with its stringProps (a uid of the store becomes a reference). */
    public CreateResponse createObjects(CreateIn[] inputs) {
        CreateResponse r = new CreateResponse();
        r.serviceData = new ServiceData();
        List<CreateOut> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (CreateIn in : inputs) {
                if (in.data == null || in.data.boName == null || in.data.boName.isEmpty()) {
                    r.serviceData.addPartialError(Store.ERROR_INVALID, "No business object name given.");
                    continue;
                }
                ModelObject mo = ServerObjects.create(s, con, in.data.boName, null, Map.of());
                // Only stringProps are read. In Teamcenter the create input also carries int,
                // double, bool, date and reference property maps and compound inputs, which this
                // stub never applies.
                in.data.stringProps.forEach((name, value) -> s.setStrings(mo, name, new String[] {value}));
                CreateOut out = new CreateOut();
                out.clientId = in.clientId;
                out.objects = new ModelObject[] {mo};
                r.serviceData.addPlainObject(mo);
                outputs.add(out);
            }
        }
        r.output = outputs.toArray(new CreateOut[0]);
        return r;
    }

    /** @param revisions ItemRevision to ReviseProperties; @return each revised revision to its new revision */
    public ReviseResponse revise(Map<?, ?> revisions) {
        ReviseResponse r = new ReviseResponse();
        r.serviceData = new ServiceData();
        r.oldItemRevToNewItemRev = new LinkedHashMap<>();
        try (Store s = con.begin()) {
            for (Map.Entry<?, ?> e : revisions.entrySet()) {
                if (!(e.getKey() instanceof ItemRevision)) {
                    r.serviceData.addPartialError(Store.ERROR_INVALID, e.getKey() + " is no item revision.");
                    continue;
                }
                ItemRevision rev = (ItemRevision) e.getKey();
                ReviseProperties p = (ReviseProperties) e.getValue();
                ItemRevision next = s.load(rev, r.serviceData)
                        ? ServerObjects.revise(s, con, rev, p == null ? null : p.name, p == null ? null : p.revId, r.serviceData) : null;
                if (next != null) {
                    r.oldItemRevToNewItemRev.put(rev, next);
                    r.serviceData.addPlainObject(next);
                }
            }
        }
        return r;
    }

    /** @return per name, the DatasetType whose datasettype_name it is, with its ref_names/ref_file_extensions */
    public DatasetTypeInfoResponse getDatasetTypeInfo(String[] names) {
        DatasetTypeInfoResponse r = new DatasetTypeInfoResponse();
        r.serviceData = new ServiceData();
        List<DatasetTypeInfo> infos = new ArrayList<>();
        try (Store s = con.begin()) {
            for (String name : names) {
                ModelObject type = s.find("DatasetType", "datasettype_name", name);
                if (!(type instanceof DatasetType)) {
                    r.serviceData.addPartialError(Store.ERROR_NOT_FOUND, "No dataset type " + name + ".");
                    continue;
                }
                DatasetTypeInfo info = new DatasetTypeInfo();
                info.tag = (DatasetType) type;
                type.setLoaded();
                String[] refNames = s.property(type, "ref_names").getStringArrayValue();
                String[] extensions = s.property(type, "ref_file_extensions").getStringArrayValue();
                info.refInfos = new ReferenceInfo[refNames.length];
                for (int i = 0; i < refNames.length; i++) {
                    info.refInfos[i] = new ReferenceInfo();
                    info.refInfos[i].referenceName = refNames[i];
                    info.refInfos[i].fileExtension = i < extensions.length ? extensions[i] : "";
                }
                infos.add(info);
            }
        }
        r.infos = infos.toArray(new DatasetTypeInfo[0]);
        return r;
    }

    /** @return per Item (by item_id), its ItemRevisions (items_tag) with the revision ids asked for (all when none) */
    public GetItemFromIdResponse getItemFromId(GetItemFromIdInfo[] infos, int nRev, GetItemFromIdPref pref) {
        GetItemFromIdResponse r = new GetItemFromIdResponse();
        r.serviceData = new ServiceData();
        List<GetItemFromIdItemOutput> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (GetItemFromIdInfo info : infos) {
                ModelObject item = s.find("Item", "item_id", info.itemId);
                if (item == null) {
                    r.serviceData.addPartialError(Store.ERROR_NOT_FOUND, "No item " + info.itemId + ".");
                    continue;
                }
                // nRev and pref are ignored here, so every revision that matches comes back. In
                // Teamcenter, nRev limits how many revisions are returned per item.
                List<GetItemFromIdItemRevOutput> revs = new ArrayList<>();
                for (ModelObject rev : s.objects("ItemRevision")) {
                    String revId = s.property(rev, "item_revision_id").getStringValue();
                    if (rev instanceof ItemRevision && item.equals(s.property(rev, "items_tag").getModelObjectValue())
                            && (info.revIds == null || info.revIds.length == 0 || Arrays.asList(info.revIds).contains(revId))) {
                        GetItemFromIdItemRevOutput out = new GetItemFromIdItemRevOutput();
                        out.itemRevision = (ItemRevision) rev;
                        rev.setLoaded();
                        revs.add(out);
                    }
                }
                GetItemFromIdItemOutput out = new GetItemFromIdItemOutput();
                out.itemRevOutput = revs.toArray(new GetItemFromIdItemRevOutput[0]);
                outputs.add(out);
            }
        }
        r.output = outputs.toArray(new GetItemFromIdItemOutput[0]);
        return r;
    }

    /**
     * @param nRev how many revisions per item, the latest first (0 or less: all)
     * @return per input, the Items whose properties have all the given values, each with its revisions
     */
    public GetItemFromAttributeResponse getItemFromAttribute(GetItemFromAttributeInfo[] infos, int nRev, GetItemFromIdPref pref) {
        GetItemFromAttributeResponse r = new GetItemFromAttributeResponse();
        r.serviceData = new ServiceData();
        List<GetItemFromAttributeItemOutput> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (GetItemFromAttributeInfo info : infos) {
                boolean found = false;
                for (ModelObject item : s.objects("Item")) {
                    if (info.itemAttributes.isEmpty() || !info.itemAttributes.entrySet().stream()
                            .allMatch(a -> a.getValue().equals(s.property(item, a.getKey()).getStringValue()))) {
                        continue;
                    }
                    List<ModelObject> revisions = new ArrayList<>(Arrays.asList(s.property(item, "revision_list").getModelObjectArrayValue()));
                    Collections.reverse(revisions);
                    GetItemFromAttributeItemOutput out = new GetItemFromAttributeItemOutput();
                    out.itemRevOutput = revisions.stream().limit(nRev > 0 ? nRev : revisions.size()).map(rev -> {
                        GetItemFromAttributeItemRevOutput o = new GetItemFromAttributeItemRevOutput();
                        o.itemRevision = (ItemRevision) rev;
                        rev.setLoaded();
                        return o;
                    }).toArray(GetItemFromAttributeItemRevOutput[]::new);
                    item.setLoaded();
                    outputs.add(out);
                    found = true;
                }
                if (!found) {
                    r.serviceData.addPartialError(Store.ERROR_NOT_FOUND, "No item with " + info.itemAttributes + ".");
                }
            }
        }
        r.output = outputs.toArray(new GetItemFromAttributeItemOutput[0]);
        return r;
    }

    /**
     * @return the relations from mo (forPrimary) or to mo, by relation type, that the filter
     *         (type, other side) accepts; the relations and their other sides are loaded
     */
    private static Map<String, List<ModelObject>> relationsByType(Store s, ModelObject mo, boolean forPrimary, ServiceData data,
            BiPredicate<String, ModelObject> filter) {
        Map<String, List<ModelObject>> byType = new LinkedHashMap<>();
        if (s.load(mo, data)) {
            for (ModelObject rel : forPrimary ? s.relations(mo, null) : s.relationsTo(mo, null)) {
                String type = s.typeName(rel);
                ModelObject other = otherSide(s, rel, forPrimary);
                if (filter.test(type, other)) {
                    byType.computeIfAbsent(type, k -> new ArrayList<>()).add(rel);
                    rel.setLoaded();
                    if (other != null) {
                        other.setLoaded();
                    }
                }
            }
        }
        return byType;
    }

    private static ModelObject otherSide(Store s, ModelObject relation, boolean forPrimary) {
        return s.property(relation, forPrimary ? "secondary_object" : "primary_object").getModelObjectValue();
    }

    private static boolean wanted(ExpandGRMRelationsPref pref, String type) {
        if (pref == null || pref.info == null || pref.info.length == 0) {
            return true;
        }
        for (RelationAndTypesFilter2 f : pref.info) {
            if (f.relationName == null || f.relationName.isEmpty() || f.relationName.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean wanted(Store s, ExpandGRMRelationsPref2 pref, String type, ModelObject other) {
        if (pref == null || pref.info == null || pref.info.length == 0) {
            return true;
        }
        for (RelationAndTypesFilter f : pref.info) {
            if ((f.relationTypeName == null || f.relationTypeName.isEmpty() || f.relationTypeName.equals(type))
                    && (f.otherSideObjectTypes == null || f.otherSideObjectTypes.length == 0
                        || (other != null && Arrays.asList(f.otherSideObjectTypes).contains(s.typeName(other))))) {
                return true;
            }
        }
        return false;
    }
}
