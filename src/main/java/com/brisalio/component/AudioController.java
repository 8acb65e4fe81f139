/*
 * A single shared MediaPlayer wrapper: loadPlayer releases any previous track, opens the file,
 * registers this object for prepared and completion callbacks and prepares the player
 * synchronously. When the player reports it is prepared, onPrepared starts a background thread
 * that pushes position updates to position listeners every DELAY ms until the track is unloaded.
 * The transport calls (startPlayer, pause, stop, seekTo) run under the instance lock, update the
 * m_isPlaying and m_isStopped flags and broadcast an Event to a snapshot of the listener list.
 * unloadPlayer clears the state under the lock, joins the updater thread outside it and then
 * releases the player; the class also turns user SeekBar drags into seeks.
 */
package com.brisalio.component;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Singleton audio controller for this application
 */
public class AudioController implements Runnable,
                                        SeekBar.OnSeekBarChangeListener,
                                        MediaPlayer.OnPreparedListener,
                                        MediaPlayer.OnCompletionListener,
                                        IAudioController {

    /**
     * Broadcast through fireEvent: LOADED comes from onPrepared, UNLOADED from unloadPlayer,
     * FINISHED from onCompletion, and the rest from the matching transport calls.
     */
    public enum Event {
        STARTED,
        PAUSED,
        STOPPED,
        FINISHED,
        LOADED,
        UNLOADED,
    }

    /**
     * Base callback that is called on player state changes.
     */
    public interface AudioPlayerListener {
        void onAudioEvent(Event evt);
    }

    /**
     * Extended callback that provides current position and duration data points
     * as updates.
     */
    public interface AudioPlayerPositionListener extends AudioPlayerListener {
        /**
         * Called from the updater thread roughly every DELAY ms and after each seekTo, with both
         * values in milliseconds (0 when no player exists).
         */
        void onAudioPositionUpdate(int position, int duration);
    }


	/**
	 * Milliseconds the updater thread sleeps between progress broadcasts.
	 */
	private static final long DELAY = 250;
    private static AudioController instance = null;

    /**
     * Guarded by the instance lock; fireEvent and fireProgress walk a copy of it, so a callback
     * may add or remove listeners.
     */
    private LinkedList<AudioPlayerListener> listeners = new LinkedList<>();
    private MediaPlayer m_player;
    private boolean m_isPlaying = false;
    private String m_trackName = null;
    private Bitmap m_trackArt = null;
    /**
     * Starts true, so a freshly loaded track counts as stopped until startPlayer runs.
     */
    private boolean m_isStopped = true;
    /**
     * Non-null while a track is loaded; the updater thread exits once it sees null, and
     * unloadPlayer uses it to decide whether anything needs releasing.
     */
    private File m_loadedFile = null;

    /**
     * Optional context for the player.
     */
    private @Nullable Object context;

    /**
     * Accessor to retrieve what is a workaround singleton
     * @return AudioController Instance
     */
    public static AudioController get() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }
    
    /**
     * Truncates to whole seconds and never rolls minutes into hours: 125500 ms gives v=125, m=2,
     * s=5, so "2:05", and 3725000 ms gives "62:05".
     */
    public static String msToString(int ms) {
    	int v = ms / 1000;
    	int m = v / 60;
    	int s = v % 60;
    	return String.format(Locale.US, "%d:%02d", m, s);
    }
    
    private Thread m_thread;
    
