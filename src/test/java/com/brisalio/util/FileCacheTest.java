/*
 * Checks two parts of the file-loading path: a FileCache that copies a URL's content into its
 * cache directory and serves a repeat request from that copy, and a CancellableFutureTask whose
 * cancel interrupts the running call and reports a CancellationException to listeners added
 * through ThreadUtil.
 */
package com.brisalio.util;

import android.app.Application;

import com.brisalio.threading.ThreadUtil;
import com.google.common.io.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void retrieveFileDownloadsOnTheThreadpoolOnce() throws Exception {
        // A file: URL pointing at a temporary file lets the cache fetch real content without a
        // network.
        File source = folder.newFile("page.html");
        Files.asCharSink(source, StandardCharsets.UTF_8).write("hello");
        FileCache cache = new FileCache(RuntimeEnvironment.getApplication());

        File cached = cache.retrieveFile(source.toURI().toURL()).get(5, TimeUnit.SECONDS);
        assertEquals("hello", Files.asCharSource(cached, StandardCharsets.UTF_8).read());
        // The cached copy lives under a path containing "filecache", apart from the source file.
        assertTrue(cached.getPath().contains("filecache"));
        // A fresh entry is served from the cache without a second download.
        assertTrue(source.delete());
        // With the source deleted, a second fetch of that URL could not read it, so getting the
        // same File back shows the copy came from the cache.
        assertEquals(cached, cache.retrieveFile(source.toURI().toURL()).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelInterruptsTheCallAndTellsListeners() throws Exception {
        // Two latches make the order visible: started proves the call is running before cancel,
        // and interrupted proves that cancel(true) reached the sleeping thread.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        CancellableFutureTask<String> task = new CancellableFutureTask<String>(new Callable<String>() {
            @Override
            public String call() {
                started.countDown();
                try {
                    // The 10 s sleep keeps the call running well past the 5 s waits, so only an
                    // interrupt can end it in time.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
                // This value is returned after the interrupt, but listeners are told of the
                // cancellation instead.
                return "late";
            }
        });
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        final CountDownLatch told = new CountDownLatch(1);
        // The listener runs on the threadpool, so the told latch lets the test wait for its
        // callback.
        ThreadUtil.addFutureListener(task, new ThreadUtil.IFutureListener<String>() {
            @Override
            public void onFutureComplete(String result) {
                told.countDown();
            }

            @Override
            public void onFutureError(Exception e) {
                error.set(e);
                told.countDown();
            }
        }, ThreadUtil.threadpool);
        ThreadUtil.threadpool.execute(task);

        assertTrue(started.await(5, TimeUnit.SECONDS));
        // cancel(true) returns true because the task has started but not yet finished.
        assertTrue(task.cancel(true));
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertTrue(told.await(5, TimeUnit.SECONDS));
        // Cancellation arrives through onFutureError, not onFutureComplete, as a
        // CancellationException.
        assertTrue(error.get() instanceof CancellationException);
    }
}
