/*
 * Stores the tokens of one search tag as documents in the value collection of a MongoDB search
 * index, and answers searches, min/max queries and sorted iteration from them. The constructor
 * reads the tag's format document to decide whether stored tokens can be reused; isNew reports the
 * result, and finishIndexing writes the format document and sets the flag. Each token change goes
 * straight to the collection as an upsert or delete, then notifies the listener container for that
 * value. IDs are stored as JSON strings and parsed back into the engine's ID class; values are
 * stored as numbers or strings and converted back by the tag's data type.
 */
package com.inet.persistence.mongodb;

import static com.inet.persistence.mongodb.MongoDbSearchIndexPersistence.ID;
import static com.inet.persistence.mongodb.MongoDbSearchIndexPersistence.TAG;
import static com.inet.persistence.mongodb.MongoDbSearchIndexPersistence.VAL;

import com.inet.lib.json.Json;
import com.inet.persistence.spi.searchlistener.SearchListenerContainer;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.ListenerTokenMatcher;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.index.SearchResultListener;
import com.inet.search.index.TagIndex;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Implementation of a tag index, a persistent correlation between an entry and a value. Each token is a document
 * {tag, id (the ID as JSON), val} in the value collection of the search index.
 *
 * @param <ID> the type of the ID
 */
class MongoDbTagIndex<ID> extends TagIndex<ID>
{

    /**
     * Stored in the format document of the tag; a stored value that differs marks the index invalid, so a full
     * rebuild follows.
     */
    private static final String                    FORMAT_VERSION = "1";

    /**
     * One shared converter turns IDs into the JSON strings kept in the id field and parses them
     * back.
     */
    private static final Json                      JSON           = new Json();

    private final MongoDbSearchIndexPersistence<ID> index;

    /**
     * The class the stored JSON id strings are parsed into, taken from the engine in the
     * constructor.
     */
    private final Class<ID>                        idType;

    private final SearchListenerContainer<ID>      searchListeners;

    /**
     * False until a matching format document is found or finishIndexing writes one; a copy never
     * runs the check, so it starts false and is reported new.
     */
    private boolean                                isValid;

    /**
     * The constructor used to create a new or read an existing tag index.
     *
     * @param index the search index persistence
     * @param searchTag the tag
     * @param engine the engine
     * @param copy true if the tag index fills a copy, which is always rebuilt
     * @param listeners the container that handles the SearchResultListener
     */
    MongoDbTagIndex( @Nonnull MongoDbSearchIndexPersistence<ID> index, @Nonnull SearchTag searchTag, @Nonnull IndexSearchEngine<ID> engine, boolean copy,
                     SearchListenerContainer<ID> listeners )
    {
        super( searchTag );
        this.index = index;
        this.searchListeners = listeners;
        idType = engine.getIdType().getType();
        // A copy skips the format check and keeps isValid false, so it is always filled from
        // scratch.
        if( !copy )
        {
            Document format = index.getCollection().find( Filters.eq( "_id", MongoDbSearchIndexPersistence.formatId( getTag() ) ) ).first();
            // Version, data type name and simple name of the ID class must all match; a missing
            // document gives false. Example: if the ID class changed from Integer to String,
            // "iddatatype" differs and isNew returns true.
            isValid = format != null && FORMAT_VERSION.equals( format.getString( "version" ) )
                && Objects.equals( format.getString( "datatype" ), getDataType().toString() )
                && Objects.equals( format.getString( "iddatatype" ), idType.getSimpleName() );
        }
    }

    @Override
    protected boolean isNew()
    {
        return !isValid;
    }

    /**
     * The value as stored: numbers and strings as they are, other values as string.
     */
    private static Object toBson( Object value )
    {
        // Example: 42L and "abc" are stored unchanged, null stays null, and any other object is
        // stored as its toString text.
        return value == null || value instanceof Number || value instanceof String ? value : value.toString();
    }

    /**
     * The stored value as the Java type of the tag's data type.
     */
    private Object fromBson( Object val )
    {
        // Strings and nulls pass as they are; numbers are mapped to the tag's data type so they
        // compare equal to searched values, e.g. a stored Integer 5 for a Long tag becomes 5L.
        if( !( val instanceof Number ) )
        {
            return val;
        }
        switch( getDataType() )
        {
            case Date:
            case Long:
                return ( (Number)val ).longValue();
            case Integer:
            case IntegerMap:
                return ( (Number)val ).intValue();
            case Double:
                return ( (Number)val ).doubleValue();
            default:
                return val;
        }
    }

    private Bson tokenFilter( ID id, Comparable<?> value )
    {
        // Matches exactly one token: same tag, same JSON id and same stored value.
        return Filters.and( Filters.eq( TAG, getTag() ), Filters.eq( ID, JSON.toJson( id ) ), Filters.eq( VAL, toBson( value ) ) );
    }

