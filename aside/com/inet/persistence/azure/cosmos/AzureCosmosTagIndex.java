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
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container {@link TagIndex} implementation using Cosmos Collections for storage
 * </p>
 *
 * @param <ID> the ID Type
 */
public class AzureCosmosTagIndex<ID> extends TagIndex<ID>
{

	private static final String FORMAT_VERSION = "1";

	private static final Json JSON = new Json();

	private final Class<ID> idType;

	@SuppressWarnings("squid:S1948")
	private final MonoQueue queue;

	private final Class<? extends ValuePOJO> deserializeValueClass;

	private SearchListenerContainer<ID> searchListeners;

	private boolean isValid;

	AzureCosmosTagIndex( @Nonnull AzureCosmosSearchIndexPersistence<ID> index, @Nonnull SearchTag searchTag,
						 @Nonnull IndexSearchEngine<ID> engine, boolean copy, SearchListenerContainer<ID> searchListeners )
	{
		super( searchTag );
		// Holds pending async write results. It is drained by block() before every read and at the
		// end of indexing.
		this.queue = new MonoQueue( 10 );
		this.index = index;
		this.searchListeners = searchListeners;
		this.idType = engine.getIdType();
		isValid = false;
		// A copy skips reading the attribute record and starts invalid.
		if( !copy )
		{
			AzureCosmosSearchIndexPersistence.AttributePOJO item = AzureCosmosPersistence.readItem( index.getAttributeCollection(), searchTag.getTag(), AzureCosmosSearchIndexPersistence.AttributePOJO.class );
			if( item != null )
			{
				String data = item.val;
				if( data != null )
				{
					@SuppressWarnings( "unchecked" )
					Map<String, String> attr = new Json().fromJson( data, Map.class );

					// The stored index counts as valid only when format version, value data type
					// and ID type name all match. Any mismatch makes isNew() report true, so the
					// index is rebuilt.
					isValid = FORMAT_VERSION.equals( attr.get( "version" ) )
							&& Objects.equals( attr.get( "datatype" ), getDataType().toString() )
							&& Objects.equals( attr.get( "iddatatype" ), idType.getSimpleName() );
				}
			}
		}
		// Long tags deserialize through LongValuePOJO so that val comes back as a Long and not as
		// a generic JSON number.
		switch( getDataType() )
		{
			case Long:
				deserializeValueClass = LongValuePOJO.class;
				break;
			default:
				deserializeValueClass = ValuePOJO.class;
				break;
		}
	}

	private AzureCosmosSearchIndexPersistence<ID> index;

	/**
	 * Set the index to use.
	 *
	 * @param index a new index to use
	 */
	void setIndex( AzureCosmosSearchIndexPersistence<ID> index )
	{
		this.index = index;
	}

	/**
	 * Cosmos index is valid if the "version" field of Collection info is set to the latest version.
	 *
	 * @return if this information is not set, a version if found and it does not match the current version this
	 *         methode returns <code>true</code>
	 */
	@Override
	protected boolean isNew()
	{
		return !isValid;
	}

	private String idToJson( ID id )
	{
		return JSON.toJson( id );
	}

	private ID idFromJson( String serialize )
	{
		return JSON.fromJson( serialize, idType );
	}

	@Nullable
	private ValuePOJO createItem( ID id, Comparable<?> value )
	{
		ValuePOJO item = new ValuePOJO();
		String tag = getTag();
		item.tag = tag;
		// The document id is derived from tag, ID and value together. Adding the same token twice
		// therefore upserts one document, and removeToken can rebuild the same id to delete it.
		item.id = Base64.getUrlEncoder().encodeToString( ( tag + id + value ).getBytes( StandardCharsets.UTF_8 ) );
		item.idVal = idToJson( id );
		item.val = value;
		return item;
	}

	/**
	 * Add a token
	 *
	 * @param id    unique id for the element on which this token is set
	 * @param value the token value, never be null
	 */
	@Override
	protected void addToken( ID id, Comparable<?> value )
	{
		ValuePOJO item = createItem( id, value );
		// The upsert is only queued, not awaited. Readers call queue.block() first so they see
		// this write.
		queue.add( index.getAsyncValueCollection().upsertItem( item ) );
		notifySearchResultListener( value );
	}

