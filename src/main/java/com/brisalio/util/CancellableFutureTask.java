package com.brisalio.util;

import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * A Runnable listenable future around a Callable. Hand it to an executor to run it; cancel(true)
 * interrupts the running call. Listeners run once it completes, fails or is cancelled.
 */
public class CancellableFutureTask<V> extends FutureTask<V> implements ListenableFuture<V> {

    private final ExecutionList listeners = new ExecutionList();

    public CancellableFutureTask(Callable<V> callable) {
        super(callable);
    }

    /**
     * Already completed futures, not tasks of this class; nothing needs to run.
     */
    public static <V> ListenableFuture<V> immediate(V value) {
        return Futures.immediateFuture(value);
    }

    public static <V> ListenableFuture<V> immediateFailure(Throwable throwable) {
        return Futures.immediateFailedFuture(throwable);
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        // Before done, listeners wait in the list; after it, add runs them at once on their
        // executor.
        listeners.add(listener, executor);
    }

    @Override
    protected void done() {
        // done runs once the task ends by any path, cancel included, so each listener runs exactly
        // once.
        listeners.execute();
    }
}
