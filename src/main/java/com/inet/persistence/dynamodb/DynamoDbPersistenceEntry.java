/*
 * Stores a file tree in one DynamoDB table, with one main row per entry keyed by its parent path
 * and name. Values under 300000 bytes are held inline; larger ones are split into chunk rows that
 * share a random chunk id. Reads go through getAttributes, which lazily loads and caches the main
 * row and registers the instance in a static weak map by path, so writes, deletes and moves can
 * clear the cached rows of other live instances for the same path. Writes first create missing
 * ancestor directory rows and then put the main row; replacing a chunked value schedules a
 * background query that deletes the old chunk rows. Listing children queries the table key, while
 * search, tree deletion and moves scan a path-sorted secondary index whose partition key is a
 * constant shared by every row.
 */
package com.inet.persistence.dynamodb;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.util.DatabaseRandomAccessRead;
import com.inet.shared.utils.WeakValueMap;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.Projection;
import software.amazon.awssdk.services.dynamodb.model.ProjectionType;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest.Builder;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.Select;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

/**
 * An implementation of a {@link PersistenceEntry} for a DynamoDb
 */
class DynamoDbPersistenceEntry extends PersistenceEntry
{
    /**
     * Maps each path to the most recently registered live instance for it, with weak values so the
     * map does not keep instances alive; saves, deletes and moves use it to null the cached row of
     * instances they have made stale.
     */
    private static final WeakValueMap<String, DynamoDbPersistenceEntry> REFS_FOR_DELETE =
                                                                                        new WeakValueMap<String, DynamoDbPersistenceEntry>(new ConcurrentHashMap<String, DynamoDbPersistenceEntry>());
    private static final String TABLE_NAME = "files";
    /**
     * Starts as the bare name and is replaced by the prefixed name in createTable; every request
     * in this class reads it.
     */
    @Nonnull
    private static String tableName = TABLE_NAME;

    /**
     * Table hash key: the parent path for a main row, or '<chunkId>:<index>' for a chunk row;
     * together with filename it forms the primary key.
     */
    private static final String PK = "pk";
    /**
     * Parent path, stored on main and chunk rows alike; hash key of the idx index.
     */
    private static final String PARENT = "parent";
    /**
     * Range key of the table and of idx; chunk rows carry the file's name too, so a chunk row's
     * key is its chunk key plus the file name.
     */
    private static final String NAME = "filename";
    /**
     * Byte count of the value; absent on rows saved without a value, which marks them as
     * directories.
     */
    private static final String LENGTH = "length";
    private static final String UPLOAD_DATE = "uploadDate";
    /**
     * Inline value bytes on a main row, or one slice of the value on a chunk row.
     */
    private static final String DATA = "filedata";
    /**
     * Random id shared by a main row and all its chunk rows; present only when the value was
     * split.
     */
    private static final String CHUNK_ID = "chunkId";
    /**
     * Full path of the entry and range key of idx_path, so a begins_with condition on it selects a
     * subtree.
     */
    private static final String PATH = "filepath";
    /**
     * Every row stores this same constant, so idx_path has a single partition and one query can
     * range over all file paths in sorted order.
     */
    private static final String X = "x";
    private static final AttributeValue X_VAL = AttributeValue.fromS(X);
    /**
     * Index on parent and filename that also projects chunkId; save's cleanup uses it to find the
     * old chunk rows of one file.
     */
    private static final String IDX = "idx";
    /**
     * Keys-only index on x and filepath, used by search and by the tree queries of deleteTree,
     * deleteValue and moveTo.
     */
    private static final String IDX_PATH = "idx_path";

    /**
     * Bytes per chunk row. With the 1.2 factor in save, values of 300000 bytes or more are split,
     * so both 250000-byte slices and inline values stay under DynamoDB's 400 KB item limit.
     */
    private static final int CHUNK_SIZE = 250 * 1000;
    /**
     * Joins chunk id and index in chunk keys, and stands in for an empty parent or name, since
     * DynamoDB key strings can't be empty.
     */
    private static final String DELIMITER = ":";

    /**
     * @see PersistenceEntry#getPath()
     */
    @Nonnull
    private final String path;

    /**
     * Cached copy of this entry's main row; null means not loaded yet or invalidated, and the next
     * getAttributes call reads the table again.
     */
    private Map<String, AttributeValue> attrs;

    /**
     * Only checks and stores the path; no table access happens until attributes are needed.
     */
    DynamoDbPersistenceEntry( String fileName )
    {
        path = PersistenceHelper.checkName( fileName );
    }

    /**
     * Seeds the cache with a row already read by a query and registers the instance, so later
     * writes to this path can invalidate it.
     */
    DynamoDbPersistenceEntry( String path, @Nonnull Map<String, AttributeValue> attr )
    {
        this( path );
        this.attrs = attr;
        putReference();
    }

