package com.brisalio.util;

/**
 * Coalesces repeated schedule() calls into one pending run(). A schedule() that comes while run()
 * is already under way schedules one more run, so no change is missed.
 */
public abstract class ScheduleOnceTask implements Runnable {

    /**
     * Guarded by this. It is true from schedule() until the posted task starts.
     */
    private boolean scheduled = false;

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            synchronized (ScheduleOnceTask.this) {
                // Cleared before run(), not after, so a schedule() made during run() posts another
                // run instead of being dropped.
                scheduled = false;
            }
            ScheduleOnceTask.this.run();
        }
    };

    public void schedule() {
        synchronized (this) {
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        scheduleTask(task);
    }

    /** Arranges for the runnable to run later, e.g. by posting it to a Handler. */
    protected abstract void scheduleTask(Runnable runnable);

    @Override
    public abstract void run();
}
