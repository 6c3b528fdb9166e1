package com.inet.persistence.spi.searchlistener;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.search.SearchTag;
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
 * Container for listeners of a SearchTag.
 * <p>
 * A listener is mapped by listener token or match expression. If a token value is modified the notifySearchResultListener method informs the related listeners.
 *
 * @param <ID> the type of the ID to use
 */
public class SearchListenerContainer<ID>
{
    private final Persistence persistence;

    private final SearchListenerManager manager;

    private final String indexTagID;

    private final SearchTag searchTag;

    /**
     * All four maps are created lazily under the lock. A null map means nothing was ever
     * registered of that kind.
     */
    private ConcurrentHashMap<Comparable<?>, List<SearchResultListener<ID>>> localListenTokens;

    private ConcurrentHashMap<ListenerTokenMatcher, List<SearchResultListener<ID>>> localListenMatcher;

    private ConcurrentHashMap<Comparable<?>, List<GUID>> cloudListenTokens;

    private ConcurrentHashMap<ListenerTokenMatcher, List<GUID>> cloudListenMatcher;

    /**
     * Create a new search listener container.
     *
     * @param persistence the Persistence instance to use
     * @param manager the listener manager instance to use
     * @param indexTagID the index id
     * @param searchTag the search tag
     */
    public SearchListenerContainer(@Nonnull Persistence persistence, @Nonnull SearchListenerManager manager, @Nonnull String indexTagID,
            @Nonnull SearchTag searchTag)
    {
        this.persistence = persistence;
        this.manager = manager;
        this.indexTagID = indexTagID;
        this.searchTag = searchTag;
    }

    /**
     * Notify all registered listener for the given changed token value.
     *
     * @param value the changed token value
     */
    public void notifySearchResultListener(@Nullable Comparable<?> value)
    {
        try
        {
            if(localListenTokens != null)
            {
                // A null value is looked up under TagIndex.NULL, matching how null tokens are
                // registered. Matchers, however, are never tried against null.
                Comparable<?> val = value == null ? TagIndex.NULL : value;
                List<SearchResultListener<ID>> listeners = localListenTokens.get(val);
                if(listeners != null)
                {
                    for(SearchResultListener<ID> listener : listeners)
                    {
                        listener.markPossibleChanged();
                    }
                }
            }
            if(value != null && localListenMatcher != null)
            {
                localListenMatcher.forEach((matcher, listeners) -> {
                    if(matcher.match(value))
                    {
                        for(SearchResultListener<ID> listener : listeners)
                        {
                            listener.markPossibleChanged();
                        }
                    }
                });
            }
            if(cloudListenTokens != null)
            {
                Comparable<?> val = value == null ? TagIndex.NULL : value;
                List<GUID> listeners = cloudListenTokens.get(val);
                if(listeners != null)
                {
                    // Remote listeners are not called directly. Their IDs are batched and
                    // broadcast by the manager.
                    manager.notifyChangedListeners(listeners);
                }
            }
            if(value != null && cloudListenMatcher != null)
            {
                cloudListenMatcher.forEach((matcher, listeners) -> {
                    if(matcher.match(value))
                    {
                        manager.notifyChangedListeners(listeners);
                    }
                });
            }
        }
        catch(Throwable th)
        {
            // Any failure, such as a matcher that cannot compare against this value's type, is
            // logged and swallowed, so the change that triggered it still completes.
            IndexSearchEngine.LOGGER.error("Invalid view matcher for " + indexTagID + ", index type: " + searchTag.getDataType() + ", value: " + value);
            IndexSearchEngine.LOGGER.error(th);
        }
    }

