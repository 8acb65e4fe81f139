/*
 * Runs the app in a fresh process and plays two films. The stop at keypad 185 opens its film full
 * screen in AMVideoPlayerActivity, and the Home menu's film opens in VideoPlayerActivity. Each
 * time the test waits until the top activity's first VideoView is started. It then waits until the
 * player closes by itself and the previous screen is back.
 */
package com.brisalio.soltatix.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.R;
import com.brisalio.widget.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media tour's stop (keypad 185) plays its film full screen until it ends, back on the
 * stop; the Home menu's film plays in the plain player until it ends, back on Home.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AMVideoPlayerActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theStopsFilmPlaysFullScreenUntilItEnds() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        assertTrue(host.keypad("185", "The harp") && host.waitFor("More"));
        assertTrue(host.tap("More") && host.waitFor("Watch"));
        assertTrue(host.tap("Watch") && host.waitFor("Full screen"));
        assertTrue(host.tap("Full screen"));
        // Waits for the player to be on top with its video started.
        assertTrue(host.runUntil(() -> host.top() instanceof AMVideoPlayerActivity && playing(), 60000));
        // The loading indicator is hidden once the video plays.
        assertEquals(View.GONE, host.top().findViewById(R.id.progressBar).getVisibility());
        // The player closes itself when the film ends, leaving the stop on top.
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity, 60000));

        // Back twice leaves the stop for the keypad and then Home, whose menu offers the other
        // film.
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof KeypadActivity, 60000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
        assertTrue(host.tap("menuBtn") && host.waitFor("Museum film") && host.tap("Museum film"));
        assertTrue(host.runUntil(() -> host.top() instanceof VideoPlayerActivity && playing(), 60000));
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
    }

    private boolean playing() {
        VideoView video = firstVideo(host.top().getWindow().getDecorView());
        // START is the shadow's state once the video has been started.
        return video != null && shadowOf(video).getCurrentVideoState() == ShadowVideoView.START;
    }

    /**
     * Depth-first search over children in order, returning the first VideoView or null.
     */
    private static VideoView firstVideo(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        // The instanceof check in the condition makes a leaf that is not a VideoView skip the loop
        // and return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = firstVideo(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
