// Stand-in for the Teamcenter server: replacement of the SOA strong model class Item.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/**
 * An item; its revisions are ItemRevisions whose items_tag is this item (revision_list, oldest
 * first; item_revision is the latest). fnd0PartIdentifier and fnd0mfkinfo default to its item_id.
 */
public class Item extends WorkspaceObject {
    public String get_item_id() throws NotLoadedException {
        return getPropertyObject("item_id").getStringValue();
    }

    public ModelObject get_item_revision() throws NotLoadedException {
        return getPropertyObject("item_revision").getModelObjectValue();
    }

    public ModelObject[] get_revision_list() throws NotLoadedException {
        return getPropertyObject("revision_list").getModelObjectArrayValue();
    }

    public String get_fnd0PartIdentifier() throws NotLoadedException {
        return getPropertyObject("fnd0PartIdentifier").getStringValue();
    }

    public String get_fnd0mfkinfo() throws NotLoadedException {
        return getPropertyObject("fnd0mfkinfo").getStringValue();
    }
}
