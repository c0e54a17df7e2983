// Stand-in for the Teamcenter Security Services session (com.teamcenter.ss.client.SSOSession).
package com.teamcenter.ss.client;

import com.teamcenter.ss.SSOAppToken;

/**
 * The sign-in session of one user at one sign-in service.
 */
public class SSOSession
{
    private final String m_scUrl;
    private final String m_scUserId;

    SSOSession(String scUrl, String scUserId)
    {
        m_scUrl = scUrl;
        m_scUserId = scUserId;
    }

    /**
     * @param scAppId the application id (e.g. {@code Service.Tc.SSOAppId})
     * @return a token for the session's user and that application
     * @throws IllegalArgumentException when the application id is empty
     */
    public SSOAppToken generateSSOAppToken(String scAppId)
    {
        if (scAppId == null || scAppId.isEmpty())
        {
            throw new IllegalArgumentException("No SSO application id given for " + m_scUrl);
        }
        return new SSOAppToken(m_scUserId, scAppId);
    }
}