public static int getLength(File f) {
		
		// Reads the duration metadata through the file's descriptor; a missing file, missing key
		// or non-numeric value is logged and 0 is returned.
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		FileInputStream fis = null;
		int duration = 0;
		try {
			fis = new FileInputStream(f);
			metaRetriver.setDataSource(fis.getFD());
			duration = Integer.parseInt(metaRetriver.extractMetadata(metaRetriver.METADATA_KEY_DURATION));
		} catch (Exception e) {
			TristanLogger.error(e);
		} finally {
			if(fis != null)
				try { fis.close(); } catch (IOException e) { }
		}
		return duration;
	}

    /**
     * Add listeners to our listener list
     * @param listener Listener interface instance
     */
    @Override
    public synchronized void addListener(AudioPlayerListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a listener from our list of Listeners
     * @param listener Listener interface instance
     */
    @Override
    public synchronized void removeListener(AudioPlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Load a track with no track name or track art.
     * @param file - The audio file to load
     * @return Whether the file was loaded successfully or not.
     */
    public boolean loadPlayer(File file) {
        return loadPlayer(file, null, null);
    }

    /**
     * Load up a track
     * @param file - The audio file to load
     * @param trackName - The name of the track displayed in the notification
     * @param trackArt - The track art displayed in the notification
     * @return Whether the file was loaded successfully or not.
     */
    public boolean loadPlayer(File file, @Nullable String trackName, @Nullable Bitmap trackArt) {
        // The previous track is released first, so after a failed load the old track is no longer
        // available.
        unloadPlayer();
        if (file == null) {
            return false;
        }

        synchronized (this) {
            FileInputStream fis = null;
            try {
                m_player = new MediaPlayer();
                fis = new FileInputStream(file);
                m_player.setDataSource(fis.getFD());
            }
            catch (Exception e) {
                TristanLogger.error(e);
                return false;
            } finally {
        		// The stream is closed once setDataSource has returned, whether or not it
        		// succeeded.
        		if(fis != null)
        			try { fis.close(); } catch (IOException e) { }
        	}
            // The file is recorded as loaded before prepare, so if prepare throws, isLoaded still
            // reports true and the next unloadPlayer releases this player.
            configureLoadedPlayer(file);
            try {
                m_player.prepare();
                // Name and art are stored only after prepare succeeds.
                m_trackName = trackName;
                m_trackArt = trackArt;
            }
            catch (Exception e) {
                TristanLogger.error(e);
                return false;
            }
            return true;
        }
    }

    /**
     * Attach arbitrary context to the audio controller.
     * @param context Context.
     */
    public void setContext(Object context) {
        this.context = context;
    }

    @Nullable
    public Object getContext() {
        return this.context;
    }

    public File loadedFile() {
        return m_loadedFile;
    }

    protected void configureLoadedPlayer(File file) {
    	if(m_player != null) {
	        m_player.setOnPreparedListener(this);
	        m_player.setOnCompletionListener(this);
	        m_loadedFile = file;
    	}
    }

    public void unloadPlayer() {
        MediaPlayer player;
        Thread thread;
        synchronized (this) {
            // Repeated unloads are no-ops; the fields are taken out under the lock so that the
            // join below runs without holding it.
            if (m_loadedFile == null) return;
            m_loadedFile = null;
            m_isPlaying = false;
            m_isStopped = true;
            player = m_player;
            thread = m_thread;
            m_player = null;
            m_thread = null;
            m_trackName = null;
            m_trackArt = null;
        }
        // The updater thread needs this lock on each pass; since m_loadedFile is now null, it
        // exits after at most one DELAY sleep, and joining while holding the lock would block it.
        if (thread != null) {
            try {
                thread.join();
            }
            catch (InterruptedException ex) {
                TristanLogger.error(ex);
            }
        }
        // The callbacks are detached before release so the discarded player cannot call back into
        // this controller.
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.release();
        fireEvent(Event.UNLOADED);
    }
    
    @Override
    public synchronized void startPlayer() {
    	// Acts only when a player exists and is not already playing, so repeated play commands
    	// fire STARTED once.
    	if(m_player != null && !m_isPlaying) {
    		m_isPlaying = true;
    		m_isStopped = false;

    		m_player.start();
    		fireEvent(Event.STARTED);
    		notifyAll();  // Kick the thread.
    	}
    }

    @Override
    public synchronized int getCurrentPosition() {
        return (m_player != null) ? m_player.getCurrentPosition() : 0;
    }

    @Override
    public synchronized int getDuration() {
        return (m_player != null) ? m_player.getDuration() : 0;
    }

    public synchronized String getTrackName() { return m_trackName; }

    public synchronized Bitmap getTrackArt() { return m_trackArt; }

    @Override
    public synchronized boolean isPlaying() { return m_isPlaying; }

    @Override
    public synchronized boolean isStopped() { return m_isStopped; }

    public synchronized boolean isLoaded() { return m_loadedFile != null; }

    /**
     * Seek to a specific position in the media
     * @param msec Position to seek to
     */
    @Override
    public synchronized void seekTo(int msec) {
        if(m_player != null) {
	    	m_player.seekTo(msec);
            // Position listeners get the new position at once instead of waiting for the next
            // updater tick.
            fireProgress();
	    }
    }
    
    @Override
    public synchronized void pause() {
    	if(m_player != null && m_isPlaying) {
    		m_isPlaying = false;
    		m_player.pause();
    		fireEvent(Event.PAUSED);
    		notifyAll();  // Kick the thread.
    	}
    }

    /**
     * Stop playback, reset state flags and prepare the player again.
     */
    @Override
    public synchronized void stop() {
    	// After stopping, the player is prepared again so that startPlayer can play the same track
    	// without reloading it.
    	if(m_player != null && !m_isStopped) {
    		m_isPlaying = false;
    		m_isStopped = true;

    		m_player.stop();
    		fireEvent(Event.STOPPED);
    		
    		try {
				m_player.prepare();
			}
    		catch (Exception e) {
				TristanLogger.error(e);
			}
    		notifyAll();  // Kick the thread.
    	}
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The thread keeps running until unloadPlayer sets m_loadedFile to null.
        m_thread = new Thread(this, "SeekBarUpdater");
        m_thread.start();
        fireEvent(Event.LOADED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The flags are cleared and the player rewound to 0 before listeners hear FINISHED, so a
        // following startPlayer plays from the beginning.
        resetPlayer();
        fireEvent(Event.FINISHED);
    }

    private synchronized void fireEvent(Event evt) {
        Iterator<AudioPlayerListener> itr = new ArrayList<>(listeners).iterator();
        while (itr.hasNext()) {
            AudioPlayerListener listener = itr.next();
            listener.onAudioEvent(evt);
        }
    }

    private synchronized void fireProgress() {
        List<AudioPlayerListener> copy = new ArrayList<>(listeners);
        Iterator<AudioPlayerListener> itr = copy.iterator();
        while (itr.hasNext()) {
            AudioPlayerListener listener = itr.next();
            if (listener instanceof AudioPlayerPositionListener) {
                AudioPlayerPositionListener posListener = (AudioPlayerPositionListener)listener;
                // getCurrentPosition and getDuration take the same lock again, which Java monitors
                // allow on the owning thread.
                posListener.onAudioPositionUpdate(getCurrentPosition(), getDuration());
            }
        }
    }

    private synchronized void resetPlayer() {
        m_isPlaying = false;
        m_isStopped = true;
        // Because seekTo also calls fireProgress, position listeners see position 0 right away.
        seekTo(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            // Only user drags seek, so progress set by code does not feed back into the player.
            // The bar value is scaled to milliseconds: with max 1000, progress 250 and duration
            // 200000, this seeks to 250*200000/1000 = 50000.
            seekTo(progress * getDuration() / seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void run() {
        // Each pass checks under the lock whether a track is still loaded and broadcasts progress,
        // then sleeps outside the lock so transport calls are not held up during the delay.
        for (;;) {
            synchronized (this) {
                if (m_loadedFile == null) break;
                fireProgress();
            }
            try {
                Thread.sleep(DELAY);
            }
            catch (InterruptedException ex) {
                // An interrupt is only logged; the loop ends only once the track is unloaded.
                TristanLogger.error(ex);
            }
        }
    }
}
