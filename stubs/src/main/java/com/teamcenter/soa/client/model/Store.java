// Stand-in for the Teamcenter server: its database, one JSON file named by -Dteamcenter.store
// (not part of the real SOA client; the stand-in's services, FMS and model classes share it).
package com.teamcenter.soa.client.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The object store of the Teamcenter stand-in.
 * <p>File shape: {@code {"preferences": {name: [values]}, "objects": [{"uid", "class", "type", "props", "file"}]}}.
 * {@code class} picks the Java class in {@code ...model.strong} (plain ModelObject when there is none),
 * {@code type} is the Teamcenter type name (default: the class). Property values are strings, numbers,
 * booleans, {@code {"ref": uid}}, {@code {"date": ISO-8601}} or arrays of these. {@code file} is the
 * path of an ImanFile's contents inside the {@code volume/} folder beside the store file.
 * GRM relations are objects of class {@code ImanRelation}: type = relation type, props
 * {@code primary_object}, {@code secondary_object}; a primary's property named after a relation type
 * lists its secondaries. A few properties are derived from others when the props lack them
 * (see {@link #derived}, e.g. an Item's revision_list).
 * <p>A service call runs as {@code try (Store s = Store.get().begin()) {...}}: begin locks the store
 * (threads, and other processes through {@code <store>.lock}) and re-reads the file when it changed
 * on disk; close writes every change back at once (temp file + rename). One ModelObject instance
 * per uid lives as long as the JVM; a re-read updates its props.
 */
public final class Store implements AutoCloseable {
    /** System property naming the store file. */
    public static final String PROPERTY = "teamcenter.store";
    /** Partial-error code: the request is not in the expected current state (known to the DC). */
    public static final int ERROR_UNMATCHED_STATE = 213008;
    /** Partial-error code of the stand-in: an object, file or type does not exist. */
    public static final int ERROR_NOT_FOUND = 214001;
    /** Partial-error code of the stand-in: invalid input. */
    public static final int ERROR_INVALID = 214002;

    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm");
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "MM/dd/yyyy HH:mm"};
    private static Store s_store;

    private final File file;
    private final File volume;
    private final ReentrantLock lock = new ReentrantLock();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Class<? extends ModelObject>> classes = new HashMap<>();
    private final Random random = new Random();
    private JsonObject root;
    private Map<String, ModelObject> objects = new LinkedHashMap<>();
    private long seenTime = -1;
    private long seenLength = -1;
    private long badTime = -1;
    private long badLength = -1;
    private boolean dirty;
    private int depth;
    private FileChannel lockChannel;
    private FileLock fileLock;

    /** @return the store named by -Dteamcenter.store (a new one when the property changed) */
    public static synchronized Store get() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("The Teamcenter stand-in needs -D" + PROPERTY + "=<store.json>");
        }
        File f = new File(path).getAbsoluteFile();
        if (s_store == null || !s_store.file.equals(f)) {
            s_store = new Store(f);
        }
        return s_store;
    }

    private Store(File file) {
        this.file = file;
        this.volume = new File(file.getParentFile(), "volume");
    }

    public File getFile() {
        return file;
    }

    /** @return the folder holding the contents of ImanFiles */
    public File getVolume() {
        return volume;
    }

    /** Starts a service call: locks the store and re-reads the file if it changed on disk. */
    public Store begin() {
        lock.lock();
        depth++;
        try {
            if (depth == 1) {
                lockFile();
                sync();
            }
        } catch (RuntimeException e) {
            close();
            throw e;
        }
        return this;
    }

    /** Ends a service call: writes the changes back and unlocks. */
    @Override
    public void close() {
        try {
            if (--depth == 0) {
                try {
                    if (dirty) {
                        save();
                    }
                } finally {
                    unlockFile();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    // ---- reading ----

    /** @return the object with this uid, or null */
    public ModelObject object(String uid) {
        lock.lock();
        try {
            return uid == null ? null : objects.get(uid);
        } finally {
            lock.unlock();
        }
    }

    /** @return the objects whose "class" is cls (all objects when cls is null), in file order */
    public List<ModelObject> objects(String cls) {
        lock.lock();
        try {
            List<ModelObject> list = new ArrayList<>();
            for (ModelObject mo : objects.values()) {
                if (cls == null || cls.equals(className(mo))) {
                    list.add(mo);
                }
            }
            return list;
        } finally {
            lock.unlock();
        }
    }

    /** @return the first object of class cls whose property prop has the string value, or null */
    public ModelObject find(String cls, String prop, String value) {
        lock.lock();
        try {
            for (ModelObject mo : objects(cls)) {
                if (value != null && value.equals(property(mo, prop).getStringValue())) {
                    return mo;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    public boolean exists(ModelObject mo) {
        return mo != null && object(mo.getUid()) == mo;
    }

    /**
     * The server returns mo to the client: @return true when it is in the store (its properties are
     * then loaded), else false with a partial error added to data
     */
    public boolean load(ModelObject mo, ServiceData data) {
        if (exists(mo)) {
            mo.setLoaded();
            return true;
        }
        data.addPartialError(ERROR_NOT_FOUND, mo == null ? "No object given." : mo + " does not exist.");
        return false;
    }

    public String className(ModelObject mo) {
        JsonElement c = mo.entry.get("class");
        return c == null || c.isJsonNull() ? "ModelObject" : c.getAsString();
    }

    public String typeName(ModelObject mo) {
        JsonElement t = mo.entry.get("type");
        return t == null || t.isJsonNull() ? className(mo) : t.getAsString();
    }

    /** Server-side read of a property (no NotLoadedException); computed when the props lack it. */
    public Property property(ModelObject mo, String name) {
        lock.lock();
        try {
            JsonElement v = mo.entry.getAsJsonObject("props").get(name);
            return new Property(this, v != null ? v.deepCopy() : computed(mo, name));
        } finally {
            lock.unlock();
        }
    }

    /** @return the values of a preference, or null when the store has no such preference */
    public String[] preference(String name) {
        lock.lock();
        try {
            JsonElement v = root.getAsJsonObject("preferences").get(name);
            if (v == null || v.isJsonNull()) {
                return null;
            }
            return new Property(this, v).getStringArrayValue();
        } finally {
            lock.unlock();
        }
    }

    /** @return the ImanRelation objects whose primary is mo (of that relation type, or any when null) */
    public List<ModelObject> relations(ModelObject primary, String relationType) {
        lock.lock();
        try {
            List<ModelObject> list = new ArrayList<>();
            for (ModelObject rel : objects("ImanRelation")) {
                if (primary.uid.equals(refUid(rel, "primary_object")) && (relationType == null || relationType.equals(typeName(rel)))) {
                    list.add(rel);
                }
            }
            return list;
        } finally {
            lock.unlock();
        }
    }

    /** @return the ImanRelation objects whose secondary is mo (of that relation type, or any when null) */
    public List<ModelObject> relationsTo(ModelObject secondary, String relationType) {
        lock.lock();
        try {
            List<ModelObject> list = new ArrayList<>();
            for (ModelObject rel : objects("ImanRelation")) {
                if (secondary.uid.equals(refUid(rel, "secondary_object")) && (relationType == null || relationType.equals(typeName(rel)))) {
                    list.add(rel);
                }
            }
            return list;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the objects that refer to mo, each with how: the primary of a relation to mo with the
     *         relation type, or an object with a property holding mo with the property name
     */
    public Map<ModelObject, String> referencers(ModelObject mo) {
        lock.lock();
        try {
            Map<ModelObject, String> found = new LinkedHashMap<>();
            for (ModelObject o : objects.values()) {
                if (className(o).equals("ImanRelation")) {
                    if (mo.uid.equals(refUid(o, "secondary_object")) && object(refUid(o, "primary_object")) != null) {
                        found.putIfAbsent(object(refUid(o, "primary_object")), typeName(o));
                    }
                    continue;
                }
                for (Map.Entry<String, JsonElement> p : o.entry.getAsJsonObject("props").entrySet()) {
                    JsonElement v = p.getValue();
                    for (JsonElement e : v.isJsonArray() ? v.getAsJsonArray() : List.of(v)) {
                        if (e.isJsonObject() && e.getAsJsonObject().has("ref") && mo.uid.equals(e.getAsJsonObject().get("ref").getAsString())) {
                            found.putIfAbsent(o, p.getKey());
                        }
                    }
                }
            }
            return found;
        } finally {
            lock.unlock();
        }
    }

    /** @return the file holding an ImanFile's contents (its "file", else its original_file_name) */
    public File fileOf(ModelObject imanFile) {
        JsonElement f = imanFile.entry.get("file");
        String path = f != null && !f.isJsonNull() ? f.getAsString() : property(imanFile, "original_file_name").getStringValue();
        return new File(volume, path);
    }

    // ---- changing (inside begin/close) ----

    /** Creates an object (uid null: a fresh one); props values as for {@link #set}. */
    public ModelObject create(String uid, String cls, String type, Map<String, ?> props) {
        lock.lock();
        try {
            JsonObject entry = new JsonObject();
            entry.addProperty("uid", uid != null ? uid : newUid());
            entry.addProperty("class", cls);
            if (type != null && !type.equals(cls)) {
                entry.addProperty("type", type);
            }
            entry.add("props", new JsonObject());
            ModelObject mo = instantiate(entry);
            root.getAsJsonArray("objects").add(entry);
            objects.put(mo.uid, mo);
            if (props != null) {
                props.forEach((k, v) -> set(mo, k, v));
            }
            dirty = true;
            return mo;
        } finally {
            lock.unlock();
        }
    }

    /** Creates a copy of mo: same class and type, its props copied, a fresh uid. */
    public ModelObject copy(ModelObject mo) {
        lock.lock();
        try {
            ModelObject copy = create(null, className(mo), typeName(mo), null);
            copy.entry.add("props", mo.entry.getAsJsonObject("props").deepCopy());
            return copy;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets a property. Values: null, String, Number, Boolean, ModelObject (a ref), Calendar, Date or
     * Instant (a date), a JsonElement, or an array/Collection of these.
     */
    public void set(ModelObject mo, String name, Object value) {
        lock.lock();
        try {
            mo.entry.getAsJsonObject("props").add(name, toJson(value));
            dirty = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets a property from strings (as setProperties gets them), keeping the kind of its current
     * value: number, boolean, date, reference (a uid) or string; an array stays an array. Without a
     * current value, the uid of an object of the store becomes a reference, anything else a string.
     */
    public void setStrings(ModelObject mo, String name, String[] values) {
        lock.lock();
        try {
            JsonElement old = mo.entry.getAsJsonObject("props").get(name);
            boolean array = (old != null && old.isJsonArray()) || values.length > 1;
            JsonElement sample = old != null && old.isJsonArray() ? (old.getAsJsonArray().size() > 0 ? old.getAsJsonArray().get(0) : null) : old;
            JsonArray converted = new JsonArray();
            for (String v : values) {
                converted.add(fromString(sample, v));
            }
            set(mo, name, array ? converted : converted.size() > 0 ? converted.get(0) : JsonNull.INSTANCE);
        } finally {
            lock.unlock();
        }
    }

    /** Sets where an ImanFile's contents live, relative to the volume folder. */
    public void setFile(ModelObject imanFile, String path) {
        lock.lock();
        try {
            imanFile.entry.addProperty("file", path);
            dirty = true;
        } finally {
            lock.unlock();
        }
    }

    /** Records a modification: last_mod_date now, last_mod_user user (when not null). */
    public void touch(ModelObject mo, ModelObject user) {
        set(mo, "last_mod_date", Instant.now());
        if (user != null) {
            set(mo, "last_mod_user", user);
        }
    }

    /** Deletes an object and the relations it is part of. */
    public void delete(ModelObject mo) {
        lock.lock();
        try {
            List<ModelObject> gone = new ArrayList<>();
            gone.add(mo);
            for (ModelObject rel : objects("ImanRelation")) {
                if (mo.uid.equals(refUid(rel, "primary_object")) || mo.uid.equals(refUid(rel, "secondary_object"))) {
                    gone.add(rel);
                }
            }
            for (ModelObject g : gone) {
                objects.remove(g.uid);
                root.getAsJsonArray("objects").remove(g.entry);
            }
            dirty = true;
        } finally {
            lock.unlock();
        }
    }

    /** Relates secondary to primary (no second relation of the same type); @return the relation */
    public ModelObject relate(ModelObject primary, String relationType, ModelObject secondary) {
        for (ModelObject rel : relations(primary, relationType)) {
            if (secondary.uid.equals(refUid(rel, "secondary_object"))) {
                return rel;
            }
        }
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("primary_object", primary);
        props.put("secondary_object", secondary);
        return create(null, "ImanRelation", relationType, props);
    }

    /** @return a uid no object has yet */
    public String newUid() {
        lock.lock();
        try {
            String uid;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 14; i++) {
                    sb.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
                }
                uid = sb.toString();
            } while (objects.containsKey(uid));
            return uid;
        } finally {
            lock.unlock();
        }
    }

    /** @return a taskID no DispatcherRequest has yet */
    public String newTaskId() {
        String id;
        do {
            id = newUid().toUpperCase();
        } while (find("DispatcherRequest", "taskID", id) != null);
        return id;
    }

    // ---- dates ----

    /** @return the JSON form of a date: {"date": ISO-8601 in UTC} */
    public static JsonObject date(Instant when) {
        JsonObject d = new JsonObject();
        d.addProperty("date", when.truncatedTo(ChronoUnit.MILLIS).toString());
        return d;
    }

    /**
     * Parses ISO-8601 (with or without offset; without means local time), "yyyy-MM-dd HH:mm:ss",
     * "yyyy-MM-dd HH:mm", "MM/dd/yyyy HH:mm" or "yyyy-MM-dd". @return the instant, or null
     */
    public static Instant parseDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        s = s.trim();
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException e) {
            // next form
        }
        try {
            return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant();
        } catch (RuntimeException e) {
            // next form
        }
        for (String p : DATE_PATTERNS) {
            try {
                return LocalDateTime.parse(s, DateTimeFormatter.ofPattern(p)).atZone(ZoneId.systemDefault()).toInstant();
            } catch (RuntimeException e) {
                // next form
            }
        }
        try {
            return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** @return a date for display, e.g. 10-Dec-2026 11:00 */
    public static String display(Instant when) {
        return DISPLAY.format(when.atZone(ZoneId.systemDefault()));
    }

    // ---- internals ----

    private JsonElement computed(ModelObject mo, String name) {
        if (name.equals("object_string")) {
            for (String p : new String[] {"object_name", "name", "user_name", "original_file_name", "datasettype_name", "item_id", "taskID"}) {
                JsonElement v = mo.entry.getAsJsonObject("props").get(p);
                if (v != null && v.isJsonPrimitive() && !v.getAsString().isEmpty()) {
                    return v.deepCopy();
                }
            }
            return new JsonPrimitive(typeName(mo) + " " + mo.uid);
        }
        if (name.equals("object_type") || (name.equals("relation_type") && className(mo).equals("ImanRelation"))) {
            return new JsonPrimitive(typeName(mo));
        }
        JsonElement derived = derived(mo, name);
        if (derived != null) {
            return derived.deepCopy();
        }
        JsonArray others = new JsonArray();
        for (ModelObject rel : relations(mo, name)) {
            JsonElement secondary = rel.entry.getAsJsonObject("props").get("secondary_object");
            others.add(secondary == null ? JsonNull.INSTANCE : secondary.deepCopy());
        }
        return others.size() > 0 ? others : JsonNull.INSTANCE;
    }

    /**
     * Properties the server derives from others when the props lack them: User userid (= user_id)
     * and login_group (= default_group); Item revision_list (the ItemRevisions whose items_tag it
     * is, oldest first), item_revision (the latest of them), fnd0PartIdentifier (= item_id) and
     * fnd0mfkinfo ("item_id=" + item_id); ItemRevision item_id (of its items_tag); Dataset
     * dataset_type (the DatasetType named like its type); GroupMember user_name (of the_user).
     * @return the value, or null when mo has no such derived property
     */
    private JsonElement derived(ModelObject mo, String name) {
        JsonObject props = mo.entry.getAsJsonObject("props");
        switch (className(mo) + "." + name) {
            case "User.userid":
                return props.get("user_id");
            case "User.login_group":
                return props.get("default_group");
            case "Item.revision_list":
            case "Item.item_revision":
                JsonArray revisions = new JsonArray();
                for (ModelObject rev : objects("ItemRevision")) {
                    if (mo.uid.equals(refUid(rev, "items_tag"))) {
                        revisions.add(toJson(rev));
                    }
                }
                return name.equals("revision_list") ? revisions : revisions.size() > 0 ? revisions.get(revisions.size() - 1) : null;
            case "Item.fnd0PartIdentifier":
                return props.get("item_id");
            case "Item.fnd0mfkinfo":
                return props.has("item_id") ? new JsonPrimitive("item_id=" + props.get("item_id").getAsString()) : null;
            case "ItemRevision.item_id":
            case "GroupMember.user_name":
                ModelObject owner = object(refUid(mo, name.equals("item_id") ? "items_tag" : "the_user"));
                return owner == null ? null : owner.entry.getAsJsonObject("props").get(name);
            case "Dataset.dataset_type":
                ModelObject type = find("DatasetType", "datasettype_name", typeName(mo));
                return type == null ? null : toJson(type);
            default:
                return null;
        }
    }

    private JsonElement fromString(JsonElement sample, String v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if ((sample == null || sample.isJsonNull()) && object(v) != null) {
            sample = toJson(object(v));
        }
        if (sample != null && sample.isJsonObject()) {
            if (sample.getAsJsonObject().has("ref")) {
                JsonObject ref = new JsonObject();
                ref.addProperty("ref", v);
                return v.isEmpty() ? JsonNull.INSTANCE : ref;
            }
            Instant when = parseDate(v);
            return when != null ? date(when) : JsonNull.INSTANCE;
        }
        if (sample != null && sample.isJsonPrimitive() && sample.getAsJsonPrimitive().isNumber()) {
            try {
                double d = Double.parseDouble(v.trim());
                return d == Math.rint(d) ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
            } catch (NumberFormatException e) {
                return new JsonPrimitive(v);
            }
        }
        if (sample != null && sample.isJsonPrimitive() && sample.getAsJsonPrimitive().isBoolean()) {
            return new JsonPrimitive(Boolean.parseBoolean(v.trim()));
        }
        return new JsonPrimitive(v);
    }

    private JsonElement toJson(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof String) {
            return new JsonPrimitive((String) v);
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof ModelObject) {
            JsonObject ref = new JsonObject();
            ref.addProperty("ref", ((ModelObject) v).uid);
            return ref;
        } else if (v instanceof Calendar) {
            return date(((Calendar) v).toInstant());
        } else if (v instanceof Date) {
            return date(((Date) v).toInstant());
        } else if (v instanceof Instant) {
            return date((Instant) v);
        }
        JsonArray array = new JsonArray();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                array.add(toJson(o));
            }
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                array.add(toJson(java.lang.reflect.Array.get(v, i)));
            }
        } else {
            return new JsonPrimitive(v.toString());
        }
        return array;
    }

    private void sync() {
        long time;
        long length;
        try {
            time = Files.getLastModifiedTime(file.toPath()).to(TimeUnit.NANOSECONDS);
            length = Files.size(file.toPath());
        } catch (IOException e) {
            if (root == null) {
                throw new IllegalStateException("Teamcenter store not found: " + file, e);
            }
            return;
        }
        if (root != null && time == seenTime && length == seenLength) {
            return;
        }
        JsonObject next;
        Map<String, JsonObject> entries = new LinkedHashMap<>();
        boolean changed;
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            next = JsonParser.parseReader(r).getAsJsonObject();
            changed = index(next, entries);
        } catch (IOException | RuntimeException e) {
            if (root == null) {
                throw new IllegalStateException("Cannot read the Teamcenter store " + file + ": " + e.getMessage(), e);
            }
            if (time != badTime || length != badLength) {
                System.err.println("Teamcenter stand-in: cannot read " + file + " (kept the loaded store): " + e);
            }
            badTime = time;
            badLength = length;
            return;
        }
        seenTime = time;
        seenLength = length;
        Map<String, ModelObject> map = new LinkedHashMap<>();
        entries.forEach((uid, entry) -> {
            ModelObject mo = objects.get(uid);
            if (mo == null || mo.getClass() != javaClass(entry)) {
                mo = instantiate(entry);
            }
            mo.entry = entry;
            map.put(uid, mo);
        });
        root = next;
        objects = map;
        dirty |= changed;
        completeRequests();
    }

    /** Checks a freshly read file and lists its objects by uid. @return true when it gave an object a uid */
    private boolean index(JsonObject next, Map<String, JsonObject> entries) {
        boolean changed = false;
        if (!next.has("preferences")) {
            next.add("preferences", new JsonObject());
        }
        next.getAsJsonObject("preferences");
        if (!next.has("objects")) {
            next.add("objects", new JsonArray());
        }
        for (JsonElement e : next.getAsJsonArray("objects")) {
            JsonObject entry = e.getAsJsonObject();
            if (!entry.has("uid")) {
                String uid;
                do {
                    uid = newUid();
                } while (entries.containsKey(uid));
                entry.addProperty("uid", uid);
                changed = true;
            }
            if (entries.containsKey(entry.get("uid").getAsString())) {
                throw new IllegalStateException("Two objects have the uid " + entry.get("uid").getAsString());
            }
            if (!entry.has("props")) {
                entry.add("props", new JsonObject());
            }
            entry.getAsJsonObject("props");
            for (String field : new String[] {"class", "type", "file"}) {
                if (entry.has(field) && !entry.get(field).isJsonNull()) {
                    entry.get(field).getAsString();
                }
            }
            entries.put(entry.get("uid").getAsString(), entry);
        }
        return changed;
    }

    /**
     * Completes DispatcherRequests added by hand as the server would have created them: taskID,
     * currentState INITIAL, creation_date, last_mod_date, owning_user (the first User) and
     * owning_group (its default_group, else the first Group).
     */
    private void completeRequests() {
        for (ModelObject request : objects("DispatcherRequest")) {
            JsonObject props = request.entry.getAsJsonObject("props");
            if (!props.has("taskID") || property(request, "taskID").getStringValue().isEmpty()) {
                set(request, "taskID", newTaskId());
            }
            if (!props.has("currentState")) {
                set(request, "currentState", "INITIAL");
            }
            if (!props.has("creation_date")) {
                set(request, "creation_date", Instant.now());
            }
            if (!props.has("last_mod_date")) {
                set(request, "last_mod_date", props.get("creation_date").deepCopy());
            }
            List<ModelObject> users = objects("User");
            if (!props.has("owning_user") && !users.isEmpty()) {
                set(request, "owning_user", users.get(0));
            }
            ModelObject owner = property(request, "owning_user").getModelObjectValue();
            List<ModelObject> groups = objects("Group");
            if (!props.has("owning_group") && owner != null) {
                ModelObject group = property(owner, "default_group").getModelObjectValue();
                set(request, "owning_group", group != null ? group : groups.isEmpty() ? null : groups.get(0));
            }
        }
    }

    /** @return the uid a reference property holds in the props (no computed value), or null */
    private static String refUid(ModelObject mo, String name) {
        JsonElement v = mo.entry.getAsJsonObject("props").get(name);
        return v != null && v.isJsonObject() && v.getAsJsonObject().has("ref") ? v.getAsJsonObject().get("ref").getAsString() : null;
    }

    private ModelObject instantiate(JsonObject entry) {
        try {
            ModelObject mo = javaClass(entry).getDeclaredConstructor().newInstance();
            mo.store = this;
            mo.uid = entry.get("uid").getAsString();
            mo.entry = entry;
            return mo;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Class<? extends ModelObject> javaClass(JsonObject entry) {
        JsonElement c = entry.get("class");
        String cls = c == null || c.isJsonNull() ? "" : c.getAsString();
        return classes.computeIfAbsent(cls, k -> {
            try {
                Class<?> found = Class.forName(ModelObject.class.getPackage().getName() + ".strong." + k);
                if (ModelObject.class.isAssignableFrom(found)) {
                    return found.asSubclass(ModelObject.class);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // no strong class of that name
            }
            return ModelObject.class;
        });
    }

    private void save() {
        Path tmp = file.toPath().resolveSibling(file.getName() + ".tmp");
        try {
            StringBuilder text = new StringBuilder();
            write(text, root, "");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                w.write(text.append('\n').toString());
            }
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            seenTime = Files.getLastModifiedTime(file.toPath()).to(TimeUnit.NANOSECONDS);
            seenLength = Files.size(file.toPath());
            dirty = false;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the Teamcenter store " + file, e);
        }
    }

    /** Writes JSON for people: a value whose compact form is short stays on one line. */
    private void write(StringBuilder sb, JsonElement e, String indent) {
        String compact = compact(e);
        if (compact.length() <= 100 || !(e.isJsonObject() || e.isJsonArray())) {
            sb.append(compact);
            return;
        }
        String inner = indent + "  ";
        sb.append(e.isJsonObject() ? '{' : '[');
        String sep = "\n";
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                sb.append(sep).append(inner).append(gson.toJson(new JsonPrimitive(m.getKey()))).append(": ");
                write(sb, m.getValue(), inner);
                sep = ",\n";
            }
        } else {
            for (JsonElement x : e.getAsJsonArray()) {
                sb.append(sep).append(inner);
                write(sb, x, inner);
                sep = ",\n";
            }
        }
        sb.append('\n').append(indent).append(e.isJsonObject() ? '}' : ']');
    }

    private String compact(JsonElement e) {
        List<String> parts = new ArrayList<>();
        if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(m -> parts.add(gson.toJson(new JsonPrimitive(m.getKey())) + ": " + compact(m.getValue())));
            return "{" + String.join(", ", parts) + "}";
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> parts.add(compact(x)));
            return "[" + String.join(", ", parts) + "]";
        }
        return gson.toJson(e);
    }

    /** Locks <store>.lock so that DCs in other processes wait; works unlocked if that file cannot be made. */
    @SuppressWarnings("resource")
    private void lockFile() {
        try {
            if (lockChannel == null) {
                lockChannel = new RandomAccessFile(new File(file.getPath() + ".lock"), "rw").getChannel();
            }
            fileLock = lockChannel.lock();
        } catch (IOException e) {
            fileLock = null;
        }
    }

    private void unlockFile() {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
        } catch (IOException e) {
            // the lock ends with the process anyway
        }
        fileLock = null;
    }
}
