// Stand-in for the Teamcenter server: replacement of the SOA strong model class ItemRevision.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.exceptions.NotLoadedException;

/** A revision of an item (item_id, item_revision_id, items_tag). */
public class ItemRevision extends WorkspaceObject {
    public String get_item_id() throws NotLoadedException {
        return getPropertyObject("item_id").getStringValue();
    }

    public String get_item_revision_id() throws NotLoadedException {
        return getPropertyObject("item_revision_id").getStringValue();
    }
}
