package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.SqlParameter;
import com.azure.cosmos.models.SqlQuerySpec;
import com.inet.annotations.JsonData;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.searchlistener.SearchListenerContainer;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.ListenerTokenMatcher;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.index.SearchResultListener;
import com.inet.search.index.TagIndex;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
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

/**
 * Implementation of a tag index, a persistent correlation between an entry and a value
 *
 */
public class AzureCosmosTagIndex<ID> extends TagIndex<ID>
{

    /**
     * A POJO data class to store entries with a specific value in the value collection
     */
    @JsonData
    private static class ValuePOJO
    {
        public String id;
        public String tag;
        public Object val;
        public String idVal;
    }

    /**
     * Special POJO data class to store long entries with a specific value in the value collection. Used if the data
     * type of the index is Long.
     */
    @JsonData
    private static class LongValuePOJO extends ValuePOJO
    {
        /**
         * @param val new value
         */
        public void setVal( Long val )
        {
            super.val = val;
        }

        /**
         * @return Value
         */
        public Long getVal()
        {
            return (Long)super.val;
        }
    }

    /**
     * Stored with each tag's attribute record in finishIndexing(); a stored value that differs
     * marks the index invalid on load, so a full rebuild follows.
     */
    private static final String FORMAT_VERSION = "1";

    private static final Json JSON = new Json();

    private AzureCosmosSearchIndexPersistence<ID> index;

    private boolean isValid;

    private final Class<ID> idType;

    private final Class<? extends ValuePOJO> deserializeValueClass;

    private SearchListenerContainer<ID> searchListeners;

    /**
     * At most 10 asynchronous writes are in flight; an eleventh add() first waits for the oldest
     * to finish.
     */
    private final MonoQueue queue = new MonoQueue(10);

    /**
     * The constructor used to create a new or read an existing search index.
     *
     * @param index The persistence key value view.
     * @param searchTag The name of the index defined by the caller
     * @param engine The engine that receive the events
     * @param copy if true then the TagIndex created to copy data and not for listener events. This task force a update
     * on start.
     * @param listeners The container that handle the SearchResultListener
     */
    AzureCosmosTagIndex( @Nonnull AzureCosmosSearchIndexPersistence<ID> index, @Nonnull SearchTag searchTag,
                         @Nonnull IndexSearchEngine<ID> engine, boolean copy, SearchListenerContainer<ID> listeners )
    {
        super( searchTag );
        this.index = index;
        this.searchListeners = listeners;

        idType = engine.getIdType().getType();

        // A copy index never reads the stored attributes, so isNew() reports true and forces a
        // full update.
        isValid = false;
        if( !copy )
        {
            AzureCosmosSearchIndexPersistence.AttributePOJO item = AzureCosmosPersistence.readItem(
                index.getAttributeCollection(), searchTag.getTag(), AzureCosmosSearchIndexPersistence.AttributePOJO.class );
            if( item != null )
            {
                String data = item.val;
                if( data != null )
                {
                    Map<String, String> attr = new Json().fromJson( data, Map.class );
                    // The index is reused only if the format version, value data type and ID type
                    // all match what finishIndexing() wrote; any mismatch or missing key means a
                    // rebuild.
                    isValid = FORMAT_VERSION.equals( attr.get( "version" ) ) && Objects.equals( attr.get( "datatype" ), getDataType().toString() )
                        && Objects.equals( attr.get( "iddatatype" ), idType.getSimpleName() );
                }
            }
        }

        // Long values need LongValuePOJO so the JSON reader gives back Long instead of another
        // number type; without it the equality checks in search() and the iterator would fail
        // against Long inputs.
        switch( getDataType() )
        {
            case Long:
                deserializeValueClass = LongValuePOJO.class;
                break;
            default:
                deserializeValueClass = ValuePOJO.class;
        }

    }

    void setIndex( AzureCosmosSearchIndexPersistence<ID> index )
    {
        this.index = index;
    }

