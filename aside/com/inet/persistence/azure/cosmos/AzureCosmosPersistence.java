/*
 * Connects to a Cosmos DB account described by a semicolon-separated connection string and keeps
 * the client, database, file container and its async views in static fields, which every instance
 * and the static getters share. A new instance closes any previous client, builds a new one,
 * creates the database and file container if absent, then starts publish/subscribe, node counting
 * and search listeners. Lock requests go to the per-instance lock store, and events go out through
 * the shared publisher under one random client id. Cosmos failures become PersistenceException
 * messages through userFriendlyException, which sibling classes call too.
 */
package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.BridgeInternal;
import com.azure.cosmos.CosmosAsyncContainer;
import com.azure.cosmos.CosmosAsyncDatabase;
import com.azure.cosmos.CosmosBridgeInternal;
import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosClientBuilder;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.PartitionKey;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.events.NodeCounter;
import com.inet.persistence.spi.events.PersistenceListenerContainer;
import com.inet.persistence.spi.searchlistener.SearchListenerManager;
import com.inet.thread.ServerLock;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Persistence} implementation using Azure CosmosDB.
 */
class AzureCosmosPersistence implements Persistence {
	
	static {
		// Registered once, when the class is first loaded, so cleanup runs at shutdown at the
		// position given by order().
		ShutdownManager.add(new ShutdownFinalizer() {

			@Override
			public void onShutdown() {
				cleanup();
			}

			@Override
			public int order() {
				return 1000001;
			}
		});
	}

	private static void cleanup() {
		// A null client means nothing was started or cleanup already ran, so the other fields are
		// left alone.
		if(client == null) {
			return;
		}
		if (pubsub != null) {
			pubsub.stop();
			pubsub = null;
		}
		if (nodeCounter != null)
		{
			nodeCounter.onShutdown();
			nodeCounter = null;
		}
		// The client is captured before the field is cleared, so the delayed close hits this
		// client even if a constructor builds a new one right after; closing on the common pool
		// after about 110 ms keeps the caller from waiting, and an interrupt only closes it
		// sooner.
		CosmosClient oldClient = client;
		ForkJoinPool.commonPool().execute(() -> {
			// close the old client after a short delay
			try {
				Thread.sleep(110);
			} catch (InterruptedException e) {
				// do the shutdown
			}
			oldClient.close();
		});
		client = null;
	}
	
	private static CosmosClient client;
	private static CosmosDatabase database;
	private static CosmosContainer fs;
	private static CosmosAsyncDatabase asyncDatabase;
	private static CosmosAsyncContainer asyncFs;
	private static String CLIENT_ID = GUID.generateNew().toString();
	private static AzureCosmosPublishSubscribe pubsub;
	private static NodeCounter nodeCounter;
	private final PersistenceListenerContainer listeners = new PersistenceListenerContainer();
	private final AzureCosmosLocks locks = new AzureCosmosLocks();
	private static SearchListenerManager searchListenerManager;
	
