// Replacement of the translation service password tool (com.teamcenter.translationservice.util.DebugUtil).
package com.teamcenter.translationservice.util;

import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the Dispatcher Client password encrypted in {@code <home>/conf/DispatcherClient.pwd}.
 * The own cipher is AES/CBC under a key embedded here; its output is plain Base64 (IV + cipher text).
 * Subclasses may override {@link #encrypt(String)} and {@link #decrypt(String)}; the file is
 * written and read through them.
 * <p>
 * Command line: {@code DebugUtil -encrypt <password> [-class <subclass>]}.
 */
public class DebugUtil
{
    /** Name of the password file in {@code <home>/conf}. */
    private static final String PASSWORD_FILE = "DispatcherClient.pwd";

    private static final byte[] s_abKey = "DC-pwd-stand-in!".getBytes(StandardCharsets.US_ASCII);

    private static final int IV_LENGTH = 16;

    /** The logger; never null after construction. */
    protected IProcessLogger m_zTSLogger;

    private final File m_zPasswordFile;

    /**
     * @param scHome    the Dispatcher Client home
     * @param zTSLogger the logger, or null for the console logger
     */
    public DebugUtil(String scHome, IProcessLogger zTSLogger) throws Exception
    {
        m_zTSLogger = zTSLogger != null ? zTSLogger : LoggerFactoryUtil.getDefaultProcessLogger();
        m_zPasswordFile = new File(new File(scHome == null ? "." : scHome, "conf"), PASSWORD_FILE);
    }

    /** @return the text encrypted with the own cipher, as Base64. */
    public String encrypt(String scClearText) throws Exception
    {
        Cipher zCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        zCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(s_abKey, "AES"));
        byte[] abIv = zCipher.getIV();
        byte[] abCipher = zCipher.doFinal(scClearText.getBytes(StandardCharsets.UTF_8));
        byte[] abOut = Arrays.copyOf(abIv, abIv.length + abCipher.length);
        System.arraycopy(abCipher, 0, abOut, abIv.length, abCipher.length);
        return Base64.getEncoder().encodeToString(abOut);
    }

    /** @return the clear text of a text made by {@link #encrypt(String)} of this class. */
    public String decrypt(String scCipherText) throws Exception
    {
        byte[] abIn = Base64.getDecoder().decode(scCipherText.trim());
        if (abIn.length <= IV_LENGTH)
        {
            throw new IllegalArgumentException("Encrypted password is too short.");
        }
        Cipher zCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        zCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(s_abKey, "AES"),
                     new IvParameterSpec(abIn, 0, IV_LENGTH));
        return new String(zCipher.doFinal(abIn, IV_LENGTH, abIn.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * @return the stored password, decrypted with {@link #decrypt(String)}
     * @throws FileNotFoundException when no password was stored
     */
    public String getPassWord() throws Exception
    {
        if (!m_zPasswordFile.isFile())
        {
            throw new FileNotFoundException("Password file " + m_zPasswordFile.getAbsolutePath()
                + " not found. Store the password with: TcDebugUtil -encrypt <password>");
        }
        String scStored = Files.readString(m_zPasswordFile.toPath(), StandardCharsets.UTF_8).trim();
        if (scStored.isEmpty())
        {
            throw new IllegalStateException("Password file " + m_zPasswordFile.getAbsolutePath() + " is empty.");
        }
        return decrypt(scStored);
    }

    /**
     * Command line tool storing the password:
     * {@code -encrypt <password>} writes the password file; {@code -class <fqcn>} names the
     * DebugUtil subclass whose {@code (String home, IProcessLogger)} constructor and
     * {@code encrypt} are used (home = system property {@code dispatcherclient.home}, default ".").
     * Prints the usage and exits with 1 on bad options, exits with 2 when storing fails.
     */
    public static void main(String[] ascArgs)
    {
        String scClassName = DebugUtil.class.getName();
        String scPassword = null;
        for (int i = 0; i < ascArgs.length; i++)
        {
            boolean qHasValue = i + 1 < ascArgs.length;
            if (ascArgs[i].equals("-encrypt") && qHasValue)
            {
                scPassword = ascArgs[++i];
            }
            else if (ascArgs[i].equals("-class") && qHasValue)
            {
                scClassName = ascArgs[++i];
            }
            else
            {
                exitWithUsage();
            }
        }
        if (scPassword == null || scPassword.isEmpty())
        {
            exitWithUsage();
        }
        try
        {
            DebugUtil zUtil = (DebugUtil) Class.forName(scClassName)
                .getConstructor(String.class, IProcessLogger.class)
                .newInstance(System.getProperty("dispatcherclient.home", "."), LoggerFactoryUtil.getDefaultProcessLogger());
            File zFile = zUtil.m_zPasswordFile;
            Files.createDirectories(zFile.getAbsoluteFile().getParentFile().toPath());
            Files.writeString(zFile.toPath(), zUtil.encrypt(scPassword) + System.lineSeparator(), StandardCharsets.UTF_8);
            System.out.println("Encrypted password written to " + zFile.getAbsolutePath());
        }
        catch (Exception zEx)
        {
            Throwable zCause = zEx instanceof InvocationTargetException ? zEx.getCause() : zEx;
            System.err.println("Cannot store the password: " + zCause);
            System.exit(2);
        }
    }

    private static void exitWithUsage()
    {
        System.err.println("Usage: TcDebugUtil -encrypt <password>      (DebugUtil also takes -class <DebugUtil subclass>)");
        System.err.println("   Encrypts the Dispatcher Client password and stores it in <home>/conf/" + PASSWORD_FILE + ",");
        System.err.println("   home being the system property dispatcherclient.home (default \".\").");
        System.exit(1);
    }
}
