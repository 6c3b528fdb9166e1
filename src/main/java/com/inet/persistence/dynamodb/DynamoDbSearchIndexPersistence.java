/*
 * Stores a named search index in DynamoDB. One shared main table keeps a main item per index, with
 * partition key = index name and sort key ":", holding the index's current table name, a reindex
 * flag and JSON attributes. Entries live in a separate per-index table keyed by tag and id, with
 * local secondary indexes on string and number values. The public constructor reads or creates the
 * main item and registers itself by name. copy() builds an unregistered instance over a fresh
 * table, which replaceWith adopts before announcing the switch with a ReplaceIndexEvent. Entry
 * writes go through an AsyncBatch that is handed to every tag index.
 */
package com.inet.persistence.dynamodb;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.LocalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.Projection;
import software.amazon.awssdk.services.dynamodb.model.ProjectionType;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

class DynamoDbSearchIndexPersistence<ID> implements SearchIndexPersistence<ID> {
    
    /**
     * Unprefixed name of the shared main table; createMainTable prepends
     * DynamoDbPersistence.getTablePrefix() to it.
     */
    private final static String MAIN_TABLE = "index";
    private final static String MAIN_PK = "pk";
    private final static String MAIN_SK = "sk";
    /**
     * Sort key of the main item that stores tblName, reindex and attrs; getMainItem/putMainItem
     * can address other items under the same partition by other sort keys.
     */
    private final static String MAIN_ITEM = ":";
    private final static String TBL_NAME = "tblName";
    private final static String REINDEX = "reindex";
    private final static String ATTRS = "attrs";
    
    /**
     * Attribute names in each index table: tag is the hash key and id the range key, while str and
     * num are range keys only in the local secondary indexes of the same names.
     */
    final static String TAG = "tag";
    final static String ID = "id";
    final static String STR = "str";
    final static String NUM = "num";
    
    /**
     * Holds only instances made through the public constructor, keyed by index name, so the
     * ReplaceIndexEvent listener can find the live instance for an index.
     */
    private static final WeakValueMap<String, DynamoDbSearchIndexPersistence<?>> INDEXES = new WeakValueMap<>();

    /**
     * Static and shared by all instances; stays "index" until createMainTable has run.
     */
    @Nonnull
    private static String mainTable = MAIN_TABLE;
    
    @Nonnull
    private final String indexName;
    
    private IndexSearchEngine<ID> engine;
    
    /**
     * Current entry table; reassigned by replaceWith and by the ReplaceIndexEvent listener.
     */
    private String tableName;
    
    /**
     * Always writes into tableName, so it is replaced whenever tableName changes.
     */
    private AsyncBatch batch;
    /**
     * Local copy of the main item; markForReindex and saveIndexAttributes put the whole map back,
     * so it must keep pk, sk and tblName.
     */
    private Map<String,AttributeValue> indexAttrs;

    DynamoDbSearchIndexPersistence(@Nonnull String indexName) {
        this(indexName, null);
    }
    
    /**
     * With no table name, getTableName loads or creates the main item and sets indexAttrs as a
     * side effect. With a table name (copy), a fresh main item is built that has no reindex flag
     * or attrs, and the instance is not registered.
     */
    private DynamoDbSearchIndexPersistence(@Nonnull String indexName, @Nullable String tableName) {
        this.indexName = indexName;
        if (tableName == null) {
            tableName = getTableName();
            INDEXES.put(indexName, this);
        } else {
            indexAttrs = new HashMap<>();
            indexAttrs.put(MAIN_PK, AttributeValue.builder().s(indexName).build());
            indexAttrs.put(MAIN_SK, AttributeValue.builder().s(MAIN_ITEM).build());
            indexAttrs.put(TBL_NAME, AttributeValue.builder().s(tableName).build());
        }
        this.tableName = tableName;
        batch = new AsyncBatch(tableName, TAG, ID);
        // Runs after tableName is assigned because createIndexTable reads the field.
        createIndexTable();
    }
    
