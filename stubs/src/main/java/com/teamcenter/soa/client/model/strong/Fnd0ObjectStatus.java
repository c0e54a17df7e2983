// Stand-in for the Teamcenter server: replacement of the SOA strong model class Fnd0ObjectStatus.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/** The status of an asynchronous operation: fnd0StatusType (3 = error), fnd0DetailedMessages. */
public class Fnd0ObjectStatus extends ModelObject {
    public int get_fnd0StatusType() throws NotLoadedException {
        return getPropertyObject("fnd0StatusType").getIntValue();
    }
}