    /**
     * Creates the table with two global secondary indexes and waits for it; if the table already
     * exists, the ResourceInUseException is logged at debug and otherwise ignored.
     */
    static void createTable( DynamoDbClient client )
    {
        try
        {
            // Assigned before the request, so the prefixed name stays in effect for all later
            // calls even when the table already exists.
            tableName = DynamoDbPersistence.getTablePrefix() + TABLE_NAME;

            // DynamoDB needs definitions only for attributes used as keys of the table or an
            // index; these five are exactly those.
            AttributeDefinition[] attrs =
                                        new AttributeDefinition[]{
                                            AttributeDefinition.builder().attributeName( PK ).attributeType( ScalarAttributeType.S ).build(),
                                            AttributeDefinition.builder().attributeName( PARENT ).attributeType( ScalarAttributeType.S ).build(),
                                            AttributeDefinition.builder().attributeName( NAME ).attributeType( ScalarAttributeType.S ).build(),
                                            AttributeDefinition.builder().attributeName( PATH ).attributeType( ScalarAttributeType.S ).build(),
                                            AttributeDefinition.builder().attributeName( X ).attributeType( ScalarAttributeType.S ).build()};
            // The key elements are built once and reused across the table schema and both index
            // schemas below.
            KeySchemaElement pk = KeySchemaElement.builder().attributeName( PK ).keyType( KeyType.HASH ).build();
            KeySchemaElement parent = KeySchemaElement.builder().attributeName( PARENT ).keyType( KeyType.HASH ).build();
            KeySchemaElement name = KeySchemaElement.builder().attributeName( NAME ).keyType( KeyType.RANGE ).build();
            KeySchemaElement x = KeySchemaElement.builder().attributeName( X ).keyType( KeyType.HASH ).build();
            KeySchemaElement path = KeySchemaElement.builder().attributeName( PATH ).keyType( KeyType.RANGE ).build();

            // idx carries chunkId besides the keys, so the cleanup filter in save can test it on
            // the index alone.
            Projection projection = Projection.builder().projectionType( ProjectionType.INCLUDE ).nonKeyAttributes( CHUNK_ID ).build();
            GlobalSecondaryIndex idx =
                                     GlobalSecondaryIndex.builder().indexName( IDX ).projection( projection ).keySchema( parent, name ).build();
            // idx_path needs only keys, because search and the tree queries read nothing but pk,
            // filename and filepath.
            projection = Projection.builder().projectionType( ProjectionType.KEYS_ONLY ).build();
            GlobalSecondaryIndex idxPath =
                                         GlobalSecondaryIndex.builder().indexName( IDX_PATH ).projection( projection ).keySchema( x,
                                                                                                                                 path ).build();

            // Primary key is pk plus filename; on-demand billing means no throughput settings are
            // needed for the table or its indexes.
            CreateTableRequest tableRequest = CreateTableRequest.builder()//
                                                                .attributeDefinitions( attrs )//
                                                                .keySchema( pk, name )//
                                                                .globalSecondaryIndexes( idx, idxPath )//
                                                                .billingMode( BillingMode.PAY_PER_REQUEST )//
                                                                .tableName( tableName )//
                                                                .build();
            client.createTable( tableRequest );
            // createTable returns before the table is ready, so the waiter blocks until
            // DescribeTable reports that it exists.
            DynamoDbWaiter dbWaiter = client.waiter();
            dbWaiter.waitUntilTableExists( DescribeTableRequest.builder().tableName( tableName ).build() );
            PersistenceLogger.LOGGER.debug( "Table '" + tableName + "' created" );
        }
        catch( ResourceInUseException ex )
        {
            PersistenceLogger.LOGGER.debug( "Table '" + tableName + "' already exists" );
        }
    }

    /**
     * @see PersistenceEntry#getPath()
     */
    public @Nonnull String getPath()
    {
        return path;
    }

    /**
     * @see PersistenceEntry#resolve(String)
     */
    @Override
    public @Nonnull DynamoDbPersistenceEntry resolve( @Nonnull String name ) throws NullPointerException, IllegalArgumentException
    {
        // Returns a new, uncached instance; its row is read only when first needed.
        return new DynamoDbPersistenceEntry( PersistenceHelper.resolve( path, name ) );
    }

    /**
     * @see PersistenceEntry#getParent()
     */
    @Override
    public @Nullable DynamoDbPersistenceEntry getParent()
    {
        // A path without a parent has no parent entry, so null is returned.
        String parent = PersistenceHelper.getParentPath( path );
        if( parent == null )
        {
            return null;
        }
        return new DynamoDbPersistenceEntry( parent );
    }

    /**
     * @see PersistenceEntry#getRandomAccessRead()
     */
    public @Nullable RandomAccessRead getRandomAccessRead()
    {
        // Inline values are wrapped directly; a chunked value gets a reader that fetches
        // 250000-byte chunk rows on demand.
        Map<String, AttributeValue> attrs = getAttributes();
        if( attrs != null )
        {
            AttributeValue data = attrs.get( DATA );
            if( data != null )
            {
                return RandomAccessRead.wrap( data.b().asByteArrayUnsafe() );
            }
            // An entry saved without a value, as a directory, has no length and nothing to read.
            if( attrs.get( LENGTH ) == null )
            {
                return null;
            }
            // Only rows with a length and no inline data reach here, which are the chunked ones.
            return new DynamoDbRandomAccessRead( attrs );
        }
        return null;
    }

    /**
     * @see PersistenceEntry#exists()
     */
    public boolean exists()
    {
        // Loads the row if it is not cached; a missing row leaves the cache empty, so each call on
        // a missing entry queries the table again.
        return getAttributes() != null;
    }

