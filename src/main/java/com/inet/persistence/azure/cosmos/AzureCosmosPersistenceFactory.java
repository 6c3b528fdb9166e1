/*
 * Creates the Cosmos DB persistence only when the uri contains "AccountEndpoint=", and returns
 * null otherwise.
 */
package com.inet.persistence.azure.cosmos;

import com.inet.annotations.InternalApi;
import com.inet.persistence.Persistence;
import com.inet.persistence.spi.PersistenceFactory;

/**
 * Factory for Azure Cosmos Persistence
 */
@InternalApi
public class AzureCosmosPersistenceFactory implements PersistenceFactory
{

    @Override
    public Persistence createPersistence( String uri ) throws Throwable
    {
        // A plain substring test, so a null uri or any other form yields null.
        if( uri != null && uri.contains( "AccountEndpoint=" ) )
        {
            return new AzureCosmosPersistence( uri );
        }
        return null;
    }
}
