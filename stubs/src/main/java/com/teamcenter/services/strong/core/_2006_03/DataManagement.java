// Stand-in for the Teamcenter server: replacement of the SOA interface core._2006_03.DataManagement (its structures).
package com.teamcenter.services.strong.core._2006_03;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.User;

import java.util.Map;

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

    /** A new item: its name and item type (the server gives it an item_id and a first revision). */
    class ItemProperties {
        public String name;
        public String type;
    }

    class CreateItemsResponse {
        public CreateItemsOutput[] output;
        public ServiceData serviceData;
    }

    class CreateItemsOutput {
        public Item item;
    }

    /** A new dataset: its name and dataset type; clientId comes back with it. */
    class DatasetProperties {
        public String clientId;
        public String name;
        public String type;
    }

    class CreateDatasetsResponse {
        public CreateDatasetsOutput[] output;
        public ServiceData serviceData;
    }

    class CreateDatasetsOutput {
        public String clientId;
        public Dataset dataset;
    }

    /** The new revision's name and revision id (next letter when empty). */
    class ReviseProperties {
        public String name;
        public String revId;
    }

    /** ItemRevision revised to its new ItemRevision. */
    class ReviseResponse {
        public Map<ModelObject, ModelObject> oldItemRevToNewItemRev;
        public ServiceData serviceData;
    }
}
