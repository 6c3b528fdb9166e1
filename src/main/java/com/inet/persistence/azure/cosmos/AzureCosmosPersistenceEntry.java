/*
 * Stores a tree of path-named entries in a Cosmos DB container, with one entry item per path found
 * by filename and linked to its parent path through the parent field. Values shorter than twice
 * CHUNK_SIZE live inline in the entry item's data. Larger values are split into chunk items that
 * share the entry's random chunkId, are numbered by chunkNumber and carry no parent. getState
 * caches the entry item on each object and registers the object in the shared path map, so
 * deletes, moves and newer objects for the same path can clear stale caches. Writes run through
 * save, and reads return inline data or stream the chunks in order.
 */
package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.CosmosAsyncContainer;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosItemRequestOptions;
import com.azure.cosmos.models.ExcludedPath;
import com.azure.cosmos.models.IncludedPath;
import com.azure.cosmos.models.IndexingPolicy;
import com.azure.cosmos.models.SqlParameter;
import com.azure.cosmos.models.SqlQuerySpec;
import com.azure.cosmos.util.CosmosPagedIterable;
import com.inet.annotations.JsonData;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.persistence.spi.util.DatabaseRandomAccessRead;
import com.inet.shared.utils.WeakValueMap;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Represents an entry of the Azure Cosmos Persistence.
 */
@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Not security relevant")
public class AzureCosmosPersistenceEntry extends PersistenceEntry
{

    /*
     * Random for generating the chunk ids of large values. The chunk ids only group the chunks of one value and are
     * not security relevant.
     */
    private static final Random random = new Random();

    /**
     * The last known entry object per path, so that deleting or moving items can reset its cached state.
     */
    private static final WeakValueMap<String, AzureCosmosPersistenceEntry> REFS_FOR_DELETE = new WeakValueMap<>(
        new ConcurrentHashMap<>() );

    /**
     * Bytes per chunk item, and the split threshold is twice this (500000 bytes). A 600000-byte
     * value becomes chunks of 250000, 250000 and 100000 bytes, while a 499999-byte value stays
     * inline. AzureCosmosRandomAccessRead uses the same size, so its chunk indexes match the
     * stored chunkNumber values.
     */
    private static final int CHUNK_SIZE = 250000;

    /**
     * The checked path. A one-character path is treated as the root throughout. moveTo does not
     * change it; it only clears cached state.
     */
    @Nonnull
    private String path;

    /**
     * the cashed state of this entry
     */
    private EntryPOJO entryState;

    /**
     * constructor of an entry for the Cosmos DB persistence
     * 
     * @param path the path of the entry.
     */
    AzureCosmosPersistenceEntry( String path )
    {
        // Every path used in queries and as a map key goes through PersistenceHelper.checkName
        // first.
        this.path = PersistenceHelper.checkName( path );
    }

    /**
     * constructor of an entry for the Cosmos DB persistence
     * 
     * @param state the state of this entry
     */
    private AzureCosmosPersistenceEntry( EntryPOJO state )
    {
        // Builds an object from an already queried entry item, so exists and reads need no further
        // query. putReference also clears the cache of any other object registered for the same
        // path.
        this( state.filename );
        this.entryState = state;
        putReference();
    }

    @Override
    public @Nonnull String getPath()
    {
        return path;
    }

    @Override
    public @Nonnull AzureCosmosPersistenceEntry resolve( @Nonnull String child )
        throws NullPointerException, IllegalArgumentException
    {
        // The child starts with no cached state, so its first exists or read queries the database.
        String childPath = PersistenceHelper.resolve( path, child );
        return new AzureCosmosPersistenceEntry( childPath );
    }

    @Override
    public @Nullable AzureCosmosPersistenceEntry getParent()
    {
        String parentPath = PersistenceHelper.getParentPath( path );
        // The root has no parent path, so the upward walks in setBytes, moveTo and
        // deleteParentIfEmpty stop here.
        if( parentPath == null )
        {
            return null;
        }
        return new AzureCosmosPersistenceEntry( parentPath );
    }

