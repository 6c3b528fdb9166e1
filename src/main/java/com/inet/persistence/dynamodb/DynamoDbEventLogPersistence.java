/*
 * Stores each event as one DynamoDB item and reads a log back as string rows. Every item has the
 * log's name as partition key, a new GUID as sort key, and an expire attribute 30 days ahead that
 * the table uses as its time-to-live. createTable builds the table with a local secondary index on
 * the time string and sets the static table name, so it must run before write, getEvents or
 * delete. getEvents and delete both query that index for one log, page by page, in ascending order
 * of time.
 */
package com.inet.persistence.dynamodb;

import com.inet.id.GUID;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.EventLog;
import com.inet.persistence.EventLogPersistence;
import com.inet.usersandgroups.api.user.UserAccount;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.LocalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.Projection;
import software.amazon.awssdk.services.dynamodb.model.ProjectionType;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.TimeToLiveSpecification;
import software.amazon.awssdk.services.dynamodb.model.UpdateTimeToLiveRequest;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

/**
 * Dynamodb Implementation for {@link EventLogPersistence}
 */
class DynamoDbEventLogPersistence implements EventLogPersistence
{
  private static final String TABLE_NAME = "events";

  /**
   * Static and shared by all logs; createTable replaces it with the prefixed name.
   */
  @Nonnull
  private static String tableName = TABLE_NAME;

  private static final String ID = "id";

  private static final String EXPIRE = "expire";

  private static final String EVENTLOG = "eventlog";

  private static final String TIME = "time";

  private static final String ACCOUNT_ID = "account_id";

  private static final String ACCOUNT_NAME = "account_name";

  private static final String EVENT = "event";

  private static final String MESSAGE = "message";

  private static final String DATA = "data";

  private static final String EXTRA = "extra_";

  private static final String NODE = "node";

  /**
   * Thirty days in seconds: 30 × 86,400 = 2,592,000.
   */
  private static final long DAYS30 = 30L * 24 * 60 * 60;

  private static final String IDX_TIME = "idx_time";

  private final String name;

  DynamoDbEventLogPersistence( String name )
  {
    this.name = name;
  }

