/*
 * Creates a DynamoDbPersistence only for URIs starting with "dynamodb:", passing the rest after
 * the 9-character prefix; any other URI, or null, yields null.
 */
package com.inet.persistence.dynamodb;

import com.inet.annotations.InternalApi;
import com.inet.persistence.Persistence;
import com.inet.persistence.spi.PersistenceFactory;

/**
 * Factory for creating new instances of DynamoDbPersistence
 */
@InternalApi
public class DynamoDbPersistenceFactory implements PersistenceFactory
{

    @Override
    public Persistence createPersistence( String uri )
    {
        if( uri == null || !uri.startsWith( "dynamodb:" ) )
        {
            return null;
        }
        return new DynamoDbPersistence( uri.substring( 9 ) );
    }

}
