package com.inet.persistence.example;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.time.Instant;

/**
 * Does the host's part: gets the persistence for a connection URI from the registered factories,
 * writes an entry, reads it back and prints it with the node count.
 */
public class PersistenceExample
{
    /**
     * Start the example.
     *
     * @param args the connection URI of the database
     */
    public static void main( String[] args )
    {
        // Exactly one argument is required; anything else ends with status 2.
        if( args.length != 1 )
        {
            System.err.println( "Usage: PersistenceExample <connection URI>" );
            System.exit( 2 );
        }
        // The URI is passed as a system property, so it must be set before getInstance is called.
        System.setProperty( Persistence.URI_PROPERTY, args[0] );
        Persistence persistence = Persistence.getInstance();
        PersistenceEntry entry = persistence.resolve( "/example/hello.txt" );
        entry.setString( "Hello at " + Instant.now() );
        System.out.println( entry.getPath() + " = " + entry.getString() );
        System.out.println( "nodes: " + persistence.getNodeCount() );
        System.exit( 0 );
    }
}