    /**
     * Returns whether the index should be reset for full updates.
     *
     * @return true: a full update is required.
     */
    @Override
    protected boolean isNew()
    {
        return !isValid;
    }

    /**
     * Convert an ID value to JSON.
     *
     * @param id the ID to convert
     * @return the created JSON
     */
    private String idToJson( ID id )
    {
        return JSON.toJson( id );
    }

    /**
     * Convert an JSON value to the ID type.
     *
     * @param serialize Data to read
     * @return the loaded ID value
     */
    private ID idFromJson( String serialize )
    {
        return JSON.fromJson( serialize, idType );
    }

    private @Nullable ValuePOJO createItem( ID id, Comparable<?> value )
    {
        ValuePOJO item = new ValuePOJO();
        String tag = getTag();
        item.tag = tag;
        // The document id is derived from tag, ID and value, so adding the same pair twice upserts
        // one document and removeToken() can rebuild the same id to delete it. The URL-safe
        // alphabet keeps the id clear of '/' and '+'.
        item.id = Base64.getUrlEncoder().encodeToString( (tag + id + value).getBytes( StandardCharsets.UTF_8 ) );
        item.idVal = idToJson( id );
        item.val = value;
        return item;
    }

    /**
     * Add a single token with an id to this index
     *
     * @param id the id to add
     * @param value the value of the token
     * @return true if add was performed, false if it is already in
     */
    @Override
    protected boolean addToken( ID id, Comparable<?> value )
    {
        ValuePOJO item = createItem( id, value );

        // The write is only queued here, so it may still be running when this returns; reads call
        // queue.block() first so they see it. The method always returns true, even for a
        // duplicate.
        queue.add( index.getAsyncValueCollection().upsertItem( item ) );
        notifySearchResultListener( value );
        return true;
    }

    /**
     * Remove the value from the index
     *
     * @param id ID to remove
     * @param value value to remove
     * @return true if a item is not present any more
     */
    @Override
    protected boolean removeToken( ID id, Comparable<?> value )
    {
        ValuePOJO item = createItem( id, value );

        // The delete runs asynchronously; this handler only runs if it fails, inside a later
        // queue.block() call.
        queue.add( index.getAsyncValueCollection().deleteItem( item, null ), th -> {
            if( th instanceof CosmosException )
            {
                CosmosException e = (CosmosException)th;
                // Any status other than 404 is rethrown. A 404 is retried once with the blocking
                // client, and any failure of that retry is dropped, so removing an absent token is
                // not an error.
                if( e.getStatusCode() != 404 )
                {
                    throw AzureCosmosPersistence.userFriendlyException( e );
                }
                try
                {
                    index.getValueCollection().deleteItem( item, null );
                }
                catch( Exception f )
                {
                    // ignore
                }
            }
            else
            {
                // Errors that are not Cosmos errors are rethrown unchanged.
                ErrorCode.throwAny( th );
            }
        } );
        notifySearchResultListener( value );
        return true;
    }

