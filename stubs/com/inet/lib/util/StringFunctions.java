// Stand-in for the host program's com.inet.lib.util.StringFunctions (outside code): only the
// empty check.
package com.inet.lib.util;

import javax.annotation.Nullable;

/**
 * String helpers.
 */
public class StringFunctions
{
    /**
     * @param str the string to check
     * @return true if the string is null or has no characters
     */
    public static boolean isEmpty( @Nullable String str )
    {
        return str == null || str.isEmpty();
    }
}
