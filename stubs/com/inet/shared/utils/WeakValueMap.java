// Stand-in for the host program's com.inet.shared.utils.WeakValueMap (outside code): a map that
// holds its values weakly, so that they can be garbage collected.
package com.inet.shared.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map with weak values: an entry disappears once its value is no longer strongly reachable elsewhere. Keys and values
 * must not be null.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class WeakValueMap<K, V>
{
    private final Map<K, Ref<K, V>> map;

    private final ReferenceQueue<V> queue = new ReferenceQueue<>();

    /**
     * Creates a thread-safe map.
     */
    public WeakValueMap()
    {
        this( new ConcurrentHashMap<>() );
    }

    /**
     * Creates a map that keeps its entries in the given empty map, which decides e.g. thread safety. The given map then
     * holds the weak references instead of the values and must not be used by the caller any more.
     *
     * @param backing the empty map to store the entries in
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public WeakValueMap( @Nonnull Map<K, V> backing )
    {
        this.map = (Map)backing;
    }

    /**
     * @param key the key
     * @return the value, or null if absent or collected
     */
    @Nullable
    public V get( Object key )
    {
        purge();
        Ref<K, V> ref = map.get( key );
        return ref == null ? null : ref.get();
    }

    /**
     * @param key the key
     * @param value the value, held weakly
     * @return the previous value, or null if absent or collected
     */
    @Nullable
    public V put( @Nonnull K key, @Nonnull V value )
    {
        purge();
        Ref<K, V> old = map.put( key, new Ref<>( key, value, queue ) );
        return old == null ? null : old.get();
    }

    /**
     * @return a snapshot of the values that are still reachable
     */
    @Nonnull
    public Collection<V> values()
    {
        purge();
        ArrayList<V> values = new ArrayList<>();
        for( Ref<K, V> ref : map.values() )
        {
            V value = ref.get();
            if( value != null )
            {
                values.add( value );
            }
        }
        return values;
    }

    /**
     * Removes the entries whose values were collected.
     */
    @SuppressWarnings( "unchecked" )
    private void purge()
    {
        Ref<K, V> ref;
        while( (ref = (Ref<K, V>)queue.poll()) != null )
        {
            map.remove( ref.key, ref );
        }
    }

    /**
     * A weak reference to a value that remembers its key.
     */
    private static class Ref<K, V> extends WeakReference<V>
    {
        private final K key;

        private Ref( K key, V value, ReferenceQueue<V> queue )
        {
            super( value, queue );
            this.key = key;
        }
    }
}
