// Stand-in for the Teamcenter server: how it creates objects, items, revisions and datasets (not part of the real SOA client).
package com.teamcenter.services.strong.core;

import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object creation shared by the services. A new object is owned by the session's user and group,
 * has a creation_date and is loaded (the server returns it). An item of type T gets the next free
 * numeric item_id (six digits) and a first revision "A" of type TRevision.
 */
public final class ServerObjects {
    private ServerObjects() {
    }

    /** Creates an object of class cls and type (null: cls) with these props. */
    public static ModelObject create(Store s, Connection con, String cls, String type, Map<String, ?> props) {
        Map<String, Object> p = new LinkedHashMap<>(props);
        p.putIfAbsent("owning_user", con.getSessionUser());
        p.putIfAbsent("owning_group", con.getSessionGroup());
        p.put("creation_date", Instant.now());
        ModelObject mo = s.create(null, cls, type, p);
        s.touch(mo, con.getSessionUser());
        mo.setLoaded();
        return mo;
    }

    /** Creates a dataset of a type with revision_number = version and no named references. */
    public static Dataset dataset(Store s, Connection con, String name, String type, int version, ModelObject tool) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("object_name", name);
        p.put("revision_number", version);
        p.put("ref_names", new String[0]);
        p.put("ref_list", new ModelObject[0]);
        if (tool != null) {
            p.put("tool_used", tool);
        }
        return (Dataset) create(s, con, "Dataset", type, p);
    }

    /** Creates an item of an item type with a new item_id, and its first revision "A". */
    public static Item item(Store s, Connection con, String name, String type) {
        int last = 0;
        for (ModelObject item : s.objects("Item")) {
            String id = s.property(item, "item_id").getStringValue();
            if (id.matches("\\d{1,9}")) {
                last = Math.max(last, Integer.parseInt(id));
            }
        }
        String itemId = String.format("%06d", last + 1);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("item_id", itemId);
        p.put("object_name", name);
        Item item = (Item) create(s, con, "Item", type, p);
        revision(s, con, item, "A", name);
        return item;
    }

    /**
     * Creates the next revision of rev's item: revision id revId (the one after the latest when
     * empty), named name (rev's name when empty). @return it, or null with a partial error in data
     * when the item already has that revision id
     */
    public static ItemRevision revise(Store s, Connection con, ItemRevision rev, String name, String revId, ServiceData data) {
        ModelObject item = s.property(rev, "items_tag").getModelObjectValue();
        if (!(item instanceof Item)) {
            data.addPartialError(Store.ERROR_INVALID, rev + " has no item (items_tag).");
            return null;
        }
        ModelObject[] revisions = s.property(item, "revision_list").getModelObjectArrayValue();
        if (revId == null || revId.isEmpty()) {
            revId = next(s.property(revisions[revisions.length - 1], "item_revision_id").getStringValue());
        }
        for (ModelObject r : revisions) {
            if (revId.equals(s.property(r, "item_revision_id").getStringValue())) {
                data.addPartialError(Store.ERROR_INVALID, "Item " + s.property(item, "item_id") + " already has revision " + revId + ".");
                return null;
            }
        }
        return revision(s, con, (Item) item, revId, name == null || name.isEmpty() ? s.property(rev, "object_name").getStringValue() : name);
    }

    private static ItemRevision revision(Store s, Connection con, Item item, String revId, String name) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("item_id", s.property(item, "item_id").getStringValue());
        p.put("item_revision_id", revId);
        p.put("object_name", name);
        p.put("items_tag", item);
        return (ItemRevision) create(s, con, "ItemRevision", s.typeName(item) + "Revision", p);
    }

    /** @return the revision id after id: A -> B, Z -> AA, 01 -> 02 */
    private static String next(String id) {
        if (id.matches("\\d+")) {
            return String.format("%0" + id.length() + "d", Long.parseLong(id) + 1);
        }
        char last = id.isEmpty() ? 'Z' : id.charAt(id.length() - 1);
        return last >= 'A' && last < 'Z' ? id.substring(0, id.length() - 1) + (char) (last + 1) : id + "A";
    }
}