    /**
     * @see PersistenceEntry#getChildren()
     */
    public @Nonnull List<PersistenceEntry> getChildren()
    {
        // Queries the base table on its hash key with this path. Child main rows store their
        // parent path as pk, while chunk rows use a chunk key, so only direct children match. Each
        // child is built with its row, so its attributes need no further read.
        Builder builder = getChildrenBuilder( path );
        ArrayList<PersistenceEntry> result = new ArrayList<>();
        DynamoDbUtils.iterate( builder, item -> {
            String parent = item.get( PARENT ).s();
            String name = item.get( NAME ).s();
            String path = PersistenceHelper.resolve( parent, name );
            result.add( new DynamoDbPersistenceEntry( path, item ) );
        } );
        return result;
    }

    /**
     * @see PersistenceEntry#search(String)
     */
    public @Nonnull Iterable<PersistenceEntry> search( @Nonnull String pattern )
    {
        // Each call of iterator() builds a fresh query and state, so the Iterable can be walked
        // more than once; pages are fetched only as hasNext needs them.
        return () -> {
            // Path '/' is used as it is; other paths get a trailing '/' so the prefix matches only
            // descendants, e.g. '/a' gives '/a/', which excludes '/ab'.
            String base = path.length() == 1 ? path : path + '/';
            // The query narrows only by prefix; the glob-like pattern, joined to base, is matched
            // against each full path on the client.
            Pattern regex = Pattern.compile( PersistenceHelper.searchPatternToRegex( base + pattern ) );
            HashMap<String, AttributeValue> queryParams = new HashMap<>( 2 );
            queryParams.put( ":x", X_VAL );
            queryParams.put( ":path", AttributeValue.fromS( base ) );
            Builder builder = QueryRequest.builder()//
                                          .tableName( tableName )//
                                          .indexName( IDX_PATH )//
                                          .keyConditionExpression( "x=:x AND begins_with(" + PATH + ",:path)" )//
                                          .projectionExpression( PK + "," + PATH )//
                                          .expressionAttributeValues( queryParams );
            return new Iterator<PersistenceEntry>()
            {
                private ArrayDeque<String> list = new ArrayDeque<String>();

                // Null before the first page; after a page, an empty map means the last page has
                // been read.
                private Map<String, AttributeValue> lastEvaluatedKey;

                @Override
                public boolean hasNext()
                {
                    // Keeps fetching while nothing is buffered and pages remain, because a page
                    // may hold rows but no match.
                    while( list.isEmpty() && ( lastEvaluatedKey == null || !lastEvaluatedKey.isEmpty() ) )
                    {
                        QueryRequest request = builder.build();
                        QueryResponse response = DynamoDbPersistence.getClient().query( request );
                        List<Map<String, AttributeValue>> items = response.items();
                        for( Map<String, AttributeValue> item : items )
                        {
                            String pk = item.get( PK ).s();
                            String path = item.get( PATH ).s();
                            // A main row's pk is its parent path, which is a prefix of its
                            // filepath; a chunk row's pk is its chunk key, so chunk rows fail this
                            // test and are skipped.
                            if( path.startsWith( pk ) )// check for keys only item
                            {
                                if( regex.matcher( path ).matches() )
                                {
                                    list.add( path );
                                }
                            }
                        }
                        lastEvaluatedKey = response.lastEvaluatedKey();
                        // The next build() continues after the page just read.
                        builder.exclusiveStartKey( lastEvaluatedKey );
                    }
                    return !list.isEmpty();
                }

                @Override
                public PersistenceEntry next()
                {
                    if( hasNext() )
                    {
                        // Returned entries hold only the path; their rows are loaded on first use.
                        return new DynamoDbPersistenceEntry( list.pop() );
                    }
                    throw new NoSuchElementException();
                }
            };

        };
    }

    /**
     * Returns the content of the file in a String format using the UTF-8 encoding.
     *
     * @return the content of the file return null on error
     */
    public @Nullable String getString()
    {
        // Null for a missing entry, a row without a value, or a failed read.
        byte[] data = getBytes();
        if( data == null )
        {
            return null;
        }
        return new String( data, StandardCharsets.UTF_8 );
    }

