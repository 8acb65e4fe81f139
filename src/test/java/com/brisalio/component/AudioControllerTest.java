/*
 * Runs the whole app in a fresh process and, before each test, opens the stop with the four-minute
 * track and starts playback. The tests act through the host's power button, notification and
 * headset key, or the play/pause button. They read the result from the AudioController the player
 * uses.
 */
package com.brisalio.component;

import android.view.KeyEvent;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The stop's audio player from the app's start (keypad 185, the media tour's stop, a four
 * minute track), with the notification, lock-screen and headset controls.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AudioControllerTest {
    private AppHost host;
    private final AudioController audio = AudioController.get();

    @Before
    public void openTheStop() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        assertTrue(host.keypad("185", "The harp") && host.waitFor("4:00"));
        assertTrue(host.tap("player_playpause"));
        // Waits until at least one second has played, so the player is really running before a
        // test acts.
        assertTrue(host.runUntil(() -> audio.getCurrentPosition() >= 1000, 60000));
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void playsOnWhileLockedWithItsNotificationAndHeadsetControls() throws Exception {
        // Locking the screen must not stop playback.
        host.powerButton();
        assertTrue(audio.isPlaying());
        assertEquals(1, host.notifications().size());
        // Tapping the notification pauses the track.
        assertTrue(host.tapNotification(0));
        assertTrue(host.runUntil(() -> !audio.isPlaying(), 60000));
        host.headset(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(host.runUntil(audio::isPlaying, 60000));
        host.powerButton();
        // After the second power press no notification is left.
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void audioResumesWherePaused() throws Exception {
        assertTrue(host.tap("player_playpause"));
        assertTrue(host.runUntil(() -> !audio.isPlaying(), 60000));
        int paused = audio.getCurrentPosition();
        // Lets one second pass: the condition never holds, so runUntil just runs the app for its
        // timeout.
        host.runUntil(() -> false, 1000);
        assertEquals(paused, audio.getCurrentPosition());
        assertTrue(host.tap("player_playpause"));
        assertTrue(host.runUntil(audio::isPlaying, 60000));
        // Playback resumes within 100 ms of the paused position, not from the start.
        assertTrue(audio.getCurrentPosition() >= paused && audio.getCurrentPosition() < paused + 100);
    }
}
