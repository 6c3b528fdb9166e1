/*
 * Keeps a search index in Cosmos containers: one attribute container keyed by id, and a value
 * container holding the tag values. The attribute container holds the tag items, the reindex
 * marker, the index attributes as JSON, and a "collection" item that names the current value
 * container. Value containers are looked up lazily from that item and cached. copy() marks the
 * index for reindexing and returns an unregistered persistence bound to the next numbered value
 * container. replaceWith() then stores that container's name in the "collection" item, rebinds the
 * tag indexes, clears the marker and broadcasts a ReplaceIndexEvent so other instances drop their
 * caches, and it deletes the old container one second later. Static maps track the registered
 * instance for each name and every tag index created, so saveOutstandingImpl can flush all of
 * them.
 */
package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.CosmosAsyncContainer;
import com.azure.cosmos.CosmosAsyncDatabase;
import com.azure.cosmos.CosmosBridgeInternal;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CompositePath;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosContainerResponse;
import com.azure.cosmos.models.ExcludedPath;
import com.azure.cosmos.models.IndexingPolicy;
import com.azure.cosmos.models.SqlParameter;
import com.azure.cosmos.models.SqlQuerySpec;
import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.searchlistener.SearchListenerContainer;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;
import com.inet.shared.utils.WeakValueMap;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import reactor.core.publisher.Mono;

/**
 * Implements the search index on top of azure cosmos
 *
 * The tag names and index attributes are stored as id inside a collection "index.<INDEX_NAME>.attr".
 *
 * The index values are stored inside a collection called "index.<INDEX_NAME>.val#" where # is a number.
 *
 * To replace an index, the name of the value collection stored in the attribute collection is switched to the value
 * collection of the copy and the old value collection is deleted after a short delay.
 */
class AzureCosmosSearchIndexPersistence<ID> implements SearchIndexPersistence<ID>
{

    /**
     * Used as a weak set: the values are always null, an entry disappears once its tag index is
     * garbage collected, and every access is synchronized on the map itself.
     */
    private static final WeakHashMap<AzureCosmosTagIndex<?>, Object> TAGS = new WeakHashMap<>();

    private String indexName;

    private IndexSearchEngine<ID> engine;

    private CosmosContainer attrCollection;

    private CosmosContainer valueCollection;

    private CosmosAsyncContainer asyncValueCollection;

    /**
     * True only for instances created by copy(); passed on to every tag index this instance
     * creates.
     */
    private boolean copy;

    /**
     * Map between name and the searchPersistence
     */
    private final static WeakValueMap<String, AzureCosmosSearchIndexPersistence<?>> INDEXES = new WeakValueMap<>();

    private static final String ATTR_NAME = ".attr";

    private static final String VAL_NAME = ".val";

    /**
     * Id of the attribute item whose val holds the id of the current value container.
     */
    private static final String COLLECTION_ID = "collection";

    /**
     * The presence of an item with this id marks the index as needing a reindex; its val is never
     * read.
     */
    private static final String REINDEX_ID = "reindex";

    /**
     * Id of the attribute item whose val holds the index attributes as a JSON object.
     */
    private static final String INDEX_ID = "index";

    private static final String VAL_PARTITION_KEY = "/tag/val";

    static
    {
        // Registered once when the class loads. When a ReplaceIndexEvent arrives, the registered
        // instance with that name clears both cached value containers, so its next access reads
        // the "collection" item again and picks up the new container.
        Persistence.getInstance().registerListener( new PersistenceListener<ReplaceIndexEvent>()
        {
            @Override
            public void eventReceived( @Nonnull ReplaceIndexEvent event )
            {
                AzureCosmosSearchIndexPersistence<?> index = INDEXES.get( event.indexName );
                if( index != null )
                {
                    index.valueCollection = null;
                    index.asyncValueCollection = null;
                }
            }
        } );
    }

    @JsonData
    static class AttributePOJO
    {
        public String id;

        public String val;
    }

    @JsonData
    private static class ReplaceIndexEvent
    {
        String indexName;
    }

    /**
     * Initialize index search persistence with the index name.
     *
     * @param indexName the name
     */
    AzureCosmosSearchIndexPersistence( String indexName )
    {
        this.indexName = indexName;
        // Registering the instance lets the replace listener and delete() find it by name; a later
        // instance with the same name takes its place in the map.
        INDEXES.put( indexName, this );
        // load or create the value collection early
        try
        {
            // A failure here is only logged; the container is looked up again on the next call,
            // because the cache stays null.
            getValueCollection();
        }
        catch( Exception ex )
        {
            PersistenceLogger.LOGGER.error( ex );
        }
    }

