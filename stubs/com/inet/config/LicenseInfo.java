// Stand-in for the host program's com.inet.config.LicenseInfo (outside code): the licence state.
// This stand-in has no licence key, so the licence is never valid.
package com.inet.config;

/**
 * Information about the current licence.
 */
public class LicenseInfo
{
    /**
     * Package-private: instances come from {@link ConfigKeyParser#getCurrent()}.
     */
    LicenseInfo()
    {
    }

    /**
     * @return whether the licence is valid; always false, because no licence key exists here
     */
    public boolean isValid()
    {
        return false;
    }
}
