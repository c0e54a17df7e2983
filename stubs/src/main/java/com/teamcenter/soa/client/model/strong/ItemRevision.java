// Stand-in for the Teamcenter server: replacement of the SOA strong model class ItemRevision.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/**
 * A revision of an item (item_id, item_revision_id, items_tag); structure_revisions lists its
 * PSBOMViewRevisions (see cad.StructureManagementService), IMAN_specification its specifications.
 */
public class ItemRevision extends WorkspaceObject {
    public String get_item_id() throws NotLoadedException {
        return getPropertyObject("item_id").getStringValue();
    }

    public String get_item_revision_id() throws NotLoadedException {
        return getPropertyObject("item_revision_id").getStringValue();
    }

    public Item get_items_tag() throws NotLoadedException {
        return (Item) getPropertyObject("items_tag").getModelObjectValue();
    }

    public ModelObject[] get_IMAN_specification() throws NotLoadedException {
        return getPropertyObject("IMAN_specification").getModelObjectArrayValue();
    }

    public PSBOMViewRevision[] get_structure_revisions() throws NotLoadedException {
        ModelObject[] bvrs = getPropertyObject("structure_revisions").getModelObjectArrayValue();
        PSBOMViewRevision[] result = new PSBOMViewRevision[bvrs.length];
        for (int i = 0; i < bvrs.length; i++) {
            result[i] = (PSBOMViewRevision) bvrs[i];
        }
        return result;
    }
}
