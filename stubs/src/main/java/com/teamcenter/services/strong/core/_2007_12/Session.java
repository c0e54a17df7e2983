// Stand-in for the Teamcenter server: replacement of the SOA interface core._2007_12.Session (its structures).
package com.teamcenter.services.strong.core._2007_12;

/** Structures of SessionService, version 2007_12. */
public interface Session {
    /** A session state, e.g. bypassFlag=true or volume=<uid>. */
    class StateNameValue {
        public String name;
        public String value;
    }
}
