// Stand-in for the Teamcenter server: replacement of the SOA strong model class BOMLine.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/** A line of a BOM window: bl_revision (the configured ItemRevision) and bl_child_lines. */
public class BOMLine extends ModelObject {
    public ModelObject get_bl_revision() throws NotLoadedException {
        return getPropertyObject("bl_revision").getModelObjectValue();
    }

    public ModelObject[] get_bl_child_lines() throws NotLoadedException {
        return getPropertyObject("bl_child_lines").getModelObjectArrayValue();
    }
}
