// Replacement of the Teamcenter key manager exception (com.teamcenter.keymanager.KeyManagerException).
package com.teamcenter.keymanager;

/**
 * A key manager failure with an error code from {@link KeyManagerErrorCodes}.
 */
public class KeyManagerException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int m_iErrorCode;

    /**
     * @param iErrorCode one of {@link KeyManagerErrorCodes}
     * @param scMessage  the message
     * @param zCause     the cause, or null
     */
    public KeyManagerException(int iErrorCode, String scMessage, Throwable zCause)
    {
        super(scMessage, zCause);
        m_iErrorCode = iErrorCode;
    }

    /** @return one of {@link KeyManagerErrorCodes}. */
    public int getErrorCode()
    {
        return m_iErrorCode;
    }
}