    @Override
    protected boolean addToken( ID id, Comparable<?> value )
    {
        Document token = new Document( TAG, getTag() ).append( ID, JSON.toJson( id ) ).append( VAL, toBson( value ) );
        // Upsert under the exact token filter keeps one document per tag, id and value, so adding
        // the same token twice replaces it instead of duplicating it.
        index.getCollection().replaceOne( tokenFilter( id, value ), token, new ReplaceOptions().upsert( true ) );
        searchListeners.notifySearchResultListener( value );
        return true;
    }

    @Override
    protected boolean removeToken( ID id, Comparable<?> value )
    {
        // Removing a token that is not stored is no error; it still returns true and notifies the
        // listeners.
        index.getCollection().deleteMany( tokenFilter( id, value ) );
        searchListeners.notifySearchResultListener( value );
        return true;
    }

    @Override
    protected void search( Object value, SearchCondition condition, SearchResultHolder<ID> map, String token )
    {
        // The stored form is used for database comparisons, while the original value is kept for
        // the string regex and the exact-match flag.
        Object val = toBson( value );
        Bson filter;
        switch( condition.getOperator() )
        {
            case StartsWith:
                // A prefix match only for strings, any other value must be equal.
                if( value instanceof String )
                {
                    // Pattern.quote makes regex characters in the text match literally and "^"
                    // anchors it, so "a.b" matches "a.bc" but not "axbc".
                    filter = Filters.regex( VAL, "^" + Pattern.quote( (String)value ) );
                    break;
                }
                // fall-through
            case Equals:
                filter = Filters.eq( VAL, val );
                break;
            case Contains:
                if( !( value instanceof String ) )
                {
                    // Contains on a non-string value adds no results at all.
                    return;
                }
                filter = Filters.regex( VAL, Pattern.quote( (String)value ) );
                break;
            case GT:
                filter = Filters.gt( VAL, val );
                break;
            case GE:
                filter = Filters.gte( VAL, val );
                break;
            case LT:
                filter = Filters.lt( VAL, val );
                break;
            case LE:
                filter = Filters.lte( VAL, val );
                break;
            case Unequals:
                filter = Filters.ne( VAL, val );
                break;
            case BETWEEN:
                // The value must be a two-element array with inclusive bounds; [10, 20] matches
                // 10, 15 and 20.
                Object[] range = (Object[])value;
                filter = Filters.and( Filters.gte( VAL, toBson( range[0] ) ), Filters.lte( VAL, toBson( range[1] ) ) );
                break;
            case NOT_BETWEEN:
                range = (Object[])value;
                // The complement of BETWEEN: with [10, 20] it matches 9 and 21 but not 10 or 20.
                filter = Filters.or( Filters.lt( VAL, toBson( range[0] ) ), Filters.gt( VAL, toBson( range[1] ) ) );
                break;
            case IN:
                List<Object> values = new ArrayList<>();
                // The value must be an Iterable; each element is converted like a single value.
                for( Object v : (Iterable<?>)value )
                {
                    values.add( toBson( v ) );
                }
                filter = Filters.in( VAL, values );
                break;
            default:
                throw new IllegalStateException( "Unknown operator: " + condition.getOperator() );
        }
        String tag = getTag();
        // Restricting to this tag also leaves out the format documents, which have no tag field.
        for( Document doc : index.getCollection().find( Filters.and( Filters.eq( TAG, tag ), filter ) ) )
        {
            // marks whether the stored value matches the searched value exactly
            boolean equals = Objects.equals( fromBson( doc.get( VAL ) ), value );
            // Each matching document adds its ID, so an ID with two matching values is added twice
            // to the holder.
            map.add( JSON.fromJson( doc.getString( ID ), idType ), equals, tag, token, condition );
        }
    }

    @Override
    protected void getAllIds( SearchResultHolder<ID> map, SearchCondition condition )
    {
        // null and empty values do not count
        String tag = getTag();
        // distinct returns each ID once, however many non-empty values it has.
        Bson filter = Filters.and( Filters.eq( TAG, tag ), Filters.ne( VAL, null ), Filters.ne( VAL, "" ) );
        for( String id : index.getCollection().distinct( ID, filter, String.class ) )
        {
            map.add( JSON.fromJson( id, idType ), true, tag, "", condition );
        }
    }

