// Stand-in for the host program's com.inet.thread.ThreadUtils (outside code): only the named,
// shared monitor objects.
package com.inet.thread;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Thread helpers.
 */
public class ThreadUtils
{
    private static final HashMap<String, Semaphore> SEMAPHORES = new HashMap<>();

    /**
     * Returns the monitor object for a key. All callers that hold it at the same time get the same instance, so
     * {@code synchronized( semaphore )} serializes them. Every call must be paired with {@link Semaphore#close()}.
     *
     * @param key the key
     * @return the shared monitor for the key
     */
    @Nonnull
    public static Semaphore getSemaphore( @Nonnull String key )
    {
        synchronized( SEMAPHORES )
        {
            Semaphore semaphore = SEMAPHORES.computeIfAbsent( key, Semaphore::new );
            semaphore.users++;
            return semaphore;
        }
    }

    /**
     * A shared monitor object for a key; forgotten when its last user closes it.
     */
    public static class Semaphore
    {
        private final String key;

        private int users;

        private Semaphore( String key )
        {
            this.key = key;
        }

        /**
         * Ends the use of this monitor.
         */
        public void close()
        {
            synchronized( SEMAPHORES )
            {
                if( --users == 0 )
                {
                    SEMAPHORES.remove( key, this );
                }
            }
        }
    }
}
