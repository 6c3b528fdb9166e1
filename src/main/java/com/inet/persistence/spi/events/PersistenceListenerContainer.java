package com.inet.persistence.spi.events;

import com.inet.persistence.PersistenceListener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container of PersistenceListener instances grouped by the type of the observed events.
 */
public class PersistenceListenerContainer
{

    /**
     * The description of a PersistenceListener
     */
    public static class ListenerDescription extends CopyOnWriteArrayList<PersistenceListener<?>>
    {
        /**
         * The full, possibly parameterized, event type of the first listener registered under this
         * name.
         */
        private Type type;

        /**
         * Get the type of the observed events.
         *
         * @return the event type
         */
        public Type getType()
        {
            return type;
        }
    }

    /**
     * The key is the raw type name, so listeners for List<A> and List<B> share one entry.
     */
    private Map<String, ListenerDescription> listeners = new ConcurrentHashMap<>();

    /**
     * Extract the first type over <T> of PersistenceListener from the given implementation class.
     *
     * @param <T> the expected interface type
     * @param clazz the implementation
     * @return the PersistenceListener type for the given class or null
     */
    private static <T> Type getPersistenceListenerType( Class<?> clazz )
    {
        // Only directly implemented interfaces are examined. Interfaces declared by superclasses
        // are not searched, so a subclass of a listener class yields null.
        Type[] interfaces = clazz.getGenericInterfaces();
        for( Type face : interfaces )
        {
            // class:                       SpecificListener implements PersistenceListener<SpecificEvent>
            // interface:                   interface SpecificListener    extends PersistenceListener<SpecificEvent>
            // class: class SpecificListener<T>          implements PersistenceListener<T>
            // interface:     interface SpecificListener<T> extends PersistenceListener<T>
            if( face instanceof ParameterizedType )
            {
                if( ( (ParameterizedType)face ).getRawType() == PersistenceListener.class )
                {
                    Type[] actualTypeArguments = ( (ParameterizedType)face ).getActualTypeArguments();
                    // This may be a concrete class, a parameterized type or a type variable, for
                    // example T of a generic listener. A type variable has no usable raw type for
                    // grouping.
                    return actualTypeArguments[0];
                }
            }
            if( face instanceof Class )
            {
                // Recurses into super-interfaces that are not parameterized themselves, for
                // example interface A extends PersistenceListener<E>.
                face = getPersistenceListenerType( (Class<?>)face );
                if( face != null )
                {
                    return face;
                }
            }
        }
        return null;
    }

    /**
     * Get the persistence listener type for the given instance
     * @param listener the instance
     * @param <T> the expexted type
     * @return the persistence listener type
     */
    private static <T> @Nonnull Type getPersistenceListenerType( PersistenceListener<T> listener )
    {
        Type type = getPersistenceListenerType( listener.getClass() );
        if( type != null )
        {
            return type;
        }
        // Happens for lambdas and anonymous classes whose generic interface is erased, and for
        // subclasses as noted above.
        throw new IllegalArgumentException( "Type of listener was not detected: " + listener );
    }


    /**
     * Add a listener to this container.
     *
     * @param listener the listener
     * @param <T> the type of observed events
     */
    public <T> void addListener( @Nonnull PersistenceListener<T> listener )
    {
        Type type = getPersistenceListenerType( listener );
        // For example, PersistenceListener<Map<K,V>> is grouped under "java.util.Map".
        Type rawType = type instanceof ParameterizedType ? ( (ParameterizedType)type ).getRawType() : type;
        String typeName = rawType.getTypeName();
        // Locks around get and put so two concurrent first registrations for one type cannot
        // create separate descriptions and lose a listener.
        synchronized( listeners )
        {
            ListenerDescription desc = listeners.get( typeName );
            if( desc == null )
            {
                desc = new ListenerDescription();
                // Only the first registered listener's type is kept. Later listeners with other
                // parameterizations of the same raw type share it.
                desc.type = type;
                listeners.put( typeName, desc );
            }
            desc.add( listener );
        }
    }

    /**
     * Get all listeners for the event type.
     *
     * @param typeName the event type
     * @return a collection of all listeners or null
     */
    public @Nullable ListenerDescription get( String typeName )
    {
        return listeners.get( typeName );
    }
}
