// Stand-in for the host program's com.inet.search.index.TagIndex (outside code): the base of a
// persistent index of one search tag. The host's search engine calls the abstract
// methods; this stand-in has no engine of its own.
package com.inet.search.index;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;

import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The index of one search tag: which ids have which values.
 *
 * @param <ID> the id type of the index
 */
public abstract class TagIndex<ID>
{
    /**
     * The token that stands for a null value, e.g. as a map key. Sorts before every other value.
     */
    public static final Comparable<?> NULL = new NullToken();

    /**
     * What an iterator of {@link #createIterator} returns: the ids, the values, or entries of a value with the
     * HashSet of its ids.
     */
    public enum IteratorType
    {
        ID, VALUES, ENTRY
    }

    private final SearchTag searchTag;

    /**
     * @param searchTag the tag that is indexed
     */
    protected TagIndex( @Nonnull SearchTag searchTag )
    {
        this.searchTag = searchTag;
    }

    /**
     * @return the tag name
     */
    @Nonnull
    public String getTag()
    {
        return searchTag.getTag();
    }

    /**
     * @return the type of the values
     */
    @Nonnull
    public SearchDataType getDataType()
    {
        return searchTag.getDataType();
    }

    /**
     * @return the Java class of the values: Integer, Long (also for Date), Double or String
     */
    @Nonnull
    public Class<?> getDataClass()
    {
        return dataClass( getDataType() );
    }

    /**
     * Converts the string form of a token (its toString()) back into a value of the tag's type.
     *
     * @param token the string form; the string form of {@link #NULL} gives NULL
     * @param tag the tag that gives the type
     * @return the value, or null for a null token
     * @throws NumberFormatException if a number type does not parse
     */
    @Nullable
    public static Object convertToken( @Nullable String token, @Nonnull SearchTag tag )
    {
        if( token == null )
        {
            return null;
        }
        if( token.equals( NULL.toString() ) )
        {
            return NULL;
        }
        switch( tag.getDataType() )
        {
            case Integer:
            case IntegerMap:
                return Integer.valueOf( token );
            case Long:
            case Date:
                return Long.valueOf( token );
            case Double:
                return Double.valueOf( token );
            default:
                return token;
        }
    }

    private static Class<?> dataClass( SearchDataType type )
    {
        switch( type )
        {
            case Integer:
            case IntegerMap:
                return Integer.class;
            case Long:
            case Date:
                return Long.class;
            case Double:
                return Double.class;
            default:
                return String.class;
        }
    }

    /**
     * @return true if the index is new or invalid, so that the engine must add all values again
     */
    protected abstract boolean isNew();

    /**
     * Adds a value of an id.
     *
     * @param id the id
     * @param value the value, not null
     * @return true if it was added
     */
    protected abstract boolean addToken( ID id, Comparable<?> value );

    /**
     * Removes a value of an id.
     *
     * @param id the id
     * @param value the value, not null
     * @return true if it is not present any more
     */
    protected abstract boolean removeToken( ID id, Comparable<?> value );

    /**
     * Searches the values and adds the hits to the result.
     *
     * @param value the searched value; Object[2] for BETWEEN and NOT_BETWEEN, a Collection for IN
     * @param condition the condition with the operator
     * @param map the result
     * @param token a user token of the query, passed to the result
     */
    protected abstract void search( Object value, SearchCondition condition, SearchResultHolder<ID> map, String token );

    /**
     * Adds all ids that have a non-empty value to the result.
     *
     * @param map the result
     * @param condition the condition to pass to the result
     */
    protected abstract void getAllIds( SearchResultHolder<ID> map, SearchCondition condition );

    /**
     * Called when all values are added after indexing.
     */
    protected abstract void finishIndexing();

    /**
     * @return the smallest value, or null if unknown
     */
    protected abstract Object getMinToken();

    /**
     * @return the largest value, or null if unknown
     */
    protected abstract Object getMaxToken();

    /**
     * Creates an iterator over the index in value order.
     *
     * @param asc true for ascending order
     * @param type what to return
     * @param startsWith a String prefix of the values, or a value they must equal, or null for all
     * @param predicate filter on the ids
     * @param formatter converts the values for {@link IteratorType#VALUES}, or null
     * @param <T> the element type
     * @return the iterator
     */
    protected abstract <T> Iterator<T> createIterator( boolean asc, IteratorType type, Comparable<?> startsWith, Predicate<ID> predicate,
                                                       Function<Object, String> formatter );

    /**
     * Registers or removes a listener for changes of one value.
     *
     * @param token the value
     * @param listener the listener
     * @param add true to add, false to remove
     */
    protected abstract void handleTokenChangedListener( Comparable<?> token, SearchResultListener<ID> listener, boolean add );

    /**
     * Registers or removes a listener for changes of values that a matcher accepts.
     *
     * @param matcher the matcher
     * @param listener the listener
     * @param add true to add, false to remove
     */
    protected abstract void handleTokenChangedListener( ListenerTokenMatcher matcher, SearchResultListener<ID> listener, boolean add );

    /**
     * The type of {@link TagIndex#NULL}.
     */
    private static final class NullToken implements Comparable<Object>
    {
        @Override
        public int compareTo( Object other )
        {
            return other == this ? 0 : -1;
        }

        @Override
        public String toString()
        {
            return "\u0000NULL";
        }
    }
}
