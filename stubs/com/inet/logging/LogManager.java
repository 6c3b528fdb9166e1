// Stand-in for the host program's com.inet.logging.LogManager (outside code): hands out one
// logger per name.
package com.inet.logging;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Provides the loggers.
 */
public class LogManager
{
    private static final ConcurrentHashMap<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * @param name the logger name
     * @return the logger of that name; the same instance for the same name
     */
    @Nonnull
    public static Logger getLogger( @Nonnull String name )
    {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }
}
