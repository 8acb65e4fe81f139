package com.brisalio.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service implements AudioController.AudioPlayerListener {

    /**
     * Intent to pause the player.
     */
    public static final String ACTION_PAUSE = "com.brisalio.component.AudioService.ACTION_PAUSE";

    /**
     * Intent to play the player (must already be loaded).
     */
    public static final String ACTION_PLAY = "com.brisalio.component.AudioService.ACTION_PLAY";

    /**
     * Intent to stop the player.
     */
    public static final String ACTION_STOP = "com.brisalio.component.AudioService.ACTION_STOP";

	/**
	 * Primarily for local binding to services.
     * <br><br>
     * Required by the
     * <a href="https://developer.android.com/guide/components/services.html">Service class</a>.
	 *
     * @return {@code null} - this service does not allow binding.
	 * @param intent The intent that
     * {@link Context#bindService(Intent, ServiceConnection, int) Context.bindService()} was
     * called with.
     * @see Service#onBind(Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
        return null;
	}

    /**
     * Listens for start, pause, and stop commands then directs them to the audio controller.
     *
     * @see Service#onStartCommand(Intent, int, int)
     * @param intent the intent passed from the notification bar.
     * @param flags any flags from the notification bar.
     * @param startId any IDs from the notification bar.
     * @return how the service is started. <code>START_NOT_STICKY</code> means the service will not be recreated after being killed.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is dereferenced directly; a null intent here would throw.
        if (AudioService.ACTION_PLAY.equals(intent.getAction())) {
            AudioController.get().startPlayer();
        }
        else if (AudioService.ACTION_PAUSE.equals(intent.getAction())) {
            AudioController.get().pause();
        }
        else if (AudioService.ACTION_STOP.equals(intent.getAction())) {
            AudioController.get().stop();
        }
        // Not sticky: if the system kills the service it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Adds a listener to the audio controller.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registering on create lets the service stop itself when playback ends, stops or is
        // unloaded.
        AudioController.get().addListener(this);
    }

    /**
     * Pauses the player if it is playing and removes the listener.
     */
    @Override
    public void onDestroy() {
        // Destroying the service pauses playback, so audio does not keep playing without the
        // service once it is gone.
        AudioController.get().pause();
        AudioController.get().removeListener(this);
        super.onDestroy();
    }

    /**
     * Used to listen for cancellation events from the audio controller.
     * <ul>
     *     <li>Service is stopped when the track is unloaded</li>
     *     <li>Service is stopped when the track finishes</li>
     *     <li>Service is stopped when the track is stopped</li>
     * </ul>
     *
     * @param evt the event the controller raised.
     */
    @Override
    public void onAudioEvent(AudioController.Event evt) {
        // Pausing keeps the service alive so it can resume; only events that end playback stop it.
        if (evt == AudioController.Event.UNLOADED ||
          evt == AudioController.Event.FINISHED ||
          evt == AudioController.Event.STOPPED) {
            stopSelf();
        }
    }
}
