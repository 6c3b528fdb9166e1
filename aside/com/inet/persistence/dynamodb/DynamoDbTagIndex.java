package com.inet.persistence.dynamodb;

import com.inet.lib.json.Json;
import com.inet.persistence.spi.searchlistener.SearchListenerContainer;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.ListenerTokenMatcher;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.index.SearchResultListener;
import com.inet.search.index.TagIndex;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;

/**
 * DynamoDB backend for tag search index.
 *
 * @param <ID> the primary key type
 */
class DynamoDbTagIndex<ID> extends TagIndex<ID> {

  /**
   * Stored in the main item of the tag and compared in the constructor; changing it makes every
   * existing index count as invalid, so it is treated as new.
   */
  private static final String FORMAT_VERSION = "1";
  
  /**
   * Separates the value from the JSON id in the sort key "id"; the value part comes first, so
   * items sort by value, then by id.
   */
  private static final String DELIMITER = " : ";
  
  /**
   * Stored in the numeric value column for null values so that null stays searchable.
   */
  private static final String NULL_NUMBER = "-9.9999999999999999999999999999999999999E+125";
  /**
   * Stored in the string value column for null values so that null stays searchable and is not
   * confused with a real empty string.
   */
  private static final String NULL_STRING = "                                             ";
  /**
   * Stored in the string value column for empty strings.
   */
  private static final String EMPTY_STRING =          "\n                                           ";
  private static final Json JSON = new Json();

  private final DynamoDbSearchIndexPersistence<ID> index;

  @Nonnull
  private final String tableName;

  @Nonnull
  private final AsyncBatch batch;

  private final String valColumn;

  private final boolean isNumber;

  private boolean isValid;

  private final Class<ID> idType;
  
  private SearchListenerContainer<ID> searchListeners;

  /**
   * Create a new {@link DynamoDbTagIndex}
   *
   * @param index the parent
   * @param searchTag the tag
   * @param engine the engine
   * @param tableName the table name
   * @param batch the batch client used for updates
   * @param copy if true a empty copy for the merge process will be created.
   */
  protected DynamoDbTagIndex( @Nonnull DynamoDbSearchIndexPersistence<ID> index, SearchTag searchTag,
                              @Nonnull IndexSearchEngine<ID> engine, @Nonnull String tableName, @Nonnull AsyncBatch batch, boolean copy,
                              SearchListenerContainer<ID> searchListeners )
  {
    super( searchTag );
    this.index = index;
    this.tableName = tableName;
    this.batch = batch;
    this.searchListeners = searchListeners;
    switch( searchTag.getDataType() ) {
      case Date:
      case Integer:
      case Long:
      case Double:
      case IntegerMap:
        this.valColumn = "num";
        this.isNumber = true;
        break;
      default:
        this.valColumn = "str";
        this.isNumber = false;
        break;
    }
    this.idType = engine.getIdType();
    this.isValid = false;
    // A copy for the merge process always starts invalid, so finishIndexing writes its main item.
    if( !copy ) {
      // The item is kept per table and tag, as finishIndexing writes it.
      Map<String, AttributeValue> attrs = index.getMainItem( tableName + DELIMITER + searchTag.getTag() );
      // The index is reused only if format version, value type and id type all match what is
      // stored; a missing item or missing attribute makes it invalid.
      this.isValid = FORMAT_VERSION.equals( DynamoDbUtils.getS( attrs, "version" ) )
          && Objects.equals( DynamoDbUtils.getS( attrs, "datatype" ), getDataType().toString() )
          && Objects.equals( DynamoDbUtils.getS( attrs, "iddatatype" ), this.idType.getSimpleName() );
    }
  }

  /**
   * If true this index is new, nothing is removed from.
   *
   * @return true if this is new
   */
  protected boolean isNew() {
    return !isValid;
  }

