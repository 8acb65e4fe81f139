/*
 * Runs a computation on an executor and delivers its result on a handler's thread. start() submits
 * doInBackground and then, unless the future was cancelled meanwhile, posts a runnable that calls
 * doInForeground, notifies and clears the completion listeners, and completes the future with
 * whether the result was non-null. The posted runnable, cancel() and the listener methods all
 * synchronize on the task instance, so listener changes and cancellation are serialized with
 * delivery.
 */
package com.brisalio.threading;

import android.os.Handler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public abstract class BackgroundTask<In,Out> implements ICancellableTask
{
    public static final Executor threadpool = ThreadUtil.threadpool;
    public static final Executor threadExecutor = ThreadUtil.threadExecutor;
    
    protected Executor executor;
    protected Handler handler;
    protected In param;
    
    protected final SettableFuture<Boolean> future = SettableFuture.create();
    
    protected final ArrayList<ICompletionListener> completionListeners = new ArrayList<ICompletionListener>(1);
    
    public BackgroundTask(Handler handler, Executor executor, In param) {
        this.handler = handler;
        this.executor = executor;
        this.param = param;
    }
    
    @Override
    public ListenableFuture<Boolean> start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Out temp = null;
                // An exception thrown by doInBackground is logged and the result stays null, so
                // the future later completes with false rather than failing.
                try {
                    temp = doInBackground(param);
                }
                catch (Exception e) {
                    TristanLogger.error(e);
                }
                // When the task is cancelled before the background work ends, nothing is posted,
                // so neither doInForeground nor the completion listeners run for that start.
                if (!future.isCancelled()) {
                    final Out result = temp;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (BackgroundTask.this) {
                                // Checked again because cancel() can run between the post and this
                                // runnable; the listeners are still notified in that case.
                                if (!future.isCancelled()) {
                                    doInForeground(result);
                                }

                                for (ICompletionListener listener : completionListeners) {
                                    listener.onTaskComplete(BackgroundTask.this);
                                }
                                completionListeners.clear();

                                // A future already cancelled by cancel() is not changed by set, so
                                // callers holding it still see cancellation.
                                future.set(result != null);
                            }
                        }
                    });
                }
            }
        });
        return future;
    }
    public abstract Out doInBackground(In param);
    public abstract void doInForeground(Out result);
    
    @Override
    public synchronized void cancel() {
        future.cancel(true);
    }

    @Override
    public synchronized void addCompletionListener(ICompletionListener listener) {
        completionListeners.add(listener);
    }

    @Override
    public synchronized void removeCompletionListener(ICompletionListener listener) {
        int index = completionListeners.indexOf(listener);
        if (index >= 0) {
            completionListeners.remove(index);
        }
    }
}
