// Stand-in for the Teamcenter Security Services client (com.teamcenter.ss.client.SSOClient).
package com.teamcenter.ss.client;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Client of a sign-in service URL. The signed-in user is the system property {@code sso.user}
 * when set, else {@code user.name}.
 */
public class SSOClient
{
    private final String m_scUrl;

    /**
     * @param scSsoUrl the sign-in service URL (http or https, with a host)
     * @throws MalformedURLException when the URL is empty or not such a URL
     */
    public SSOClient(String scSsoUrl) throws MalformedURLException
    {
        try
        {
            URI zUri = new URI(scSsoUrl == null ? "" : scSsoUrl.trim());
            String scScheme = zUri.getScheme();
            if (zUri.getHost() == null || !("http".equalsIgnoreCase(scScheme) || "https".equalsIgnoreCase(scScheme)))
            {
                throw new MalformedURLException("Not an http(s) SSO URL: '" + scSsoUrl + "'");
            }
        }
        catch (URISyntaxException zEx)
        {
            throw new MalformedURLException("Invalid SSO URL '" + scSsoUrl + "': " + zEx.getMessage());
        }
        m_scUrl = scSsoUrl.trim();
    }

    /**
     * @param qInteractive whether the user may be prompted; this stand-in never prompts
     * @return the session of the signed-in user, or null when no user is known
     */
    public SSOSession getSSOSession(boolean qInteractive)
    {
        String scUser = System.getProperty("sso.user");
        if (scUser == null || scUser.isEmpty())
        {
            scUser = System.getProperty("user.name");
        }
        return scUser == null || scUser.isEmpty() ? null : new SSOSession(m_scUrl, scUser);
    }
}
