/*
 * Fetches a sample site's content from a local ContentServer and checks DownloadSet's totals,
 * state, failure and cancel handling. Before each test the server starts and the app is pointed at
 * it. The bundle snapshot is downloaded and loaded as pack 1, and a set that accepts all items
 * gets a listener. The listener records failure and releases a latch. After each test the server
 * and datastore are stopped.
 */
package com.brisalio.network;

import com.brisalio.autour.Project;
import com.brisalio.autour.TestAutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.util.Platform;
import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sample.server.ContentServer;
import sample.server.SampleSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Against the stand-in content server on a free local port: the sample's bundle snapshot, then
 * its models and files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutourApplication.class)
public class DownloadSetTest {
    private static final long PACK = 1;
    /**
     * Request path of the audio file's blob, used to check its size and to remove it.
     */
    private static final String AUDIO = "/api/3.0/blob/3002/1";
    private static final DownloadSet.IDownloadPred ALL = new DownloadSet.IDownloadPred() {
        @Override
        public boolean shouldDownload(SnapshotItem item) {
            return true;
        }
    };

    private ContentServer server;
    private Map<String, SampleSite.Resource> served;
    private DownloadSet set;
    /**
     * Written by the completion listener and read after the latch; countDown before await orders
     * the write before the read.
     */
    private final boolean[] failed = new boolean[1];
    private final CountDownLatch ended = new CountDownLatch(1);

    @Before
    public void loadTheSamplesSnapshot() throws Exception {
        // Port 0 lets the system pick a free port.
        server = new ContentServer(0);
        // Points the app's requests at this server.
        Project.setServerAddress(server.address());
        // Request path to served resource, used to compute the expected sizes.
        served = SampleSite.content(server.address());
        InputStream snapshot = new URL(server.address() + "/bundles/" + SampleSite.BUNDLE_HASH + ".snap").openStream();
        assertTrue(Datastore.load_snapshot_entries(PACK, ByteStreams.toByteArray(snapshot)));
        set = DownloadSet.fromSnapshot(Datastore.get_snapshot(PACK), ALL, ALL);
        set.addOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean hasFailed) {
                failed[0] = hasFailed;
                ended.countDown();
            }
        });
    }

    @After
    public void stop() {
        server.stop();
        Datastore.stop();
    }

    private void run() throws InterruptedException {
        set.queueDownloads();
        // Fails the test if the set has not reported completion within 20 seconds.
        assertTrue(ended.await(20, TimeUnit.SECONDS));
    }

    private static File file(long uid, String name) {
        // Path where version 1 of the named file is saved.
        return Platform.getFile(FileVersion.get_path(name, uid, 1));
    }

    @Test
    public void fetchesEveryModelAndFileOfTheSnapshot() throws Exception {
        long total = 0;
        // Sums the bodies of model versions and blobs, the two kinds of request this set is
        // expected to make.
        for (Map.Entry<String, SampleSite.Resource> resource : served.entrySet()) {
            // the scrolls tour's picture (3505) is in an optional bundle of its own, not in this snapshot
            if ((resource.getKey().startsWith("/api/3.0/version/") || resource.getKey().startsWith("/api/3.0/blob/"))
                    && !resource.getKey().contains("/3505/")) {
                total += resource.getValue().body.length;
            }
        }
        assertEquals(DownloadSet.Status.PENDING, set.getDownloadState());
        // The total is known from the snapshot before any request.
        assertEquals(total, set.getDownloadSize());

        run();
        assertFalse(failed[0]);
        assertEquals(DownloadSet.Status.COMPLETE, set.getDownloadState());
        assertEquals(total, set.getDownloadProgress());
        assertEquals(1.0, set.getDownloadRatio(), 0);
        for (long uid : new long[]{1001, 2001, 2002, 3001, 3002}) {
            // Each listed model has version 1 stored.
            assertTrue(Datastore.exists_model(uid, 1));
        }
        // The saved file has exactly the served body's length.
        assertEquals(served.get(AUDIO).body.length, file(3002, "audio.wav").length());

        // Nothing is left to fetch.
        assertTrue(DownloadSet.fromSnapshot(Datastore.get_snapshot(PACK), ALL, ALL).isDownloaded());
    }

    @Test
    public void aFileTheServerDoesNotHaveFailsTheRun() throws Exception {
        // The server no longer serves the audio blob, so one file fails.
        server.remove(AUDIO);
        run();
        assertTrue(failed[0]);
        assertTrue(set.hasDownloadFailed());
        // The image is still saved, so the one missing file did not stop the others.
        assertTrue(file(3001, "image.png").exists());
        assertFalse(file(3002, "audio.wav").exists());
    }

    @Test
    public void cancellingStopsTheRunBeforeTheFiles() throws Exception {
        set.addOnDownloadProgressListener(new DownloadSet.IOnDownloadProgressListener() {
            @Override
            public void onDownloadProgress(long done, long total) {
                // Cancels at the first progress report.
                set.cancelDownloads();
            }
        });
        run();
        assertTrue(failed[0]);
        assertTrue(set.hasDownloadFailed());
        assertTrue(set.getProgress().isCancelled());
        // Some bytes were left unfetched.
        assertTrue(set.getDownloadProgress() < set.getDownloadSize());
        // Neither file was saved, so the cancel took effect before the file downloads.
        assertFalse(file(3001, "image.png").exists());
        assertFalse(file(3002, "audio.wav").exists());
    }
}
