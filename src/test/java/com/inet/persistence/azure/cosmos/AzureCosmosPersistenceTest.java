/*
 * Runs the Cosmos DB backend's jobs as one ordered JUnit suite against a Cosmos DB server started
 * in this JVM, with all tests sharing the single Persistence instance. start() writes the server's
 * connection string into the URI system property, so the first Persistence.getInstance() opens
 * this backend, and builds a second CosmosClient that acts as another node. That client writes
 * documents straight into the containers of the database "inet", and the helpers read those
 * containers back (events, locks, container names), so a test can check what this node stored
 * without going through its own connection. The order matters: the event reader and node listener
 * set up by earlier tests are used later, and the reopen test runs last because it replaces the
 * instance.
 */
package com.inet.persistence.azure.cosmos;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosClientBuilder;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.PartitionKey;
import com.azure.cosmos.models.SqlParameter;
import com.azure.cosmos.models.SqlQuerySpec;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.inet.id.GUID;
import com.inet.lib.util.NetworkFunctions;
import com.inet.logging.EventLog.EventData;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.JobTests;
import com.inet.persistence.JobTests.Ping;
import com.inet.error.PersistenceException;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.CosmosDbServer;

/**
 * Runs the Cosmos DB backend on the Cosmos DB stand-in (standin.CosmosDbServer), started in this JVM. The persistence
 * is made as the host makes it: the connection string in the system property, then Persistence.getInstance(). A second
 * node is not started: where one is needed, the test writes with its own CosmosClient into the containers what another
 * node would write (an event document with another client id, a lock document).
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class AzureCosmosPersistenceTest
{
    /**
     * The client id written into the event documents of the other client; it differs from this
     * node's own id, so this node's reader treats those documents as events of a foreign node and
     * hands them to its listeners.
     */
    private static final String       OTHER_NODE = "other-node-client-id";


    /**
     * Kept static for the whole run; its connection string feeds both the system property and the
     * other node's client.
     */
    private static CosmosDbServer     server;

    /**
     * A second client on the same account, used by every container helper below, so the checks
     * read what the server actually holds and not what the persistence reports.
     */
    private static CosmosClient       otherNode;


    @BeforeAll
    static void start() throws Exception
    {
        server = CosmosDbServer.start( 0 );
        String uri = server.getConnectionString();
        // Must be set before the first Persistence.getInstance(), which here happens in open()
        // after the factory calls that are expected to fail.
        System.setProperty( Persistence.URI_PROPERTY, uri );
        // The two replaceAll calls split the connection string: "AccountEndpoint=E;AccountKey=K"
        // gives the endpoint "E" from the first and the key "K" from the second, which drops
        // everything up to and including "AccountKey=" and so expects the key to be the last part.
        otherNode = new CosmosClientBuilder().endpoint( uri.replaceAll( "AccountEndpoint=([^;]*);.*", "$1" ) )
                                             .key( uri.replaceAll( ".*AccountKey=", "" ) ).buildClient();
    }

    @AfterAll
    static void stop()
    {
        // the server runs until the JVM ends: the shutdown path of the persistence still sends this node's shutdown event
        otherNode.close();
    }

    /**
     * Asks Persistence.getInstance() on each call instead of keeping a field, so a test always
     * works on whatever instance is current.
     */
    private static Persistence p()
    {
        return Persistence.getInstance();
    }

    private static CosmosContainer container( String name )
    {
        // The persistence's containers are looked up in the database "inet"; open() checks that it
        // holds "files" and "inet-events" after the first open.
        return otherNode.getDatabase( "inet" ).getContainer( name );
    }

    /**
     * The other node sends an event; see {@link JobTests#fromOtherNode}.
     */
    private static void fromOtherNode( String type, String message ) throws InterruptedException
    {
        // Hands putEvent to the shared helper, so its pings are written as documents of the other
        // node too.
        JobTests.fromOtherNode( AzureCosmosPersistenceTest::putEvent, type, message );
    }

    private static void putEvent( String type, String message )
    {
        // A fresh GUID as id keeps repeated sends from colliding; Map.of rejects null values, so
        // type and message must both be non-null.
        container( "inet-events" ).createItem( Map.of( "id", GUID.generateNew().toString(), "client", OTHER_NODE, "type", type, "message", message ) );
    }

    /**
     * @return the messages of the event documents of this type, sent by any node
     */
    private static List<String> sentEvents( String type )
    {
        // The type is passed as a query parameter, so a type name with '$' or quotes needs no
        // escaping.
        SqlQuerySpec sql = new SqlQuerySpec( "SELECT * FROM c WHERE c.type = @type", new SqlParameter( "@type", type ) );
        List<String> result = new ArrayList<>();
        // Jackson's path(...).asText() gives "" for a document without a message field instead of
        // failing; the result holds the events of every node, this one included.
        container( "inet-events" ).queryItems( sql, null, ObjectNode.class ).forEach( item -> result.add( item.path( "message" ).asText() ) );
        return result;
    }

    /**
     * Another node holds a lock: it has created the lock document as AzureCosmosLocks.DatabaseTimerLock does.
     */
    private static void putLock( String id )
    {
        // deleteLock and lockExists address the document with new PartitionKey(id), so the id also
        // serves as its partition key value.
        container( "locks" ).createItem( Map.of( "id", id ) );
    }

    private static void deleteLock( String id )
    {
        container( "locks" ).deleteItem( id, new PartitionKey( id ), null );
    }

    private static boolean lockExists( String id )
    {
        try
        {
            // A successful read means the lock document exists; any failure other than not found
            // (status 404) fails the test through the assertion instead of being taken as "no
            // lock".
            container( "locks" ).readItem( id, new PartitionKey( id ), ObjectNode.class );
            return true;
        }
        catch( CosmosException ex )
        {
            assertEquals( 404, ex.getStatusCode() );
            return false;
        }
    }

    private static Set<String> containers()
    {
        Set<String> names = new HashSet<>();
        // Lists every container of the database, so the set shows containers the persistence
        // creates or drops, such as eventlog-job8 or index.job9.val0.
        for( CosmosContainerProperties props : otherNode.getDatabase( "inet" ).readAllContainers() )
        {
            names.add( props.getId() );
        }
        return names;
    }

    private static <ID> Set<ID> search( AzureCosmosTagIndex<ID> tag, SearchTermOperator operator, Object value )
    {
        // Runs one condition directly on the tag index and returns the ids as the key set of the
        // holder's result map, so each id counts once.
        SearchResultHolder<ID> holder = new SearchResultHolder<>();
        tag.search( value, new SearchCondition( tag.getTag(), operator, value ), holder, "" );
        return holder.getResults().keySet();
    }

    @SuppressWarnings( "unchecked" )
    private static AzureCosmosTagIndex<String> tag( SearchIndexPersistence<String> index, String name, SearchDataType type ) throws Exception
    {
        // The index gets an engine for String ids before the tag is made; the unchecked cast
        // expects this backend's createTag to return an AzureCosmosTagIndex.
        index.setEngine( new IndexSearchEngine<>( String.class ) );
        return (AzureCosmosTagIndex<String>)index.createTag( new SearchTag( name, type ) );
    }

    // ================= the jobs, one test each

    @Test
    @Order( 1 )
    public void open() throws Throwable
    {
        String uri = System.getProperty( Persistence.URI_PROPERTY );
        // A URI of another scheme is not taken by this factory, which the PersistenceFactory
        // contract marks by returning null.
        assertNull( new AzureCosmosPersistenceFactory().createPersistence( "mongodb://127.0.0.1/inet" ) );
        // before the first instance: a failed open tears down the static connection of an earlier one
        int port;
        // Binding port 0 lets the OS pick a free loopback port; the try closes the socket again,
        // so nothing is expected to listen there afterwards.
        try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
        {
            port = socket.getLocalPort();
        }
        // The regex swaps the first ":digits/" of the URI, e.g. ":1234/", for the closed port, so
        // the client cannot connect and its initialization error comes back.
        String closed = uri.replaceAll( ":[0-9]+/", ":" + port + "/" );
        RuntimeException ex = assertThrows( RuntimeException.class, () -> new AzureCosmosPersistenceFactory().createPersistence( closed ) );
        assertTrue( ex.getMessage().startsWith( "Client initialization failed." ), ex.getMessage() );
        // a request that the server refuses comes back with the server's message
        PersistenceException refused = assertThrows( PersistenceException.class, () -> new AzureCosmosPersistenceFactory().createPersistence( uri + ";DatabaseName=" + "d".repeat( 256 ) ) );
        // A database name of 256 characters is one over the 255 the server accepts; the backend is
        // expected to pass the server's refusal text on in a PersistenceException.
        assertTrue( refused.getMessage().contains( "The id is longer than 255 characters." ), refused.getMessage() );

        // This first getInstance opens the backend from the property set in start(); all later
        // tests share this instance.
        assertTrue( p() instanceof AzureCosmosPersistence );
        assertTrue( containers().containsAll( List.of( "files", "inet-events" ) ), containers().toString() );
    }

    @Test
    @Order( 2 )
    public void values() throws Exception
    {
        // A path that was never written still resolves: exists() is false and getString() is null
        // instead of an exception.
        PersistenceEntry entry = p().resolve( "/job2/value" );
        assertFalse( entry.exists() );
        assertNull( entry.getString() );
        long before = System.currentTimeMillis();
        entry.setString( "Grüße" );
        assertEquals( "Grüße", p().resolve( "/job2/value" ).getString() );
        // "Grüße" has 5 characters but 7 bytes in UTF-8, since ü and ß take two bytes each, so
        // size() counts the stored bytes.
        assertEquals( 7, entry.size() );
        assertTrue( entry.lastModified() >= before && entry.lastModified() <= System.currentTimeMillis() );
        // Writing /job2/value makes its parent /job2 exist even though no value was stored there.
        assertTrue( p().resolve( "/job2" ).exists() );

        byte[] big = random( 700_000 ); // 3 chunks
        try( OutputStream out = entry.getOutputStream() )
        {
            out.write( big );
        }
        // Reads through a newly resolved entry, not the one that wrote, so the chunks are read
        // back from the database.
        PersistenceEntry read = p().resolve( "/job2/value" );
        assertEquals( 700_000, read.size() );
        try( InputStream in = read.getInputStream() )
        {
            assertArrayEquals( big, in.readAllBytes() );
        }
        // the cleanup of the value before runs 100 ms after the save and deletes all items of the path
        // with another chunk id than the one it reads: a save in between would lose its entry
        Thread.sleep( 500 );
        // Overwrites the chunked value with 3 bytes; the read below must return only these, with
        // nothing of the old chunks.
        entry.setBytes( new byte[] { 1, 2, 3 } );
        assertArrayEquals( new byte[] { 1, 2, 3 }, p().resolve( "/job2/value" ).getBytes() );
        // The stream covers offset 0 to 1000 of big, so the stored value must equal the first 1000
        // bytes.
        entry.setInputStream( new ByteArrayInputStream( big, 0, 1000 ) );
        assertArrayEquals( Arrays.copyOf( big, 1000 ), p().resolve( "/job2/value" ).getBytes() );
        // the chunks of the big value are removed a moment after it was overwritten
        SqlQuerySpec chunks = new SqlQuerySpec( "SELECT VALUE COUNT(1) FROM c WHERE c.filename = @path AND NOT IS_NULL(c.chunkNumber)",
                                                new SqlParameter( "@path", "/job2/value" ) );
        // Counts the documents of the path that carry a chunkNumber; await polls up to 10 seconds
        // until the count reaches 0.
        await( "old chunks removed", () -> container( "files" ).queryItems( chunks, null, Long.class ).iterator().next() == 0 );
    }

    @Test
    @Order( 3 )
    public void tree() throws Exception
    {
        // only * and ? are wildcards, as in the other backends: '_', '%' and '[' of a path or pattern are literal
        p().resolve( "/jobx3/a/c.txt" ).setString( "outside" );
        // "/job_3" and the "/jobx3" written just before differ only at the '_'; a query that took
        // '_' as any one character would also pick up /jobx3/a/c.txt, which the checks below
        // expect untouched.
        PersistenceEntry root = p().resolve( "/job_3" );
        root.resolve( "a/x.txt" ).setString( "x" );
        root.resolve( "a/b/y.txt" ).setString( "y" );
        root.resolve( "a/big" ).setBytes( random( 600_000 ) );
        root.resolve( "c.txt" ).setString( "c" );
        root.resolve( "a_b%c.txt" ).setString( "literal" );
        root.resolve( "axbyc.txt" ).setString( "other" );
        // Only direct children are listed: a appears once though it holds no value of its own,
        // while a/x.txt and a/b/y.txt do not.
        assertEquals( Set.of( "/job_3/a", "/job_3/c.txt", "/job_3/a_b%c.txt", "/job_3/axbyc.txt" ), paths( root.getChildren() ) );

        // '*' also crosses '/', so "*.txt" finds the nested a/x.txt and a/b/y.txt as well as the
        // files directly below the root.
        assertEquals( Set.of( "/job_3/a/x.txt", "/job_3/a/b/y.txt", "/job_3/c.txt", "/job_3/a_b%c.txt", "/job_3/axbyc.txt" ), paths( root.search( "*.txt" ) ) );
        // '?' stands for exactly one character, so only x.txt one level below a matches, not
        // b/y.txt.
        assertEquals( Set.of( "/job_3/a/x.txt" ), paths( root.search( "a/?.txt" ) ) );
        // '_' and '%' are literal, so axbyc.txt, which a LIKE-style match would accept, is not
        // found.
        assertEquals( Set.of( "/job_3/a_b%c.txt" ), paths( root.search( "a_b%c.txt" ) ) );
        // '[' starts no character class, and no name is literally "[ac].txt", so the count is 0.
        assertEquals( 0, root.searchCount( "[ac].txt" ) );
        assertEquals( 8, root.searchCount( "*" ) ); // a, a/x.txt, a/b, a/b/y.txt, a/big, c.txt, a_b%c.txt, axbyc.txt

        root.resolve( "c.txt" ).deleteValue();
        assertFalse( root.resolve( "c.txt" ).exists() );
        root.resolve( "a" ).deleteValue(); // a data-less node with children stays
        assertTrue( root.resolve( "a/x.txt" ).exists() );
        // Moves the whole subtree: afterwards a and all its descendants are gone from their old
        // place.
        root.resolve( "a" ).moveTo( "/job_3/m" );
        assertFalse( root.resolve( "a" ).exists() );
        assertFalse( root.resolve( "a/x.txt" ).exists() );
        assertEquals( "y", root.resolve( "m/b/y.txt" ).getString() );
        // The chunked value arrives intact under the new path, compared byte for byte with the
        // same reproducible random data.
        assertArrayEquals( random( 600_000 ), root.resolve( "m/big" ).getBytes() );
        assertEquals( 3, root.resolve( "m" ).getChildren().size() ); // x.txt, b and big, not the chunks of big
        // The move leaves /jobx3 alone, although its path differs from /job_3 only at the '_'.
        assertEquals( "outside", p().resolve( "/jobx3/a/c.txt" ).getString() );
        // Moving a node into its own subtree is refused with IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> root.resolve( "m" ).moveTo( "/job_3/m/sub" ) );

        // Deletes m and every descendant, leaving only the two files with literal names.
        root.resolve( "m" ).deleteTree();
        assertEquals( Set.of( "/job_3/a_b%c.txt", "/job_3/axbyc.txt" ), paths( root.getChildren() ) );
        // the last child goes, the chunked value of its parent stays
        root.resolve( "big" ).setBytes( random( 600_000 ) );
        root.resolve( "big/child" ).setString( "c" );
        // Deleting the value of the only child must not take the parent along, whose chunked value
        // is compared below.
        root.resolve( "big/child" ).deleteValue();
        assertArrayEquals( random( 600_000 ), root.resolve( "big" ).getBytes() );
        root.deleteTree();
        assertFalse( root.exists() );
        // A plain prefix count over filename, which also covers chunk documents; 0 means the tree
        // delete left nothing of /job_3 behind.
        assertEquals( 0, container( "files" ).queryItems( new SqlQuerySpec( "SELECT VALUE COUNT(1) FROM c WHERE STARTSWITH( c.filename, @path )", new SqlParameter( "@path", "/job_3" ) ), null, Long.class )
                                             .iterator().next() );
        // Removes the sibling tree too, so no later test sees it.
        p().resolve( "/jobx3" ).deleteTree();
    }

    @Test
    @Order( 4 )
    public void randomAccessRead() throws Exception
    {
        byte[] data = random( 600_000 );
        p().resolve( "/job4" ).setBytes( data );
        try( RandomAccessRead read = p().resolve( "/job4" ).getRandomAccessRead() )
        {
            assertEquals( 600_000, read.length() );
            read.seek( 499_990 ); // across the 2nd and 3rd chunk
            byte[] buf = new byte[20];
            // read may return fewer bytes than asked, so the loop adds up n and asks for the rest
            // until all 20 bytes are filled.
            for( int off = 0, n; off < buf.length; off += n )
            {
                n = read.read( buf, off, buf.length - off );
            }
            assertArrayEquals( Arrays.copyOfRange( data, 499_990, 500_010 ), buf );
            read.seek( 10 );
            // read() returns an unsigned value from 0 to 255, so the stored byte is masked with
            // 0xFF, e.g. the byte -1 compares as 255.
            assertEquals( data[10] & 0xFF, read.read() );
            read.seek( 599_999 );
            assertEquals( data[599_999] & 0xFF, read.read() );
            // Position 599_999 is the last byte of 600_000, so the next read reports the end with
            // -1.
            assertEquals( -1, read.read() );
        }
        // For a missing path the result is null, not an empty reader.
        assertNull( p().resolve( "/job4/missing" ).getRandomAccessRead() );
    }

    @Test
    @Order( 5 )
    public void events() throws Exception
    {
        // This first call also waits, with up to 10 pings of 2 seconds each, until this node's
        // event reader delivers anything at all.
        fromOtherNode( Ping.class.getName(), "{\"text\":\"from other\"}" );
        assertTrue( PINGS.contains( "from other" ) );
        // this node reads the change feed now: its own event goes to the container but not to its own listener
        Ping own = new Ping();
        own.text = "own";
        p().sendEvent( own );
        // The own event is found in the container, so it was stored even though this node's
        // listener never gets it.
        assertTrue( sentEvents( Ping.class.getName() ).contains( "{\"text\":\"own\"}" ) );
        putEvent( Ping.class.getName(), "no json" ); // the reader goes on after a message it can't read
        // The ping behind "after own" shows that the reader has passed both the own event and the
        // unreadable one.
        fromOtherNode( Ping.class.getName(), "{\"text\":\"after own\"}" );
        assertTrue( PINGS.contains( "after own" ) );
        assertFalse( PINGS.contains( "own" ) );
    }

    @Test
    @Order( 6 )
    public void nodeCount() throws Exception
    {
        // A thread-safe list, since the listener adds to it while the test thread reads it.
        List<Boolean> joined = new CopyOnWriteArrayList<>();
        p().registerNodeListener( new PersistenceListener<Boolean>()
        {
            @Override
            public void eventReceived( Boolean event )
            {
                joined.add( event );
            }
        } );
        // A count of 1 means this node has counted itself and no other node.
        await( "own node", () -> p().getNodeCount() == 1 );
        String type = JobTests.NODE_STATE_EVENT;
        // A heartbeat of "other-host" with shutdown false makes it join as a second node.
        fromOtherNode( type, "{\"node\":\"other-host\",\"shutdown\":false}" );
        assertEquals( 2, p().getNodeCount() );
        // this node answers the new node with its own heartbeat
        String localHost = NetworkFunctions.getLocalHostName();
        // Waits until at least two heartbeat messages naming this host are in the container, one
        // of them the answer to the new node.
        await( "heartbeat", () -> sentEvents( type ).stream().filter( message -> message.contains( localHost ) ).count() >= 2 );
        fromOtherNode( type, "{\"node\":\"other-host\",\"shutdown\":true}" );
        assertEquals( 1, p().getNodeCount() );
        // The node listener got true when the other node joined and false when it shut down, in
        // that order.
        assertEquals( List.of( true, false ), joined );
    }

    /**
     * A reopen runs the shutdown path of this node first, which tells the other nodes that it stops. Last, because
     * the listeners registered on the first instance get no more events.
     */
    @Test
    @Order( Integer.MAX_VALUE )
    public void shutdownTellsTheOtherNodes() throws Throwable
    {
        // Opening again with the same URI runs this node's shutdown path before the new backend
        // starts.
        new AzureCosmosPersistenceFactory().createPersistence( System.getProperty( Persistence.URI_PROPERTY ) );
        // Compared as exact text, so the sent message must have just these fields, in this order
        // and without spaces.
        String shutdown = "{\"node\":\"" + NetworkFunctions.getLocalHostName() + "\",\"shutdown\":true}";
        assertTrue( sentEvents( JobTests.NODE_STATE_EVENT ).contains( shutdown ) );
    }

    @Test
    @Order( 7 )
    public void locks() throws Exception
    {
        // A lock taken here is a document in "locks" whose id is the key; closing it deletes that
        // document.
        ServerLock lock = p().tryLock( "job7" );
        assertNotNull( lock );
        assertTrue( lockExists( "job7" ) );
        lock.close();
        assertFalse( lockExists( "job7" ) );

        // another node holds the lock, then releases it: the refused try must not keep the key locked here
        putLock( "held" );
        // While the other node's document exists, tryLock returns null at once instead of waiting.
        assertNull( p().tryLock( "held" ) );
        deleteLock( "held" );
        // After the other node has released, a new try must succeed, so the refused try left no
        // local mark on the key.
        lock = p().tryLock( "held" );
        assertNotNull( lock );
        lock.close();
        assertFalse( lockExists( "held" ) );

        // another node holds a write lock
        putLock( "rw:write" );
        // The document "rw:write" stands for a writer of "rw": it blocks both readers and writers,
        // and a read lock with a 300 ms wait ends in TimeoutException.
        assertNull( p().tryReadLock( "rw" ) );
        assertNull( p().tryWriteLock( "rw" ) );
        assertThrows( TimeoutException.class, () -> p().getReadLock( "rw", 300 ) );
        deleteLock( "rw:write" );

        // another node holds a read lock
        putLock( "rw:reader-of-other-node" );
        // A reader document of another node, "rw:reader-of-other-node", blocks writers but not
        // readers.
        assertNull( p().tryWriteLock( "rw" ) );
        try( ServerLock read = p().getReadLock( "rw", 2000 ) )
        {
            assertNotNull( read );
        }
        assertThrows( TimeoutException.class, () -> p().getWriteLock( "rw", 300 ) );
        deleteLock( "rw:reader-of-other-node" );
        // With no reader left, the write lock creates "rw:write"; leaving the try removes it, and
        // no "total:rw" document stays either.
        try( ServerLock write = p().getWriteLock( "rw", 2000 ) )
        {
            assertTrue( lockExists( "rw:write" ) );
        }
        assertFalse( lockExists( "rw:write" ) );
        assertFalse( lockExists( "total:rw" ) );

        // the database refuses ids of more than 1023 bytes: the failed try must not keep the key locked here, which
        // another thread would see as null instead of the refusal
        String tooLong = "k".repeat( 1100 );
        // A key of 1100 characters is over the database's limit; each kind of try must throw here
        // and again on another thread.
        for( Supplier<ServerLock> tryLock : List.<Supplier<ServerLock>>of( () -> p().tryLock( tooLong ), () -> p().tryWriteLock( tooLong ) ) )
        {
            assertThrows( PersistenceException.class, tryLock::get );
            // supplyAsync runs the try on another thread and join wraps its exception in
            // CompletionException; a key left marked locked in this JVM would come back there as
            // null instead.
            CompletionException other = assertThrows( CompletionException.class, () -> CompletableFuture.supplyAsync( tryLock ).join() );
            assertTrue( other.getCause() instanceof PersistenceException, other.toString() );
        }
    }

    @Test
    @Order( 8 )
    public void eventLog() throws Exception
    {
        EventLogPersistence log = p().getEventLogPersistence( "job8" );
        GUID user = GUID.generateNew();
        // Written with time 2000 ms before the entry with time 1000 ms, so the order read back
        // comes from the time and not from the order of writing.
        log.write( new EventData( 2000, new UserAccount( user, "Ann" ), "login", "msg", "data", new Object[] { "x", null, 3 } ) );
        log.write( new EventData( 1000, null, "start", "first", null, new Object[] { "y", "", 4 } ) );
        // Each event log gets its own container, named "eventlog-" and the log name.
        assertTrue( containers().contains( "eventlog-job8" ) );
        Iterator<String[]> events = log.getEvents();
        String node = NetworkFunctions.getLocalHostName();
        // Row layout: the time as ISO instant (1000 ms gives "1970-01-01T00:00:01.000Z"), user id
        // and name ("" for no user), type, message, data (null stays null), the arguments as text
        // with null turned into "" and 4 into "4", then this node's host name.
        assertArrayEquals( new String[] { "1970-01-01T00:00:01.000Z", "", "", "start", "first", null, "y", "", "4", node }, events.next() );
        assertArrayEquals( new String[] { "1970-01-01T00:00:02.000Z", user.toString(), "Ann", "login", "msg", "data", "x", "", "3", node }, events.next() );
        assertFalse( events.hasNext() );
        // Deleting drops the log's container; reading afterwards gives an empty iterator, not an
        // error.
        log.delete();
        assertFalse( containers().contains( "eventlog-job8" ) );
        assertFalse( log.getEvents().hasNext() );
    }

    @Test
    @Order( 9 )
    public void searchIndex() throws Exception
    {
        SearchIndexPersistence<String> index = p().getSearchIndexPersistence( "job9" );
        AzureCosmosTagIndex<String> title = tag( index, "title", SearchDataType.String );
        AzureCosmosTagIndex<String> size = tag( index, "size", SearchDataType.Long );
        // A tag that was never stored reports itself as new.
        assertTrue( title.isNew() );
        title.addToken( "a", "apple" );
        title.addToken( "b", "banana" );
        title.addToken( "c", "apricot" );
        title.addToken( "u", "a_b" );
        // Removing apricot again means only apple starts with "ap" below.
        title.removeToken( "c", "apricot" );
        for( long i = 0; i < 30; i++ )
        {
            size.addToken( "id" + i, i * 10 ); // more than the 10 writes that MonoQueue keeps running
        }
        title.finishIndexing();
        size.finishIndexing();
        // A second instance of the same index finds the stored tag after finishIndexing, so it is
        // no longer new.
        assertFalse( tag( p().getSearchIndexPersistence( "job9" ), "title", SearchDataType.String ).isNew() );
        assertEquals( Set.of( "a" ), search( title, SearchTermOperator.StartsWith, "ap" ) );
        assertEquals( Set.of( "u" ), search( title, SearchTermOperator.StartsWith, "a_" ) ); // '_' is literal
        // Strings compare by character: "a_b" is below "apple" because '_' sorts before 'p', so
        // only apple and banana are >= "apple".
        assertEquals( Set.of( "a", "b" ), search( title, SearchTermOperator.GE, "apple" ) );
        assertEquals( Set.of( "b" ), search( title, SearchTermOperator.Contains, "nan" ) );
        // Unequals leaves out only "a"; the removed id c holds no value anymore.
        assertEquals( Set.of( "b", "u" ), search( title, SearchTermOperator.Unequals, "apple" ) );
        // BETWEEN includes both ends: 10 and 20 give id1 and id2.
        assertEquals( Set.of( "id1", "id2" ), search( size, SearchTermOperator.BETWEEN, new Object[] { 10L, 20L } ) );
        // NOT_BETWEEN 10 and 280 leaves only 0 and 290, the values of id0 and id29.
        assertEquals( Set.of( "id0", "id29" ), search( size, SearchTermOperator.NOT_BETWEEN, new Object[] { 10L, 280L } ) );
        assertEquals( Set.of( "id0", "id5" ), search( size, SearchTermOperator.IN, List.of( 0L, 50L ) ) );
        SearchResultHolder<String> all = new SearchResultHolder<>();
        // getAllIds returns every id that still has a value: a, b and u, not the removed c.
        title.getAllIds( all, new SearchCondition( "title", SearchTermOperator.Unequals, null ) );
        assertEquals( Set.of( "a", "b", "u" ), all.getResults().keySet() );
        all = new SearchResultHolder<>();
        size.getAllIds( all, new SearchCondition( "size", SearchTermOperator.Unequals, null ) );
        assertEquals( 30, all.getResults().size() );
        assertEquals( 0L, size.getMinToken() );
        // The largest value is 29 * 10 = 290, from id29.
        assertEquals( 290L, size.getMaxToken() );
        // With false as the first argument the values come from the highest down: 290, then 280.
        Iterator<Object> values = size.createIterator( false, IteratorType.VALUES, null, id -> true, null );
        assertEquals( List.of( 290L, 280L ), List.of( values.next(), values.next() ) );

        index.saveIndexAttributes( Map.of( "version", "7" ) );
        assertFalse( index.needReindex() );
        // The mark is stored, as the newly opened instance below reports needReindex.
        index.markForReindex();
        SearchIndexPersistence<String> reopened = p().getSearchIndexPersistence( "job9" );
        assertEquals( Map.of( "version", "7" ), reopened.loadIndexAttributes() );
        assertTrue( reopened.needReindex() );

        // rebuild in a copy (value container val1) and replace
        SearchIndexPersistence<String> copy = index.copy();
        // The copy's tag starts new, with its own value container, while the old values stay
        // searchable.
        AzureCosmosTagIndex<String> newTitle = tag( copy, "title", SearchDataType.String );
        assertTrue( newTitle.isNew() );
        newTitle.addToken( "z", "zebra" );
        newTitle.finishIndexing();
        // After the swap the old tag object searches the copy's values: zebra is found and apple
        // is gone.
        index.replaceWith( copy, Map.of( new SearchTag( "title", SearchDataType.String ), title ) );
        assertFalse( index.needReindex() );
        assertEquals( Set.of( "z" ), search( title, SearchTermOperator.Equals, "zebra" ) );
        assertEquals( Set.of(), search( title, SearchTermOperator.Equals, "apple" ) );
        // The old value container is removed a moment later, so await polls until it is gone.
        await( "old value container deleted", () -> !containers().contains( "index.job9.val0" ) );

        // the tag's values go with the tag
        index.deleteTag( "title" );
        // After deleteTag the old tag object finds nothing, and a tag of the same name starts new.
        assertEquals( Set.of(), search( title, SearchTermOperator.Equals, "zebra" ) );
        assertTrue( tag( index, "title", SearchDataType.String ).isNew() );

        // the instance registered last for the name is the live index: it removes every container of the index,
        // and none of the index "job92"
        SearchIndexPersistence<String> longer = p().getSearchIndexPersistence( "job92" );
        // The instance opened last for "job9" removes every "index.job9." container while those of
        // "job92" stay, as the '.' after the name keeps the prefixes apart.
        p().getSearchIndexPersistence( "job9" ).delete();
        assertFalse( containers().stream().anyMatch( name -> name.startsWith( "index.job9." ) ), containers().toString() );
        assertTrue( containers().containsAll( List.of( "index.job92.attr", "index.job92.val0" ) ), containers().toString() );
        // Removes the index "job92" that was only made for the prefix check.
        longer.delete();
    }

    @Test
    @Order( 10 )
    public void searchListeners() throws Exception
    {
        AzureCosmosTagIndex<String> color = tag( p().getSearchIndexPersistence( "job10" ), "color", SearchDataType.String );
        List<String> local = new CopyOnWriteArrayList<>();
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
        // The other node's registration names the tag as index name and tag name joined by '|'
        // ("job10|color").
        fromOtherNode( "com.inet.persistence.spi.searchlistener.RegisterSearchListenerTokenEvent",
                       "{\"indexTagID\":\"job10|color\",\"listenerID\":\"" + remote + "\",\"token\":\"red\",\"add\":true}" );
        color.addToken( "id1", "blue" );
        // A value other than "red" does not wake the listener of "red".
        assertTrue( local.isEmpty() );
        color.addToken( "id2", "red" );
        // The value "red" calls markPossibleChanged of the local listener exactly once.
        assertEquals( List.of( "changed" ), local );
        // The node also sends a change event that names the other node's listener id.
        await( "the change event to the other node", () -> sentEvents( "com.inet.persistence.spi.searchlistener.NotfifyIndexChangeEvent" )
                                                               .stream().anyMatch( message -> message.contains( remote.toString() ) ) );
    }

    // ================= rules that the jobs rest on

    @Test
    @Order( 11 )
    public void entryIteratorGroupsEveryValue() throws Exception
    {
        SearchIndexPersistence<String> index = p().getSearchIndexPersistence( "entries" );
        AzureCosmosTagIndex<String> sizes = tag( index, "size", SearchDataType.Long );
        sizes.addToken( "1", 10L );
        sizes.addToken( "2", 5L );
        sizes.addToken( "3", 7L );
        sizes.addToken( "4", 7L );
        List<Object> entries = new ArrayList<>();
        // The ENTRY iterator with true yields value=ids entries in rising value order, grouping
        // every id of one value, as 7 holds 3 and 4.
        sizes.createIterator( true, IteratorType.ENTRY, null, id -> true, null ).forEachRemaining( entries::add );
        assertEquals( "[5=[2], 7=[3, 4], 10=[1]]", entries.toString() );
        // Removes the index so its containers do not stay in the database.
        index.delete();
    }
}
