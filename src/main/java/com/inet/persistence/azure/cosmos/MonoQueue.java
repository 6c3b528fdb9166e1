/*
 * Caps how many asynchronous Mono operations run at once. Each add subscribes right away and keeps
 * a subscriber; once maxSize are held, the oldest is waited on first. block waits on all held
 * operations in the order they were added. A failure is rethrown from whichever wait meets it,
 * unless that operation's error consumer handles it.
 */
package com.inet.persistence.azure.cosmos;

import com.inet.error.ErrorCode;

import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Mono;

/**
 * Queue that holds a limited set of running Mono operations
 */
class MonoQueue
{

    /**
     * Tracks one subscribed Mono. Its latch opens on the first value, error or completion, so
     * block returns as soon as any of these arrives.
     */
    private static final class QueuedSubscriber implements CoreSubscriber<Object>
    {
        private final CountDownLatch count = new CountDownLatch( 1 );

        private Throwable error;

        private Consumer<Throwable> errorConsumer;

        public QueuedSubscriber( Consumer<Throwable> errorConsumer )
        {
            this.errorConsumer = errorConsumer;
        }

        @Override
        public void onSubscribe( Subscription s )
        {
            // Asks for unbounded demand so the Mono emits without waiting for further requests.
            s.request( Long.MAX_VALUE );
        }

        @Override
        public void onNext( Object t )
        {
            count.countDown();
        }

        @Override
        public void onError( Throwable t )
        {
            // Keeps the first error and attaches later ones to it as suppressed.
            if( error == null )
            {
                error = t;
            }
            else
            {
                error.addSuppressed( t );
            }
            count.countDown();
        }

        @Override
        public void onComplete()
        {
            count.countDown();
        }

        void block()
        {
            try
            {
                count.await();
            }
            catch( InterruptedException ex )
            {
                ErrorCode.throwAny( ex );
            }
            Throwable th = error;
            if( th != null )
            {
                if( errorConsumer != null )
                {
                    try
                    {
                        // If the consumer returns normally the error is treated as handled; if it
                        // throws, that new exception is rethrown instead.
                        errorConsumer.accept( th );
                        return;
                    }
                    catch( Exception ex )
                    {
                        // error during error handling
                        th = ex;
                    }
                }
                th.addSuppressed( new Exception( "#block terminated with an error" ) );
                ErrorCode.throwAny( th );
            }
        }
    }

    private final ArrayDeque<QueuedSubscriber> queue;

    private final int maxSize;

    /**
     * Create new instance for a specific size
     *
     * @param maxSize the maximum size to use
     */
    MonoQueue( int maxSize )
    {
        this.maxSize = maxSize;
        queue = new ArrayDeque<>( maxSize );
    }

    void add( @Nonnull Mono<?> mono )
    {
        add( mono, null );
    }

    void add( @Nonnull Mono<?> mono, @Nullable Consumer<Throwable> errorConsumer )
    {
        // With maxSize 10, the 11th call waits for the oldest; if that one fails, the exception
        // propagates and the new Mono is never subscribed.
        if( queue.size() >= maxSize )
        {
            queue.pollFirst().block();
        }
        QueuedSubscriber subscriber = new QueuedSubscriber( errorConsumer );
        mono.subscribe( subscriber );
        queue.addLast( subscriber );
    }

    void block()
    {
        // Stops at the first rethrown error, leaving later subscribers in the queue.
        while( queue.size() > 0 )
        {
            queue.pollFirst().block();
        }
    }

}
