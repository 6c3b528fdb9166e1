// Stand-in for the host program's com.inet.config.ConfigKeyParser (outside code): gives the
// current licence information and lets it be reloaded.
package com.inet.config;

import javax.annotation.Nonnull;

/**
 * Holds the licence information that was last loaded.
 */
public class ConfigKeyParser
{
    private static LicenseInfo current;

    /**
     * @return the current licence information, loaded if needed
     */
    @Nonnull
    public static synchronized LicenseInfo getCurrent()
    {
        if( current == null )
        {
            current = new LicenseInfo();
        }
        return current;
    }

    /**
     * Drops the current licence information, so that the next {@link #getCurrent()} loads it again.
     */
    public static synchronized void reset()
    {
        current = null;
    }
}
