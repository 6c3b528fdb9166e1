// Stand-in for the host program's com.inet.cache.shutdown.ShutdownFinalizer (outside code): work
// to do when the program ends.
package com.inet.cache.shutdown;

/**
 * A task run by the {@link ShutdownManager} when the JVM shuts down.
 */
public interface ShutdownFinalizer
{
    /**
     * Does the shutdown work.
     */
    void onShutdown();

    /**
     * @return the position among all finalizers; lower values run first
     */
    int order();
}
