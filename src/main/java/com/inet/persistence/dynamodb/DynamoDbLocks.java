/*
 * Holds distributed locks as DynamoDB items keyed by lock key and lock value, with lockdate as an
 * expiry in epoch seconds that the table also uses as its time-to-live. A write lock uses the
 * value "write", each read lock uses a new GUID, and tryLock uses a single space. A new entry is
 * written with a conditional put, then rewritten every minute by a timer while it is held; unlock
 * deletes it. The locks map shares one database entry among users of the same local
 * CountedReadWriteLock and is guarded by synchronizing on the map. createTable must run first,
 * since it sets the prefixed table name.
 */
package com.inet.persistence.dynamodb;

import com.inet.id.GUID;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.util.BaseLocks;
import com.inet.thread.CountedReadWriteLock;
import com.inet.thread.ServerLock;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.HashMap;

import javax.annotation.Nonnull;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import software.amazon.awssdk.services.dynamodb.model.Select;
import software.amazon.awssdk.services.dynamodb.model.TimeToLiveSpecification;
import software.amazon.awssdk.services.dynamodb.model.UpdateTimeToLiveRequest;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

/**
 * Dynamodb implementation for distributed locks
 */
class DynamoDbLocks extends BaseLocks
{
  private static final String TABLE_NAME = "locks";

  @Nonnull
  private static String tableName = TABLE_NAME;

  private static final String LOCKKEY = "lockkey";

  private static final String LOCKVAL = "lockval";

  private static final String DATE = "lockdate";

  /**
   * The value is added to epoch seconds as the lock expiry: five minutes, 300 seconds.
   */
  private static final int MINUTES_5 = 300;

  /**
   * Maps each local lock to the database entry held for it, so a local lock that is already held
   * reuses its entry rather than writing a second one.
   */
  private HashMap<CountedReadWriteLock, DatabaseTimerLock> locks = new HashMap<>();

  /**
   * As with the events table, an existing table skips the waiter and the time-to-live setup, and
   * only a debug message is logged.
   */
  static void createTable( @Nonnull DynamoDbClient client )
  {
    try
    {
      tableName = DynamoDbPersistence.getTablePrefix() + TABLE_NAME;
      AttributeDefinition[] attrs = new AttributeDefinition[]{
                                                               AttributeDefinition.builder().attributeName( LOCKKEY ).attributeType( ScalarAttributeType.S ).build(),
                                                               AttributeDefinition.builder().attributeName( LOCKVAL ).attributeType( ScalarAttributeType.S ).build() };

      KeySchemaElement key = KeySchemaElement.builder().attributeName( LOCKKEY ).keyType( KeyType.HASH ).build();
      KeySchemaElement lock = KeySchemaElement.builder().attributeName( LOCKVAL ).keyType( KeyType.RANGE ).build();

      CreateTableRequest tableRequest = CreateTableRequest.builder().attributeDefinitions( attrs ) //
                                                          .keySchema( key, lock )//
                                                          .billingMode( BillingMode.PAY_PER_REQUEST ) //
                                                          .tableName( tableName )//
                                                          .build();

      client.createTable( tableRequest );

      DynamoDbWaiter dbWaiter = client.waiter();
      dbWaiter.waitUntilTableExists( DescribeTableRequest.builder().tableName( tableName ).build() );

      // DynamoDB removes expired items only some time later, so the lock code also compares
      // lockdate with the current time itself.
      TimeToLiveSpecification timeSpec = TimeToLiveSpecification.builder().enabled( true ).attributeName( DATE ).build();
      UpdateTimeToLiveRequest timeToLiveRequest = UpdateTimeToLiveRequest.builder().tableName( tableName ).timeToLiveSpecification( timeSpec ).build();
      client.updateTimeToLive( timeToLiveRequest );
      PersistenceLogger.LOGGER.debug( "Table '" + tableName + "' created" );
    }
    catch( ResourceInUseException ex )
    {
      PersistenceLogger.LOGGER.debug( "Table '" + tableName + "' already exists" );
    }
  }

