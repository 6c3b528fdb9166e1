/*
 * Connects to Azure Cosmos DB and serves as the persistence layer built on it, handing out
 * entries, event logs, search indexes, events, node counts and server locks. The constructor
 * parses a connection string, builds one client held in static fields, ensures the database and
 * the file-system container exist, then starts publish/subscribe, the node counter and the search
 * listener manager. Because all connection state is static, each new instance first calls cleanup,
 * which tears down the previous connection. The static helpers for container creation, item reads,
 * LIKE escaping and exception translation are shared with AzureCosmosLocks and the other classes
 * of this package.
 */
package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.BridgeInternal;
import com.azure.cosmos.CosmosAsyncContainer;
import com.azure.cosmos.CosmosAsyncDatabase;
import com.azure.cosmos.CosmosBridgeInternal;
import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosClientBuilder;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.PartitionKey;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.events.NodeCounter;
import com.inet.persistence.spi.events.PersistenceListenerContainer;
import com.inet.persistence.spi.searchlistener.SearchListenerManager;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class AzureCosmosPersistence implements Persistence
{
    /**
     * Shared by every instance; null means no connection is open, which makes cleanup return at
     * once.
     */
    private static CosmosClient client;

    private static CosmosDatabase database;

    /**
     * Created from the properties given by AzureCosmosPersistenceEntry; asyncFs is the
     * asynchronous view of this same container, and asyncDatabase is taken from it.
     */
    private static CosmosContainer fs;

    private static CosmosAsyncDatabase asyncDatabase;

    private static CosmosAsyncContainer asyncFs;

    /**
     * The id of this client. This is needed by the PubSub system to find out of send messages are created by this node or other nodes
     */
    private static String CLIENT_ID = GUID.generateNew().toString();

    /**
     * Built with the listener container of the most recently constructed instance, so events
     * received from other nodes reach only that instance's listeners.
     */
    private static AzureCosmosPublishSubscribe pubsub;

    private static NodeCounter nodeCounter;

    private final PersistenceListenerContainer listeners = new PersistenceListenerContainer();

    /**
     * AzureCosmosLocks keeps its database lock entries in its own container named locks, not in
     * the file-system container.
     */
    private final AzureCosmosLocks locks = new AzureCosmosLocks();

    private static SearchListenerManager searchListenerManager;

    static
    {
        // Registered once when the class loads, so cleanup runs at shutdown even if no instance
        // was ever created, in which case client is null and nothing happens.
        ShutdownManager.add( new ShutdownFinalizer()
        {

            @Override
            public void onShutdown()
            {
                cleanup();
            }

            @Override
            public int order()
            {
                return 1000001;
            }
        } );
    }

    /**
     * Make sure all outer connections are closed.
     */
    private static void cleanup()
    {
        // Makes cleanup idempotent: after the first call client is null, so later calls do
        // nothing.
        if( client == null )
        {
            return;
        }
        // The node counter and publish/subscribe are stopped and nulled before the client goes
        // away, so neither keeps using a closing client.
        if( nodeCounter != null )
        {
            nodeCounter.onShutdown();
            nodeCounter = null;
        }
        //make sure there are no threads calling fs while closing fs
        if( pubsub != null )
        {
            pubsub.stop();
            pubsub = null;
        }
        // The client is captured in a local because the field is set to null right after; the
        // close then runs on a common-pool thread after 110 ms, and an interrupt only shortens the
        // wait, never skips the close.
        final CosmosClient oldClient = client;
        // close the client a little bit delayed
        ForkJoinPool.commonPool().execute( () ->
        {
            try
            {
                Thread.sleep( 110 );
            }
            catch( InterruptedException ex )
            {
                // nothing
            }
            oldClient.close();
        } );
        // Cleared at once, so a following constructor can build a new client while the old one is
        // still closing in the background.
        client = null;
    }

    /**
     * @param uri the connection string of the database with the keys AccountEndpoint, AccountKey and DatabaseName separated by ';'
     */
    AzureCosmosPersistence( String uri )
    {
        // Both log levels are saved here and restored in the finally block, so a failed connection
        // still leaves the original levels in place.
        int logLevel = PersistenceLogger.LOGGER.getLogLevel();
        // reduce the logging while connecting
        PersistenceLogger.LOGGER.setLogLevel( 4 );
        Logger cosmosDbLogger = LogManager.getLogger( "Cosmos DB" );
        int cosmosDbLogLevel = cosmosDbLogger.getLogLevel();
        cosmosDbLogger.setLogLevel( 4 );
        try
        {
            cleanup();
            String databaseName = "inet";
            CosmosClientBuilder builder = new CosmosClientBuilder();
            boolean hasAccountKey = false;
            // Each part is split at its first '=', so "AccountKey=ab==" yields the key "ab==" with
            // its padding intact; parts without '=' or starting with '=' are skipped, unknown keys
            // are ignored and the database name stays "inet" unless given.
            String[] keyValues = uri.split( ";" );
            for( String keyVal : keyValues )
            {
                int idx = keyVal.indexOf( '=' );
                if( idx > 0 )
                {
                    String key = keyVal.substring( 0, idx );
                    String val = keyVal.substring( idx + 1 );
                    switch( key )
                    {
                        case "AccountEndpoint":
                            builder.endpoint( val );
                            break;
                        case "AccountKey":
                            builder.key( val );
                            hasAccountKey = true;
                            break;
                        case "DatabaseName":
                            databaseName = val;
                            break;
                    }
                }
            }
            client = builder.buildClient();
            client.createDatabaseIfNotExists( databaseName );
            database = client.getDatabase( databaseName );

            // database must already be assigned here, because getOrCreateContainer reads the
            // static field.
            fs = getOrCreateContainer( AzureCosmosPersistenceEntry.getCosmosContainerProperties() );
            asyncFs = CosmosBridgeInternal.getCosmosAsyncContainer( fs );
            asyncDatabase = asyncFs.getDatabase();

            // Started with CLIENT_ID so messages this node sent can be told apart from those of
            // other nodes.
            pubsub = new AzureCosmosPublishSubscribe( listeners );
            pubsub.start( CLIENT_ID );

            nodeCounter = new NodeCounter( this );
            registerListener( nodeCounter );
            searchListenerManager = new SearchListenerManager( this );
        }
        catch( CosmosException ex )
        {
            // Only Cosmos errors are translated; any other runtime exception leaves the
            // constructor unchanged.
            throw userFriendlyException( ex );
        }
        finally
        {
            PersistenceLogger.LOGGER.setLogLevel( logLevel );
            cosmosDbLogger.setLogLevel( cosmosDbLogLevel );
        }
    }

    static CosmosDatabase getDatabase()
    {
        return database;
    }

    static CosmosAsyncDatabase getAsyncDatabase()
    {
        return asyncDatabase;
    }

    /**
     * Make sure a container is created.
     *
     * @param containerProps the properties of the container
     * @return the crated container
     */
    @Nonnull
    static CosmosContainer getOrCreateContainer( CosmosContainerProperties containerProps )
    {
        String id = containerProps.getId();
        // The semaphore is named after the container id, so within this process only one thread at
        // a time creates a given container; it is released in the finally block on every path.
        ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( "getOrCreateContainer" + id );
        try
        {
            // create a container with the same id only once at the same time
            synchronized( semaphore )
            {
                database.createContainerIfNotExists( containerProps );
                return database.getContainer( id );
            }
        }
        catch( CosmosException ex )
        {
            // Builds a message listing all existing containers, for example "\nContainer: locks of
            // fs,locks,", and then retries the creation once.
            StringBuilder builder = new StringBuilder( "\nContainer: " ).append( id );
            builder.append( " of " );
            for( CosmosContainerProperties cont : database.readAllContainers() )
            {
                builder.append( cont.getId() ).append( ',' );
            }

            try
            {
                database.createContainerIfNotExists( containerProps );
                return database.getContainer( id );
            }
            catch( CosmosException e )
            {
                // If the retry fails too, the status code and the exception reported are those of
                // the first failure, not of the retry.
                builder.append( "\n(" ).append( ex.getStatusCode() ).append( ")" );
                throw userFriendlyException( ex, builder.toString() );
            }
        }
        finally
        {
            semaphore.close();
        }
    }

    /**
     * Read a single item
     *
     * @param container the container
     * @param itemId the id of the item
     * @param itemType the type to write
     * @param <T> the value type
     * @return the readed item or null if the item dont exists
     */
    static <T> T readItem( CosmosContainer container, String itemId, Class<T> itemType )
    {
        try
        {
            // The partition key equals the item id, matching containers partitioned on "/id" such
            // as the locks container.
            return container.readItem( itemId, new PartitionKey( itemId ), itemType ).getItem();
        }
        catch( CosmosException ex )
        {
            // A missing item is a normal result and yields null; every other status becomes a
            // PersistenceException.
            if( ex.getStatusCode() == 404 )
            {
                return null;
            }
            throw userFriendlyException( ex );
        }
    }

    @Nonnull
    static CosmosContainer getFileSystem()
    {
        return fs;
    }

    @Nonnull
    static CosmosAsyncContainer getAsyncFileSystem()
    {
        return asyncFs;
    }

    /**
     * Create a friendly exception from a cosmos db exception
     *
     * @param ex the db exception
     * @return a persistence exception
     */
    static PersistenceException userFriendlyException( CosmosException ex )
    {
        return userFriendlyException( ex, null );
    }

    /**
     * Create a friendly exception from a cosmos db exception
     *
     * @param ex the db exception
     * @param details additional message details
     * @return a persistence exception
     */
    static PersistenceException userFriendlyException( CosmosException ex, @Nullable String details )
    {
        String msg = "";
        try
        {
            // extract the first error of the inner error message
            msg = BridgeInternal.getInnerErrorMessage( ex );
            // Only text at an index above 0 is parsed, so a message that starts directly with the
            // JSON keeps its raw text; otherwise the first entry of the Errors list replaces the
            // message.
            int idx = msg.indexOf( "{\"Errors\"" );
            if( idx > 0 )
            {
                Json json = new Json();
                HashMap map = json.fromJson( msg.substring( idx ), HashMap.class );
                Object obj = map.get( "Errors" );
                if( obj instanceof List )
                {
                    msg = (String)((List)obj).get( 0 );
                }
            }
            // Any failure while parsing is swallowed, and msg then holds whatever was assigned
            // before the failure, possibly without the status suffix.
            msg = msg + "\n(" + ex.getStatusCode() + ")";
        }
        catch( Throwable t )
        {

        }
        try
        {
            Json json = new Json();
            // Takes the exception of the first store result from the diagnostics and appends it
            // only if the message does not already contain it.
            HashMap map = json.fromJson( ex.getDiagnostics().toString(), HashMap.class );
            List responseStatisticsList = (List<Object>)map.get( "responseStatisticsList" );
            if( responseStatisticsList != null && responseStatisticsList.size() > 0 )
            {
                map = (HashMap)responseStatisticsList.get( 0 );
                map = (HashMap)map.get( "storeResult" );
                if( map != null )
                {
                    String exception = (String)map.get( "exception" );
                    if( exception != null && !msg.contains( exception ) )
                    {
                        msg = msg + "\n" + exception;
                    }
                }
            }
        }
        catch( Throwable t )
        {

        }

        // Falls back to the plain exception message when neither extraction produced text.
        if( StringFunctions.isEmpty( msg ) )
        {
            msg = ex.getMessage();
        }
        PersistenceLogger.LOGGER.debug( ex );
        if( details != null )
        {
            // details is appended without a separator, so callers start it with a line break, as
            // getOrCreateContainer does.
            msg = msg + details;
        }
        return new PersistenceException( msg, ex );
    }

    /**
     * Escape a string for using it to pattern matching in a "like" query.
     *
     * @param value the not escaped string
     * @return the escaped string
     */
    static String escapeLikePattern( String value )
    {
        // The builder is created only on the first special character, so a value without any is
        // returned as the same string.
        StringBuilder builder = null;
        int length = value.length();
        int idx = 0;
        for( int i = 0; i < length; i++ )
        {
            char ch = value.charAt( i );
            switch( ch )
            {
                case '[':
                    // [ - start of a character range
                case '_':
                    // _ - any single character
                case '%':
                    // % - any string of zero or more characters.
                    if( builder == null )
                    {
                        builder = new StringBuilder( length );
                    }
                    // Wraps the character in brackets so it matches literally; for "a_b%" the loop
                    // appends "a[_]" and moves idx to 2, then "b[%]" and moves idx to 4, giving
                    // "a[_]b[%]".
                    builder.append( value, idx, i ).append( '[' ).append( ch ).append( ']' );
                    idx = i + 1;
                default:
            }
        }
        if( builder != null )
        {
            builder.append( value, idx, length );
            return builder.toString();
        }
        return value;
    }

    /**
     * Get the SearchListenerManager
     *
     * @return the manager
     */
    static SearchListenerManager getSearchListenerManager()
    {
        return searchListenerManager;
    }

    @Override
    public PersistenceEntry resolve( String path ) throws NullPointerException, IllegalArgumentException
    {
        // Each call creates a new entry object for the path; nothing is cached here.
        return new AzureCosmosPersistenceEntry( path );
    }

    @Override
    public EventLogPersistence getEventLogPersistence( String name )
    {
        return new AzureCosmosEventLogPersistence( name );
    }

    @Override
    public <T> void registerListener( @Nonnull PersistenceListener<T> listener )
    {
        listeners.addListener( listener );
    }

    @Override
    public <T> void sendEvent( T event )
    {
        // Read into a local because cleanup may null the static field concurrently; while no
        // publish/subscribe is running, events are not sent.
        AzureCosmosPublishSubscribe pubsub = AzureCosmosPersistence.pubsub;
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

    @SuppressWarnings("unchecked")
    @Override
    public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( String name )
    {
        return new AzureCosmosSearchIndexPersistence<>( name );
    }

    @Override
    public ServerLock tryLock( String key )
    {
        // Exclusive locks go straight to AzureCosmosLocks, which holds a local lock and a database
        // entry with the key as id, refreshed every minute so its 300 second time-to-live does not
        // expire.
        return locks.tryLock( key );
    }

    @Override
    public ServerLock tryReadLock( String key )
    {
        // Read and write locks go through the BaseLocks entry point; AzureCosmosLocks stores a
        // read lock as an entry "key:<GUID>" that is refused while "key:write" exists, and a write
        // lock as "key:write" that is refused while any "key:" entry exists, both checked under a
        // "total:key" lock.
        return locks.tryReadWriteLock( key, false );
    }

    @Override
    public ServerLock tryWriteLock( String key )
    {
        return locks.tryReadWriteLock( key, true );
    }

    @Nonnull
    @Override
    public ServerLock getReadLock( @Nonnull String key, long timeout )
    {
        // Unlike the try variants, these take a timeout and are marked never to return null.
        return locks.getReadWriteLock( key, false, timeout );
    }

    @Nonnull
    @Override
    public ServerLock getWriteLock( @Nonnull String key, long timeout )
    {
        return locks.getReadWriteLock( key, true, timeout );
    }
}
