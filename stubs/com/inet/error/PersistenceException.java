// Stand-in for the host program's com.inet.error.PersistenceException (outside code): an
// unchecked failure of the persistence layer.
package com.inet.error;

/**
 * An unchecked exception for failures of the persistence.
 */
public class PersistenceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     * @param cause the original failure
     */
    public PersistenceException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
