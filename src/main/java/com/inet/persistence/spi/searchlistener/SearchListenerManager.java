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
 * Managager to maintain all SearchListener globaly.
 */
public class SearchListenerManager
{
    /**
     * Weak values and weak keys, so registering a listener does not keep it alive. A collected
     * listener silently disappears from both maps.
     */
    private final WeakValueMap<GUID, SearchResultListener<?>> listeners = new WeakValueMap<>();

    private final Map<SearchResultListener<?>, GUID> listenerIDs = Collections.synchronizedMap(new WeakHashMap<>());

    @Nonnull
    private final Persistence persistence;

    private final ConcurrentHashMap<String, SearchListenerContainer<?>> containers = new ConcurrentHashMap<>();

    private Set<GUID> cloudPossibleChangedListeners = ConcurrentHashMap.newKeySet();

    private AtomicBoolean cloudPossibleChangedListenersTimer = new AtomicBoolean();

    /**
     * Create a new SearchListener manager.
     *
     * @param persistence the Persistence instance to use
     */
    public SearchListenerManager(@Nonnull Persistence persistence)
    {
        this.persistence = persistence;
        persistence.registerListener(new NotfifyIndexChangeListener());
        persistence.registerListener(new RegisterSearchListenerTokenListener());
        persistence.registerListener(new RegisterSearchListenerMatcherListener());
    }

    /**
     * Create a new container for SearchListener of a index and the tag of a field.
     *
     * @param <ID> the ID type
     * @param indexName the name of the index
     * @param searchTag the SearchTag for this index field
     * @return the container to handle all localListenTokens and notifications
     */
    public @Nonnull <ID> SearchListenerContainer<ID> createContainer(@Nonnull String indexName, @Nonnull SearchTag searchTag)
    {
        // The index name and tag are joined with '|' to form the ID that events use to find the
        // matching container on other nodes.
        String indexTagID = indexName + '|' + searchTag.getTag();
        SearchListenerContainer<ID> container = new SearchListenerContainer<>(persistence, this, indexTagID, searchTag);
        // Replaces any earlier container for the same index and tag. Later remote events go only
        // to the newest one.
        containers.put(indexTagID, container);
        return container;
    }

    /**
     * Get the (globaly) unique ID of the listener.
     *
     * @param listener the index result listener
     * @return the ID to identify the same listener on different systems
     */
    @Nonnull
    GUID getListenerID(@Nonnull SearchResultListener<?> listener)
    {
        // Locked so that the two maps are updated together and one listener never gets two IDs.
        synchronized(this)
        {
            GUID id = listenerIDs.get(listener);
            if(id == null)
            {
                id = GUID.generateNew();
                listenerIDs.put(listener, id);
                listeners.put(id, listener);
            }
            return id;
        }
    }

    /**
     * Notify the listeners with the given (globaly) unique IDs that their results may have changed.
     * <p>
     * Changes are hold for a short time and summarized to reduce the count of persistence events.
     * 
     * @param listenerIDs the listeners
     */
    void notifyChangedListeners(@Nonnull List<GUID> listenerIDs)
    {
        cloudPossibleChangedListeners.addAll(listenerIDs);
        // Only the first caller in a window schedules the flush. Later IDs join the pending set.
        if(cloudPossibleChangedListenersTimer.compareAndSet(false, true))
        {
            DefaultTimerTask task = new DefaultTimerTask()
            {
                @Override
                public void runImpl() throws Throwable
                {
                    // The flag is cleared before draining, so IDs added during the drain start a
                    // new timer and are not lost.
                    cloudPossibleChangedListenersTimer.set(false);
                    Set<GUID> ids;
                    synchronized(cloudPossibleChangedListeners)
                    {
                        ids = new HashSet<>(cloudPossibleChangedListeners);
                        // only the copied ids, so ids added meanwhile are sent with the next event
                        cloudPossibleChangedListeners.removeAll(ids);
                    }
                    if(!ids.isEmpty())
                    {
                        persistence.sendEvent(new NotfifyIndexChangeEvent(ids));
                    }
                }
            };
            // A delay of 200 ms batches changes into one event per window.
            DefaultTimer.getInstance().schedule(task, 200);
        }
    }

    /**
     * Listener implementation to handle {@link NotfifyIndexChangeEvent}.
     */
    class NotfifyIndexChangeListener implements PersistenceListener<NotfifyIndexChangeEvent>
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void eventReceived(@Nonnull NotfifyIndexChangeEvent event)
        {
            for(GUID guid : event.getIds())
            {
                SearchResultListener<?> listener = listeners.get(guid);
                if(listener != null)
                {
                    listener.markPossibleChanged();
                }
            }
            // let all local listeners check for changes asynchronously
            ForkJoinPool.commonPool().execute(() -> {
                // Every live local listener is checked, not just the ones named. Entries may be
                // null because their values are weak.
                for(SearchResultListener<?> listener : listeners.values())
                {
                    if(listener != null)
                    {
                        listener.check();
                    }
                }
            });
        }
    }

    /**
     * Listener implementation to handle {@link RegisterSearchListenerTokenEvent}.
     */
    class RegisterSearchListenerTokenListener implements PersistenceListener<RegisterSearchListenerTokenEvent>
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void eventReceived(@Nonnull RegisterSearchListenerTokenEvent event)
        {
            // An event for an index and tag that has no container on this node is dropped.
            SearchListenerContainer<?> container = containers.get(event.indexTagID);
            if(container != null)
            {
                container.handleCloudTokenChangedListener(event);
            }
        }
    }

    /**
     * Listener implementation to handle {@link RegisterSearchListenerMatcherEvent}.
     */
    class RegisterSearchListenerMatcherListener implements PersistenceListener<RegisterSearchListenerMatcherEvent>
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void eventReceived(@Nonnull RegisterSearchListenerMatcherEvent event)
        {
            SearchListenerContainer<?> container = containers.get(event.indexTagID);
            if(container != null)
            {
                container.handleCloudMatcherChangedListener(event);
            }
        }
    }

}
