// Stand-in for the Teamcenter server: replacement of the SOA client's Property (one property value of a ModelObject).
package com.teamcenter.soa.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A property value as read from the store. An absent value reads as "", 0, null or an empty array;
 * a single value read as an array is an array of one.
 */
public class Property {
    private final Store store;
    private final JsonElement value;

    Property(Store store, JsonElement value) {
        this.store = store;
        this.value = value;
    }

    public String getStringValue() {
        List<String> list = new ArrayList<>();
        for (JsonElement e : elements()) {
            list.add(string(e));
        }
        return String.join(",", list);
    }

    public String[] getStringArrayValue() {
        List<JsonElement> list = elements();
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = string(list.get(i));
        }
        return result;
    }

    public int getIntValue() {
        List<JsonElement> list = elements();
        if (list.isEmpty() || !list.get(0).isJsonPrimitive()) {
            return 0;
        }
        try {
            return list.get(0).getAsJsonPrimitive().isBoolean() ? (list.get(0).getAsBoolean() ? 1 : 0)
                    : (int) Double.parseDouble(list.get(0).getAsString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Calendar getCalendarValue() {
        List<JsonElement> list = elements();
        return list.isEmpty() ? null : calendar(list.get(0));
    }

    public Calendar[] getCalendarArrayValue() {
        List<JsonElement> list = elements();
        Calendar[] result = new Calendar[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = calendar(list.get(i));
        }
        return result;
    }

    public ModelObject getModelObjectValue() {
        List<JsonElement> list = elements();
        return list.isEmpty() ? null : object(list.get(0));
    }

    public ModelObject[] getModelObjectArrayValue() {
        List<JsonElement> list = elements();
        ModelObject[] result = new ModelObject[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = object(list.get(i));
        }
        return result;
    }

    /** @return the value as a person reads it: dates formatted, references by their object_string */
    public String getDisplayValue() {
        List<String> list = new ArrayList<>();
        for (JsonElement e : elements()) {
            Instant when = date(e);
            ModelObject mo = object(e);
            list.add(when != null ? Store.display(when) : mo != null ? store.property(mo, "object_string").getStringValue() : string(e));
        }
        return String.join(",", list);
    }

    /** @return the value as a string, as getStringValue */
    @Override
    public String toString() {
        return getStringValue();
    }

    private List<JsonElement> elements() {
        List<JsonElement> list = new ArrayList<>();
        if (value == null || value.isJsonNull()) {
            return list;
        }
        if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(list::add);
        } else {
            list.add(value);
        }
        return list;
    }

    private static String string(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            JsonElement v = o.has("ref") ? o.get("ref") : o.get("date");
            return v != null ? v.getAsString() : o.toString();
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Instant date(JsonElement e) {
        if (e != null && e.isJsonObject() && e.getAsJsonObject().has("date")) {
            return Store.parseDate(e.getAsJsonObject().get("date").getAsString());
        }
        return null;
    }

    private static Calendar calendar(JsonElement e) {
        Instant when = date(e);
        if (when == null && e != null && e.isJsonPrimitive()) {
            when = Store.parseDate(e.getAsString());
        }
        if (when == null) {
            return null;
        }
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(when.toEpochMilli());
        return c;
    }

    private ModelObject object(JsonElement e) {
        if (e != null && e.isJsonObject() && e.getAsJsonObject().has("ref")) {
            return store.object(e.getAsJsonObject().get("ref").getAsString());
        }
        return null;
    }
}
