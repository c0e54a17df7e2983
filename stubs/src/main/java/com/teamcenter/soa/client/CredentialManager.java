// Stand-in for the Teamcenter server: replacement of the SOA client interface CredentialManager.
package com.teamcenter.soa.client;

import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidCredentialsException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidUserException;
import com.teamcenter.soa.exceptions.CanceledOperationException;

/**
 * Supplies credentials when a call reaches the server without a session. The answer is
 * {user, password or SSO session key, group, role, discriminator}.
 */
public interface CredentialManager {
    int getCredentialType();

    String[] getCredentials(InvalidCredentialsException e) throws CanceledOperationException;

    String[] getCredentials(InvalidUserException e) throws CanceledOperationException;

    void setUserPassword(String user, String password, String discriminator);

    void setGroupRole(String group, String role);
}
