/*
 * Creates a MongoDB persistence for a URI that starts with "mongodb", and returns null for a null
 * URI or any other URI.
 */
package com.inet.persistence.mongodb;

import com.inet.annotations.InternalApi;
import com.inet.persistence.Persistence;
import com.inet.persistence.spi.PersistenceFactory;

import java.net.UnknownHostException;

/**
 * Create a Persistence for a given mongodb url
 */
@InternalApi
public class MongoDbPersistenceFactory implements PersistenceFactory {

    @Override
    public Persistence createPersistence(String uri) throws UnknownHostException {
        if (uri != null && uri.startsWith("mongodb")) {
            return new MongoDbPersistence(uri);
        }
        return null;
    }

}
