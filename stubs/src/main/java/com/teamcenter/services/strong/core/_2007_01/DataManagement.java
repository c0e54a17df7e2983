// Stand-in for the Teamcenter server: replacement of the SOA interface core._2007_01.DataManagement (its structures).
package com.teamcenter.services.strong.core._2007_01;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ItemRevision;

/** Structures of DataManagementService, version 2007_01. */
public interface DataManagement {
    /** An item id and the revision ids wanted (all revisions when empty). */
    class GetItemFromIdInfo {
        public String itemId;
        public String[] revIds;
    }

    class GetItemFromIdPref {
    }

    class GetItemFromIdResponse {
        public GetItemFromIdItemOutput[] output;
        public ServiceData serviceData;
    }

    class GetItemFromIdItemOutput {
        public GetItemFromIdItemRevOutput[] itemRevOutput;
    }

    class GetItemFromIdItemRevOutput {
        public ItemRevision itemRevision;
    }

    /** Values of one property for setProperties. */
    class VecStruct {
        public String[] stringVec;
    }
}