    /**
     * Add the given listener for the given token value on the local system.
     *
     * @param listenerToken the token of the changed value
     * @param listener the listener object to add
     * @param add true to add the listener or false to remove the listener
     */
    public void handleTokenChangedListener(@Nonnull Comparable<?> listenerToken, @Nonnull SearchResultListener<ID> listener, boolean add)
    {
        synchronized(this)
        {
            if(localListenTokens == null)
            {
                localListenTokens = new ConcurrentHashMap<>();
            }
            // A removal for an unknown token first creates an empty list, then drops it again
            // because it is empty.
            List<SearchResultListener<ID>> listeners = localListenTokens.get(listenerToken);
            if(listeners == null)
            {
                listeners = new CopyOnWriteArrayList<>();
                localListenTokens.put(listenerToken, listeners);
            }
            if(add)
            {
                listeners.add(listener);
            }
            else
            {
                listeners.remove(listener);
                if(listeners.size() == 0)
                {
                    localListenTokens.remove(listenerToken);
                }
            }
        }
        // The registration is broadcast outside the lock, so that other nodes can map this token
        // to the listener's global ID.
        GUID listenerID = manager.getListenerID(listener);
        persistence.sendEvent(new RegisterSearchListenerTokenEvent(indexTagID, listenerID, listenerToken, add));
    }

    /**
     * Add the given listener for the given token value on a remote system.
     *
     * @param event the remote event
     */
    void handleCloudTokenChangedListener(@Nonnull RegisterSearchListenerTokenEvent event)
    {
        // Converted before locking, so that map keys have the same type as the values passed to
        // notifySearchResultListener.
        Object token = TagIndex.convertToken(event.token, searchTag);
        synchronized(this)
        {
            if(cloudListenTokens == null)
            {
                cloudListenTokens = new ConcurrentHashMap<>();
            }
            List<GUID> listeners = cloudListenTokens.get(token);
            if(listeners == null)
            {
                listeners = new CopyOnWriteArrayList<>();
                cloudListenTokens.put((Comparable<?>)token, listeners);
            }
            if(event.add)
            {
                // Duplicate adds store the GUID twice. One remove then deletes only one copy.
                listeners.add(event.listenerID);
            }
            else
            {
                listeners.remove(event.listenerID);
                if(listeners.size() == 0)
                {
                    cloudListenTokens.remove(token);
                }
            }
        }
    }

    /**
     * Add the given listener for the given token matcher on the local system.
     *
     * @param matcher the token matcher object
     * @param listener the listener object to add
     * @param add true to add the listener or false to remove the listener
     */
    public void handleMatcherChangedListener(@Nonnull ListenerTokenMatcher matcher, @Nonnull SearchResultListener<ID> listener, boolean add)
    {

        synchronized(this)
        {
            if(localListenMatcher == null)
            {
                localListenMatcher = new ConcurrentHashMap<>();
            }
            List<SearchResultListener<ID>> listeners = localListenMatcher.get(matcher);
            if(listeners == null)
            {
                listeners = new CopyOnWriteArrayList<>();
                localListenMatcher.put(matcher, listeners);
            }
            if(add)
            {
                listeners.add(listener);
            }
            else
            {
                listeners.remove(listener);
                if(listeners.size() == 0)
                {
                    localListenMatcher.remove(matcher);
                }
            }
        }
        GUID listenerID = manager.getListenerID(listener);
        persistence.sendEvent(new RegisterSearchListenerMatcherEvent(indexTagID, listenerID, matcher.getToken(), matcher.getOperator(), add));
    }

    /**
     * Add the given listener for the given token matcher on a remote system.
     *
     * @param event the remote event
     */
    void handleCloudMatcherChangedListener(@Nonnull RegisterSearchListenerMatcherEvent event)
    {
        Object token = TagIndex.convertToken(event.token, searchTag);
        // A matcher is rebuilt from the token and operator. The remove branch relies on its equals
        // and hashCode.
        ListenerTokenMatcher matcher = new ListenerTokenMatcher(token, event.operator);
        synchronized(this)
        {
            if(cloudListenMatcher == null)
            {
                cloudListenMatcher = new ConcurrentHashMap<>();
            }
            List<GUID> listeners = cloudListenMatcher.get(matcher);
            if(listeners == null)
            {
                listeners = new CopyOnWriteArrayList<>();
                cloudListenMatcher.put(matcher, listeners);
            }
            if(event.add)
            {
                listeners.add(event.listenerID);
            }
            else
            {
                listeners.remove(event.listenerID);
                if(listeners.size() == 0)
                {
                    cloudListenMatcher.remove(matcher);
                }
            }
        }
    }

}
