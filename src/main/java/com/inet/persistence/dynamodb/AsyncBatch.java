package com.inet.persistence.dynamodb;

import com.inet.persistence.spi.PersistenceLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.DeleteRequest;
import software.amazon.awssdk.services.dynamodb.model.PutRequest;
import software.amazon.awssdk.services.dynamodb.model.WriteRequest;

/**
 * Helper class to write to a dynamodb table asynchronous and if more than 25 items should be written a batch
 * operation is used for more efficiency
 */
class AsyncBatch
{
  private final WriteRequest.Builder writePutBuilder = WriteRequest.builder();

  private final WriteRequest.Builder writeDeleteBuilder = WriteRequest.builder();

  private final PutRequest.Builder putBuilder = PutRequest.builder();

  private final DeleteRequest.Builder deleteBuilder = DeleteRequest.builder();

  @Nonnull
  private LinkedHashMap<Map<String, AttributeValue>, WriteRequest> writeOperations = newMap();

  private final String tableName;

  private int writeCount;

  /**
   * Held by the one batch write that runs, so the writes apply in the order their operations were
   * added, and a later put of a key is not undone by an earlier delete still running.
   */
  private final Semaphore writing = new Semaphore( 1 );

  private String[] pks;

  @Nonnull
  private static LinkedHashMap<Map<String, AttributeValue>, WriteRequest> newMap()
  {
    // The map is keyed by primary key, so a second put or delete for the same key replaces the
    // first, and one batch never holds two requests for one item. Access order is set to true, so
    // a repeated key moves to the end.
    return new LinkedHashMap<>(25, 0.75f, true);
  }

  /**
   * Create a new AsyncBatch for one table without primary key attributes
   *
   * @param tableName the name of the table
   */
  AsyncBatch( @Nonnull String tableName )
  {
    this( tableName, (String[])null );
  }

  /**
   * Create a new AsyncBatch for one table
   *
   * @param tableName the name of the table
   * @param pks the primary key of the table
   */
  AsyncBatch( @Nonnull String tableName, String... pks )
  {
    this.tableName = tableName;
    this.pks = pks;
  }

  /**
   * Adds an item to the list of items to write. If the size of these elements is 25 a batch write will start
   *
   * @param item one item to write
   */
  void addPutItem( @Nonnull Map<String, AttributeValue> item )
  {
    checkBatch();
    Map<String, AttributeValue> key = new HashMap<>();
    // pks must not be null here. With the one-argument constructor, this loop throws
    // NullPointerException.
    for( int i = 0; i < pks.length; i++ )
    {
      String k = pks[i];
      key.put( k, item.get( k ) );
    }
    // The shared builders are reused for every request. Because of that, add calls must not run
    // concurrently on one instance.
    writeOperations.put( key, writePutBuilder.putRequest( putBuilder.item( item ).build() ).build() );
  }

  /**
   * Add item to delete. If the size of these elements is 25 a batch write for old items will start
   *
   * @param key the key of the item to delete
   */
  void addDeleteItem( @Nonnull final Map<String, AttributeValue> key )
  {
    checkBatch();
    writeOperations.put( key, writeDeleteBuilder.deleteRequest( deleteBuilder.key( key ).build() ).build() );
  }

  private void checkBatch()
  {
    // Twenty-five matches the size limit of one BatchWriteItem call. Checking before the add keeps
    // the map at 25 entries or fewer.
    if( writeOperations.size() == 25 )
    {
      Collection<WriteRequest> operations = writeOperations.values();
      // A new map is created before the task starts, so the background write owns the old values
      // view, and later adds cannot change it. This map uses insertion order, unlike newMap.
      writeOperations = new LinkedHashMap<>( 25 );
      // writeCount is changed only under the monitor of this object. flushAndWait waits on that
      // same monitor.
      synchronized( this )
      {
        writeCount++;
      }
      // taken here, in the order of the batches, and given back by the background write
      writing.acquireUninterruptibly();
      ForkJoinPool.commonPool().execute( () -> {
        try
        {
          writeBatch( operations );
        }
        catch( Throwable th )
        {
          // the failure is logged, and flushAndWait does not wait for this batch forever
          PersistenceLogger.LOGGER.error( th );
        }
        writing.release();
        synchronized( this )
        {
          writeCount--;
          notifyAll();
        }
      } );
    }
  }

  /**
   * Use dynamodb write batch to add the items to table
   */
  private void writeBatch( @Nonnull Collection<WriteRequest> operations )
  {
    Map<String, ? extends Collection<WriteRequest>> items = Collections.singletonMap( tableName, operations );
    // Unprocessed items from the response are sent again until none remain. There is no delay and
    // no retry limit between calls.
    do
    {
      BatchWriteItemRequest write = BatchWriteItemRequest.builder().requestItems( items ).build();
      BatchWriteItemResponse response = DynamoDbPersistence.getClient().batchWriteItem( write );
      items = response.unprocessedItems();
    }
    while( !items.isEmpty() );
  }

  /**
   * If there are items to write these are added to the table
   */
  void flush()
  {
    // This write runs on the calling thread, so it finishes before flush returns. It waits for the
    // batch still running in the background, which holds earlier operations.
    if( !writeOperations.isEmpty() )
    {
      Collection<WriteRequest> operations = writeOperations.values();
      writeOperations = newMap();
      writing.acquireUninterruptibly();
      try
      {
        writeBatch( operations );
      }
      finally
      {
        writing.release();
      }
    }
  }

  /**
   * Same as flush but waits for all async writes to finish.
   */
  void flushAndWait()
  {
    flush();
    synchronized( this )
    {
      while( writeCount != 0 )
      {
        try
        {
          wait();
        }
        catch( InterruptedException e )
        {
          // An interrupt ends the wait early, so some background writes may still be running when
          // the method returns; the interrupt flag stays set for the caller.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
  }
}