    @Override
    protected void finishIndexing()
    {
        if( !isValid )
        {
            // Records the three properties that the constructor checks; the upsert under the
            // format id creates or overwrites the document.
            Document format = new Document( "version", FORMAT_VERSION ).append( "datatype", getDataType().toString() ).append( "iddatatype", idType.getSimpleName() );
            index.getCollection().replaceOne( Filters.eq( "_id", MongoDbSearchIndexPersistence.formatId( getTag() ) ), format, new ReplaceOptions().upsert( true ) );
            // Later calls skip the write, and isNew now returns false.
            isValid = true;
        }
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
    private Object getMinMaxToken( boolean min )
    {
        // Null values are excluded; the sort picks the lowest or highest value, and with mixed
        // types MongoDB's type order applies. An empty tag gives null.
        Document doc = index.getCollection().find( Filters.and( Filters.eq( TAG, getTag() ), Filters.ne( VAL, null ) ) )
                        .sort( min ? Sorts.ascending( VAL ) : Sorts.descending( VAL ) ).first();
        return doc == null ? null : fromBson( doc.get( VAL ) );
    }

    @Override
    protected @Nonnull <T> Iterator<T> createIterator( boolean asc, @Nonnull IteratorType it, @Nullable Comparable<?> startsWith, @Nonnull Predicate<ID> predicate,
                                                       @Nullable Function<Object, String> formatter )
    {
        Bson filter = Filters.eq( TAG, getTag() );
        // A string gives a prefix match, any other non-null value an equality match, and null
        // iterates every token of the tag.
        if( startsWith instanceof String )
        {
            // an empty string iterates the whole tag
            if( !( (String)startsWith ).isEmpty() )
            {
                filter = Filters.and( filter, Filters.regex( VAL, "^" + Pattern.quote( (String)startsWith ) ) );
            }
        }
        else if( startsWith != null )
        {
            filter = Filters.and( filter, Filters.eq( VAL, toBson( startsWith ) ) );
        }
        // The cursor is opened once and read lazily by hasNext; the sort by value puts equal
        // values next to each other, which the grouping and duplicate skipping rely on.
        MongoCursor<Document> cursor = index.getCollection().find( filter ).sort( asc ? Sorts.ascending( VAL ) : Sorts.descending( VAL ) ).iterator();
        return new Iterator<T>()
        {
            // "this" marks that there is no element; a null element is possible
            private Object     next    = this;

            // The element produced last, or the group being filled in ENTRY mode; lastVal holds
            // its raw value for comparison.
            private Object     last    = this;

            private Object     lastVal = this;

            // The ID set of the group being filled in ENTRY mode; null before the first row and
            // after the final group is emitted.
            private HashSet<ID> entryIDs;

            @Override
            public boolean hasNext()
            {
                while( next == this && cursor.hasNext() )
                {
                    Document doc = cursor.next();
                    ID id = JSON.fromJson( doc.getString( ID ), idType );
                    // Rows whose ID fails the predicate are dropped before grouping, so they
                    // affect neither groups nor duplicate checks.
                    if( !predicate.test( id ) )
                    {
                        continue;
                    }
                    Object val = fromBson( doc.get( VAL ) );
                    if( it == IteratorType.ENTRY )
                    {
                        // The rows are sorted by value and grouped into (value, set of IDs); a group is emitted when a
                        // new value arrives, or at the end.
                        if( entryIDs == null || !Objects.equals( val, lastVal ) )
                        {
                            if( entryIDs != null )
                            {
                                // The previous group is complete; setting next ends the loop while
                                // the current row starts a new group. Example: rows (a,1), (a,2),
                                // (b,3) yield (a,{1,2}) when b arrives, then (b,{3}) at the end.
                                next = last;
                            }
                            entryIDs = new HashSet<>();
                            last = new AbstractMap.SimpleEntry<>( val, entryIDs );
                        }
                        entryIDs.add( id );
                        lastVal = val;
                        continue;
                    }
                    // ID mode yields the ID; the other modes yield the value, passed through the
                    // formatter only when one is given and the value is not null.
                    Object result = it == IteratorType.ID ? id : formatter != null && val != null ? formatter.apply( val ) : val;
                    // consecutive duplicates are skipped
                    if( !Objects.equals( result, last ) || !Objects.equals( val, lastVal ) )
                    {
                        // An element is emitted only when the result or the raw value differs from
                        // the previous one; values x, x, y yield x then y.
                        next = last = result;
                        lastVal = val;
                    }
                }
                // Once the cursor is exhausted, the last open group is emitted; clearing entryIDs
                // stops it from being emitted again.
                if( next == this && entryIDs != null )
                {
                    next = last;
                    entryIDs = null;
                }
                return next != this;
            }

            @SuppressWarnings( "unchecked" )
            @Override
            public T next()
            {
                // Calling hasNext here lets next work without a prior hasNext; resetting next to
                // the marker makes the following call read further rows.
                if( !hasNext() )
                {
                    throw new NoSuchElementException();
                }
                Object result = next;
                next = this;
                return (T)result;
            }
        };
    }

    @Override
    protected void handleTokenChangedListener( @Nonnull Comparable<?> token, @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        // Both listener methods delegate to the container created for this index and tag.
        searchListeners.handleTokenChangedListener( token, listener, add );
    }

    @Override
    protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher, @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        searchListeners.handleMatcherChangedListener( matcher, listener, add );
    }
}