    /**
     * Search for a certain condition on this values of this index
     *
     * @param value the value to search
     * @param condition the condition to process
     * @param map the resulting map
     * @param token identifier of the tag name
     */
    @Override
    protected void search( Object value, SearchCondition condition, SearchResultHolder<ID> map, String token )
    {
        String where;
        List<SqlParameter> params = null;
        Object pValue = value;

        switch( condition.getOperator() )
        {
            // A string is turned into a LIKE prefix pattern with its wildcards escaped. A
            // non-string value falls through to Equals, so StartsWith on a number means an exact
            // match.
            case StartsWith:
                if( pValue.getClass() == String.class )
                {
                    pValue = AzureCosmosPersistence.escapeLikePattern( (String)pValue ) + '%';
                    where = "c.val like @val";
                    break;
                }

            case Equals:
                where = "c.val = @val";
                break;
            case Contains:
                // Contains only applies to strings; for any other value the search adds no
                // results.
                if( pValue.getClass() != String.class )
                {
                    return;
                }
                pValue = '%' + AzureCosmosPersistence.escapeLikePattern( (String)pValue ) + '%';
                where = "c.val like @val";
                break;
            case GT:
                where = "c.val > @val";
                break;
            case GE:
                where = "c.val >= @val";
                break;
            case LT:
                where = "c.val < @val";
                break;
            case LE:
                where = "c.val <= @val";
                break;
            case Unequals:
                where = "c.val <> @val";
                break;
            case BETWEEN:
                Object[] range = (Object[])value;
                where = "(c.val BETWEEN @val1 AND @val2)";
                // The value must be an Object array holding lower and upper bounds at index 0 and
                // 1. BETWEEN includes both bounds.
                params = Arrays.asList( new SqlParameter( "@val1", range[0] ), new SqlParameter( "@val2", range[1] ) );
                break;
            case NOT_BETWEEN:
                range = (Object[])value;
                where = "(c.val NOT BETWEEN @val1 AND @val2)";
                params = Arrays.asList( new SqlParameter( "@val1", range[0] ), new SqlParameter( "@val2", range[1] ) );
                break;
            case IN:
                // Builds one OR term per element with numbered parameters, e.g. [a, b] gives
                // "(c.val = @v0 OR c.val = @v1)". An empty collection has no hits.
                StringBuilder builder = new StringBuilder( "(" );
                params = new ArrayList<>();
                int i = 0;
                for( Object val : (Collection<?>)value )
                {
                    if( i > 0 )
                    {
                        builder.append( " OR " );
                    }
                    builder.append( "c.val = @v" ).append( i );
                    params.add( new SqlParameter( "@v" + i, val ) );
                    i++;
                }
                if( i == 0 )
                {
                    return;
                }
                builder.append( ')' );
                where = builder.toString();
                break;
            default:
                throw new IllegalStateException( "Unknown operator: " + condition.getOperator() );
        }

        String tag = getTag();
        if( params == null )
        {
            // Single-value operators all bind @val; the range and IN cases have already set their
            // own parameters.
            params = Arrays.asList( new SqlParameter( "@val", pValue ) );
        }

        try
        {
            SqlQuerySpec sql = new SqlQuerySpec( "SELECT c.idVal, c.val FROM c WHERE c.tag = '" + tag + "' AND " + where, params );
            // Pending writes from this index must finish before reading, or the query could miss
            // recent adds and removes.
            queue.block();
            for( ValuePOJO item : index.getValueCollection().queryItems( sql, null, deserializeValueClass ) )
            {
                ID id = idFromJson( item.idVal );
                Object val = item.val;
                // Marks an exact hit as opposed to a pattern or range hit. For a LIKE search this
                // compares against the raw input, not the pattern.
                boolean equals = Objects.equals( val, value );
                map.add( id, equals, tag, token, condition );
            }
        }
        catch( CosmosException ex )
        {
            PersistenceLogger.LOGGER.error( "Search error for condition: '" + where + "' and value '" + value + "'" );
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }
    }

    /**
     * Get all IDs for a certain condition
     *
     * @param map the resulting map
     * @param condition to created to search for
     */
    @Override
    protected void getAllIds( SearchResultHolder<ID> map, SearchCondition condition )
    {
        try
        {
            String tag = getTag();
            String sql = "SELECT DISTINCT VALUE c.idVal FROM c WHERE c.tag = '" + tag + "' AND ";
            // For string-typed indexes, "> ''" skips null and empty strings. Other types only skip
            // null values; a number compared with null would match nothing.
            switch( getDataType() )
            {
                case ID:
                case String:
                case StringMap:
                    sql += "c.val > ''";
                    break;
                default:
                    sql += "NOT IS_NULL(c.val)";
                    break;
            }
            queue.block();
            for( String idVal : index.getValueCollection().queryItems( sql, null, String.class ) )
            {
                ID id = idFromJson( idVal );
                map.add( id, true, tag, "", condition );
            }
        }
        catch( CosmosException ex )
        {
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }
    }

