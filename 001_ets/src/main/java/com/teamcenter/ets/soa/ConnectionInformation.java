package com.teamcenter.ets.soa;

import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

public class ConnectionInformation
{
    private static String m_scUserName      = null;
    private static String m_scPassword      = null;
    private static String m_scGroup         = null;
    private static String m_scRole          = "DBA";
    private static String m_scConnectionUrl = null;
    private static String m_scApplicationId = null;
    private static String m_scProtocol      = null;
    private static String m_scTcSSOUrl      = null;

    public static final String TRANSLATION_CLIENT_DISCRIMINATOR  = "DispatcherClient";

    /**
     * Return SSO application ID
     * @return SSO Application ID
     */
    public static String getApplicationId()
    {
        return m_scApplicationId;
    }

    /**
     * Set application ID
     * @param scApplicationId     SSO application ID
     */
    public static void setApplicationId(String scApplicationId)
    {
        m_scApplicationId = scApplicationId;
    }

    /**
     * Return group of user
     * @return  group
     */
    public static String getGroup()
    {
        return m_scGroup;
    }

    /**
     * Set group for Teamcenter user
     * @param scGroup     group for Teamcenter user
     */
    public static void setGroup(String scGroup)
    {
        m_scGroup = scGroup;
    }

    /**
     * Return password for user
     * @return  password
     */
    public static String getPassword()
    {
        return m_scPassword;
    }

    /**
     * Set password for Teamcenter user
     * @param scPassword  password for Teamcenter user
     * @throws Exception if the password is null or empty
     */
    public static void setPassword(String scPassword) throws Exception
    {
        if (scPassword == null || scPassword.length() == 0)
        {
            throw new Exception("Teamcenter Password is not created.");
        }

        m_scPassword = scPassword;
    }

    /**
     * Return protocol
     * @return  protocol, for example http
     */
    public static String getProtocol()
    {
        return m_scProtocol;
    }

    /**
     * Set protocol
     * @param scProtocol  protocol, for example http
     */
    public static void setProtocol(String scProtocol)
    {
        m_scProtocol = scProtocol;
    }

    /**
     * Return role for current user
     * @return Role for user
     * 
     */
    static public String getRole()
    {
        return m_scRole;
    }

    /**
     * Set role for Teamcenter user
     * @param scRole Role for Teamcenter user
     * 
     */
    public static void setRole(String scRole)
    {
        m_scRole = scRole;
    }

    /**
     * Return user name
     * @return user name
     * 
     */
    public static String getUsername()
    {
        return m_scUserName;
    }

    /**
     *  Set UserName for Teamcenter
     *  @param scUserName UserName for Teamcenter
     */
    public static void setUsername(String scUserName) throws Exception
    {
        if (scUserName == null || scUserName.length() == 0)
        {
            throw new Exception("Teamcenter UserName is not specified.");
        }

        m_scUserName = scUserName;
    }

    /**
     * Checks if Single Sign On is enabled
     * @return true if SSO enabled, false otherwise.
     */
    static public boolean isSSOEnabled()
    {
        return m_scTcSSOUrl != null && m_scTcSSOUrl.length() > 0;
    }

    /**
     * Return URL for SSO login service
     * @return Single Sign On Service URL
     */
    static public String getSSOUrl()
    {
        return m_scTcSSOUrl;
    }

    /**
     * Set URL for SSO login service
     * @param scTcSSOUrl SSO Service Url
     */
    static public void setSSOUrl(String scTcSSOUrl)
    {
       m_scTcSSOUrl = scTcSSOUrl;
    }

    /**
     * Check for valid connection information
     * @throws Exception if user name, password, SSO application ID or connection URL is missing
     */
    static public void isValid() throws Exception
    {
        if(m_scUserName == null || m_scPassword == null)
        {
            printConnectionInfo();
            throw new Exception("Connection Information does not have valid Username and Password.");
        }

        if (isSSOEnabled() && (m_scApplicationId == null || m_scApplicationId.length() == 0))
        {
            printConnectionInfo();
            throw new Exception("Connection Information does not have valid SSO AppId.");
        }

        if(m_scConnectionUrl == null)
        {
            printConnectionInfo();
            throw new Exception("Connection Url Information is not valid for Server StartUp.");
        }
    }

    /**
     * Return Teamcenter Connection URL
     * @return  Teamcenter Connection URL
     * 
     */
    public static String getConnectionUrl()
    {
        return m_scConnectionUrl;
    }

    /**
     * Set Teamcenter Connection URL
     * @param scConnectionUrl Teamcenter Connection URL
     * 
     */
    public static void setConnectionUrl(String scConnectionUrl)
    {
        m_scConnectionUrl = scConnectionUrl;        
    }

    /**
     * Print connection information
     */
    public static void printConnectionInfo()
    {
        IProcessLogger zLogger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());
        zLogger.info("Connection Information...");
        zLogger.info("   UserName   = " + getUsername());
        zLogger.info("   Group      = " + getGroup());
        zLogger.info("   Role       = " + getRole());
        zLogger.info("   Protocol   = " + getProtocol());
        zLogger.info("   SSOAppId   = " + getApplicationId());
        zLogger.info("   SSOUrl     = " + getSSOUrl());
        zLogger.info("   SSOEnabled = " + isSSOEnabled());
        zLogger.info("   Connection String = " + getConnectionUrl());
    }
}
