package com.brisalio.threading;

import javax.annotation.Nullable;

/**
 * Thread-safe boolean. When built on a Notifier, each set wakes it, so another thread can block
 * until the value has been set.
 */
public class Flag {

    @Nullable
    private final Notifier notifier;
    /**
     * Read and written only under this object's lock.
     */
    private boolean value = false;

    public Flag() {
        this(null);
    }

    public Flag(@Nullable Notifier notifier) {
        this.notifier = notifier;
    }

    public void set(boolean value) {
        synchronized (this) {
            this.value = value;
        }
        // Woken outside the lock, and on every set even when the value is unchanged, so a woken
        // thread can read it at once.
        if (notifier != null) {
            notifier.wakeUp();
        }
    }

    public synchronized boolean get() {
        return value;
    }
}
