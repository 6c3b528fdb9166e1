package com.inet.persistence.spi.searchlistener;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.search.SearchDataType;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.ListenerTokenMatcher;
import com.inet.search.index.SearchResultListener;
import com.inet.search.index.TagIndex;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds, for one index tag, the listeners of this vm and the listener ids of other vms, each keyed
 * by an exact token or by a matcher. The four maps are created lazily under the instance lock and
 * stay null until the first registration of their kind.
 */
public class SearchListenerContainer<ID> {
    /** The persistence used to inform other vm's about the pending changes. */
    private final Persistence                                                        persistence;

    /** The search listener manager. */
    private final SearchListenerManager                                              manager;

    /** The id for the index that use this container. */
    private final String                                                             indexTagID;

    /** The search data type. */
    private final SearchDataType                                                     dataType;

    /** Search results listener within this vm */
    private ConcurrentHashMap<Comparable<?>, List<SearchResultListener<ID>>>         localListenTokens;

    /** Search results listener within this vm */
    private ConcurrentHashMap<ListenerTokenMatcher, List<SearchResultListener<ID>>>  localListenMatcher;

    /** Search results listener in other vm's */
    private ConcurrentHashMap<Comparable<?>, List<GUID>>                             cloudListenTokens;

    /** Search results listener in other vm's */
    private ConcurrentHashMap<ListenerTokenMatcher, List<GUID>>                      cloudListenMatcher;

    /**
     * Create a new instance
     *
     * @param persistence the persistence used to inform other vm's about the pending changes
     * @param manager the search listener manager
     * @param indexTagID the id for the index that use this container
     * @param dataType the search data type
     */
    public SearchListenerContainer( @Nonnull Persistence persistence, @Nonnull SearchListenerManager manager, @Nonnull String indexTagID,
                                    @Nonnull SearchDataType dataType ) {
        super();
        this.persistence = persistence;
        this.manager = manager;
        this.indexTagID = indexTagID;
        this.dataType = dataType;
    }

    /**
     * Notify local and registered cross vm listeners about the value that was changed.
     *
     * @param value the changed value
     */
    public void notifySearchResultListener( @Nullable Comparable<?> value ) {
        try {
            if( localListenTokens != null ) {
                // A null value is looked up as TagIndex.NULL, so listeners registered for the null
                // token also fire when a value is cleared.
                Comparable<?> val = value == null ? TagIndex.NULL : value;
                List<SearchResultListener<ID>> listeners = localListenTokens.get( val );
                if( listeners != null ) {
                    for( SearchResultListener<ID> listener : listeners ) {
                        listener.markPossibleChanged();
                    }
                }
            }
            // Matchers are only applied to non-null values; a null value reaches only exact-token
            // listeners.
            if( value != null && localListenMatcher != null ) {
                localListenMatcher.forEach( ( matcher, matcherListeners ) -> {
                    if( matcher.match( value ) ) {
                        for( SearchResultListener<ID> matcherListener : matcherListeners ) {
                            matcherListener.markPossibleChanged();
                        }
                    }
                } );
            }
            // Listeners in other vms are not marked here but handed to the manager, which batches
            // their ids into one event.
            if( cloudListenTokens != null ) {
                Comparable<?> val = value == null ? TagIndex.NULL : value;
                List<GUID> listeners = cloudListenTokens.get( val );
                if( listeners != null ) {
                    manager.notifyChangedListeners( listeners );
                }
            }
            if( value != null && cloudListenMatcher != null ) {
                cloudListenMatcher.forEach( ( matcher, matcherListeners ) -> {
                    if( matcher.match( value ) ) {
                        manager.notifyChangedListeners( matcherListeners );
                    }
                } );
            }
        } catch( Throwable th ) {
            IndexSearchEngine.LOGGER.error( "Invalid view matcher for " + indexTagID + ", index type: " + dataType + ", value: " + value );
            IndexSearchEngine.LOGGER.error( th );
        }
    }