    /**
     * Set the string value to the entry.
     *
     * @param value the new content of the file
     */
    public void setString( @Nonnull String value ) throws NullPointerException
    {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Returns the content of the file in a byte array.
     *
     * @return the content of the file
     */
    public byte @Nullable [] getBytes()
    {
        // Null for a missing entry, a row without a value, or any IOException while reading chunk
        // rows.
        try
        {
            InputStream is = getInputStream();
            if( is == null )
            {
                return null;
            }
            return IOFunctions.readBytes( is );
        }
        catch( IOException e )
        {
            return null;
        }
    }

    /**
     * Set the byte value to the entry.
     *
     * @param value the new content of the file
     */
    public void setBytes( byte @Nonnull [] value ) throws NullPointerException
    {
        // Ancestors are created before the row is written, so every ancestor of the new row has a
        // row of its own.
        mkDirs();
        save( value );
    }

    /**
     * Store the data from an input stream. This method is a helper for the most inefficient way of data writing to the
     * entry. The more efficient way would be to get an output stream and write the data to that stream.
     *
     * @param inputStream the new content of the entry
     */
    public void setInputStream( @Nonnull InputStream inputStream ) throws NullPointerException
    {
        // The stream from getOutputStream saves on close, so leaving the try block performs the
        // write; an IOException is rethrown through ErrorCode.throwAny instead of being declared.
        try (OutputStream output = getOutputStream())
        {
            IOFunctions.copyData( inputStream, output );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
        }
    }

    /**
     * Returns the content of the file in an InputStream.
     *
     * @return the content of the file
     */
    public @Nullable InputStream getInputStream()
    {
        // Returns null when there is no row.
        Map<String, AttributeValue> item = getAttributes();
        if( item == null )
        {
            return null;
        }
        AttributeValue value = item.get( DATA );
        if( value != null )
        {
            return new FastByteArrayInputStream( value.b().asByteArrayUnsafe() );
        }
        // A row with neither inline data nor a chunk id holds no value, as a directory row does.
        value = item.get( CHUNK_ID );
        if( value == null )
        {
            return null;
        }

        final String chunkId = value.s();

        return new ChunkedInputStream()
        {
            // The expected length is read once, when the stream is created, to check the total
            // after the last chunk.
            private final long length = DynamoDbPersistenceEntry.this.size();

            // One key map is reused: filename is fixed by the initializer below, and pk is
            // replaced for each chunk.
            private final Map<String, AttributeValue> key = new HashMap<>( 2 );
            private final String parent = getParentKeyValue( path );

            private long size;

            // Index of the next chunk row to fetch, starting at 0.
            private long chunk;
            {
                String name = getNameKeyValue( path );
                key.put( NAME, AttributeValue.fromS( name ) );
            }

            // Fetches chunk rows '<chunkId>:0', ':1' and so on until one has no data; at that
            // point the bytes read must equal the stored length, or an EOFException is thrown. For
            // example, 600000 bytes arrive as 250000, 250000 and 100000, and the fourth lookup
            // ends the stream.
            protected byte @Nullable [] nextChunk()
            {
                // The post-increment uses the current index for this key, so indexes run 0, 1, 2
                // in order.
                key.put( PK, AttributeValue.fromS( chunkId + DELIMITER + chunk++ ) );
                Map<String, AttributeValue> chunkItem = DynamoDbUtils.getItem( tableName, key, DATA );
                AttributeValue chunkValue = chunkItem.get( DATA );
                if( chunkValue != null )
                {
                    byte[] chunkData = chunkValue.b().asByteArrayUnsafe();
                    size += chunkData.length;
                    return chunkData;
                }
                if( size != length )
                {
                    // Reached when a chunk row is missing, which can happen if a newer save's
                    // cleanup has removed the chunks this stream is reading.
                    ErrorCode.throwAny( new EOFException( "Unexpected end of stream. (" + size + "/" + length + ")" ) );
                }
                return null;
            }
        };
    }

    /**
     * Returns an OutputStream to save data into for this file. The data will be saved as soon as the OutputStream is
     * closed.
     *
     * @return an output stream to write to this file.
     */
    public @Nonnull OutputStream getOutputStream()
    {
        // Ancestors are created when the stream is requested, not on close; all written bytes are
        // held in memory until close.
        mkDirs();
        return new FastByteArrayOutputStream()
        {
            // Guards against writes after close and makes close save only once.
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
                // A second close does nothing, so the value is written only once.
                if( !isClosed )
                {
                    isClosed = true;
                    byte[] data = toByteArray();
                    DynamoDbPersistenceEntry.this.save( data );
                }
            }

        };
    }

