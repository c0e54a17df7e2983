// Stand-in for the Teamcenter server: how it changes DispatcherRequest objects (not part of the real SOA client).
package com.teamcenter.services.internal.strong.core;

import com.teamcenter.services.strong.core._2008_06.DispatcherManagement.DataFiles;
import com.teamcenter.services.strong.core._2008_06.DispatcherManagement.KeyValueArguments;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Changes of DispatcherRequests shared by the public and internal DispatcherManagementService:
 * arguments (argumentKeys/argumentData), data files (dataFilesKeys/dataFiles) and state
 * (currentState, appended to historyStates/historyDates).
 */
public final class DispatcherRequests {
    private DispatcherRequests() {
    }

    /** Sets (replaces or appends) each argument. */
    public static void setArguments(Store s, ModelObject request, KeyValueArguments[] args) {
        for (KeyValueArguments a : args == null ? new KeyValueArguments[0] : args) {
            put(s, request, "argumentKeys", "argumentData", a.key, a.value, false);
        }
    }

    /** Sets (replaces or appends) each data file. */
    public static void setDataFiles(Store s, ModelObject request, DataFiles[] files) {
        for (DataFiles f : files == null ? new DataFiles[0] : files) {
            put(s, request, "dataFilesKeys", "dataFiles", f.key, f.file, true);
        }
    }

    /** Moves the request to a state and records it in its history. */
    public static void setState(Store s, ModelObject request, String state, ModelObject user) {
        List<String> states = new ArrayList<>(Arrays.asList(s.property(request, "historyStates").getStringArrayValue()));
        List<Object> dates = new ArrayList<>(Arrays.asList((Object[]) s.property(request, "historyDates").getCalendarArrayValue()));
        states.add(state);
        dates.add(Instant.now());
        s.set(request, "currentState", state);
        s.set(request, "historyStates", states);
        s.set(request, "historyDates", dates);
        s.touch(request, user);
    }

    private static void put(Store s, ModelObject request, String keysName, String valuesName, String key, Object value, boolean refs) {
        List<String> keys = new ArrayList<>(Arrays.asList(s.property(request, keysName).getStringArrayValue()));
        List<Object> values = new ArrayList<>(refs ? Arrays.asList((Object[]) s.property(request, valuesName).getModelObjectArrayValue())
                : Arrays.asList((Object[]) s.property(request, valuesName).getStringArrayValue()));
        while (values.size() < keys.size()) {
            values.add(null);
        }
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
        s.set(request, keysName, keys);
        s.set(request, valuesName, values);
    }
}
