// Stand-in for the Teamcenter server: replacement of the SOA interface core._2007_06.DataManagement (its structures).
package com.teamcenter.services.strong.core._2007_06;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.DatasetType;

/** Structures of DataManagementService, version 2007_06. */
public interface DataManagement {
    /** info null or empty: all relations. */
    class ExpandGRMRelationsPref {
        public boolean expItemRev;
        public RelationAndTypesFilter2[] info;
    }

    /** relationTypeName null: any relation; otherSideObjectTypes null or empty: any type. */
    class RelationAndTypesFilter {
        public String relationTypeName;
        public String[] otherSideObjectTypes;
    }

    class RelationAndTypesFilter2 {
        public String relationName;
    }

    class ExpandGRMRelationsResponse {
        public ExpandGRMRelationsOutput[] output;
        public ServiceData serviceData;
    }

    class ExpandGRMRelationsOutput {
        public ModelObject inputObject;
        public ExpandGRMRelationsData[] otherSideObjData;
    }

    /** The secondaries of one relation type. */
    class ExpandGRMRelationsData {
        public String relationName;
        public ModelObject[] otherSideObjects;
    }

    class DatasetTypeInfoResponse {
        public DatasetTypeInfo[] infos;
        public ServiceData serviceData;
    }

    class DatasetTypeInfo {
        public DatasetType tag;
        public ReferenceInfo[] refInfos;
    }

    /** A named reference of a dataset type and its file template (e.g. *.prt). */
    class ReferenceInfo {
        public String referenceName;
        public String fileExtension;
    }
}
