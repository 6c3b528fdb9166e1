/*
 * Stores event log entries as documents in a capped MongoDB collection named "eventlog-" plus the
 * given name, and reads them back as string rows. write flattens one event into a document with
 * fixed fields, numbered extra_N fields and the local host name. getEvents walks the collection
 * sorted by time and maps each document onto a column list taken from the first document. Both
 * paths go through getCollection, which creates or resizes the collection on first use and caches
 * it until delete drops it and clears the cache.
 */
package com.inet.persistence.mongodb;

import com.inet.config.ConfigKey;
import com.inet.lib.util.NetworkFunctions;
import com.inet.logging.EventLog;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Sorts;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.bson.Document;

/**
 * Implementation of {@link EventLogPersistence} for mongodb log collection
 */
public class MongoDbEventLogPersistence implements EventLogPersistence
{

    private static final String TIME = "time";

    private static final String ACCOUNT_ID = "account_id";

    private static final String ACCOUNT_NAME = "account_name";

    private static final String EVENT = "event";

    private static final String MESSAGE = "message";

    private static final String DATA = "data";

    private static final String EXTRA = "extra_";

    private static final String NODE = "node";

    private final String name;

    /**
     * Null until the first getCollection call and again after delete; it is not guarded by any
     * lock.
     */
    private MongoCollection<Document> collection;

    MongoDbEventLogPersistence( String name )
    {
        this.name = "eventlog-" + name;
    }

    @Override
    public void write( EventLog.EventData eventData )
    {
        Document logMessage = new Document();
        // The time is stored as text from PersistenceHelper.ISO_INSTANT, and getEvents sorts on
        // this text field.
        logMessage.append( TIME, PersistenceHelper.ISO_INSTANT.format( Instant.ofEpochMilli( eventData.getTimeMillis() ) ) );
        UserAccount account = eventData.getAccount();
        if( account == null )
        {
            // Both account fields are written even when there is no account, so every document
            // carries the same fixed keys.
            logMessage.append( ACCOUNT_ID, null );
            logMessage.append( ACCOUNT_NAME, null );
        }
        else
        {
            logMessage.append( ACCOUNT_ID, account.getID().toString() );
            logMessage.append( ACCOUNT_NAME, account.getDisplayName() );
        }
        logMessage.append( EVENT, eventData.getEvent() );
        logMessage.append( MESSAGE, eventData.getMessage() );
        logMessage.append( DATA, eventData.getData() );
        Object[] extra = eventData.getExtraColumns();
        if( extra != null )
        {
            for( int i = 0; i < extra.length; i++ )
            {
                Object value = extra[i];
                // A null extra value is stored as an empty string, so for extras {"a", null} the
                // document gets extra_0 = "a" and extra_1 = "". The numbering has no gaps, which
                // getColumns relies on when it stops at the first missing index.
                String str = value == null ? "" : value.toString();
                logMessage.append( EXTRA + i, str );
            }
        }
        // Records which host wrote the entry; it is read back as the last column.
        logMessage.append( NODE, NetworkFunctions.getLocalHostName() );

        getCollection().insertOne( logMessage );
    }

    @Override
    public void close()
    {
        // not needed
    }

