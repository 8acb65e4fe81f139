package com.brisalio.autour.loader;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.threading.Notifier;

/**
 * Base of the loader's steps, run one at a time by the loader's OperationQueue. An operation
 * waits on its own Notifier: mailboxes and tokens wake it, and so do markComplete and cancel.
 */
public abstract class Operation implements Runnable {
    private final Notifier notifier = new Notifier();
    /**
     * These are volatile because other threads set them while the operation's own thread reads
     * them.
     */
    private volatile boolean complete;
    private volatile boolean cancelled;

    public Notifier getNotifier() {
        return notifier;
    }

    /**
     * Returns at once when the operation is complete or cancelled. Otherwise blocks until the
     * notifier is woken once, then tells whether it is now complete or cancelled; false means it
     * was woken for something else, such as mail.
     */
    public boolean waitAndCheckComplete() {
        // The flags are checked first, so a completion or cancel that came before the call returns
        // without blocking.
        if (complete || cancelled) {
            return true;
        }
        notifier.block();
        return complete || cancelled;
    }

    public void markComplete() {
        // The flag is set before the wake-up, so the woken thread reads true.
        complete = true;
        notifier.wakeUp();
    }

    public void cancel() {
        cancelled = true;
        notifier.wakeUp();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Posts to the main thread and returns at once.
     */
    public void runOnUi(Runnable runnable) {
        // The runnable runs later on the main thread. Waiting for it from the main thread would
        // block it forever.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
