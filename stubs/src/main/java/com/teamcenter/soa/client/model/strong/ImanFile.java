// Stand-in for the Teamcenter server: replacement of the SOA strong model class ImanFile.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/** A file in the volume (the store entry's "file"); original_file_name is its name for users, file_ext its extension. */
public class ImanFile extends ModelObject {
    public String get_original_file_name() throws NotLoadedException {
        return getPropertyObject("original_file_name").getStringValue();
    }

    public String get_file_ext() throws NotLoadedException {
        return getPropertyObject("file_ext").getStringValue();
    }
}
