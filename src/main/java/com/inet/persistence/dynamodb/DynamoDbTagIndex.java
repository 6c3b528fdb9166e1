/*
 * Stores and queries the index of one search tag in a DynamoDB table. Each value and id pair
 * becomes one item keyed by the tag and a "value : jsonId" string. The value is also kept in a
 * "num" or "str" attribute, whose name is also the name of the index used for sorted and range
 * queries. Writes are queued in a shared AsyncBatch and notify search listeners, and every read
 * first flushes and waits on the batch so it sees those writes. Searches turn a condition operator
 * into key conditions or a filter and page through results; min, max and iterators query the same
 * value index in ascending or descending order. A metadata record in the main table, keyed by
 * table name and tag, marks the index valid once finishIndexing has run.
 */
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
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;

/**
 * A tag index describe the Index of one tag.
 *
 * @param <ID> the type of the ID
 */
class DynamoDbTagIndex<ID> extends TagIndex<ID>
{

    /**
     * The used format
     */
    private final static String FORMAT_VERSION = "1";

    /**
     * DELIMITER separates value and id inside the "id" key; the other three are written in the
     * value attribute in place of null and the empty string.
     */
    private final static String DELIMITER = " : ", //
            NULL_NUMBER = "-9.9999999999999999999999999999999999999E+125", //
            //DynamoDB does not allow strings with less than 1 character
            NULL_STRING = "                                             ",  //whitespace placeholder for null value
            EMPTY_STRING = "\n                                           ";  //newline and whitespace placeholder for empty value

    private static final Json JSON = new Json();

    private final DynamoDbSearchIndexPersistence<ID> index;

    @Nonnull
    private final String tableName;

    @Nonnull
    private final AsyncBatch batch;

    /**
     * "num" for Date, Integer, Long, Double and IntegerMap tags and "str" for all others; it is
     * both the attribute that holds the value and the index that queries name.
     */
    private final String valColumn;

    private final boolean isNumber;

    /**
     * True once the stored metadata matches, or after finishIndexing has written it; isNew reports
     * the opposite.
     */
    private boolean isValid;

    private final Class<ID> idType;

    private SearchListenerContainer<ID> searchListeners;


    protected DynamoDbTagIndex( @Nonnull DynamoDbSearchIndexPersistence<ID> index, SearchTag searchTag,
                                @Nonnull IndexSearchEngine<ID> engine, @Nonnull String tableName,
                                @Nonnull AsyncBatch batch, boolean copy,
                                SearchListenerContainer<ID> searchListeners )
    {
        super( searchTag );

        this.index = index;
        this.tableName = tableName;
        this.batch = batch;
        this.searchListeners = searchListeners;

        switch( searchTag.getDataType() )
        {
            case Date:
            case Integer:
            case Long:
            case Double:
            case IntegerMap:
                valColumn = "num";
                isNumber = true;
                break;
            default:
                valColumn = "str";
                isNumber = false;
                break;
        }

        idType = engine.getIdType().getType();
        isValid = false;

        // A copy never reads stored metadata, so it always starts as new and is rebuilt. The record
        // is kept per table and tag, as finishIndexing writes it, so the new table of a copy starts
        // as new too.
        if( !copy )
        {
            Map<String, AttributeValue> attrs = index.getMainItem( tableName + DELIMITER + searchTag.getTag() );
            // All three must match: a record from another format version, or one written for
            // another data type or id type (for example Integer changed to Long), makes the index
            // count as new.
            isValid = FORMAT_VERSION.equals( DynamoDbUtils.getS( attrs, "version" ) )
                    && Objects.equals( DynamoDbUtils.getS( attrs, "datatype" ), getDataType().toString() )
                    && Objects.equals( DynamoDbUtils.getS( attrs, "iddatatype" ), idType.getSimpleName() );
        }
    }

    protected boolean isNew()
    {
        return !isValid;
    }

    // =============== identifiers