  /**
   * Get the id from a db item
   *
   * @param item the item stored in the db
   * @return get the id from this token
   */
  private ID idFromItem( @Nonnull Map<String, AttributeValue> item ) {
    // Takes everything after the last delimiter as JSON. Example: "42 : \"abc\"" gives the id
    // "abc", and a value may contain the delimiter itself.
    String idValStr = item.get( "id" ).s();
    int idx = idValStr.lastIndexOf( DELIMITER );
    String idStr = idValStr.substring( idx + DELIMITER.length() );

    return JSON.fromJson( idStr, this.idType );
  }

  private Object valFromItem( @Nonnull Map<String, AttributeValue> item ) {
    String idValStr = item.get( "id" ).s();
    int idx = idValStr.lastIndexOf( DELIMITER );
    // Takes everything before the last delimiter. A null value was written through string
    // concatenation as "null", which is mapped back to null for numeric types.
    String valStr = idValStr.substring( 0, idx );

    switch( getDataType() ) {
      case Date:
      case Long:
        if( "null".equals( valStr ) ) {
          return null;
        }
        return Long.valueOf( valStr );
      case Integer:
      case IntegerMap:
        if( "null".equals( valStr ) ) {
          return null;
        }
        return Integer.valueOf( valStr );
      case Double:
        if( "null".equals( valStr ) ) {
          return null;
        }
        return Double.valueOf( valStr );
      default:
        return valStr;
    }
  }

  /**
   * Get a string representation of the value plus ID
   *
   * @param id the id
   * @param value the value
   * @return the string for db ranged key.
   */
  @Nonnull
  private String getIdValue( @Nonnull ID id, Comparable<?> value ) {
    // A null value becomes the text "null", and an empty string gives a key that starts with the
    // delimiter; getAllIds filters on both prefixes.
    return value + DELIMITER + JSON.toJson( id );
  }

  /**
   * Create a new item for db.
   *
   * @param id the id
   * @param value the value
   * @param withValue Only a PK/SK if false
   * @return a new item
   */
  @Nonnull
  private Map<String, AttributeValue> getItem( @Nonnull ID id, Comparable<?> value, boolean withValue ) {
    Map<String, AttributeValue> item = new HashMap<>();
    item.put( "tag", AttributeValue.fromS( getTag() ) );
    item.put( "id", AttributeValue.fromS( getIdValue( id, value ) ) );
    if( withValue ) {
      // A delete needs only the key attributes "tag" and "id", so the value column is left out
      // there.
      item.put( this.valColumn, getValueAttr( value ) );
    }
    return item;
  }

  @Override
  protected void addToken( ID id, @Nonnull Comparable<?> value ) {
    batch.addPutItem( getItem(id, value, true) );
    notifySearchResultListener(value);
  }

  @Override
  protected void removeToken( ID id, @Nonnull Comparable<?> value ) {
    batch.addDeleteItem( getItem(id, value, false) );
    notifySearchResultListener(value);
  }

  /**
   * Create the db attribute for a value, with placeholders for null and empty values.
   *
   * @param value the value
   * @return and attribute
   */
  @Nonnull
  private AttributeValue getValueAttr( @Nullable Object value) {
    if( value == null ) {
      // For number tags the null placeholder is a very small number, so it sorts before real
      // values in range queries.
      return this.isNumber ? AttributeValue.fromN(NULL_NUMBER) : AttributeValue.fromS( NULL_STRING ); // null should be searchable
    }
    // An empty string is only checked for string-like values; a number tag never gets it.
    if(  "".equals( value ) ) {
      return AttributeValue.fromS( EMPTY_STRING );
    }
    // null not possible
    return this.isNumber ? AttributeValue.fromN( value.toString() ) : AttributeValue.fromS( value.toString() );
  }

