package com.brisalio.threading;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A task that is started once, can be cancelled, and tells its listeners when it completes.
 */
public interface ICancellableTask {

    /**
     * Listeners receive the task itself, so one listener can serve several tasks.
     */
    interface ICompletionListener {
        void onTaskComplete(ICancellableTask task);
    }

    ListenableFuture<?> start();

    void cancel();

    void addCompletionListener(ICompletionListener listener);

    void removeCompletionListener(ICompletionListener listener);
}
