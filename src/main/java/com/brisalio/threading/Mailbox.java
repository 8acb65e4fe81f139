package com.brisalio.threading;

import java.util.ArrayDeque;

import javax.annotation.Nullable;

/**
 * Thread-safe queue of mail for one receiver. Each push wakes the receiver's Notifier, so a
 * thread blocked on it can pop the mail.
 */
public class Mailbox<T> {

    /** Capacity that means no limit. */
    private static final int UNBOUNDED = -1;

    private final ArrayDeque<T> mail = new ArrayDeque<T>();
    private final int capacity;
    private final Notifier notifier;

    /**
     * A mailbox with a single slot, which is all that a one-response request needs.
     */
    public Mailbox(Notifier notifier) {
        this(1, notifier);
    }

    /**
     * @param capacity the most mail held before push refuses more, or -1 for no limit.
     */
    public Mailbox(int capacity, Notifier notifier) {
        // Any capacity other than -1 is a hard limit; 0 or another negative value refuses every
        // push.
        this.capacity = capacity;
        this.notifier = notifier;
    }

    /**
     * Returns false, and wakes nobody, when the mailbox is full.
     */
    public boolean push(T item) {
        synchronized (mail) {
            // E.g. with capacity 1, a second push before a pop returns false and the first mail is
            // kept.
            if (capacity != UNBOUNDED && mail.size() >= capacity) {
                return false;
            }
            // ArrayDeque rejects null, so pushing null throws, and a null from pop always means
            // empty.
            mail.add(item);
        }
        // Woken outside the lock, once per mail, so the receiver can pop straight away.
        notifier.wakeUp();
        return true;
    }

    /**
     * Returns the oldest mail, or null when there is none.
     */
    @Nullable
    public T pop() {
        synchronized (mail) {
            // ArrayDeque is not thread-safe, so pop takes the same lock as push.
            return mail.poll();
        }
    }
}
