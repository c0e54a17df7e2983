// Stand-in for the Teamcenter server: replacement of the SOA service core.DataManagementService, computed on the store.
package com.teamcenter.services.strong.core;

import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateRelationsResponse;
import com.teamcenter.services.strong.core._2006_03.DataManagement.ObjectOwner;
import com.teamcenter.services.strong.core._2006_03.DataManagement.Relationship;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdInfo;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdItemOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdItemRevOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdPref;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdResponse;
import com.teamcenter.services.strong.core._2007_01.DataManagement.VecStruct;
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
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.DatasetType;
import com.teamcenter.soa.client.model.strong.ItemRevision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/** Reads, changes and relates objects of the store. */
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
                relationsByType(s, mo, r.serviceData, (type, other) -> wanted(pref, type)).forEach((type, relations) -> {
                    ExpandGRMRelationsData d = new ExpandGRMRelationsData();
                    d.relationName = type;
                    d.otherSideObjects = relations.stream().map(rel -> secondary(s, rel)).toArray(ModelObject[]::new);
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
        ExpandGRMRelationsResponse2 r = new ExpandGRMRelationsResponse2();
        r.serviceData = new ServiceData();
        List<ExpandGRMRelationsOutput2> outputs = new ArrayList<>();
        try (Store s = con.begin()) {
            for (ModelObject mo : objects) {
                ExpandGRMRelationsOutput2 out = new ExpandGRMRelationsOutput2();
                out.inputObject = mo;
                List<ExpandGRMRelationsData2> list = new ArrayList<>();
                relationsByType(s, mo, r.serviceData, (type, other) -> wanted(s, pref, type, other)).forEach((type, relations) -> {
                    ExpandGRMRelationsData2 d = new ExpandGRMRelationsData2();
                    d.relationName = type;
                    d.relationshipObjects = new ExpandGRMRelationship[relations.size()];
                    for (int i = 0; i < relations.size(); i++) {
                        d.relationshipObjects[i] = new ExpandGRMRelationship();
                        d.relationshipObjects[i].relation = relations.get(i);
                        d.relationshipObjects[i].otherSideObject = secondary(s, relations.get(i));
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
                List<GetItemFromIdItemRevOutput> revs = new ArrayList<>();
                for (ModelObject rev : s.objects("ItemRevision")) {
                    String revId = s.property(rev, "item_revision_id").getStringValue();
                    if (rev instanceof ItemRevision && item.equals(s.property(rev, "items_tag").getModelObjectValue())
                            && (info.revIds == null || info.revIds.length == 0 || Arrays.asList(info.revIds).contains(revId))) {
                        GetItemFromIdItemRevOutput out = new GetItemFromIdItemRevOutput();
                        out.itemRevision = (ItemRevision) rev;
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

    /** @return the relations whose primary is mo, by relation type, that the filter (type, secondary) accepts */
    private static Map<String, List<ModelObject>> relationsByType(Store s, ModelObject mo, ServiceData data,
            BiPredicate<String, ModelObject> filter) {
        Map<String, List<ModelObject>> byType = new LinkedHashMap<>();
        if (s.load(mo, data)) {
            for (ModelObject rel : s.relations(mo, null)) {
                String type = s.typeName(rel);
                if (filter.test(type, secondary(s, rel))) {
                    byType.computeIfAbsent(type, k -> new ArrayList<>()).add(rel);
                }
            }
        }
        return byType;
    }

    private static ModelObject secondary(Store s, ModelObject relation) {
        return s.property(relation, "secondary_object").getModelObjectValue();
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
