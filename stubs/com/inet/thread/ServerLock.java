// Stand-in for the host program's com.inet.thread.ServerLock (outside code): a held lock that is
// released by close().
package com.inet.thread;

/**
 * A held lock. Closing it releases the lock; usable in try-with-resources without a catch.
 */
@FunctionalInterface
public interface ServerLock extends AutoCloseable
{
    /**
     * Releases the lock.
     */
    @Override
    void close();
}
