/*
 * Distributes events between clients through a Cosmos container named "inet-events" whose
 * documents expire after 60 seconds and are not indexed. start opens or creates that container and
 * launches a daemon thread that polls its change feed once a second. The thread skips documents
 * written with the caller's own client ID and hands the rest to onMessage, which turns the JSON
 * message back into an object of the named class and passes it to each listener registered for
 * that class. send writes one document per event and relies on start having set the container
 * first. stop only sets a flag that the thread checks before its next poll.
 */
package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosChangeFeedRequestOptions;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.ExcludedPath;
import com.azure.cosmos.models.FeedRange;
import com.azure.cosmos.models.IndexingPolicy;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogID;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.events.PersistenceListenerContainer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Uses a cosmos DB collection with a short timeout (60 sec) to post all events.
 */
class AzureCosmosPublishSubscribe {

    /**
     * Serves both as the container id and as the name of the polling thread.
     */
    private static final String CHANNEL = "inet-events";

    private final PersistenceListenerContainer listeners;

    private CosmosContainer collection;

    /**
     * Volatile so that the polling thread sees a stop() made from another thread without further
     * synchronization.
     */
    private volatile boolean stopped;

    /**
     * @param listeners container with all listeners
     */
    AzureCosmosPublishSubscribe( PersistenceListenerContainer listeners )
    {
        this.listeners = listeners;
    }

    /**
     * Start pubSub
     *
     * @param clientID an unique client ID, use to filter the events from your out events.
     */
    void start( @Nonnull String clientID )
    {
        // The partition key is the "type" field, which send fills with the event's class name, so
        // events are partitioned by event class.
        CosmosContainerProperties props = new CosmosContainerProperties( CHANNEL, "/type" );
        // Documents are removed by Cosmos 60 seconds after they are written, so the container only
        // ever holds recent events.
        props.setDefaultTimeToLiveInSeconds( 60 );
        IndexingPolicy indexing = new IndexingPolicy();
        // Indexing is turned off for every path because the container is only read through its
        // change feed, never queried.
        indexing.setExcludedPaths( Arrays.asList( new ExcludedPath( "/*" ) ) );
        props.setIndexingPolicy( indexing );

        collection = AzureCosmosPersistence.getOrCreateContainer( props );

        Thread thread = new Thread( () -> {
            LogID.setID( "pubsub" );
            // One-element array so that the thread lambda and the page callback can both update
            // the token; null means no page has been read yet.
            String[] startContinuation = new String[1];
            try
            {
                while( !stopped )
                {
                    CosmosChangeFeedRequestOptions options;

                    if( startContinuation[0] == null )
                    {
                        // The first poll starts at the current time, so events written before
                        // start() are not delivered.
                        options = CosmosChangeFeedRequestOptions.createForProcessingFromNow( FeedRange.forFullRange() );
                    }
                    else
                    {
                        options = CosmosChangeFeedRequestOptions.createForProcessingFromContinuation( startContinuation[0] );
                    }

                    try
                    {
                        // The callback stores each page's continuation token, so the next loop
                        // iteration resumes right after the last page read.
                        Iterator<EventPOJO> iter =
                            collection.queryChangeFeed( options, EventPOJO.class )
                                .handle( t -> startContinuation[0] = t.getContinuationToken() ).iterator();

                        while( iter.hasNext() )
                        {
                            EventPOJO event = iter.next();
                            // Events from this client are dropped; a document without a client
                            // field is delivered, because a null client differs from the non-null
                            // clientID.
                            if( !Objects.equals( event.client, clientID ) )
                            {
                                onMessage( event );
                            }
                        }
                    }
                    catch( CosmosException ex )
                    {
                        // A failed read is logged and read again from the last continuation at the
                        // next poll, so the thread keeps running.
                        if( !stopped )
                        {
                            PersistenceLogger.LOGGER.error( ex );
                        }
                    }
                    // Sets the one-second poll interval; an interrupt during the sleep ends the
                    // loop through the outer catch.
                    Thread.sleep( 1000 );
                }
            }
            catch( Throwable th )
            {
                // Errors raised after stop() are not logged.
                if( !stopped )
                {
                    PersistenceLogger.LOGGER.error( th );
                }
            }
        }, CHANNEL);
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Stop pubSub
     */
    void stop()
    {
        stopped = true;
    }

    /**
     * a general event is received via pubSub; a message that can't be read or a failing listener is
     * logged, so the polling thread keeps running
     */
    private void onMessage( EventPOJO evt )
    {
        // Documents without a type or a message are ignored without any log entry.
        String type = evt.type;
        if( type == null )
        {
            return;
        }

        // Listeners are looked up by the fully qualified class name that send stores; events of a
        // class with no registered listeners are dropped.
        PersistenceListenerContainer.ListenerDescription desc = listeners.get( type );
        if( desc != null )
        {
            String message = evt.message;
            if( message == null )
            {
                return;
            }
            try
            {
                // The message is parsed into the class given by the listener description, then the
                // same instance is passed to every listener in it.
                Object event = new Json().fromJson( message, desc.getType() );
                for( PersistenceListener listener : desc )
                {
                    listener.eventReceived( event );
                }
            }
            catch( Throwable th )
            {
                PersistenceLogger.LOGGER.error( th );
            }
        }
    }

    /**
     * Send an event
     *
     * @param <T> the event class
     * @param event the event
     * @param clientID id of sender
     */
    <T> void send( T event, String clientID )
    {
        EventPOJO evt = new EventPOJO();
        evt.client = clientID;
        // The class name is the key onMessage uses to find listeners, and it is also the partition
        // key value.
        evt.type = event.getClass().getName();
        evt.message = new Json().toJson( event );
        collection.createItem( evt );
    }

    @JsonData
    private static class EventPOJO
    {
        /**
         * Each document gets a new GUID as its id, so two sends never write to the same item.
         */
        public String id = GUID.generateNew().toString();

        public String client;

        public String type;

        public String message;
    }
}