    @Override
    public boolean exists()
    {
        // Only a found entry item is cached, so a missing entry is queried again on every call.
        return getState() != null;
    }

    @Override
    public @Nonnull List<PersistenceEntry> getChildren()
    {
        final CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
        // Chunk items are saved without a parent, so only entry items are listed as children.
        SqlQuerySpec sql = new SqlQuerySpec( "SELECT * FROM c WHERE c.parent = @path", getPathParam() );
        CosmosPagedIterable<EntryPOJO> items = fs.queryItems( sql, null, EntryPOJO.class );
        ArrayList<PersistenceEntry> entries = new ArrayList<>();
        for( EntryPOJO entry : items )
        {
            entries.add( new AzureCosmosPersistenceEntry( entry ) );
        }
        return entries;
    }

    /**
     * The search filter from a search pattern
     * 
     * @param pattern the pattern
     * @return the filter from the pattern
     */
    private List<SqlParameter> searchFilter( @Nonnull String pattern )
    {
        // For the root, a pattern of "*" becomes the root followed by at least one character,
        // which excludes the root itself. Other patterns are appended directly to the root. Below
        // the root the escaped path plus '/' is the prefix. For "/docs" and "*.txt" the parameter
        // is "/docs/%.txt". Because '%' also matches '/', deeper levels such as "/docs/x/y.txt"
        // match too.
        String base = path.length() == 1 ? ( "*".equals( pattern ) ? path + "_" : path )
            : AzureCosmosPersistence.escapeLikePattern( path ) + "/";
        // Only glob wildcards are wildcards: the pattern's own '_', '%' and '[' are escaped, then '*'
        // maps to '%' and '?' maps to '_'.
        pattern = AzureCosmosPersistence.escapeLikePattern( pattern ).replace( '*', '%' ).replace( '?', '_' );
        return Arrays.asList( new SqlParameter( "@pattern", base + pattern ) );
    }

    @Override
    public long searchCount( @Nonnull String pattern )
    {
        // IS_NULL(c.chunkNumber) leaves out chunk items, so a chunked value counts once. A COUNT
        // query always yields one row, which is read directly.
        SqlQuerySpec sql = new SqlQuerySpec(
            "SELECT VALUE COUNT(1) FROM c WHERE c.filename like @pattern AND IS_NULL(c.chunkNumber)",
            searchFilter( pattern ) );
        final CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
        return fs.queryItems( sql, null, Long.class ).iterator().next();
    }

    @Override
    public @Nonnull Iterable<PersistenceEntry> search( @Nonnull String pattern )
    {
        final CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
        SqlQuerySpec sql = new SqlQuerySpec(
            "SELECT * FROM c WHERE c.filename like @pattern AND IS_NULL(c.chunkNumber)", searchFilter( pattern ) );
        // The query runs again on each call to iterator(), and items are fetched and wrapped
        // lazily. Each wrapped entry is registered through the private constructor.
        return () -> {
            Iterator<EntryPOJO> it = fs.queryItems( sql, null, EntryPOJO.class ).iterator();
            return new Iterator<PersistenceEntry>()
            {
                @Override
                public PersistenceEntry next()
                {
                    return new AzureCosmosPersistenceEntry( it.next() );
                }

                @Override
                public boolean hasNext()
                {
                    return it.hasNext();
                }
            };
        };
    }


