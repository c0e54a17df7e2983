// Stand-in for the Teamcenter Security Services application token (com.teamcenter.ss.SSOAppToken).
package com.teamcenter.ss;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A sign-in token for one user and application. The session key is
 * {@code <hex of the app id>.<hex of HMAC-SHA256(user id, app id)>} under a secret made
 * randomly once per JVM, so only keys issued in this process are valid.
 */
public class SSOAppToken
{
    private static final byte[] s_abSecret = new byte[32];

    static
    {
        new SecureRandom().nextBytes(s_abSecret);
    }

    private final String m_scAppUserId;
    private final String m_scSessionKey;

    /**
     * Issues a token.
     *
     * @param scAppUserId the signed-in user id
     * @param scAppId     the application id
     */
    public SSOAppToken(String scAppUserId, String scAppId)
    {
        m_scAppUserId = scAppUserId;
        m_scSessionKey = HexFormat.of().formatHex(scAppId.getBytes(StandardCharsets.UTF_8)) + '.' + mac(scAppUserId, scAppId);
    }

    /** @return the signed-in user id. */
    public String getAppUserId()
    {
        return m_scAppUserId;
    }

    /** @return the session key, used as the password of an SSO login. */
    public String getSSOSessionKey()
    {
        return m_scSessionKey;
    }

    /** @return true when the key was issued in this JVM for that user. */
    public static boolean isValidSessionKey(String scAppUserId, String scSessionKey)
    {
        int iDot = scSessionKey == null ? -1 : scSessionKey.indexOf('.');
        if (scAppUserId == null || iDot <= 0)
        {
            return false;
        }
        try
        {
            String scAppId = new String(HexFormat.of().parseHex(scSessionKey.substring(0, iDot)), StandardCharsets.UTF_8);
            return MessageDigest.isEqual(mac(scAppUserId, scAppId).getBytes(StandardCharsets.US_ASCII),
                                         scSessionKey.substring(iDot + 1).getBytes(StandardCharsets.US_ASCII));
        }
        catch (IllegalArgumentException zEx)
        {
            return false;
        }
    }

    private static String mac(String scAppUserId, String scAppId)
    {
        try
        {
            Mac zMac = Mac.getInstance("HmacSHA256");
            zMac.init(new SecretKeySpec(s_abSecret, "HmacSHA256"));
            return HexFormat.of().formatHex(zMac.doFinal((scAppUserId + '\0' + scAppId).getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException zEx)
        {
            throw new IllegalStateException("HmacSHA256 is not available", zEx);
        }
    }
}