    /**
     * Create a new indexPersistence for an existing one
     * @param indexName the name of the index
     * @param valueCollection the valueCollection
     */
    private AzureCosmosSearchIndexPersistence( String indexName, CosmosContainer valueCollection )
    {
        // A copy is not put into INDEXES, which is how delete() recognizes it and removes only its
        // value container.
        this.indexName = indexName;
        this.valueCollection = valueCollection;
        this.copy = true;
    }

    /**
     * Get the base name of all collections for this index.
     * @return the base name
     */
    private String getCollectionBaseName()
    {
        return "index." + indexName;
    }

    /*
     * Attribute collection
     */

    /**
     * Get the attribute collection.
     * @return the collection
     */
    @Nonnull
    CosmosContainer getAttributeCollection()
    {
        if( attrCollection == null )
        {
            // With "/id" as the partition key, each attribute item sits in its own partition;
            // indexing is off because items are only read and written by id.
            CosmosContainerProperties props = new CosmosContainerProperties( getCollectionBaseName() + ATTR_NAME, "/id" );
            IndexingPolicy indexing = new IndexingPolicy();
            indexing.setExcludedPaths( Arrays.asList( new ExcludedPath( "/*" ) ) );
            props.setIndexingPolicy( indexing );

            attrCollection = AzureCosmosPersistence.getOrCreateContainer( props );
        }
        return attrCollection;
    }

    /*
     * Value collection
     */

    /**
     * Get the value collection.
     * @return the collection
     */
    @Nonnull
    CosmosContainer getValueCollection()
    {
        // The field is read into a local once, so a reset to null by the replace listener between
        // the check and the return cannot make this method return null.
        CosmosContainer valueCollection = this.valueCollection;
        if( valueCollection == null )
        {
            AttributePOJO item;
            String collectionName = null;
            item = AzureCosmosPersistence.readItem( getAttributeCollection(), COLLECTION_ID, AttributePOJO.class );
            if( item != null )
            {
                collectionName = item.val;
            }
            // On first use no "collection" item exists, so the default "index.<name>.val0" is
            // stored, and every later lookup resolves to the same container.
            if( collectionName == null )
            {
                collectionName = getCollectionBaseName() + VAL_NAME + "0";
                item = new AttributePOJO();
                item.id = COLLECTION_ID;
                item.val = collectionName;
                getAttributeCollection().upsertItem( item );
            }

            this.valueCollection = valueCollection = getValueCollection( collectionName );
        }
        return valueCollection;
    }

    /**
     * Get the async. value collection.
     *
     * @return the collection
     */
    @Nonnull
    CosmosAsyncContainer getAsyncValueCollection()
    {
        CosmosAsyncContainer asyncValueCollection = this.asyncValueCollection;
        if( asyncValueCollection == null )
        {
            // Derived from the sync value container, so clearing both fields together keeps the
            // two pointing at the same container.
            this.asyncValueCollection = asyncValueCollection = CosmosBridgeInternal.getCosmosAsyncContainer( getValueCollection() );
        }
        return asyncValueCollection;
    }

    @Nonnull
    private static CosmosContainer getValueCollection( String collectionName )
    {
        // Indexing is off for all paths except a composite index over /tag followed by /val, and
        // the partition key is the "/tag/val" path.
        CosmosContainerProperties props = new CosmosContainerProperties( collectionName, VAL_PARTITION_KEY );
        IndexingPolicy indexing = new IndexingPolicy();
        indexing.setExcludedPaths( Arrays.asList( new ExcludedPath( "/*" ) ) );

        CompositePath path1 = new CompositePath();
        path1.setPath( "/tag" );
        CompositePath path2 = new CompositePath();
        path2.setPath( "/val" );
        indexing.setCompositeIndexes( Arrays.asList( Arrays.asList( path1, path2 ) ) );
        props.setIndexingPolicy( indexing );

        return AzureCosmosPersistence.getOrCreateContainer( props );
    }

    /* (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#createTag(com.inet.search.SearchTag)
     */
    @Override
    public AzureCosmosTagIndex<ID> createTag( @Nonnull SearchTag searchTag )
    {
        SearchListenerContainer<ID> searchListeners = AzureCosmosPersistence.getSearchListenerManager().createContainer( indexName, searchTag );
        // The engine is passed in as it is now, so it is still null if setEngine has not been
        // called yet.
        AzureCosmosTagIndex<ID> tagIndex = new AzureCosmosTagIndex<>( this, searchTag, engine, copy, searchListeners );
        synchronized( TAGS )
        {
            // Recorded so that saveOutstandingImpl can call finishIndexing on this tag index
            // later.
            TAGS.put( tagIndex, null );
        }
        return tagIndex;
    }

