// Stand-in for the host program's com.inet.logging.LogID (outside code): an id of the current
// thread that is shown with its log messages.
package com.inet.logging;

import javax.annotation.Nullable;

/**
 * The log id of the current thread, printed with each message the thread logs.
 */
public class LogID
{
    private static final ThreadLocal<String> ID = new ThreadLocal<>();

    /**
     * @param id the id for the current thread, or null to remove it
     */
    public static void setID( @Nullable String id )
    {
        ID.set( id );
    }

    /**
     * @return the id of the current thread, or null
     */
    @Nullable
    static String getID()
    {
        return ID.get();
    }
}
