/*
 * Connects the persistence layer to DynamoDB and hands out entries, event logs, search indexes and
 * locks that work on the tables it sets up. The constructor parses a "key=value;..." string into
 * the settings for the region, endpoint, credentials and table prefix. It then builds one regular
 * client and one streams client, creates the tables, and starts the publish/subscribe thread and
 * the node counter. Clients, pubsub, node counter, search listener manager and table prefix are
 * static, so they are shared by every instance. Each new construction first tears down the
 * previous set, and so does the shutdown hook.
 */
package com.inet.persistence.dynamodb;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.id.GUID;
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

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;
import software.amazon.awssdk.services.dynamodb.streams.DynamoDbStreamsClient;
import software.amazon.awssdk.services.dynamodb.streams.DynamoDbStreamsClientBuilder;

/**
 * Implementation of persistence using DynamoDB.
 */
class DynamoDbPersistence implements Persistence {

    /**
     * Shared by all instances and read by the other DynamoDB classes through getClient. It is
     * replaced on each construction and set to null by cleanup.
     */
    private static DynamoDbClient client;

    /**
     * Built from the same region, endpoint and credentials as the regular client; it is used only
     * by the publish/subscribe polling thread.
     */
    private static DynamoDbStreamsClient streamsClient;

    private static DynamoDbPublishSubscribe pubsub;

    private static NodeCounter nodeCounter;

    /**
     * Generated once per class load, so each JVM has one id. It is stamped on every sent event,
     * and the polling thread uses it to skip the events this process wrote itself.
     */
    @Nonnull
    private static String CLIENT_ID = GUID.generateNew().toString();

    /**
     * Per instance, but handed to the pubsub, whose polling thread calls these listeners when
     * events arrive from other nodes.
     */
    private final PersistenceListenerContainer listeners = new PersistenceListenerContainer();

    private final DynamoDbLocks locks = new DynamoDbLocks();

    private static SearchListenerManager searchListenerManager;

