// Stand-in for the host program's com.inet.logging.Logger (outside code): a named logger that
// prints to System.err.
package com.inet.logging;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A named logger. A message is printed to System.err if its severity is at least the log level. Severities and
 * levels: {@link #DEBUG} 0, {@link #INFO} 1, {@link #WARN} 2, {@link #ERROR} 3; level {@link #OFF} 4 prints nothing.
 * The default level is INFO.
 */
public class Logger
{
    /** Severity and level of debug output. */
    public static final int DEBUG = 0;

    /** Severity and level of information. */
    public static final int INFO = 1;

    /** Severity and level of warnings. */
    public static final int WARN = 2;

    /** Severity and level of errors. */
    public static final int ERROR = 3;

    /** The level that prints nothing. */
    public static final int OFF = 4;

    private static final String[] NAMES = { "DEBUG", "INFO", "WARN", "ERROR" };

    private final String name;

    private volatile int level = INFO;

    /**
     * @param name the name shown with each message
     */
    Logger( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * @return the level: messages below it are not printed
     */
    public int getLogLevel()
    {
        return level;
    }

    /**
     * @param level the new level, from {@link #DEBUG} 0 to {@link #OFF} 4
     */
    public void setLogLevel( int level )
    {
        this.level = level;
    }

    /**
     * @param message the error message
     */
    public void error( String message )
    {
        log( ERROR, message, null );
    }

    /**
     * @param th the error, printed with its stack trace
     */
    public void error( Throwable th )
    {
        log( ERROR, String.valueOf( th ), th );
    }

    /**
     * @param message the debug message
     */
    public void debug( String message )
    {
        log( DEBUG, message, null );
    }

    /**
     * @param th the throwable, printed with its stack trace
     */
    public void debug( Throwable th )
    {
        log( DEBUG, String.valueOf( th ), th );
    }

    /**
     * Prints an information. Parameters fill the placeholders {0}, {1}, ... of the message; without placeholders they
     * are appended.
     *
     * @param message the message
     * @param params the parameters
     */
    public void info( String message, Object... params )
    {
        if( INFO >= level )
        {
            if( message.contains( "{0" ) )
            {
                message = MessageFormat.format( message, params );
            }
            else if( params.length > 0 )
            {
                message += Arrays.stream( params ).map( String::valueOf ).collect( Collectors.joining( " " ) );
            }
            log( INFO, message, null );
        }
    }

    private void log( int severity, String message, Throwable th )
    {
        if( severity < level )
        {
            return;
        }
        String id = LogID.getID();
        StringBuilder line = new StringBuilder().append( Instant.now() ).append( ' ' ).append( NAMES[severity] );
        line.append( " [" ).append( name ).append( ']' );
        if( id != null )
        {
            line.append( " [" ).append( id ).append( ']' );
        }
        line.append( ' ' ).append( message );
        synchronized( System.err )
        {
            System.err.println( line );
            if( th != null )
            {
                th.printStackTrace();
            }
        }
    }
}
