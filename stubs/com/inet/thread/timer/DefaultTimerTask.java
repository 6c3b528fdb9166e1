// Stand-in for the host program's com.inet.thread.timer.DefaultTimerTask (outside code): a task
// for the DefaultTimer whose failures are logged instead of stopping the timer.
package com.inet.thread.timer;

import com.inet.logging.LogManager;

import java.util.concurrent.Future;

/**
 * A task that can be run by the {@link DefaultTimer}, once or repeatedly.
 */
public abstract class DefaultTimerTask implements Runnable
{
    private volatile Future<?> future;

    private volatile boolean cancelled;

    /**
     * The work of the task.
     *
     * @throws Throwable any failure; it is logged
     */
    public abstract void runImpl() throws Throwable;

    /**
     * Runs the task now, in the calling thread. Throwables of {@link #runImpl()} are logged, not thrown.
     */
    @Override
    public void run()
    {
        try
        {
            runImpl();
        }
        catch( Throwable th )
        {
            LogManager.getLogger( "Timer" ).error( th );
        }
    }

    /**
     * Stops all future runs of this task; a run in progress completes.
     *
     * @return true if the task was scheduled and not cancelled before
     */
    public boolean cancel()
    {
        boolean wasScheduled = future != null && !cancelled;
        cancelled = true;
        Future<?> f = future;
        if( f != null )
        {
            f.cancel( false );
        }
        return wasScheduled;
    }

    /**
     * Called by the timer after scheduling.
     *
     * @param future the scheduled runs
     */
    void setFuture( Future<?> future )
    {
        this.future = future;
        if( cancelled )
        {
            future.cancel( false );
        }
    }
}