  /**
   * When the table already exists, ResourceInUseException skips the waiter and the time-to-live
   * setup.
   */
  static void createTable( @Nonnull DynamoDbClient client )
  {
    try
    {
      tableName = DynamoDbPersistence.getTablePrefix() + TABLE_NAME;
      // Every key attribute of the table and of its index must be declared here: eventlog and id
      // for the table, time for the index.
      AttributeDefinition[] attrs = new AttributeDefinition[]{
                                                               AttributeDefinition.builder().attributeName( EVENTLOG ).attributeType( ScalarAttributeType.S ).build(),
                                                               AttributeDefinition.builder().attributeName( ID ).attributeType( ScalarAttributeType.S ).build(),
                                                               AttributeDefinition.builder().attributeName( TIME ).attributeType( ScalarAttributeType.S ).build() };

      KeySchemaElement log = KeySchemaElement.builder().attributeName( EVENTLOG ).keyType( KeyType.HASH ).build();
      KeySchemaElement id = KeySchemaElement.builder().attributeName( ID ).keyType( KeyType.RANGE ).build();
      // Used only by the index, which keeps eventlog as its hash key and sorts by time instead of
      // id.
      KeySchemaElement time = KeySchemaElement.builder().attributeName( TIME ).keyType( KeyType.RANGE ).build();
      Projection projection = Projection.builder().projectionType( ProjectionType.ALL ).build();
      LocalSecondaryIndex idxtime = LocalSecondaryIndex.builder().indexName( IDX_TIME ).projection( projection ).keySchema( log, time ).build();

      CreateTableRequest tableRequest = CreateTableRequest.builder().attributeDefinitions( attrs ) //
                                                          .keySchema( log, id ) //
                                                          .localSecondaryIndexes( idxtime )//
                                                          .billingMode( BillingMode.PAY_PER_REQUEST ) //
                                                          .tableName( tableName )//
                                                          .build();

      client.createTable( tableRequest );

      // The time-to-live update follows only after the waiter reports that the table exists.
      DynamoDbWaiter dbWaiter = client.waiter();
      dbWaiter.waitUntilTableExists( DescribeTableRequest.builder().tableName( tableName ).build() );

      TimeToLiveSpecification timeSpec = TimeToLiveSpecification.builder().enabled( true ).attributeName( EXPIRE ).build();
      UpdateTimeToLiveRequest timeToLiveRequest = UpdateTimeToLiveRequest.builder().tableName( tableName ).timeToLiveSpecification( timeSpec ).build();
      client.updateTimeToLive( timeToLiveRequest );
    }
    catch( ResourceInUseException e )
    {
      // table already exists
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void write( EventLog.EventData eventData )
  {
    // Absent attributes are read back as empty strings by set, so missing values need not be
    // written.
    HashMap<String, AttributeValue> item = new HashMap<>();
    put( item, EVENTLOG, name );
    // The random id keeps two events of one log at the same time from overwriting each other.
    put( item, ID, GUID.generateNew().toString() );
    // The table's time-to-live needs a number of epoch seconds; an event written at second 1,000
    // expires at 2,593,000.
    item.put( EXPIRE, AttributeValue.fromN( String.valueOf( System.currentTimeMillis() / 1000 + DAYS30 ) ) );
    // Stored as a string, so the time index orders events by this text.
    put( item, TIME, DateTimeFormatter.ISO_INSTANT.format( Instant.ofEpochMilli( eventData.getTimeMillis() ) ) );
    UserAccount account = eventData.getAccount();
    if( account != null )
    {
      put( item, ACCOUNT_ID, account.getID().toString() );
      put( item, ACCOUNT_NAME, account.getDisplayName() );
    }
    put( item, EVENT, eventData.getEvent() );
    put( item, MESSAGE, eventData.getMessage() );
    put( item, DATA, eventData.getData() );
    Object[] extra = eventData.getExtraColumns();
    if( extra != null )
    {
      for( int i = 0; i < extra.length; i++ )
      {
        Object value = extra[i];
        String str = value == null ? "" : value.toString();
        // Empty extra values are stored too, because getEvents takes the row width from the extra
        // columns of the first item.
        item.put( EXTRA + i, AttributeValue.fromS( str ) );
      }
    }
    // Written for every event, even with no extra columns, because getEvents always places it in
    // the last cell of a row.
    item.put( NODE, AttributeValue.fromS( NetworkFunctions.getLocalHostName() ) );
    DynamoDbUtils.putItem( tableName, item );
  }

  /**
   * Null and empty values are left out of the item rather than stored as empty strings.
   */
  private static void put( @Nonnull HashMap<String, AttributeValue> item, @Nonnull String key, @Nullable String value )
  {
    if( !StringFunctions.isEmpty( value ) )
    {
      item.put( key, AttributeValue.fromS( value ) );
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void close()
  {
    // nothing to do
  }

  @Nonnull
  private QueryRequest.Builder createQueryBuilder()
  {
    // Shared by getEvents and delete; both read one log through the time index, oldest first.
    return QueryRequest.builder()//
                       .tableName( tableName )//
                       .indexName( IDX_TIME ) //
                       .scanIndexForward( Boolean.TRUE )//
                       .keyConditionExpression( "eventlog=:log" ) //
                       .expressionAttributeValues( Collections.singletonMap( ":log", AttributeValue.fromS( name ) ) );
  }

  /**
   * @inheritDoc
   */
  @Override
  public void delete()
  {
    // Only the two table key attributes are read, which is all a delete needs to name an item.
    QueryRequest.Builder builder = createQueryBuilder().projectionExpression( EVENTLOG + "," + ID );
    DynamoDbUtils.batchDelete( builder );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<String[]> getEvents()
  {
    // One builder serves every page; hasNext moves its start key forward after each page.
    QueryRequest.Builder builder = createQueryBuilder();
    return new Iterator<String[]>()
    {
      // The same array is filled and returned on every call to next, so callers must copy a row
      // before they call next again. Its width comes from the first item.
      private String[] row;

      // Holds the items of fetched pages that next has not returned yet.
      private ArrayDeque<Map<String, AttributeValue>> list = new ArrayDeque<>();

      // Null before the first query; an empty map after the last page, which ends the paging.
      private Map<String, AttributeValue> lastEvaluatedKey;

      @Override
      public boolean hasNext()
      {
        // Loops rather than tests once, since a page can hold no items yet still carry a key to
        // continue from.
        while( list.isEmpty() && (lastEvaluatedKey == null || !lastEvaluatedKey.isEmpty()) )
        {
          QueryRequest query = builder.build();
          QueryResponse response = DynamoDbPersistence.getClient().query( query );
          list.addAll( response.items() );
          lastEvaluatedKey = response.lastEvaluatedKey();
          // The next query starts just after the last key of this page.
          builder.exclusiveStartKey( lastEvaluatedKey );
        }
        return !list.isEmpty();
      }

      @Override
      public String[] next()
      {
        if( hasNext() )
        {
          Map<String, AttributeValue> item = list.pop();
          // The seven fixed columns: time, account id, account name, event, message, data and
          // node.
          int columnCount = 7;
          // Counts extra columns only for the first item: with extra_0 and extra_1 present but no
          // extra_2, columnCount stops at 9.
          while( this.row == null && item.containsKey( EXTRA + (columnCount - 7) ) )
          {
            columnCount++;
          }
          // Later items reuse this width, so their surplus extra columns are dropped, and extra
          // columns they lack come out empty.
          final String[] row = this.row == null ? this.row = new String[columnCount] : this.row;
          set( row, 0, item, TIME );
          set( row, 1, item, ACCOUNT_ID );
          set( row, 2, item, ACCOUNT_NAME );
          set( row, 3, item, EVENT );
          set( row, 4, item, MESSAGE );
          set( row, 5, item, DATA );
          // Extra columns go between data and node; with a width of 9, cells 6 and 7 take extra_0
          // and extra_1, and cell 8 takes node.
          for( int i = 6; i < row.length - 1; i++ )
          {
            set( row, i, item, EXTRA + (i - 6) );
          }
          set( row, row.length - 1, item, NODE );
          return row;
        }
        throw new NoSuchElementException();
      }
    };
  }

  /**
   * Writes an empty string for a missing attribute or one that has no string value.
   */
  private static void set( String[] row, int idx, Map<String, AttributeValue> item, String key )
  {
    // Skips a cell that lies beyond the end of the row.
    if( row.length <= idx )
    {
      return;
    }
    AttributeValue attr = item.get( key );
    String str;
    if( attr == null )
    {
      str = "";
    }
    else
    {
      str = attr.s();
      if( str == null )
      {
        str = "";
      }
    }
    row[idx] = str;
  }
}
