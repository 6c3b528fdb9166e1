package com.inet.persistence.mongodb;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.searchlistener.SearchListenerContainer;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;
import com.inet.shared.utils.WeakValueMap;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Implements the search index on top of MongoDB.
 *
 * The collection "index" holds one main document per index (_id = index name) with the name of the current value
 * collection, the reindex mark and the index attributes as JSON.
 *
 * The tokens are stored in a value collection "index.&lt;INDEX_NAME&gt;.val#" where # is a generation number, one
 * document per tag, id and value, beside one document per tag with the format of its tokens.
 *
 * To replace an index, the main document is switched to the value collection of the copy and the old value
 * collection is dropped after a short delay.
 */
class MongoDbSearchIndexPersistence<ID> implements SearchIndexPersistence<ID>
{

    private static final String MAIN_COLLECTION = "index";

    private static final String COLLECTION      = "collection";

    private static final String REINDEX         = "reindex";

    private static final String ATTRS           = "attrs";

    private static final String VAL_NAME        = ".val";

    static final String         TAG             = "tag";

    static final String         ID              = "id";

    static final String         VAL             = "val";

    /**
     * Map between name and the live search index persistence, copies are never registered.
     */
    private static final WeakValueMap<String, MongoDbSearchIndexPersistence<?>> INDEXES = new WeakValueMap<>();

    static
    {
        // When another node replaces an index, the cached collection name is dropped, so the next access rereads it
        // from the main document.
        Persistence.getInstance().registerListener( new PersistenceListener<ReplaceIndexEvent>()
        {
            @Override
            public void eventReceived( @Nonnull ReplaceIndexEvent event )
            {
                MongoDbSearchIndexPersistence<?> index = INDEXES.get( event.indexName );
                if( index != null )
                {
                    index.collectionName = null;
                }
            }
        } );
    }

    @Nonnull
    private final String          indexName;

    private final boolean         copy;

    private IndexSearchEngine<ID> engine;

    /**
     * Volatile, because the replace listener clears it on the event thread while other threads
     * read it. A copy always has it set, so it never reads the main document.
     */
    private volatile String       collectionName;

    /**
     * Initialize the live index with the index name.
     *
     * @param indexName the name
     */
    MongoDbSearchIndexPersistence( @Nonnull String indexName )
    {
        this( indexName, null );
        // Only the live index is registered, so only it is reset by a ReplaceIndexEvent.
        INDEXES.put( indexName, this );
    }

    /**
     * Create an index persistence.
     *
     * @param indexName the name of the index
     * @param collectionName the value collection of a copy, or null for the live index
     */
    private MongoDbSearchIndexPersistence( @Nonnull String indexName, String collectionName )
    {
        this.indexName = indexName;
        this.collectionName = collectionName;
        this.copy = collectionName != null;
    }

    /**
     * Get the value collection, for the live index the one named in the main document; generation 0 on first use.
     *
     * @return the collection
     */
    @Nonnull
    MongoCollection<Document> getCollection()
    {
        // The field is read once into a local, so a reset on another thread during this call
        // cannot yield null.
        String name = collectionName;
        if( name == null )
        {
            name = getMainDocument().getString( COLLECTION );
            if( name == null )
            {
                // For example, the index "users" starts with "index.users.val0".
                name = "index." + indexName + VAL_NAME + "0";
                // The upsert also creates the main document if it does not exist yet.
                updateMainDocument( Updates.set( COLLECTION, name ) );
                // The tag/value index serves the per-tag filters and the value sorts and ranges of
                // the tag indexes.
                MongoDbPersistence.getDatabase().getCollection( name ).createIndex( Indexes.ascending( TAG, VAL ) );
            }
            collectionName = name;
        }
        return MongoDbPersistence.getDatabase().getCollection( name );
    }

    /**
     * The id of the document that holds the format of a tag's tokens in the value collection.
     *
     * @param tag the tag
     * @return the id
     */
    static String formatId( String tag )
    {
        return "format:" + tag;
    }

    private static MongoCollection<Document> getMainCollection()
    {
        return MongoDbPersistence.getDatabase().getCollection( MAIN_COLLECTION );
    }

    @Nonnull
    private Document getMainDocument()
    {
        Document doc = getMainCollection().find( Filters.eq( "_id", indexName ) ).first();
        // A missing main document acts as empty: no value collection, no reindex mark and no
        // attributes.
        return doc != null ? doc : new Document();
    }

    private void updateMainDocument( Bson update )
    {
        getMainCollection().updateOne( Filters.eq( "_id", indexName ), update, new UpdateOptions().upsert( true ) );
    }

    @Override
    public void setEngine( IndexSearchEngine<ID> engine )
    {
        this.engine = engine;
    }

