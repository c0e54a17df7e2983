// Replacement of the TSTK socket helper (com.teamcenter.tstk.server.util.SocketUtil).
package com.teamcenter.tstk.server.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * TCP port helpers.
 */
public class SocketUtil
{
    private SocketUtil()
    {
    }

    /**
     * @return the first port in [iFrom, iTo] that nothing listens on
     * @throws IOException when every port of the range is in use
     */
    public static int getUnusedPort(int iFrom, int iTo) throws IOException
    {
        for (int iPort = iFrom; iPort <= iTo; iPort++)
        {
            if (isUnusedPort(iPort))
            {
                return iPort;
            }
        }
        throw new IOException("No unused port in the range " + iFrom + "-" + iTo);
    }

    /** @return true when the port is valid and can be bound now. */
    public static boolean isUnusedPort(int iPort)
    {
        if (iPort < 1 || iPort > 65535)
        {
            return false;
        }
        try
        {
            new ServerSocket(iPort).close();
            return true;
        }
        catch (IOException zEx)
        {
            return false;
        }
    }
}