    /**
     * A ResourceInUseException means the table already exists and only gets logged; unlike
     * createIndexTable, this does not wait for the table.
     */
    static void createMainTable(DynamoDbClient client, DynamoDbPersistence persistence) {
        try {
            mainTable = DynamoDbPersistence.getTablePrefix()+MAIN_TABLE;
            AttributeDefinition pkAttr = AttributeDefinition.builder().attributeName(MAIN_PK).attributeType(ScalarAttributeType.S).build();
            AttributeDefinition skAttr = AttributeDefinition.builder().attributeName(MAIN_SK).attributeType(ScalarAttributeType.S).build();
            KeySchemaElement pk = KeySchemaElement.builder().attributeName(MAIN_PK).keyType(KeyType.HASH).build();
            KeySchemaElement sk = KeySchemaElement.builder().attributeName(MAIN_SK).keyType(KeyType.RANGE).build();
            CreateTableRequest tableRequest =
                    CreateTableRequest.builder()
                            .attributeDefinitions(pkAttr, skAttr)
                            .keySchema(pk, sk)
                            .billingMode(BillingMode.PAY_PER_REQUEST)
                            .tableName(mainTable)
                            .build();
            client.createTable(tableRequest);
            PersistenceLogger.LOGGER.debug("Table '" + mainTable + "' created");
        } catch (ResourceInUseException ex) {
            PersistenceLogger.LOGGER.debug("Table '" + mainTable + "' already exists");
        }
        // When a ReplaceIndexEvent arrives, the registered instance re-reads its table name from
        // the main item and writes into that table with a new batch; it keeps its attributes.
        persistence.registerListener(new PersistenceListener<ReplaceIndexEvent>() {
            
            @Override
            public void eventReceived(@Nonnull ReplaceIndexEvent event) {
                DynamoDbSearchIndexPersistence<?> idx = INDEXES.get(event.indexName);
                if(idx != null) {
                    // Re-reading the main item picks up whatever table name replaceWith last
                    // stored for this index.
                    idx.tableName = idx.getTableName();
                    idx.batch = new AsyncBatch(idx.tableName, TAG, ID);
                }
            }
        });
    }

    /**
     * Creates the entry table and blocks until it exists; if the table is already there, it only
     * logs and does not wait.
     */
    void createIndexTable() {
        try {
            DynamoDbClient client = DynamoDbPersistence.getClient();
            AttributeDefinition tagAttr = AttributeDefinition.builder().attributeName(TAG).attributeType(ScalarAttributeType.S).build();
            AttributeDefinition idAttr = AttributeDefinition.builder().attributeName(ID).attributeType(ScalarAttributeType.S).build();
            AttributeDefinition strAttr = AttributeDefinition.builder().attributeName(STR).attributeType(ScalarAttributeType.S).build();
            AttributeDefinition numAttr = AttributeDefinition.builder().attributeName(NUM).attributeType(ScalarAttributeType.N).build();
            KeySchemaElement tag = KeySchemaElement.builder().attributeName(TAG).keyType(KeyType.HASH).build();
            KeySchemaElement id = KeySchemaElement.builder().attributeName(ID).keyType(KeyType.RANGE).build();
            // DynamoDB requires a local secondary index to share the table's hash key, so str and
            // num pair with tag.
            KeySchemaElement str = KeySchemaElement.builder().attributeName(STR).keyType(KeyType.RANGE).build();
            KeySchemaElement num = KeySchemaElement.builder().attributeName(NUM).keyType(KeyType.RANGE).build();
            Projection projection = Projection.builder().projectionType(ProjectionType.ALL).build();
            LocalSecondaryIndex idxStr = LocalSecondaryIndex.builder().indexName(STR).projection(projection).keySchema(tag, str).build();
            LocalSecondaryIndex idxNum = LocalSecondaryIndex.builder().indexName(NUM).projection(projection).keySchema(tag, num).build();
            CreateTableRequest tableRequest =
                    CreateTableRequest.builder()
                            .attributeDefinitions(tagAttr, idAttr, strAttr, numAttr)
                            .keySchema(tag, id)
                            .localSecondaryIndexes(idxStr, idxNum)
                            .billingMode(BillingMode.PAY_PER_REQUEST)
                            .tableName(tableName)
                            .build();
            client.createTable(tableRequest);
            DynamoDbWaiter dbWaiter = client.waiter();
            DescribeTableRequest request = DescribeTableRequest.builder()
                    .tableName(tableName)
                    .build();
            
            dbWaiter.waitUntilTableExists(request);
        } catch (ResourceInUseException ex) {
            PersistenceLogger.LOGGER.debug("Table '" + tableName + "' already exists");
        }
    }

