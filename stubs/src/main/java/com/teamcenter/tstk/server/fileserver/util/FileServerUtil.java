// Replacement of the TSTK file server helper (com.teamcenter.tstk.server.fileserver.util.FileServerUtil).
package com.teamcenter.tstk.server.fileserver.util;

import java.util.UUID;

/**
 * File server helpers.
 */
public class FileServerUtil
{
    private FileServerUtil()
    {
    }

    /** @return a new unique id of 32 hex digits, safe as a folder and logger name. */
    public static String createGuId()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
