package com.inet.persistence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * What the job tests of the backends share.
 */
public class JobTests
{
    /**
     * Wait up to 10 seconds for a condition, as the events of other nodes and the cleanups arrive a moment later.
     *
     * @param what the condition, for the failure message
     * @param condition the condition
     * @throws InterruptedException if interrupted
     */
    public static void await( String what, BooleanSupplier condition ) throws InterruptedException
    {
        for( long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep( 50 ) )
        {
            assertTrue( System.currentTimeMillis() < end, "timeout: " + what );
        }
    }

    /**
     * @param size the size
     * @return reproducible random data of this size
     */
    public static byte[] random( int size )
    {
        byte[] data = new byte[size];
        new Random( size ).nextBytes( data );
        return data;
    }

    /**
     * @param entries some entries
     * @return their paths
     */
    public static Set<String> paths( Iterable<PersistenceEntry> entries )
    {
        Set<String> paths = new HashSet<>();
        entries.forEach( entry -> paths.add( entry.getPath() ) );
        return paths;
    }
}