    private ID idFromItem( @Nonnull Map<String, AttributeValue> item )
    {
        // The last DELIMITER splits the key: the value part comes before it and the JSON id after
        // it. For example, "42 : 7" gives id 7, and "a : b : 7" the value "a : b".
        String idValStr = item.get( "id" ).s();
        int idx = idValStr.lastIndexOf( DELIMITER );
        String idStr = idValStr.substring( idx + DELIMITER.length() );
        return JSON.fromJson( idStr, idType );
    }

    private Object valFromItem( @Nonnull Map<String, AttributeValue> item )
    {
        String idValStr = item.get( "id" ).s();
        // lastIndexOf finds the DELIMITER before the id, so a string value may contain " : ".
        int idx = idValStr.lastIndexOf( DELIMITER );
        String valStr = idValStr.substring( 0, idx );
        switch( getDataType() )
        {
            case Date:
            case Long:
                // The text "null" appears because getIdValue concatenates a null value as "null";
                // numeric types turn it back into null.
                return valStr.equals( "null" ) ? null : Long.valueOf( valStr );
            case Integer:
            case IntegerMap:
                return valStr.equals( "null" ) ? null : Integer.valueOf( valStr );
            case Double:
                return valStr.equals( "null" ) ? null : Double.valueOf( valStr );
        }
        return valStr;
    }

    @Nonnull
    private String getIdValue( @Nonnull ID id, Comparable<?> value )
    {
        // String concatenation writes a null value as "null"; for example, value 42 with id 7
        // gives "42 : 7".
        return value + DELIMITER + JSON.toJson( id );
    }

    @Nonnull
    private Map<String, AttributeValue> getItem( @Nonnull ID id, Comparable<?> value, boolean withValue )
    {
        // Tag and id alone identify an item, which is why removeToken builds it without the value
        // attribute.
        Map<String, AttributeValue> item = new HashMap<>();
        item.put( "tag", AttributeValue.fromS( getTag() ) );
        item.put( "id", AttributeValue.fromS( getIdValue( id, value ) ) );
        if( withValue )
        {
            item.put( valColumn, getValueAttr( value ) );
        }
        return item;
    }

    // =============== IndexWritableMode

    @Override
    protected boolean addToken( ID id, @Nonnull Comparable<?> value )
    {
        // Only queued; reads flush the batch before querying, so the token becomes visible to
        // later searches.
        batch.addPutItem( getItem( id, value, true ) );
        // Listeners
        notifySearchResultListener( value );
        return true;
    }

    @Override
    protected boolean removeToken( ID id, @Nonnull Comparable<?> value )
    {
        batch.addDeleteItem( getItem( id, value, false ) );
        // Listeners
        notifySearchResultListener( value );
        return true;
    }

    // =============== IndexReadableMode

    @Nonnull
    private AttributeValue getValueAttr( @Nullable Object value )
    {
        if( value == null )
        {
            // Null is stored as the number placeholder or the string placeholder, depending on the
            // tag's data type.
            return isNumber ? AttributeValue.fromN( NULL_NUMBER ) : AttributeValue.fromS( NULL_STRING );
        }
        // Dynamo DB does not allow empty strings
        if( "".equals( value ) )
        {
            return AttributeValue.fromS( EMPTY_STRING );
        }
        // Numbers are sent as their toString text, so they must parse as DynamoDB numbers.
        return isNumber ? AttributeValue.fromN( value.toString() ) : AttributeValue.fromS( value.toString() );
    }

