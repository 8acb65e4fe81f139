package com.brisalio.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

/**
 * Manages threading
 */
public abstract class Threading {

    /**
     * Entries are matched by identity of their referent, one single-thread executor per live scope
     * object.
     */
    private static final Set<ExecutorScope<?>> executorScopes = Sets.newHashSet();

    /**
     * Submit a task to run on a background thread for this object.
     * <p/>
     * Successive calls to submitFor with the same object will run the tasks
     * serially on the same thread.
     * <p/>
     * Call {@link #destroyFor(Object)} with the same object to stop
     * the background thread for that object.
     */
    public static <S> Future<?> submitFor(S scope, Task<S> task) {
        ExecutorScope<S> executorScope = getExecutorScope(scope);
        // Tasks for one scope share a single-thread executor, so they run in submission order.
        return executorScope.getExecutor().submit(toRunnable(task, executorScope));
    }

    /**
     * Submit a task to run on the specified {@code executorService},
     * with a reference to the provided {@code scope}.
     */
    public static <S> Future<?> submitFor(S scope, ExecutorService executorService, Task<S> task) {
        // Only a weak reference to scope is held, so a task queued after scope is collected does
        // nothing.
        return executorService.submit(toRunnable(task, new WeakReference<S>(scope)));
    }

    /**
     * Stop the background thread and prevent future {@link Task}s for this object.
     */
    public static synchronized boolean destroyFor(Object scope) {
        Iterator<ExecutorScope<?>> iterator = executorScopes.iterator();
        while (iterator.hasNext()) {
            ExecutorScope<?> executorScope = iterator.next();
            // Only the first scope with this identity is removed; getExecutorScope never adds a
            // second one for the same object.
            if (scope == executorScope.get()) {
                // shutdownNow interrupts the running task and drops queued ones.
                executorScope.getExecutor().shutdownNow();
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Wrap a {@link Task} into a {@link Runnable}.
     */
    public static <S> Runnable toRunnable(Task<S> task, S scope) {
        return toRunnable(task, new WeakReference<S>(scope));
    }

    /**
     * Spin up a background Looper thread to use with {@link Handler}s.
     * <p/>
     * Returns a {@link Handler} that can be used to {@linkplain Handler#post(Runnable) submit} tasks to the background thread.
     */
    public static Handler startHandlerThread() {
        final BlockingSupplier<Handler> supplier = new BlockingSupplier<Handler>();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // The Handler is handed over before looping; if put returns false the loop is not
                // entered and the thread ends.
                if (supplier.put(new Handler(Looper.myLooper()))) {
                    Looper.loop();
                }
            }
        }.start();

        // Blocks until the new thread has created its Handler.
        return supplier.get();
    }

    /**
     * Same as {@link #startHandlerThread}, but defers initialization
     * until the returned {@link Supplier} is first called.
     */
    public static Supplier<Handler> lazyStartHandlerThread() {
        // memoize makes at most one background thread, started on the first get().
        return Suppliers.memoize(new Supplier<Handler>() {
            @Override
            public Handler get() {
                return startHandlerThread();
            }
        });
    }

    /**
     * Wrap a {@link Task} with a {@link Runnable}
     * that passes in {@code scope} when executed,
     * as long as {@code scope} still references something.
     */
    private static <S> Runnable toRunnable(final Task<S> task, final WeakReference<S> weakScope) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // The referent is read once and held in a local so it stays reachable for the
                    // whole task.
                    S scope = weakScope.get();
                    if (scope == null) {
                        return;
                    }
                    task.run(scope);
                } catch (Throwable throwable) {
                    TristanLogger.error(throwable);
                }
            }
        };
    }

    /**
     * Find the {@link ExecutorScope} for the given {@code scope},
     * or create a new one if one could not be found.
     */
    @SuppressWarnings("unchecked")
    private static synchronized <S> ExecutorScope<S> getExecutorScope(S scope) {

        Iterator<ExecutorScope<?>> iterator = executorScopes.iterator();
        while (iterator.hasNext()) {
            ExecutorScope<?> executorScope = iterator.next();
            Object referent = executorScope.get();
            if (referent == null) {
                executorScope.getExecutor().shutdownNow();
                iterator.remove();
            } else if (scope == referent) {
                return (ExecutorScope<S>) executorScope;
            }
        }

        ExecutorScope<S> executorScope = new ExecutorScope<S>(scope);
        executorScopes.add(executorScope);
        return executorScope;
    }

    /**
     * Allows for submitting a job that can be done in the same thread,
     * or on an alternative background thread.
     */
    public interface Task<S> {
        void run(S scope);
    }

    /**
     * Wraps the handling of {@link #onSuccess(Object)} and {@link #onFailure(Throwable)},
     * simplifying completion handling.
     */
    public static abstract class FailableFutureCallback<V> implements FutureCallback<V> {

        @Override
        public void onSuccess(@Nullable V result) {
            onCompletion(result);
        }

        @Override
        public void onFailure(Throwable throwable) {
            TristanLogger.warn(throwable);
            // A failure and a null success are indistinguishable to onCompletion.
            onCompletion(null);
        }

        /**
         * Called with the result or null to indicate failure.
         */
        protected abstract void onCompletion(@Nullable V result);
    }

    /**
     * Wraps the handling of {@link #onSuccess(Object)} and {@link #onFailure(Throwable)},
     * simplifying completion handling.
     */
    public static abstract class FutureSuccessCallback implements FutureCallback<Boolean> {

        @Override
        public void onSuccess(@Nullable Boolean result) {
            // A null result counts as failure.
            onCompletion(Boolean.TRUE.equals(result));
        }

        @Override
        public void onFailure(Throwable throwable) {
            TristanLogger.error(throwable);
            onCompletion(false);
        }

        /**
         * Called with true or false to indicate success or failure.
         */
        protected abstract void onCompletion(boolean success);
    }

    /**
     * Wraps the handling of #onFailure(Throwable),
     * simplifying failure handling.
     */
    public static abstract class FutureCallbackAdapter<R> implements FutureCallback<R> {

        @Override
        public abstract void onSuccess(@Nullable R result);

        @Override
        public void onFailure(Throwable throwable) {
            TristanLogger.error(throwable);
        }
    }

    /**
     * Encapsulates tasks for a Scope on a dedicated {@link ExecutorService}.
     * Clearing the reference shuts down the executor.
     */
    private static class ExecutorScope<S> extends WeakReference<S> {

        /**
         * One dedicated thread per scope; it is shut down by clear(), destroyFor, or once its
         * scope has been collected.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        public ExecutorScope(S referent) {
            super(referent);
        }

        private ExecutorService getExecutor() {
            return executor;
        }

        @Override
        public void clear() {
            getExecutor().shutdownNow();
            super.clear();
        }
    }
}
