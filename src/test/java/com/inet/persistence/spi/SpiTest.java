/*
 * Tests the shared SPI helpers that need no database. It checks how PersistenceListenerContainer
 * groups listeners by the raw event type of their PersistenceListener type argument, the path
 * rules of PersistenceHelper, how search patterns become regexes, and chunked reads through
 * DatabaseRandomAccessRead. Each test builds its own objects, so the tests share no state and may
 * run in any order.
 */
package com.inet.persistence.spi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.PersistenceListener;
import com.inet.persistence.spi.events.PersistenceListenerContainer;
import com.inet.persistence.spi.events.PersistenceListenerContainer.ListenerDescription;
import com.inet.persistence.spi.util.DatabaseRandomAccessRead;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The parts that all backends share and that need no database.
 */
public class SpiTest
{
    /**
     * MapListener and OtherMapListener both listen for Map, with different type arguments, so the
     * container puts them in one group under the raw class name.
     */
    static class MapListener implements PersistenceListener<Map<String, Integer>>
    {
        @Override
        public void eventReceived( Map<String, Integer> event )
        {
        }
    }

    static class OtherMapListener implements PersistenceListener<Map<Long, Long>>
    {
        @Override
        public void eventReceived( Map<Long, Long> event )
        {
        }
    }

    /**
     * IndirectStringListener gets its String event type only through this interface, so the
     * container must resolve the type argument through a super-interface.
     */
    interface StringListener extends PersistenceListener<String>
    {
    }

    static class IndirectStringListener implements StringListener
    {
        @Override
        public void eventReceived( String event )
        {
        }
    }

    /**
     * Declares no interface of its own, and the test expects addListener to reject it with
     * IllegalArgumentException.
     */
    static class SubListener extends IndirectStringListener
    {
    }

    @Test
    public void listenersAreGroupedByRawEventType()
    {
        PersistenceListenerContainer container = new PersistenceListenerContainer();
        MapListener first = new MapListener();
        OtherMapListener second = new OtherMapListener();
        container.addListener( first );
        container.addListener( second );
        container.addListener( new IndirectStringListener() );

        ListenerDescription maps = container.get( Map.class.getName() );
        // The group keeps the listeners in the order they were added: first, then second.
        assertEquals( Arrays.asList( first, second ), maps );
        // the type of the first listener is kept with its arguments, for the deserialization
        assertEquals( "java.lang.Integer", ( (ParameterizedType)maps.getType() ).getActualTypeArguments()[1].getTypeName() );
        assertEquals( 1, container.get( String.class.getName() ).size() );
        // A type with no registered listener gives null, not an empty description.
        assertNull( container.get( List.class.getName() ) );

        // neither a lambda nor a subclass of a listener class carries its event type
        PersistenceListener<String> lambda = event -> {};
        assertThrows( IllegalArgumentException.class, () -> container.addListener( lambda ) );
        assertThrows( IllegalArgumentException.class, () -> container.addListener( new SubListener() ) );
    }

    @Test
    public void pathRules()
    {
        assertEquals( "/a/b", PersistenceHelper.checkName( "/a/b/" ) );
        assertEquals( "/", PersistenceHelper.checkName( "/" ) );
        assertThrows( IllegalArgumentException.class, () -> PersistenceHelper.checkName( "a" ) );
        assertThrows( IllegalArgumentException.class, () -> PersistenceHelper.checkName( "/a//b" ) );
        assertThrows( IllegalArgumentException.class, () -> PersistenceHelper.checkName( "/a/../b" ) );
        assertEquals( "/a/b/c", PersistenceHelper.resolve( "/a", "b/c" ) );
        assertEquals( "/x", PersistenceHelper.resolve( "/a", "/x" ) );
        assertEquals( "/b", PersistenceHelper.resolve( "/", "b" ) );
        assertNull( PersistenceHelper.getParentPath( "/" ) );
        assertEquals( "/", PersistenceHelper.getParentPath( "/a" ) );
        assertEquals( "/a", PersistenceHelper.getParentPath( "/a/b" ) );
        assertEquals( "", PersistenceHelper.getName( "/" ) );
        assertEquals( "b", PersistenceHelper.getName( "/a/b" ) );
    }

    @Test
    public void searchPatternMatchesWholePathsAndQuotesTheRest()
    {
        // In "/a/f?le.*", the ? matches one character and the * matches any run, including "/", as
        // "/a/fxle.x/y" shows. The whole path must match, so "/b/a/file.txt" fails.
        String regex = PersistenceHelper.searchPatternToRegex( "/a/f?le.*" );
        assertTrue( "/a/file.txt".matches( regex ) );
        assertTrue( "/a/fxle.x/y".matches( regex ) );
        assertFalse( "/a/filextxt".matches( regex ), "the dot is no wildcard" );
        assertFalse( "/b/a/file.txt".matches( regex ) );
        // Regex metacharacters such as ( ) + [ ] are quoted and match themselves literally.
        assertTrue( "/a(1)+[x]".matches( PersistenceHelper.searchPatternToRegex( "/a(1)+[x]" ) ) );
    }

    /**
     * A reader over 10 bytes stored in chunks of 4.
     */
    static class ChunkReader extends DatabaseRandomAccessRead<String>
    {
        /**
         * The value 200 is stored as a negative byte, so read() must return it unsigned.
         */
        static final byte[] DATA = { 0, 1, 2, 3, 4, 5, 6, 7, (byte)200, 9 };

        ChunkReader()
        {
            super( "id", DATA.length, 1000 );
        }

        @Override
        protected byte[] getChunk( int nr )
        {
            // Chunk nr covers bytes nr*4 to nr*4+3. Chunk 2 holds only bytes 8 and 9, because the
            // range is cut at DATA.length.
            return Arrays.copyOfRange( DATA, nr * 4, Math.min( DATA.length, nr * 4 + 4 ) );
        }
    }

    @Test
    public void randomAccessReadStopsAtChunkBoundsAndSeeks() throws IOException
    {
        try( ChunkReader reader = new ChunkReader() )
        {
            assertEquals( 10, reader.length() );
            reader.seek( 2 );
            byte[] buffer = new byte[8];
            // the chunk size is taken from chunk 0, not from the given 1000
            assertEquals( 2, reader.read( buffer, 0, 8 ) );
            // After seek(2), the first read returns bytes 2 and 3, the rest of chunk 0. This read
            // asks for 6 bytes but gets the 4 bytes of chunk 1 (values 4 to 7) in buffer[2..5], so
            // buffer[6..7] stay 0.
            assertEquals( 4, reader.read( buffer, 2, 6 ) );
            assertArrayEquals( new byte[] { 2, 3, 4, 5, 6, 7, 0, 0 }, buffer );
            // The position is now 8, and the stored (byte)200 comes back as 200.
            assertEquals( 200, reader.read() );
            // Seeking to the length is allowed: both read forms then return -1, while a negative
            // seek throws IOException.
            reader.seek( 10 );
            assertEquals( -1, reader.read() );
            assertEquals( -1, reader.read( buffer, 0, 1 ) );
            assertThrows( IOException.class, () -> reader.seek( -1 ) );
        }
    }
}
