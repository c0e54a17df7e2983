// Stand-in for the Teamcenter server: replacement of the SOA interface internal core._2008_06.DispatcherManagement (its structures).
package com.teamcenter.services.internal.strong.core._2008_06;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.Tool;

/** Structures of the internal DispatcherManagementService, version 2008_06. */
public interface DispatcherManagement {
    /**
     * Every field given narrows the query: providers, services, states, priorities, taskID (any of
     * the listed), primaryObjects (all of them among the request's), modifiedDate (last modified at
     * or before; yyyy-MM-dd HH:mm:ss). unLoaded: the stand-in always returns loaded requests.
     */
    class QueryDispatcherRequestsArgs {
        public String[] providers;
        public String[] services;
        public String[] states;
        public int[] priorities;
        public String modifiedDate;
        public ModelObject[] primaryObjects;
        public String[] taskID;
        public boolean unLoaded;
    }

    class QueryDispatcherRequestsResponse {
        public QueryDispatcherRequestsOutput[] outputObjects;
        public ServiceData svcData;
    }

    /** The requests found, highest priority first, then oldest first. */
    class QueryDispatcherRequestsOutput {
        public ModelObject[] queriedRequests;
    }

    /** currentState given: update only when the request is in it (else partial error 213008). */
    class UpdateDispatcherRequestArgs {
        public ModelObject requestToUpdate;
        public String currentState;
        public String nextState;
        public String type;
        public InternalKeyValueArguments[] keyValueArgs;
        public InternalDataFiles[] dataFiles;
    }

    class InternalKeyValueArguments extends com.teamcenter.services.strong.core._2008_06.DispatcherManagement.KeyValueArguments {
    }

    class InternalDataFiles extends com.teamcenter.services.strong.core._2008_06.DispatcherManagement.DataFiles {
    }

    class UpdateDispatcherRequestResponse {
        public UpdateDispatcherRequestOutput[] outputObjects;
        public ServiceData svcData;
    }

    class UpdateDispatcherRequestOutput {
        public boolean wasRequestUpdated;
    }

    class InsertDatasetVersionArgs {
        public ModelObject dataset;
        public int versionNumber;
    }

    /** datasetTags: the new version, then the dataset it was made from. */
    class InsertDatasetVersionResponse {
        public ModelObject[] datasetTags;
        public ServiceData svcData;
    }

    class CreateDatasetOfVersionArgs {
        public ItemRevision itemRevision;
        public String datasetName;
        public String typeName;
        public Tool tool;
        public int version;
    }

    class CreateDatasetOfVersionResponse {
        public Dataset[] createdDatasets;
        public ServiceData svcData;
    }
}
