// Stand-in for the Teamcenter server: replacement of the SOA strong model class GroupMember.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/** Membership of a user (the_user) in a group (the_group); user_name is the user's. */
public class GroupMember extends ModelObject {
    public ModelObject get_the_user() throws NotLoadedException {
        return getPropertyObject("the_user").getModelObjectValue();
    }

    public ModelObject get_the_group() throws NotLoadedException {
        return getPropertyObject("the_group").getModelObjectValue();
    }

    public String get_user_name() throws NotLoadedException {
        return getPropertyObject("user_name").getStringValue();
    }
}