  /**
   * Try to get a server lock for the given key. If another server has a active lock for this key the
   * method return null.
   *
   * @param key the key of the lock
   * @return the lock or null
   */
  ServerLock tryLock( @Nonnull String key )
  {
    // The database entry is tried only after the local lock of the key is held; when it is
    // refused, the local lock is released again.
    CountedReadWriteLock readWriteLock = CountedReadWriteLock.tryReadWriteLockInstance( key, true );
    if( readWriteLock != null )
    {
      DatabaseTimerLock databaseLock;
      synchronized( locks )
      {
        // The entry is written with a conditional put, so it is refused while another live entry
        // has the same key and value.
        databaseLock = tryGetDatabaseTimerLock( key, " ", readWriteLock );
      }
      if( databaseLock != null )
      {
        // The database entry is removed only when the local unlock returns true.
        return () -> {
          if( readWriteLock.unlock( true ) )
          {
            databaseLock.unlock();
          }
        };
      }
      readWriteLock.unlock( true );
    }
    return null;
  }

  /**
   * Get a server lock or read lock for the given key.
   *
   * @param key the key of the lock
   * @param readWriteLock the local lock of the key, released again if the server lock is not granted
   * @param writeLock true to get a write lock else a read lock is acquired
   * @return the lock for the given key
   */
  @Override
  protected ServerLock tryReadWriteLock( @Nonnull String key, @Nonnull CountedReadWriteLock readWriteLock, boolean writeLock )
  {
    DatabaseTimerLock databaseLock;
    // The map stays locked across the database calls, so one thread at a time checks for entries
    // and creates them.
    synchronized( locks )
    {
      // An entry already held for this local lock is reused without checking the database.
      databaseLock = locks.get( readWriteLock );
      if( databaseLock == null )
      {
        // The "total:" lock makes the count below and the entry written after it one step across
        // servers, so two servers cannot both see a count of zero and then take conflicting locks.
        try (ServerLock totalLock = repeatTryLock( "total:" + key ))
        {
          if( totalLock == null )
          {
            readWriteLock.unlock( writeLock );
            return null;
          }
          HashMap<String, AttributeValue> queryParams = new HashMap<>();
          queryParams.put( ":key", AttributeValue.fromS( key ) );
          final String filter;
          final String lockval;
          // A write lock is refused while any live entry of the key exists, whether read or write.
          if( writeLock )
          {
            filter = LOCKKEY + "=:key";
            lockval = "write";
          }
          else
          {
            // A read lock is refused only while a live write entry exists; other read entries do
            // not block it.
            queryParams.put( ":lock", AttributeValue.fromS( "write" ) );
            filter = LOCKKEY + "=:key AND " + LOCKVAL + "=:lock";
            lockval = GUID.generateNew().toString();
          }
          // Current epoch seconds; an entry counts as live only while its lockdate is greater than
          // this.
          queryParams.put( ":ttl", AttributeValue.fromN( String.valueOf( System.currentTimeMillis() / 1000 ) ) );
          final String finalFilter = filter + " AND " + DATE + ">:ttl";
          ScanRequest request = ScanRequest.builder().tableName( tableName )//
                                           .filterExpression( finalFilter )//
                                           .expressionAttributeValues( queryParams )//
                                           .select( Select.COUNT )//
                                           .build();

          // The count of every page: a scan page ends after 1 MB of items, and a live entry of the
          // key may lie on a later one.
          int count = DynamoDbPersistence.getClient().scanPaginator( request ).stream().mapToInt( ScanResponse::count ).sum();
          // No live entry blocks the lock, so the conditional put can still be refused only by an
          // entry written in the meantime.
          if( count == 0 )
          {
            databaseLock = tryGetDatabaseTimerLock( key, lockval, readWriteLock );
          }
        }
      }
    }
    if( databaseLock != null )
    {
      DatabaseTimerLock dbLock = databaseLock;
      return () -> {
        if( readWriteLock.unlock( writeLock ) )
        {
          dbLock.unlock();
        }
      };
    }
    readWriteLock.unlock( writeLock );
    return null;
  }

