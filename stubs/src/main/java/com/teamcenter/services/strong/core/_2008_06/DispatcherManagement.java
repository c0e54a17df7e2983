// Stand-in for the Teamcenter server: replacement of the SOA interface core._2008_06.DispatcherManagement (its structures).
package com.teamcenter.services.strong.core._2008_06;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ImanFile;

/** Structures of the public DispatcherManagementService, version 2008_06. */
public interface DispatcherManagement {
    /** A new request; startTime/endTime as MM/dd/yyyy HH:mm (or ISO-8601). */
    class CreateDispatcherRequestArgs {
        public String providerName;
        public String serviceName;
        public int priority;
        public int interval;
        public String startTime;
        public String endTime;
        public String type;
        public ModelObject[] primaryObjects;
        public ModelObject[] secondaryObjects;
        public KeyValueArguments[] keyValueArgs;
        public DataFiles[] dataFiles;
    }

    /** A request argument (argumentKeys/argumentData). */
    class KeyValueArguments {
        public String key;
        public String value;
    }

    /** A file attached to a request (dataFilesKeys/dataFiles). */
    class DataFiles {
        public String key;
        public ImanFile file;
    }

    class CreateDispatcherRequestResponse {
        public ModelObject[] requestsCreated;
        public ServiceData svcData;
    }
}
