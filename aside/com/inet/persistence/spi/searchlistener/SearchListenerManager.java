package com.inet.persistence.spi.searchlistener;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.search.SearchTag;
import com.inet.search.index.SearchResultListener;
import com.inet.shared.utils.WeakValueMap;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Routes search listener registrations and change notifications between the containers of this vm
 * and the other vms reached through the persistence events.
 */
public class SearchListenerManager {

    /**
     * The listeners are placed in a weak value map. The listener that are used in the {@link SearchListenerContainer} should be also added to
     * the {@link #listenerIDs} so both references are set and can be GCed without problems when a {@link SearchListenerContainer} is still
     * there but no one is using it.
     */
    private final WeakValueMap<GUID, SearchResultListener<?>>                           listeners     = new WeakValueMap<>();

    /** The listener-id hash map */
    private final Map<SearchResultListener<?>, GUID>                                    listenerIDs   = Collections.synchronizedMap( new WeakHashMap<>() );

    /** The persistence this view is served for */
    @Nonnull
    private final Persistence                                                           persistence;

    /** The search containers this view is served for */
    private final ConcurrentHashMap<String, SearchListenerContainer<?>>                 containers    = new ConcurrentHashMap<>();

    /**
     * The cloud search listeners that has changes. Can be notified with less traffic when we send a bulk of these changes.
     */
    private Set<GUID>                                                                   cloudPossibleChangedListeners      = ConcurrentHashMap.newKeySet();

    /** Whether a task to send the listener-ids of the cloud with possible changes to the other vm's is already scheduled */
    private AtomicBoolean                                 cloudPossibleChangedListenersTimer = new AtomicBoolean();

    /**
     * The listeners are registered here, so each manager receives the notify and registration
     * events from the start.
     */
    public SearchListenerManager( @Nonnull Persistence persistence ) {
        super();
        this.persistence = persistence;
        persistence.registerListener( new NotfifyIndexChangeListener() );
        persistence.registerListener( new RegisterSearchListenerTokenListener() );
        persistence.registerListener( new RegisterSearchListenerMatcherListener() );
    }

    @Nonnull
    public <ID> SearchListenerContainer<ID> createContainer( @Nonnull String indexName, @Nonnull SearchTag searchTag ) {
        // The key is index name and tag joined by '|'; it must match indexTagID in incoming events
        // or they are ignored. A second call for the same pair replaces the earlier container.
        String indexTagID = indexName + '|' + searchTag.getTag();
        SearchListenerContainer<ID> container = new SearchListenerContainer<>( persistence, this, indexTagID, searchTag.getDataType() );
        containers.put( indexTagID, container );
        return container;
    }

    /**
     * Get (or create) a cloud listener-id
     *
     * @param listener the listener
     * @return the listener-id
     */
    @Nonnull
    GUID getListenerID( @Nonnull SearchResultListener<?> listener ) {
        // Both maps are updated together under the lock, so one listener always receives a single
        // id, reused for add and remove events.
        synchronized( this ) {
            GUID id = listenerIDs.get( listener );
            if( id == null ) {
                listenerIDs.put( listener, id = GUID.generateNew() );
                listeners.put( id, listener );
            }
            return id;
        }
    }

    /**
     * Collects ids and sends at most one event per 200 ms window. The flag is reset before the
     * copy is taken, so ids added later start a new task and are not lost.
     */
    void notifyChangedListeners( @Nonnull List<GUID> listenerIDs ) {
        cloudPossibleChangedListeners.addAll( listenerIDs );
        if( cloudPossibleChangedListenersTimer.compareAndSet( false, true ) ) {
            DefaultTimerTask task = new DefaultTimerTask() {
                @Override
                public void runImpl() throws Throwable {
                    cloudPossibleChangedListenersTimer.set( false );

                    HashSet<GUID> ids;
                    synchronized( cloudPossibleChangedListeners ) {
                        // use a copy to have less blocking here
                        ids = new HashSet<>( cloudPossibleChangedListeners );
                        // remove only the copied ids so that ids added in between are not lost
                        cloudPossibleChangedListeners.removeAll( ids );
                    }

                    if( !ids.isEmpty() ) {
                        persistence.sendEvent( new NotfifyIndexChangeEvent( ids ) );
                    }
                }
            };
            DefaultTimer.getInstance().schedule( task, 200 );
        }
    }

    /**
     * Notify that this index has changed in some location. We should check the data and notify the view listener.
     */
    class NotfifyIndexChangeListener implements PersistenceListener<NotfifyIndexChangeEvent> {

        @Override
        public void eventReceived( @Nonnull NotfifyIndexChangeEvent event ) {
            // Ids that are unknown here or already collected belong to other vms or to released
            // listeners and are skipped.
            for( GUID guid : event.getIds() ) {
                SearchResultListener<?> listener = listeners.get( guid );
                if( listener != null ) {
                    listener.markPossibleChanged();
                }
            }

            // All listeners of this manager are checked off the event thread; null values come
            // from collected weak entries.
            ForkJoinPool.commonPool().execute( () -> {
                // check the listeners of type cloud listeners
                for( SearchResultListener<?> listener : listeners.values() ) {
                    if( listener != null ) {
                        listener.check();
                    }
                }
            } );

        }

    }

    /**
     * Register a token listener to the list of cloud listeners.
     */
    class RegisterSearchListenerTokenListener implements PersistenceListener<RegisterSearchListenerTokenEvent> {

        @Override
        public void eventReceived( @Nonnull RegisterSearchListenerTokenEvent event ) {

            // Events for tags without a container in this vm are ignored.
            SearchListenerContainer<?> container = containers.get( event.indexTagID );
            if( container != null ) {
                container.handleCloudTokenChangedListener( event );
            }
        }

    }

    /**
     * Register a matcher listener to the list of cloud listeners.
     */
    class RegisterSearchListenerMatcherListener implements PersistenceListener<RegisterSearchListenerMatcherEvent> {

        @Override
        public void eventReceived( @Nonnull RegisterSearchListenerMatcherEvent event ) {

            SearchListenerContainer<?> container = containers.get( event.indexTagID );
            if( container != null ) {
                container.handleCloudMatcherChangedListener( event );
            }
        }

    }
}
