/*
 * Checks how an operation's wait ends: a notifier wake-up returns without completion, markComplete
 * stays in force for later waits, and cancel releases a waiter that is blocked.
 */
package com.brisalio.autour.loader;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OperationTest {
    /**
     * A fresh operation for each test, since JUnit creates a new instance per test method.
     */
    private final Operation op = new Operation() {
        @Override
        public void run() {
        }
    };

    @Test
    public void aWakeUpForMailIsNotCompletionButMarkCompleteIsAndStays() {
        op.getNotifier().wakeUp();
        assertFalse(op.waitAndCheckComplete());
        op.markComplete();
        assertTrue(op.waitAndCheckComplete());
        // Complete: returns at once, with no wake-up left to take.
        assertTrue(op.waitAndCheckComplete());
        assertFalse(op.isCancelled());
    }

    @Test
    public void cancelReleasesAWaitingOperation() throws Exception {
        final boolean[] result = new boolean[1];
        Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = op.waitAndCheckComplete();
            }
        });
        waiter.start();
        // Gives the waiter time to block in the wait before the cancel.
        Thread.sleep(100);
        assertTrue(waiter.isAlive());
        op.cancel();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // A wait ended by cancel reports true, as completion does.
        assertTrue(result[0]);
        assertTrue(op.isCancelled());
    }
}