	/**
	 * Create a new AzureCosmos connection
	 * 
	 * @param uri the connection string with key=value pairs separated by semicolons
	 */
	AzureCosmosPersistence(String uri) {
		// The previous levels of both loggers are saved here and restored in the finally block,
		// even when connecting fails.
		int logLevel = PersistenceLogger.LOGGER.getLogLevel();
		PersistenceLogger.LOGGER.setLogLevel(4);
		Logger cosmosDbLogger = LogManager.getLogger("Cosmos DB");
		int cosmosDbLogLevel = cosmosDbLogger.getLogLevel();
		cosmosDbLogger.setLogLevel(4); // ignore Azure errors, we will throw a specific Exception.
		try {
			cleanup(); // close old client
			String databaseName = "inet";
			CosmosClientBuilder builder = new CosmosClientBuilder();
			boolean hasAccountKey = false;
			// Parts without '=' or starting with '=' are skipped, the value keeps everything after
			// the first '=', unknown keys are ignored and a repeated key overrides the earlier
			// one; for example "AccountKey=ab==;DatabaseName=db" gives key "ab==" and database
			// "db".
			String[] keyValues = uri.split(";");
			for (String keyVal : keyValues) {
				int idx = keyVal.indexOf('=');
				if (idx > 0) {
					String key = keyVal.substring(0, idx);
					String val = keyVal.substring(idx + 1);
					switch (key) {
						case "AccountEndpoint":
							builder.endpoint(val);
							break;
						case "AccountKey":
							builder.key(val);
							hasAccountKey = true;
							break;
						case "DatabaseName":
							databaseName = val;
							break;
					}
				}
			}
			
			// The database field must be set before getOrCreateContainer runs, because that method
			// reads it; the async container and database are derived from the sync container.
			client = builder.buildClient();
			client.createDatabaseIfNotExists(databaseName);
			database = client.getDatabase(databaseName);
			fs = getOrCreateContainer(AzureCosmosPersistenceEntry.getCosmosContainerProperties());
			asyncFs = CosmosBridgeInternal.getCosmosAsyncContainer(fs);
			asyncDatabase = asyncFs.getDatabase();

			// The publisher delivers to this instance's listeners, but since pubsub and
			// nodeCounter are static, the latest instance replaces those of earlier ones.
			pubsub = new AzureCosmosPublishSubscribe(listeners);
			pubsub.start(CLIENT_ID);
			nodeCounter = new NodeCounter(this);
			registerListener(nodeCounter);
			searchListenerManager = new SearchListenerManager(this);
		} catch (CosmosException ex) {
			throw userFriendlyException(ex);
		} finally {
			PersistenceLogger.LOGGER.setLogLevel(logLevel);
			cosmosDbLogger.setLogLevel(cosmosDbLogLevel);
		}
	}
	
	static CosmosDatabase getDatabase()
	{
		return database;
	}
	
	static CosmosAsyncDatabase getAsyncDatabase()
	{
		return asyncDatabase;
	}
	
	@Nonnull
	static CosmosContainer getOrCreateContainer(CosmosContainerProperties containerProps)
	{
		try {
			// On a first failure the ids of the existing containers are collected for the message
			// and creation is tried once more; if that also fails, the first exception and its
			// status code are reported, e.g. a tail like "\nContainer: locks of a,b,\n(409)".
			database.createContainerIfNotExists(containerProps);
			return database.getContainer(containerProps.getId());
		} catch (CosmosException ex) {
			StringBuilder builder = new StringBuilder("\nContainer: ").append(containerProps.getId());
			builder.append(" of ");
			for (CosmosContainerProperties cont : database.readAllContainers()) {
				builder.append(cont.getId()).append(',');
			}
			
			try {
				database.createContainerIfNotExists(containerProps);
				return database.getContainer(containerProps.getId());
			} catch (CosmosException e) {
				builder.append("\n(").append(ex.getStatusCode()).append(")");
				throw userFriendlyException(ex, builder.toString());
			}
		}
	}
	
	@Nullable
	static <T> T readItem(CosmosContainer container, String itemId, Class<T> itemType)
	{
		try {
			// Status 404 means the item is missing and yields null; any other status becomes a
			// PersistenceException.
			return container.readItem(itemId, new PartitionKey(itemId), itemType).getItem();
		} catch (CosmosException ex) {
			if (ex.getStatusCode() == 404) {
				return null;
			} else {
				throw userFriendlyException(ex);
			}
		}
	}
	
	@Nonnull
	static CosmosContainer getFileSystem() {
		return fs;
	}
	
	@Nonnull
	static CosmosAsyncContainer getAsyncFileSystem()
	{
		return asyncFs;
	}

	static PersistenceException userFriendlyException(CosmosException ex) {
		return userFriendlyException(ex, null);
	}

