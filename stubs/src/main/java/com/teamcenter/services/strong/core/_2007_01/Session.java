// Stand-in for the Teamcenter server: replacement of the SOA interface core._2007_01.Session (its structures).
package com.teamcenter.services.strong.core._2007_01;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ImanVolume;

/** Structures of SessionService, version 2007_01. */
public interface Session {
    class ScopedPreferenceNames {
        public String scope;
        public String[] names;
    }

    /** One entry per preference found (none for a preference the store lacks). */
    class MultiPreferencesResponse {
        public ReturnedPreferences[] preferences;
        public ServiceData serviceData;
    }

    class ReturnedPreferences {
        public String[] values;
    }

    class GetTCSessionInfoResponse {
        public ImanVolume tcVolume;
        public ServiceData serviceData;
    }
}