    /**
     * Writes the whole main row for this path, replacing any previous row under the same key; null
     * data saves a directory row without length or value.
     */
    private void save( byte @Nullable [] data )
    {
        String parent = getParentKeyValue( path );
        String name = getNameKeyValue( path );

        // The previous chunk id comes from the cache, or is read from the table, to decide whether
        // old chunk rows need cleanup.
        Map<String, AttributeValue> attrs = this.attrs;
        AttributeValue oldChunkID;
        if( attrs != null )
        {
            oldChunkID = attrs.get( CHUNK_ID );
        }
        else
        {
            attrs = DynamoDbUtils.getItem( tableName, getItemKey(), CHUNK_ID );
            oldChunkID = attrs.get( CHUNK_ID );
        }

        HashMap<String, AttributeValue> item = new HashMap<>();

        AttributeValue parentAttr = AttributeValue.fromS( parent );
        // A main row uses its parent path both as hash key and as parent, so getChildren finds it
        // by pk and the cleanup query finds it through idx.
        item.put( PK, parentAttr );
        item.put( PARENT, parentAttr );
        item.put( NAME, AttributeValue.fromS( name ) );
        // x and filepath place the row in idx_path, where search and the tree queries find it.
        item.put( X, X_VAL );
        item.put( PATH, AttributeValue.fromS( path ) );
        // Upload time in epoch milliseconds, stored as a number; lastModified returns it.
        item.put( UPLOAD_DATE, AttributeValue.fromN( String.valueOf( System.currentTimeMillis() ) ) );
        if( data != null )
        {
            item.put( LENGTH, AttributeValue.fromN( String.valueOf( data.length ) ) );
            // Threshold of 300000 bytes: 299999 bytes stay inline, while 300000 bytes become two
            // chunks of 250000 and 50000.
            if( data.length >= CHUNK_SIZE * 1.2d )
            {
                // saveChunks writes the chunk rows first and adds the new chunk id to item, so the
                // main row written below points at chunks that are already stored.
                saveChunks( item, parent, data );
            }
            else
            {
                item.put( DATA, AttributeValue.fromB( SdkBytes.fromByteArrayUnsafe( data ) ) );
            }
        }
        DynamoDbUtils.putItem( tableName, item );
        // Only a value that was chunked before leaves rows behind; an old inline value disappears
        // with the overwrite.
        if( oldChunkID != null )
        {
            // removes chunks of the previous value in the background
            DefaultTimerTask cleanup = new DefaultTimerTask()
            {
                @Override
                public void runImpl() throws Throwable
                {
                    // The query and deletes run on the common pool, not on the timer thread.
                    ForkJoinPool.commonPool().execute( () -> {
                        // The current chunk id is reread when the task runs, so the chunks of the
                        // value now stored in the row are kept. Without a chunked value, the
                        // literal 'any' makes the filter select every chunk row whose id is not
                        // that literal.
                        String chunkId = DynamoDbUtils.getS( getAttributes(), CHUNK_ID );
                        if( chunkId == null )
                        {
                            chunkId = "any";
                        }
                        Map<String, AttributeValue> queryParams = new HashMap<>( 3 );
                        queryParams.put( ":parent", AttributeValue.fromS( getParentKeyValue( path ) ) );
                        queryParams.put( ":name", AttributeValue.fromS( getNameKeyValue( path ) ) );
                        queryParams.put( ":chunk", AttributeValue.fromS( chunkId ) );
                        Builder builder = QueryRequest.builder()//
                                                      .tableName( tableName )//
                                                      .indexName( IDX )//
                                                      .projectionExpression( PK + "," + NAME )//
                                                      .keyConditionExpression( PARENT + "=:parent AND " + NAME + "=:name" )//
                                                      .filterExpression( "attribute_exists(" + CHUNK_ID + ") AND " + CHUNK_ID + "<>:chunk" )//
                                                      .expressionAttributeValues( queryParams );
                        DynamoDbUtils.batchDelete( builder );
                    } );

                }
            };
            // Runs the cleanup after a 100 ms delay.
            DefaultTimer.getInstance().schedule( cleanup, 100 );
        }
        // The written item becomes the cache, and registering clears the cache of any other
        // instance for this path.
        this.attrs = item;
        putReference();
    }