    /**
     * Register/remove a listener for the cloud for a token.
     *
     * @param token the token to listen for.
     * @param listener the listener
     * @param add true if to add, false if to remove
     */
    public void handleTokenChangedListener( @Nonnull Comparable<?> token, @Nonnull SearchResultListener<ID> listener, boolean add ) {
        // add the local listeners
        synchronized( this ) {
            // Maps and lists are created under the lock, so two concurrent registrations for the
            // same token cannot each install their own list and lose one listener.
            if( localListenTokens == null ) {
                localListenTokens = new ConcurrentHashMap<>();
            }
            List<SearchResultListener<ID>> listeners = localListenTokens.get( token );
            if( listeners == null ) {
                listeners = new CopyOnWriteArrayList<>();
                localListenTokens.put( token, listeners );
            }
            if( add ) {
                listeners.add( listener );
            } else {
                listeners.remove( listener );
                // An empty list is dropped so that notify lookups stay cheap; removing an unknown
                // listener therefore leaves no entry behind.
                if( listeners.size() == 0 ) {
                    localListenTokens.remove( token );
                }
            }
        }

        // we only send token events to the cloud when we change the token
        GUID listenerID = manager.getListenerID( listener );
        persistence.sendEvent( new RegisterSearchListenerTokenEvent( indexTagID, listenerID, token, add ) );
    }

    /**
     * Applies a registration sent by another vm. The token is converted back to the type of this
     * index's data type, so lookups by a changed value use equal keys.
     */
    void handleCloudTokenChangedListener( @Nonnull RegisterSearchListenerTokenEvent event ) {
        Object token = TagIndex.convertToken( event.token, dataType );

        synchronized( this ) {
            // add the listeners that are not within this vm
            if( cloudListenTokens == null ) {
                cloudListenTokens = new ConcurrentHashMap<>();
            }
            List<GUID> listeners = cloudListenTokens.get( token );
            if( listeners == null ) {
                listeners = new CopyOnWriteArrayList<>();
                // The cast is required because convertToken returns Object while the map key is
                // Comparable.
                cloudListenTokens.put( (Comparable<?>)token, listeners );
            }
            if( event.add ) {
                listeners.add( event.listenerID );
            } else {
                listeners.remove( event.listenerID );
                if( listeners.size() == 0 ) {
                    cloudListenTokens.remove( token );
                }
            }
        }
    }

    /**
     * Matcher counterpart of handleTokenChangedListener; ListenerTokenMatcher is the map key, so
     * equal matchers share one listener list.
     */
    public void handleMatcherChangedListener( @Nonnull ListenerTokenMatcher matcher, @Nonnull SearchResultListener<ID> listener, boolean add ) {
        // add the local listeners
        synchronized( this ) {
            if( localListenMatcher == null ) {
                localListenMatcher = new ConcurrentHashMap<>();
            }
            List<SearchResultListener<ID>> listeners = localListenMatcher.get( matcher );
            if( listeners == null ) {
                listeners = new CopyOnWriteArrayList<>();
                localListenMatcher.put( matcher, listeners );
            }
            if( add ) {
                listeners.add( listener );
            } else {
                listeners.remove( listener );
                if( listeners.size() == 0 ) {
                    localListenMatcher.remove( matcher );
                }
            }
        }

        // we only send token events to the cloud when we change the token
        GUID listenerID = manager.getListenerID( listener );
        // Only the token and operator are sent; the receiving vm rebuilds an equal matcher from
        // them.
        persistence.sendEvent( new RegisterSearchListenerMatcherEvent( indexTagID, listenerID, matcher.getToken(), matcher.getOperator(), add ) );
    }

    void handleCloudMatcherChangedListener( @Nonnull RegisterSearchListenerMatcherEvent event ) {
        Object token = TagIndex.convertToken( event.token, dataType );
        // The rebuilt matcher must equal the one the sender used, otherwise a later remove event
        // would not find the entry.
        ListenerTokenMatcher matcher = new ListenerTokenMatcher( token, event.operator );

        synchronized( this ) {
            if( cloudListenMatcher == null ) {
                cloudListenMatcher = new ConcurrentHashMap<>();
            }
            List<GUID> listeners = cloudListenMatcher.get( matcher );
            if( listeners == null ) {
                listeners = new CopyOnWriteArrayList<>();
                cloudListenMatcher.put( matcher, listeners );
            }
            if( event.add ) {
                listeners.add( event.listenerID );
            } else {
                listeners.remove( event.listenerID );
                if( listeners.size() == 0 ) {
                    cloudListenMatcher.remove( matcher );
                }
            }
        }
    }

}