  @Override
  protected void search( Object value, SearchCondition condition, SearchResultHolder<ID, ?> map, String token ) {
    // Pending writes must reach the table first, or the query would miss tokens just added or
    // return ones just removed.
    batch.flushAndWait();

    Map<String, AttributeValue> queryParams = new HashMap<>( 2 );
    queryParams.put( ":tag", AttributeValue.fromS( getTag() ) );
    queryParams.put( ":val", getValueAttr( value ) );

    String keyCondition = "tag=:tag";
    String filter = null;
    String indexName = this.valColumn;
    switch( condition.getOperator() ) {
      case StartsWith:
        // begins_with works only on strings, so for non-string values StartsWith falls back to
        // equality.
        if( value.getClass() != String.class ) {
          keyCondition += " AND "+valColumn+"=:val";
          break;
        }
        keyCondition += " AND begins_with("+valColumn+",:val)";
        break;
      case Equals:
        keyCondition += " AND "+ valColumn +"=:val";
        break;
      case GT:
        keyCondition += " AND "+valColumn+">:val";
        break;
      case GE:
        keyCondition += " AND "+valColumn+">=:val";
        break;
      case LT:
        keyCondition += " AND "+valColumn+"<:val";
        break;
      case LE:
        keyCondition += " AND "+valColumn+"<=:val";
        break;
      // For BETWEEN the value is an Object array of two bounds; it replaces the ":val" placed
      // above.
      case BETWEEN:
        keyCondition += " AND "+valColumn+" BETWEEN :val AND :val2";
        Object[] range = (Object[])value;
        queryParams.put( ":val", getValueAttr( range[0] ) );
        queryParams.put( ":val2", getValueAttr( range[1] ) );
        break;
      case NOT_BETWEEN:
        // NOT_BETWEEN runs as two queries: a recursive LT search below the lower bound, then the
        // query above the upper bound.
        range = (Object[])value;
        search( range[0], new SearchCondition( condition, SearchCondition.SearchTermOperator.LT ), map, token );
        keyCondition +=  " AND "+valColumn+">:val";
        queryParams.put( ":val", getValueAttr( range[1] ) );
        break;
      // Unequals runs as two range queries, below and above the value, because a key condition
      // cannot express "not equal".
      case Unequals:
        // run the lower part in a separate query
        search(value, condition, map, token, indexName, keyCondition + " AND "+valColumn+"<:val", queryParams, filter );
        keyCondition += " AND "+valColumn+">:val";
        break;
      case Contains:
        // A contains test cannot be a key condition, so it runs as a filter on the base table. It
        // still reads every item of the tag.
        filter = "contains("+valColumn+",:val)";
        indexName = null;
        break;
      default:
        throw new IllegalStateException( "Unknown operator: "+condition.getOperator() );
    }
    search(value, condition, map, token, indexName, keyCondition, queryParams, filter );
  }

  private void search(Object value, SearchCondition condition, SearchResultHolder<ID, ?> map, String token, String indexName, String keyCondition, Map<String, AttributeValue> queryParams, String filter) {
    String tag = getTag();
    QueryRequest.Builder builder = QueryRequest.builder().tableName( this.tableName ).indexName(indexName)
                                               .projectionExpression( "id" )
                                               .keyConditionExpression( keyCondition )
                                               .filterExpression( filter )
                                               .expressionAttributeValues( queryParams );

    DynamoDbUtils.iterate( builder, item -> {
      Object val = valFromItem( item );
      // Items stored with the null placeholder also fall inside range conditions; this drops them
      // for every operator except Equals and Unequals.
      if( val == null ) {
        switch( condition.getOperator() ) {
          case Unequals:
          case Equals:
            break;
          default:
            return; // null values only match Equals and Unequals
        }
      }
      boolean equals = Objects.equals( val, value );
      ID id = idFromItem( item );
      map.add( id, equals, tag, token, condition );
    });
  }

