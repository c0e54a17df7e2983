// Stand-in for the Teamcenter server: replacement of the SOA service internal core.DispatcherManagementService
// (queries and updates requests, makes dataset versions).
package com.teamcenter.services.internal.strong.core;

import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.CreateDatasetOfVersionArgs;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.CreateDatasetOfVersionResponse;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InsertDatasetVersionArgs;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.InsertDatasetVersionResponse;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.QueryDispatcherRequestsArgs;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.QueryDispatcherRequestsOutput;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.QueryDispatcherRequestsResponse;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.UpdateDispatcherRequestArgs;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.UpdateDispatcherRequestOutput;
import com.teamcenter.services.internal.strong.core._2008_06.DispatcherManagement.UpdateDispatcherRequestResponse;
import com.teamcenter.services.strong.core.ServerObjects;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Property;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.Dataset;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Queries and updates DispatcherRequests; creates datasets and dataset versions for loaders. */
public class DispatcherManagementService {
    private final Connection con;

    private DispatcherManagementService(Connection con) {
        this.con = con;
    }

    public static DispatcherManagementService getService(Connection con) {
        return new DispatcherManagementService(con);
    }

    /** @return per args entry, the matching requests (loaded), highest priority first, then oldest first */
    public QueryDispatcherRequestsResponse queryDispatcherRequests(QueryDispatcherRequestsArgs[] args) {
        QueryDispatcherRequestsResponse r = new QueryDispatcherRequestsResponse();
        r.svcData = new ServiceData();
        r.outputObjects = new QueryDispatcherRequestsOutput[args.length];
        // In this stub the whole call runs in-process against the Store that con.begin() opens,
        // and the Store closes when the try block ends; the Teamcenter SOA client service instead
        // sends the request over the connection to the Teamcenter server.
        try (Store s = con.begin()) {
            for (int i = 0; i < args.length; i++) {
                QueryDispatcherRequestsArgs a = args[i];
                Instant before = Store.parseDate(a.modifiedDate);
                List<ModelObject> found = new ArrayList<>();
                if (a.modifiedDate != null && !a.modifiedDate.isEmpty() && before == null) {
                    r.svcData.addPartialError(Store.ERROR_INVALID, "Invalid modifiedDate " + a.modifiedDate);
                } else {
                    for (ModelObject request : s.objects("DispatcherRequest")) {
                        if (matches(s, request, a, before)) {
                            request.setLoaded();
                            found.add(request);
                        }
                    }
                }
                found.sort(Comparator.comparingInt((ModelObject o) -> -s.property(o, "priority").getIntValue())
                        .thenComparing(o -> millis(s.property(o, "creation_date"))));
                r.outputObjects[i] = new QueryDispatcherRequestsOutput();
                r.outputObjects[i].queriedRequests = found.toArray(new ModelObject[0]);
            }
        }
        return r;
    }

    /**
     * Updates requests: state (when currentState matches, else partial error 213008), type,
     * arguments and data files; records last_mod_date/last_mod_user and the state history.
     */
    public UpdateDispatcherRequestResponse updateDispatcherRequests(UpdateDispatcherRequestArgs[] args) {
        UpdateDispatcherRequestResponse r = new UpdateDispatcherRequestResponse();
        r.svcData = new ServiceData();
        r.outputObjects = new UpdateDispatcherRequestOutput[args.length];
        try (Store s = con.begin()) {
            for (int i = 0; i < args.length; i++) {
                UpdateDispatcherRequestArgs a = args[i];
                ModelObject request = a.requestToUpdate;
                r.outputObjects[i] = new UpdateDispatcherRequestOutput();
                if (!s.load(request, r.svcData)) {
                    continue;
                }
                String state = s.property(request, "currentState").getStringValue();
                if (a.currentState != null && !a.currentState.equals(state)) {
                    r.svcData.addPartialError(Store.ERROR_UNMATCHED_STATE, "Request " + s.property(request, "taskID")
                            + " is in state " + state + ", not " + a.currentState + ".");
                    continue;
                }
                if (a.nextState != null && !a.nextState.isEmpty()) {
                    DispatcherRequests.setState(s, request, a.nextState, con.getSessionUser());
                }
                if (a.type != null) {
                    s.set(request, "type", a.type);
                }
                DispatcherRequests.setArguments(s, request, a.keyValueArgs);
                DispatcherRequests.setDataFiles(s, request, a.dataFiles);
                s.touch(request, con.getSessionUser());
                r.outputObjects[i].wasRequestUpdated = true;
            }
        }
        return r;
    }

