/*
 * Runs the scrapbook sync against a local content server whose photo endpoint the test can shut
 * and reopen. A first sync gives the scrapbook a public id. A second sync, with a photo added
 * while the endpoint is shut, leaves the photo unmarked and its id out of the server's copy. A
 * third, after reopening, uploads it, and the server's copy then names it by the public id with
 * suffix -1.
 */
package com.brisalio.soltatix.controller;

import android.content.Context;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.Project;
import com.brisalio.autour.TestAutourApplication;
import com.brisalio.soltatix.data.AMScrapbook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import sample.server.ContentServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The scrapbook sync against the share server's stand-in: a photo whose upload failed stays
 * unmarked and goes up with the scrapbook's next sync, as the service says.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = TestAutourApplication.class)
public class AMScrapbookSyncServiceTest {
    private ContentServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** Saves and queues the scrapbook as a screen does, and runs until the queue is empty. */
    private static void sync(AMScrapbook scrapbook) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AMScrapbook.saveScrapbook(scrapbook);
        AMScrapbook.saveQueuedScrapbook(scrapbook);
        AMScrapbookSyncService.getInstance().queueScrapbookSync(context);
        // Polls up to 500 times with a 20 ms sleep, about ten seconds in all. It idles the main
        // looper each round so work posted there by the service runs. The loop ends early once the
        // queue is empty, and the assert below fails if it never empties.
        for (int i = 0; i < 500 && AMScrapbook.getfirstQueuedScrapbook() != null; i++) {
            Thread.sleep(20);
            shadowMainLooper().idle();
        }
        assertNull(AMScrapbook.getfirstQueuedScrapbook());
    }

    @Test
    public void aPhotoWhoseUploadFailedGoesUpWithTheNextSync() throws Exception {
        server = new ContentServer(0);
        // The app is pointed at this server before the first sync, so every upload in the test
        // reaches it.
        Project.setServerAddress(server.address());
        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        scrapbook.setProfileUser("Ada");
        scrapbook.setProfileLocation("Jerusalem");
        sync(scrapbook);
        String publicId = AMScrapbook.currentScrapbook().getPublicId();
        assertFalse(publicId.isEmpty());

        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        scrapbook = AMScrapbook.currentScrapbook();
        scrapbook.addPhotoItem(photo);
        // With the photo endpoint shut, the sync still empties the queue, as sync asserts, yet the
        // photo stays unmarked.
        server.share.close("/share/api/photo", true);
        sync(scrapbook);
        assertFalse(AMScrapbook.isScrapbookPhotoUploaded(photo.getPath()));
        assertFalse(server.share.scrapbook(publicId).content.contains("photo_id"));

        server.share.close("/share/api/photo", false);
        sync(AMScrapbook.currentScrapbook());
        assertTrue(AMScrapbook.isScrapbookPhotoUploaded(photo.getPath()));
        assertTrue(server.share.scrapbook(publicId).content.contains("\"photo_id\":\"" + publicId + "-1\""));
    }
}
