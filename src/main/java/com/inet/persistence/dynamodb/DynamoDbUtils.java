package com.inet.persistence.dynamodb;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;

/**
 * Utilities methods for more easier use of the db.
 */
abstract class DynamoDbUtils {

  /**
   * Perform a query task on a table.
   * 
   * @param builder query
   * @param consumer task for the request results.
   */
  static void iterate( QueryRequest.Builder builder, Consumer<Map<String, AttributeValue>> consumer ) {
    DynamoDbClient client = DynamoDbPersistence.getClient();
    // Repeats the query with exclusiveStartKey until a response comes back with no last evaluated
    // key, so every page is handed to the consumer.
    do {
      QueryRequest request = builder.build();
      QueryResponse response = client.query( request );
      for( Map<String, AttributeValue> item : response.items() ) {
        consumer.accept( item );
      }
      Map<String, AttributeValue> lastEvaluatedKey = response.lastEvaluatedKey();
      // The check relies on the result being an empty map, not null, when there are no more pages.
      if( lastEvaluatedKey.isEmpty() ) {
        break;
      }
      builder.exclusiveStartKey( lastEvaluatedKey );
    } while( true );
  }

  /**
   * Query all key in all given queries and use a batch to delete them.
   * 
   * @param builders the queries for the items to delete
   */
  static void batchDelete( QueryRequest.Builder... builders ) {
    DynamoDbClient client = DynamoDbPersistence.getClient();
    AsyncBatch batch = null;
    for( int i = 0; i < builders.length; i++ ) {
      QueryRequest.Builder builder = builders[i];
      do {
        QueryRequest request = builder.build();
        String tableName = request.tableName();
        QueryResponse response = client.query( request );
        List<Map<String, AttributeValue>> items = response.items();
        Map<String, AttributeValue> lastEvaluatedKey = response.lastEvaluatedKey();
        // The start key is set before checking the items, because a page can be empty and still
        // have more pages after it.
        builder.exclusiveStartKey( lastEvaluatedKey );
        if( !items.isEmpty() ) {
          if( batch == null ) {
            // One batch is created for the table of the first query that returns items, and it is
            // used for all builders. Items from builders on other tables would go to that first
            // table.
            batch = new AsyncBatch( tableName );
          }
          for( Map<String, AttributeValue> item : items ) {
            batch.addDeleteItem( item );
          }
        }
        // Delete requests are only added here while the query paging goes on. Pages are read from
        // the key position, not from changed results.
        if( lastEvaluatedKey.isEmpty() ) {
          break;
        }
      } while( true );
    }
    // If no query returned any item, no batch is created and nothing is sent.
    if( batch != null ) {
      batch.flushAndWait();
    }
  }

  /**
   * Puts an item in a table and waits for completion.
   * 
   * @param tableName the tablename
   * @param item the item
   */
  static void putItem( @Nonnull String tableName, @Nonnull Map<String, AttributeValue> item ) {
    PutItemRequest request = PutItemRequest.builder().tableName( tableName ).item( item ).build();
    DynamoDbPersistence.getClient().putItem( request );
  }

  /**
   * Delete an item from a table and waits for completion.
   * 
   * @param tableName the tablename
   * @param key the key for an item
   */
  static void deleteItem( @Nonnull String tableName, @Nonnull Map<String, AttributeValue> key ) {
    DeleteItemRequest request = DeleteItemRequest.builder().tableName( tableName ).key( key ).build();
    DynamoDbPersistence.getClient().deleteItem( request );
  }

  /**
   * Fetch an item from db and return its content.
   * 
   * @param tableName the table
   * @param key the key
   * @return the fetched item
   */
  static @Nonnull Map<String, AttributeValue> getItem( @Nonnull String tableName, @Nonnull Map<String, AttributeValue> key ) {
    return getItem( tableName, key, null );
  }

  /**
   * Fetch an item from db and return its content.
   * 
   * @param tableName the table
   * @param key the key
   * @param projection the projection or null
   * @return the fetched item
   */
  static @Nonnull Map<String, AttributeValue> getItem( @Nonnull String tableName, @Nonnull Map<String, AttributeValue> key, @Nullable String projection ) {
    GetItemRequest request = GetItemRequest.builder().tableName( tableName ).key( key ).projectionExpression( projection ).build();
    // If no item matches the key, the SDK returns an empty map here.
    return DynamoDbPersistence.getClient().getItem( request ).item();
  }

  /**
   * Return the string value of key
   * 
   * @param item the item fetched from db.
   * @param key the queried key
   * @return the value or null if null or missing.
   */
  static @Nullable String getS(Map<String, AttributeValue> item, String key) {
    if(item == null) {
      return null;
    }
    AttributeValue attr = item.get( key );
    if( attr == null ) {
      return null;
    }
    return attr.s();
  }

}
