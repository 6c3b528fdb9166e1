package com.inet.persistence;

/**
 * Receives the events of one type that any node of the cluster sends through
 * {@link Persistence#sendEvent(Object)}. The event type is read from the implemented generic
 * interface, so a listener must be a class that names its type argument.
 *
 * @param <T> the type of the observed events
 */
public interface PersistenceListener<T>
{
    /**
     * Called for each event of the observed type that another node has sent.
     *
     * @param event the event
     */
    void eventReceived( T event );
}
