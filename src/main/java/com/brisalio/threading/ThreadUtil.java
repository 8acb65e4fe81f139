package com.brisalio.threading;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

/**
 * Shared executors, and delivery of a future's outcome to a listener.
 */
public abstract class ThreadUtil {

    public interface IFutureListener<T> {
        void onFutureComplete(@Nullable T result);
        void onFutureError(Exception e);
    }

    /** Shared pool of background threads, sized to the machine but at least two. */
    public static final Executor threadpool =
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));

    /** Runs each task on a thread of its own, for work that blocks for long. */
    public static final Executor threadExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            // Each task gets a new, unpooled thread; the name tells them apart in thread dumps.
            new Thread(runnable, "ThreadUtil task").start();
        }
    };

    private static final Executor uiThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            // Always posted, even from the main thread, so the caller's stack unwinds first.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    };

    public static Executor getUiThreadExecutor() {
        return uiThreadExecutor;
    }

    /**
     * Calls the listener on the executor once the future is done: with its value, or with the
     * failure (a cancelled future reports a CancellationException).
     */
    public static <T> void addFutureListener(ListenableFuture<T> future, final IFutureListener<T> listener, Executor executor) {
        // The listener runs on the given executor; pass getUiThreadExecutor when it touches views.
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(@Nullable T result) {
                listener.onFutureComplete(result);
            }

            @Override
            public void onFailure(Throwable t) {
                // Throwables that are not Exceptions, such as an OutOfMemoryError, are wrapped so
                // the listener still gets an Exception.
                listener.onFutureError(t instanceof Exception ? (Exception) t : new ExecutionException(t));
            }
        }, executor);
    }
}
