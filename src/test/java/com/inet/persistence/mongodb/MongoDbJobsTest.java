/*
 * Exercises the MongoDB persistence end to end against a MongoDB server started inside this JVM:
 * stored values, the path tree, random-access reads, events, node counting, locks, the event log
 * and search indexes. All tests share static state set up once: the server, the persistence under
 * test, and a second client that reads and writes the "inet" database directly to act as another
 * node. Because every test works on the same database, each one uses its own paths, lock keys and
 * index names. Tests without @Order get JUnit's default order value, which is lower than
 * Integer.MAX_VALUE, so shutdownTellsTheOtherNodes runs after all of them.
 */
package com.inet.persistence.mongodb;

import static com.inet.persistence.JobTests.paths;
import static com.inet.persistence.JobTests.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.NetworkFunctions;
import com.inet.logging.EventLog;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.JobTests;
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
import com.mongodb.MongoGridFSException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.MongoDbServer;

/**
 * One test per MongoDB job, run from the start: the persistence comes from Persistence.getInstance() for a URI of the
 * MongoDB stand-in started in this JVM. The other node is simulated: the test writes with its own client directly
 * into the database what another node would write (its events in "inet-events", its locks in "locks").
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class MongoDbJobsTest
{
    private static MongoDbServer server;

    /**
     * The single persistence under test, shared by every test; listeners registered on it stay
     * registered for the later tests.
     */
    private static Persistence   persistence;

    /**
     * A separate client to the same server; what it writes bypasses the persistence, so this node
     * can see it only through its own reads or its event handling.
     */
    private static MongoClient   otherNode;

    /**
     * The "inet" database, read directly for the collections "fs.files", "inet-events", "locks",
     * "index" and the event log and index collections.
     */
    private static MongoDatabase db;

    @BeforeAll
    static void start()
    {
        server = MongoDbServer.start();
        // The URI property is set before Persistence.getInstance() so that the instance is created
        // for this server.
        System.setProperty( Persistence.URI_PROPERTY, server.getUri() );
        persistence = Persistence.getInstance();
        otherNode = MongoClients.create( server.getUri() );
        db = otherNode.getDatabase( "inet" );
    }

    @AfterAll
    static void stop()
    {
        // the server runs until the JVM ends: the shutdown path of the persistence still sends this node's shutdown event
        otherNode.close();
    }

    /** An event type of the tests. */
    @JsonData
    static class TestEvent
    {
        /**
         * The only field; the JSON bodies sent from the other node, such as {"text":"end"}, fill
         * it.
         */
        String text;
    }

    /**
     * Another node sends an event: it inserts the event document as MongoDbPublishSubscribe.send does.
     */
    static void sendFromOtherNode( String type, String json )
    {
        // The document carries the sender in "client", the event class name in "type" and the JSON
        // body in "message"; this node's events are read back from the same collection in the
        // events and nodeCount tests.
        db.getCollection( "inet-events" ).insertOne( new Document( "client", "other-node" ).append( "type", type ).append( "message", json ) );
    }

    static byte[] largeValue()
    {
        // The byte pattern i * 31 + i / 1000 shifts every 1000 bytes (i = 1000 gives 31001, stored
        // as 25), so data read from a wrong offset does not compare equal.
        byte[] data = new byte[600_000]; // 3 chunks
        for( int i = 0; i < data.length; i++ )
        {
            data[i] = (byte)( i * 31 + i / 1000 );
        }
        return data;
    }

    @Test
    void open() throws Throwable
    {
        assertTrue( persistence instanceof MongoDbPersistence );
        // The factory answers null, not an exception, for a URI of another scheme.
        assertNull( new MongoDbPersistenceFactory().createPersistence( "dynamodb:endpoint=http://127.0.0.1:1" ) );
        Set<String> indexes = new HashSet<>();
        db.getCollection( "fs.files" ).listIndexes().forEach( index -> indexes.add( index.getString( "name" ) ) );
        // The names follow MongoDB's field_1 form; the assertion message lists the indexes that
        // were found.
        assertTrue( indexes.containsAll( Arrays.asList( "filename_1", "metadata.parent_1", "chunkNumber_1", "chunkId_1" ) ), indexes.toString() );
    }

    @Test
    void values() throws Exception
    {
        long start = System.currentTimeMillis();
        PersistenceEntry entry = persistence.resolve( "/values/text" );
        assertFalse( entry.exists() );
        entry.setString( "Hello äöü" );
        assertEquals( "Hello äöü", persistence.resolve( "/values/text" ).getString() );
        // The size counts UTF-8 bytes, not characters: "Hello " is 6 bytes and each of ä, ö and ü
        // is 2 bytes, so 6 + 6 = 12 instead of 9 characters.
        assertEquals( 12, entry.size() );
        // The modification time may differ by up to 1000 ms either way from the test's own clock
        // readings.
        assertTrue( entry.lastModified() >= start - 1000 && entry.lastModified() <= System.currentTimeMillis() + 1000 );

        PersistenceEntry bytes = persistence.resolve( "/values/bytes" );
        bytes.setBytes( new byte[] { 1, 2, 3 } );
        assertArrayEquals( new byte[] { 1, 2, 3 }, persistence.resolve( "/values/bytes" ).getBytes() );
        try( OutputStream out = bytes.getOutputStream() )
        {
            out.write( new byte[] { 4, 5 } );
        }
        // The stream replaced the content rather than appending to it: after the close, only {4,
        // 5} is read back.
        assertArrayEquals( new byte[] { 4, 5 }, IOFunctions.readBytes( persistence.resolve( "/values/bytes" ).getInputStream() ) );

        byte[] large = largeValue();
        PersistenceEntry big = persistence.resolve( "/values/big" );
        big.setInputStream( new ByteArrayInputStream( large ) );
        // The size is read through a fresh resolve, so it comes from the stored entry and not from
        // the object that wrote it.
        assertEquals( large.length, persistence.resolve( "/values/big" ).size() );
        assertArrayEquals( large, persistence.resolve( "/values/big" ).getBytes() );
        big.setString( "small" ); // overwrite a large value with a small one
        assertEquals( "small", persistence.resolve( "/values/big" ).getString() );
        assertTrue( persistence.resolve( "/values" ).exists() ); // parent made on write

        // an entry of the old GridFS format whose chunks are missing: the read error, not an endless retry
        db.getCollection( "fs.files" ).insertOne( new Document( "filename", "/values/old" ).append( "chunkSize", 261120 ).append( "length", 10L )
                                                  .append( "uploadDate", new Date() ).append( "metadata", new Document( "parent", "/values" ) ) );
        // The entry claims 10 bytes but has no chunks, so opening the stream must fail with
        // MongoGridFSException rather than return data.
        assertThrows( MongoGridFSException.class, () -> persistence.resolve( "/values/old" ).getInputStream() );
    }

    @Test
    void tree()
    {
        for( String path : new String[] { "/tree/a/x", "/tree/a/y", "/tree/b" } )
        {
            // Each leaf stores its own path as its value; /tree/a is created only as the parent of
            // x and y.
            persistence.resolve( path ).setString( path );
        }
        PersistenceEntry tree = persistence.resolve( "/tree" );
        // getChildren returns direct children only, so /tree/a/x and /tree/a/y are absent.
        assertEquals( Set.of( "/tree/a", "/tree/b" ), paths( tree.getChildren() ) );
        assertEquals( Set.of( "/tree/a/x", "/tree/a/y" ), paths( tree.search( "a/*" ) ) );
        // The count of 4 is /tree/a, /tree/a/x, /tree/a/y and /tree/b, so "*" matches entries at
        // any depth below /tree; "?/y" matches only a/y.
        assertEquals( 4, tree.searchCount( "*" ) );
        assertEquals( 1, tree.searchCount( "?/y" ) );

        persistence.resolve( "/tree/a" ).deleteValue(); // a data-less node with children stays
        assertTrue( persistence.resolve( "/tree/a/x" ).exists() );
        // A leaf without children disappears once its value is deleted.
        persistence.resolve( "/tree/a/x" ).deleteValue();
        assertFalse( persistence.resolve( "/tree/a/x" ).exists() );

        persistence.resolve( "/tree/b" ).setBytes( largeValue() );
        // The target's parent /tree/c does not exist yet; the move creates it and carries the
        // whole large value along.
        persistence.resolve( "/tree/b" ).moveTo( "/tree/c/b" );
        assertFalse( persistence.resolve( "/tree/b" ).exists() );
        assertArrayEquals( largeValue(), persistence.resolve( "/tree/c/b" ).getBytes() );
        assertEquals( 1, persistence.resolve( "/tree/c" ).getChildren().size() );
        // Moving a node below itself is rejected.
        assertThrows( IllegalArgumentException.class, () -> persistence.resolve( "/tree/c" ).moveTo( "/tree/c/d" ) );

        // This removes /tree/a together with its remaining child /tree/a/y.
        persistence.resolve( "/tree/a" ).deleteTree();
        assertEquals( Set.of( "/tree/c" ), paths( tree.getChildren() ) );
        persistence.resolve( "/tree/c/b" ).deleteTree(); // removes the empty ancestors
        assertFalse( tree.exists() );
    }

    @Test
    void randomAccessRead() throws Exception
    {
        byte[] large = largeValue();
        persistence.resolve( "/random/big" ).setBytes( large );
        try( RandomAccessRead read = persistence.resolve( "/random/big" ).getRandomAccessRead() )
        {
            assertEquals( large.length, read.length() );
            read.seek( 499_990 ); // across the 2nd and 3rd chunk
            byte[] buffer = new byte[20];
            int count = 0;
            // A read may return fewer bytes than requested, so it repeats until all 20 bytes,
            // positions 499_990 to 500_009, are filled.
            while( count < buffer.length )
            {
                count += read.read( buffer, count, buffer.length - count );
            }
            assertArrayEquals( Arrays.copyOfRange( large, 499_990, 500_010 ), buffer );
            // The single-byte read returns 0 to 255, so the expected signed byte is masked with
            // 0xFF.
            assertEquals( large[500_010] & 0xFF, read.read() );
            // A backward seek after reading forward must also work.
            read.seek( 5 );
            assertEquals( large[5] & 0xFF, read.read() );
        }
        // Both a missing entry and a node that holds no data give null instead of a reader.
        assertNull( persistence.resolve( "/random/missing" ).getRandomAccessRead() );
        assertNull( persistence.resolve( "/random" ).getRandomAccessRead() ); // a data-less node
    }

    @Test
    void events() throws Exception
    {
        // The listener is called on another thread than the test, so the list is safe for
        // concurrent use.
        List<String> received = new CopyOnWriteArrayList<>();
        persistence.registerListener( new PersistenceListener<TestEvent>()
        {
            @Override
            public void eventReceived( TestEvent event )
            {
                received.add( event.text );
            }
        } );
        // The type is the event class name; it selects which registered listener receives the
        // parsed body.
        sendFromOtherNode( TestEvent.class.getName(), "{\"text\":\"from other\"}" );
        await( "the event of the other node", () -> received.contains( "from other" ) );

        TestEvent event = new TestEvent();
        event.text = "from here";
        persistence.sendEvent( event );
        // the other node finds it in the collection, this node does not receive it
        await( "the event of this node", () -> db.getCollection( "inet-events" ).find( Filters.regex( "message", "from here" ) ).first() != null );
        sendFromOtherNode( TestEvent.class.getName(), "{\"text\":\"end\"}" );
        await( "the last event", () -> received.contains( "end" ) );
        // The exact list proves that this node's own event never reached its listener and that the
        // order was kept.
        assertEquals( Arrays.asList( "from other", "end" ), received );
    }

    @Test
    void nodeCount() throws Exception
    {
        String type = JobTests.NODE_STATE_EVENT;
        List<Boolean> changes = new CopyOnWriteArrayList<>();
        // Judged by the assertions below, the node listener receives true when a node joins and
        // false when it leaves.
        persistence.registerNodeListener( changes::add );
        // Before any other node reports, only this node is counted.
        await( "one node", () -> persistence.getNodeCount() == 1 );
        sendFromOtherNode( type, "{\"node\":\"other-host\",\"shutdown\":false}" );
        await( "the node listener", () -> changes.size() == 1 );
        assertEquals( Arrays.asList( true ), changes );
        assertEquals( 2, persistence.getNodeCount() );
        // this node answers a new node with its own heartbeat
        String localHost = NetworkFunctions.getLocalHostName();
        // At least two messages must name this host, which requires one more beyond a single
        // earlier heartbeat.
        await( "the answer of this node", () -> db.getCollection( "inet-events" ).countDocuments( Filters.regex( "message", localHost ) ) >= 2 );
        sendFromOtherNode( type, "{\"node\":\"other-host\",\"shutdown\":true}" );
        await( "the node listener", () -> changes.size() == 2 );
        assertEquals( Arrays.asList( true, false ), changes );
        assertEquals( 1, persistence.getNodeCount() );
    }

    /**
     * A reopen runs the shutdown path of this node first, which tells the other nodes that it stops. Last, because
     * the listeners registered on the first instance get no more events.
     */
    @Test
    @Order( Integer.MAX_VALUE )
    void shutdownTellsTheOtherNodes() throws Exception
    {
        // The new instance is not kept; only the shutdown event that its creation causes is
        // checked.
        new MongoDbPersistenceFactory().createPersistence( System.getProperty( Persistence.URI_PROPERTY ) );
        String shutdown = "{\"node\":\"" + NetworkFunctions.getLocalHostName() + "\",\"shutdown\":true}";
        // Filters.eq compares the whole message, so the JSON must match character for character,
        // in the same form that nodeCount sends; exactly one such message is expected.
        assertEquals( 1, db.getCollection( "inet-events" ).countDocuments( Filters.eq( "message", shutdown ) ) );
    }

    @Test
    void locks() throws Exception
    {
        // tryLock returns null instead of waiting when the key is held.
        ServerLock lock = persistence.tryLock( "job" );
        assertNotNull( lock );
        lock.close();

        // another node holds a lock
        db.getCollection( "locks" ).insertOne( new Document( "key", "held" ).append( "date", new Date() ) );
        assertNull( persistence.tryLock( "held" ) );
        db.getCollection( "locks" ).deleteOne( Filters.eq( "key", "held" ) );
        lock = persistence.tryLock( "held" );
        assertNotNull( lock );
        lock.close();
        // Closing the lock removes its document.
        assertNull( db.getCollection( "locks" ).find( Filters.eq( "key", "held" ) ).first() );

        // another node holds a write lock
        db.getCollection( "locks" ).insertOne( new Document( "key", "rw:write" ).append( "date", new Date() ) );
        assertNull( persistence.tryReadLock( "rw" ) );
        assertNull( persistence.tryWriteLock( "rw" ) );
        // With a 200 ms timeout, waiting for a read lock ends in TimeoutException while the write
        // lock is held.
        assertThrows( TimeoutException.class, () -> persistence.getReadLock( "rw", 200 ) );
        db.getCollection( "locks" ).deleteOne( Filters.eq( "key", "rw:write" ) );

        ServerLock read1 = persistence.getReadLock( "rw", 1000 );
        ServerLock read2 = persistence.tryReadLock( "rw" );
        assertNotNull( read2 );
        // Both readers share a single lock document whose key starts with "rw:".
        assertEquals( 1, db.getCollection( "locks" ).countDocuments( Filters.regex( "key", "^rw:" ) ) );
        read1.close();
        read2.close();
        // The shared document goes away only after the last reader has closed.
        assertEquals( 0, db.getCollection( "locks" ).countDocuments( Filters.regex( "key", "^rw:" ) ) );
        // With all readers gone, the write lock is granted and its document appears.
        ServerLock write = persistence.getWriteLock( "rw", 1000 );
        assertNotNull( db.getCollection( "locks" ).find( Filters.eq( "key", "rw:write" ) ).first() );
        write.close();
    }

    @Test
    void eventLog()
    {
        EventLogPersistence log = persistence.getEventLogPersistence( "jobs" );
        GUID user = GUID.generateNew();
        log.write( new EventLog.EventData( 1_000_000, new UserAccount( user, "Ann" ), "login", "msg", "data", new Object[] { "x", null } ) );
        log.write( new EventLog.EventData( 2_000_000, null, "logout", "msg2", "data2", new Object[] { "y", 7 } ) );
        List<String[]> rows = new ArrayList<>();
        // the log fills one row array again for each event, so each row is copied
        log.getEvents().forEachRemaining( row -> rows.add( row.clone() ) );
        String node = NetworkFunctions.getLocalHostName();
        // A row holds the time, user id, user name, type, message, data, one column per argument
        // (null becomes "") and the host; the second event has no user, so its two user columns
        // are empty and 7 becomes "7".
        assertArrayEquals( new String[] { "1970-01-01T00:16:40Z", user.toString(), "Ann", "login", "msg", "data", "x", "", node }, rows.get( 0 ) );
        assertArrayEquals( new String[] { "1970-01-01T00:33:20Z", "", "", "logout", "msg2", "data2", "y", "7", node }, rows.get( 1 ) );
        // The log "jobs" is kept in the collection "eventlog-jobs", which must be capped.
        Document stats = db.runCommand( new Document( "collStats", "eventlog-jobs" ) );
        assertEquals( Boolean.TRUE, stats.get( "capped" ) );
        log.delete();
        // After delete, the log yields no rows.
        assertFalse( log.getEvents().hasNext() );
    }

    @Test
    void searchIndex() throws Exception
    {
        SearchIndexPersistence<String> index = persistence.getSearchIndexPersistence( "jobs" );
        index.setEngine( new IndexSearchEngine<>( String.class ) );
        SearchTag nameTag = new SearchTag( "name", SearchDataType.String );
        // The persistence creates MongoDbTagIndex instances, which the cast relies on.
        MongoDbTagIndex<String> names = (MongoDbTagIndex<String>)index.createTag( nameTag );
        // A tag is new on first creation; after finishIndexing the same tag is found again and is
        // no longer new.
        assertTrue( names.isNew() );
        names.addToken( "1", "alpha" );
        names.addToken( "2", "beta" );
        names.addToken( "3", "alphabet" );
        names.addToken( "3", "alphabet" ); // twice is once
        // Id 4 gets the empty token; it becomes the minimum token but is not among the ids that
        // Unequals null returns.
        names.addToken( "4", "" );
        names.finishIndexing();
        assertFalse( ( (MongoDbTagIndex<String>)index.createTag( nameTag ) ).isNew() );

        SearchResultHolder<String> result = new SearchResultHolder<>();
        names.search( "alpha", new SearchCondition( "name", SearchTermOperator.StartsWith, "alpha" ), result, "alpha" );
        // Id 1, whose token equals "alpha", maps to true; id 3, whose token only starts with it,
        // maps to false.
        assertEquals( Map.of( "1", true, "3", false ), result.getResults() );
        result = new SearchResultHolder<>();
        names.getAllIds( result, new SearchCondition( "name", SearchTermOperator.Unequals, null ) );
        assertEquals( Set.of( "1", "2", "3" ), result.getResults().keySet() );
        assertEquals( "", names.getMinToken() );
        assertEquals( "beta", names.getMaxToken() );
        List<Object> values = new ArrayList<>();
        // With false and "alpha", the iterator yields "alphabet" and then "alpha", in descending
        // order; "beta" and "" are not included.
        names.createIterator( false, IteratorType.VALUES, "alpha", id -> true, null ).forEachRemaining( values::add );
        assertEquals( Arrays.asList( "alphabet", "alpha" ), values );

        index.saveIndexAttributes( Map.of( "a", "1" ) );
        // The attributes are read back through a fresh lookup of the same index name.
        assertEquals( Map.of( "a", "1" ), persistence.getSearchIndexPersistence( "jobs" ).loadIndexAttributes() );

        // rebuild in a copy and replace
        SearchIndexPersistence<String> copy = index.copy();
        // While a copy exists, the original reports that it needs a reindex until replaceWith.
        assertTrue( index.needReindex() );
        copy.setEngine( new IndexSearchEngine<>( String.class ) );
        MongoDbTagIndex<String> copyNames = (MongoDbTagIndex<String>)copy.createTag( nameTag );
        assertTrue( copyNames.isNew() );
        copyNames.addToken( "5", "gamma" );
        copyNames.finishIndexing();
        // The old tag object now reads the copy's data: its maximum token changes from "beta" to
        // "gamma".
        index.replaceWith( copy, Map.of( nameTag, copyNames ) );
        assertFalse( index.needReindex() );
        assertEquals( "gamma", names.getMaxToken() );
        // The main document in "index", keyed by the index name, names the collection of the
        // current generation, here val1.
        assertEquals( "index.jobs.val1", db.getCollection( "index" ).find( Filters.eq( "_id", "jobs" ) ).first().getString( "collection" ) );

        index.deleteTag( "name" );
        // Once the tag is deleted, it has no tokens and the maximum is null.
        assertNull( names.getMaxToken() );
        index.delete();
        // Deleting the index also removes its main document.
        assertNull( db.getCollection( "index" ).find( Filters.eq( "_id", "jobs" ) ).first() );
    }

    @Test
    void searchListeners() throws Exception
    {
        SearchIndexPersistence<String> index = persistence.getSearchIndexPersistence( "listened" );
        index.setEngine( new IndexSearchEngine<>( String.class ) );
        // The tag "state" of index "listened" has the id "listened|state", which the remote
        // registration below uses.
        MongoDbTagIndex<String> tag = (MongoDbTagIndex<String>)index.createTag( new SearchTag( "state", SearchDataType.String ) );
        List<String> marks = new CopyOnWriteArrayList<>();
        SearchResultListener<String> listener = new SearchResultListener<String>()
        {
            @Override
            public void markPossibleChanged()
            {
                marks.add( "changed" );
            }

            @Override
            public void check()
            {
            }
        };
        // The local listener watches the token "open"; true adds it, matching "add":true in the
        // remote registration.
        tag.handleTokenChangedListener( "open", listener, true );
        // a listener registered on the other node
        GUID remote = GUID.generateNew();
        sendFromOtherNode( "com.inet.persistence.spi.searchlistener.RegisterSearchListenerTokenEvent",
                           "{\"indexTagID\":\"listened|state\",\"listenerID\":\"" + remote + "\",\"token\":\"open\",\"add\":true}" );
        // Nothing local shows when the registration arrives, so a fixed pause is used instead of
        // await.
        Thread.sleep( 300 ); // the registration event reaches this node

        // "closed" is not watched, so no mark is made.
        tag.addToken( "1", "closed" );
        assertTrue( marks.isEmpty() );
        // Indexing the watched token marks the local listener once and also sends a change event
        // for the remote listener.
        tag.addToken( "1", "open" );
        assertEquals( Arrays.asList( "changed" ), marks );
        // The event is found by its type suffix, spelled as the code spells it, and by the remote
        // listener id in its body.
        await( "the change event for the other node", () -> db.getCollection( "inet-events" ).find( Filters.and( Filters.regex( "type", "NotfifyIndexChangeEvent$" ),
                                                                          Filters.regex( "message", remote.toString() ) ) ).first() != null );
        index.delete();
    }

    @Test
    void badEventsKeepTheTailRunning() throws Exception
    {
        List<String> received = new CopyOnWriteArrayList<>();
        persistence.registerListener( new PersistenceListener<TestEvent>()
        {
            @Override
            public void eventReceived( TestEvent event )
            {
                received.add( event.text );
            }
        } );
        // An unknown type, a body that is not JSON and a document with neither type nor message
        // come before a valid event, which must still be delivered.
        sendFromOtherNode( "no.such.Event", "{}" );
        sendFromOtherNode( TestEvent.class.getName(), "no json" );
        db.getCollection( "inet-events" ).insertOne( new Document( "client", "other-node" ) );
        sendFromOtherNode( TestEvent.class.getName(), "{\"text\":\"after\"}" );
        await( "the event after the bad one", () -> received.contains( "after" ) );
    }

    @Test
    void numberTokens() throws Exception
    {
        SearchIndexPersistence<String> index = persistence.getSearchIndexPersistence( "numbers" );
        index.setEngine( new IndexSearchEngine<>( String.class ) );
        // A Long tag, so the comparisons are numeric.
        MongoDbTagIndex<String> sizes = (MongoDbTagIndex<String>)index.createTag( new SearchTag( "size", SearchDataType.Long ) );
        sizes.addToken( "a", 5L );
        sizes.addToken( "b", 10L );
        sizes.addToken( "d", 10L );
        sizes.addToken( "c", 20L );
        assertEquals( 5L, sizes.getMinToken() );
        // The tokens are a=5, b=10, d=10, c=20: GT 5 gives b, c, d; BETWEEN 5 and 10 includes both
        // ends, so a, b, d; NOT_BETWEEN 6 and 15 leaves a and c; IN (5, 20) gives a and c;
        // Unequals 10 gives a and c. The GT case passes an Integer.
        Object[][] cases = { { SearchTermOperator.GT, 5, "b,c,d" }, { SearchTermOperator.BETWEEN, new Object[] { 5L, 10L }, "a,b,d" },
                             { SearchTermOperator.NOT_BETWEEN, new Object[] { 6L, 15L }, "a,c" }, { SearchTermOperator.IN, List.of( 5L, 20L ), "a,c" },
                             { SearchTermOperator.Unequals, 10L, "a,c" } };
        for( Object[] test : cases )
        {
            SearchResultHolder<String> result = new SearchResultHolder<>();
            sizes.search( test[1], new SearchCondition( "size", (SearchTermOperator)test[0], test[1] ), result, "" );
            // The operator name labels a failing case.
            assertEquals( Set.of( ( (String)test[2] ).split( "," ) ), result.getResults().keySet(), test[0].toString() );
        }
        List<Object> entries = new ArrayList<>();
        sizes.createIterator( true, IteratorType.ENTRY, null, id -> true, null ).forEachRemaining( entries::add );
        // In ascending order, each entry pairs a token with all of its ids, so b and d share 10.
        assertEquals( "[5=[a], 10=[b, d], 20=[c]]", entries.toString() );
        index.delete();
    }

    @Test
    void indexReplacedByOtherNode() throws Exception
    {
        SearchIndexPersistence<String> index = persistence.getSearchIndexPersistence( "remote" );
        index.setEngine( new IndexSearchEngine<>( String.class ) );
        MongoDbTagIndex<String> tag = (MongoDbTagIndex<String>)index.createTag( new SearchTag( "t", SearchDataType.String ) );
        tag.addToken( "1", "old" );
        // the other node has rebuilt the index in generation 5 and switched the main document to it
        db.getCollection( "index.remote.val5" ).insertOne( new Document( "tag", "t" ).append( "id", "\"2\"" ).append( "val", "new" ) );
        // The document inserted just before stores the id as a JSON string, "\"2\""; switching the
        // main document's "collection" field makes val5 the current generation.
        db.getCollection( "index" ).updateOne( Filters.eq( "_id", "remote" ), Updates.set( "collection", "index.remote.val5" ) );
        // The event names the index whose main document changed, using the nested class name with
        // "$".
        sendFromOtherNode( MongoDbSearchIndexPersistence.class.getName() + "$ReplaceIndexEvent", "{\"indexName\":\"remote\"}" );
        // "old" sorts after "new", so a maximum of "new" proves that the old generation is no
        // longer read.
        await( "the replaced index", () -> "new".equals( tag.getMaxToken() ) );
        index.delete();
    }
}
