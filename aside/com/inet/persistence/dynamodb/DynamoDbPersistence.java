/*
 * Connects to DynamoDB using a semicolon-separated option string. It builds a regular client and a
 * streams client that share region, endpoint and credentials, and creates the tables needed for
 * entries, event logs, locks and the search index. It then starts publish/subscribe messaging and
 * a node counter. The clients, pub/sub, node counter, listener manager and table prefix are
 * static, so every instance shares one connection; each construction first tears down the previous
 * one, and a shutdown finalizer tears it down at exit. Entries, event logs and search indexes are
 * new objects on each call and reach the client through the static getters.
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
 * {@link Persistence} implementation backed by Amazon DynamoDB.
 */
class DynamoDbPersistence implements Persistence
{

    /**
     * Shared by all instances and read by other classes through getClient; null before the first
     * construction and again after cleanup.
     */
    private static DynamoDbClient client;

    private static DynamoDbStreamsClient streamsClient;

    private static DynamoDbPublishSubscribe pubsub;

    private static NodeCounter nodeCounter;

    /**
     * Random id generated once per class load and passed to the pub/sub on start and on every
     * send.
     */
    @Nonnull
    private static String CLIENT_ID = GUID.generateNew().toString();

    /**
     * Handed to the pub/sub at construction, so events it receives reach every listener registered
     * here, the node counter included.
     */
    private final PersistenceListenerContainer listeners = new PersistenceListenerContainer();

    private final DynamoDbLocks locks = new DynamoDbLocks();

    private static SearchListenerManager searchListenerManager;

    /**
     * Reset to the empty string by each construction and replaced only when the option string has
     * a TablePrefix entry.
     */
    @Nonnull
    private static String tablePrefix;

