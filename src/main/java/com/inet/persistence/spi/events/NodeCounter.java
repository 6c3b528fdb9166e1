package com.inet.persistence.spi.events;

import com.inet.annotations.JsonData;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.lib.util.NetworkFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Counts cluster nodes by heartbeat. Every node announces itself every 60 seconds, and entries
 * that are not refreshed expire from the map.
 */
public class NodeCounter implements PersistenceListener<NodeCounter.NodeStateEvent>
{
    /**
     * Holds one entry per node host name, keyed and valued by the name. Entries time out after 300
     * units unless a heartbeat re-puts them, and each timeout triggers a license revalidation.
     */
    private MemoryStoreMap<String, String> map = new MemoryStoreMap<>( 300, true );

    private String localHost;

    private final Persistence persistence;

    private DefaultTimerTask timer;

    private final List<PersistenceListener<Boolean>> listeners;

    /**
     * Initializes a new instance of the NodeCounter class.
     *
     * @param persistence The persistence instance to use for event handling.
     */
    public NodeCounter( @Nonnull Persistence persistence )
    {
        map.addTimeoutListener( ( key, value ) -> {
            revalidateLicense();
        } );

        timer = new DefaultTimerTask()
        {
            @Override
            public void runImpl() throws Throwable
            {
                NodeStateEvent event = new NodeStateEvent();
                // The local host name is stored so that later shutdown events carrying this node's
                // own name are ignored.
                localHost = event.node = NetworkFunctions.getLocalHostName();
                map.put( localHost, localHost );
                persistence.sendEvent( event );
            }
        };

        listeners = new CopyOnWriteArrayList<>();
        this.persistence = persistence;
        // Runs immediately and then every 60 seconds. This keeps the local entry alive in every
        // node's map, as long as the map timeout is longer than this period.
        DefaultTimer.getInstance().schedule( timer, 0, 60_000 );
    }

    /**
     * Called when the application is shutting down. Cancels the timer and sends a shutdown event.
     */
    public void onShutdown()
    {
        try
        {
            // The timer is cancelled before the shutdown event goes out, so no heartbeat can
            // re-announce this node afterwards.
            timer.cancel();
            NodeStateEvent event = new NodeStateEvent();
            event.node = NetworkFunctions.getLocalHostName();
            event.shutdown = true;
            persistence.sendEvent( event );
        }
        catch( Exception ex )
        {
            PersistenceLogger.LOGGER.error( ex );
        }
    }

    /**
     * Returns the number of active nodes in the cluster.
     *
     * @return The number of active nodes.
     */
    public int getNodeCount()
    {
        // The count includes this node once its first heartbeat has run. Before that it can be 0.
        return map.size();
    }

    /**
     * Processes a node state event.
     *
     * @param event the node state event to process, not null
     */
    @Override
    public void eventReceived( @Nonnull NodeStateEvent event )
    {
        if( event.shutdown )
        {
            // Our own shutdown event echoed back is ignored, so the local entry stays until it
            // expires.
            if( !Objects.equals( localHost, event.node ) )
            {
                map.remove( event.node );
                revalidateLicense();
                for( PersistenceListener<Boolean> listener : listeners )
                {
                    listener.eventReceived( false );
                }
            }
        }
        else
        {
            // A put returning null means the node was unknown. Repeated heartbeats from a known
            // node only refresh its timeout.
            String oldValue = map.put( event.node, event.node );
            if( oldValue == null )
            {
                // new node, announce this node immediately
                timer.run();
                for( PersistenceListener<Boolean> listener : listeners )
                {
                    listener.eventReceived( true );
                }
            }
        }
    }

    /**
     * Asynchronously checks and resets the current license if it is invalid.
     */
    private static void revalidateLicense()
    {
        // Runs off the calling thread, because the timeout listener and event handlers should not
        // block on license parsing.
        ForkJoinPool.commonPool().execute( () -> {
            LicenseInfo license = ConfigKeyParser.getCurrent();
            if( !license.isValid() )
            {
                // force a reload of the license
                ConfigKeyParser.reset();
            }
        } );
    }

    /**
     * Adds a persistence listener.
     *
     * @param listener The listener to add.
     */
    public void addListener( @Nonnull PersistenceListener<Boolean> listener )
    {
        listeners.add( listener );
    }

    /**
     * Event data for node state changes.
     */
    @JsonData
    static class NodeStateEvent
    {
        private String node;

        private boolean shutdown;
    }
}
