package com.inet.persistence.spi;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The logger of the persistence.
 */
public class PersistenceLogger
{
    /**
     * The logger of the persistence.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Persistence" );
}
