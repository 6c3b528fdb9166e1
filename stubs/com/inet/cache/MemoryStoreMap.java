// Stand-in for the host program's com.inet.cache.MemoryStoreMap (outside code): an in-memory map
// whose entries expire after a timeout and are reported to timeout listeners.
package com.inet.cache;

import com.inet.logging.LogManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A thread-safe map whose entries expire a timeout (in seconds) after their last put, or after their last get if
 * refresh on access is on. Expired entries are removed and passed to the timeout listeners: by a sweep on the
 * {@link DefaultTimer} that runs while the map has entries, or earlier when they are met by get, put or size. Keys and
 * values must not be null.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V>
{
    private final ConcurrentHashMap<K, Item<V>> map = new ConcurrentHashMap<>();

    private final List<BiConsumer<K, V>> listeners = new CopyOnWriteArrayList<>();

    private final AtomicBoolean sweepScheduled = new AtomicBoolean();

    private volatile long timeoutMillis;

    private volatile boolean refreshOnAccess;

    /**
     * Creates a map with a timeout of 300 seconds, refreshed on access.
     */
    public MemoryStoreMap()
    {
        this( 300, true );
    }

    /**
     * @param timeout the lifetime of an entry in seconds
     * @param refreshOnAccess true if a get starts the lifetime of the entry again
     */
    public MemoryStoreMap( int timeout, boolean refreshOnAccess )
    {
        setTimeout( timeout, refreshOnAccess );
    }

    /**
     * Changes the timeout for entries that are put or refreshed from now on.
     *
     * @param timeout the lifetime of an entry in seconds
     * @param refreshOnAccess true if a get starts the lifetime of the entry again
     */
    public void setTimeout( int timeout, boolean refreshOnAccess )
    {
        this.timeoutMillis = timeout * 1000L;
        this.refreshOnAccess = refreshOnAccess;
    }

    /**
     * Adds a listener that is called with key and value of every entry that expires (not for remove or clear).
     *
     * @param listener the listener
     */
    public void addTimeoutListener( @Nonnull BiConsumer<K, V> listener )
    {
        listeners.add( listener );
    }

    /**
     * @param key the key
     * @return the value, or null if absent or expired
     */
    @SuppressWarnings( "unchecked" )
    @Nullable
    public V get( Object key )
    {
        Item<V> item = map.get( key );
        if( item == null )
        {
            return null;
        }
        long now = System.currentTimeMillis();
        if( item.expires <= now )
        {
            expire( (K)key, item );
            return null;
        }
        if( refreshOnAccess )
        {
            item.expires = now + timeoutMillis;
        }
        return item.value;
    }

    /**
     * Stores a value and starts its lifetime.
     *
     * @param key the key
     * @param value the value
     * @return the previous value, or null if there was none or it had expired
     */
    @Nullable
    public V put( @Nonnull K key, @Nonnull V value )
    {
        long now = System.currentTimeMillis();
        Item<V> old = map.put( key, new Item<>( value, now + timeoutMillis ) );
        scheduleSweep( timeoutMillis );
        if( old == null )
        {
            return null;
        }
        if( old.expires <= now )
        {
            fireTimeout( key, old.value );
            return null;
        }
        return old.value;
    }

    /**
     * @param key the key
     * @return the removed value, or null if absent or expired
     */
    @Nullable
    public V remove( Object key )
    {
        Item<V> old = map.remove( key );
        return old == null || old.expires <= System.currentTimeMillis() ? null : old.value;
    }

    /**
     * Removes all entries without calling the timeout listeners.
     */
    public void clear()
    {
        map.clear();
    }

    /**
     * @return the number of entries that have not expired
     */
    public int size()
    {
        purge();
        return map.size();
    }

    /**
     * Removes the expired entries.
     *
     * @return the earliest expiry time of the remaining entries, or Long.MAX_VALUE
     */
    private long purge()
    {
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for( Map.Entry<K, Item<V>> entry : map.entrySet() )
        {
            Item<V> item = entry.getValue();
            if( item.expires <= now )
            {
                expire( entry.getKey(), item );
            }
            else
            {
                next = Math.min( next, item.expires );
            }
        }
        return next;
    }

    private void expire( K key, Item<V> item )
    {
        // only the thread that really removes the entry reports it
        if( map.remove( key, item ) )
        {
            fireTimeout( key, item.value );
        }
    }

    private void fireTimeout( K key, V value )
    {
        for( BiConsumer<K, V> listener : listeners )
        {
            try
            {
                listener.accept( key, value );
            }
            catch( Throwable th )
            {
                LogManager.getLogger( "Cache" ).error( th );
            }
        }
    }

    /**
     * Schedules one sweep, unless one is pending. The pending sweep holds the map, so an empty map can be collected.
     *
     * @param delay milliseconds until the sweep
     */
    private void scheduleSweep( long delay )
    {
        if( sweepScheduled.compareAndSet( false, true ) )
        {
            DefaultTimer.getInstance().schedule( new DefaultTimerTask()
            {
                @Override
                public void runImpl()
                {
                    long next = purge();
                    sweepScheduled.set( false );
                    if( !map.isEmpty() )
                    {
                        scheduleSweep( Math.min( next - System.currentTimeMillis(), timeoutMillis ) );
                    }
                }
            }, Math.max( delay, 1 ) );
        }
    }

    /**
     * A value with its expiry time.
     *
     * @param <V> the value type
     */
    private static class Item<V>
    {
        private final V value;

        private volatile long expires;

        private Item( V value, long expires )
        {
            this.value = value;
            this.expires = expires;
        }
    }
}
