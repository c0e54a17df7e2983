// Stand-in for the Teamcenter server: replacement of the SOA interface core._2009_10.DataManagement (its structures).
package com.teamcenter.services.strong.core._2009_10;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ItemRevision;

import java.util.HashMap;
import java.util.Map;

/** Structures of DataManagementService, version 2009_10. */
public interface DataManagement {
    /** Item property name to value, e.g. item_id=000123; an item must match all of them. */
    class GetItemFromAttributeInfo {
        public Map<String, String> itemAttributes = new HashMap<>();
    }

    class GetItemFromAttributeResponse {
        public GetItemFromAttributeItemOutput[] output;
        public ServiceData serviceData;
    }

    /** The revisions of one matching item, latest first. */
    class GetItemFromAttributeItemOutput {
        public GetItemFromAttributeItemRevOutput[] itemRevOutput;
    }

    class GetItemFromAttributeItemRevOutput {
        public ItemRevision itemRevision;
    }
}