    @Override
    protected void search( Object value, SearchCondition condition, SearchResultHolder<ID> map, String token )
    {
        // Pending puts and deletes must be written before querying, or the search would miss them.
        batch.flushAndWait();
        Map<String, AttributeValue> queryParams = new HashMap<>( 2 );
        queryParams.put( ":tag", AttributeValue.fromS( getTag() ) );
        queryParams.put( ":val", getValueAttr( value ) );
        String keyCondition = "tag=:tag";
        String filter = null;
        // Queries use the value index by default; Contains clears it and filters the base table,
        // because contains cannot be a key condition.
        String indexName = valColumn;
        switch( condition.getOperator() )
        {
            case StartsWith:
                // StartsWith on a non-string value falls through to Equals; for example,
                // StartsWith 5 on an Integer tag matches only 5.
                if( value.getClass() == String.class )
                {
                    keyCondition += " AND begins_with(" + valColumn + ",:val)";
                    break;
                }
                // fall-through
            case Equals:
                keyCondition += " AND " + valColumn + "=:val";
                break;
            case GT:
                keyCondition += " AND " + valColumn + ">:val";
                break;
            case GE:
                keyCondition += " AND " + valColumn + ">=:val";
                break;
            case LT:
                keyCondition += " AND " + valColumn + "<:val";
                break;
            case LE:
                keyCondition += " AND " + valColumn + "<=:val";
                break;
            case BETWEEN:
                keyCondition += " AND " + valColumn + " BETWEEN :val AND :val2";
                // The value is a two-element array of bounds; the lower bound replaces the single
                // :val set above.
                Object[] range = (Object[]) value;
                queryParams.put( ":val", getValueAttr( range[0] ) );
                queryParams.put( ":val2", getValueAttr( range[1] ) );
                break;
            case NOT_BETWEEN:
                // NOT_BETWEEN runs two queries with the bounds excluded: a recursive LT search
                // below range[0], then values above range[1]. For example, [10, 20] collects
                // values below 10 and above 20.
                range = (Object[]) value;
                // [-MIN-range[0]], ]range[1] - MAX]
                // first search every element till range[0]
                search( range[0], new SearchCondition( condition, SearchCondition.SearchTermOperator.LT ), map, token );
                // then elements after range[1]
                keyCondition += " AND " + valColumn + ">:val";
                queryParams.put( ":val", getValueAttr( range[1] ) );
                break;
            case Unequals:
                // first search every element till value
                search( value, condition, map, token, indexName, keyCondition + " AND " + valColumn + "<:val",
                        queryParams, filter );
                // then elements after value
                keyCondition += " AND " + valColumn + ">:val";
                break;
            case Contains:
                // A filter is applied after the read, so this scans every item of the tag.
                filter = "contains(" + valColumn + ",:val)";
                indexName = null;
                break;
            default:
                throw new IllegalStateException( "Unknown operator: " + condition.getOperator() );
        }
        search( value, condition, map, token, indexName, keyCondition, queryParams, filter );
    }

    private void search( Object value, SearchCondition condition, SearchResultHolder<ID> map, String token,
                         String indexName, String keyCondition, Map<String, AttributeValue> queryParams,
                         String filter )
    {
        String tag = getTag();
        QueryRequest.Builder builder =
                QueryRequest.builder().tableName( tableName ).indexName( indexName ).projectionExpression( "id" )
                        .keyConditionExpression( keyCondition ).filterExpression( filter )
                        .expressionAttributeValues( queryParams );
        // DynamoDbUtils.iterate receives the builder and calls the callback for each returned
        // item.
        DynamoDbUtils.iterate( builder, item -> {
            Object val = valFromItem( item );
            if( val == null && switch( condition.getOperator() )
            {
                case Equals, Unequals -> false;
                default -> true;
            } )
            {
                // null values only count for Equals and Unequals
                return;
            }
            // marks whether the stored value matches the searched value exactly
            boolean equals = Objects.equals( val, value );
            ID id = idFromItem( item );
            // Each id is added with the tag and token of this search, so the holder can combine
            // results per condition.
            map.add( id, equals, tag, token, condition );
        } );
    }

