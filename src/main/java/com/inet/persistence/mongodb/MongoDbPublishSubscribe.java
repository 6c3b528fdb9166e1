/*
 * Exchanges events between clients through a capped MongoDB collection. send stores an event as
 * JSON together with its class name and the sender's client ID. start runs a daemon thread that
 * tails the collection from after its newest document, skips messages sent with its own client ID
 * and hands the rest to the listeners registered for the event type. The collection is created on
 * first use, and a newly created one receives one placeholder message. stop only sets a flag that
 * the reading loop checks between messages.
 */
package com.inet.persistence.mongodb;

import com.inet.lib.json.Json;
import com.inet.logging.LogID;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.events.PersistenceListenerContainer;
import com.mongodb.BasicDBObject;
import com.mongodb.CursorType;
import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;

import javax.annotation.Nonnull;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Creates a capped collection for generic communication between the shared persistence and all clients.
 */
class MongoDbPublishSubscribe {

    /**
     * Name of the collection and of the reading thread.
     */
    private static final String CHANNEL = "inet-events";

    private static final String CLIENT = "client";
    private static final String TYPE = "type";
    private static final String MESSAGE = "message";

    private final PersistenceListenerContainer listeners;

    /**
     * Set once by getCollection and reused afterwards.
     */
    private MongoCollection<Document> collection;

    /**
     * Volatile so the reading thread sees the flag set by stop.
     */
    private volatile boolean stopped;

    /**
     * Create a new instance of the PublishSubscribe connector.
     *
     * @param listeners all listeners to provide the events to.
     */
    MongoDbPublishSubscribe(PersistenceListenerContainer listeners) {
        this.listeners = listeners;
    }

    /**
     * Each call starts a separate reading thread.
     */
    void start(@Nonnull String clientID) {
        Thread thread = new Thread(() -> {
            try {
                LogID.setID("pubsub");
                // Reading in reverse natural order with limit 1 gives the newest document; its _id
                // marks where tailing starts, so older messages are not replayed. An empty string
                // is used when nothing is found.
                MongoCursor<Document> iterator = getCollection().find().sort(new BasicDBObject("$natural", -1)).limit(1).iterator();
                Object id = iterator.hasNext() ? iterator.next().get("_id") : "";
                // messages comes with the client name!
                Bson filter = Filters.gt("_id", id);
                // A tailable-await cursor waits in hasNext for new documents instead of ending,
                // and natural ascending order is insertion order.
                FindIterable<Document> find = getCollection().find(filter).cursorType(CursorType.TailableAwait)
                        .sort(new BasicDBObject("$natural", 1));
                iterator = find.iterator();
                // The flag is only checked between documents, so stop takes effect after the next
                // document arrives or the cursor ends.
                while (!stopped && iterator.hasNext()) {
                    Document doc = iterator.next();
                    String client = doc.getString(CLIENT);
                    // Messages sent with this client ID are skipped.
                    if (clientID.equals(client)) {
                        continue;
                    }
                    onMessage(doc);
                }
                // the tail cursor ends on the server too
                iterator.close();
            } catch (Throwable th) {
                // After stop, errors are not logged; an error ends the thread, which is not
                // restarted here.
                if (!stopped) {
                    PersistenceLogger.LOGGER.error(th);
                }
            }
        }, CHANNEL);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stop the process.
     */
    void stop() {
        stopped = true;
    }

    /**
     * Drops documents without a type, without registered listeners or without a message; otherwise
     * the JSON is turned into the registered event class and the same object is passed to each
     * listener. Every failure is logged here, so it does not end the reading loop.
     */
    private void onMessage(Document doc) {
        try {
            String type = doc.getString(TYPE);
            if (type == null) {
                return;
            }
            PersistenceListenerContainer.ListenerDescription desc = listeners.get(type);
            if (desc == null) {
                return;
            }
            String message = doc.getString(MESSAGE);
            if (message == null) {
                return;
            }
            Object event = new Json().fromJson(message, desc.getType());
            for (PersistenceListener listener : desc) {
                listener.eventReceived(event);
            }
        } catch (Throwable th) {
            PersistenceLogger.LOGGER.error(th);
        }
    }

    /**
     * Double-checked creation: the lock is taken only while the collection is not yet set.
     */
    private MongoCollection<Document> getCollection() {
        if (collection != null) {
            return collection;
        }
        synchronized (this) {
            if (collection != null) {
                return collection;
            }
            MongoDatabase db = MongoDbPersistence.getDatabase();
            boolean created = false;
            try {
                // capped collection of 100kb and the last element is found by #$natural
                db.createCollection(CHANNEL, new CreateCollectionOptions().capped(true).sizeInBytes(100000));
                created = true;
            } catch (MongoException ex) {
                switch (ex.getCode()) {
                    // The collection already exists, for example because another client created
                    // it, so it is simply used.
                    case 48: // 48(NamespaceExists)
                        break;
                    default:
                        throw ex;
                }
            }
            collection = db.getCollection(CHANNEL);
            if (created) {
                // A tailable cursor on an empty capped collection is closed by the server at once,
                // so a new collection gets a placeholder.
                send("", "");
            }
        }
        return collection;
    }

    /**
     * Send a new message over MongoDB Pub/Sub.
     *
     * @param event    to be send
     * @param clientID name or id of the client
     * @param <T>      the type of the event
     */
    <T> void send(T event, String clientID) {
        String type = event.getClass().getName();
        String message = new Json().toJson(event);
        Document doc = new Document();
        doc.append(CLIENT, clientID);
        doc.append(TYPE, type);
        doc.append(MESSAGE, message);
        getCollection().insertOne(doc);
    }
}