  /**
   * Up to 100 tries with a 1 ms sleep between them, so it waits at least about 100 ms before it
   * returns null.
   */
  private ServerLock repeatTryLock( @Nonnull String key )
  {
    for( int i = 0; i < 100; i++ )
    {
      ServerLock totalLock = tryLock( key );
      if( totalLock != null )
      {
        return totalLock;
      }
      try
      {
        Thread.sleep( 1 );
      }
      catch( InterruptedException e )
      {
        // gives up and keeps the interrupt flag for the caller
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return null;
  }

  /**
   * Returns the entry already held for this local lock, or writes a new one; null means the entry
   * was refused or the write failed.
   */
  private DatabaseTimerLock tryGetDatabaseTimerLock( String key, String lockval, CountedReadWriteLock lock )
  {
    try
    {
      DatabaseTimerLock databaseLock = locks.get( lock );
      if( databaseLock == null )
      {
        // The constructor throws before the entry reaches the map, so a refused put leaves the map
        // unchanged.
        locks.put( lock, databaseLock = new DatabaseTimerLock( key, lockval, lock ) );
      }
      return databaseLock;
    }
    catch( Exception e )
    {
      // A failed conditional put means another server holds a live entry for this key and lockval;
      // any other failure is logged, as the lock is refused either way.
      if( !( e instanceof ConditionalCheckFailedException ) )
      {
        PersistenceLogger.LOGGER.error( e );
      }
      return null;
    }
  }

  /**
   * One database entry and its refresh timer; the entry stays live only while the timer keeps
   * pushing its expiry forward.
   */
  private class DatabaseTimerLock
  {
    private final String key;

    private final String lockval;

    private final CountedReadWriteLock lock;

    /**
     * Each run rewrites the entry without a condition, setting its expiry to five minutes from
     * now; a process that stops refreshing loses the lock after at most five minutes.
     */
    private DefaultTimerTask timer = new DefaultTimerTask()
    {
      @Override
      public void runImpl()
      {
        // For example, a run at second 1,000 sets lockdate to 1,300.
        long time = System.currentTimeMillis() / 1000 + MINUTES_5;
        HashMap<String, AttributeValue> item = new HashMap<>();
        item.put( LOCKKEY, AttributeValue.fromS( key ) );
        item.put( LOCKVAL, AttributeValue.fromS( lockval ) );
        item.put( DATE, AttributeValue.fromN( String.valueOf( time ) ) );
        DynamoDbUtils.putItem( tableName, item );
      }
    };

    /**
     * Throws ConditionalCheckFailedException when a live entry with the same key and value exists,
     * and then no timer is started.
     */
    private DatabaseTimerLock( String key, String lockval, CountedReadWriteLock lock ) throws Exception
    {
      this.key = key;
      this.lockval = lockval;
      this.lock = lock;
      long currentTimeSeconds = System.currentTimeMillis() / 1000;
      HashMap<String, AttributeValue> item = new HashMap<>();
      item.put( LOCKKEY, AttributeValue.fromS( key ) );
      item.put( LOCKVAL, AttributeValue.fromS( lockval ) );
      item.put( DATE, AttributeValue.fromN( String.valueOf( currentTimeSeconds + MINUTES_5 ) ) );

      HashMap<String, AttributeValue> queryParams = new HashMap<>();
      queryParams.put( ":ttl", AttributeValue.fromN( String.valueOf( currentTimeSeconds ) ) );

      // The put succeeds when no such entry exists, or when the existing entry's lockdate is
      // already in the past.
      PutItemRequest request = PutItemRequest.builder().tableName( tableName )//
                                             .item( item )//
                                             .conditionExpression( "attribute_not_exists(" + DATE + ") OR " + DATE + "<:ttl" )//
                                             .expressionAttributeValues( queryParams )//
                                             .build();

      DynamoDbPersistence.getClient().putItem( request );

      // The first refresh runs after 60 seconds and then once a minute, well within the
      // five-minute expiry.
      DefaultTimer.getInstance().scheduleAtFixedRate( timer, 60000, 60000 );
    }

    /**
     * Called by the returned ServerLock once the local lock reports its last release.
     */
    private void unlock()
    {
      // The timer is cancelled before the delete, so a later refresh does not write the entry
      // back.
      timer.cancel();
      HashMap<String, AttributeValue> item = new HashMap<>();
      item.put( LOCKKEY, AttributeValue.fromS( key ) );
      item.put( LOCKVAL, AttributeValue.fromS( lockval ) );
      DynamoDbUtils.deleteItem( tableName, item );
      // The map lock is taken here because unlock runs outside the synchronized blocks of tryLock
      // and tryReadWriteLock.
      synchronized( DynamoDbLocks.this.locks )
      {
        locks.remove( lock );
      }
    }
  }
}
