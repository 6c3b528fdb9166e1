package com.inet.persistence;

import com.inet.error.ErrorCode;
import com.inet.persistence.spi.PersistenceFactory;
import com.inet.thread.ServerLock;

import java.util.ServiceLoader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The persistence of the server: a tree of entries, events between the nodes of a cluster, locks
 * across the nodes, event logs and search indexes. All nodes of a cluster use the same database.
 */
public interface Persistence
{
    /**
     * The system property with the URI of the persistence that the server uses.
     */
    String URI_PROPERTY = "com.inet.persistence.uri";

    /**
     * Get the persistence of the server. It is made once, from the URI in the system property
     * {@link #URI_PROPERTY}, by the first registered {@link PersistenceFactory} that takes it.
     *
     * @return the persistence
     * @throws IllegalStateException if no URI is set or no factory takes it
     */
    static @Nonnull Persistence getInstance()
    {
        // Every call returns the one instance held by PersistenceInstance; the system property is
        // read only until that instance exists.
        return PersistenceInstance.get();
    }

    /**
     * Get an entry of the tree.
     *
     * @param path the absolute path
     * @return the entry
     * @throws NullPointerException if path is null
     * @throws IllegalArgumentException if the path is not valid
     */
    PersistenceEntry resolve( String path ) throws NullPointerException, IllegalArgumentException;

    /**
     * Get an event log.
     *
     * @param name the name of the log
     * @return the log
     */
    EventLogPersistence getEventLogPersistence( String name );

    /**
     * Register a listener for the events of its type that other nodes send.
     *
     * @param listener the listener
     * @param <T> the event type
     */
    <T> void registerListener( PersistenceListener<T> listener );

    /**
     * Send an event to the listeners of its type on all other nodes.
     *
     * @param event the event
     * @param <T> the event type
     */
    <T> void sendEvent( T event );

    /**
     * The count of running nodes in the cluster.
     *
     * @return the count
     */
    int getNodeCount();

    /**
     * Register a listener that receives true when a node joins the cluster and false when one
     * leaves it.
     *
     * @param listener the listener
     */
    void registerNodeListener( PersistenceListener<Boolean> listener );

    /**
     * Get a search index.
     *
     * @param name the name of the index
     * @param <ID> the type of the indexed ids
     * @return the index
     */
    <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( String name );

    /**
     * Try to take an exclusive lock across all nodes.
     *
     * @param key the lock key
     * @return the lock to close, or null if another holder has it
     */
    @Nullable
    ServerLock tryLock( String key );

    /**
     * Try to take a shared read lock across all nodes.
     *
     * @param key the lock key
     * @return the lock to close, or null if a writer holds it
     */
    @Nullable
    ServerLock tryReadLock( String key );

    /**
     * Try to take an exclusive write lock across all nodes.
     *
     * @param key the lock key
     * @return the lock to close, or null if another holder has it
     */
    @Nullable
    ServerLock tryWriteLock( String key );

    /**
     * Wait for a shared read lock across all nodes.
     *
     * @param key the lock key
     * @param timeout the maximum wait in milliseconds
     * @return the lock to close
     */
    ServerLock getReadLock( String key, long timeout );

    /**
     * Wait for an exclusive write lock across all nodes.
     *
     * @param key the lock key
     * @param timeout the maximum wait in milliseconds
     * @return the lock to close
     */
    ServerLock getWriteLock( String key, long timeout );
}

/**
 * Holds the persistence that {@link Persistence#getInstance()} makes.
 */
final class PersistenceInstance
{
    /**
     * Written only inside the synchronized get, and kept for the life of the class once a factory
     * returns non-null.
     */
    private static Persistence instance;

    /**
     * Make the persistence on the first call.
     *
     * @return the persistence
     */
    static synchronized Persistence get()
    {
        // Synchronized so that only one thread ever runs the factories. A failed attempt leaves
        // instance null, so the next call starts over.
        if( instance == null )
        {
            // Read again on each call until an instance exists, so setting the property after a
            // failure lets a later call succeed.
            String uri = System.getProperty( Persistence.URI_PROPERTY );
            if( uri == null )
            {
                throw new IllegalStateException( "No persistence URI set in the system property " + Persistence.URI_PROPERTY );
            }
            // Factories are asked in ServiceLoader order. The first to return non-null wins, and
            // later ones are never asked.
            for( PersistenceFactory factory : ServiceLoader.load( PersistenceFactory.class ) )
            {
                try
                {
                    // A factory declines a URI by returning null; instance then stays null and the
                    // loop goes on.
                    instance = factory.createPersistence( uri );
                }
                catch( Throwable th )
                {
                    // Any failure of a factory ends the search at once; the remaining factories
                    // are not tried.
                    throw ErrorCode.throwAny( th );
                }
                if( instance != null )
                {
                    return instance;
                }
            }
            // Reached when no factory is registered or all of them returned null.
            throw new IllegalStateException( "No persistence factory takes the URI: " + uri );
        }
        return instance;
    }
}