    static
    {
        // Registered once when the class loads, so cleanup runs at shutdown even if no persistence
        // was ever built; cleanup then returns at once because no client exists.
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
     * Returns early when no client exists; the node counter sends its shutdown event through the
     * pub/sub, then the pub/sub stops, before the clients are closed, because they use them.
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
     * Creates a DynamoDbPersistence Implementation.
     *
     * @param uri containing credentials, table prefix, region and endpoint as semicolon(;) separated list of
     *            "[name]=[value]" pairs. Valid options are "AccessKeyId", "SecretAccessKey", "TablePrefix", "Region"
     *            and "Endpoint"
     */
    DynamoDbPersistence( @Nonnull String uri )
    {
        // Both loggers are switched to level 4 only while connecting; the finally block restores
        // the saved levels even if parsing or table creation throws.
        int logLevel = PersistenceLogger.LOGGER.getLogLevel();
        PersistenceLogger.LOGGER.setLogLevel( 4 );

        Logger dynamoDbLogger = LogManager.getLogger( "DynamoDB" );
        int dynamoDbLogLevel = dynamoDbLogger.getLogLevel();
        dynamoDbLogger.setLogLevel( 4 );

        try
        {
            // Closes a connection left by an earlier construction, so a new instance replaces the
            // shared clients and pub/sub instead of running beside them.
            cleanup();

            PersistenceLogger.LOGGER.debug( "Connect to DynamoDB" );
            DynamoDbClientBuilder builder = DynamoDbClient.builder();
            DynamoDbStreamsClientBuilder streamBuilder = DynamoDbStreamsClient.builder();
            tablePrefix = "";
            String accessKeyId = null;
            String secretAccessKey = null;
            // Parses the options. For example, "Region=eu-west-1;TablePrefix=t_" sets the region
            // on both builders and makes the prefix "t_". Keys are matched case-insensitively and
            // unknown keys are ignored. Only the first '=' splits a pair, so a value may contain
            // '='. Parts with no '=' or a leading '=' (idx 0) are skipped.
            String[] keyValues = uri.split( ";" );
            for( String keyVal : keyValues )
            {
                int idx = keyVal.indexOf( '=' );
                if( idx > 0 )
                {
                    String key = keyVal.substring( 0, idx ).toLowerCase( Locale.ROOT );
                    String val = keyVal.substring( idx + 1 );
                    keySwitch: switch( key )
                    {
                        case "accesskeyid":
                            accessKeyId = val;
                            break;
                        case "secretaccesskey":
                            secretAccessKey = val;
                            break;
                        case "tableprefix":
                            DynamoDbPersistence.tablePrefix = Objects.requireNonNull( val );
                            break;
                        case "region":
                            StringBuilder b = new StringBuilder();
                            // Scans the known region ids for an exact match; on a miss the loop
                            // has gathered every id for the exception text.
                            for( Region region : Region.regions() )
                            {
                                if( region.id().equals( val ) )
                                {
                                    builder.region( region );
                                    streamBuilder.region( region );
                                    // The labeled break leaves the whole switch, not just the
                                    // loop; a plain break would fall through to the throw.
                                    break keySwitch;
                                }
                                if( b.length() > 0 )
                                {
                                    b.append( ", " );
                                }
                                b.append( region.id() );
                            }
                            throw new IllegalArgumentException( "Invalif 'region' value: " + val
                                    + "\nPossible values for 'region' are: " + b );
                        case "endpoint":
                            // URI.create throws IllegalArgumentException on a malformed endpoint,
                            // which aborts the construction.
                            URI endpoint = URI.create( val );
                            builder.endpointOverride( endpoint );
                            streamBuilder.endpointOverride( endpoint );
                            break;
                    }
                }
            }
            // Static credentials are set only when both the key id and the secret are given;
            // otherwise the builders keep the AWS SDK's default credential lookup.
            if( accessKeyId != null && secretAccessKey != null )
            {
                AwsBasicCredentials credentials = AwsBasicCredentials.create( accessKeyId, secretAccessKey );
                StaticCredentialsProvider provider = StaticCredentialsProvider.create( credentials );
                builder.credentialsProvider( provider );
                streamBuilder.credentialsProvider( provider );
            }

            // The clients must exist before the tables are created, since each createTable call
            // receives the client.
            client = builder.build();
            streamsClient = streamBuilder.build();
            DynamoDbPersistenceEntry.createTable( client );
            DynamoDbEventLogPersistence.createTable( client );
            DynamoDbLocks.createTable( client );
            DynamoDbSearchIndexPersistence.createMainTable( client, this );

            // Messaging starts only after the tables exist; the node counter is registered as a
            // listener so it receives events through the pub/sub.
            pubsub = new DynamoDbPublishSubscribe( listeners );
            pubsub.start( CLIENT_ID );
            nodeCounter = new NodeCounter( this );
            registerListener( nodeCounter );

            searchListenerManager = new SearchListenerManager( this );
        }
        finally
        {
            PersistenceLogger.LOGGER.setLogLevel( logLevel );
            dynamoDbLogger.setLogLevel( dynamoDbLogLevel );
        }
    }

    @Nonnull
    static DynamoDbClient getClient()
    {
        return client;
    }

    @Nonnull
    static DynamoDbStreamsClient getStreamsClient()
    {
        return streamsClient;
    }

    static SearchListenerManager getSearchListenerManager()
    {
        return searchListenerManager;
    }

    static String getTablePrefix()
    {
        return tablePrefix;
    }

    @Override
    @Nonnull
    public PersistenceEntry resolve( String path ) throws NullPointerException, IllegalArgumentException
    {
        return new DynamoDbPersistenceEntry( path );
    }

    @Override
    @Nonnull
    public EventLogPersistence getEventLogPersistence( String name )
    {
        return new DynamoDbEventLogPersistence( name );
    }

    @Override
    public <T> void registerListener( @Nonnull PersistenceListener<T> listener )
    {
        this.listeners.addListener( listener );
    }

    @Override
    public <T> void sendEvent( @Nonnull T event )
    {
        // Reads the static field once into a local, so a concurrent cleanup that nulls it between
        // the check and the send cannot cause a NullPointerException; without a pub/sub the event
        // is dropped.
        var pubsub = DynamoDbPersistence.pubsub;
        if( pubsub != null )
        {
            pubsub.send( event, CLIENT_ID );
        }
    }

    @Override
    public int getNodeCount()
    {
        // Answered by the node counter created at construction.
        return nodeCounter.getNodeCount();
    }

    @Override
    public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( String name )
    {
        return new DynamoDbSearchIndexPersistence<>( name );
    }
    
    /*
     ***************************************************************************************************************
     * Locks
     ***************************************************************************************************************
     */

    @Override
    @Nullable
    public ServerLock tryLock( @Nonnull String key )
    {
        // Null when the lock cannot be taken right away.
        return locks.tryLock( key );
    }

    @Override
    @Nullable
    public ServerLock tryReadLock( @Nonnull String key )
    {
        // The boolean picks the mode: false asks for a shared read lock, true for an exclusive
        // write lock.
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
        // Unlike the try variants, this waits up to the timeout and returns a non-null lock.
        return locks.getReadWriteLock( key, false, timeout );
    }

    @Override
    @Nonnull
    public ServerLock getWriteLock( @Nonnull String key, long timeout )
    {
        return locks.getReadWriteLock( key, true, timeout );
    }
}
