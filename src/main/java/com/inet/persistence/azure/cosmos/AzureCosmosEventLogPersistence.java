package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.ExcludedPath;
import com.azure.cosmos.models.IncludedPath;
import com.azure.cosmos.models.IndexingPolicy;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.NetworkFunctions;
import com.inet.logging.EventLog;
import com.inet.persistence.EventLogPersistence;
import com.inet.usersandgroups.api.user.UserAccount;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * AzureCosmos implementation of {@link EventLogPersistence}
 */
public class AzureCosmosEventLogPersistence implements EventLogPersistence {

	/**
	 * ISO instant text in UTC, always with milliseconds, so it sorts lexically in time order
	 * ("...:01Z" would sort after "...:01.500Z").
	 */
	private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();

	private String name;

	private CosmosContainer collection;

	/**
	 * @param name the name of the event log
	 */
	AzureCosmosEventLogPersistence(String name) {
		this.name = "eventlog-" + name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(EventLog.EventData eventData) {
		EventPOJO logMessage = new EventPOJO();
		Object[] extra = eventData.getExtraColumns();
		// Seven fixed slots: timestamp, user ID, display name, event, message, data and host name;
		// extra columns go between data and host name, so two extras give 9 slots.
		int count = 7 + (extra == null ? 0 : extra.length);
		String[] data = logMessage.data = new String[count];
		// The time text sorts lexically in time order, which the ORDER BY on data[0] in getEvents
		// relies on.
		data[0] = TIME.format(Instant.ofEpochMilli(eventData.getTimeMillis()));
		final UserAccount account = eventData.getAccount();
		// Events without an account store empty strings so the column positions stay fixed.
		if (account == null) {
			data[1] = "";
			data[2] = "";
		} else {
			data[1] = account.getID().toString();
			data[2] = account.getDisplayName();
		}
		data[3] = eventData.getEvent();
		data[4] = eventData.getMessage();
		data[5] = eventData.getData();
		if (extra != null) {
			for (int i = 0; i < extra.length; i++) {
				Object value = extra[i];
				// Null extra values become empty strings, so every slot of the stored row is a
				// string.
				data[6 + i] = value == null ? "" : value.toString();
			}
		}
		// The host name always takes the last slot, after any extra columns.
		data[count - 1] = NetworkFunctions.getLocalHostName();
		try {
			getCollection().createItem(logMessage);
		} catch (CosmosException ex) {
			throw AzureCosmosPersistence.userFriendlyException(ex, eventData.getEvent() + "." + eventData.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		//nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete() {
		// Deleting can happen before any write, so the container is looked up by name without
		// creating it.
		if (collection == null) {
			collection = AzureCosmosPersistence.getDatabase().getContainer(name);
		}
		try {
			collection.delete();
		} catch (CosmosException ex) {
			// A missing container (404) counts as already deleted.
			if (ex.getStatusCode() != 404) {
				throw AzureCosmosPersistence.userFriendlyException(ex);
			}
		}
		// Cleared so the next write or read recreates the container through getCollection.
		collection = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<String[]> getEvents() {
		return new Iterator<String[]>() {
			// Only data[0] is indexed, which is what makes this ORDER BY possible; rows come back
			// in time order.
			private Iterator<String[]> it =
					getCollection().queryItems("SELECT VALUE c.data FROM c ORDER BY c.data[0]", null, String[].class)
							.iterator();

			@Override
			public boolean hasNext() {
				try {
					return it.hasNext();
				} catch (CosmosException ex) {
					throw AzureCosmosPersistence.userFriendlyException(ex);
				}
			}

			@Override
			public String[] next() {
				try {
					return it.next();
				} catch (CosmosException ex) {
					throw AzureCosmosPersistence.userFriendlyException(ex);
				}
			}
		};
	}

	private CosmosContainer getCollection() {
		if (collection == null) {
			CosmosContainerProperties props = new CosmosContainerProperties(name, "/id");
			// Events expire on their own 30 days after being written.
			props.setDefaultTimeToLiveInSeconds((int)TimeUnit.DAYS.toSeconds(30));
			// optimize for save writing:
			IndexingPolicy indexing = new IndexingPolicy();
			// Excluding every path except data[0] keeps writes cheap while still allowing ordering
			// by time.
			indexing.setExcludedPaths(Arrays.asList(new ExcludedPath("/*")));
			indexing.setIncludedPaths(Arrays.asList(new IncludedPath("/data/[0]/?")));
			props.setIndexingPolicy(indexing);
			collection = AzureCosmosPersistence.getOrCreateContainer(props);
		}
		return collection;
	}

	/**
	 * Simple entry in a Cosmos Collection.
	 */
	@JsonData
	private static class EventPOJO {

		/**
		 * String representation of the unique ID of this container-entry.<br>
		 * Used by the Azure as easy unique id
		 */
		public String id = GUID.generateNew().toString();

		public String[] data;
	}
}
