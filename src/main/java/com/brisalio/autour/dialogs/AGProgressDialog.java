/*
 * Model for a dialog that tracks a long-running task. The dialog wraps a Progress, which holds
 * totals, pause and cancel state, optional handlers for pause and cancel, and weakly held
 * listeners that are told of each change.
 */
package com.brisalio.autour.dialogs;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

public class AGProgressDialog extends AGDialog {
    private Progress progress;

    public AGProgressDialog(Progress progress) {
        this(null, progress);
    }

    public AGProgressDialog(@Nullable String title, Progress progress) {
        this(title, null, progress);
    }

    public AGProgressDialog(@Nullable String title, @Nullable String message, Progress progress) {
        this(title, message, null, progress);
    }

    public AGProgressDialog(@Nullable String title, @Nullable String message, @Nullable Object transition, Progress progress) {
        super(title, message, transition);
        this.progress = progress;
        // The transparent background is decided once, from the progress given here; setProgress
        // does not re-evaluate it.
        setTransparentBackground(progress.isIndeterminate());
    }

    public Progress getProgress() {
        return progress;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    public static class Progress {
        public interface Listener {
            void progressChanged(Progress progress);

            void progressPaused(Progress progress);

            void progressCancelled(Progress progress);
        }

        public static Progress indeterminate() {
            return new Progress();
        }

        /**
         * A total of 0 gives the same indeterminate state as indeterminate().
         */
        public static Progress of(long total) {
            Progress newProgress = new Progress();
            newProgress.total = total;
            return newProgress;
        }

        /**
         * Keys are held weakly, so a listener that nothing else references can drop out without
         * removeListener. Membership follows equals and hashCode.
         */
        private final Set<Listener> listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());

        /** Use {@link #indeterminate()} or {@link #of(long)} to get an instance */
        private Progress() {
            super();
        }

        // State
        private long total;
        private long completed;
        private boolean paused;
        private boolean cancelled;

        // Progress Info
        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
            for (Listener l : listeners) {
                l.progressChanged(this);
            }
        }

        public long getCompleted() {
            return completed;
        }

        /**
         * Listeners are notified on every call, even if the value did not change.
         */
        public void setCompleted(long completed) {
            this.completed = completed;
            for (Listener l : listeners) {
                l.progressChanged(this);
            }
        }

        public double getFraction() {
            // A zero total returns 0 and avoids dividing by zero; for example, completed 25 of
            // total 100 gives 0.25.
            return total == 0 ? 0 : (double) completed / (double) total;
        }

        public boolean isIndeterminate() {
            // Setting a non-zero total later turns an indeterminate progress into a determinate
            // one.
            return total == 0;
        }

        // Pause

        private Runnable pauseHandler;

        public boolean canPause() {
            return this.pauseHandler != null;
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * Pausing happens at most once, since a repeat call returns early and nothing here clears
         * paused. The handler runs before listeners are told.
         */
        public void pause() {
            if (paused) {
                return;
            }
            paused = true;
            if (this.pauseHandler != null) {
                this.pauseHandler.run();
            }
            for (Listener l : listeners) {
                l.progressPaused(this);
            }
        }

        // Cancel

        private Runnable cancelHandler;

        public boolean canCancel() {
            return this.cancelHandler != null;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Cancelling happens at most once: a repeat call returns early, so the handler and the
         * listeners fire only once.
         */
        public void cancel() {
            if (cancelled) {
                return;
            }
            cancelled = true;
            if (this.cancelHandler != null) {
                this.cancelHandler.run();
            }
            for (Listener l : listeners) {
                l.progressCancelled(this);
            }
        }

        // Handlers

        public void setPauseHandler(Runnable pauseHandler) {
            this.pauseHandler = pauseHandler;
            // A handler set after the pause has already happened runs right away, so late
            // registration still sees the pause.
            if (paused) {
                this.pauseHandler.run();
            }
        }

        public void setCancelHandler(Runnable cancelHandler) {
            this.cancelHandler = cancelHandler;
            if (cancelled) {
                this.cancelHandler.run();
            }
        }

        public boolean addListener(Listener l) {
            return listeners.add(l);
        }

        public boolean removeListener(Listener l) {
            return listeners.remove(l);
        }
    }
}
