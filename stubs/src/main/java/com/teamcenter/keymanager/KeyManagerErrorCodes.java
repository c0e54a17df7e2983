// Replacement of the Teamcenter key manager error codes (com.teamcenter.keymanager.KeyManagerErrorCodes).
package com.teamcenter.keymanager;

/**
 * Error codes of {@link KeyManagerException}.
 */
public interface KeyManagerErrorCodes
{
    /** No key manager is configured; callers fall back to their own encryption. */
    int CONFIGURATION_WARN = 1;

    /** The key manager configuration exists but cannot be used. */
    int CONFIGURATION_ERROR = 2;

    /** A text is not a key manager package, or it cannot be decrypted. */
    int INVALID_PACKAGE = 3;
}
