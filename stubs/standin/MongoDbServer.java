/*
 * STAND-IN for a MongoDB server (outside code, not part of the product): an in-memory server on a loopback port,
 * built on de.bwaldvogel:mongo-java-server. It adds only what the project's MongoDB calls need and that package
 * lacks: capped collections (create with capped/size, collStats with capped/maxSize, convertToCapped; no trimming)
 * and tailable await cursors, for the publish/subscribe thread of MongoDbPublishSubscribe.
 */
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.AbstractCursor;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.QueryParameters;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

/**
 * A MongoDB server for tests and local runs: {@code java standin.MongoDbServer PORT}, or {@link #start()} in a test.
 */
public class MongoDbServer
{
    /** How long a getMore on a tailable cursor waits for new documents, like the server's awaitData default. */
    private static final long AWAIT_MILLIS = 500;

    private final MongoServer server;

    private final int         port;

    private MongoDbServer( int port )
    {
        server = new MongoServer( new Backend() );
        // a worker thread per connection, so that a waiting getMore does not hold up other connections
        server.bind( new InetSocketAddress( "127.0.0.1", port ), 1, 64 );
        this.port = server.getLocalAddress().getPort();
    }

    /**
     * Start a server on a free loopback port.
     * @return the running server
     */
    public static MongoDbServer start()
    {
        return new MongoDbServer( 0 );
    }

    /**
     * @return the URI of the database "inet" on this server
     */
    public String getUri()
    {
        return "mongodb://127.0.0.1:" + port + "/inet";
    }

    /**
     * Stop the server and close all connections.
     */
    public void stop()
    {
        server.shutdownNow();
    }

    /**
     * Run a server until the process ends.
     * @param args the port, default 27017
     * @throws InterruptedException if interrupted
     */
    public static void main( String[] args ) throws InterruptedException
    {
        MongoDbServer server = new MongoDbServer( args.length > 0 ? Integer.parseInt( args[0] ) : 27017 );
        Runtime.getRuntime().addShutdownHook( new Thread( server::stop ) );
        System.out.println( "MongoDB stand-in listening on " + server.getUri() );
        Thread.currentThread().join();
    }

    /**
     * Memory backend whose databases know capped collections and tailable cursors.
     */
    private static class Backend extends MemoryBackend
    {
        @Override
        public MemoryDatabase openOrCreateDatabase( String name )
        {
            return new Database( name, getCursorRegistry() );
        }
    }

    /**
     * Memory database with the commands the package lacks.
     */
    private static class Database extends MemoryDatabase
    {
        /** capped collection name to its size in bytes */
        private final Map<String, Number> cappedSizes = new ConcurrentHashMap<>();

        Database( String name, CursorRegistry cursorRegistry )
        {
            super( name, cursorRegistry );
        }

        @Override
        public Document handleCommand( Channel channel, String command, Document query, DatabaseResolver resolver, Oplog oplog )
        {
            switch( command )
            {
                case "create":
                    // Only the size is recorded and max is dropped unread. The collection stays a
                    // plain one, so no old documents are removed when the size is passed, unlike
                    // MongoDB, which trims a capped collection.
                    if( Boolean.TRUE.equals( query.remove( "capped" ) ) )
                    {
                        Number size = (Number)query.remove( "size" );
                        query.remove( "max" );
                        Document result = super.handleCommand( channel, command, query, resolver, oplog ); // error 48 if it exists
                        cappedSizes.put( (String)query.get( "create" ), size );
                        return result;
                    }
                    break;
                case "convertToCapped":
                    resolveCollection( (String)query.get( command ), true ); // error if missing
                    cappedSizes.put( (String)query.get( command ), (Number)query.get( "size" ) );
                    return new Document( "ok", 1.0 );
                case "collStats":
                    Document stats = super.handleCommand( channel, command, query, resolver, oplog );
                    Number size = cappedSizes.get( (String)query.get( command ) );
                    stats.put( "capped", Boolean.valueOf( size != null ) );
                    if( size != null )
                    {
                        stats.put( "maxSize", size );
                    }
                    return stats;
                case "drop":
                    cappedSizes.remove( (String)query.get( command ) );
                    break;
                case "find":
                    if( Boolean.TRUE.equals( query.get( "tailable" ) ) )
                    {
                        String name = (String)query.get( command );
                        Document filter = (Document)query.getOrDefault( "filter", new Document() );
                        TailCursor cursor = new TailCursor( cursorRegistry.generateCursorId(), name, filter );
                        cursorRegistry.add( cursor );
                        Document response = new Document( "firstBatch", cursor.next( false ) );
                        response.append( "id", Long.valueOf( cursor.getId() ) ).append( "ns", getDatabaseName() + "." + name );
                        return new Document( "cursor", response ).append( "ok", 1.0 );
                    }
                    break;
                default:
            }
            return super.handleCommand( channel, command, query, resolver, oplog );
        }

        /**
         * A tailable cursor: it stays open and each getMore returns the matching documents inserted after those it
         * has passed, waiting a while for them.
         */
        private class TailCursor extends AbstractCursor
        {
            private final String   collectionName;

            private final Document filter;

            /** count of documents passed in natural order */
            private int            position;

            TailCursor( long id, String collectionName, Document filter )
            {
                super( id );
                this.collectionName = collectionName;
                this.filter = filter;
            }

            @Override
            public boolean isEmpty()
            {
                return false;
            }

            @Override
            public List<Document> takeDocuments( int count )
            {
                // The requested count and any maxTimeMS of the getMore are ignored, so each batch
                // holds every new match found within the fixed wait.
                return next( true );
            }

            /**
             * @param await whether to wait for new documents
             * @return the new matching documents, or an empty list
             */
            synchronized List<Document> next( boolean await )
            {
                long end = System.currentTimeMillis() + ( await ? AWAIT_MILLIS : 0 );
                List<Document> result = new ArrayList<>();
                do
                {
                    MongoCollection<Integer> collection = resolveCollection( collectionName, false );
                    if( collection != null )
                    {
                        for( Document doc : collection.handleQuery( new QueryParameters( new Document(), position, 0 ) ) )
                        {
                            position++;
                            if( new DefaultQueryMatcher().matches( doc, filter ) )
                            {
                                result.add( doc );
                            }
                        }
                    }
                    if( !result.isEmpty() || System.currentTimeMillis() >= end )
                    {
                        return result;
                    }
                    try
                    {
                        Thread.sleep( 10 );
                    }
                    catch( InterruptedException ex )
                    {
                        return result;
                    }
                }
                while( true );
            }
        }
    }
}
