package com.brisalio.util;

import com.google.common.collect.Maps;

import java.lang.ref.WeakReference;
import java.util.EnumMap;

/**
 * Class for tracking access/control of a shared resource whose ownership should be managed by the most recent access request.
 *
 * Because many Views may need access to the same resources, they must coordinate as to which control handles a resource, such as
 * one instance of media controlling the Android media subsystem. This manager tracks the resource ownership so that a given View
 * asking for shared access can interrupt a previous requester.
 *
 * Ownership is tracked through an Access enum and the dependencies between its entries; a module requests access from the singleton
 * by specifying the Access type it needs, plus an optional Runnable object to interrupt the caller if the access
 * is taken over. The Runnable is stored with a WeakReference.
 */
public class ExclusiveManager {

    /**
     * Static list of resources that may be exclusively accessed.
     */
    public enum Access {
        /**
         * VIDEO depends on AUDIO, so taking VIDEO also takes AUDIO. Dependencies must not form a
         * cycle, or the recursion would never end.
         */
        AUDIO, VIDEO(AUDIO);

        private final Access[] dependencies;

        Access(Access... dependencies) {
            this.dependencies = dependencies;
        }
    }

    private final static ExclusiveManager instance = new ExclusiveManager();

    public static ExclusiveManager get() { return instance; }

    private final EnumMap<Access, WeakReference<Runnable>> accessToInterrupt = Maps.newEnumMap(Access.class);

    private ExclusiveManager() { }

    /**
     * Requests exclusive access to a resource and the resources it depends on.
     * Calling this method will interrupt the previous users of the resource and of its dependencies
     * (e.g. VIDEO requests will interrupt previous VIDEO and AUDIO requests).
     * @param access The Access type designating the resource being asked for.
     * @param interrupt A Runnable instance that may be run by a different caller interrupting these resources -- may be null.
     */
    public void beginExclusiveAccess(final Access access, final Runnable interrupt) {
        // store the interrupt as a weak reference and kill the previous controller, if any
        final WeakReference<Runnable> previous = accessToInterrupt.put(access, new WeakReference<Runnable>(interrupt));
        // The previous interrupt runs on the caller's thread before the dependencies are taken. A
        // holder that was already collected is skipped.
        if (previous != null) {
            final Runnable previousRunnable = previous.get();
            if (previousRunnable != null) {
                previousRunnable.run();
            }
        }

        for (final Access a : access.dependencies) {
            // Dependencies get the same interrupt, so one takeover of either resource reaches the
            // caller.
            beginExclusiveAccess(a, interrupt);
        }
    }

}
