/*
 * Sends events between nodes through a DynamoDB table whose stream is read back by each node. send
 * writes one item per event holding the event's class name, its JSON form, the sender id and an
 * expiry 60 seconds ahead. A daemon thread started by start lists the stream's open shards and
 * polls them in turn, passing items written by other clients to onMessage. onMessage decodes each
 * item for the listeners registered under that class name. The constructor must run after
 * DynamoDbPersistence has built its client, and stop only sets a flag that the thread checks
 * between steps.
 */
package com.inet.persistence.dynamodb;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogID;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.events.PersistenceListenerContainer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeStreamRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeStreamResponse;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.GetRecordsRequest;
import software.amazon.awssdk.services.dynamodb.model.GetRecordsResponse;
import software.amazon.awssdk.services.dynamodb.model.GetShardIteratorRequest;
import software.amazon.awssdk.services.dynamodb.model.GetShardIteratorResponse;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.Record;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.Shard;
import software.amazon.awssdk.services.dynamodb.model.ShardIteratorType;
import software.amazon.awssdk.services.dynamodb.model.StreamDescription;
import software.amazon.awssdk.services.dynamodb.model.StreamSpecification;
import software.amazon.awssdk.services.dynamodb.model.StreamViewType;
import software.amazon.awssdk.services.dynamodb.model.TimeToLiveSpecification;
import software.amazon.awssdk.services.dynamodb.model.UpdateTimeToLiveRequest;
import software.amazon.awssdk.services.dynamodb.streams.DynamoDbStreamsClient;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

/**
 * Use a stream for pubsub
 */
class DynamoDbPublishSubscribe
{

    /**
     * Combined with the table prefix when the table is created, e.g. prefix "test-" gives
     * "test-inet-events".
     */
    private static final String TABLE_NAME = "inet-events";

    private static final String ID = "id";

    private static final String TTL = "ttl";

    private static final String CLIENT = "client";

    private static final String TYPE = "type";

    private static final String MESSAGE = "message";

    /**
     * The same container that DynamoDbPersistence registers listeners into; onMessage looks up
     * entries by event class name.
     */
    private final PersistenceListenerContainer listeners;

    /**
     * ARN of the table's latest stream, read once at the end of createTable and used by the
     * polling thread for every stream request.
     */
    private String streamArn;

    /**
     * Set from another thread; volatile, so the polling thread sees it at its next check.
     */
    private volatile boolean stopped;

    /**
     * Also used as the name of the polling thread.
     */
    @Nonnull
    private String tableName;

    DynamoDbPublishSubscribe( PersistenceListenerContainer listeners )
    {
        this.listeners = listeners;
        // Reads the static client and table prefix, so DynamoDbPersistence must have set both
        // before this object is made.
        createTable( DynamoDbPersistence.getClient() );
    }

