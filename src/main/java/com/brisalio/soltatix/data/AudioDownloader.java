/*
 * Starts a FileDownloadTask for one audio id and, when the task reports a file, hands that file
 * with the id and force-play flag to each listener registered at that moment. Listeners are held
 * weakly, so one that is no longer referenced elsewhere drops out without removeListener being
 * called. Every access to the listener set and fields goes through this object's lock.
 */
package com.brisalio.soltatix.data;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.threading.FileDownloadTask;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * Downloads an audio file and notifies its listeners of completion.
 */
public class AudioDownloader {

    private long audioId;
    private boolean audioForcePlay = false;
    private final Set<Listener> listeners;

    public AudioDownloader(long audioId){
        this.audioId = audioId;
        // Backed by a WeakHashMap, so registering does not keep a listener alive, and adding the
        // same listener twice stores it once.
        listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());
    }

    public AudioDownloader(long audioId, boolean audioForcePlay){
        this.audioId = audioId;
        this.audioForcePlay = audioForcePlay;
        listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());
    }

    public synchronized void start() {
        // Each call launches a new download. Listeners added after start but before the file
        // arrives are still notified, because the set is read only at callback time.
        new FileDownloadTask(new Handler(Looper.getMainLooper()), audioId) {
            @Override
            protected void onFileDownloaded(@Nullable File file) {
                // The file may be null, and it is passed to listeners unchanged.
                notifyListeners(file);
            }
        }.start();
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized long getAudioId() {
        return audioId;
    }

    public synchronized boolean getAudioForcePlay() {
        return audioForcePlay;
    }

    private synchronized void notifyListeners(final File audioFile) {
        for (Listener listener : listeners) {
            listener.onAudioFileDownloaded(getAudioId(), audioFile, getAudioForcePlay());
        }
    }

    public interface Listener {

        public void onAudioFileDownloaded(long audioId, File audioFile, boolean audioForcePlay);
    }
}
