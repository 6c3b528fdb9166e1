package com.inet.persistence.spi;

import com.inet.persistence.Persistence;

/**
 * Makes the persistence of a backend. Implementations are registered as services in
 * META-INF/services/com.inet.persistence.spi.PersistenceFactory.
 */
public interface PersistenceFactory
{
    /**
     * Make the persistence for a URI.
     *
     * @param uri the URI of the database
     * @return the persistence, or null if this factory does not take the URI
     * @throws Throwable if the connection fails
     */
    Persistence createPersistence( String uri ) throws Throwable;
}
