// Stand-in for the Teamcenter server: replacement of the SOA client's Connection; holds the session
// with the in-process server (the store named by -Dteamcenter.store), for "HTTP" (4-tier) and "TCTP" (2-tier).
package com.teamcenter.soa.client;

import com.teamcenter.schemas.soa._2006_03.exceptions.ConnectionException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InternalServerException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidCredentialsException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidUserException;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.soa.exceptions.CanceledOperationException;
import com.teamcenter.ss.SSOAppToken;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection to the server. A call without a session works as with the real client: the
 * server refuses it (InvalidUserException), the connection asks its CredentialManager and logs
 * in with the answer; if that fails the ExceptionHandler gets a CanceledOperationException. On
 * "TCTP" the 2-tier tcserver ends with logout, so later calls give the handler a ConnectionException.
 */
public class Connection {
    private final String url;
    private final String protocol;
    private final CredentialManager credentials;
    private volatile ExceptionHandler handler;
    private volatile User user;
    private volatile ModelObject group;
    private volatile boolean ended;
    private final Map<String, String> state = new ConcurrentHashMap<>();

    /**
     * @param url      server address (http://... or tctp://<name>)
     * @param cm       credentials for a new session
     * @param binding  "REST"
     * @param protocol "HTTP" or "TCTP"
     */
    public Connection(String url, CredentialManager cm, String binding, String protocol) {
        this.url = url;
        this.credentials = cm;
        this.protocol = protocol;
    }

    public ExceptionHandler getExceptionHandler() {
        return handler;
    }

    public void setExceptionHandler(ExceptionHandler handler) {
        this.handler = handler;
    }

    // ---- the stand-in server's side of the session ----

    /** Starts a service call that needs a session: @return the store, begun (close it). */
    public Store begin() {
        while (user == null) {
            if (ended && "TCTP".equalsIgnoreCase(protocol)) {
                fail(new ConnectionException("The tcserver of " + url + " has ended with its session."));
                continue;
            }
            try {
                String[] c = credentials.getCredentials(new InvalidUserException("No session on " + url + "."));
                try {
                    login(c[0], c[1], c[2], c[3], c[4], false);
                } catch (InvalidCredentialsException e) {
                    login(c[0], c[1], c[2], c[3], c[4], true);
                }
            } catch (CanceledOperationException | InvalidCredentialsException | RuntimeException e) {
                CanceledOperationException coe = new CanceledOperationException("No session on " + url + ": " + e.getMessage());
                if (handler != null) {
                    handler.handleException(coe);
                }
                throw new RuntimeException(coe);
            }
        }
        return Store.get().begin();
    }

    /**
     * Logs in: a User with that user_id must exist, and secret must be its password, or (sso) a
     * session key that com.teamcenter.ss.SSOAppToken.isValidSessionKey(user, secret) accepts.
     * Role and discriminator are accepted as given.
     * @param group name of a Group (the user's default_group when no Group has that name); it
     *              becomes the user's login_group
     * @return the user (it and the group come back loaded)
     */
    public User login(String userId, String secret, String group, String role, String discriminator, boolean sso)
            throws InvalidCredentialsException {
        try (Store s = Store.get().begin()) {
            ModelObject found = s.find("User", "user_id", userId);
            boolean ok = found instanceof User && secret != null && !secret.isEmpty() && (sso ? SSOAppToken.isValidSessionKey(userId, secret)
                    : secret.equals(s.property(found, "password").getStringValue()));
            if (!ok) {
                throw new InvalidCredentialsException("Login of " + userId + " refused: invalid user ID, "
                        + (sso ? "SSO session key." : "password."));
            }
            ModelObject g = s.find("Group", "name", group);
            this.group = g != null ? g : s.property(found, "default_group").getModelObjectValue();
            if (this.group != null && !this.group.equals(s.property(found, "login_group").getModelObjectValue())) {
                s.set(found, "login_group", this.group);
            }
            this.user = (User) found;
            this.ended = false;
            state.clear();
            found.setLoaded();
            if (this.group != null) {
                this.group.setLoaded();
            }
            return this.user;
        }
    }

    /** Ends the session. */
    public void logout() {
        user = null;
        ended = true;
        state.clear();
    }

    /** @return the logged-in user, or null */
    public User getSessionUser() {
        return user;
    }

    /** @return the group of the session, or null */
    public ModelObject getSessionGroup() {
        return group;
    }

    /** @return the session state set by setUserSessionState (e.g. bypassFlag, volume) */
    public Map<String, String> getSessionState() {
        return state;
    }

    private void fail(InternalServerException e) {
        if (handler == null) {
            throw new RuntimeException(e);
        }
        handler.handleException(e);
    }

    @Override
    public String toString() {
        return "Connection(" + url + ", " + protocol + ", " + (user != null ? user.getUid() : "no session") + ")";
    }
}