    /**
     * Notify the index, that all values are added and indexing is done, if performance optimization is needed it could
     * be done here
     */
    @Override
    protected void finishIndexing()
    {
        if( !isValid )
        {
            // The attribute record is written before the queue is drained, so it can be saved even
            // if some queued writes later fail.
            Map<String, String> attr = new HashMap<>();
            attr.put( "version", FORMAT_VERSION );
            attr.put( "datatype", getDataType().toString() );
            attr.put( "iddatatype", idType.getSimpleName() );
            AzureCosmosSearchIndexPersistence.AttributePOJO item = new AzureCosmosSearchIndexPersistence.AttributePOJO();
            item.id = getTag();
            item.val = new Json().toJson( attr );
            index.getAttributeCollection().upsertItem( item );
            isValid = true;
        }

        try
        {
            // Failures of queued writes are only logged here, so indexing still finishes.
            queue.block();
        }
        catch( Throwable th )
        {
            PersistenceLogger.LOGGER.error( th );
        }
    }

    /**
     * The token with the minimum value
     *
     * @return the token or null if not supported
     */
    @Override
    protected Object getMinToken()
    {
        return getMinMaxToken( "MIN" );
    }

    /**
     * The token with the maximum value
     *
     * @return the token or null if not supported
     */
    @Override
    protected Object getMaxToken()
    {
        return getMinMaxToken( "MAX" );
    }

    private @Nullable Object getMinMaxToken( String aggregate )
    {
        String tag = getTag();
        // An empty tag still returns a row whose value is undefined. Reading that row can throw
        // NullPointerException, which is caught below and becomes null.
        String sql = "SELECT VALUE " + aggregate + "( c.val ) FROM c WHERE c.tag = '" + tag + "' AND NOT IS_NULL(c.val)";
        try
        {
            queue.block();
            Iterator<?> iterator = index.getValueCollection().queryItems( sql, null, getDataClass() ).iterator();
            if( iterator.hasNext() )
            {
                return iterator.next();
            }
            return null;
        }
        catch( NullPointerException ex )
        {
            // this is possible in case the value is null
            return null;
        }
        catch( CosmosException ex )
        {
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }
    }

