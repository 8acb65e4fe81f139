package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.AMScrapbook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's camera button takes a photo with the device's camera; the config's warm filter,
 * gold frame and heart sticker go on it and it is saved into the scrapbook; the scrapbook's Add
 * photo takes the profile photo.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private void takePicture() throws InterruptedException {
        assertTrue(host.runUntil(() -> host.top() instanceof CameraActivity && host.texts().contains("Camera"), 60000));
        host.tap("Camera");
        assertTrue(host.waitFor("[camera_capture]"));
        host.tap("camera_capture");
        assertTrue(host.waitFor("Save"));
    }

    @Test
    public void aPhotoIsTakenEditedAndSavedAndAnotherBecomesTheProfilePhoto() throws Exception {
        host = new AppHost("scrapbook");
        assertTrue(host.enterHome());
        host.tap("cameraButton");
        takePicture();
        host.tap("warm");
        host.tap("Frames");
        host.tap("gold");
        host.tap("Stickers");
        // the sticker option (named as its tab) once the tab shows it
        ViewGroup options = host.top().findViewById(R.id.camera_options);
        assertTrue(host.runUntil(() -> options.getChildAt(0).getContentDescription().equals("Stickers"), 60000));
        options.getChildAt(0).performClick();
        host.tap("Save");
        // Saved, the camera is ready for the next photo.
        assertTrue(host.waitFor("[camera_capture]"));

        AMScrapbook.PhotoItem item = (AMScrapbook.PhotoItem) AMScrapbook.currentScrapbook().getGridItems().get(0);
        Bitmap photo = BitmapFactory.decodeFile(item.getFile().getPath());
        assertEquals(480, photo.getWidth()); // upright: the sensor's picture turned
        assertNear(0xD4AF37, photo.getPixel(2, 2)); // the gold frame
        int middle = photo.getPixel(240, 320); // the heart (red, brighter than the jar's dark red)
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 110);

        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
        host.tap("navigationBtn2");
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookActivity && host.find("scrapbookGridItems").isShown(), 60000));
        host.tap("Add photo");
        takePicture();
        host.tap("Save");
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookActivity, 60000));
        File profile = AMScrapbook.currentScrapbook().getProfileImageFile();
        assertTrue(profile.isFile());
        assertEquals(1, AMScrapbook.currentScrapbook().getGridItems().size());
    }

    @Test
    public void aLibraryItemThatCannotBeOpenedCountsAsNoPick() throws Exception {
        host = new AppHost("scrapbook");
        assertTrue(host.enterHome());
        host.tap("cameraButton");
        assertTrue(host.runUntil(() -> host.top() instanceof CameraActivity && host.texts().contains("Library"), 60000));
        host.tap("Library");
        assertTrue(host.runUntil(() -> !host.toOtherApps.isEmpty(), 60000));
        Activity camera = host.top();
        // the picked photo was deleted before it could be read
        Uri deleted = Uri.fromFile(new File(camera.getCacheDir(), "deleted.jpg"));
        shadowOf(camera).receiveResult(host.toOtherApps.get(0), Activity.RESULT_OK, new Intent().setData(deleted));
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
    }

    /** Within what JPEG keeps of a colour. */
    private static void assertNear(int expected, int actual) {
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual), off < 40);
    }
}
