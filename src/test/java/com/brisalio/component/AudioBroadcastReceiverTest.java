/*
 * Sends media-button broadcasts to AudioBroadcastReceiver and checks what they do to the
 * AudioController's player. A temporary track is loaded into Robolectric's shadow media player.
 * Each key is sent as a down and an up event. The player is unloaded after the test, so a later
 * test does not find it loaded.
 */
package com.brisalio.component;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioBroadcastReceiverTest {

    private final AudioController controller = AudioController.get();

    @After
    public void unload() {
        controller.unloadPlayer();
    }

    @Test
    public void mediaButtonsPlayPauseAndStopTheLoadedTrack() throws Exception {
        // The shadow player reports any source as 60000 ms long with no preparation delay, so an
        // empty temporary file loads at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        File track = File.createTempFile("track", ".mp3");
        track.deleteOnExit();
        assertTrue(controller.loadPlayer(track));

        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(controller.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(controller.isPlaying());
        // Pause leaves the track loaded, unlike the stop below.
        assertFalse(controller.isStopped());
        // The headset button toggles.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(controller.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(controller.isPlaying());
        assertTrue(controller.isStopped());
    }

    /** Sends a key's down and up events as the system does, to the receiver the manifest declares. */
    private static void press(int keyCode) {
        Context context = RuntimeEnvironment.getApplication();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, AudioBroadcastReceiver.class);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            context.sendBroadcast(intent);
            // Delivers the broadcast now, since Robolectric queues it on the main looper until
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
