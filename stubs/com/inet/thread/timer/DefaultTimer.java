// Stand-in for the host program's com.inet.thread.timer.DefaultTimer (outside code): the shared
// timer, over a ScheduledThreadPoolExecutor with daemon threads.
package com.inet.thread.timer;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * The shared timer of the program. Delays and periods are in milliseconds. A few daemon threads run the tasks, so a
 * slow task does not hold up the others and the timer never keeps the JVM alive.
 */
public class DefaultTimer
{
    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final ScheduledThreadPoolExecutor executor;

    private DefaultTimer()
    {
        AtomicInteger count = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor( 4, runnable -> {
            Thread thread = new Thread( runnable, "DefaultTimer-" + count.incrementAndGet() );
            thread.setDaemon( true );
            return thread;
        } );
        executor.setRemoveOnCancelPolicy( true );
    }

    /**
     * @return the shared timer
     */
    @Nonnull
    public static DefaultTimer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Runs the task once after the delay.
     *
     * @param task the task
     * @param delay the delay in milliseconds
     */
    public void schedule( @Nonnull DefaultTimerTask task, long delay )
    {
        task.setFuture( executor.schedule( task, delay, TimeUnit.MILLISECONDS ) );
    }

    /**
     * Runs the task after the delay and then repeatedly, each run starting the period after the end of the previous
     * one.
     *
     * @param task the task
     * @param delay the first delay in milliseconds
     * @param period the pause between runs in milliseconds
     */
    public void schedule( @Nonnull DefaultTimerTask task, long delay, long period )
    {
        task.setFuture( executor.scheduleWithFixedDelay( task, delay, period, TimeUnit.MILLISECONDS ) );
    }

    /**
     * Runs the task after the delay and then at a fixed rate, one run every period.
     *
     * @param task the task
     * @param delay the first delay in milliseconds
     * @param period the time between the starts of runs in milliseconds
     */
    public void scheduleAtFixedRate( @Nonnull DefaultTimerTask task, long delay, long period )
    {
        task.setFuture( executor.scheduleAtFixedRate( task, delay, period, TimeUnit.MILLISECONDS ) );
    }
}
