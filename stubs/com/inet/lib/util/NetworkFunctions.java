// Stand-in for the host program's com.inet.lib.util.NetworkFunctions (outside code): only the
// local host name.
package com.inet.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;

/**
 * Network helpers.
 */
public class NetworkFunctions
{
    /**
     * Returns the name of this machine.
     *
     * @return the host name, or "localhost" if it cannot be determined
     */
    @Nonnull
    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch( UnknownHostException ex )
        {
            return "localhost";
        }
    }
}