  @Override
  protected void getAllIds( SearchResultHolder<ID, ?> map, SearchCondition condition ) {
    String tag = getTag();
    Map<String, AttributeValue> queryParams = new HashMap<>( 2 );
    queryParams.put( ":tag", AttributeValue.fromS( tag ) );
    // Skips items whose key starts with "null : " or " : ", which are null or empty values, so
    // only ids with a real value are returned.
    queryParams.put( ":nullval", AttributeValue.fromS( "null : " ) );
    queryParams.put( ":emptyval", AttributeValue.fromS( " : " ) );
    QueryRequest.Builder builder = QueryRequest.builder().tableName( this.tableName ).indexName(this.valColumn)
                                               .projectionExpression( "id" )
                                               .keyConditionExpression( "tag=:tag" )
                                               .filterExpression( "NOT begins_with(id,:nullval) AND NOT begins_with(id,:emptyval)" )
                                               .expressionAttributeValues( queryParams );
    // The builder is ready before this point, but the query itself runs only after pending writes
    // have been flushed.
    batch.flushAndWait();
    DynamoDbUtils.iterate( builder, item -> {
      ID id = idFromItem( item );
      map.add( id, true, tag, "", condition );
    });  }

  @Override
  protected void finishIndexing() {
    // The pending token writes are started before the main item is written, which marks the index
    // as valid.
    batch.flush();
    if( !this.isValid ) {
      Map<String, AttributeValue> attrs = new HashMap<>();
      attrs.put( "version", AttributeValue.fromS( FORMAT_VERSION ) );
      attrs.put( "datatype", AttributeValue.fromS( getDataType().toString() ) );
      attrs.put( "iddatatype", AttributeValue.fromS( this.idType.getSimpleName() ) );
      this.index.putMainItem( this.tableName + DELIMITER + getTag(), attrs );
      this.isValid = true;
    }
    // A blocking flush, so that the whole index is stored when this method returns.
    batch.flushAndWait(); // wait longer
  }

  @Override
  protected Object getMinToken() {
    return getMinMaxToken( true );
  }

  @Override
  protected Object getMaxToken() {
    return getMinMaxToken( false );
  }

  @Nullable
  private Object getMinMaxToken( boolean forward ) {
    // Reads two items, because the first item in sort order may be a null placeholder; in that
    // case the second one is used.
    QueryRequest.Builder builder = createIteratorBuilder( forward, null ).limit( 2 );
    batch.flushAndWait();
    List<Map<String, AttributeValue>> items = DynamoDbPersistence.getClient().query( builder.build() ).items();
    if( !items.isEmpty() ) {
      Object val = valFromItem( items.get( 0 ) );
      if( val == null && items.size() > 1 ) {
        val = valFromItem( items.get( 1 ) );
      }
      return val;
    }
    return null;
  }

  /**
   * Create the default iterator query
   * 
   * @param forward when true sort forwards
   * @param startsWith token for the key filter
   * @return the builder
   */
  @Nonnull
  private QueryRequest.Builder createIteratorBuilder( boolean forward, Comparable<?> startsWith ) {
    Map<String, AttributeValue> queryParams = new HashMap<>( 2 );
    queryParams.put( ":tag", AttributeValue.fromS( getTag() ) );
    String dbFilter = "tag=:tag";
    // For an empty string no key condition is added, so the whole tag is iterated.
    if( startsWith != null ) { // this will miss null/empty values
      if( startsWith.getClass() == String.class ) {
        if( !((String)startsWith).isEmpty() ) {
          dbFilter += " AND begins_with("+valColumn+",:val)";
          queryParams.put( ":val", getValueAttr( startsWith ) );
        }
      } else {
        dbFilter += " AND "+valColumn+"=:val";
        queryParams.put( ":val", getValueAttr( startsWith ) );
      }
    }
    return QueryRequest.builder().tableName( this.tableName ).indexName(this.valColumn).scanIndexForward( forward )
                              .projectionExpression( "id" )
                              .keyConditionExpression( dbFilter )
                              .expressionAttributeValues( queryParams );
  }

