/*
 * Tests the DynamoDB persistence against a local moto server. A @BeforeAll step starts moto on a
 * free loopback port and publishes a connection URI in the system property. After that, each test
 * reaches the shared instance through p(). Tests run in the order of their @Order values and share
 * that one instance, so entries, locks and listeners left by one test are still there for the
 * tests after it. The test ordered last reopens the persistence, which replaces the instance.
 * Helpers write raw items into the events and locks tables to act as a second node, and scan
 * tables to check what this node wrote.
 */
package com.inet.persistence.dynamodb;

import static com.inet.persistence.JobTests.paths;
import static com.inet.persistence.JobTests.PINGS;
import static com.inet.persistence.JobTests.await;
import static com.inet.persistence.JobTests.random;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.inet.id.GUID;
import com.inet.lib.util.NetworkFunctions;
import com.inet.logging.EventLog.EventData;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.JobTests;
import com.inet.persistence.JobTests.Ping;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.index.SearchResultListener;
import com.inet.search.index.TagIndex.IteratorType;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;

/**
 * Runs the DynamoDB backend on moto (python3 -m moto.server), which this class starts on a free loopback port.
 * The persistence is made as the host makes it: the URI in the system property, then Persistence.getInstance().
 * A second node is not started: where one is needed, the test writes into the tables what another node would
 * write (an event item with another client id, a lock item with another lockval).
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class DynamoDbPersistenceTest
{
    /**
     * Client id put into the event items that stand for another node. The events test expects
     * items carrying it to reach the local listeners, while this node's own events do not.
     */
    private static final String OTHER_NODE = "other-node-client-id";

    /**
     * The moto server process. It is set once before all tests and stopped after them.
     */
    private static Process moto;



    @BeforeAll
    static void startMoto() throws Exception
    {
        // Binding to port 0 lets the operating system pick a free loopback port. The try block
        // closes the socket again so that moto can bind the same port number.
        int port;
        try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
        {
            port = socket.getLocalPort();
        }
        // Moto's output goes to a temporary file, so that a failed start can show it in the
        // failure message.
        File log = File.createTempFile( "moto", ".log" );
        log.deleteOnExit();
        // redirectErrorStream merges stderr into stdout, so the one log file holds both streams.
        moto = new ProcessBuilder( "python3", "-m", "moto.server", "-H", "127.0.0.1", "-p", String.valueOf( port ) ).redirectErrorStream( true ).redirectOutput( log ).start();
        String endpoint = "http://127.0.0.1:" + port;
        // Polls the moto-api page every 100 ms for up to 30,000 ms. The loop ends as soon as the
        // page answers with HTTP 200.
        for( long end = System.currentTimeMillis() + 30000; !answers( endpoint + "/moto-api/" ); Thread.sleep( 100 ) )
        {
            // A process that has already exited fails the test at once rather than after the full
            // 30 seconds.
            if( !moto.isAlive() || System.currentTimeMillis() > end )
            {
                fail( "moto did not start. It needs the python3 packages moto and flask_cors; flask_cors installs with: "
                    + "pip install -q --no-index --no-deps --find-links /opt/pypi/files flask-cors\n" + Files.readString( log.toPath() ) );
            }
        }
        // The URI is published only after moto answers. The first p() call then opens the backend
        // against this endpoint in region us-east-1.
        System.setProperty( Persistence.URI_PROPERTY, "dynamodb:endpoint=" + endpoint + ";region=us-east-1;accesskeyid=local;secretaccesskey=local" );
    }

    /**
     * Any failure counts as "not yet", for example a refused connection while moto is still
     * starting, so the caller keeps polling.
     */
    private static boolean answers( String url )
    {
        try
        {
            // Opening the connection alone sends nothing; getResponseCode performs the request and
            // returns the HTTP status.
            return ((HttpURLConnection)new URL( url ).openConnection()).getResponseCode() == 200;
        }
        catch( Exception ex )
        {
            return false;
        }
    }

    @AfterAll
    static void stopMoto() throws Exception
    {
        // the shutdown hook of the persistence runs later and may log that moto is gone
        moto.destroy();
        // destroy only asks the process to end. If it has not exited within 10 seconds, it is
        // killed forcibly.
        if( !moto.waitFor( 10, TimeUnit.SECONDS ) )
        {
            moto.destroyForcibly();
        }
    }

    /**
     * Each test goes through this shared instance, so what one test writes is still present for
     * the tests ordered after it.
     */
    private static Persistence p()
    {
        return Persistence.getInstance();
    }

    /**
     * The other node sends an event; see {@link JobTests#fromOtherNode}.
     */
    private static void fromOtherNode( String type, String message ) throws InterruptedException
    {
        // Passes putEvent as the way the shared helper places a foreign event in the table. The
        // assertions right after each call rely on the helper having let the event arrive.
        JobTests.fromOtherNode( DynamoDbPersistenceTest::putEvent, type, message );
    }

    /**
     * Builds an event item as another node would write it: a new GUID as id and OTHER_NODE as
     * client.
     */
    private static void putEvent( String type, String message )
    {
        Map<String, AttributeValue> item = new HashMap<>();
        item.put( "id", AttributeValue.fromS( GUID.generateNew().toString() ) );
        item.put( "client", AttributeValue.fromS( OTHER_NODE ) );
        item.put( "type", AttributeValue.fromS( type ) );
        item.put( "message", AttributeValue.fromS( message ) );
        // ttl is in epoch seconds, one minute ahead; a clock of 5,000,000 ms gives 5,000 + 60 =
        // 5,060.
        item.put( "ttl", AttributeValue.fromN( String.valueOf( System.currentTimeMillis() / 1000 + 60 ) ) );
        DynamoDbUtils.putItem( "inet-events", item );
    }

    /**
     * @return the messages of the event items of this type in the events table, sent by any node
     */
    private static List<String> sentEvents( String type )
    {
        List<String> result = new ArrayList<>();
        // "type" is a reserved word in DynamoDB expressions, so the filter names the attribute
        // through the #t placeholder and the value through :t.
        ScanRequest scan = ScanRequest.builder().tableName( "inet-events" ).filterExpression( "#t=:t" ).expressionAttributeNames( Map.of( "#t", "type" ) )
                                      .expressionAttributeValues( Map.of( ":t", AttributeValue.fromS( type ) ) ).build();
        // The paginator follows each page's last evaluated key, so matching events beyond the
        // first 1 MB page are included too. The filter is applied after items are read, so pages
        // may come back empty.
        DynamoDbPersistence.getClient().scanPaginator( scan ).items().forEach( item -> result.add( item.get( "message" ).s() ) );
        return result;
    }

    /**
     * Writes a lock item keyed by lockkey and lockval, with lockdate as its expiry in epoch
     * seconds. The tests use " " for the item of tryLock, "write" for a write lock, and another
     * string for a reader of another node.
     */
    private static void putLock( String key, String lockval, long lockdate )
    {
        DynamoDbUtils.putItem( "locks", Map.of( "lockkey", AttributeValue.fromS( key ), "lockval", AttributeValue.fromS( lockval ), "lockdate",
                                                AttributeValue.fromN( String.valueOf( lockdate ) ) ) );
    }

    /**
     * Reads the lock item by its full key. The tests take an empty map to mean that no such item
     * exists.
     */
    private static Map<String, AttributeValue> getLock( String key, String lockval )
    {
        return DynamoDbUtils.getItem( "locks", Map.of( "lockkey", AttributeValue.fromS( key ), "lockval", AttributeValue.fromS( lockval ) ) );
    }

    /**
     * Epoch seconds, the unit of lockdate and ttl.
     */
    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Runs one condition directly on the tag index and returns the ids that the holder collected
     * as keys of its result map.
     */
    private static <ID> Set<ID> search( DynamoDbTagIndex<ID> tag, SearchTermOperator operator, Object value )
    {
        SearchResultHolder<ID> holder = new SearchResultHolder<>();
        tag.search( value, new SearchCondition( tag.getTag(), operator, value ), holder, "" );
        return holder.getResults().keySet();
    }

    /**
     * Gives the index a new engine for String ids before each tag is created. The cast holds
     * because the index comes from the DynamoDB persistence.
     */
    @SuppressWarnings( "unchecked" )
    private static DynamoDbTagIndex<String> tag( SearchIndexPersistence<String> index, String name, SearchDataType type ) throws Exception
    {
        index.setEngine( new IndexSearchEngine<>( String.class ) );
        return (DynamoDbTagIndex<String>)index.createTag( new SearchTag( name, type ) );
    }

    // ================= the jobs, one test each

    @Test
    @Order( 1 )
    public void open() throws Throwable
    {
        String uri = System.getProperty( Persistence.URI_PROPERTY );
        // A URI of another scheme is not for this factory, which answers with null rather than
        // throwing.
        assertNull( new DynamoDbPersistenceFactory().createPersistence( "mongodb://127.0.0.1/inet" ) );
        // before the first instance: a refused URI tears down the static connection of an earlier one
        IllegalArgumentException ex = assertThrows( IllegalArgumentException.class,
                                                    () -> new DynamoDbPersistenceFactory().createPersistence( uri.replace( "us-east-1", "moon-1" ) ) );
        // The message names the rejected region and then lists the valid ones, eu-west-1 among
        // them.
        assertTrue( ex.getMessage().startsWith( "Invalid 'region' value: moon-1\nPossible values for 'region' are: " ), ex.getMessage() );
        assertTrue( ex.getMessage().contains( "eu-west-1" ), ex.getMessage() );

        // The first p() call opens the backend from the system property set in startMoto.
        assertTrue( p() instanceof DynamoDbPersistence );
        List<String> tables = DynamoDbPersistence.getClient().listTables().tableNames();
        // Opening the persistence creates every table the other tests read or write directly.
        assertTrue( tables.containsAll( List.of( "files", "events", "locks", "index", "inet-events" ) ), tables.toString() );
    }

    @Test
    @Order( 2 )
    public void values() throws Exception
    {
        PersistenceEntry entry = p().resolve( "/job2/value" );
        assertFalse( entry.exists() );
        // An entry without a value yields null, not an empty string.
        assertNull( entry.getString() );
        long before = System.currentTimeMillis();
        entry.setString( "Grüße" );
        assertEquals( "Grüße", p().resolve( "/job2/value" ).getString() );
        // "Grüße" has 5 characters but 7 bytes in UTF-8, because ü and ß take two bytes each, so
        // size() counts bytes.
        assertEquals( 7, entry.size() );
        assertTrue( entry.lastModified() >= before && entry.lastModified() <= System.currentTimeMillis() );
        // Writing /job2/value makes its parent /job2 exist as well.
        assertTrue( p().resolve( "/job2" ).exists() );

        // 700,000 bytes is above the 300,000-byte inline limit described in chunkBoundaries, so
        // the value is stored as chunks of 250,000 + 250,000 + 200,000 bytes.
        byte[] big = random( 700_000 );
        try( OutputStream out = entry.getOutputStream() )
        {
            out.write( big );
        }
        PersistenceEntry read = p().resolve( "/job2/value" );
        assertEquals( 700_000, read.size() );
        try( InputStream in = read.getInputStream() )
        {
            assertArrayEquals( big, in.readAllBytes() );
        }
        // Writing a 3-byte value over the chunked one must leave only the small value readable.
        entry.setBytes( new byte[] { 1, 2, 3 } );
        assertArrayEquals( new byte[] { 1, 2, 3 }, p().resolve( "/job2/value" ).getBytes() );
        // Only the 1,000 bytes that the stream delivers become the value.
        entry.setInputStream( new ByteArrayInputStream( big, 0, 1000 ) );
        assertArrayEquals( Arrays.copyOf( big, 1000 ), p().resolve( "/job2/value" ).getBytes() );
    }

    @Test
    @Order( 3 )
    public void tree() throws Exception
    {
        PersistenceEntry root = p().resolve( "/job3" );
        root.resolve( "a/x.txt" ).setString( "x" );
        root.resolve( "a/b/y.txt" ).setString( "y" );
        root.resolve( "a/big" ).setBytes( random( 300_000 ) );
        root.resolve( "c.txt" ).setString( "c" );
        for( int i = 0; i < 30; i++ )
        {
            root.resolve( "a/many/" + i ).setString( "v" ); // more than one batch of 25 to delete
        }
        Set<String> children = new TreeSet<>();
        // getChildren yields only direct children: /job3/a but none of its descendants.
        root.getChildren().forEach( e -> children.add( e.getPath() ) );
        assertEquals( Set.of( "/job3/a", "/job3/c.txt" ), children );

        Set<String> found = new HashSet<>();
        // "*.txt" matches at any depth below the root, as x.txt in a and y.txt in a/b show.
        root.search( "*.txt" ).forEach( e -> found.add( e.getPath() ) );
        assertEquals( Set.of( "/job3/a/x.txt", "/job3/a/b/y.txt", "/job3/c.txt" ), found );
        found.clear();
        // A pattern with a slash is matched relative to the root, and "?" stands for a single
        // character.
        root.search( "a/?.txt" ).forEach( e -> found.add( e.getPath() ) );
        assertEquals( Set.of( "/job3/a/x.txt" ), found );

        root.resolve( "c.txt" ).deleteValue();
        assertFalse( root.resolve( "c.txt" ).exists() );
        root.resolve( "a/t:1/z" ).setString( "z" ); // a ':' in a path is no chunk key
        // moveTo carries the whole subtree: small, chunked and nested values, and the 30 entries
        // under many.
        root.resolve( "a" ).moveTo( "/job3/m" );
        assertFalse( root.resolve( "a" ).exists() );
        assertFalse( root.resolve( "a/x.txt" ).exists() );
        assertEquals( "y", root.resolve( "m/b/y.txt" ).getString() );
        // random is called again with the same length and is expected to give the same bytes; the
        // comparison depends on that.
        assertArrayEquals( random( 300_000 ), root.resolve( "m/big" ).getBytes() );
        assertEquals( "v", root.resolve( "m/many/29" ).getString() );
        // The child whose path holds ':' must survive the move and still be listed under its
        // parent.
        assertEquals( Set.of( "/job3/m/t:1/z" ), paths( root.resolve( "m/t:1" ).getChildren() ) );
        // moved to the top level: the tree delete finds it by its path
        root.resolve( "top" ).setString( "t" );
        root.resolve( "top" ).moveTo( "/job3top" );
        p().resolve( "/job3top" ).deleteTree();
        assertFalse( p().resolve( "/job3top" ).exists() );

        // The tree delete must also reach the 30 entries under m/many, which take more than one
        // batch of 25.
        root.deleteTree();
        assertFalse( root.resolve( "m/b/y.txt" ).exists() );
        assertFalse( root.resolve( "m/many/29" ).exists() );
        assertFalse( root.exists() );
        assertTrue( root.getChildren().isEmpty() );
    }

    @Test
    @Order( 4 )
    public void randomAccessRead() throws Exception
    {
        // 600,000 bytes are split into chunks of 250,000, 250,000 and 100,000.
        byte[] data = random( 600_000 );
        PersistenceEntry entry = p().resolve( "/job4" );
        entry.setBytes( data );
        try( RandomAccessRead read = p().resolve( "/job4" ).getRandomAccessRead() )
        {
            assertEquals( 600_000, read.length() );
            // The 20 bytes from offset 499,990 cross the boundary at 500,000 between the second
            // and third chunk.
            read.seek( 499_990 );
            byte[] buf = new byte[20];
            // read may return fewer bytes than asked for, so the loop keeps reading until the
            // buffer is full.
            for( int off = 0, n; off < buf.length; off += n )
            {
                n = read.read( buf, off, buf.length - off );
            }
            assertArrayEquals( Arrays.copyOfRange( data, 499_990, 500_010 ), buf );
            read.seek( 10 );
            // The single-byte read returns 0 to 255, so the expected signed byte is masked with
            // 0xFF.
            assertEquals( data[10] & 0xFF, read.read() );
            read.seek( 599_999 );
            assertEquals( data[599_999] & 0xFF, read.read() );
            // After the last byte, at offset 599,999, the next read reports end of data with -1.
            assertEquals( -1, read.read() );
        }
        p().resolve( "/job4dir/value" ).setString( "v" );
        assertNull( p().resolve( "/job4dir" ).getRandomAccessRead() ); // a directory has no value
    }

    @Test
    @Order( 5 )
    public void events() throws Exception
    {
        fromOtherNode( Ping.class.getName(), "{\"text\":\"from other\"}" );
        // PINGS collects the text of each Ping event delivered to this node.
        assertTrue( PINGS.contains( "from other" ) );
        // this node reads the stream now: its own event goes to the table but not to its own listener
        Ping own = new Ping();
        own.text = "own";
        p().sendEvent( own );
        assertTrue( sentEvents( Ping.class.getName() ).contains( "{\"text\":\"own\"}" ) );
        // A second foreign event follows the own one; once it has been delivered, the own event
        // would have been delivered too if it were, so the check below is not passed merely by
        // waiting too little.
        fromOtherNode( Ping.class.getName(), "{\"text\":\"after own\"}" );
        assertFalse( PINGS.contains( "own" ) );
    }

    @Test
    @Order( 6 )
    public void nodeCount() throws Exception
    {
        // The list is thread-safe because it is written from the listener.
        List<Boolean> joined = new CopyOnWriteArrayList<>();
        p().registerNodeListener( new PersistenceListener<Boolean>()
        {
            @Override
            public void eventReceived( Boolean event )
            {
                joined.add( event );
            }
        } );
        // The own node is counted once it is registered; await polls until the count is 1.
        await( "own node", () -> p().getNodeCount() == 1 );
        String type = JobTests.NODE_STATE_EVENT;
        // A node-state event with shutdown false makes the other host count as joined.
        fromOtherNode( type, "{\"node\":\"other-host\",\"shutdown\":false}" );
        assertEquals( 2, p().getNodeCount() );
        fromOtherNode( type, "{\"node\":\"other-host\",\"shutdown\":true}" );
        assertEquals( 1, p().getNodeCount() );
        // The listener gets true when the other node joined and false when it shut down, in that
        // order.
        assertEquals( List.of( true, false ), joined );
    }

    /**
     * A reopen runs the shutdown path of this node first, which tells the other nodes that it stops. Last, because
     * the listeners registered on the first instance get no more events.
     */
    @Test
    @Order( Integer.MAX_VALUE )
    public void shutdownTellsTheOtherNodes() throws Exception
    {
        // Creating a second persistence runs the shutdown path of the current one before it opens.
        new DynamoDbPersistenceFactory().createPersistence( System.getProperty( Persistence.URI_PROPERTY ) );
        // The exact message this node sends: its host name with shutdown true.
        String shutdown = "{\"node\":\"" + NetworkFunctions.getLocalHostName() + "\",\"shutdown\":true}";
        assertTrue( sentEvents( JobTests.NODE_STATE_EVENT ).contains( shutdown ) );
    }

    @Test
    @Order( 7 )
    public void locks() throws Exception
    {
        // tryLock stores an item under lockval " " while the lock is held.
        ServerLock lock = p().tryLock( "job7" );
        assertNotNull( lock );
        assertFalse( getLock( "job7", " " ).isEmpty() );
        // Closing the lock removes its item.
        lock.close();
        assertTrue( getLock( "job7", " " ).isEmpty() );

        // another node holds a write lock
        putLock( "job7", "write", now() + 300 );
        // A live write lock of another node blocks both read and write locks here.
        assertNull( p().tryReadLock( "job7" ) );
        assertNull( p().tryWriteLock( "job7" ) );
        // Waiting 300 ms does not help while the write item stays, so the wait ends with
        // TimeoutException.
        assertThrows( TimeoutException.class, () -> p().getReadLock( "job7", 300 ) );
        // Removing the other node's write item frees the key for the next case.
        DynamoDbUtils.deleteItem( "locks", Map.of( "lockkey", AttributeValue.fromS( "job7" ), "lockval", AttributeValue.fromS( "write" ) ) );

        // another node holds a read lock
        putLock( "job7", "reader-of-other-node", now() + 300 );
        // A foreign reader blocks a writer but not another reader.
        assertNull( p().tryWriteLock( "job7" ) );
        try( ServerLock read = p().getReadLock( "job7", 2000 ) )
        {
            assertNotNull( read );
        }
        assertThrows( TimeoutException.class, () -> p().getWriteLock( "job7", 300 ) );
        DynamoDbUtils.deleteItem( "locks", Map.of( "lockkey", AttributeValue.fromS( "job7" ), "lockval", AttributeValue.fromS( "reader-of-other-node" ) ) );
        // With the foreign reader gone, the write lock is granted and stored under lockval
        // "write"; closing it removes the item.
        try( ServerLock write = p().getWriteLock( "job7", 2000 ) )
        {
            assertFalse( getLock( "job7", "write" ).isEmpty() );
        }
        assertTrue( getLock( "job7", "write" ).isEmpty() );
    }

    @Test
    @Order( 8 )
    public void eventLog() throws Exception
    {
        EventLogPersistence log = p().getEventLogPersistence( "job8" );
        GUID user = GUID.generateNew();
        // Written first but stamped 2000 ms, later than the next event.
        log.write( new EventData( 2000, new UserAccount( user, "Ann" ), "login", "msg", "data", new Object[] { "x", null, 3 } ) );
        // A null user, null data and null or empty arguments are written here; each comes back as
        // an empty column.
        log.write( new EventData( 1000, null, "start", "first", null, new Object[] { "y", "", 4 } ) );
        Iterator<String[]> events = log.getEvents();
        String node = NetworkFunctions.getLocalHostName();
        // Events come back ordered by time: 1000 ms gives 1970-01-01T00:00:01Z, ahead of login at
        // 2000 ms. The missing user fills the id and name columns with "", and the last column is
        // this node's host name.
        assertArrayEquals( new String[] { "1970-01-01T00:00:01Z", "", "", "start", "first", "", "y", "", "4", node }, events.next().clone() );
        assertArrayEquals( new String[] { "1970-01-01T00:00:02Z", user.toString(), "Ann", "login", "msg", "data", "x", "", "3", node }, events.next() );
        assertFalse( events.hasNext() );
        // delete removes all events of this log.
        log.delete();
        assertFalse( log.getEvents().hasNext() );
    }

    @Test
    @Order( 9 )
    public void searchIndex() throws Exception
    {
        SearchIndexPersistence<String> index = p().getSearchIndexPersistence( "job9" );
        DynamoDbTagIndex<String> title = tag( index, "title", SearchDataType.String );
        DynamoDbTagIndex<String> size = tag( index, "size", SearchDataType.Integer );
        // A tag that has never been built reports itself as new.
        assertTrue( title.isNew() );
        title.addToken( "a", "apple" );
        title.addToken( "b", "banana" );
        title.addToken( "c", "apricot" );
        // Removing apricot leaves only apple and banana, which the searches below depend on.
        title.removeToken( "c", "apricot" );
        for( int i = 0; i < 30; i++ )
        {
            // Sizes run from 0 to 290 in steps of 10: id0 = 0, id29 = 290.
            size.addToken( "id" + i, i * 10 );
        }
        title.finishIndexing();
        size.finishIndexing();
        // Only apple starts with "ap", since apricot was removed.
        assertEquals( Set.of( "a" ), search( title, SearchTermOperator.StartsWith, "ap" ) );
        // GE compares strings, so "apple" and "banana" both qualify.
        assertEquals( Set.of( "a", "b" ), search( title, SearchTermOperator.GE, "apple" ) );
        assertEquals( Set.of( "b" ), search( title, SearchTermOperator.Contains, "nan" ) );
        assertEquals( Set.of( "b" ), search( title, SearchTermOperator.Unequals, "apple" ) );
        // BETWEEN includes both ends: 10 is id1 and 20 is id2.
        assertEquals( Set.of( "id1", "id2" ), search( size, SearchTermOperator.BETWEEN, new Object[] { 10, 20 } ) );
        // NOT_BETWEEN 10 and 280 leaves only 0 (id0) and 290 (id29).
        assertEquals( Set.of( "id0", "id29" ), search( size, SearchTermOperator.NOT_BETWEEN, new Object[] { 10, 280 } ) );
        assertEquals( 0, size.getMinToken() );
        assertEquals( 290, size.getMaxToken() );
        // With false as first argument, the values come largest first, as 290 then 280 shows.
        Iterator<Object> values = size.createIterator( false, IteratorType.VALUES, null, id -> true, null );
        assertEquals( List.of( 290, 280 ), List.of( values.next(), values.next() ) );

        index.saveIndexAttributes( Map.of( "version", "7" ) );
        assertFalse( index.needReindex() );
        // The reindex mark is stored, so a newly obtained instance for the same name sees it.
        index.markForReindex();
        SearchIndexPersistence<String> reopened = p().getSearchIndexPersistence( "job9" );
        assertEquals( Map.of( "version", "7" ), reopened.loadIndexAttributes() );
        assertTrue( reopened.needReindex() );

        // copy creates a new generation for the index. replaceWith then makes it the one that
        // later lookups of "job9" use.
        SearchIndexPersistence<String> copy = index.copy();
        DynamoDbTagIndex<String> newTitle = tag( copy, "title", SearchDataType.String );
        newTitle.addToken( "z", "zebra" );
        newTitle.finishIndexing();
        index.replaceWith( copy, Map.of( new SearchTag( "title", SearchDataType.String ), newTitle ) );
        title = tag( p().getSearchIndexPersistence( "job9" ), "title", SearchDataType.String );
        // After the replace, only the copy's token is found; apple of the old generation is gone.
        assertEquals( Set.of( "z" ), search( title, SearchTermOperator.Equals, "zebra" ) );
        assertEquals( Set.of(), search( title, SearchTermOperator.Equals, "apple" ) );

        // The string concatenation gives "index.job91": the index name followed by generation 1,
        // which the copy created.
        String table = "index.job9" + 1;
        assertTrue( DynamoDbPersistence.getClient().listTables().tableNames().contains( table ) );
        // Deleting the index drops its generation table as well.
        p().getSearchIndexPersistence( "job9" ).delete();
        assertFalse( DynamoDbPersistence.getClient().listTables().tableNames().contains( table ) );
    }

    @Test
    @Order( 10 )
    public void searchListeners() throws Exception
    {
        DynamoDbTagIndex<String> color = tag( p().getSearchIndexPersistence( "job10" ), "color", SearchDataType.String );
        List<String> local = new CopyOnWriteArrayList<>();
        // The local listener watches token "red" of the color tag.
        color.handleTokenChangedListener( "red", new SearchResultListener<String>()
        {
            @Override
            public void markPossibleChanged()
            {
                local.add( "changed" );
            }

            @Override
            public void check()
            {
            }
        }, true );
        // a listener of another node registers for the same token
        GUID remote = GUID.generateNew();
        // The other node's registration names the tag as "<index>|<tag>", here job10|color, and
        // the token it watches.
        fromOtherNode( "com.inet.persistence.spi.searchlistener.RegisterSearchListenerTokenEvent",
                       "{\"indexTagID\":\"job10|color\",\"listenerID\":\"" + remote + "\",\"token\":\"red\",\"add\":true}" );
        color.addToken( "id1", "blue" );
        // A token the listeners do not watch notifies nobody.
        assertTrue( local.isEmpty() );
        color.addToken( "id2", "red" );
        // Adding "red" notifies the local listener exactly once.
        assertEquals( List.of( "changed" ), local );
        // The remote listener is told through an event in the table that carries its id; await
        // polls the scan until it appears.
        await( "the change event to the other node", () -> sentEvents( "com.inet.persistence.spi.searchlistener.NotfifyIndexChangeEvent" )
                                                               .stream().anyMatch( message -> message.contains( remote.toString() ) ) );
    }

    // ================= rules that the jobs rest on

    @Test
    @Order( 11 )
    public void lockExpiresFiveMinutesAhead() throws Exception
    {
        try( ServerLock lock = p().tryLock( "expiry" ) )
        {
            long lockdate = Long.parseLong( getLock( "expiry", " " ).get( "lockdate" ).n() );
            // Locks expire 300 seconds after they are taken. The lower bound of 240 leaves slack
            // for the time between taking the lock and reading the clock.
            assertTrue( lockdate > now() + 240 && lockdate <= now() + 300, "lockdate " + ( lockdate - now() ) + " s ahead" );
        }
        // a node that died holding locks: its items have expired, moto keeps them, the lockdate decides
        putLock( "expiry", " ", now() - 1 );
        putLock( "expiry", "write", now() - 1 );
        try( ServerLock lock = p().tryLock( "expiry" ); ServerLock read = p().tryReadLock( "expiry" ) )
        {
            assertNotNull( lock );
            assertNotNull( read );
        }
    }

    @Test
    @Order( 12 )
    public void tagIndexStaysValidAfterReopen() throws Exception
    {
        SearchIndexPersistence<String> index = p().getSearchIndexPersistence( "reopen" );
        for( DynamoDbTagIndex<String> tag : List.of( tag( index, "name", SearchDataType.String ), tag( index, "count", SearchDataType.Integer ) ) )
        {
            assertTrue( tag.isNew() );
            // finishIndexing marks the tag as built, so a reopened index no longer reports it as
            // new.
            tag.finishIndexing();
        }
        // as after a restart: the index is read again from the main table
        SearchIndexPersistence<String> reopened = p().getSearchIndexPersistence( "reopen" );
        assertFalse( tag( reopened, "name", SearchDataType.String ).isNew() );
        assertFalse( tag( reopened, "count", SearchDataType.Integer ).isNew() );
        // A tag that was never built stays new after the reopen.
        assertTrue( tag( reopened, "other", SearchDataType.String ).isNew() );
        // the empty table of a copy must be filled
        assertTrue( tag( reopened.copy(), "name", SearchDataType.String ).isNew() );
    }

    @Test
    @Order( 13 )
    public void chunkBoundaries() throws Exception
    {
        PersistenceEntry entry = p().resolve( "/chunks" );
        // inline below 300,000 bytes; from there chunks of 250,000, the last one short or full
        for( int size : new int[] { 299_999, 300_000, 500_000 } )
        {
            entry.setBytes( random( size ) );
            assertArrayEquals( random( size ), p().resolve( "/chunks" ).getBytes(), "size " + size );
        }
        // Going back to a small inline value leaves the old chunk rows to be removed, which the
        // await below allows time for.
        entry.setString( "small" );
        // Chunk rows are the items of this file path that carry a chunkId attribute.
        ScanRequest chunks = ScanRequest.builder().tableName( "files" ).filterExpression( "filepath=:p AND attribute_exists(chunkId)" )
                                        .expressionAttributeValues( Map.of( ":p", AttributeValue.fromS( "/chunks" ) ) ).build();
        await( "old chunks removed", () -> DynamoDbPersistence.getClient().scan( chunks ).count() == 0 );
        assertEquals( "small", p().resolve( "/chunks" ).getString() );
        // a large value goes with its chunk rows
        entry.setBytes( random( 500_000 ) );
        // Deleting a large value removes its chunk rows before returning; the count is checked
        // without waiting.
        entry.deleteValue();
        assertEquals( 0, DynamoDbPersistence.getClient().scan( chunks ).count() );
    }

    @Test
    @Order( 14 )
    public void tokenValuesWithTheDelimiter() throws Exception
    {
        SearchIndexPersistence<String> index = p().getSearchIndexPersistence( "delimiter" );
        DynamoDbTagIndex<String> notes = tag( index, "note", SearchDataType.String );
        // the sort key of a token is "<value> : <id as JSON>", and a value may hold " : " itself
        notes.addToken( "1", "a : b" );
        notes.addToken( "2", "a : b" );
        notes.addToken( "3", "c" );
        // Both ids match although the value holds the delimiter itself.
        assertEquals( Set.of( "1", "2" ), search( notes, SearchTermOperator.Equals, "a : b" ) );
        List<Object> entries = new ArrayList<>();
        notes.createIterator( true, IteratorType.ENTRY, null, id -> true, null ).forEachRemaining( entries::add );
        // Entries come grouped by value in ascending order, each value with all of its ids.
        assertEquals( "[a : b=[1, 2], c=[3]]", entries.toString() );
        // An iterator given "x", which sorts after both stored values, must yield nothing.
        assertFalse( notes.createIterator( true, IteratorType.ENTRY, "x", id -> true, null ).hasNext() );
        index.delete();
    }

    @Test
    @Order( 15 )
    public void failedBackgroundWriteEndsTheWait() throws Exception
    {
        DynamoDbTagIndex<String> titles = tag( p().getSearchIndexPersistence( "failing" ), "title", SearchDataType.String );
        // the database refuses a sort key of more than 1024 bytes, in the batch of 25 that is written in the background
        titles.addToken( "long", "x".repeat( 1100 ) );
        // 25 more tokens follow the long one, 26 in all, enough to fill a batch and start a
        // background write.
        for( int i = 0; i < 25; i++ )
        {
            titles.addToken( "id" + i, "t" + i );
        }
        // The search must return id24 even though a batch write failed. assertTimeoutPreemptively
        // stops the search after 20 seconds if it still waits on that write.
        assertEquals( Set.of( "id24" ), assertTimeoutPreemptively( Duration.ofSeconds( 20 ), () -> search( titles, SearchTermOperator.Equals, "t24" ) ) );
    }

    @Test
    @Order( 16 )
    public void indexReplacedByOtherNode() throws Exception
    {
        SearchIndexPersistence<String> index = p().getSearchIndexPersistence( "remote" );
        // the other node has rebuilt the index in the table of generation 1 and switched the main item to it
        index.copy();
        // The main item of the index, keyed by pk "remote" and sk ":", names the table that holds
        // the index.
        DynamoDbUtils.putItem( "index", Map.of( "pk", AttributeValue.fromS( "remote" ), "sk", AttributeValue.fromS( ":" ), "tblName",
                                                AttributeValue.fromS( "index.remote1" ) ) );
        // The replace event makes this node read the main item again and switch to the table named
        // there.
        fromOtherNode( DynamoDbSearchIndexPersistence.class.getName() + "$ReplaceIndexEvent", "{\"indexName\":\"remote\"}" );
        DynamoDbTagIndex<String> tag = tag( index, "t", SearchDataType.String );
        tag.addToken( "1", "new" );
        // The token written after the switch is found in the current table.
        assertEquals( Set.of( "1" ), search( tag, SearchTermOperator.Equals, "new" ) );
        index.delete();
    }

    @Test
    @Order( 17 )
    public void lockSeesEntriesBeyondTheFirstScanPage() throws Exception
    {
        // a scan page ends after 1 MB: three items of 390,000 bytes, then the write lock of another node
        for( int i = 0; i < 3; i++ )
        {
            DynamoDbUtils.putItem( "locks", Map.of( "lockkey", AttributeValue.fromS( "padding" + i ), "lockval", AttributeValue.fromS( " " ), "lockdate",
                                                    AttributeValue.fromN( String.valueOf( now() + 300 ) ), "padding", AttributeValue.fromS( "p".repeat( 390_000 ) ) ) );
        }
        putLock( "paged", "write", now() + 300 );
        // The read lock is refused only if the lock check reads past the first page and finds the
        // write item.
        assertNull( p().tryReadLock( "paged" ) );
        // The padding items are live locks of their own keys, so they and the write item are
        // removed.
        for( int i = 0; i < 3; i++ )
        {
            DynamoDbUtils.deleteItem( "locks", Map.of( "lockkey", AttributeValue.fromS( "padding" + i ), "lockval", AttributeValue.fromS( " " ) ) );
        }
        DynamoDbUtils.deleteItem( "locks", Map.of( "lockkey", AttributeValue.fromS( "paged" ), "lockval", AttributeValue.fromS( "write" ) ) );
    }
}