    /* (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#deleteTag(java.lang.String)
     */
    @Override
    public void deleteTag( String tag )
    {
        AttributePOJO item = new AttributePOJO();
        item.id = tag;
        // Removes the tag's own attribute item first; its values in the value container are
        // deleted next.
        getAttributeCollection().deleteItem( item, null );

        CosmosAsyncContainer collection = getAsyncValueCollection();
        SqlQuerySpec sql = new SqlQuerySpec( "SELECT c.id FROM c WHERE c.tag = @tag", new SqlParameter( "@tag", tag ) );

        // Ids are read with the sync container and deleted through the async one, at most 10 at once.
        MonoQueue queue = new MonoQueue( 10 );
        // The query has no partition key, so it finds the value items with this tag in every
        // partition; only their ids are selected, which is all the deletes need.
        for( AttributePOJO valueItem : getValueCollection().queryItems( sql, null, AttributePOJO.class) )
        {
            queue.add( collection.deleteItem( valueItem, null ) );
        }
        queue.block();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#setEngine(com.inet.search.index.IndexSearchEngine)
     */
    @Override
    public void setEngine( IndexSearchEngine<ID> engine )
    {
        this.engine = engine;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#needReindex()
     */
    @Override
    public boolean needReindex()
    {
        // Only checks whether the marker item exists; markForReindex stores it without a val.
        AttributePOJO item = AzureCosmosPersistence.readItem( getAttributeCollection(), REINDEX_ID, AttributePOJO.class );
        return item != null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#markForReindex()
     */
    @Override
    public void markForReindex() throws IOException
    {
        AttributePOJO item = new AttributePOJO();
        item.id = REINDEX_ID;
        getAttributeCollection().upsertItem( item );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#loadIndexAttributes()
     */
    @Override
    public Map<String, String> loadIndexAttributes()
    {
        AttributePOJO item = AzureCosmosPersistence.readItem( getAttributeCollection(), INDEX_ID, AttributePOJO.class );
        if( item != null )
        {
            try
            {
                String data = item.val;
                if( data != null )
                {
                    // A val that cannot be parsed is caught below and gives an empty map instead
                    // of an error.
                    return new Json().fromJson( data, Map.class );
                }
            }
            catch( Throwable x )
            {
                // ignore and return empty attributes
            }
        }
        // Also returned when the attributes item or its val is missing.
        return new HashMap<>();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#saveIndexAttributes(java.util.Map)
     */
    @Override
    public void saveIndexAttributes( @Nonnull Map<String, String> attrs ) throws IOException
    {
        try
        {
            AttributePOJO item = new AttributePOJO();
            item.id = INDEX_ID;
            item.val = new Json().toJson( attrs );
            getAttributeCollection().upsertItem( item );
        }
        catch( CosmosException ex )
        {
            // Only CosmosException is converted; other runtime exceptions propagate unchanged.
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#getName()
     */
    @Override
    public String getName()
    {
        return indexName;
    }

    /* (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#saveOutstanding()
     */
    @Override
    public void saveOutstanding()
    {
        saveOutstandingImpl();
    }

    static void saveOutstandingImpl()
    {
        // The lock is held while every tag index finishes indexing, so createTag on any instance
        // waits until the flush ends.
        synchronized( TAGS )
        {
            for( AzureCosmosTagIndex<?> tagIndex : TAGS.keySet() )
            {
                if( tagIndex != null )
                {
                    tagIndex.finishIndexing();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#copy()
     */
    @Override
    public SearchIndexPersistence<ID> copy() throws IOException
    {
        // The marker stays set until replaceWith deletes it, so a copy that never replaces the
        // index leaves needReindex() returning true.
        markForReindex();

        // create a new valueCollection
        String id = getValueCollection().getId();
        String valueCollectionBaseName = getCollectionBaseName() + VAL_NAME;
        // Takes the numeric suffix of the current container. For example, "index.x.val3" gives 3
        // and the copy uses "index.x.val4", while "index.x.val9" wraps to "index.x.val0". A suffix
        // that does not parse counts as 0, so the copy gets "val1".
        String countStr = id.substring( valueCollectionBaseName.length() );
        int count;
        try
        {
            count = Integer.valueOf( countStr );
        }
        catch( NumberFormatException x )
        {
            count = 0;
        }
        count++;
        count %= 10;
        // The returned copy uses an attribute container with the same name, but the value
        // container chosen here.
        CosmosContainer collection = getValueCollection( valueCollectionBaseName + String.valueOf( count ) );

        // new index will use the same attrCollection, but a different valueCollection
        return new AzureCosmosSearchIndexPersistence<ID>( indexName, collection );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#replaceWith(com.inet.persistence.SearchIndexPersistence, java.util.Map)
     */
    @Override
    public void replaceWith( SearchIndexPersistence<ID> copy, Map<SearchTag, TagIndex<ID>> searchTags ) throws IOException
    {
        try
        {
            // This cast throws ClassCastException if the copy comes from another
            // SearchIndexPersistence implementation.
            AzureCosmosSearchIndexPersistence<ID> source = (AzureCosmosSearchIndexPersistence<ID>)copy;
            // store the data of the source as new dataBase
            AttributePOJO item = new AttributePOJO();
            CosmosContainer valueColl = source.valueCollection;
            item.id = COLLECTION_ID;
            item.val = valueColl.getId();
            // The copy's attribute container has the same name as this instance's, so this write
            // changes the "collection" item that every instance reads.
            source.getAttributeCollection().upsertItem( item );

            // replace the internal values with the new ones
            CosmosContainer oldColl = valueCollection; // must delete this collection after some delay
            this.valueCollection = valueColl;
            // Cleared so that getAsyncValueCollection builds a new async view over the new value
            // container.
            this.asyncValueCollection = null;
            for( TagIndex<ID> tagIndex : searchTags.values() )
            {
                // Tag indexes are rebound to this instance rather than to the copy, so this
                // registered instance becomes the one in use.
                if( tagIndex instanceof AzureCosmosTagIndex )
                {
                    ((AzureCosmosTagIndex<ID>)tagIndex).setIndex( this );
                }
            }

            item = new AttributePOJO();
            item.id = REINDEX_ID;
            // Removing the marker ends the reindex state that copy() set.
            source.getAttributeCollection().deleteItem( item, null );

            ReplaceIndexEvent event = new ReplaceIndexEvent();
            event.indexName = indexName;
            // Tells other instances of this index to drop their cached value containers and reload
            // them from the "collection" item.
            Persistence.getInstance().sendEvent( event );

            // delete the old element after one second
            DefaultTimer.getInstance().schedule( new DefaultTimerTask()
            {

                @Override
                public void runImpl() throws Throwable
                {
                    // Runs on the timer thread one second after the switch has been stored and
                    // broadcast.
                    oldColl.delete();
                }
            }, 1000 );
        }
        catch( CosmosException ex )
        {
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.persistence.SearchIndexPersistence#delete()
     */
    @Override
    public void delete()
    {
        // Pending tag index work is flushed before the containers are removed.
        saveOutstanding();

        CosmosAsyncDatabase asyncDatabase = AzureCosmosPersistence.getAsyncDatabase();
        String baseName = getCollectionBaseName();
        // The registered index deletes its attribute container and all of its value containers. A
        // copy deletes only its own value container, and does nothing if it has none.
        if( INDEXES.get( indexName ) != this ) // this was not the index (maybe a copy)
        {
            if( valueCollection == null )
            {
                return;
            }
            // For a copy, the base name becomes the full container id, for example "index.a.val1",
            // which only the equals test below matches.
            baseName = valueCollection.getId();
        }
        Mono<?> mono = null;
        for( CosmosContainerProperties props : AzureCosmosPersistence.getDatabase().readAllContainers() )
        {
            String collectionId = props.getId();
            // Only the attribute and value containers of this index, or the one value container of a
            // copy: "index.a" must not match the containers of an index named "a2".
            if( collectionId.equals( baseName ) || collectionId.matches( Pattern.quote( baseName ) + "\\.(attr|val[0-9]+)" ) )
            {
                // Deletes are combined with and(), so the single block() below waits for all of
                // them.
                Mono<CosmosContainerResponse> deleteMono = asyncDatabase.getContainer( collectionId ).delete();
                if( mono == null )
                {
                    mono = deleteMono;
                }
                else
                {
                    mono = mono.and( deleteMono );
                }
            }
        }
        try
        {
            if( mono != null )
            {
                mono.block();
            }
        }
        catch( CosmosException ex )
        {
            // A 404 means a container was already gone, which counts as deleted; any other status
            // is rethrown.
            if( ex.getStatusCode() != 404 )
            {
                throw AzureCosmosPersistence.userFriendlyException( ex );
            }
        }
        // Clearing the cached attribute container makes a later call to getAttributeCollection
        // create it again.
        attrCollection = null;
    }

}
