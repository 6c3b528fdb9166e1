/*
 * Connects to MongoDB from a connection URI and gives the rest of the persistence layer the shared
 * database and the "fs.files" collection. It also provides a lazily made GridFS bucket, event
 * logs, search indexes, publish/subscribe events, node counting and cluster locks. The client,
 * database and helper objects are static, so all instances share them, and each new instance
 * replaces the previous connection through init, which first calls cleanup. Construction connects
 * and tests the connection, then creates the file indexes, starts publish/subscribe with this
 * class's client id and registers the node counter as a listener. A shutdown finalizer registered
 * at class load runs cleanup, which stops the node counter and publish/subscribe before closing
 * the client.
 */
package com.inet.persistence.mongodb;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.http.security.CombinedProvider;
import com.inet.id.GUID;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.events.NodeCounter;
import com.inet.persistence.spi.events.PersistenceListenerContainer;
import com.inet.persistence.spi.searchlistener.SearchListenerManager;
import com.inet.persistence.spi.util.PersistenceUtils;
import com.inet.thread.ServerLock;
import com.mongodb.BasicDBObject;
import com.mongodb.ConnectionString;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.lang.Nullable;

import java.net.UnknownHostException;

import javax.annotation.Nonnull;

import org.bson.Document;

/**
 * Implementation of {@link Persistence} for mongodb
 */
class MongoDbPersistence implements Persistence
{

