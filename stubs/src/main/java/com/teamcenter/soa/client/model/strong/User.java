// Stand-in for the Teamcenter server: replacement of the SOA strong model class User.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/**
 * A user: user_id (userid is the same), password (checked at login), user_name, person,
 * default_group, login_group (the group of its last login, else default_group).
 */
public class User extends ModelObject {
    public String get_user_id() throws NotLoadedException {
        return getPropertyObject("user_id").getStringValue();
    }

    public String get_userid() throws NotLoadedException {
        return getPropertyObject("userid").getStringValue();
    }

    public String get_user_name() throws NotLoadedException {
        return getPropertyObject("user_name").getStringValue();
    }

    public Person get_person() throws NotLoadedException {
        return (Person) getPropertyObject("person").getModelObjectValue();
    }

    public ModelObject get_default_group() throws NotLoadedException {
        return getPropertyObject("default_group").getModelObjectValue();
    }

    public ModelObject get_login_group() throws NotLoadedException {
        return getPropertyObject("login_group").getModelObjectValue();
    }
}
