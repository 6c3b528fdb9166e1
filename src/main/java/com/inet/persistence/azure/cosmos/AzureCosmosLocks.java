package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.ExcludedPath;
import com.azure.cosmos.models.IndexingPolicy;
import com.azure.cosmos.models.PartitionKey;
import com.azure.cosmos.models.SqlParameter;
import com.azure.cosmos.models.SqlQuerySpec;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.persistence.spi.util.BaseLocks;
import com.inet.thread.CountedReadWriteLock;
import com.inet.thread.ServerLock;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * ReadWriteLock that uses a collection as lock storage. If a writeLock is created all readLocks have to wait. If a readLock is created all
 * writeLock waits.
 */
class AzureCosmosLocks extends BaseLocks
{
    private HashMap<CountedReadWriteLock, DatabaseTimerLock> locks = new HashMap<>();

    private CosmosContainer collection;

    /**
     * Try to get an exclusive lock for the key.
     *
     * @param key the key
     * @return the ServerLock or null if the lock is in use
     */
    ServerLock tryLock( @Nonnull String key )
    {
        // The flag requests the write side of the shared local lock, so a second caller in this
        // JVM fails here before the database is asked.
        CountedReadWriteLock readWriteLock = CountedReadWriteLock.tryReadWriteLockInstance( key, true );
        if( readWriteLock != null )
        {
            DatabaseTimerLock databaseLock;
            // The map lookup and the insert are done under the map monitor so that two threads
            // holding the same local lock never create two database entries.
            try
            {
                synchronized( locks )
                {
                    databaseLock = tryGetDatabaseTimerLock( key, readWriteLock );
                }
            }
            catch( RuntimeException ex )
            {
                // a failing database gives the local hold back too
                readWriteLock.unlock( true );
                throw ex;
            }
            if( databaseLock != null )
            {
                // The database entry is deleted only when unlock reports that the local lock is
                // fully released, so nested holders keep the entry alive.
                return () ->
                {
                    if( readWriteLock.unlock( true ) )
                    {
                        databaseLock.unlock();
                    }
                };
            }
            // the local hold is given back when the database lock is refused
            readWriteLock.unlock( true );
        }
        // Null is returned without waiting, whether the local lock or the database id is taken.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ServerLock tryReadWriteLock( @Nonnull String key, @Nonnull CountedReadWriteLock readWriteLock, boolean writeLock )
    {
        DatabaseTimerLock databaseLock;
        synchronized( locks )
        {
            // A database lock already held for this local lock is reused, so nested read or write
            // locks in this JVM do not query the database again.
            databaseLock = locks.get( readWriteLock );
            if( databaseLock == null )
            {
                // a read or write lock depends on other read and write locks. To avoid starvation all depending locks are visible and locked. So we first lock
                // the total:... to ensure the other readwrite locks are visible. The lock will be opened at the end of this block
                try( ServerLock totalLock = repeatTryLock( "total:" + key ) )
                {
                    // After 100 failed tries on the total key, null is returned and the local lock
                    // is released.
                    if( totalLock == null )
                    {
                        readWriteLock.unlock( writeLock );
                        return null;
                    }
                    String subKey;
                    SqlQuerySpec sql;
                    if( writeLock )
                    {
                        // A node holds at most one database write entry per key, because the id is
                        // fixed and a second create conflicts.
                        subKey = key + ":write";
                        // try to lock this write lock if all read lock are release (inside a total lock)
                        sql = new SqlQuerySpec( "SELECT * FROM c WHERE c.id like @key",
                                                new SqlParameter( "@key", AzureCosmosPersistence.escapeLikePattern( key ) + ":%" ) );
                    }
                    else
                    {
                        // Each read lock gets a unique id, so several readers on one key can
                        // coexist and a writer finds all of them with the like prefix.
                        subKey = key + ":" + GUID.generateNew().toString();
                        // try to lock this read lock if no write lock is in use
                        sql = new SqlQuerySpec( "SELECT * FROM c WHERE c.id = @key", new SqlParameter( "@key", key + ":write" ) );
                    }
                    try
                    {
                        // The write query also matches the key's own ":write" entry and any
                        // readers, so a write lock is taken only if no entry with this prefix
                        // exists.
                        Iterator<LockPOJO> keys = getCollection().queryItems( sql, null, LockPOJO.class ).iterator();
                        if( !keys.hasNext() )
                        {
                            databaseLock = tryGetDatabaseTimerLock( subKey, readWriteLock );
                        }
                    }
                    catch( CosmosException ex )
                    {
                        throw AzureCosmosPersistence.userFriendlyException( ex );
                    }
                }
                catch( RuntimeException ex )
                {
                    // a failing database gives the local lock of the caller back too
                    readWriteLock.unlock( writeLock );
                    throw ex;
                }
            }
        }
        // The lambda captures a copy because databaseLock is not effectively final.
        if( databaseLock != null )
        {
            DatabaseTimerLock dbLock = databaseLock;
            return () ->
            {
                if( readWriteLock.unlock( writeLock ) )
                {
                    dbLock.unlock();
                }
            };
        }
        // Failing to get the database lock must undo the local lock taken by the caller, or the
        // key stays locked in this JVM.
        readWriteLock.unlock( writeLock );
        return null;
    }

    /**
     * Try to get the lock up to 100 times with a wait of 1 ms between the tries.
     *
     * @param key the key
     * @return the ServerLock or null if no lock could be done
     */
    private ServerLock repeatTryLock( @Nonnull String key )
    {
        // Worst case is about 100 ms of sleeping plus the database round trips of each try.
        for( int i = 0; i < 100; i++ )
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
                // Interruption gives up and keeps the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * Get the lock Collection
     *
     * @return the collection
     */
    @Nonnull
    private CosmosContainer getCollection()
    {
        // This lazy init is not synchronized. Concurrent first calls may both run
        // getOrCreateContainer, which serializes creation per container id.
        if( collection == null )
        {
            CosmosContainerProperties props = new CosmosContainerProperties( "locks", "/id" );

            //this is the default lock time
            props.setDefaultTimeToLiveInSeconds( 300 );

            IndexingPolicy indexing = new IndexingPolicy();
            // Excluding every path keeps writes cheap. Queries here only filter on id.
            indexing.setExcludedPaths( Arrays.asList( new ExcludedPath( "/*" ) ));
            props.setIndexingPolicy( indexing );

            collection = AzureCosmosPersistence.getOrCreateContainer( props );
        }
        return collection;
    }

    /**
     * Ask the database for the lock
     *
     * @param key the unique key for the lock
     * @param lock the CountedReadWriteLock that will be used to unlock
     * @return the DatabaseTimerLock
     */
    private DatabaseTimerLock tryGetDatabaseTimerLock( String key, CountedReadWriteLock lock )
    {
        try
        {
            DatabaseTimerLock databaseLock = locks.get( lock );
            if( databaseLock == null )
            {
                // The constructor creates the database item, so a 409 from an id already taken by
                // another node ends up in the catch below. The map is then left unchanged.
                locks.put( lock, databaseLock = new DatabaseTimerLock( key, lock ) );
            }
            return databaseLock;
        }
        catch( CosmosException ex )
        {
            if( ex.getStatusCode() == 409 )
            {
                // conflict to lock the id
                return null;
            }
            throw AzureCosmosPersistence.userFriendlyException( ex );
        }
    }

    /**
     * A lock entry in the Database.
     */
    private class DatabaseTimerLock
    {
        private final LockPOJO item;

        private final CountedReadWriteLock lock;

        /**
         * Refreshes the lock entry in the database so that it does not expire
         */
        private DefaultTimerTask timer = new DefaultTimerTask()
        {
            @Override
            public void runImpl() throws Throwable
            {
                CosmosContainer collection = getCollection();
                synchronized( DatabaseTimerLock.this )
                {
                    // Replacing the unchanged item resets its time-to-live.
                    collection.replaceItem( item, item.id, new PartitionKey( item.id ), null );
                }
            }
        };

        /**
         * A lock entry in the Database.
         *
         * @param key the db key
         * @param lock the lock
         */
        private DatabaseTimerLock( String key, CountedReadWriteLock lock )
        {
            this.lock = lock;
            LockPOJO item = this.item = new LockPOJO();
            item.id = key;
            getCollection().createItem( item );

            // The first refresh comes 60 seconds after creation and then every 60 seconds, far
            // below the 300-second expiry.
            DefaultTimer.getInstance().scheduleAtFixedRate( timer, 60000, 60000 );
        }

        /**
         * unlock the lock
         */
        private void unlock()
        {
            // we stop this first (the unlock may take some time with i/o)
            timer.cancel();
            // The entry is deleted before the map entry is removed, so another thread here cannot
            // create the same id while it still exists.
            getCollection().deleteItem( item, null );

            // release the local read write lock
            synchronized( locks )
            {
                locks.remove( lock );
            }
        }
    }

    /**
     * An entry inside the database.
     */
    @JsonData
    private static class LockPOJO
    {
        public String id;
    }
}
