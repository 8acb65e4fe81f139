/*
 * Exercises the hand-over between threads: a Mailbox wakes its Notifier on each push, block
 * returns once for each wake it counted, and a MailboxTask running on a handler thread completes
 * its future from the mail it receives. The first test drives a task from start to completion; the
 * second works on a mailbox and a flag sharing one notifier directly.
 */
package com.brisalio.threading;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailboxTaskTest {

    @Test
    public void mailPushedFromAnotherThreadWakesTheTaskAndCompletesIt() throws Exception {
        HandlerThread handlerThread = new HandlerThread("test");
        handlerThread.start();
        // An array cell lets the anonymous task hand out the mailbox it creates in setupEvent,
        // because a local variable captured by the inner class must be final.
        final Mailbox<?>[] box = new Mailbox<?>[1];
        MailboxTask<String, String> task = new MailboxTask<String, String>(new Handler(handlerThread.getLooper())) {
            @Override
            protected Mailbox<String> setupEvent(Notifier notifier) {
                Mailbox<String> mailbox = new Mailbox<String>(notifier);
                box[0] = mailbox;
                return mailbox;
            }

            @Override
            protected boolean onMailReceived(String mail) {
                future.set(mail);
                return true;
            }
        };
        final CountDownLatch completed = new CountDownLatch(1);
        task.addCompletionListener(new ICancellableTask.ICompletionListener() {
            @Override
            public void onTaskComplete(ICancellableTask t) {
                completed.countDown();
            }
        });
        // The mailbox is read from box[0] right after start, so the test relies on setupEvent
        // having run by the time start returns.
        ListenableFuture<String> future = task.start();

        @SuppressWarnings("unchecked")
        final Mailbox<String> mailbox = (Mailbox<String>) box[0];
        // The push comes from a separate thread, which checks that the notifier wakes the task on
        // its handler thread without the push being made there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mailbox.push("response");
            }
        }).start();

        // Both waits are bounded at 5 s, so a missed wake fails the test instead of hanging it.
        assertEquals("response", future.get(5, TimeUnit.SECONDS));
        assertTrue(completed.await(5, TimeUnit.SECONDS));
        // Quitting stops the handler thread's looper so that it does not outlive the test.
        handlerThread.quit();
    }

    @Test
    public void capacityAndWakeUps() {
        Notifier notifier = new Notifier();
        // A Mailbox built with only a notifier holds one item: the second push is refused with
        // false and "b" is dropped.
        Mailbox<String> single = new Mailbox<String>(notifier);
        assertNull(single.pop());
        assertTrue(single.push("a"));
        assertFalse("one-slot mailbox is full", single.push("b"));
        // The push before block() is counted, so block() returns at once.
        notifier.block();
        assertEquals("a", single.pop());
        assertNull(single.pop());

        // A capacity of -1 makes the mailbox unbounded, so all 100 pushes succeed.
        Mailbox<Integer> unbounded = new Mailbox<Integer>(-1, notifier);
        for (int i = 0; i < 100; i++) {
            assertTrue(unbounded.push(i));
        }
        // Each of the 100 pushes was counted, so 100 blocks return at once, and the mailbox still
        // hands items out in push order, starting with 0.
        for (int i = 0; i < 100; i++) {
            notifier.block();
        }
        assertEquals(Integer.valueOf(0), unbounded.pop());

        // BitmapCache's hand-over: the other thread sets the flag, which wakes the waiting one.
        final Flag flag = new Flag(notifier);
        new Thread(new Runnable() {
            @Override
            public void run() {
                flag.set(true);
            }
        }).start();
        // Every earlier wake was used up above, so this block waits for the other thread's set.
        notifier.block();
        assertTrue(flag.get());
    }
}
