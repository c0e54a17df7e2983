// Stand-in for the Teamcenter server: replacement of the SOA strong model class Person.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/** A person; PA9 is the e-mail address. */
public class Person extends ModelObject {
    public String get_PA9() throws NotLoadedException {
        return getPropertyObject("PA9").getStringValue();
    }
}
