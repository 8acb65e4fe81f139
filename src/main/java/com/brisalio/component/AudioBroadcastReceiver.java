package com.brisalio.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives media-button broadcasts (headset and lock-screen controls, registered by
 * BackgroundMediaHandler) and hands them on to the AudioController, as AudioService does for its
 * notification actions.
 */
public class AudioBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press sends a down and an up event; only the down acts, so one press acts once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        AudioController controller = AudioController.get();
        // Key codes not listed here, such as track skips, fall through and do nothing.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                controller.startPlayer();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                controller.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // A headset's single button toggles playback just as PLAY_PAUSE does.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (controller.isPlaying()) {
                    controller.pause();
                } else {
                    controller.startPlayer();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                controller.stop();
                break;
        }
    }
}
