package com.inet.persistence.spi.util;

import com.inet.error.ErrorCode;
import com.inet.thread.CountedReadWriteLock;
import com.inet.thread.ServerLock;

import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

/**
 * Helper methods to obtain server locks on top of local read/write locks.
 *
 */
public abstract class BaseLocks {

    /**
     * Try to get the read/write lock.
     *
     * @param uniqueId       The unique id.
     * @param writeLock      True to request a write access lock, else read access.
     * @return The lock or null, if not available.
     */
    public ServerLock tryReadWriteLock( @Nonnull String uniqueId, boolean writeLock ) {
        // A null local lock means the id is already held locally in a conflicting mode, so the
        // server lock is not attempted.
        CountedReadWriteLock readWriteLock = CountedReadWriteLock.tryReadWriteLockInstance( uniqueId, writeLock );
        if( readWriteLock == null ) {
            return null;
        }
        return tryReadWriteLock( uniqueId, readWriteLock, writeLock );
    }

    /**
     * Get the read/write lock.
     *
     * @param uniqueId       The unique id.
     * @param writeLock      True to request a write access lock, else read access.
     * @param timeout        The longest time to wait for a lock, or zero/negative to wait indefinitely.
     * @return The lock.
     */
    public ServerLock getReadWriteLock( @Nonnull String uniqueId, boolean writeLock, long timeout ) {
        // With a positive timeout the deadline is fixed once, so retries share one budget instead
        // of each getting the full timeout; zero or negative leaves endTime at 0 and disables the
        // check.
        long endTime = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        // The local lock is taken with the same timeout before the first try.
        CountedReadWriteLock readWriteLock = CountedReadWriteLock.getReadWriteLock( uniqueId, writeLock, timeout );
        // Retries without sleeping or yielding until the server lock is granted or the deadline
        // passes; without a timeout this only ends on success.
        while( true ) {
            ServerLock serverLock = tryReadWriteLock( uniqueId, readWriteLock, writeLock );
            if( serverLock != null ) {
                return serverLock;
            }
            long remainingTime = 0;
            if( timeout > 0 ) {
                remainingTime = endTime - System.currentTimeMillis();
                if( remainingTime <= 0 ) {
                    // The checked TimeoutException is rethrown through ErrorCode.throwAny, so
                    // callers see it even though this method declares none.
                    throw ErrorCode.throwAny( new TimeoutException(
                        "Timeout while waiting for remote " + (writeLock ? "write" : "read") + " lock: " + uniqueId ) );
                }
            }
            // A refused try has given the local lock back, so it is taken again for the next try.
            readWriteLock = CountedReadWriteLock.getReadWriteLock( uniqueId, writeLock, remainingTime );
        }
    }

    /**
     * Try to get the read/write lock.
     * <p>
     * {@link #getReadWriteLock(String, boolean, long)} uses this method to try again for the read/write lock.
     * </p>
     *
     * @param uniqueId       The unique id.
     * @param readWriteLock  The read/write lock instance for the id.
     * @param writeLock      True to request a write access lock, else read access.
     * @return The lock instance, or null if locking failed.
     */
    protected abstract ServerLock tryReadWriteLock( @Nonnull String uniqueId, @Nonnull CountedReadWriteLock readWriteLock, boolean writeLock );

}