    /**
     * Create an iterator for the index.
     *
     * @param asc true means asc order otherwise desc will be used
     * @param it the type of the iterator used
     * @param startsWith the value with the data starts. If the startsWith is a string the value start with characters
     * should be found. If a non string value is set the value of this index must be equal to the value set.
     * @param predicate A filter operation that allows to filter to filter specific result. An non accepted entry will
     * be removed.
     * @param formatter the optional formatter to convert the value to String if the IteratorType VALUE used
     * @return the new created iterator
     */
    @Override
    protected @Nonnull <T> Iterator<T> createIterator( boolean asc, @Nonnull IteratorType it, @Nullable Comparable<?> startsWith, @Nonnull Predicate<ID> predicate,
                                                       @Nullable Function<Object, String> formatter )
    {
        try
        {
            String sqlStr = "SELECT * FROM c WHERE c.tag = '" + getTag() + '\'';
            SqlParameter param = null;

            if( startsWith != null )
            {
                if( startsWith.getClass() == String.class )
                {
                    // An empty string puts no filter on the value and the iterator returns the
                    // whole tag.
                    if( !((String)startsWith).isEmpty() )
                    {
                        sqlStr += " AND c.val LIKE @val";
                        param = new SqlParameter( "@val", AzureCosmosPersistence.escapeLikePattern( (String)startsWith ) + '%' );
                    }
                }
                else
                {
                    sqlStr += " AND c.val = @val";
                    param = new SqlParameter( "@val", startsWith );
                }
            }

            // Every row has the same tag, so only c.val decides the order. The tag term keeps the
            // ORDER BY on the same fields as the tag filter.
            sqlStr += " ORDER BY c.tag " + (asc ? "ASC" : "DESC") + ", c.val " + (asc ? "ASC" : "DESC");

            SqlQuerySpec sql = new SqlQuerySpec( sqlStr );
            if( param != null )
            {
                sql.setParameters( Arrays.asList( param ) );
            }

            queue.block();
            Iterator<? extends ValuePOJO> dbIt = index.getValueCollection().queryItems( sql, null, deserializeValueClass ).iterator();
            return new Iterator<T>()
            {
                private boolean hasNext;

                private Object next;

                // Starts as the iterator itself, which cannot equal any result. This way the first
                // row is never mistaken for a repeat, even when its value is null.
                private Object last = this;

                private Object lastVal = this;

                private HashSet<ID> entryIDs;

                public boolean hasNext()
                {
                    try
                    {
                        while( !hasNext && dbIt.hasNext() )
                        {
                            ValuePOJO item = dbIt.next();
                            ID id = idFromJson( item.idVal );
                            if( predicate.test( id ) )
                            {
                                Object val = item.val;
                                switch( it )
                                {
                                    case ID:
                                        next = id;
                                        break;
                                    case VALUES:
                                        next = formatter != null && val != null ? formatter.apply( val ) : val;
                                        break;
                                    case ENTRY:
                                        // ENTRY groups the sorted rows into (value, set of IDs)
                                        // pairs. A group is only emitted when a row with a new
                                        // value arrives, or at the end of the results.
                                        if( entryIDs == null )
                                        {
                                            entryIDs = new HashSet<>();
                                            entryIDs.add( id );
                                            last = new AbstractMap.SimpleEntry<>( val, entryIDs );
                                        }
                                        else
                                        {
                                            if( !Objects.equals( val, lastVal ) )
                                            {
                                                next = last;
                                                hasNext = true;
                                                lastVal = val;
                                                entryIDs = new HashSet<>();
                                                entryIDs.add( id );
                                                last = new AbstractMap.SimpleEntry<>( val, entryIDs );
                                                return true;
                                            }
                                            entryIDs.add( id );
                                        }
                                        lastVal = val;
                                        continue;
                                    default:
                                        throw new IllegalStateException( "Unkown type: " + it );
                                }
                                // Drops a row whose result and value both match the previous row,
                                // e.g. the same value repeated in VALUES mode.
                                if( Objects.equals( next, last ) && Objects.equals( val, lastVal ) )
                                {
                                    continue;
                                }
                                last = next;
                                lastVal = val;
                                hasNext = true;
                                return true;
                            }
                        }
                        // Emits the last ENTRY group once the results run out and no element is
                        // pending. Setting last to null makes sure it is emitted only once.
                        if( !hasNext && it == IteratorType.ENTRY && last != null && last != this )
                        {
                            next = last;
                            hasNext = true;
                            last = null;
                        }
                        return hasNext;
                    }
                    catch( CosmosException ex )
                    {
                        throw AzureCosmosPersistence.userFriendlyException( ex );
                    }
                }

                @SuppressWarnings( { "rawtypes", "unchecked" } )
                public T next()
                {
                    if( hasNext() )
                    {
                        // Clears the flag so the next hasNext() moves forward; calling hasNext()
                        // again without next() keeps the same element.
                        hasNext = false;
                        return (T)next;
                    }
                    throw new NoSuchElementException();
                }
            };
        }
        catch( CosmosException ex )
        {
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }
    }

    /**
     * Register a listener for a special token
     *
     * @param token the token to be listen or null if the ListenerTokenMatcher should be used
     * @param listener the listener to register
     * @param add true adds the listener for add events, false add the listener to delete events
     */
    protected void handleTokenChangedListener( @Nonnull Comparable<?> token, @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        searchListeners.handleTokenChangedListener( token, listener, add );
    }

    /**
     * Register a listener for a special token
     *
     * @param matcher the ListenerTokenMatcher should be used
     * @param listener the listener to register
     * @param add true adds the listener for add events, false add the listener to delete events
     */
    protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher, @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        searchListeners.handleMatcherChangedListener( matcher, listener, add );
    }

    private void notifySearchResultListener( @Nullable Comparable<?> value )
    {
        searchListeners.notifySearchResultListener( value );
    }

}
