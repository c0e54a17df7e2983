// Stand-in for the Teamcenter server: replacement of the SOA service core.SessionService (login, preferences, session state).
package com.teamcenter.services.strong.core;

import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidCredentialsException;
import com.teamcenter.services.strong.core._2006_03.Session;
import com.teamcenter.services.strong.core._2007_01.Session.GetTCSessionInfoResponse;
import com.teamcenter.services.strong.core._2007_01.Session.MultiPreferencesResponse;
import com.teamcenter.services.strong.core._2007_01.Session.ReturnedPreferences;
import com.teamcenter.services.strong.core._2007_01.Session.ScopedPreferenceNames;
import com.teamcenter.services.strong.core._2007_12.Session.StateNameValue;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.GroupMember;
import com.teamcenter.soa.client.model.strong.ImanVolume;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The session of a connection: login/logout, preferences of the store, session state. */
public class SessionService implements Session {
    private final Connection con;

    private SessionService(Connection con) {
        this.con = con;
    }

    public static SessionService getService(Connection con) {
        return new SessionService(con);
    }

    /**
     * Logs in with the user_id and password of a User of the store.
     * @throws InvalidCredentialsException when no User has that user_id and password
     */
    public LoginResponse login(String user, String password, String group, String role, String locale, String discriminator)
            throws InvalidCredentialsException {
        LoginResponse r = new LoginResponse();
        r.user = con.login(user, password, group, role, discriminator, false);
        return r;
    }

    /**
     * Logs in with an SSO session key that com.teamcenter.ss.SSOAppToken.isValidSessionKey accepts
     * for that user (who must be a User of the store).
     * @throws InvalidCredentialsException otherwise
     */
    public LoginResponse loginSSO(String user, String sessionKey, String group, String role, String locale, String discriminator)
            throws InvalidCredentialsException {
        LoginResponse r = new LoginResponse();
        r.user = con.login(user, sessionKey, group, role, discriminator, true);
        return r;
    }

    public ServiceData logout() {
        con.logout();
        return new ServiceData();
    }

    /** @return one entry per preference name the store has (none for a missing one) */
    public MultiPreferencesResponse getPreferences(ScopedPreferenceNames[] scoped) {
        MultiPreferencesResponse r = new MultiPreferencesResponse();
        r.serviceData = new ServiceData();
        List<ReturnedPreferences> found = new ArrayList<>();
        try (Store s = con.begin()) {
            for (ScopedPreferenceNames names : scoped) {
                for (String name : names.names) {
                    String[] values = s.preference(name);
                    if (values != null) {
                        ReturnedPreferences p = new ReturnedPreferences();
                        p.values = values;
                        found.add(p);
                    }
                }
            }
        }
        r.preferences = found.toArray(new ReturnedPreferences[0]);
        return r;
    }

    /** @return tcVolume: the session's volume (setUserSessionState "volume"), else the store's first ImanVolume, else null */
    public GetTCSessionInfoResponse getTCSessionInfo() {
        GetTCSessionInfoResponse r = new GetTCSessionInfoResponse();
        r.serviceData = new ServiceData();
        try (Store s = con.begin()) {
            ModelObject volume = s.object(con.getSessionState().get("volume"));
            List<ModelObject> volumes = s.objects("ImanVolume");
            if (volume == null && !volumes.isEmpty()) {
                volume = volumes.get(0);
            }
            r.tcVolume = volume instanceof ImanVolume ? (ImanVolume) volume : null;
        }
        return r;
    }

    /**
     * @return the GroupMember whose the_user and the_group are the session's user and group (made
     *         when the store has none: the user's membership of its login group)
     */
    @Override
    public GetSessionGroupMemberResponse getSessionGroupMember() {
        GetSessionGroupMemberResponse r = new GetSessionGroupMemberResponse();
        try (Store s = con.begin()) {
            ModelObject user = con.getSessionUser();
            ModelObject group = con.getSessionGroup();
            for (ModelObject member : s.objects("GroupMember")) {
                if (user.equals(s.property(member, "the_user").getModelObjectValue())
                        && Objects.equals(group, s.property(member, "the_group").getModelObjectValue())) {
                    r.groupMember = (GroupMember) member;
                    break;
                }
            }
            if (r.groupMember == null) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("the_user", user);
                p.put("the_group", group);
                r.groupMember = (GroupMember) s.create(null, "GroupMember", null, p);
            }
            r.groupMember.setLoaded();
        }
        return r;
    }

    /** Keeps session states, e.g. bypassFlag=true|false, volume=<uid of an ImanVolume>. */
    public ServiceData setUserSessionState(StateNameValue[] states) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (StateNameValue state : states) {
                if ("volume".equals(state.name) && !(s.object(state.value) instanceof ImanVolume)) {
                    data.addPartialError(Store.ERROR_NOT_FOUND, "No volume " + state.value + ".");
                } else if (state.name != null) {
                    con.getSessionState().put(state.name, state.value == null ? "" : state.value);
                }
            }
        }
        return data;
    }
}
