// Stand-in for the Teamcenter server: replacement of the SOA interface core._2008_06.DataManagement (its structures).
package com.teamcenter.services.strong.core._2008_06;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;

import java.util.HashMap;
import java.util.Map;

/** Structures of DataManagementService, version 2008_06. */
public interface DataManagement {
    class CreateIn {
        public String clientId;
        public CreateInput data;
    }

    /** The business object (class) to create and its string properties. */
    class CreateInput {
        public String boName;
        public Map<String, String> stringProps = new HashMap<>();
    }

    class CreateResponse {
        public CreateOut[] output;
        public ServiceData serviceData;
    }

    /** The objects created for one CreateIn. */
    class CreateOut {
        public String clientId;
        public ModelObject[] objects;
    }
}