    /**
     * Splits data into ceil(length / 250000) slices and puts each one as its own row keyed by
     * '<chunkId>:<index>' plus the file name. For example, 600000 bytes give (600000 + 249999) /
     * 250000 = 3 rows of 250000, 250000 and 100000 bytes.
     */
    private void saveChunks( HashMap<String, AttributeValue> item, String parent, byte @Nonnull [] data )
    {

        PutItemRequest.Builder builder = PutItemRequest.builder().tableName( tableName );
        // A fresh GUID for each save keeps the new chunk keys apart from the rows of the previous
        // value until cleanup removes those.
        String chunkId = GUID.generateNew().toString();
        AttributeValue chunkIdAttr = AttributeValue.fromS(chunkId);

        item.put( CHUNK_ID, chunkIdAttr );

        AttributeValue name = item.get( NAME );

        // Chunk rows carry parent, name, x and path, so the idx cleanup query and the idx_path
        // tree queries find them together with their file.
        HashMap<String, AttributeValue> newItem = new HashMap<>();
        newItem.put( PARENT, AttributeValue.fromS( parent ) );
        newItem.put( NAME, name );
        newItem.put( CHUNK_ID, chunkIdAttr );
        newItem.put( X, X_VAL );
        newItem.put( PATH, AttributeValue.fromS( path ) );

        int len = data.length;
        int chunks = (len + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for( int i = 0; i < chunks; i++ )
        {
            newItem.put( PK, AttributeValue.fromS( chunkId + DELIMITER + i ) );
            int from = CHUNK_SIZE * i;
            // The last slice ends at the data length, which makes it shorter when the length is
            // not a multiple of CHUNK_SIZE.
            int to = i == ( chunks - 1 ) ? len : from + CHUNK_SIZE;
            newItem.put( DATA, AttributeValue.fromB( SdkBytes.fromByteArrayUnsafe( Arrays.copyOfRange( data, from, to ) ) ) );
            // One putItem request is sent per chunk, in index order.
            DynamoDbPersistence.getClient().putItem( builder.item( newItem ).build() );
        }
    }

    /**
     * @see PersistenceEntry#size()
     */
    public long size()
    {
        // Directory rows and missing entries report 0.
        Map<String, AttributeValue> attrs = getAttributes();
        if( attrs != null )
        {
            AttributeValue size = attrs.get( LENGTH );
            if( size != null )
            {
                return Long.parseLong( size.n() );
            }
        }
        return 0;
    }

    /**
     * For the root, one query covers every row in the idx_path partition. For other paths, the
     * first query matches rows whose filepath equals this path (the entry's main row and its chunk
     * rows), and the second matches rows under path + '/', its descendants. Callers rely on index
     * 0 being the entry's own rows.
     */
    private QueryRequest.@Nonnull Builder[] getChildrenTreeBuilders()
    {
        HashMap<String, AttributeValue> queryParams = new HashMap<>( 2 );
        queryParams.put( ":x", X_VAL );
        Builder builder = QueryRequest.builder()//
                                      .tableName( tableName )//
                                      .indexName( IDX_PATH )//
                                      .keyConditionExpression( X + "=:x" )//
                                      .projectionExpression( PK + "," + NAME )//
                                      .expressionAttributeValues( queryParams );
        if( path.length() == 1 )
        {
            return new Builder[]{builder};
        }

        Builder[] result = new Builder[2];
        queryParams.put( ":path", AttributeValue.fromS( path ) );
        builder.keyConditionExpression( X + "=:x AND " + PATH + "=:path" ).expressionAttributeValues( queryParams );
        result[0] = builder;
        // The second query starts as a copy of the first, sharing table, index and projection, and
        // then gets its own prefix condition.
        builder = builder.copy();
        queryParams.put( ":path", AttributeValue.fromS( path + '/' ) );
        builder.keyConditionExpression( X + "=:x AND begins_with(" + PATH + ",:path)" ).expressionAttributeValues( queryParams );
        result[1] = builder;

        return result;
    }

    /**
     * @see PersistenceEntry#deleteTree()
     */
    public void deleteTree()
    {
        // Deletes the entry, its chunk rows and all descendant rows, then clears the cached row of
        // every tracked instance, whatever its path, so all of them reload from the table.
        DynamoDbUtils.batchDelete( getChildrenTreeBuilders() );
        for( DynamoDbPersistenceEntry entry : REFS_FOR_DELETE.values() )
        {
            if( entry != null )
            {
                entry.attrs = null;
            }
        }
        // Removes ancestors left empty, starting from this entry's parent.
        deleteParentIfEmpty();
    }

    /**
     * @see PersistenceEntry#deleteValue()
     */
    public void deleteValue()
    {
        // With children present, the row is kept as a directory row and only the value is dropped;
        // save also schedules removal of old chunk rows.
        if( hasChildren( path ) )
        {
            save( null );
        }
        else
        {
            // the rows of this path, with the chunk rows of a large value
            DynamoDbUtils.batchDelete( getChildrenTreeBuilders()[0] );
            // Deletes the main key again, which also clears the cached row of the instance
            // registered for this path.
            deleteValueImpl();
            deleteParentIfEmpty();
        }
    }

    /**
     * Deletes only the main row, without its chunk rows, and invalidates the tracked instance for
     * this path.
     */
    private void deleteValueImpl()
    {
        Map<String, AttributeValue> key = getItemKey();
        DynamoDbUtils.deleteItem( tableName, key );
        DynamoDbPersistenceEntry entry = REFS_FOR_DELETE.get( path );
        if( entry != null )
        {
            entry.attrs = null;
        }
    }

    /**
     * @see PersistenceEntry#lastModified()
     */
    public long lastModified()
    {
        // 0 when the entry is missing or its row has no upload date.
        Map<String, AttributeValue> attrs = getAttributes();
        if( attrs != null )
        {
            AttributeValue uploadDate = attrs.get( UPLOAD_DATE );
            if( uploadDate != null )
            {
                return Long.parseLong( uploadDate.n() );
            }
        }
        return 0;
    }

    /**
     * @see PersistenceEntry#moveTo(String)
     */
    public void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException
    {
        // Moves the entry and its whole subtree row by row. The root can't be moved, the target
        // must not exist, and it may not lie inside this entry.
        if( path.length() <= 1 )
        {
            throw new IllegalStateException( "Persistence root can't moved" );
        }
        // A relative newPath is resolved against this path and then checked like a constructor
        // name.
        newPath = PersistenceHelper.checkName( PersistenceHelper.resolve( path, newPath ) );
        if( newPath.length() <= 1 )
        {
            throw new IllegalArgumentException( "can not moved to the root" );
        }
        DynamoDbPersistenceEntry newEntry = resolve( newPath );
        if( newEntry.exists() )
        {
            throw new IllegalStateException( "target already exists" );
        }
        // For example, '/a' may not move to '/a/b', while '/ab' passes because the test uses
        // '/a/'.
        if( newPath.startsWith( path + '/' ) )
        {
            throw new IllegalArgumentException( "You can't move to a sub folder" );
        }
        // The target's ancestors are created before rows are copied under them.
        newEntry.mkDirs();
        String newTarget = getParentKeyValue( newPath );
        String newName = getNameKeyValue( newPath );
        AttributeValue newNameAttr = AttributeValue.fromS( newName );

        String oldTarget = getParentKeyValue( path );
        DynamoDbClient client = DynamoDbPersistence.getClient();

        // Index 0 visits this entry's own rows, index 1 its descendants; filepath is added to the
        // projection because each row's new path is derived from it.
        QueryRequest.Builder[] builders = getChildrenTreeBuilders();
        for( Builder builder : builders )
        {
            builder.projectionExpression( PK + ',' + NAME + ',' + PATH );
            while( true )
            {
                QueryResponse response = client.query( builder.build() );
                List<Map<String, AttributeValue>> items = response.items();
                for( Map<String, AttributeValue> itemKey : items )
                {
                    itemKey = new HashMap<>( itemKey );
                    // filepath is removed so that the remaining pk and filename form the row's
                    // table key.
                    String oldFilePath = itemKey.remove( PATH ).s();
                    String oldParent = getParentKeyValue( oldFilePath );
                    String oldName = itemKey.get( NAME ).s();
                    String newParent;
                    AttributeValue parent;
                    boolean thisEntry;
                    // Rows whose parent equals this entry's parent are the entry's own main and
                    // chunk rows; descendants have parents below this path.
                    if( oldParent.equals( oldTarget ) )
                    {
                        newParent = newTarget;
                        parent = AttributeValue.fromS( newParent );
                        thisEntry = true;
                    }
                    else
                    {
                        // Swaps the old path prefix of the parent for newPath. For example, when
                        // '/a/b' moves to '/c', a row at '/a/b/d/e' has parent '/a/b/d', which
                        // becomes '/c' + '/d' = '/c/d'.
                        newParent = newPath + oldParent.substring( path.length() );
                        parent = AttributeValue.fromS( newParent );
                        thisEntry = false;
                    }
                    // resolve joins without a second '/' when the new parent is the root
                    String newFilePath = PersistenceHelper.resolve( newParent, thisEntry ? newName : oldName );
                    // fast path skip reading for all child items and simply update path information
                    // a main row has its parent path as key, a chunk row "<chunkId>:<index>"; a
                    // ':' in a path does not make a chunk
                    boolean isChunk = !itemKey.get( PK ).s().startsWith( "/" );
                    // A descendant's chunk row keeps its key, because its pk is a chunk key and
                    // its name is unchanged, so only parent and path are updated in place.
                    if( !thisEntry && isChunk )
                    {
                        HashMap<String, AttributeValue> values = new HashMap<>( 2 );
                        values.put( ":parent", parent );
                        values.put( ":path", AttributeValue.fromS( newFilePath ) );

                        UpdateItemRequest.Builder updateItem = UpdateItemRequest.builder()//
                                                                                .tableName( tableName )//
                                                                                .key( itemKey )//
                                                                                .updateExpression( "SET " + PARENT + "=:parent," + PATH + "=:path" ) //
                                                                                .expressionAttributeValues( values );
                        client.updateItem( updateItem.build() );
                    }
                    else
                    {
                        // data items uses getItem to read data!

                        Map<String, AttributeValue> item = DynamoDbUtils.getItem( tableName, itemKey );
                        // A row deleted between the query and this read is skipped.
                        if( item.isEmpty() )
                        {
                            continue;
                        }
                        item = new HashMap<>( item );
                        // Main rows move to the new parent key; the entry's own chunk rows keep
                        // their chunk pk but take the new name, so their key changes too and they
                        // are rewritten here rather than updated.
                        if( !isChunk )
                        {
                            item.put( PK, parent );
                        }
                        item.put( PARENT, parent );
                        item.put( PATH, AttributeValue.fromS( newFilePath ) );
                        if( thisEntry )
                        {
                            item.put( NAME, newNameAttr );
                        }
                        // The new row is put before the old key is deleted, so a failure between
                        // the two leaves a duplicate rather than a lost row.
                        DynamoDbUtils.putItem( tableName, item );
                        DynamoDbUtils.deleteItem( tableName, itemKey );
                    }
                    // Invalidates any cached instance for the old path; the rows of the same file
                    // repeat this without harm.
                    DynamoDbPersistenceEntry entry = REFS_FOR_DELETE.get( PersistenceHelper.resolve( oldParent, oldName ) );
                    if( entry != null )
                    {
                        entry.attrs = null;
                    }
                }
                // An empty last key ends paging for this query.
                Map<String, AttributeValue> lastEvaluatedKey = response.lastEvaluatedKey();
                if( lastEvaluatedKey.isEmpty() )
                {
                    break;
                }
                builder.exclusiveStartKey( lastEvaluatedKey );
            }
        }
        // Both caches are cleared because the rows under both paths have changed.
        attrs = null;
        newEntry.attrs = null;
    }

    /**
     * @return the parent key value for the given path
     */
    private static @Nonnull String getParentKeyValue( @Nonnull String path )
    {
        String parent = PersistenceHelper.getParentPath( path );
        // A path without a parent gets ':' as key, since DynamoDB rejects empty key strings.
        return parent == null ? DELIMITER : parent;
    }

    /**
     * @return the name key value for the given path
     */
    private static @Nonnull String getNameKeyValue( @Nonnull String path )
    {
        String name = PersistenceHelper.getName( path );
        // An empty name likewise becomes ':'.
        return name.isEmpty() ? DELIMITER : name;
    }

    private static QueryRequest.@Nonnull Builder getChildrenBuilder( @Nonnull String path )
    {
        // Queries the base table on pk, where main rows hold their parent path, so only the direct
        // children of path match.
        QueryRequest.Builder queryRequestBuilder =//
                                                  QueryRequest.builder().tableName( tableName )//
                                                              .keyConditionExpression( PK + "=:parent" )//
                                                              .expressionAttributeValues( Collections.singletonMap( ":parent",
                                                                                                                    AttributeValue.fromS( path ) ) );
        return queryRequestBuilder;
    }

    private static boolean hasChildren( @Nonnull String path )
    {
        // COUNT returns only the number of matches, without items.
        QueryRequest query = getChildrenBuilder( path ).select( Select.COUNT ).build();
        int count = DynamoDbPersistence.getClient().query( query ).count();
        return count > 0;
    }

    /**
     * @return the key to the entry in the table
     */
    private @Nonnull Map<String, AttributeValue> getItemKey()
    {
        // Primary key of the main row: parent path and name, each replaced by ':' when empty.
        String parent = getParentKeyValue( path );
        String name = getNameKeyValue( path );

        Map<String, AttributeValue> key = new HashMap<>( 2 );
        key.put( PK, AttributeValue.fromS( parent ) );
        key.put( NAME, AttributeValue.fromS( name ) );
        return key;
    }

    /**
     * @return the DynamoDbPersistenceEntry attributes without local data
     */
    private @Nonnull Map<String, AttributeValue> getItemValue()
    {
        return DynamoDbUtils.getItem( tableName, getItemKey() );
    }

    private @Nullable Map<String, AttributeValue> getAttributes()
    {
        Map<String, AttributeValue> attrs = this.attrs;
        if( attrs == null )
        {
            // An empty result means there is no row; the cache then stays null, so the next call
            // queries again.
            Map<String, AttributeValue> item = getItemValue();
            if( !item.isEmpty() )
            {
                attrs = item;
                this.attrs = attrs;
            }
            // Registration happens even when no row exists, which clears any other instance's
            // cache for this path.
            putReference();
        }
        return attrs;
    }

    /**
     * Ensures the existence of all entries on an path
     */
    private void mkDirs()
    {
        // Walks upward from the parent, stops at the first existing ancestor and saves a directory
        // row for each missing one, nearest first. For example, writing '/a/b/c' with nothing
        // stored creates '/a/b', then '/a', and so on up the chain.
        String parent = PersistenceHelper.getParentPath( path );
        while( parent != null )
        {
            DynamoDbPersistenceEntry directory = new DynamoDbPersistenceEntry( parent );
            if( directory.exists() )
            {
                break;
            }
            directory.save( null );
            parent = PersistenceHelper.getParentPath( parent );
        }
    }

    /**
     * Deletes empty parent directories.
     */
    private void deleteParentIfEmpty()
    {
        // Climbs from this path and deletes each ancestor row that has no children and no value of
        // positive length, stopping at the first ancestor that fails these tests or at the top.
        String current = path;
        while( true )
        {
            String parentPath = PersistenceHelper.getParentPath( current );
            // The children count is taken after the deletion below it, so a parent whose last
            // child was just removed counts as empty.
            if( parentPath == null || hasChildren( parentPath ) )
            {
                return;
            }

            DynamoDbPersistenceEntry parent = new DynamoDbPersistenceEntry( parentPath );
            if( !parent.exists() || parent.size() > 0 )
            {
                return; // Non-empty parent
            }

            parent.deleteValueImpl();
            current = parentPath;
        }
    }

    /**
     * Create a reference of a file, this is used for cleanups
     */
    private void putReference()
    {
        // Registers this instance for its path; if another instance held the slot, its cache is
        // cleared so it rereads the row.
        DynamoDbPersistenceEntry old = REFS_FOR_DELETE.put( path, this );
        if( old != null && old != this )
        {
            old.attrs = null;
        }
    }

    /**
     * Random-access reader for chunked values. The base class gets the total length and
     * CHUNK_SIZE, the slice size used in saveChunks, so chunk index i starts at byte i * 250000.
     */
    private class DynamoDbRandomAccessRead extends DatabaseRandomAccessRead<Map<String, AttributeValue>>
    {
        public DynamoDbRandomAccessRead( @Nonnull Map<String, AttributeValue> attrs )
        {
            super( attrs, Long.parseLong( attrs.get( LENGTH ).n() ), CHUNK_SIZE );
        }

        @Override
        protected byte[] getChunk( int chunkIdx ) throws EOFException
        {
            // Chunks already fetched come from the base class cache.
            byte[] chunk = getCache().get( chunkIdx );
            if( chunk == null )
            {
                // The chunk row key is built from the chunk id and file name in the map returned
                // by getChunkId.
                Map<String, AttributeValue> attrs = getChunkId();
                String chunkId = attrs.get( CHUNK_ID ).s();

                HashMap<String, AttributeValue> key = new HashMap<>();
                key.put( PK, AttributeValue.fromS( chunkId + DELIMITER + chunkIdx ) );
                key.put( NAME, attrs.get( NAME ) );

                attrs = DynamoDbUtils.getItem( tableName, key, DATA );
                // A missing chunk row, such as one removed by cleanup after a rewrite, ends the
                // read with an EOFException.
                if( attrs.isEmpty() )
                {
                    throw new EOFException( "Missing Chunk: " + chunkIdx );
                }
                chunk = attrs.get( DATA ).b().asByteArrayUnsafe();
                getCache().put( chunkIdx, chunk );
            }
            return chunk;
        }
    }
}
