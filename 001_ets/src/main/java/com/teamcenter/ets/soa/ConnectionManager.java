package com.teamcenter.ets.soa;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

public final class ConnectionManager
{
    private static Connection               m_zSoaConnection           = null;

    private static ConnectionManager2Tier  m_zConnectionManager2Tier  = null;
    private static ConnectionManager4Tier  m_zConnectionManager4Tier  = null;

    private static IProcessLogger       m_zLogger              = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());

    /**
     * Initialization
     * @throws Exception if the configured Tc.URL does not start with http
     */
    static public void init() throws Exception
    {
        String scKey = "Tc.URL";
        String scTcUrl = ETSInit.getETSProperties().getProperty(scKey);

        if (scTcUrl != null && scTcUrl.length() > 0)
        {
            if (scTcUrl.toLowerCase().startsWith("http"))
            {
                m_zConnectionManager4Tier = new ConnectionManager4Tier(ETSInit.getETSProperties());
            }
            else
            {
                throw new Exception ("Invalid Url " + scTcUrl +
                                     " for property " + scKey +
                                     " protocol starts with http for 4tier.");
            }
        }
        else
        {
            m_zConnectionManager2Tier = new ConnectionManager2Tier(ETSInit.getETSProperties());
        }
    }

    /**
     * Checks whether it is 2 or 4 tier
     * @return Returns true for 2-tier, false otherwise
     */
    static public boolean is2Tier()
    {
        return m_zConnectionManager2Tier != null;
    }

    /**
     * Connect to Teamcenter
     * @return Connection to Teamcenter
     * @throws Exception
     */
    static public Connection connect() throws Exception
    {
        if (m_zConnectionManager4Tier != null)
        {
            m_zSoaConnection = m_zConnectionManager4Tier.connect();
        }
        else
        {
            m_zSoaConnection = m_zConnectionManager2Tier.connect();
        }

        return m_zSoaConnection;
    }

    /**
     * Disconnect from Teamcenter
     * @throws Exception
     */
    static public void disconnect() throws Exception
    {
        if (m_zConnectionManager4Tier != null)
        {
            m_zConnectionManager4Tier.logout(m_zSoaConnection);
        }
        else
        {
            m_zConnectionManager2Tier.disconnect(m_zSoaConnection);
        }

        m_zSoaConnection = null;
    }

    /**
     * Returns active Connection object
     * @return Active Connection to Teamcenter
     */
    static public Connection getActiveConnection() throws Exception
    {
        if (m_zSoaConnection == null)
        {
            m_zSoaConnection = connect();
        }

        return m_zSoaConnection;
    }

    /**
     * Returns connection object
     * @return Connection to Teamcenter
     */
    static public Connection getConnection()
    {
        return m_zSoaConnection;
    }

    /**
     * Returns logged in user
     * @return Logged in User
     */
    static public User getLoggedInUser()
    {
        if (m_zConnectionManager4Tier != null)
        {
            return m_zConnectionManager4Tier.getLoggedInUser();
        }
        return m_zConnectionManager2Tier.getLoggedInUser();
    }

    /**
     * Get single sign on credential
     * @param scSSOUrl SSO Service Url
     * @return SSO login credential
     */
    static public String[] getSSOCredential(String scSSOUrl) throws Exception
    {
        if (m_zConnectionManager4Tier != null)
        {
            return m_zConnectionManager4Tier.getSSOCredential(scSSOUrl);
        }

        return m_zConnectionManager2Tier.getSSOCredential(scSSOUrl);
    }
}
