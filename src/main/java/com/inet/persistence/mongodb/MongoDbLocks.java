/*
 * Provides cluster-wide locks by inserting documents into a "locks" collection, whose unique index
 * on the key lets only one holder own a given key at a time. Each acquisition first takes a local
 * CountedReadWriteLock and then a database entry wrapped in DatabaseTimerLock. That wrapper
 * refreshes the entry's date every minute, so the five-minute expiry index removes only entries
 * whose holders stopped refreshing. Plain locks use the key directly. Read and write locks are
 * checked and placed while a "total:" lock on the same key is held, with write locks stored as
 * "key:write" and each read lock as "key:" plus a new id. The locks map ties each local lock to
 * its single database entry, which is removed when the last local reference is released.
 */
package com.inet.persistence.mongodb;

import com.inet.id.GUID;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.persistence.spi.util.BaseLocks;
import com.inet.thread.CountedReadWriteLock;
import com.inet.thread.ServerLock;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.bson.Document;
import org.bson.conversions.Bson;

class MongoDbLocks extends BaseLocks
{
    private static final String KEY = "key";

    private static final String DATE = "date";

    /**
     * Guarded by synchronizing on itself; every lookup, insert and removal happens inside that
     * monitor.
     */
    private HashMap<CountedReadWriteLock, DatabaseTimerLock> locks = new HashMap<>();

    private MongoCollection<Document> collection;

    ServerLock tryLock( @Nonnull String key )
    {
        // When no local lock is obtained, null is returned without touching the database.
        CountedReadWriteLock readWriteLock = CountedReadWriteLock.tryReadWriteLockInstance( key, true );
        if( readWriteLock != null )
        {
            DatabaseTimerLock databaseLock;
            synchronized( locks )
            {
                // Held under the map monitor, so two threads with the same local lock share one
                // database entry instead of inserting twice.
                databaseLock = tryGetDatabaseTimerLock( key, readWriteLock );
            }
            if( databaseLock != null )
            {
                return () -> {
                    if( readWriteLock.unlock( true ) )
                    {
                        // we had 0 references, so we need to unlock the shared lock
                        databaseLock.unlock();
                    }
                };
            }
            // the local hold is given back when the database lock is refused
            readWriteLock.unlock( true );
        }
        return null;
    }

    @Override
    protected ServerLock tryReadWriteLock( @Nonnull String key, @Nonnull CountedReadWriteLock readWriteLock, boolean writeLock )
    {
        DatabaseTimerLock databaseLock;
        synchronized( locks )
        {
            databaseLock = locks.get( readWriteLock );
            if( databaseLock == null )
            {
                // The "total:" lock serializes the check-then-insert below across nodes for this
                // key, and try-with-resources releases it as soon as the entry is placed or
                // refused. It re-enters tryLock, whose monitor on locks this thread already holds,
                // which Java allows.
                try (ServerLock totalLock = repeatTryLock( "total:" + key ))
                {
                    if( totalLock == null )
                    {
                        readWriteLock.unlock( writeLock );
                        return null;
                    }
                    String subKey;
                    Bson filter;
                    if( writeLock )
                    {
                        subKey = key + ":write";
                        // a write lock need to look for "key:write" and the read locks "key:<id>"
                        // For speed we only check "key:*"
                        filter = Filters.regex( KEY, PersistenceHelper.searchPatternToRegex( key + ":*" ) );
                    }
                    else
                    {
                        // Each reader gets its own document with a fresh id, so the unique index
                        // never makes readers exclude each other.
                        subKey = key + ":" + GUID.generateNew().toString();
                        // a read lock need only to look for a "key:write"
                        filter = Filters.eq( KEY, key + ":write" );
                    }
                    FindIterable<Document> keys = getCollection().find( filter );
                    // Any matching entry means a conflicting holder, and databaseLock stays null,
                    // which leads to the refusal path below.
                    if( keys.first() == null )
                    {
                        databaseLock = tryGetDatabaseTimerLock( subKey, readWriteLock );
                    }
                }
            }
        }
        if( databaseLock != null )
        {
            DatabaseTimerLock dbLock = databaseLock;
            return () -> {
                if( readWriteLock.unlock( writeLock ) )
                {
                    // we have 0 references, so we need to unlock the dbLock
                    dbLock.unlock();
                }
            };
        }
        else
        {
            readWriteLock.unlock( writeLock );
            return null;
        }
    }

