// Stand-in for the Teamcenter server: replacement of the SOA service core.DispatcherManagementService (public; creates requests).
package com.teamcenter.services.strong.core;

import com.teamcenter.services.internal.strong.core.DispatcherRequests;
import com.teamcenter.services.strong.core._2008_06.DispatcherManagement.CreateDispatcherRequestArgs;
import com.teamcenter.services.strong.core._2008_06.DispatcherManagement.CreateDispatcherRequestResponse;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Creates DispatcherRequests in the store. */
public class DispatcherManagementService {
    private final Connection con;

    private DispatcherManagementService(Connection con) {
        this.con = con;
    }

    public static DispatcherManagementService getService(Connection con) {
        return new DispatcherManagementService(con);
    }

    /**
     * Creates requests in state INITIAL with a fresh taskID, owned by the session's user and group.
     * @return the created requests (one per valid args entry), partial errors for the others
     */
    public CreateDispatcherRequestResponse createDispatcherRequest(CreateDispatcherRequestArgs[] args) {
        CreateDispatcherRequestResponse r = new CreateDispatcherRequestResponse();
        r.svcData = new ServiceData();
        List<ModelObject> created = new ArrayList<>();
        try (Store s = con.begin()) {
            for (CreateDispatcherRequestArgs a : args) {
                Instant start = Store.parseDate(a.startTime);
                Instant end = Store.parseDate(a.endTime);
                if (a.providerName == null || a.providerName.isEmpty() || a.serviceName == null || a.serviceName.isEmpty()) {
                    r.svcData.addPartialError(Store.ERROR_INVALID, "A request needs a provider and a service name.");
                } else if ((a.startTime != null && start == null) || (a.endTime != null && end == null)) {
                    r.svcData.addPartialError(Store.ERROR_INVALID, "Invalid start or end time: " + a.startTime + ", " + a.endTime);
                } else if (exist(s, a.primaryObjects, r.svcData) && exist(s, a.secondaryObjects, r.svcData)) {
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("providerName", a.providerName);
                    p.put("serviceName", a.serviceName);
                    p.put("priority", a.priority);
                    p.put("currentState", "INITIAL");
                    p.put("taskID", s.newTaskId());
                    p.put("type", a.type);
                    p.put("startTime", start);
                    p.put("interval", a.interval);
                    p.put("endTime", end);
                    p.put("primaryObjects", a.primaryObjects != null ? a.primaryObjects : new ModelObject[0]);
                    p.put("secondaryObjects", a.secondaryObjects != null ? a.secondaryObjects : new ModelObject[0]);
                    p.put("argumentKeys", new String[0]);
                    p.put("argumentData", new String[0]);
                    p.put("dataFilesKeys", new String[0]);
                    p.put("dataFiles", new ModelObject[0]);
                    p.put("historyStates", new String[0]);
                    p.put("historyDates", new String[0]);
                    p.put("owning_user", con.getSessionUser());
                    p.put("owning_group", con.getSessionGroup());
                    p.put("creation_date", Instant.now());
                    ModelObject request = s.create(null, "DispatcherRequest", null, p);
                    DispatcherRequests.setArguments(s, request, a.keyValueArgs);
                    DispatcherRequests.setDataFiles(s, request, a.dataFiles);
                    s.touch(request, con.getSessionUser());
                    request.setLoaded();
                    created.add(request);
                }
            }
        }
        r.requestsCreated = created.toArray(new ModelObject[0]);
        return r;
    }

    private static boolean exist(Store s, ModelObject[] objects, ServiceData data) {
        boolean ok = true;
        for (ModelObject mo : objects != null ? objects : new ModelObject[0]) {
            ok &= s.load(mo, data);
        }
        return ok;
    }
}
