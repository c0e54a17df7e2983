// Stand-in for the Teamcenter server: replacement of the SOA strong model class WorkspaceObject.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/** A workspace object: anything a user sees in a folder (datasets, items, revisions, rules). */
public class WorkspaceObject extends ModelObject {
    public String get_object_name() throws NotLoadedException {
        return getPropertyObject("object_name").getStringValue();
    }

    public String get_object_string() throws NotLoadedException {
        return getPropertyObject("object_string").getStringValue();
    }

    public String get_object_type() throws NotLoadedException {
        return getPropertyObject("object_type").getStringValue();
    }

    public ModelObject get_owning_user() throws NotLoadedException {
        return getPropertyObject("owning_user").getModelObjectValue();
    }

    public ModelObject get_owning_group() throws NotLoadedException {
        return getPropertyObject("owning_group").getModelObjectValue();
    }
}