    /**
     * Reset to "" at the start of each construction. It must be set before any table is created,
     * because table creation and the pubsub read it through getTablePrefix.
     */
    @Nonnull
    private static String tablePrefix;
    static {
        // Registers cleanup once per class load, so the clients and the polling thread are
        // released at shutdown; 1000001 is the order value given to the ShutdownManager.
        ShutdownManager.add(new ShutdownFinalizer()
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
        });
    }

    /**
     * Stops the node counter, whose shutdown event still goes out through the pubsub, then the pubsub
     * thread, before closing the clients they use. With no client, nothing was set up, so nothing is
     * done.
     */
    private static void cleanup()
    {
        if( client == null )
        {
            return;
        }
        if( nodeCounter != null )
        {
            nodeCounter.onShutdown();
            nodeCounter = null;
        }
        if( pubsub != null )
        {
            pubsub.stop();
            pubsub = null;
        }
        client.close();
        client = null;
        // the streams client of the publish/subscribe goes with it
        if( streamsClient != null )
        {
            streamsClient.close();
        }
    }

    /**
     * Create a new instance of this persistence. This persistence is used if the uri starts with 'dynamodb:'
     *
     * @param uri all params with this format: "[key]=[value];..."
     */
    DynamoDbPersistence( @Nonnull String uri )
    {
        // Both loggers are set to level 4 for the duration of setup; the finally block restores
        // the saved levels even when parsing or table creation throws.
        int logLevel = PersistenceLogger.LOGGER.getLogLevel();
        PersistenceLogger.LOGGER.setLogLevel( 4 );

        Logger dynamoDbLogger = LogManager.getLogger( "DynamoDB" );
        int dynamoDbLogLevel = dynamoDbLogger.getLogLevel();
        dynamoDbLogger.setLogLevel( 4 );
        try
        {
            // Because all clients are static, a second construction closes the first one's clients
            // and stops its thread; the newest instance wins.
            cleanup();

            PersistenceLogger.LOGGER.debug( "Connect to DynamoDB" );
            DynamoDbClientBuilder builder = DynamoDbClient.builder();
            DynamoDbStreamsClientBuilder streamBuilder = DynamoDbStreamsClient.builder();
            tablePrefix = "";
            String accessKeyId = null;
            String secretAccessKey = null;

            // Entries are split at ';' and then at the first '=', so a value may contain '=' but
            // not ';'. Keys are matched case-insensitively, e.g.
            // "Region=eu-west-1;tablePrefix=test-" gives the keys "region" and "tableprefix".
            String[] keyValues = uri.split( ";" );
            for( String keyVal : keyValues )
            {
                int idx = keyVal.indexOf( '=' );
                // Entries without '=' or with an empty key (idx 0) are skipped, and unknown keys
                // fall to the default branch.
                if( idx > 0 )
                {
                    String key = keyVal.substring( 0, idx ).toLowerCase( Locale.ROOT );
                    String val = keyVal.substring( idx + 1 );
                    switch( key )
                    {
                        case "region" :
                            StringBuilder b = new StringBuilder();
                            // Collects every known region id while searching. A match sets b to
                            // null, so a non-null b afterwards means the value was not found and
                            // the list goes into the error message.
                            for( Region region : Region.regions() )
                            {
                                if( region.id().equals( val ) )
                                {
                                    builder.region( region );
                                    streamBuilder.region( region );
                                    b = null;
                                    break;
                                }
                                if( b.length() > 0 )
                                {
                                    b.append( ", " );
                                }
                                b.append( region.id() );
                            }
                            if( b != null )
                            {
                                throw new IllegalArgumentException(
                                    "Invalid 'region' value: " + val
                                        + "\nPossible values for 'region' are: "
                                        + b );
                            }
                            break;
                        case "endpoint" :
                            // URI.create throws IllegalArgumentException for a malformed endpoint;
                            // the override applies to both clients.
                            URI endpoint = URI.create( val );
                            builder.endpointOverride( endpoint );
                            streamBuilder.endpointOverride( endpoint );
                            break;
                        case "accesskeyid" :
                            accessKeyId = val;
                            break;
                        case "secretaccesskey" :
                            secretAccessKey = val;
                            break;
                        case "tableprefix" :
                            tablePrefix = Objects.requireNonNull( val );
                            break;
                        default :
                            // ignore
                            break;
                    }
                }
            }

            // Static credentials are set only when both keys are given; otherwise the SDK's
            // default credential lookup applies to both clients.
            if( accessKeyId != null && secretAccessKey != null )
            {
                AwsBasicCredentials credentials = AwsBasicCredentials.create( accessKeyId, secretAccessKey );
                StaticCredentialsProvider provider = StaticCredentialsProvider.create( credentials );
                builder.credentialsProvider( provider );
                streamBuilder.credentialsProvider( provider );
            }
            client = builder.build();
            streamsClient = streamBuilder.build();
            // The tables are created right after the clients are built, because every creation
            // call needs the client and reads the table prefix parsed above.
            DynamoDbPersistenceEntry.createTable( client );
            DynamoDbEventLogPersistence.createTable( client );
            DynamoDbLocks.createTable( client );
            DynamoDbSearchIndexPersistence.createMainTable( client, this );
            // The pubsub constructor fetches the client and table prefix through the static
            // getters, so it must come after the clients are built; start launches the polling
            // thread tagged with this JVM's id.
            pubsub = new DynamoDbPublishSubscribe( listeners );
            pubsub.start( CLIENT_ID );
            nodeCounter = new NodeCounter( this );
            // Registered as an ordinary listener, so it sees the events that the polling thread
            // delivers from other nodes.
            registerListener( nodeCounter );
            searchListenerManager = new SearchListenerManager( this );
        }
        finally
        {
            PersistenceLogger.LOGGER.setLogLevel( logLevel );
            dynamoDbLogger.setLogLevel( dynamoDbLogLevel );
        }
    }

    /**
     * Returns whatever the most recent construction built; before any construction, or after
     * cleanup, the field holds null.
     */
    static @Nonnull DynamoDbClient getClient()
    {
        return client;
    }

    static @Nonnull DynamoDbStreamsClient getStreamsClient()
    {
        return streamsClient;
    }

    static SearchListenerManager getSearchListenerManager()
    {
        return searchListenerManager;
    }

    /**
     * A prefix to name in table names.
     * 
     * @return the table prefix
     */
    static String getTablePrefix()
    {
        return tablePrefix;
    }

    @Override
    public @Nonnull PersistenceEntry resolve( @Nonnull String path ) throws NullPointerException, IllegalArgumentException
    {
        // Creates a new entry object on each call; the path is passed through unchanged.
        return new DynamoDbPersistenceEntry( path );
    }

    @Override
    public @Nonnull EventLogPersistence getEventLogPersistence( String name )
    {
        return new DynamoDbEventLogPersistence( name );
    }

    @Override
    public <T> void registerListener( @Nonnull PersistenceListener<T> listener )
    {
        listeners.addListener( listener );
    }

    @Override
    public <T> void sendEvent( @Nonnull T event )
    {
        // The static field is read once into a local, so a cleanup that nulls it between the check
        // and the call cannot make send run on null. When no pubsub is running, the event is
        // dropped.
        DynamoDbPublishSubscribe pubsub = DynamoDbPersistence.pubsub;
        if( pubsub != null )
        {
            // Receivers skip events carrying their own id, so this process's own listeners are not
            // called for events it sends.
            pubsub.send( event, CLIENT_ID );
        }
    }

    @Override
    public int getNodeCount()
    {
        // Uses the node counter created by the constructor; cleanup sets that field to null.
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
        return new DynamoDbSearchIndexPersistence<>( name );
    }

    @Override
    @Nullable
    public ServerLock tryLock( @Nonnull String key )
    {
        return locks.tryLock( key );
    }

    @Override
    @Nullable
    public ServerLock tryReadLock( @Nonnull String key )
    {
        // The boolean chooses the lock mode: false asks for a read lock, true for a write lock.
        return locks.tryReadWriteLock( key, false );
    }

    @Override
    @Nullable
    public ServerLock tryWriteLock( @Nonnull String key )
    {
        return locks.tryReadWriteLock( key, true );
    }

    @Override
    @Nonnull
    public ServerLock getReadLock( @Nonnull String key, long timeout )
    {
        // The timeout is passed unchanged to DynamoDbLocks, which decides how long to wait.
        return locks.getReadWriteLock( key, false, timeout );
    }

    @Override
    @Nonnull
    public ServerLock getWriteLock( @Nonnull String key, long timeout )
    {
        return locks.getReadWriteLock( key, true, timeout );
    }
}
