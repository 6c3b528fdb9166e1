// Stand-in for the host program's com.inet.cache.shutdown.ShutdownManager (outside code): runs the
// registered finalizers in a JVM shutdown hook.
package com.inet.cache.shutdown;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Runs the registered finalizers once, in a JVM shutdown hook, in ascending {@link ShutdownFinalizer#order()}.
 */
public class ShutdownManager
{
    private static final List<ShutdownFinalizer> FINALIZERS = new ArrayList<>();

    private static boolean hooked;

    /**
     * Registers a finalizer.
     *
     * @param finalizer the finalizer
     */
    public static void add( @Nonnull ShutdownFinalizer finalizer )
    {
        synchronized( FINALIZERS )
        {
            FINALIZERS.add( finalizer );
            if( !hooked )
            {
                hooked = true;
                Runtime.getRuntime().addShutdownHook( new Thread( ShutdownManager::runAll, "ShutdownManager" ) );
            }
        }
    }

    private static void runAll()
    {
        List<ShutdownFinalizer> list;
        synchronized( FINALIZERS )
        {
            list = new ArrayList<>( FINALIZERS );
            FINALIZERS.clear();
        }
        list.sort( Comparator.comparingInt( ShutdownFinalizer::order ) );
        for( ShutdownFinalizer finalizer : list )
        {
            try
            {
                finalizer.onShutdown();
            }
            catch( Throwable th )
            {
                LogManager.getLogger( "Shutdown" ).error( th );
            }
        }
    }
}