    /**
     * Creates the table with a string hash key "id", an enabled stream and pay-per-request
     * billing, waits until it exists and turns on expiry by the "ttl" attribute. If the table
     * already exists, ResourceInUseException skips both the wait and the TTL setting.
     */
    private void createTable( DynamoDbClient client )
    {
        try
        {
            tableName = DynamoDbPersistence.getTablePrefix() + TABLE_NAME;
            AttributeDefinition attrs[] = new AttributeDefinition[]{ //
                AttributeDefinition.builder().attributeName( ID ).attributeType( ScalarAttributeType.S ).build() };

            KeySchemaElement id = KeySchemaElement.builder().attributeName( ID ).keyType( KeyType.HASH ).build();
            // NEW_IMAGE makes each stream record carry the item as written, which the polling loop
            // reads through newImage.
            StreamSpecification stream = StreamSpecification.builder()//
                .streamEnabled( true )//
                .streamViewType( StreamViewType.NEW_IMAGE )//
                .build();

            CreateTableRequest tableRequest = CreateTableRequest.builder()//
                .attributeDefinitions( attrs )//
                .keySchema( id )//
                .streamSpecification( stream )//
                .billingMode( BillingMode.PAY_PER_REQUEST )//
                .tableName( tableName )//
                .build();

            client.createTable( tableRequest );
            DynamoDbWaiter dbWaiter = client.waiter();
            // The TTL update and the stream lookup below run only once the new table is reported
            // as existing.
            dbWaiter.waitUntilTableExists( DescribeTableRequest.builder().tableName( tableName ).build() );

            TimeToLiveSpecification timeSpec = TimeToLiveSpecification.builder()//
                .enabled( true )//
                .attributeName( TTL )//
                .build();
            UpdateTimeToLiveRequest timeToLiveRequest = UpdateTimeToLiveRequest.builder()//
                .tableName( tableName )//
                .timeToLiveSpecification( timeSpec )//
                .build();
            client.updateTimeToLive( timeToLiveRequest );

            PersistenceLogger.LOGGER.debug( "Table '" + tableName + "' created" );
        }
        catch( ResourceInUseException ex )
        {
            PersistenceLogger.LOGGER.debug( "Table '" + tableName + "' already exists" );
        }

        // Runs on both paths, new table or existing one, so streamArn is always read from the
        // table as it now stands.
        DescribeTableResponse describeTable =
            client.describeTable( DescribeTableRequest.builder().tableName( tableName ).build() );
        streamArn = describeTable.table().latestStreamArn();
    }

    void start( @Nonnull String clientID )
    {
        // The thread runs until stop is set or a throwable escapes. Each outer pass lists the
        // shards and queues iterators for the open ones, then the inner loop reads the queued
        // iterators in turn until none are left.
        Thread thread = new Thread( () -> {
            try
            {
                LogID.setID( "pubsub" );
                DynamoDbStreamsClient streamsClient = DynamoDbPersistence.getStreamsClient();
                ArrayDeque<String> shardIterators = new ArrayDeque<String>();
                // The shards open at the start are read from now on; shards found later, as the
                // children of a closed or split shard, from their first record, so no event written
                // to them before they are found is lost.
                ShardIteratorType iteratorType = ShardIteratorType.LATEST;
                // do the main loop
                do
                {
                    // Null on the first request, so describeStream starts at the first shard; each
                    // response's last evaluated id pages on to the next set, and null ends the
                    // listing.
                    String lastEvaluatedShardId = null;

                    do
                    {
                        DescribeStreamRequest streamRequest = DescribeStreamRequest.builder()//
                            .streamArn( streamArn )//
                            .exclusiveStartShardId( lastEvaluatedShardId )//
                            .build();
                        // Get list of shardIds
                        DescribeStreamResponse describeStreamResponse = streamsClient.describeStream( streamRequest );
                        StreamDescription description = describeStreamResponse.streamDescription();
                        // Add all open shardIds
                        for( Shard shard : description.shards() )
                        {
                            // Closed shards have an ending sequence number and are skipped, so
                            // older events are never replayed.
                            if( shard.sequenceNumberRange().endingSequenceNumber() != null )
                            {
                                // shard was valid for updates but is expired. We only look at new updates in the
                                // current process.
                                continue;
                            }
                            GetShardIteratorRequest request = GetShardIteratorRequest.builder()//
                                .streamArn( streamArn )//
                                .shardId( shard.shardId() )//
                                .shardIteratorType( iteratorType )//
                                .build();

                            GetShardIteratorResponse itResponse = streamsClient.getShardIterator( request );
                            shardIterators.add( itResponse.shardIterator() );
                        }
                        lastEvaluatedShardId = description.lastEvaluatedShardId();
                    }
                    while( !stopped && lastEvaluatedShardId != null );
                    iteratorType = ShardIteratorType.TRIM_HORIZON;

                    // Process all shardIterators in a round robin style.
                    while( !stopped && !shardIterators.isEmpty() )
                    {
                        // Taking from the head and adding the next iterator at the tail reads the
                        // shards in round robin order.
                        String shardIterator = shardIterators.pop();
                        GetRecordsRequest recordsRequest = GetRecordsRequest.builder()//
                            .shardIterator( shardIterator )//
                            .build();
                        GetRecordsResponse recordsResponse = streamsClient.getRecords( recordsRequest );
                        List<Record> records = recordsResponse.records();
                        for( Record record : records )
                        {
                            switch( record.eventName() )
                            {
                                case INSERT :
                                case MODIFY :
                                {
                                    Map<String, AttributeValue> item = record.dynamodb().newImage();
                                    String client = DynamoDbUtils.getS( item, CLIENT );
                                    // Events stamped with this process's own id are skipped, so
                                    // only events from other clients reach onMessage.
                                    if( !Objects.equals( client, clientID ) )
                                    {
                                        onMessage( item );
                                    }
                                }
                                    break;
                                case REMOVE :
                                default :
                                    break;
                            }
                        }
                        // A null next iterator means the shard is closed and fully read, so it
                        // leaves the queue; an empty queue sends control back to the outer loop to
                        // look for new shards.
                        shardIterator = recordsResponse.nextShardIterator();
                        if( shardIterator != null )
                        {
                            shardIterators.add( shardIterator );
                        }
                        if( shardIterators.isEmpty() )
                        {
                            // no inner loop but call the outer loop for the describeStream request
                            break;
                        }
                        // each mainLoop run should use a 1-second rate
                        int delay = Math.max( 1, 1000 / shardIterators.size() );
                        Thread.sleep( delay );
                    }
                }
                while( !stopped );
            }
            catch( Throwable th )
            {
                // Any throwable ends the thread. It is logged only when no stop was requested,
                // since cleanup closes the clients right after calling stop, and a call in
                // progress may then fail.
                if( !stopped )
                {
                    PersistenceLogger.LOGGER.error( th );
                }
            }
        }, tableName );
        thread.setDaemon( true );
        thread.start();
    }

