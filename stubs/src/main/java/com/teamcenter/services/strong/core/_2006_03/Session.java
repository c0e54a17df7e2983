// Stand-in for the Teamcenter server: replacement of the SOA interface core._2006_03.Session (its structures).
package com.teamcenter.services.strong.core._2006_03;

import com.teamcenter.soa.client.model.strong.GroupMember;
import com.teamcenter.soa.client.model.strong.User;

/** SessionService, version 2006_03. */
public interface Session {
    /** @return the GroupMember of the session's user and group */
    GetSessionGroupMemberResponse getSessionGroupMember();

    class LoginResponse {
        public User user;
    }

    class GetSessionGroupMemberResponse {
        public GroupMember groupMember;
    }
}