    @Override
    protected void getAllIds( SearchResultHolder<ID> map, SearchCondition condition )
    {
        String tag = getTag();
        Map<String, AttributeValue> queryParams = new HashMap<>( 2 );
        queryParams.put( ":tag", AttributeValue.fromS( tag ) );
        // for number-types the empty value is 'null' for string-types it is an empty string
        queryParams.put( ":nullval", AttributeValue.fromS( "null : " ) );
        queryParams.put( ":emptyval", AttributeValue.fromS( " : " ) );
        // Reads every item of the tag. The filter drops keys starting with "null : " or " : ",
        // which are null and empty-string values, so only ids with a real value are added, each as
        // an exact match with an empty token.
        QueryRequest.Builder builder = QueryRequest.builder().tableName( tableName ).indexName( valColumn )
                .projectionExpression( "id" ).keyConditionExpression( "tag=:tag" )
                .filterExpression( "NOT begins_with(id,:nullval) AND NOT begins_with(id,:emptyval)" )
                .expressionAttributeValues( queryParams );
        batch.flushAndWait();
        DynamoDbUtils.iterate( builder, item -> {
            ID id = idFromItem( item );
            map.add( id, true, tag, "", condition );
        } );
    }

    @Override
    protected void finishIndexing()
    {
        // Starts writing the queued tokens before the metadata is stored.
        batch.flush();
        if( !isValid )
        {
            Map<String, AttributeValue> attrs = new HashMap<>();
            attrs.put( "version", AttributeValue.fromS( FORMAT_VERSION ) );
            attrs.put( "datatype", AttributeValue.fromS( getDataType().toString() ) );
            attrs.put( "iddatatype", AttributeValue.fromS( idType.getSimpleName() ) );
            // Written only once per index; later calls skip this because isValid is now true.
            index.putMainItem( tableName + DELIMITER + getTag(), attrs );
            isValid = true;
        }
        // Waits until all tokens and the metadata are stored, so the index counts as complete only
        // after its data is written.
        batch.flushAndWait();
    }

    @Override
    protected Object getMinToken()
    {
        return getMinMaxToken( true );
    }

    @Override
    protected Object getMaxToken()
    {
        return getMinMaxToken( false );
    }

    @Nullable
    private Object getMinMaxToken( boolean forward )
    {
        // Ascending order gives the minimum and descending the maximum; two items are enough to
        // step over one leading null.
        QueryRequest.Builder request = createIteratorBuilder( forward, null ).limit( 2 );
        batch.flushAndWait();
        List<Map<String, AttributeValue>> items = DynamoDbPersistence.getClient().query( request.build() ).items();
        if( !items.isEmpty() )
        {
            Object val = valFromItem( items.get( 0 ) );
            if( val == null && items.size() > 1 )
            {
                // we could have the null values on the first place
                val = valFromItem( items.get( 1 ) );
            }
            return val;
        }
        return null;
    }

    @Nonnull
    private QueryRequest.Builder createIteratorBuilder( boolean forward, Comparable<?> startsWith )
    {
        Map<String, AttributeValue> queryParams = new HashMap<>( 2 );
        queryParams.put( ":tag", AttributeValue.fromS( getTag() ) );
        String dbFilter = "tag=:tag";
        // An empty string prefix adds no condition, so every value of the tag is returned;
        // non-string values are matched for equality.
        if( startsWith != null )
        {
            if( startsWith.getClass() == String.class )
            {
                String prefix = (String) startsWith;
                if( !prefix.isEmpty() )
                {
                    dbFilter += " AND begins_with(" + valColumn + ",:val)";
                    queryParams.put( ":val", getValueAttr( startsWith ) );
                }
            }
            else
            {
                dbFilter += " AND " + valColumn + "=:val";
                queryParams.put( ":val", getValueAttr( startsWith ) );
            }
        }
        return QueryRequest.builder().tableName( tableName ).indexName( valColumn ).scanIndexForward( forward )
                .projectionExpression( "id" ).keyConditionExpression( dbFilter )
                .expressionAttributeValues( queryParams );
    }