    /**
     * @return collection to write data in.
     */
    @SuppressWarnings("deprecation")
    private MongoCollection<Document> getCollection()
    {
        if( collection == null )
        {
            MongoDatabase db = MongoDbPersistence.getDatabase();

            Integer logSize = ConfigKey.LOG_MAXSIZE.getCurrent();
            // Worked example: a configured value of 25 gives 25 / 10 = 2 units, while any value
            // below 10 gives 0 and is raised to the minimum of 1.
            int cappedSize = Math.max( 1, logSize / 10 ); // 1/10 so that it's only 1/10 as big as the full log
            // For 2 units the int result is 2 * 1038336 = 2076672.
            cappedSize = cappedSize * 1038336; // size in bytes

            boolean created = false;
            try
            {
                db.createCollection( name, new CreateCollectionOptions().capped( true ).sizeInBytes( cappedSize ) );
                created = true;
            }
            catch( MongoException ex )
            {
                // Only error code 48 is tolerated, and execution falls through to the size check
                // with created still false; any other error from createCollection is rethrown.
                if( ex.getCode() != 48 )
                {
                    throw ex;
                }
            }

            // collStats reports the current maxSize, which tells whether an existing collection
            // matches the size computed from the current configuration.
            Document stats = db.runCommand( new Document( "collStats", name ) );
            Number maxSize = (Number)stats.get( "maxSize" );
            // When the configured size differs from the existing one, convertToCapped is tried
            // with the new size; a failure is ignored and the collection is used as it is.
            if( maxSize.intValue() != cappedSize )
            {
                try
                {
                    Document command = new Document( "convertToCapped", name );
                    command.append( "size", Integer.valueOf( cappedSize ) );
                    db.runCommand( command );
                    created = true;
                }
                catch( Exception ex )
                {
                    // nothing to do
                }
            }

            collection = db.getCollection( name );

            // The time index is requested only when this call created or converted the collection,
            // not when an existing one already matched.
            if( created )
            {
                collection.createIndex( new BasicDBObject( TIME, 1 ) );
            }
        }
        return collection;
    }

    @Override
    public void delete()
    {
        // Drops the collection and clears the cache, so the next write or getEvents makes it again
        // through getCollection.
        getCollection().drop();
        collection = null;
    }

    @Override
    public Iterator<String[]> getEvents()
    {
        return new Iterator<String[]>()
        {

            // Shared output array: next fills and returns the same instance on each call, so a
            // caller that keeps a row must copy it before calling next again.
            private String[] row;

            @Nonnull
            private String[] columns;

            // The cursor is opened when getEvents is called, not on the first hasNext.
            private MongoCursor<Document> events = getCollection().find().sort( Sorts.ascending( TIME ) ).iterator();

            @Override
            public boolean hasNext()
            {
                return events.hasNext();
            }

            @Override
            public String[] next()
            {
                Document doc = events.next();
                String[] row = this.row;
                @Nonnull
                String[] columns = this.columns;
                // Columns are fixed by the first document. A later document with more extra fields
                // loses the additional ones, and one with fewer gets empty strings for the missing
                // keys through set.
                if( row == null )
                {
                    this.columns = columns = getColumns( doc );
                    this.row = row = new String[columns.length];
                }

                // parse
                for( int i = 0; i < columns.length; i++ )
                {
                    set( row, i, doc, columns[i] );
                }

                return row;
            }

            private static @Nonnull String @Nonnull [] getColumns( Document doc )
            {
                ArrayList<@Nonnull String> columns = new ArrayList<>();
                columns.add( TIME );
                columns.add( ACCOUNT_ID );
                columns.add( ACCOUNT_NAME );
                columns.add( EVENT );
                columns.add( MESSAGE );
                columns.add( DATA );
                // Counts extras from extra_0 upward and stops at the first missing index, so a
                // document with extra_0 and extra_1 yields nine columns: six fixed ones, two
                // extras, then node.
                for( int i = 0;; i++ )
                {
                    String key = EXTRA + i;
                    if( doc.containsKey( key ) )
                    {
                        columns.add( key );
                    }
                    else
                    {
                        break;
                    }
                }
                columns.add( NODE );
                @Nonnull
                String[] result = new String[columns.size()];
                columns.toArray( result );
                return result;
            }

        };
    }

    private static void set( String[] row, int idx, Document doc, String key )
    {
        // An index beyond the row leaves the row unchanged.
        if( row.length <= idx )
        {
            return;
        }

        // Missing keys and null values both become "", so for an entry written without an account
        // the id and name columns read as empty strings.
        String str = doc.getString( key );
        if( str == null )
        {
            str = "";
        }
        row[idx] = str;
    }

}