    @Override
    public @Nullable String getString()
    {
        // Returns null for a missing entry and also for an entry with neither inline data nor
        // chunks, such as one created as an empty parent.
        byte[] bytes = getBytes();
        if( bytes == null )
        {
            return null;
        }
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    @Override
    public void setString( @Nonnull String value ) throws NullPointerException
    {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public byte @Nullable [] getBytes()
    {
        EntryPOJO state = getState();
        if( state == null )
        {
            return null;
        }
        if( state.data != null )
        {
            return state.data;
        }

        // A non-null state without inline data is either chunked or empty. getInputStream
        // distinguishes the two cases.
        InputStream inputStream = getInputStream();
        if( inputStream == null )
        {
            return null;
        }

        try
        {
            return IOFunctions.readBytes( inputStream );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
            return null;
        }
    }

    @Override
    public void setBytes( byte @Nonnull [] value ) throws NullPointerException
    {
        Objects.nonNull( value );
        // Only a new entry needs its ancestors. They are created as empty items, nearest first,
        // until an existing ancestor or the root's null parent is reached. Writing "/a/b/c" when
        // no ancestor item exists creates "/a/b", then "/a", then the root item.
        EntryPOJO entry = getState();
        if( entry == null )
        {
            AzureCosmosPersistenceEntry parent = getParent();
            while( parent != null && !parent.exists() )
            {
                parent.save( null, null );
                parent = parent.getParent();
            }
        }
        // An existing entry is passed through, so save keeps its id and upserts over it.
        save( entry, value );
    }

    /**
     * Save the current buffer
     *
     * @param entry the old state entry
     * @param value the new value
     */
    private void save( @Nullable EntryPOJO entry, byte @Nullable [] value )
    {
        try
        {
            CosmosAsyncContainer fs = AzureCosmosPersistence.getAsyncFileSystem();
            boolean isNew;
            // A new item gets a fresh GUID, and its parent field links it into getChildren. An
            // existing item keeps its id, so the upsert replaces it.
            if( entry == null )
            {
                entry = new EntryPOJO();
                entry.id = GUID.generateNew().toString();
                entry.filename = path;
                entry.parent = PersistenceHelper.getParentPath( path );
                isNew = true;
            }
            else
            {
                isNew = false;
            }
            MonoQueue queue = new MonoQueue( 2 );
            // For an existing entry this mutates the cached state object itself, so the cache
            // shows the new value. For a new entry entryState stays unset, and the next getState
            // reads the item back.
            entry.lastModified = System.currentTimeMillis();
            int length;
            // A null value is stored with length 0 and no data. deleteValue and the parent
            // creation in setBytes and moveTo use this to create items that have no value.
            entry.length = length = value != null ? value.length : 0;
            // Splitting uses ceiling division. With 600000 bytes, (600000 + 249999) / 250000 = 3
            // chunks, and the last chunk takes bytes 500000 to 600000.
            if( length >= CHUNK_SIZE * 2 )
            {
                // A fresh id is drawn on every chunked write. The new chunks never share the id of
                // the chunks the old entry still points to, so the cleanup can tell them apart by
                // chunkId.
                Long chunkId = entry.chunkId = random.nextLong();
                int chunks = ( length + CHUNK_SIZE - 1 ) / CHUNK_SIZE;
                for( int i = 0; i < chunks; i++ )
                {
                    EntryPOJO chunk = new EntryPOJO();
                    chunk.id = GUID.generateNew().toString();
                    chunk.filename = path;
                    int from = CHUNK_SIZE * i;
                    int to = ( i == chunks - 1 ) ? length : from + CHUNK_SIZE;
                    chunk.data = Arrays.copyOfRange( value, from, to );
                    chunk.chunkId = chunkId;
                    chunk.chunkNumber = i;
                    // Chunk items keep the filename but no parent and no length, so child queries
                    // and counts ignore them.
                    queue.add( fs.createItem( chunk ) );
                }
                // The entry item of a chunked value holds only length and chunkId.
                entry.data = null;
            }
            else
            {
                entry.data = value;
                // A null chunkId makes readers skip the chunk lookup and tells the cleanup that
                // every item carrying a chunk id is stale.
                entry.chunkId = null;
            }
            // The entry is upserted last in the queue, after all of its chunk creates.
            queue.add( fs.upsertItem( entry ) );
            // The writes are done before the cleanup is scheduled: after a failed upsert the stored
            // entry still refers to its old chunks, which must stay.
            queue.block();
            // A new entry had no earlier value, so no old chunks need removal.
            if( !isNew )
            {
                DefaultTimerTask cleanup = new DefaultTimerTask()
                {
                    @Override
                    public void runImpl() throws Throwable
                    {
                        // don't block the user from a result
                        ForkJoinPool.commonPool().execute( () -> {
                            // Reads the state cached on this object, which is the entry just saved
                            // unless a later write or delete changed it. After a delete the state
                            // is refetched or null, and the cleanup then matches whatever is
                            // current.
                            EntryPOJO state = getState();
                            if( state != null )
                            {
                                // Chunk items have no parent and carry the same filename, so this
                                // query matches old chunks; when the new value is inline its chunk
                                // id is null, and every item with a chunk id is an old chunk (a
                                // comparison with null would match nothing).
                                SqlQuerySpec sql = new SqlQuerySpec(
                                    "SELECT c.id, c.filename FROM c WHERE c.filename = @path AND "
                                        + ( state.chunkId == null ? "NOT IS_NULL(c.chunkId)" : "c.chunkId != " + state.chunkId ),
                                    getPathParam() );
                                deleteItems( sql );
                            }
                        } );
                    }
                };
                // Waits 100 ms on the timer, then does the query and delete on the common pool, so
                // save returns without waiting for the cleanup.
                DefaultTimer.getInstance().schedule( cleanup, 100L );
            }
        }
        catch( CosmosException ex )
        {
            // Cosmos errors from building or blocking on the writes are converted before they
            // reach the caller.
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }
    }

    @Override
    public @Nullable InputStream getInputStream()
    {
        EntryPOJO state = getState();
        if( state != null )
        {
            // Inline values are streamed from the cached array without another query.
            if( state.data != null )
            {
                return new FastByteArrayInputStream( state.data );
            }
            Long chunkId = state.chunkId;
            if( chunkId != null )
            {
                long length = state.length;
                try
                {
                    // The chunks are read in chunkNumber order so the bytes join in their original
                    // order. Only chunks with the entry's current chunkId are read, so stale
                    // chunks that are still waiting for cleanup are skipped.
                    SqlQuerySpec sql = new SqlQuerySpec( "SELECT * FROM c WHERE c.filename = @path AND c.chunkId = "
                        + chunkId + " AND NOT IS_NULL(c.chunkNumber) ORDER BY c.chunkNumber", getPathParam() );
                    final CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
                    CosmosPagedIterable<EntryPOJO> items = fs.queryItems( sql, null, EntryPOJO.class );
                    Iterator<EntryPOJO> it = items.iterator();
                    // Pages are fetched lazily as nextChunk advances the iterator, so Cosmos
                    // errors can also occur inside nextChunk and are converted there.
                    return new ChunkedInputStream()
                    {
                        private long size;

                        @Override
                        protected byte[] nextChunk()
                        {
                            try
                            {
                                if( it.hasNext() )
                                {
                                    EntryPOJO next = it.next();
                                    byte[] bytes = next.data;
                                    size += bytes.length;
                                    return bytes;
                                }
                            }
                            catch( CosmosException ex )
                            {
                                throw AzureCosmosPersistence.userFriendlyException( ex );
                            }
                            // At the end the summed chunk sizes must equal the stored length. If
                            // only 2 of 3 chunks are found, the stream fails with
                            // "(500000/600000)" instead of returning a short value.
                            if( size != length )
                            {
                                ErrorCode.throwAny( new EOFException(
                                    "Unexpected end of stream. (" + size + "/" + length + ")" ) );
                            }
                            return null;
                        }
                    };
                }
                catch( CosmosException ex )
                {
                    throw AzureCosmosPersistence.userFriendlyException( ex );
                }
            }
        }
        // Also reached for an existing entry with neither data nor chunkId, for example an empty
        // parent entry.
        return null;
    }

    @Override
    public void setInputStream( @Nonnull InputStream value ) throws NullPointerException
    {
        // The whole input is buffered in memory. Closing the stream through try-with-resources
        // performs a single setBytes.
        try(OutputStream output = getOutputStream())
        {
            IOFunctions.copyData( value, output );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
        }
    }

    @Override
    public @Nonnull OutputStream getOutputStream()
    {
        // Writes are buffered in memory and nothing is stored until close.
        return new FastByteArrayOutputStream()
        {
            private boolean isClosed;

            @Override
            public void write( int datum )
            {
                if( isClosed )
                {
                    ErrorCode.throwAny( new IOException( "Stream closed" ) );
                }
                super.write( datum );
            }

            @Override
            public void write( byte[] data, int offset, int length )
            {
                if( isClosed )
                {
                    ErrorCode.throwAny( new IOException( "Stream closed" ) );
                }
                super.write( data, offset, length );
            }

            @Override
            public void close()
            {
                // Only the first close stores the buffer, and later calls do nothing. Writes after
                // close fail with an IOException.
                if( !isClosed )
                {
                    isClosed = true;
                    setBytes( toByteArray() );
                }
            }
        };
    }

    @Override
    public long size()
    {
        EntryPOJO state = getState();
        // Missing entries and entries without a value both report 0.
        return state == null ? 0 : state.length;
    }

    @Override
    public void deleteTree()
    {
        SqlQuerySpec sql;
        // The root matches every item in the container. Otherwise the prefix path + '/' matches
        // descendants but not siblings, so deleting "/a" removes "/a/x" and leaves "/ab" in place.
        if( path.length() == 1 )
        {
            sql = new SqlQuerySpec( "SELECT c.id, c.filename FROM c" );
        }
        else
        {
            sql = new SqlQuerySpec(
                "SELECT c.id, c.filename FROM c WHERE c.filename = @path OR STARTSWITH( c.filename, @path || '/')",
                getPathParam() );
        }

        deleteItems( sql );
        // Runs after the subtree is gone, so the hasChildren checks no longer count it.
        deleteParentIfEmpty();
    }

    @Override
    public void deleteValue()
    {
        // An entry with children is kept as an empty item so its children stay linked. save then
        // schedules removal of the old chunks, or creates a new empty entry if none was stored.
        if( hasChildren() )
        {
            EntryPOJO entry = getState();
            save( entry, null );
        }
        else
        {
            // Matching by filename alone removes the entry item together with all of its chunks.
            SqlQuerySpec sql = new SqlQuerySpec( "SELECT c.id, c.filename FROM c WHERE c.filename = @path",
                getPathParam() );
            deleteItems( sql );
            entryState = null;
            deleteParentIfEmpty();
        }
    }

    /**
     * Delete all items from database that matches the sql
     * 
     * @param sql to execute
     */
    private static void deleteItems( SqlQuerySpec sql )
    {
        try
        {
            CosmosPagedIterable<EntryPOJO> items = AzureCosmosPersistence.getFileSystem().queryItems( sql, null,
                EntryPOJO.class );
            final CosmosItemRequestOptions options = new CosmosItemRequestOptions();
            MonoQueue queue = new MonoQueue( 10 );
            CosmosAsyncContainer fs = AzureCosmosPersistence.getAsyncFileSystem();
            for( EntryPOJO item : items )
            {
                // Registered objects lose their cached state before their items go, so exists and
                // reads on them query again.
                AzureCosmosPersistenceEntry entry = REFS_FOR_DELETE.get( item.filename );
                if( entry != null )
                {
                    entry.entryState = null;
                }
                queue.add( fs.deleteItem( item, options ), th -> {
                    if( th instanceof CosmosException ex )
                    {
                        // A 404 means the item was already gone, for example removed by a
                        // concurrent delete, and is ignored. Any other failure is rethrown.
                        if( ex.getStatusCode() != 404 )
                        {
                            throw AzureCosmosPersistence.userFriendlyException( ex );
                        }
                    }
                    else
                    {
                        ErrorCode.throwAny( th );
                    }
                } );
            }
            // Waits for all queued deletes, so the items are deleted, or their failures thrown,
            // before the method returns.
            queue.block();
        }
        catch( CosmosException ex )
        {
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }

    }

    /**
     * Check if the parents need to be deleted, too.
     */
    private void deleteParentIfEmpty()
    {
        final CosmosContainer fs = AzureCosmosPersistence.getFileSystem();

        // Walks upward and removes ancestors left with no children and no value. Deleting "/a/b/c"
        // under empty parents "/a/b" and "/a" removes both.
        AzureCosmosPersistenceEntry parent = this;
        while( true )
        {
            parent = parent.getParent();
            if( parent != null )
            {
                // Stops at the first ancestor that still has children. Ancestors above it keep at
                // least that child, so the walk can end here.
                if( parent.hasChildren() )
                {
                    break;
                }

                // Only the entry item: the chunk items of a chunked value have length 0 and stay.
                SqlQuerySpec sql = new SqlQuerySpec( "SELECT c.id, c.filename, c.length FROM c WHERE c.filename = @path AND IS_NULL(c.chunkNumber)",
                    parent.getPathParam() );

                for( EntryPOJO item : fs.queryItems( sql, null, EntryPOJO.class ) )
                {
                    // Stops for good at an ancestor that holds its own value.
                    if( item.length > 0 )
                    {
                        return;
                    }
                    // This delete runs synchronously, so the next hasChildren check higher up no
                    // longer sees this item.
                    fs.deleteItem( item, null );
                    AzureCosmosPersistenceEntry entry = REFS_FOR_DELETE.get( item.filename );
                    if( entry != null )
                    {
                        entry.entryState = null;
                    }
                }
            }
            else
            {
                return;
            }
        }
    }

    /**
     * does this entry has children
     * 
     * @return true if this entry has children
     */
    private boolean hasChildren()
    {
        final CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
        // Counts items whose parent is this path. Chunk items have no parent and never count.
        SqlQuerySpec sql = new SqlQuerySpec( "SELECT VALUE COUNT(1) FROM c WHERE c.parent = @path", getPathParam() );
        return fs.queryItems( sql, null, Integer.class ).iterator().next() > 0;
    }

    @Override
    public long lastModified()
    {
        EntryPOJO state = getState();
        return state == null ? 0 : state.lastModified;
    }

    @Override
    public void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException
    {
        // The root is rejected as a source, and a target that resolves to the root is rejected as
        // well.
        if( path.length() <= 1 )
        {
            throw new IllegalStateException( "Persistence root can't moved" );
        }
        newPath = PersistenceHelper.checkName( PersistenceHelper.resolve( path, newPath ) );
        if( newPath.length() <= 1 )
        {
            throw new IllegalArgumentException( "can not moved to the root" );
        }
        AzureCosmosPersistenceEntry newEntry = resolve( newPath );
        if( newEntry.exists() )
        {
            throw new IllegalStateException( "target already exists" );
        }
        // Rejects a move into its own subtree: "/a" to "/a/b" fails, while "/a" to "/ab" is
        // allowed.
        if( newPath.startsWith( path + "/" ) )
        {
            throw new IllegalArgumentException( "You can't move to a sub folder" );
        }
        AzureCosmosPersistenceEntry parent = newEntry.getParent();

        // generate all parents that are missing
        while( parent != null && !parent.exists() )
        {
            parent.save( null, null );
            parent = parent.getParent();
        }
        // Selects the entry, its chunks and every descendant. The escaped path makes '_', '%' and
        // '[' in the source path match only themselves.
        SqlQuerySpec sql = new SqlQuerySpec( "SELECT * FROM c WHERE c.filename like @pattern OR c.filename = @path",
            Arrays.asList( new SqlParameter( "@pattern", AzureCosmosPersistence.escapeLikePattern( path ) + "/%" ),
                new SqlParameter( "@path", path ) ) );
        CosmosPagedIterable<EntryPOJO> items = AzureCosmosPersistence.getFileSystem().queryItems( sql, null,
            EntryPOJO.class );
        MonoQueue queue = new MonoQueue( 10 );
        CosmosAsyncContainer fs = AzureCosmosPersistence.getAsyncFileSystem();
        final CosmosItemRequestOptions options = new CosmosItemRequestOptions();
        for( EntryPOJO item : items )
        {
            String oldFilename = item.filename;
            // The source prefix is replaced. Moving "/a" to "/b" turns "/a/x/y" into "/b/x/y".
            String newFilename = newPath + oldFilename.substring( path.length() );

            // item for removing the old database entry
            EntryPOJO deleteItem = new EntryPOJO();
            deleteItem.id = item.id;
            deleteItem.filename = item.filename;

            item.id = GUID.generateNew().toString();
            item.filename = newFilename;
            // Chunk items keep no parent, so they are never listed as children.
            item.parent = item.chunkNumber == null ? PersistenceHelper.getParentPath( newFilename ) : null;
            queue.add( fs.upsertItem( item ) );
            // A 404 on the old item means it is already gone and is ignored.
            queue.add( fs.deleteItem( deleteItem, options ), th -> {
                if( th instanceof CosmosException ex )
                {
                    if( ex.getStatusCode() != 404 )
                    {
                        ErrorCode.throwAny( th );
                    }
                }
                else
                {
                    ErrorCode.throwAny( th );
                }
            } );
            AzureCosmosPersistenceEntry entry = REFS_FOR_DELETE.get( oldFilename );
            if( entry != null )
            {
                entry.entryState = null;
            }
        }
        // Waits for all queued writes and deletes before clearing the caches. This object
        // afterwards refers to the old, now empty path.
        queue.block();
        entryState = null;
        newEntry.entryState = null;
    }

    /**
     * Get the database entry of this file
     * 
     * @return the stored state or null if the file does not exists
     */
    private @Nullable EntryPOJO getState()
    {
        // Returns the cache if present. Otherwise it queries the entry item, leaving out chunks
        // through IS_NULL(c.chunkNumber), and caches and registers the first match.
        EntryPOJO state = entryState;
        if( state == null )
        {
            try
            {
                final CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
                SqlQuerySpec sql = new SqlQuerySpec(
                    "SELECT * FROM c WHERE c.filename = @path AND IS_NULL(c.chunkNumber)", getPathParam() );
                CosmosPagedIterable<EntryPOJO> items = fs.queryItems( sql, null, EntryPOJO.class );
                Iterator<EntryPOJO> it = items.iterator();
                if( it.hasNext() )
                {
                    this.entryState = state = it.next();
                    putReference();
                }
            }
            catch( CosmosException ex )
            {
                throw AzureCosmosPersistence.userFriendlyException( ex );
            }
        }
        return state;
    }

    private void putReference()
    {
        // Replaces the registration for this path. A previously registered object gets its cache
        // cleared, so only the newest object keeps cached state for that path.
        AzureCosmosPersistenceEntry entry = REFS_FOR_DELETE.put( path, this );
        if( entry != null && entry != this )
        {
            entry.entryState = null;
        }
    }

    /**
     * Create the parameter for the cosmos db
     * 
     * @return the parameter
     */
    private @Nonnull List<SqlParameter> getPathParam()
    {
        // The path is sent as a query parameter, not spliced into the SQL text.
        return Arrays.asList( new SqlParameter( "@path", path ) );
    }

    /**
     * Create the container properties for the files container of the database.
     * 
     * @return the container properties
     */
    static @Nonnull CosmosContainerProperties getCosmosContainerProperties()
    {
        // The container is named "files" and partitioned by filename, so an entry item and all of
        // its chunks share one partition.
        CosmosContainerProperties props = new CosmosContainerProperties( "files", "/filename" );
        IndexingPolicy indexing = new IndexingPolicy();
        // Only the four fields used in WHERE and ORDER BY are indexed. Everything else, including
        // data, is excluded.
        indexing.setExcludedPaths( Arrays.asList( new ExcludedPath( "/*" ) ) );
        indexing.setIncludedPaths(
            Arrays.asList( new IncludedPath( "/filename/?" ), new IncludedPath( "/parent/?" ),
                new IncludedPath( "/chunkId/?" ), new IncludedPath( "/chunkNumber/?" ) ) );
        props.setIndexingPolicy( indexing );
        return props;
    }

    @Override
    public RandomAccessRead getRandomAccessRead() throws UnsupportedOperationException
    {
        // Returns null for a missing entry. Inline values are wrapped directly, and chunked values
        // are read chunk by chunk on demand.
        EntryPOJO state = getState();
        if( state == null )
        {
            return null;
        }
        if( state.data != null )
        {
            return RandomAccessRead.wrap( state.data );
        }

        return new AzureCosmosRandomAccessRead( state );
    }

    /**
     * Random access
     */
    private class AzureCosmosRandomAccessRead extends DatabaseRandomAccessRead<Long>
    {

        /**
         * create a new instance of this with the given state
         * 
         * @param state of this storage
         */
        AzureCosmosRandomAccessRead( @Nonnull EntryPOJO state )
        {
            super( state.chunkId, state.length, CHUNK_SIZE );
        }

        @Override
        protected byte[] getChunk( int chunkIdx ) throws EOFException
        {
            // Checks the base class cache first and queries only on a miss, storing the fetched
            // chunk for later reads.
            byte[] chunk = getCache().get( chunkIdx );
            if( chunk == null )
            {
                try
                {
                    SqlQuerySpec sql = new SqlQuerySpec( "SELECT * FROM c WHERE c.filename = @path AND c.chunkId = "
                        + getChunkId() + " AND c.chunkNumber = " + chunkIdx, getPathParam() );
                    final CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
                    CosmosPagedIterable<EntryPOJO> items = fs.queryItems( sql, null, EntryPOJO.class );
                    Iterator<EntryPOJO> it = items.iterator();
                    if( !it.hasNext() )
                    {
                        // A chunk index with no stored item fails with an EOFException instead of
                        // returning null.
                        throw new EOFException( "Missing Chunk: " + chunkIdx );
                    }
                    EntryPOJO next = it.next();
                    chunk = next.data;
                    getCache().put( chunkIdx, chunk );
                }
                catch( CosmosException ex )
                {
                    throw AzureCosmosPersistence.userFriendlyException( ex );
                }
            }
            return chunk;
        }
    }

    /**
     * POJO of entries for the Azure cosmos db
     */
    @JsonData
    private static class EntryPOJO
    {
        /** Autogenerated ID (GUID) */
        public String id;

        /**
         * The path, which is also the partition key. Chunk items carry the filename of their
         * entry.
         */
        public String filename;

        /**
         * Parent path of an entry item, or null for chunk items, so child queries skip chunks.
         */
        public String parent;

        /**
         * Milliseconds since the epoch, set on each save of the entry item.
         */
        public long lastModified;

        /**
         * Total value length in bytes on the entry item. It is 0 for empty entries and is never
         * set on chunk items.
         */
        public long length;

        /**
         * Inline value, or the bytes of one chunk. It is null on the entry item of a chunked
         * value.
         */
        public byte[] data;

        /**
         * Random id shared by a chunked entry and its chunks, and null for inline values.
         */
        public Long chunkId;

        /**
         * Zero-based index on chunk items. It is null on entry items, which is how queries tell
         * the two kinds apart.
         */
        public Integer chunkNumber;


    }

}