    @Override
    public void setEngine(IndexSearchEngine<ID> engine) {
        this.engine = engine;
    }

    @Override
    public TagIndex<ID> createTag(@Nonnull SearchTag searchTag) throws IOException {
        // The table name and batch are passed by value, so a tag index keeps them even if this
        // instance later switches tables.
        SearchListenerContainer<ID> searchListeners = DynamoDbPersistence.getSearchListenerManager().createContainer(indexName, searchTag);
        return new DynamoDbTagIndex<>(this, searchTag, engine, tableName, batch, false, searchListeners);
    }
    
    /**
     * Queries every item under the given tag hash key, projecting only the key attributes, and
     * batchDelete removes them from the current table.
     */
    @Override
    public void deleteTag(String tag) throws IOException {
        QueryRequest.Builder builder = QueryRequest.builder()
            .tableName(tableName)
            .projectionExpression(TAG+","+ID)
            .keyConditionExpression(TAG+"=:tag")
            .expressionAttributeValues(Collections.singletonMap(":tag", AttributeValue.builder().s(tag).build()));
        DynamoDbUtils.batchDelete(builder);
    }

    @Override
    public boolean needReindex() {
        // Reads the cached main item, not the table; a missing flag counts as false.
        AttributeValue reindex = indexAttrs.get(REINDEX);
        if(reindex == null) {
            return false;
        }
        return reindex.bool();
    }
    
    @Override
    public void markForReindex() throws IOException {
        // The flag goes into the whole main item, which is written back with tblName and attrs.
        indexAttrs.put(REINDEX, AttributeValue.builder().bool(true).build());
        DynamoDbUtils.putItem(mainTable, indexAttrs);
    }

    @Override
    public Map<String, String> loadIndexAttributes() {
        AttributeValue attrs = indexAttrs.get(ATTRS);
        if(attrs != null) {
            try {
                String data = attrs.s();
                if(data != null) {
                    return new Json().fromJson(data, Map.class);
                }
            } catch (Throwable e) {
                // json problem
            }
        }
        return new HashMap<>();
    }

    @Override
    public void saveIndexAttributes(@Nonnull Map<String, String> attrs) throws IOException {
        indexAttrs.put(ATTRS, AttributeValue.builder().s(new Json().toJson(attrs)).build());
        DynamoDbUtils.putItem(mainTable, indexAttrs);
    }
    
    @Override
    public String getName() {
        return indexName;
    }
    
    /**
     * Unlike changesCompleted, which calls batch.flush(), this calls flushAndWait.
     */
    public void saveOutstanding() {
        batch.flushAndWait();
    }
    
    @Override
    public @Nullable SearchIndexPersistence<ID> copy() throws IOException {
        // Flags the current index for reindexing. The copy's main item lacks the flag, so adopting
        // it in replaceWith clears the flag again.
        markForReindex();
        // The new suffix is the last character of the table name plus one, modulo 10. For example,
        // "p.index.search3" gives 4, "...search9" gives 0, and a non-digit last character gives 1,
        // so at most ten table names are cycled.
        String cnt = tableName.substring(tableName.length() - 1);
        int count;
        try {
            count = Integer.valueOf(cnt);
        } catch (NumberFormatException e) {
            count = 0;
        }
        count++;
        count = count % 10;
        String newTableName = mainTable+"."+indexName+count;
        
        return new DynamoDbSearchIndexPersistence<>(indexName, newTableName);
    }
    
