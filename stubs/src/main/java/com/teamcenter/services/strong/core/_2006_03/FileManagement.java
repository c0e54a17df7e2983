// Stand-in for the Teamcenter server: replacement of the SOA interface core._2006_03.FileManagement (its structures).
package com.teamcenter.services.strong.core._2006_03;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;

import java.util.Map;

/** Structures of the public FileManagementService, version 2006_03. */
public interface FileManagement {
    /** Read tickets: ImanFile to FMS ticket. */
    class FileTicketsResponse {
        public Map<ModelObject, String> tickets;
        public ServiceData serviceData;
    }
}
