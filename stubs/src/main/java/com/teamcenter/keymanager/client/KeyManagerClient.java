// Replacement of the Teamcenter key manager client (com.teamcenter.keymanager.client.KeyManagerClient).
package com.teamcenter.keymanager.client;

import com.teamcenter.keymanager.KeyManagerErrorCodes;
import com.teamcenter.keymanager.KeyManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secrets under a key kept in {@code <home>/conf/keymanager.properties}
 * (key {@code KeyManager.Key}; home = system property {@code dispatcherclient.home}, default ".").
 * A package is {@code KMPKG1:<component>:<Base64 of IV and AES-GCM cipher text>}; the component
 * is authenticated with the cipher text.
 */
public class KeyManagerClient
{
    private static final String PREFIX = "KMPKG1:";
    private static final String KEY_PROPERTY = "KeyManager.Key";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec m_zKey;

    /**
     * Reads the key manager configuration.
     *
     * @throws KeyManagerException CONFIGURATION_WARN when there is no configuration file,
     *         CONFIGURATION_ERROR when it cannot be read or holds no key
     */
    public KeyManagerClient() throws KeyManagerException
    {
        File zConf = new File(new File(System.getProperty("dispatcherclient.home", "."), "conf"), "keymanager.properties");
        if (!zConf.isFile())
        {
            throw new KeyManagerException(KeyManagerErrorCodes.CONFIGURATION_WARN,
                "Key manager is not configured (" + zConf.getAbsolutePath() + " not found); using the default encryption.", null);
        }
        Properties zProps = new Properties();
        try (InputStream zIn = new FileInputStream(zConf))
        {
            zProps.load(zIn);
            String scKey = zProps.getProperty(KEY_PROPERTY, "").trim();
            if (scKey.isEmpty())
            {
                throw new KeyManagerException(KeyManagerErrorCodes.CONFIGURATION_ERROR,
                    "No " + KEY_PROPERTY + " in " + zConf.getAbsolutePath(), null);
            }
            byte[] abKey = MessageDigest.getInstance("SHA-256").digest(scKey.getBytes(StandardCharsets.UTF_8));
            m_zKey = new SecretKeySpec(abKey, "AES");
        }
        catch (IOException | GeneralSecurityException zEx)
        {
            throw new KeyManagerException(KeyManagerErrorCodes.CONFIGURATION_ERROR,
                "Cannot read key manager configuration " + zConf.getAbsolutePath() + ": " + zEx.getMessage(), zEx);
        }
    }

    /**
     * @param scComponent the component owning the secret, e.g. {@code Teamcenter.Dispatcher}
     * @param abClearText the secret
     * @return the package holding the encrypted secret
     */
    public String encrypt(String scComponent, byte[] abClearText) throws KeyManagerException
    {
        try
        {
            byte[] abIv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(abIv);
            byte[] abCipher = cipher(Cipher.ENCRYPT_MODE, abIv, scComponent).doFinal(abClearText);
            byte[] abOut = Arrays.copyOf(abIv, IV_LENGTH + abCipher.length);
            System.arraycopy(abCipher, 0, abOut, IV_LENGTH, abCipher.length);
            return PREFIX + scComponent + ':' + Base64.getEncoder().encodeToString(abOut);
        }
        catch (GeneralSecurityException zEx)
        {
            throw new KeyManagerException(KeyManagerErrorCodes.CONFIGURATION_ERROR, "Encryption failed: " + zEx, zEx);
        }
    }

    /** @return true when the text is a package made by {@link #encrypt(String, byte[])}. */
    public boolean isKeyManagerPackage(String scText)
    {
        return scText != null && scText.startsWith(PREFIX) && scText.indexOf(':', PREFIX.length()) > 0;
    }

    /**
     * @param scPackage a package made by {@link #encrypt(String, byte[])}
     * @return the secret
     * @throws KeyManagerException INVALID_PACKAGE when it is no package or was made with another key
     */
    public byte[] decrypt(String scPackage) throws KeyManagerException
    {
        if (!isKeyManagerPackage(scPackage))
        {
            throw new KeyManagerException(KeyManagerErrorCodes.INVALID_PACKAGE, "Not a key manager package.", null);
        }
        int iColon = scPackage.indexOf(':', PREFIX.length());
        String scComponent = scPackage.substring(PREFIX.length(), iColon);
        try
        {
            byte[] abIn = Base64.getDecoder().decode(scPackage.substring(iColon + 1).trim());
            if (abIn.length <= IV_LENGTH)
            {
                throw new GeneralSecurityException("package too short");
            }
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(abIn, IV_LENGTH), scComponent)
                .doFinal(abIn, IV_LENGTH, abIn.length - IV_LENGTH);
        }
        catch (GeneralSecurityException | IllegalArgumentException zEx)
        {
            throw new KeyManagerException(KeyManagerErrorCodes.INVALID_PACKAGE, "Cannot decrypt key manager package: " + zEx, zEx);
        }
    }

    private Cipher cipher(int iMode, byte[] abIv, String scComponent) throws GeneralSecurityException
    {
        Cipher zCipher = Cipher.getInstance("AES/GCM/NoPadding");
        zCipher.init(iMode, m_zKey, new GCMParameterSpec(TAG_BITS, abIv));
        zCipher.updateAAD(scComponent.getBytes(StandardCharsets.UTF_8));
        return zCipher;
    }
}