    /**
     * Adds a version to a dataset. The given dataset (the one relations point to) becomes version
     * versionNumber with no named references; a copy keeps its former state as the previous version.
     * Both share a RevisionAnchor (rev_chain_anchor) whose revisions list the given dataset first.
     * @return datasetTags: the given dataset (now the new version), then the previous version
     */
    public InsertDatasetVersionResponse insertDatasetVersion(InsertDatasetVersionArgs[] args) {
        InsertDatasetVersionResponse r = new InsertDatasetVersionResponse();
        r.svcData = new ServiceData();
        List<ModelObject> tags = new ArrayList<>();
        try (Store s = con.begin()) {
            for (InsertDatasetVersionArgs a : args) {
                if (!s.load(a.dataset, r.svcData)) {
                    continue;
                }
                ModelObject previous = s.copy(a.dataset);
                ModelObject anchor = s.property(a.dataset, "rev_chain_anchor").getModelObjectValue();
                if (anchor == null) {
                    anchor = s.create(null, "RevisionAnchor", null, Map.of("revisions", new ModelObject[] {a.dataset}));
                    s.set(a.dataset, "rev_chain_anchor", anchor);
                    s.set(previous, "rev_chain_anchor", anchor);
                }
                List<ModelObject> versions = new ArrayList<>(Arrays.asList(s.property(anchor, "revisions").getModelObjectArrayValue()));
                versions.add(previous);
                s.set(anchor, "revisions", versions);
                s.set(a.dataset, "revision_number", a.versionNumber);
                s.set(a.dataset, "ref_names", new String[0]);
                s.set(a.dataset, "ref_list", new ModelObject[0]);
                s.touch(a.dataset, con.getSessionUser());
                previous.setLoaded();
                tags.add(a.dataset);
                tags.add(previous);
            }
        }
        r.datasetTags = tags.toArray(new ModelObject[0]);
        return r;
    }

    /** Creates datasets (class Dataset, type typeName) with revision_number = version and no named references. */
    public CreateDatasetOfVersionResponse createDatasetOfVersion(CreateDatasetOfVersionArgs[] args) {
        CreateDatasetOfVersionResponse r = new CreateDatasetOfVersionResponse();
        r.svcData = new ServiceData();
        List<Dataset> created = new ArrayList<>();
        try (Store s = con.begin()) {
            for (CreateDatasetOfVersionArgs a : args) {
                if (a.datasetName == null || a.datasetName.isEmpty() || a.typeName == null || a.typeName.isEmpty()) {
                    r.svcData.addPartialError(Store.ERROR_INVALID, "A dataset needs a name and a type.");
                    continue;
                }
                created.add(ServerObjects.dataset(s, con, a.datasetName, a.typeName, a.version, a.tool));
            }
        }
        r.createdDatasets = created.toArray(new Dataset[0]);
        return r;
    }

    private static boolean matches(Store s, ModelObject request, QueryDispatcherRequestsArgs a, Instant before) {
        if (!in(a.providers, s.property(request, "providerName")) || !in(a.services, s.property(request, "serviceName"))
                || !in(a.states, s.property(request, "currentState")) || !in(a.taskID, s.property(request, "taskID"))) {
            return false;
        }
        if (a.priorities != null && a.priorities.length > 0
                && Arrays.stream(a.priorities).noneMatch(p -> p == s.property(request, "priority").getIntValue())) {
            return false;
        }
        if (a.primaryObjects != null
                && !Arrays.asList(s.property(request, "primaryObjects").getModelObjectArrayValue()).containsAll(Arrays.asList(a.primaryObjects))) {
            return false;
        }
        Calendar modified = s.property(request, "last_mod_date").getCalendarValue();
        if (modified == null) {
            modified = s.property(request, "creation_date").getCalendarValue();
        }
        return before == null || modified == null || !modified.toInstant().truncatedTo(ChronoUnit.SECONDS).isAfter(before);
    }

    private static boolean in(String[] wanted, Property value) {
        return wanted == null || wanted.length == 0 || Arrays.asList(wanted).contains(value.getStringValue());
    }

    private static long millis(Property date) {
        Calendar c = date.getCalendarValue();
        return c == null ? 0 : c.getTimeInMillis();
    }
}