	static PersistenceException userFriendlyException(CosmosException ex, @Nullable String details) {
		// The message starts as the inner error text; if a JSON object beginning with {"Errors"
		// follows some prefix, the first entry of that list replaces it, and the status code is
		// appended in parentheses. Each stage has its own try so a parsing failure keeps whatever
		// was built so far.
		String msg = ""; //$NON-NLS-1$
		try {
			msg = BridgeInternal.getInnerErrorMessage(ex);
			int idx = msg.indexOf("{\"Errors\""); //$NON-NLS-1$
			if (idx > 0) {
				HashMap<?, ?> map = new Json().fromJson(msg.substring(idx), HashMap.class);
				Object obj = map.get("Errors"); //$NON-NLS-1$
				if (obj instanceof List) {
					msg = (String) ((List<?>) obj).get(0);
				}
			}
			msg = msg + "\n(" + ex.getStatusCode() + ")"; // $NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable e) {
			// be sure that more problems in error handling do not hide the original problem
		}
		try {
			// The exception text from the first store result in the diagnostics JSON is added
			// unless the message already contains it.
			HashMap<?, ?> map = new Json().fromJson(ex.getDiagnostics().toString(), HashMap.class);
			@SuppressWarnings("unchecked")
			List<Object> responseStatisticsList = (List<Object>) map.get("responseStatisticsList"); //$NON-NLS-1$
			if (responseStatisticsList != null && responseStatisticsList.size() > 0) {
				map = (HashMap<?, ?>) responseStatisticsList.get(0);
				map = (HashMap<?, ?>) map.get("storeResult"); //$NON-NLS-1$
				if (map != null) {
					String exception = (String) map.get("exception"); //$NON-NLS-1$
					if (exception != null && !msg.contains(exception)) {
						msg = msg + "\n" + exception; //$NON-NLS-1$
					}
				}
			}
		} catch (Throwable e) {
			// be sure that more problems in error handling do not hide the original problem
		}

		// When neither stage produced text, the exception's own message is used; details are
		// appended with no separator, so callers supply their own leading newline.
		if (StringFunctions.isEmpty(msg)) {
			msg = ex.getMessage();
		}
		PersistenceLogger.LOGGER.debug(ex);
		if (details != null) {
			msg = msg + details;
		}
		return new PersistenceException(msg, ex);
	}
	
	/**
	 * Wraps each '[', '_' and '%' in brackets so a LIKE pattern matches them literally: "a_b%"
	 * copies "a" then "[_]" (idx 2), then "b" and "[%]" (idx 4), giving "a[_]b[%]". The builder is
	 * created only at the first such character, otherwise the input is returned unchanged.
	 */
	static String escapeLikePattern(String value) {
		StringBuilder builder = null;
		int length = value.length();
		int idx = 0;
		for (int i = 0; i < length; i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '[':
				case '_':
				case '%':
					if (builder == null) {
						builder = new StringBuilder(length);
					}
					builder.append(value, idx, i).append('[').append(ch).append(']');
					idx = i + 1;
			}
		}
		if (builder != null) {
			builder.append(value, idx, length);
			return builder.toString();
		}
		return value;
	}
	
	static SearchListenerManager getSearchListenerManager() {
		return searchListenerManager;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PersistenceEntry resolve(String path) throws NullPointerException, IllegalArgumentException {
		return new AzureCosmosPersistenceEntry(path);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EventLogPersistence getEventLogPersistence(String name) {
		return new AzureCosmosEventLogPersistence(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> void registerListener(@Nonnull PersistenceListener<T> listener) {
		listeners.addListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> void sendEvent(T event) {
		// Reading the static field once into a local keeps a concurrent cleanup that sets it to
		// null between the check and the send from causing a NullPointerException.
		AzureCosmosPublishSubscribe pubsub = AzureCosmosPersistence.pubsub;
		if (pubsub != null)
		{
			pubsub.send(event, CLIENT_ID);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNodeCount() {
		return nodeCounter.getNodeCount();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence(String name) {
		return new AzureCosmosSearchIndexPersistence<>(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServerLock tryLock(String key) {
		// Exclusive lock; read and write locks below go through the same store with writeLock
		// false or true.
		return locks.tryLock(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServerLock tryReadLock(String key) {
		return locks.tryReadWriteLock(key, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServerLock tryWriteLock(String key) {
		return locks.tryReadWriteLock(key, true);
	}
}