    /**
     * Tries up to 100 times with a 1 ms sleep between tries, so a contended "total:" lock is
     * waited on for roughly 100 ms or more before null is returned.
     */
    private ServerLock repeatTryLock( @Nonnull String key )
    {
        int i = 0;
        while( i < 100 )
        {
            ServerLock totalLock = tryLock( key );
            if( totalLock != null )
            {
                return totalLock;
            }
            try
            {
                Thread.sleep( 1 );
            }
            catch( InterruptedException e )
            {
                // the interrupt flag stays set for the caller
                Thread.currentThread().interrupt();
                return null;
            }
            i++;
        }
        return null;
    }

    @Nonnull
    MongoCollection<Document> getCollection()
    {
        if( collection == null )
        {
            MongoDatabase db = MongoDbPersistence.getDatabase();
            collection = db.getCollection( "locks" );
            // The unique index makes a second insert of the same key fail, which is what gives
            // mutual exclusion here.
            collection.createIndex( Indexes.ascending( KEY ), new IndexOptions().unique( true ) );
            // This expiry index on the date removes entries not refreshed for five minutes, so a
            // lock left by a stopped holder frees itself.
            collection.createIndex( Indexes.ascending( DATE ), new IndexOptions().expireAfter( 5l, TimeUnit.MINUTES ) );
        }
        return collection;
    }

    /**
     * Callers must hold the locks monitor. An existing entry for the same local lock is reused;
     * otherwise the constructor inserts a document, and a duplicate key or any other failure is
     * turned into null.
     */
    private DatabaseTimerLock tryGetDatabaseTimerLock( String key, CountedReadWriteLock lock )
    {
        try
        {
            DatabaseTimerLock databaseLock = locks.get( lock );
            if( databaseLock == null )
            {
                locks.put( lock, databaseLock = new DatabaseTimerLock( key, lock ) );
            }
            return databaseLock;
        }
        catch( Exception e )
        {
            return null;
        }

    }

    private class DatabaseTimerLock
    {
        private final String key;

        private final CountedReadWriteLock lock;

        /**
         * Set by unlock, under the monitor of this lock, so a refresh that runs late does not bring the entry back.
         */
        private boolean unlocked;

        private DefaultTimerTask timer = new DefaultTimerTask()
        {
            @Override
            public void runImpl() throws Throwable
            {
                Bson set = Updates.set( DATE, new Date() );
                MongoCollection<Document> collection = getCollection();
                synchronized( DatabaseTimerLock.this )
                {
                    // The date is refreshed every minute, well inside the five minute expiry; the
                    // upsert brings back an entry that was already removed, unless it was unlocked.
                    if( !unlocked )
                    {
                        collection.updateOne( Filters.eq( KEY, key ), set, new UpdateOptions().upsert( true ) );
                    }
                }
            }
        };

        private DatabaseTimerLock( String key, CountedReadWriteLock lock ) throws Exception
        {
            super();
            this.key = key;
            this.lock = lock;
            Document doc = new Document( KEY, key );
            doc.put( DATE, new Date() );
            getCollection().insertOne( doc );

            // Refreshes every 60 seconds after a 60 second delay, keeping the date well inside the
            // five-minute expiry.
            DefaultTimer.getInstance().scheduleAtFixedRate( timer, 60000, 60000 );
        }

        private void unlock()
        {
            // Cancelling first stops new refreshes; the monitor below then waits for a refresh
            // already running before the entry is deleted.
            timer.cancel();
            synchronized( this )
            {
                // waits for a refresh that runs now
                unlocked = true;
                getCollection().deleteOne( new Document( KEY, key ) );
            }
            synchronized( locks )
            {
                // Removing the map entry after the deletion lets the next acquisition of the same
                // local lock insert a new document.
                locks.remove( lock );
            }
        }
    }

}