    static
    {
        // Registered once when the class is loaded, however many instances are created.
        ShutdownManager.add( new ShutdownFinalizer()
        {

            @Override
            public void onShutdown()
            {
                cleanup();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int order()
            {
                // Position of this finalizer in the shutdown sequence, as reported to
                // ShutdownManager.
                return 1_000_001;
            }
        } );
    }

    /**
     * The client is closed last, after the node counter has sent its shutdown event through the
     * publish/subscribe and then the publish/subscribe has stopped, while the connection was still open.
     */
    private static void cleanup()
    {
        // Returns at once when no client is open, so a second call, as from init followed by
        // shutdown, does nothing.
        if( mongo == null )
        {
            return;
        }
        if( nodeCounter != null )
        {
            nodeCounter.onShutdown();
            nodeCounter = null;
        }
        // cleanup
        if( pubsub != null )
        {
            pubsub.stop();
            pubsub = null;
        }
        mongo.close();
        mongo = null;
    }

    private static MongoClient mongo;

    private static MongoDatabase database;

    private static MongoCollection<Document> fs;

    private static GridFSBucket gridFS;

    /**
     * Generated once per class load and shared by all instances; it is passed both to pubsub.start
     * and to each send.
     */
    private static String CLIENT_ID = GUID.generateNew().toString();

    private final PersistenceListenerContainer listeners = new PersistenceListenerContainer();

    private static MongoDbPublishSubscribe pubsub;

    private static NodeCounter nodeCounter;

    /**
     * Per instance, unlike the connection fields, while the lock documents it manages live in the
     * shared database.
     */
    private final MongoDbLocks locks = new MongoDbLocks();

    private static SearchListenerManager searchListenerManager;

    /**
     * mongodb://[username:password@]host1[:port1],[...hostN[:portN]][/[database][?options]]
     * @param uri the uri
     * @throws UnknownHostException If host not resolvable
     */
    MongoDbPersistence( String uri ) throws UnknownHostException
    {
        // disable warnings for this block
        int logLevel = PersistenceLogger.LOGGER.getLogLevel();
        // Warnings are muted while the first connection attempt may fail; they are enabled again
        // however the attempt ends.
        PersistenceLogger.LOGGER.setLogLevel( 4 );

        // Parse "ssl_ca_certs"
        String ssl_ca_certs = PersistenceUtils.getQueryParams( uri ).get( "ssl_ca_certs" );
        // A "ssl_ca_certs" query parameter hands its value to CombinedProvider.addCertificates
        // before the client is built.
        if( ssl_ca_certs != null )
        {
            CombinedProvider.addCertificates( ssl_ca_certs );
        }

        ConnectionString clientURI = new ConnectionString( uri );
        try
        {
            // When the URI names no database, the database "inet" is used.
            init( clientURI, "inet" );
        }
        catch( MongoSecurityException ex )
        {
            String databaseName = clientURI.getDatabase();
            if( databaseName == null )
            {
                throw ex; // no database, so security error comes from missing authentication
            }
            uri = uri.replace( "/" + databaseName, "/" ); // remove database
            clientURI = new ConnectionString( uri );
            init( clientURI, databaseName );
        }
        finally
        {
            // enable warnings
            PersistenceLogger.LOGGER.setLogLevel( logLevel );
        }

        // Reached only after a successful init, since a failed retry lets its exception leave the
        // constructor.
        fs = database.getCollection( "fs.files" );
        MongoDbPersistenceEntry.createIndexes( fs );
        pubsub = new MongoDbPublishSubscribe( listeners );
        pubsub.start( CLIENT_ID );
        // Created after publish/subscribe has started, and registered in the listener container so
        // it receives the events delivered there.
        nodeCounter = new NodeCounter( this );
        registerListener( nodeCounter );
        searchListenerManager = new SearchListenerManager( this );
    }

    private static void init( ConnectionString clientURI, String fallbackDatabaseName )
    {
        // Closes any earlier client first, which also stops the node counter and publish/subscribe
        // of the previous connection.
        cleanup();

        mongo = MongoClients.create( clientURI );
        String databaseName = clientURI.getDatabase();
        if( databaseName == null )
        {
            databaseName = fallbackDatabaseName;
        }
        database = mongo.getDatabase( databaseName );
        // a bucket of an earlier connection is made again for this database
        gridFS = null;

        // The ping makes a bad host or failed authentication show up here, inside the
        // constructor's try, rather than on first use.
        database.runCommand( new BasicDBObject( "ping", "1" ) );// test connection
        Document buildInfo = database.runCommand( new Document( "buildInfo", Integer.valueOf( 1 ) ) );
        PersistenceLogger.LOGGER.info( "MongoDB Version: ", buildInfo.getString( "version" ) );
    }

    /**
     * @return the database
     */
    static MongoDatabase getDatabase()
    {
        return database;
    }

    /**
     * @return the fs
     */
    static MongoCollection<Document> getFileSystem()
    {
        return fs;
    }

    static GridFSBucket getGridFS()
    {
        if( gridFS == null )
        {
            // The bucket is created on first request, against the database in use at that time,
            // and again after a new connection.
            gridFS = GridFSBuckets.create( database );
        }
        return gridFS;
    }

    static SearchListenerManager getSearchListenerManager()
    {
        return searchListenerManager;
    }

    @Override
    public @Nonnull PersistenceEntry resolve( @Nonnull String path )
    {
        // Each call returns a new entry object for the path.
        return new MongoDbPersistenceEntry( path );
    }

    @Override
    public @Nonnull EventLogPersistence getEventLogPersistence( String name )
    {
        // Each call makes a new event log object; its collection is created or resized on its
        // first write or read.
        return new MongoDbEventLogPersistence( name );
    }

    @Override
    public <T> void registerListener( @Nonnull PersistenceListener<T> listener )
    {
        listeners.addListener( listener );
    }

    @Override
    public <T> void sendEvent( @Nonnull T event )
    {
        // Read once into a local, so a concurrent cleanup that sets the field to null cannot cause
        // a null dereference between the check and the send.
        MongoDbPublishSubscribe pubsub = MongoDbPersistence.pubsub;
        if( pubsub != null )
        {
            pubsub.send( event, CLIENT_ID );
        }
    }

    @Override
    public int getNodeCount()
    {
        return nodeCounter.getNodeCount();
    }

    @Override
    public void registerNodeListener( @Nonnull PersistenceListener<Boolean> listener )
    {
        nodeCounter.addListener( listener );
    }

    @Override
    public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String name )
    {
        return new MongoDbSearchIndexPersistence<>( name );
    }

    @Override
    public @Nullable ServerLock tryLock( @Nonnull String key )
    {
        // Plain locks go to MongoDbLocks.tryLock directly, while the read and write variants below
        // call the methods inherited from BaseLocks.
        return locks.tryLock( key );
    }

    @Override
    public @Nullable ServerLock tryReadLock( @Nonnull String key )
    {
        return locks.tryReadWriteLock( key, false );
    }

    @Override
    public @Nullable ServerLock tryWriteLock( @Nonnull String key )
    {
        return locks.tryReadWriteLock( key, true );
    }

    @Override
    public @Nonnull ServerLock getReadLock( @Nonnull String key, long timeout )
    {
        return locks.getReadWriteLock( key, false, timeout );
    }

    @Override
    public @Nonnull ServerLock getWriteLock( @Nonnull String key, long timeout )
    {
        return locks.getReadWriteLock( key, true, timeout );
    }

}