    void stop()
    {
        // The thread is not interrupted. It leaves at its next check of the flag, after any
        // current sleep or stream call returns.
        stopped = true;
    }

    /**
     * Items without a type or message, or with a type no listener is registered for, are ignored.
     * The JSON is decoded into the type stored with the listeners and passed to each of them. Any
     * throwable is logged here, so one bad item does not end the polling thread.
     */
    private void onMessage( Map<String, AttributeValue> item )
    {
        try
        {
            String type = DynamoDbUtils.getS( item, TYPE );
            if( type == null )
            {
                return; // wrong event
            }
            PersistenceListenerContainer.ListenerDescription desc = listeners.get( type );
            if( desc == null )
            {
                return; // no listener for it
            }
            String message = DynamoDbUtils.getS( item, MESSAGE );
            if( message == null )
            {
                return; // wrong event
            }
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

    <T> void send( T event, String clientID )
    {
        // The runtime class name becomes the type that receivers match in their listener
        // container, so both sides must register under the same class.
        String type = event.getClass().getName();
        String message = new Json().toJson( event );

        HashMap<String, AttributeValue> item = new HashMap<>();
        // A fresh GUID per call makes every send a new item, which the stream reports as an
        // INSERT.
        item.put( ID, AttributeValue.fromS( GUID.generateNew().toString() ) );
        item.put( CLIENT, AttributeValue.fromS( clientID ) );
        item.put( TYPE, AttributeValue.fromS( type ) );
        item.put( MESSAGE, AttributeValue.fromS( message ) );
        // The expiry is in epoch seconds, 60 seconds ahead, e.g. 5,000,123 ms gives 5000 + 60 =
        // 5060; the table's TTL setting later removes the item.
        item.put( TTL, AttributeValue.fromN( String.valueOf( System.currentTimeMillis() / 1000 + 60 ) ) );
        DynamoDbUtils.putItem( tableName, item );
    }

}