	/**
	 * Remove a token
	 *
	 * @param id    unique id for the element on which this token is set
	 * @param value the token value, never be null
	 */
	@Override
	protected void removeToken( ID id, Comparable<?> value )
	{
		ValuePOJO item = createItem( id, value );
		// A 404 from the async delete is retried on the synchronous collection and any failure
		// there is swallowed. Every other Cosmos error is rethrown as a user friendly exception,
		// and non-Cosmos errors are rethrown unchanged.
		queue.add( index.getAsyncValueCollection().deleteItem( item, null ), th -> {
			if( th instanceof CosmosException )
			{
				CosmosException ex = (CosmosException)th;
				// on 404 retry the delete with the synchronous collection, all other errors are thrown
				if( ex.getStatusCode() != 404 )
				{
					throw AzureCosmosPersistence.userFriendlyException( ex );
				}
				try
				{
					index.getValueCollection().deleteItem( item, null );
				}
				catch( Exception e )
				{
					// ignored
				}
			}
			else
			{
				ErrorCode.throwAny( th );
			}
		} );
		notifySearchResultListener( value );
	}

	/**
	 * Search the index in this CompareTagIndex for a token. Add all ID's with the found token into the result map.
	 *
	 * @param value     the value to search in this index
	 * @param condition the condition to use while searching
	 * @param map       the map where to add all found ID's to
	 * @param token     a user definable token (usual the query) for this index
	 * @see #getMinToken()
	 * @see #getMaxToken()
	 */
	@Override
	protected void search( Object value, SearchCondition condition, SearchResultHolder<ID, ?> map, String token )
	{
		String where;
		List<SqlParameter> params = null;
		Object pValue = value;
		switch( condition.getOperator() )
		{
			case Equals:
				where = "c.val = @val";
				break;

			// LIKE is only possible for strings. For any other value type Contains returns with no
			// hits, and the map is left unchanged.
			case Contains:
				if( value.getClass() == String.class )
				{
					// LIKE wildcards in the search text are escaped so they match literally. For
					// example "a%b" matches stored values containing "a%b", not "a" followed by
					// anything and then "b".
					pValue = '%' + AzureCosmosPersistence.escapeLikePattern( (String)value ) + '%';
					where = "c.val like @val";
				}
				else
				{
					return;
				}
				break;
			case BETWEEN:
			{
				Object[] range = (Object[])value;
				where = "(c.val BETWEEN @val1 AND @val2)";
				params = Arrays.asList(
						new SqlParameter( "@val1", range[0] ),
						new SqlParameter( "@val2", range[1] )
				);
				break;
			}
			case NOT_BETWEEN:
			{
				Object[] range = (Object[])value;
				where = "(c.val NOT BETWEEN @val1 AND @val2)";
				params = Arrays.asList(
						new SqlParameter( "@val1", range[0] ),
						new SqlParameter( "@val2", range[1] )
				);
				break;
			}
			// Each element gets its own parameter, @v0, @v1 and so on, joined with OR. An empty
			// collection has no hits.
			case IN:
			{
				StringBuilder builder = new StringBuilder();
				builder.append( '(' );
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
			}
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

			// For non-string values StartsWith falls back to an exact match.
			case StartsWith:
				if( value.getClass() == String.class )
				{
					pValue = AzureCosmosPersistence.escapeLikePattern( (String)value ) + '%';
					where = "c.val like @val";
				}
				else
				{
					where = "c.val = @val";
				}
				break;

			default:
				throw new IllegalStateException( "Unknown operator: " + condition.getOperator() );
		}

		String tag = getTag();
		// Only the tag is placed into the SQL text. Values always travel as parameters, either
		// @val or the list built by BETWEEN or IN.
		SqlQuerySpec sql = new SqlQuerySpec( "SELECT c.idVal, c.val FROM c WHERE c.tag = '" + tag + "' AND " + where,
				params == null ? Arrays.asList( new SqlParameter( "@val", pValue ) ) : params );
		try
		{
			// The query goes to the synchronous collection, so queued async writes must finish
			// first; otherwise just added or removed tokens could be missing.
			queue.block(); // be sure all pending async requests are done
			for( ValuePOJO item : index.getValueCollection().queryItems( sql, null, deserializeValueClass ) )
			{
				ID id = idFromJson( item.idVal );
				Object val = item.val;
				// The equals flag tells the result holder whether the stored value matches the
				// searched value exactly, as opposed to only satisfying the condition.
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
	 * Get all ID's from this index and add them to the result map.
	 *
	 * @param map  the result map
	 * @param rule the rule to use (mainly not equals check)
	 */
	@Override
	protected void getAllIds( SearchResultHolder<ID, ?> map, SearchCondition rule )
	{
		try
		{
			String tag = getTag();
			String sql = "SELECT DISTINCT VALUE c.idVal FROM c WHERE c.tag = '" + tag + "' AND ";
			// String-like types treat only values above the empty string as set, so empty strings
			// are excluded. Other types need a value that is not null; a number compared with null
			// would match nothing.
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
			queue.block(); // be sure all pending async requests are done
			for( String idVal : index.getValueCollection().queryItems( sql, null, String.class ) )
			{
				ID id = idFromJson( idVal );
				map.add( id, true, tag, "", rule );
			}
		}
		catch( CosmosException ex )
		{
			throw AzureCosmosPersistence.userFriendlyException( ex );
		}
	}

	/**
	 * Close the index for further use.
	 */
	@Override
	protected void finishIndexing()
	{
		// Writes the attribute record once, marking this tag's stored data as matching the current
		// format and types.
		if( !isValid )
		{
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
			// Errors from pending writes are only logged here and are not rethrown.
			queue.block(); // be sure all pending async requests are done
		}
		catch( Throwable th )
		{
			PersistenceLogger.LOGGER.error( th );
		}
	}

	/**
	 * {@link #getMinToken()} and {@link #getMaxToken()} are used in searches like "field is not set" AND "field <value>
	 * is not set" where the minimum or maximum token is used as start. As special conditions an empty type can be used
	 * as minimum and a max type instance can be used as maximum even if the list does not contain such values. (e.g.
	 * empty string "" , and Long.MAX_VALUE). As example if all values of the index are positive this method must return
	 * the value 0.
	 *
	 * @return minimum, or null if no value was found
	 */
	@Override
	protected Object getMinToken()
	{
		return getMinMaxToken( "MIN" );
	}

	/**
	 * {@link #getMinToken()} and {@link #getMaxToken()} are used in searches like "field is not set" AND "field <value>
	 * is not set" where the minimum or maximum token is used as start. As special conditions an empty type can be used
	 * as minimum and a max type instance can be used as maximum even if the list does not contain such values. (e.g.
	 * empty string "" , and Long.MAX_VALUE). As example if all values of the index are positive this method must return
	 * the value -1L.
	 *
	 * @return maximum, or null if no value was found
	 */
	@Override
	protected Object getMaxToken()
	{
		return getMinMaxToken( "MAX" );
	}

	@Nullable
	private Object getMinMaxToken( String aggregate )
	{
		String tag = getTag();
		String sql = "SELECT VALUE " + aggregate + "( c.val ) FROM c WHERE c.tag = '" + tag + "' AND NOT IS_NULL(c.val)";
		try
		{
			queue.block(); // be sure all pending async requests are done
			// The aggregate is deserialized to the tag's data class, and an empty result returns
			// null.
			Iterator<?> iterator = index.getValueCollection().queryItems( sql, null, getDataClass() ).iterator();
			if( iterator.hasNext() )
			{
				return iterator.next();
			}
		}
		catch( NullPointerException e )
		{
			// no value available, return null
		}
		catch( CosmosException ex )
		{
			throw AzureCosmosPersistence.userFriendlyException( ex );
		}
		return null;
	}

	@SuppressWarnings( "unchecked" )
	@Override
	protected Iterator<Object> createIterator( boolean forward, IteratorType itType, Comparable<?> startsWith,
			Predicate<ID> filter )
	{
		try
		{
			String sqlStr = "SELECT * FROM c WHERE c.tag = '" + getTag() + "'";
			SqlParameter param = null;
			if( startsWith != null )
			{
				// An empty string prefix adds no filter, so every value of the tag is iterated. A
				// non-string start value is matched exactly.
				if( startsWith.getClass() == String.class )
				{
					if( !( (String)startsWith ).isEmpty() )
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
			// Sorting by value is what ENTRY grouping and the duplicate skipping in the iterator
			// depend on.
			sqlStr += " ORDER BY c.tag " + ( forward ? "ASC" : "DESC" ) + ", c.val " + ( forward ? "ASC" : "DESC" );
			SqlQuerySpec sql = new SqlQuerySpec( sqlStr );
			if( param != null )
			{
				sql.setParameters( Arrays.asList( param ) );
			}

			queue.block(); // be sure all pending async requests are done
			Iterator<? extends ValuePOJO> it = index.getValueCollection().queryItems(
					sql, null, deserializeValueClass ).iterator();

			return new Iterator<Object>() {

				private boolean hasNext;

				private Object next;

				// last and lastVal start as this iterator object so that the first real row never
				// compares equal to them and is always emitted.
				private Object last = this;

				private Object lastVal = this;

				private HashSet<ID> entryIDs;

				@Override
				public boolean hasNext()
				{
					try
					{
						while( !hasNext && it.hasNext() )
						{
							ValuePOJO item = it.next();
							ID id = idFromJson( item.idVal );
							if( filter.test( id ) )
							{
								Object val = item.val;
								switch( itType )
								{
									case ID:
										next = id;
										break;
									case VALUES:
										next = val;
										break;
									// ENTRY mode groups consecutive rows that share a value into
									// one entry of value to ID set. This relies on the query
									// ordering by value, so equal values arrive next to each
									// other.
									case ENTRY:
										if( entryIDs == null )
										{
											entryIDs = new HashSet<>();
											entryIDs.add( id );
											last = new AbstractMap.SimpleEntry<>( val, entryIDs );
										}
										else if( Objects.equals( val, lastVal ) )
										{
											entryIDs.add( id );
										}
										else
										{
											// A new value closes the previous group: the finished
											// entry is returned and a fresh group is started with
											// the current row.
											next = last;
											hasNext = true;
											lastVal = val;
											entryIDs = new HashSet<>();
											entryIDs.add( id );
											last = new AbstractMap.SimpleEntry<>( val, entryIDs );
											return true;
										}
										lastVal = val;
										continue;
									default:
										throw new IllegalStateException( "Unkown type: " + itType );
								}
								// In ID and VALUES mode a row is skipped when both the emitted
								// object and the value match the previous row, so adjacent
								// duplicates appear once.
								if( !Objects.equals( next, last ) || !Objects.equals( val, lastVal ) )
								{
									last = next;
									lastVal = val;
									hasNext = true;
									return true;
								}
							}
						}
						// Flushes the group still being built once the query is exhausted and no
						// element is pending; last is then set to null so later hasNext calls do
						// not emit the same entry again. An empty result has no group to flush.
						if( !hasNext && itType == IteratorType.ENTRY && last != null && last != this )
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

				@Override
				public Object next()
				{
					// next() calls hasNext() first so that it also works without a prior hasNext()
					// call. Clearing hasNext lets the following call fetch a new row.
					if( hasNext() )
					{
						hasNext = false;
						return next;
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
	 * Value POJO for Cosmos
	 */
	@JsonData
	@SuppressWarnings( "squid:S1104" )
	private static class ValuePOJO
	{
		/**
		 * Internal id
		 */
		public String id;

		/**
		 * the search index tag of this value
		 */
		public String tag;

		/**
		 * the value
		 */
		public Object val;

		/**
		 * the associate id of this value
		 */
		public String idVal;
	}

	/**
	 * Value POJO with the value typed as Long
	 */
	@JsonData
	private static class LongValuePOJO extends ValuePOJO
	{
		public void setVal( Long val )
		{
			this.val = val;
		}

		public Long getVal()
		{
			return (Long)this.val;
		}
	}

	/**
	 * Notify listeners of a value change
	 *
	 * @param newVal value that has been changed
	 */
	private void notifySearchResultListener( @Nullable Comparable<?> newVal )
	{
		searchListeners.notifySearchResultListener( newVal );
	}

	/**
	 * Add a token changed listener
	 *
	 * @param token SearchResultListener will be added to
	 * @param listener new listener
	 * @param add to register / unregister
	 */
	@Override
	protected void handleTokenChangedListener( @Nonnull Comparable<?> token,
			@Nonnull SearchResultListener<ID> listener, boolean add )
	{
		searchListeners.handleTokenChangedListener( token, listener, add );
	}

	/**
	 * Add a token changed listener
	 *
	 * @param matcher SearchResultListener will be added to
	 * @param listener new listener
	 * @param add to register / unregister
	 */
	@Override
	protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher,
			@Nonnull SearchResultListener<ID> listener, boolean add )
	{
		searchListeners.handleMatcherChangedListener( matcher, listener, add );
	}
}
