// Stand-in for the Teamcenter server: replacement of the SOA strong model class Group.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/** A group of users. */
public class Group extends ModelObject {
    public String get_name() throws NotLoadedException {
        return getPropertyObject("name").getStringValue();
    }
}