  @Override
  @Nonnull
  protected Iterator<Object> createIterator( boolean forward, TagIndex.IteratorType itType, Comparable<?> startsWith, Predicate<ID> filter ) {
    QueryRequest.Builder builder = createIteratorBuilder( forward, startsWith );
    batch.flushAndWait();
    return new Iterator<Object>() {

      // The iterator itself is a marker meaning "nothing yet", so that a real null is not taken as
      // equal to it; in the queue it also stands for a null element.
      private Object last = this;
      private Object lastVal = this;
      private ArrayDeque<Object> list = new ArrayDeque<>();

      private Map<String, AttributeValue> lastEvaluatedKey;

      /**
       * For entry iterator.
       */
      private HashSet<ID> entryIDs;

      @Override
      public boolean hasNext() {
        // Fetches pages until there is something to return or there are no more pages. The key is
        // null only before the first query; after the last page it is empty.
        while( list.isEmpty() && (lastEvaluatedKey == null || !lastEvaluatedKey.isEmpty()) ) {
          QueryResponse response = DynamoDbPersistence.getClient().query( builder.build() );
          for( Map<String, AttributeValue> item : response.items() ) {
            ID id = idFromItem( item );
            if( filter.test( id ) ) {
              Object val = valFromItem( item );
              Object next;
              switch( itType ) {
                case ID:
                  next = id;
                  break;
                case VALUES:
                  next = val;
                  break;
                case ENTRY:
                  // Entry mode groups consecutive ids that have the same value into one entry.
                  // This relies on the value index returning items sorted by value.
                  if( entryIDs == null ) {
                    entryIDs = new HashSet<>();
                    last = new AbstractMap.SimpleEntry<>( val, entryIDs );
                  } else if( !Objects.equals( val, lastVal ) ) {
                    list.add( last );
                    entryIDs = new HashSet<>();
                    last = new AbstractMap.SimpleEntry<>( val, entryIDs );
                  }
                  entryIDs.add( id );
                  lastVal = val;
                  // Entries are only queued when the value changes or at the end, never on each
                  // item.
                  continue;
                default:
                  throw new IllegalStateException( "Unkown type: " + itType );
              }
              // Skips neighbours that have the same element and the same value, such as repeated
              // values in VALUES mode.
              if( !Objects.equals( next, last ) || !Objects.equals( val, lastVal ) ) { // do not add duplicates
                last = next;
                lastVal = val;
                list.add( next == null ? this : next );
              }
            }
          }
          this.lastEvaluatedKey = response.lastEvaluatedKey();
          builder.exclusiveStartKey( this.lastEvaluatedKey );
        }
        // When all pages have been read, the open entry is queued once. Setting last to null stops
        // it from being added again.
        if( itType == TagIndex.IteratorType.ENTRY && last != null && entryIDs != null && lastEvaluatedKey.isEmpty() ) {
          // add last entry of the entry iterator
          list.add( last );
          last = null;
        }
        return !list.isEmpty();
      }

      @Override
      public Object next() {
        if( hasNext() ) {
          Object val = list.pop();
          // Changes the null marker back to null.
          return val == this ? null : val;
        }
        throw new NoSuchElementException();
      }
    };
  }
  
  private void notifySearchResultListener(@Nullable Comparable<?> value) {
    searchListeners.notifySearchResultListener(value);
  }
  
  /**
  * Handle the add or removal of {@link SearchResultListener}.
  *
  * @param token the token
  * @param listener the listener
  * @param add true on add token, otherwise else
  */
  protected void handleTokenChangedListener( @Nonnull Comparable<?> token, @Nonnull SearchResultListener<ID> listener, boolean add ) {
    searchListeners.handleTokenChangedListener(token, listener, add);
  }
  
  /**
  * Handle the add or removal of {@link SearchResultListener}.
  *
  * @param matcher the matcher
  * @param listener the listener
  * @param add true on add token, otherwise else
  */
  protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher, @Nonnull SearchResultListener<ID> listener, boolean add ) {
    searchListeners.handleMatcherChangedListener(matcher, listener, add);
  }

}