    @Override
    public void replaceWith(SearchIndexPersistence<ID> other, Map<SearchTag, TagIndex<ID>> searchTags) throws IOException {
        DynamoDbSearchIndexPersistence<ID> o = (DynamoDbSearchIndexPersistence<ID>)other;
        String oldTableName = tableName;
        tableName = o.tableName;
        batch = o.batch;
        indexAttrs = o.indexAttrs;
        DynamoDbUtils.putItem(mainTable, indexAttrs);
        ReplaceIndexEvent event = new ReplaceIndexEvent();
        event.indexName = indexName;
        Persistence.getInstance().sendEvent(event);
        DefaultTimer.getInstance().schedule(new DefaultTimerTask() {

            @Override
            public void runImpl() throws Throwable {
                DynamoDbClient client = DynamoDbPersistence.getClient();
                DeleteTableRequest request = DeleteTableRequest.builder().tableName(oldTableName).build();
                client.deleteTable(request);
            }
            
        }, 1000);
    }
    
    @Override
    public void delete() {
        DynamoDbClient client = DynamoDbPersistence.getClient();
        DeleteTableRequest request = DeleteTableRequest.builder().tableName(tableName).build();
        client.deleteTable(request);
        Map<String,AttributeValue> queryParams = new HashMap<>(2);
        queryParams.put(":indexName", AttributeValue.builder().s(indexName).build());
        
        String keyExpression;
        if(INDEXES.get(indexName) == this) {
            keyExpression = MAIN_PK+"=:indexName";
        } else {
            keyExpression = MAIN_PK+"=:indexName AND "+MAIN_SK+"=:tableName";
            queryParams.put(":tableName", AttributeValue.builder().s(tableName).build());
        }
        QueryRequest.Builder builder = QueryRequest.builder()
                .tableName(mainTable)
                .keyConditionExpression(keyExpression)
                .expressionAttributeValues(queryParams)
                .projectionExpression(MAIN_PK+","+MAIN_SK);
        DynamoDbUtils.batchDelete(builder);
    }
    
    @Override
    public void changesCompleted() {
        batch.flush();
    }
    
    @Nonnull
    Map<String, AttributeValue> getMainItem(String itemName) {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put(MAIN_PK, AttributeValue.builder().s(indexName).build());
        key.put(MAIN_SK, AttributeValue.builder().s(itemName).build());
        GetItemRequest itemRequest = GetItemRequest.builder()
                .tableName(mainTable)
                .key(key)
                .build();

        return DynamoDbPersistence.getClient().getItem(itemRequest).item();
    }
    
    /**
     * Adds the key attributes to the caller's map, which is modified in place before being
     * written.
     */
    void putMainItem(String itemName, Map<String,AttributeValue> item) {
        item.put(MAIN_PK, AttributeValue.builder().s(indexName).build());
        item.put(MAIN_SK, AttributeValue.builder().s(itemName).build());
        DynamoDbUtils.putItem(mainTable, item);
    }
    
    private @Nonnull String getTableName() {
        // Copies the item into a mutable map so later puts into indexAttrs do not touch the
        // returned map.
        indexAttrs = new HashMap<>(getMainItem(MAIN_ITEM));
        AttributeValue attr = indexAttrs.get(TBL_NAME);
        if(attr != null) {
            return attr.s();
        }
        // First use of an index: table suffix 0. For example, main table "p.index" and index
        // "search" give "p.index.search0", which is stored and becomes indexAttrs.
        String tableName = mainTable+"."+indexName+"0";
        Map<String, AttributeValue> item = new HashMap<>();
        item.put(TBL_NAME, AttributeValue.builder().s(tableName).build());
        putMainItem(MAIN_ITEM, item);
        indexAttrs = item;
        return tableName;
    }
    
    @JsonData
    private static class ReplaceIndexEvent {
        
        String indexName;
        
    }
}
