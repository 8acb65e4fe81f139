/*
 * Plays a bundled sound cue when a stop triggers automatically, building a MediaPlayer on first
 * use and reusing it per resource id. Each request is handed to a single worker thread, so the
 * player map is only touched from that thread. Meanwhile the caller waits up to half a second for
 * playback to begin.
 */
package com.brisalio.soltatix.data;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.brisalio.soltatix.R;
import com.brisalio.autour.Autour;
import com.brisalio.util.TristanLogger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AMAudioManager {
    private static final AMAudioManager instance = new AMAudioManager();

    public static AMAudioManager get() {
        return instance;
    }

    /**
     * One thread serializes all playback work, which lets the plain HashMap below go without
     * locking.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    });
    private final Map<Integer, MediaPlayer> playerByFile = Maps.newHashMap();
    private final String packageResourceURL = "android.resource://" + Autour.getAndroidApplication().getPackageName() + "/";
    private final int stopTriggeredResId = R.raw.stop_triggered;

    public void playStopAutoTriggered() {
        play(stopTriggeredResId);
    }

    private void play(final int resId) {
        Future<?> f = executor.submit(new Runnable() {
            @Override
            public void run() {
                MediaPlayer player = playerByFile.get(resId);
                // The first request for a resource creates and prepares a player; later requests
                // reuse it.
                if (player == null) {
                    playerByFile.put(resId, player = new MediaPlayer());
                    try {
                        player.setDataSource(Autour.getAndroidApplication(), Uri.parse(packageResourceURL + R.raw.stop_triggered));
                        player.prepare();
                    } catch (IOException e) {
                        TristanLogger.error(e);
                    }
                }
                // A request arriving while the sound is still playing is dropped rather than
                // restarting it; otherwise playback rewinds to the start and plays once.
                if (!player.isPlaying()) {
                    player.setLooping(false);
                    player.seekTo(0);
                    player.start();
                }
            }
        });
        try {
            // block on this so that the playback request coming from wherever
            // doesnt return until playback has been started
            f.get(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // If playback has not started within 500 ms or the task failed, the error is logged
            // and the task cancelled, interrupting it if it is still running.
            TristanLogger.error(e);
            f.cancel(true);
        }
    }
}
