// Stand-in for the Teamcenter server: replacement of the SOA interface core._2006_03.DataManagement (its structures).
package com.teamcenter.services.strong.core._2006_03;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.User;

/** Structures of DataManagementService, version 2006_03. */
public interface DataManagement {
    /** New owner of an object. */
    class ObjectOwner {
        public ModelObject object;
        public User owner;
        public Group group;
    }

    /** A GRM relation between two objects. */
    class Relationship {
        public String relationType;
        public ModelObject primaryObject;
        public ModelObject secondaryObject;
    }

    class CreateRelationsResponse {
        public ServiceData serviceData;
    }
}
