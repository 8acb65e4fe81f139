package com.brisalio.component;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Allows the app's audio player to automatically display itself in the notifications drawer
 * when the app is sent to the background. Also adds lockscreen controls for versions of Android
 * that support them.
 * <p>
 * Typical usage would be to call init() in your Application.onCreate(), and call onPause() and
 * onResume() in your MainActivity.onPause() and MainActivity.onResume().
 * <p>
 * This class handles only one audio clip at a time.
 */
@SuppressWarnings("deprecation")
public class BackgroundMediaHandler implements AudioController.AudioPlayerListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * No background handlers.
     */
    public static final int HANDLER_NONE = 0;
    /**
     * Displays in the notifications drawer when the app is backgrounded.
     */
    public static final int HANDLER_NOTIFICATION_CONTROLS = 1;
    /**
     * Includes phone lockscreen controls if the lockscreen is invoked, if Android version >= 14
     */
    public static final int HANDLER_LOCKSCREEN_CONTROLS = 2;

    /**
     * Single shared handler; init() replaces it and the static entry points do nothing while it is
     * null.
     */
    private static BackgroundMediaHandler instance;
    MediaSession session;
    RemoteControlClient rcc;
    Context context;

    int handlers;
    String appName;

    AudioBroadcastReceiver receiver;

    /**
     * Configure the background handlers.
     *
     * @param context  The context used to access system managers, run services, etc.
     * @param handlers The default handlers to be used.
     * @param appName  The application name, to display in notifications and on the lockscreen.
     */
    public static void init(Context context, int handlers, String appName) {
        // Tears down any previous instance first, so calling init twice leaves only one listener
        // registered with AudioController.
        cleanup();
        // Holds the application context so a static instance does not keep an Activity alive.
        instance = new BackgroundMediaHandler(context.getApplicationContext(), handlers, appName);
        instance.init();
    }

    /**
     * Fully clean up the current instance, including its display and its event listener.
     */
    public static void cleanup() {
        if (instance != null) {
            // A full cleanup also pauses playback and detaches from AudioController.
            instance.cleanup(true);
        }
    }

    /**
     * Start automatically showing in the notification drawer (and set up lockscreen controls if applicable).
     */
    public static void onPause() {
        if (instance != null) {
            // Only shows controls when something is playing; a paused or stopped player leaves
            // nothing in the drawer.
            instance.startBackgroundHandlers();
        }
    }

    /**
     * Stop the display of any active notifications (and clear up lockscreen controls if applicable).
     */
    public static void onResume() {
        if (instance != null) {
            // Partial cleanup removes the display but keeps listening for audio events, so the
            // next onPause can show controls again.
            instance.cleanup(false);
        }
    }

    private BackgroundMediaHandler(Context context, int handlers, String appName) {
        this.context = context;

        // RemoteControlClient needs API 14, so below that the lockscreen flag is dropped.
        if (Build.VERSION.SDK_INT < 14) {
            handlers &= ~BackgroundMediaHandler.HANDLER_LOCKSCREEN_CONTROLS;
        }

        // From API 21 the media-style notification with a MediaSession also drives the lockscreen,
        // so the lockscreen flag becomes the notification flag. For example, 2 turns into 1 and 3
        // stays 1.
        if (Build.VERSION.SDK_INT >= 21 && (handlers & HANDLER_LOCKSCREEN_CONTROLS) != 0) {
            handlers |= HANDLER_NOTIFICATION_CONTROLS;
            handlers &= ~HANDLER_LOCKSCREEN_CONTROLS;
        }

        this.handlers = handlers;
        this.appName = appName;
    }

    /**
     * Configure the background handler to respond to media events.
     */
    public void init() {
        AudioController.get().addListener(this);
    }

    /**
     * Called from onPause; each handler is rebuilt from the current track, state and artwork.
     */
    protected void startBackgroundHandlers() {
        if (AudioController.get().isPlaying()) {
            if ((handlers & HANDLER_NOTIFICATION_CONTROLS) != 0) {
                updateNotification();
            }
            if ((handlers & HANDLER_LOCKSCREEN_CONTROLS) != 0) {
                updateLockscreen();
            }
        }
    }

    protected void updateNotification() {
        // The same delete intent stops playback when the notification is swiped away and, before
        // API 21, also serves as its tap and button action.
        Intent deleteIntent = new Intent("com.brisalio.component.AudioService.ACTION_STOP", null, context, AudioService.class);
        PendingIntent deletePI = PendingIntent.getService(context, 1, deleteIntent, 0);

        Notification notif;
        if (Build.VERSION.SDK_INT >= 21) {
            // A new session is created each time the notification is refreshed. Any previous
            // session is released here before the field is replaced.
            if (session != null) {
                session.release();
            }
            session = new MediaSession(context, appName);
            session.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    AudioController.get().startPlayer();
                }

                @Override
                public void onPause() {
                    AudioController.get().pause();
                }

                @Override
                public void onStop() {
                    AudioController.get().pause();
                }

                @Override
                public void onSeekTo(long pos) {
                    // Narrowing to int assumes positions fit in an int of milliseconds, which is
                    // about 24 days.
                    AudioController.get().seekTo((int) pos);
                }
            });
            boolean isPlaying = AudioController.get().isPlaying();
            setMediaSessionState(isPlaying ? AudioState.PLAYING : AudioState.PAUSED);
            session.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, AudioController.get().getTrackName())
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, appName)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, AudioController.get().getDuration())
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, AudioController.get().getTrackArt())
                    .build());
            session.setActive(true);
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            mediaStyle.setMediaSession(session.getSessionToken());
            // Index 0 is the only action added below, the play or pause toggle.
            mediaStyle.setShowActionsInCompactView(0);
            // The button sends the opposite of the current state: pause while playing, play while
            // paused.
            Intent intent = new Intent(isPlaying ? "com.brisalio.component.AudioService.ACTION_PAUSE"
                    : "com.brisalio.component.AudioService.ACTION_PLAY", null, context, AudioService.class);
            // Request code 1 matches deletePI. With flags 0, a matching PendingIntent keeps its
            // existing extras, but the action differs, so the two intents stay distinct.
            PendingIntent playPause = PendingIntent.getService(context, 1, intent, 0);
            Notification.Builder notifBuilder = new Notification.Builder(context)
                    .setContentTitle(appName)
                    .setContentText(AudioController.get().getTrackName())
                    .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                    .setLargeIcon(AudioController.get().getTrackArt())
                    .setAutoCancel(true)
                    .setDeleteIntent(deletePI)
                    .setStyle(mediaStyle);
            if (isPlaying) {
                notifBuilder.addAction(android.R.drawable.ic_media_pause, "", playPause);
            } else {
                notifBuilder.addAction(android.R.drawable.ic_media_play, "", playPause);
            }
            notif = notifBuilder.build();
        } else {
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
            notifBuilder.setContentTitle(appName);
            notifBuilder.setContentText(AudioController.get().getTrackName());
            notifBuilder.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off);
            notifBuilder.setAutoCancel(true);
            notifBuilder.setContentIntent(deletePI);
            notifBuilder.setDeleteIntent(deletePI);
            notifBuilder.addAction(android.R.drawable.ic_media_pause, "", deletePI);
            notif = notifBuilder.build();
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id 0 must match the cancel() call in cleanup; re-notifying with them
        // replaces the earlier notification.
        manager.notify(BackgroundMediaHandler.class.getName(), 0, notif);
    }

    @SuppressLint("NewApi")
    private void updateLockscreen() {
        if (Build.VERSION.SDK_INT >= 14) {
            receiver = new AudioBroadcastReceiver();
            // The receiver is registered dynamically and also by component below. Its instance is
            // kept so cleanup can unregister it, because unregistering a receiver that was never
            // registered throws.
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.registerMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));

            PendingIntent receiverIntent = PendingIntent.getBroadcast(
                    context, 0, new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, AudioBroadcastReceiver.class), 0);

            rcc = new RemoteControlClient(receiverIntent);
            // Always starts as playing, because startBackgroundHandlers only calls this while
            // playing. Later changes arrive through onAudioEvent.
            rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            rcc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
            rcc.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, AudioController.get().getTrackName())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, appName)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, AudioController.get().getDuration())
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, AudioController.get().getTrackArt())
                    .apply();
            am.registerRemoteControlClient(rcc);
        }
    }

    /**
     * Clean up the notification display and lockscreen wiring (if necessary).
     *
     * @param fullCleanup Set to true to clean up event watchers in addition to the display.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void cleanup(boolean fullCleanup) {
        // Cancelling is harmless even when nothing was posted, so this step runs unconditionally.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(BackgroundMediaHandler.class.getName(), 0);

        if (rcc != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // This undoes both registrations made in updateLockscreen. It only runs when rcc
            // exists, which is also what gates the API-14 calls.
            am.unregisterMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));
            am.unregisterRemoteControlClient(rcc);
            rcc = null;
        }

        if (session != null) {
            session.release();
            session = null;
        }

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        if (fullCleanup) {
            // Pausing before detaching means no playback continues without controls once the
            // instance is discarded.
            AudioController.get().pause();
            AudioController.get().removeListener(this);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onAudioEvent(AudioController.Event evtType) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        AudioState newState = null;
        switch (evtType) {
            case STARTED:
                // Focus is requested only on start. onAudioFocusChange pauses on any loss.
                am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                newState = AudioState.PLAYING;
                break;
            case PAUSED:
                newState = AudioState.PAUSED;
                break;
            case FINISHED:
            case STOPPED:
            case UNLOADED:
                newState = AudioState.STOPPED;
                break;
        }

        if (rcc != null && newState != null) {
            switch (newState) {
                case PLAYING:
                    rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    break;
                case PAUSED:
                    rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    break;
                case STOPPED:
                    rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
            }
        }

        // After this cleanup, session is null, so the notification is not re-posted below.
        if (newState == AudioState.STOPPED) { // the player has stopped being controlled
            cleanup(false); // so let's get rid of our notification and lockscreen controls
            am.abandonAudioFocus(this); // and we shouldn't hang onto audio focus
        }

        // Each state change rebuilds the notification so the play/pause button matches. This
        // happens only while a session exists, that is, after updateNotification has run on API 21
        // or later.
        if (session != null && newState != null) {
            setMediaSessionState(newState);
            updateNotification();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setMediaSessionState(AudioState newState) {
        int state;
        if (newState == AudioState.PLAYING)
            state = PlaybackState.STATE_PLAYING;
        else if (newState == AudioState.PAUSED)
            state = PlaybackState.STATE_PAUSED;
        else
            state = PlaybackState.STATE_STOPPED;
        // The position comes from the player at this moment, with speed 1.0, so the system can
        // extrapolate progress from it.
        PlaybackState playbackState = (new PlaybackState.Builder()).setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SEEK_TO).setState(state, AudioController.get().getCurrentPosition(), 1.0f).build();
        session.setPlaybackState(playbackState);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any focus change other than a gain pauses playback, including transient losses and
        // ducking. Playback does not resume on regain.
        if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
            AudioController.get().pause();
        }
    }

    private enum AudioState {
        STOPPED, PLAYING, PAUSED
    }
}
