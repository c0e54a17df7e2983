// Stand-in for the Teamcenter server: replacement of the SOA strong model class Dataset.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/**
 * A dataset: ref_names[i] is the named reference of the ImanFile ref_list[i]; revision_number is
 * its version, rev_chain_anchor the RevisionAnchor listing all versions; dataset_type its DatasetType.
 */
public class Dataset extends WorkspaceObject {
    public DatasetType get_dataset_type() throws NotLoadedException {
        return (DatasetType) getPropertyObject("dataset_type").getModelObjectValue();
    }

    public int get_revision_number() throws NotLoadedException {
        return getPropertyObject("revision_number").getIntValue();
    }

    public ModelObject[] get_ref_list() throws NotLoadedException {
        return getPropertyObject("ref_list").getModelObjectArrayValue();
    }

    public String[] get_ref_names() throws NotLoadedException {
        return getPropertyObject("ref_names").getStringArrayValue();
    }
}
