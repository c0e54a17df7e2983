// Stand-in for the Teamcenter server: replacement of the SOA interface core._2007_09.DataManagement (its structures).
package com.teamcenter.services.strong.core._2007_09;

import com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;

/** Structures of DataManagementService, version 2007_09. */
public interface DataManagement {
    /** info null or empty: all relations. */
    class ExpandGRMRelationsPref2 {
        public RelationAndTypesFilter[] info;
        public boolean returnRelations;
    }

    class ExpandGRMRelationsResponse2 {
        public ExpandGRMRelationsOutput2[] output;
        public ServiceData serviceData;
    }

    class ExpandGRMRelationsOutput2 {
        public ModelObject inputObject;
        public ExpandGRMRelationsData2[] relationshipData;
    }

    /** The relations of one relation type. */
    class ExpandGRMRelationsData2 {
        public String relationName;
        public ExpandGRMRelationship[] relationshipObjects;
    }

    /** A relation (an ImanRelation object, its type the relation type) and its secondary. */
    class ExpandGRMRelationship {
        public ModelObject otherSideObject;
        public ModelObject relation;
    }
}
