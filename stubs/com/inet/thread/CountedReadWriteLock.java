// Stand-in for the host program's com.inet.thread.CountedReadWriteLock (outside code): a local
// read/write lock per id that counts its holders.
package com.inet.thread;

import com.inet.error.ErrorCode;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A read/write lock of this JVM for a string id. While any holder exists there is exactly one instance per id, so the
 * instance can be used as a map key. Many readers or one writer can hold it; the writing thread may also lock it again
 * (read or write). Every successful lock must be paired with one {@link #unlock(boolean)}.
 */
public class CountedReadWriteLock
{
    private static final HashMap<String, CountedReadWriteLock> LOCKS = new HashMap<>();

    private final String id;

    private int readers;

    private int writers;

    private Thread writer;

    private CountedReadWriteLock( String id )
    {
        this.id = id;
    }

    /**
     * Takes the lock for the id if that is possible without waiting.
     *
     * @param id the id to lock
     * @param write true for the write lock, false for a read lock
     * @return the locked instance, or null if the id is held in a conflicting mode
     */
    @Nullable
    public static CountedReadWriteLock tryReadWriteLockInstance( @Nonnull String id, boolean write )
    {
        synchronized( LOCKS )
        {
            CountedReadWriteLock lock = LOCKS.computeIfAbsent( id, CountedReadWriteLock::new );
            return lock.tryAcquire( write ) ? lock : null;
        }
    }

    /**
     * Takes the lock for the id, waiting until it is free.
     *
     * @param id the id to lock
     * @param write true for the write lock, false for a read lock
     * @param timeout the longest wait in milliseconds; zero or negative waits without limit
     * @return the locked instance
     * @throws TimeoutException (undeclared) if the timeout passes first; an interrupt throws InterruptedException
     */
    @Nonnull
    public static CountedReadWriteLock getReadWriteLock( @Nonnull String id, boolean write, long timeout )
    {
        long end = System.currentTimeMillis() + timeout;
        synchronized( LOCKS )
        {
            while( true )
            {
                CountedReadWriteLock lock = LOCKS.computeIfAbsent( id, CountedReadWriteLock::new );
                if( lock.tryAcquire( write ) )
                {
                    return lock;
                }
                long wait = timeout > 0 ? end - System.currentTimeMillis() : 0;
                if( timeout > 0 && wait <= 0 )
                {
                    String mode = write ? "write" : "read";
                    throw ErrorCode.throwAny( new TimeoutException( "Timeout while waiting for local " + mode + " lock: " + id ) );
                }
                try
                {
                    LOCKS.wait( wait );
                }
                catch( InterruptedException ex )
                {
                    throw ErrorCode.throwAny( ex );
                }
            }
        }
    }

    /**
     * Releases one hold of the lock.
     *
     * @param write true to release a write hold, false for a read hold
     * @return true if this was the last holder and the lock is free now
     * @throws IllegalMonitorStateException if there is no such hold to release
     */
    public boolean unlock( boolean write )
    {
        synchronized( LOCKS )
        {
            if( write ? writers == 0 : readers == 0 )
            {
                throw new IllegalMonitorStateException( "No " + ( write ? "write" : "read" ) + " hold to release: " + id );
            }
            if( write && --writers == 0 )
            {
                writer = null;
            }
            else if( !write )
            {
                readers--;
            }
            LOCKS.notifyAll();
            if( readers + writers == 0 )
            {
                LOCKS.remove( id, this );
                return true;
            }
            return false;
        }
    }

    /**
     * Takes one hold if the current state allows it; called with the LOCKS monitor held.
     *
     * @param write true for the write lock
     * @return true if taken
     */
    private boolean tryAcquire( boolean write )
    {
        Thread current = Thread.currentThread();
        boolean ownWrite = writers > 0 && writer == current;
        if( write )
        {
            if( !ownWrite && readers + writers > 0 )
            {
                return false;
            }
            writers++;
            writer = current;
        }
        else
        {
            if( writers > 0 && !ownWrite )
            {
                return false;
            }
            readers++;
        }
        return true;
    }
}