    @Override
    @Nonnull
    protected <T> Iterator<T> createIterator( boolean forward, @Nonnull IteratorType itType,
                                              @Nullable Comparable<?> startsWith, @Nonnull Predicate<ID> filter,
                                              @Nullable Function<Object, String> formatter )
    {
        QueryRequest.Builder builder = createIteratorBuilder( forward, startsWith );
        batch.flushAndWait();
        return new Iterator<>()
        {

            // The iterator object itself marks "nothing seen yet", which no real value can equal;
            // in the deque it also stands for null, because ArrayDeque rejects null elements.
            private Object last = this, lastVal = this;

            private ArrayDeque<Object> list = new ArrayDeque<>();

            // Null before the first query; an empty key means the last page has been read, which
            // ends the fetch loop.
            private Map<String, AttributeValue> lastEvaluatedKey;

            private HashSet<ID> entryIDs;

            @Override
            public boolean hasNext()
            {
                // Keeps fetching pages until something can be returned or no page is left, since
                // the filter can empty a whole page.
                while( list.isEmpty() && ( lastEvaluatedKey == null || !lastEvaluatedKey.isEmpty() ) )
                {
                    QueryResponse response = DynamoDbPersistence.getClient().query( builder.build() );
                    List<Map<String, AttributeValue>> items = response.items();
                    for( var item : items )
                    {
                        ID id = idFromItem( item );
                        if( !filter.test( id ) )
                        {
                            continue;
                        }

                        Object val = valFromItem( item );
                        Object next;
                        switch( itType )
                        {
                            case ID:
                                next = id;
                                break;
                            case VALUES:
                                next = (formatter != null && val != null) ? formatter.apply( val ) : val;
                                break;
                            // ENTRY groups consecutive ids with equal values. For example, items
                            // (1,a), (1,b), (2,c) queue the entry 1→{a,b} when value 2 arrives;
                            // 2→{c} is added after the last page.
                            case ENTRY:
                                if( this.entryIDs == null )
                                {
                                    this.entryIDs = new HashSet<>();
                                    // The entry keeps a reference to the set, so ids added later
                                    // still appear in it.
                                    last = new AbstractMap.SimpleEntry<>( val, entryIDs );
                                }
                                else
                                {
                                    if( !Objects.equals( val, lastVal ) )
                                    {
                                        this.list.add( last );
                                        this.entryIDs = new HashSet<>();
                                        last = new AbstractMap.SimpleEntry<>( val, entryIDs );
                                    }
                                }
                                this.entryIDs.add( id );
                                lastVal = val;
                                // Skips the duplicate check below, because entries are queued only
                                // when the value changes.
                                continue;
                            default:
                                throw new IllegalStateException( "Unkown type: " + itType );
                        }
                        // values are sorted, so consecutive duplicates are skipped
                        if( !Objects.equals( next, last ) || !Objects.equals( val, lastVal ) )
                        {
                            last = next;
                            lastVal = val;
                            list.add( next == null ? this : next );
                        }
                    }
                    lastEvaluatedKey = response.lastEvaluatedKey();
                    // The next query continues after the last key read; an empty key ends the loop
                    // at the while condition.
                    builder.exclusiveStartKey( lastEvaluatedKey );
                }
                if( itType == IteratorType.ENTRY )
                {
                    // add the last group once all pages are read; an empty result has none
                    if( last != null && entryIDs != null && lastEvaluatedKey.isEmpty() )
                    {
                        list.add( last );
                        last = null;
                    }
                }
                return !list.isEmpty();
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next()
            {
                // Calls hasNext so that a call to next without hasNext still fetches the next
                // page.
                if( hasNext() )
                {
                    Object val = list.pop();
                    // Turns the null placeholder back into null.
                    return (T) ( val == this ? null : val );
                }
                throw new NoSuchElementException();
            }
        };
    }

    private void notifySearchResultListener( @Nullable Comparable<?> value )
    {
        // Called after each queued add or remove, so listeners learn which value changed.
        this.searchListeners.notifySearchResultListener( value );
    }

    protected void handleTokenChangedListener( @Nonnull Comparable<?> token,
                                               @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        // Delegates to the shared container; add decides whether the listener is registered or
        // removed for this token.
        searchListeners.handleTokenChangedListener( token, listener, add );
    }

    protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher,
                                               @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        // Matcher-based listeners go to the container's matcher registry instead of the token one.
        searchListeners.handleMatcherChangedListener( matcher, listener, add );
    }
}
