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
import com.inet.thread.CountedReadWriteLock;
import com.inet.thread.ServerLock;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Server locks stored in an Azure Cosmos container.
 */
class AzureCosmosLocks {

	private HashMap<CountedReadWriteLock, DatabaseTimerLock> locks = new HashMap<>();

	private CosmosContainer collection;

	/**
	 * Try to lock a key.
	 *
	 * @param key The key to lock
	 * @return the lock or null
	 */
	ServerLock tryLock(@Nonnull String key) {
		// The local write lock is taken first, so only one thread in this JVM competes for the key
		// in the database.
		CountedReadWriteLock readWriteLock = CountedReadWriteLock.tryReadWriteLockInstance(key, true);
		if (readWriteLock != null) {
			DatabaseTimerLock databaseLock;
			// Guarded by locks because the map is shared by all threads and read again in
			// DatabaseTimerLock.unlock.
			try {
				synchronized (locks) {
					databaseLock = tryGetDatabaseTimerLock(key, readWriteLock);
				}
			} catch (RuntimeException ex) {
				// A failing database gives the local lock back too.
				readWriteLock.unlock(true);
				throw ex;
			}

			if (databaseLock != null) {
				return () -> {
					// The database entry is released only when unlock reports the last local
					// holder has gone.
					if (readWriteLock.unlock(true)) {
						databaseLock.unlock();
					}
				};
			}
			// The database entry is held by another node, so the local lock is given back before
			// returning null.
			readWriteLock.unlock(true);
		}
		return null;
	}

	ServerLock tryReadWriteLock(@Nonnull String key, boolean writeLock) {
		CountedReadWriteLock readWriteLock = CountedReadWriteLock.tryReadWriteLockInstance(key, writeLock);
		if (readWriteLock == null) {
			return null;
		}
		DatabaseTimerLock databaseLock;
		synchronized (locks) {
			// An existing entry means this JVM already holds the key in the database and can reuse
			// it.
			databaseLock = locks.get(readWriteLock);
			if (databaseLock == null) {
				// The "total:" lock serialises the check-then-create of read and write entries
				// across nodes; failing to get it means giving up.
				try (ServerLock totalLock = repeatTryLock("total:" + key)) {
					if (totalLock == null) {
						readWriteLock.unlock(writeLock);
						return null;
					}
					String subKey;
					SqlQuerySpec sql;
					// A writer needs no entries at all under "key:"; a reader only needs the
					// absence of "key:write".
					if (writeLock) {
						subKey = key + ":write";
						sql = new SqlQuerySpec("SELECT * FROM c WHERE c.id like @key",
								new SqlParameter("@key", AzureCosmosPersistence.escapeLikePattern(key) + ":%"));
					} else {
						// Each reader gets its own GUID suffix, so several readers can hold
						// entries at once.
						subKey = key + ":" + GUID.generateNew().toString();
						sql = new SqlQuerySpec("SELECT * FROM c WHERE c.id = @key",
								new SqlParameter("@key", key + ":write"));
					}
					try {
						Iterator<LockPOJO> keys = getCollection().queryItems(sql, null, LockPOJO.class).iterator();
						if (!keys.hasNext()) {
							databaseLock = tryGetDatabaseTimerLock(subKey, readWriteLock);
						}
					} catch (CosmosException ex) {
						throw AzureCosmosPersistence.userFriendlyException(ex);
					}
				} catch (RuntimeException ex) {
					// A failing lookup or entry creation gives the local lock back too.
					readWriteLock.unlock(writeLock);
					throw ex;
				}
			}
		}

		if (databaseLock != null) {
			DatabaseTimerLock dbLock = databaseLock;
			return () -> {
				if (readWriteLock.unlock(writeLock)) {
					dbLock.unlock();
				}
			};
		}
		readWriteLock.unlock(writeLock);
		return null;
	}

	private ServerLock repeatTryLock(@Nonnull String key) {
		// Up to 100 attempts with 1 ms sleeps, about 100 ms in total; interruption gives up with
		// null and keeps the interrupt flag.
		for (int i = 0; i < 100; i++) {
			ServerLock totalLock = tryLock(key);
			if (totalLock != null) {
				return totalLock;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return null;
	}

	@Nonnull
	private CosmosContainer getCollection() {
		if (collection == null) {
			CosmosContainerProperties props = new CosmosContainerProperties("locks", "/id");
			// Entries expire after 300 seconds unless refreshed, so locks of a JVM that stopped do
			// not remain forever.
			props.setDefaultTimeToLiveInSeconds(300);
			// optimize for save writing:
			IndexingPolicy indexing = new IndexingPolicy();
			// No paths are indexed; lookups go by id, the partition key.
			indexing.setExcludedPaths(Arrays.asList(new ExcludedPath("/*")));
			props.setIndexingPolicy(indexing);
			collection = AzureCosmosPersistence.getOrCreateContainer(props);
		}
		return collection;
	}

	/**
	 * Try to create a lock in the database if the lock does not already exist in the database.
	 *
	 * @param key the global key
	 * @param lock the read write lock containing both the local read and write locks
	 * @return the DatabaseTimer or null if the locks are occupied
	 */
	private DatabaseTimerLock tryGetDatabaseTimerLock(String key, CountedReadWriteLock lock) {
		// The DatabaseTimerLock constructor creates the entry, so a CosmosException from it
		// reaches this catch.
		try {
			DatabaseTimerLock databaseLock = locks.get(lock);
			if (databaseLock == null) {
				locks.put(lock, databaseLock = new DatabaseTimerLock(key, lock));
			}
			return databaseLock;
		} catch (CosmosException ex) {
			// 409 means another node already created an entry with this id.
			if (ex.getStatusCode() == 409) {
				return null; // conflict the lock does already exist in the database
			}
			throw AzureCosmosPersistence.userFriendlyException(ex);
		}
	}

	/**
	 * Lock entry in a Cosmos Collection.
	 * <p>
	 * Entries will be deleted when unlocked, only locks owned by a timer will not be unlocked, these are locks where
	 * the JVM has ended while a lock was occupied.
	 */
	@JsonData
	private static class LockPOJO {

		/**
		 * String representation of the key that should be locked.<br>
		 * In Azure cosmos this will be the ID, to ensure that only one node can lock this key/id.
		 */
		public String id;
	}

	/**
	 * Holds one database entry and keeps it alive while the lock is held.
	 */
	private class DatabaseTimerLock {

		private final LockPOJO item;
		private final CountedReadWriteLock lock;
		private DefaultTimerTask timer = new DefaultTimerTask() {
			@Override
			public void runImpl() throws Throwable {
				CosmosContainer collection = getCollection();
				synchronized (DatabaseTimerLock.this) {
					collection.replaceItem(item, item.id, new PartitionKey(item.id), null);
				}
			}
		};

		private DatabaseTimerLock(String key, CountedReadWriteLock lock) {
			this.lock = lock;
			LockPOJO item = this.item = new LockPOJO();
			item.id = key;
			// Creating the item fails with 409 when the id already exists, which is what makes the
			// lock exclusive.
			getCollection().createItem(item);
			DefaultTimer.getInstance().scheduleAtFixedRate(timer, 60_000, 60_000);
		}

		private void unlock() {
			// The refresh timer is cancelled before deletion so it cannot write the item again
			// after removal.
			timer.cancel();
			getCollection().deleteItem(item, null);
			synchronized (locks) {
				locks.remove(lock);
			}
		}
	}
}