    @Override
    public TagIndex<ID> createTag( @Nonnull SearchTag searchTag ) throws IOException
    {
        SearchListenerContainer<ID> searchListeners = MongoDbPersistence.getSearchListenerManager().createContainer( indexName, searchTag );
        return new MongoDbTagIndex<>( this, searchTag, engine, copy, searchListeners );
    }

    @Override
    public void deleteTag( String tag ) throws IOException
    {
        // Removing the format document too makes the next tag index for this tag count as new, so
        // it is rebuilt.
        getCollection().deleteMany( Filters.or( Filters.eq( TAG, tag ), Filters.eq( "_id", formatId( tag ) ) ) );
    }

    @Override
    public boolean needReindex()
    {
        // Only a stored true counts; a missing or other value means no reindex.
        return Boolean.TRUE.equals( getMainDocument().get( REINDEX ) );
    }

    @Override
    public void markForReindex() throws IOException
    {
        updateMainDocument( Updates.set( REINDEX, Boolean.TRUE ) );
    }

    @Override
    public Map<String, String> loadIndexAttributes()
    {
        String data = getMainDocument().getString( ATTRS );
        if( data != null )
        {
            try
            {
                // The element types are not checked against String.
                return new Json().fromJson( data, Map.class );
            }
            catch( Throwable th )
            {
                // unparsable attributes give an empty map
            }
        }
        return new HashMap<>();
    }

    @Override
    public void saveIndexAttributes( @Nonnull Map<String, String> attrs ) throws IOException
    {
        updateMainDocument( Updates.set( ATTRS, new Json().toJson( attrs ) ) );
    }

    @Override
    public String getName()
    {
        return indexName;
    }

    @Override
    public void saveOutstanding()
    {
        // every change is written at once
    }

    @Override
    public SearchIndexPersistence<ID> copy() throws IOException
    {
        // The mark stays until replaceWith, so the index is rebuilt if the process dies before.
        markForReindex();
        String name = getCollection().getNamespace().getCollectionName();
        String baseName = "index." + indexName + VAL_NAME;
        int generation;
        try
        {
            // For example, "index.users.val3" leaves "3". An unparsable rest counts as 0, so the
            // copy goes to val1.
            generation = Integer.parseInt( name.substring( baseName.length() ) );
        }
        catch( RuntimeException ex )
        {
            generation = 0;
        }
        // The generation cycles through 0 to 9: val3 is copied to val4, and val9 to val0.
        String copyName = baseName + ( generation + 1 ) % 10;
        MongoCollection<Document> collection = MongoDbPersistence.getDatabase().getCollection( copyName );
        collection.drop(); // left over from an aborted copy
        collection.createIndex( Indexes.ascending( TAG, VAL ) );
        return new MongoDbSearchIndexPersistence<>( indexName, copyName );
    }

    @Override
    public void replaceWith( SearchIndexPersistence<ID> copy, Map<SearchTag, TagIndex<ID>> searchTags ) throws IOException
    {
        // Only a copy made by copy() of this class is accepted; any other type fails with
        // ClassCastException.
        MongoDbSearchIndexPersistence<ID> source = (MongoDbSearchIndexPersistence<ID>)copy;
        String oldName = getCollection().getNamespace().getCollectionName();
        // Switching the collection and clearing the mark happen in one update, so the mark is
        // never cleared without the switch.
        updateMainDocument( Updates.combine( Updates.set( COLLECTION, source.collectionName ), Updates.unset( REINDEX ) ) );
        // This node switches at once; other nodes learn of it through the event and reread the
        // main document.
        collectionName = source.collectionName;

        ReplaceIndexEvent event = new ReplaceIndexEvent();
        event.indexName = indexName;
        Persistence.getInstance().sendEvent( event );

        // The delay gives other nodes that still read the old collection a short time to switch.
        DefaultTimer.getInstance().schedule( new DefaultTimerTask()
        {
            @Override
            public void runImpl() throws Throwable
            {
                // oldName was captured before the switch, so this drops the replaced collection
                // and not the new one.
                MongoDbPersistence.getDatabase().getCollection( oldName ).drop();
            }
        }, 1000 );
    }

    @Override
    public void delete()
    {
        // The live index removes all its generations and its main document; a copy only its own collection.
        if( !copy )
        {
            // Ten generations, matching the modulo 10 in copy(), so every collection this index
            // can have is dropped.
            for( int i = 0; i < 10; i++ )
            {
                MongoDbPersistence.getDatabase().getCollection( "index." + indexName + VAL_NAME + i ).drop();
            }
            getMainCollection().deleteOne( Filters.eq( "_id", indexName ) );
            // The next getCollection starts again at generation 0 with a new main document.
            collectionName = null;
        }
        else
        {
            // A copy drops only its own collection; the main document and the live collection are
            // left as they are.
            getCollection().drop();
        }
    }

    @JsonData
    private static class ReplaceIndexEvent
    {
        String indexName;
    }
}
