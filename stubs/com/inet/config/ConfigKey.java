// Stand-in for the host program's com.inet.config.ConfigKey (outside code): only the setting for
// the maximum log size.
package com.inet.config;

/**
 * A configuration setting with a default value.
 *
 * @param <T> the value type
 */
public class ConfigKey<T>
{
    /**
     * The maximum size of the log in MB; the default is 100.
     */
    public static final ConfigKey<Integer> LOG_MAXSIZE = new ConfigKey<>( 100 );

    private volatile T current;

    private ConfigKey( T defaultValue )
    {
        this.current = defaultValue;
    }

    /**
     * @return the current value of the setting
     */
    public T getCurrent()
    {
        return current;
    }
}
