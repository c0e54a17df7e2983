// Stand-in for the Teamcenter server: replacement of the SOA interface core._2007_01.DataManagement (its structures).
package com.teamcenter.services.strong.core._2007_01;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;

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

    class WhereReferencedResponse {
        public WhereReferencedOutput[] output;
        public ServiceData serviceData;
    }

    /** The objects that refer to one input object. */
    class WhereReferencedOutput {
        public WhereReferencedInfo[] info;
    }

    /** A referencer, how it refers (relation type or property name) and its level (1 = direct). */
    class WhereReferencedInfo {
        public WorkspaceObject referencer;
        public String relation;
        public int level;
    }

    /** Values of one property for setProperties. */
    class VecStruct {
        public String[] stringVec;
    }
}
