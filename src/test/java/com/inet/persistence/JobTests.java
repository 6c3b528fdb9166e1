package com.inet.persistence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * What the job tests of the backends share.
 */
public class JobTests
{
    /**
     * The texts of the pings that this node received.
     */
    public static final List<String> PINGS = new CopyOnWriteArrayList<>();

    /**
     * The Ping listener is registered once per JVM, on the instance that Persistence.getInstance()
     * gives at the first ping.
     */
    private static boolean pingListener;

    /**
     * The event type of the NodeCounter's heartbeats and shutdown events.
     */
    public static final String NODE_STATE_EVENT = "com.inet.persistence.spi.events.NodeCounter$NodeStateEvent";

    /**
     * An event that the tests send between the nodes.
     */
    @JsonData
    public static class Ping
    {
        public String text;
    }

    /**
     * Another node sends an event, and this waits until a Ping written behind it arrived, so the event before it was
     * handled too.
     *
     * @param putEvent writes an event of a type with a JSON message as the other node's publish/subscribe does
     * @param type the event type
     * @param message the event as JSON
     * @throws InterruptedException if interrupted
     */
    public static void fromOtherNode( BiConsumer<String, String> putEvent, String type, String message ) throws InterruptedException
    {
        // the event reader of this node starts at "now", a moment after the open
        for( int i = 0; i < 10 && !ping( putEvent, 2000 ); i++ )
        {
        }
        putEvent.accept( type, message );
        assertTrue( ping( putEvent, 10000 ), "no event arrived from the other node" );
    }

    private static boolean ping( BiConsumer<String, String> putEvent, long wait ) throws InterruptedException
    {
        if( !pingListener )
        {
            pingListener = true;
            Persistence.getInstance().registerListener( new PersistenceListener<Ping>()
            {
                @Override
                public void eventReceived( Ping event )
                {
                    PINGS.add( event.text );
                }
            } );
        }
        // A fresh GUID per ping means only this ping's arrival ends the wait, not an earlier one
        // still in PINGS.
        String text = GUID.generateNew().toString();
        putEvent.accept( Ping.class.getName(), "{\"text\":\"" + text + "\"}" );
        for( long end = System.currentTimeMillis() + wait; !PINGS.contains( text ) && System.currentTimeMillis() < end; )
        {
            // Polls every 50 ms until the text arrives or the wait has passed.
            Thread.sleep( 50 );
        }
        return PINGS.contains( text );
    }

    /**
     * Wait up to 10 seconds for a condition, as the events of other nodes and the cleanups arrive a moment later.
     *
     * @param what the condition, for the failure message
     * @param condition the condition
     * @throws InterruptedException if interrupted
     */
    public static void await( String what, BooleanSupplier condition ) throws InterruptedException
    {
        // The condition is tested before each 50 ms sleep. The assert fails the test only once 10
        // s have passed with the condition still false.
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
        // The seed is the size, so two calls with the same size give the same bytes. Tests compare
        // a value written earlier with a fresh call.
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
        // A set, so the tests ignore the order of the entries and compare them with Set.of.
        entries.forEach( entry -> paths.add( entry.getPath() ) );
        return paths;
    }
}
