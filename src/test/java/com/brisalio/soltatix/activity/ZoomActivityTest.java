/*
 * Follows two routes to a zoom screen in one fresh process, with the host built with "scrapbook".
 * The first opens stop 185 from the keypad and zooms in. It checks each picture's position label
 * and credit, then backs out to Home. The second takes a camera picture and saves it. It then
 * opens the scrapbook and taps the saved image, which must open the game-result zoom screen.
 */
package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;

/**
 * The media tour's stop (keypad 185) zooms into its two pictures with their credits and
 * steps between them; a photo the camera saved in the scrapbook opens zoomed.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theStopsPicturesAndAScrapbookPhotoZoom() throws Exception {
        host = new AppHost("scrapbook");
        assertTrue(host.enterHome());
        assertTrue(host.keypad("185", "The harp") && host.waitFor("Zoom"));
        // Each && chain asserts that the tap happened and also that the expected label and credit
        // then appeared, so one failed step fails the whole line.
        assertTrue(host.tap("Zoom") && host.waitFor("1 of 2") && host.texts().contains("Photo: the museum"));
        // The next arrow moves the label from 1 of 2 to 2 of 2 and swaps the credit line, so both
        // pictures are checked.
        assertTrue(host.tap("next_arrow") && host.waitFor("2 of 2") && host.texts().contains("Drawing: the museum"));
        assertTrue(host.tap("Close"));
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity, 60000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof KeypadActivity, 60000));
        host.back();

        // Because of &&, the camera button is tapped only once Home is on top again after the two
        // backs.
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000) && host.tap("cameraButton"));
        assertTrue(host.runUntil(() -> host.top() instanceof CameraActivity && host.texts().contains("Camera"), 60000));
        assertTrue(host.tap("Camera") && host.waitFor("[camera_capture]"));
        assertTrue(host.tap("camera_capture") && host.waitFor("Save"));
        assertTrue(host.tap("Save") && host.waitFor("[camera_capture]"));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000) && host.tap("navigationBtn2"));
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookActivity && host.find("image") != null, 60000));
        assertTrue(host.tap("image"));
        assertTrue(host.runUntil(() -> host.top() instanceof GameResultZoomActivity, 60000));
    }
}
