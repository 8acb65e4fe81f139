/*
 * Shows a play/pause button and seek bar that drive the shared AudioController singleton, and can
 * draw a time bubble above the seek bar's thumb while the user drags it. loadPlayer hands a file
 * to the controller and then registers this view as its listener. Controller events then update
 * the button and are forwarded as Event values to the registered listeners. Position updates move
 * the seek bar on a posted runnable and reach only the listeners that implement
 * AudioPlayerPositionListener. Detaching from the window unloads the controller when this view
 * loaded a file, and reattaching loads that file again.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.common.collect.ImmutableList;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.AudioController;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class AudioPlayer extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        AudioController.AudioPlayerPositionListener {

    /**
     * Milliseconds the time bubble stays visible after a drag ends; dispatchDraw compares it with
     * System.currentTimeMillis() minus m_stopDragTimestamp.
     */
    private static final int TIME_BUBBLE_DISMISS_TIMEOUT = 2000;

    public enum Event {
        LOADED,
        STARTED,
        PAUSED,
        STOPPED,
        FINISHED
    };

    public interface AudioPlayerListener {
        void onPlayerEvent(Event event);
    }

    public interface AudioPlayerPositionListener extends AudioPlayerListener {
        void onPlayerUpdate(int position, int duration);
    }

    private ImageButton m_playPauseButton;
    private SeekBar m_seekBar;
    private boolean m_isAttached = false;
    private Drawable m_playButtonDrawable;
    private Drawable m_pauseButtonDrawable;
    private Drawable m_thumb;
    private Drawable m_progress;
    private Bitmap m_timeBubble = null;
    private int m_timeBubbleYOffset;
    private int[] m_coords = new int[2];
    private Paint m_paint;
    /**
     * Set only by loadPlayer; onAttachedToWindow uses it to reload after a detach, and detach and
     * UNLOADED handling only clean up when it is non-null.
     */
    private File file;

    private boolean m_isDragging = false;
    /**
     * cleanupPlayer backdates this by the full timeout, so the bubble test in dispatchDraw fails
     * at once after cleanup.
     */
    private long m_stopDragTimestamp;

    /**
     * onAudioEvent iterates this list directly, while position updates iterate a copy so listeners
     * can add or remove themselves during the callback.
     */
    private final List<AudioPlayerListener> m_listeners = new LinkedList<>();

    /**
     * Last values reported by the controller, used to drop repeated updates; duration is set to -1
     * on attach and cleanup so the next real update is not mistaken for a duplicate.
     */
    private int position;
    private int duration;

    public AudioPlayer(Context context) {
        super(context);
        init(context, null);
    }

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioPlayer);
        m_playButtonDrawable = a.getDrawable(R.styleable.AudioPlayer_playButton);
        m_pauseButtonDrawable = a.getDrawable(R.styleable.AudioPlayer_pauseButton);
        m_thumb = a.getDrawable(R.styleable.AudioPlayer_thumb);
        m_progress = a.getDrawable(R.styleable.AudioPlayer_progress);
        // Without an explicit layout attribute, the default audio_player_layout is inflated; a
        // timeBubble of 0 means no bubble is drawn.
        int layoutId = a.getResourceId(R.styleable.AudioPlayer_player_layout, R.layout.audio_player_layout);
        int timeBubbleRes = a.getResourceId(R.styleable.AudioPlayer_timeBubble, 0);
        int timeBubbleFontSize = a.getDimensionPixelSize(R.styleable.AudioPlayer_timeBubbleFontSize,
                getResources().getDimensionPixelSize(R.dimen.audio_player_time_bubble_default_font_size));
        String timeBubbleFontName = a.getString(R.styleable.AudioPlayer_timeBubbleTypefaceFilename);
        m_timeBubbleYOffset = a.getDimensionPixelSize(R.styleable.AudioPlayer_timeBubbleYOffset, 0);

        // The layout must provide views with ids play_pause_btn and seekbar, because both are used
        // below without null checks.
        inflate(context, layoutId, this);
        setWillNotDraw(false);

        m_playPauseButton = (ImageButton) findViewById(R.id.play_pause_btn);
        m_playPauseButton.setOnClickListener(this);

        m_seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (m_thumb != null) {
            m_seekBar.setThumb(m_thumb);
        }

        if (m_progress != null) {
            m_seekBar.setProgressDrawable(m_progress);
        }

        m_seekBar.setOnSeekBarChangeListener(this);
        // The paint exists only together with the bubble bitmap, so the null check on m_timeBubble
        // in dispatchDraw also guards m_paint.
        if (timeBubbleRes > 0) {
            m_timeBubble = BitmapFactory.decodeResource(getResources(), timeBubbleRes);
            m_paint = new Paint();
            m_paint.setTextAlign(Paint.Align.CENTER);
            m_paint.setTextSize(timeBubbleFontSize);
            m_paint.setColor(Color.BLACK);
            // A null typeface keeps the paint's default font.
            Typeface typeface = AssetTypeface.getTypeface(context, timeBubbleFontName);
            if (typeface != null) {
                m_paint.setTypeface(typeface);
            }
        } else {
            m_timeBubble = null;
            m_paint = null;
        }

        // Starts unsynced with the controller: play image, progress 0, and both controls disabled
        // until attached and loaded.
        resetControls(false);
        enableControls(false);

        a.recycle();
    }

    /**
     * Replaces every registered listener with the given one.
     */
    @Deprecated
    public void setListener(AudioPlayerListener listener) {
        m_listeners.clear();
        addListener(listener);
    }

    public void addListener(AudioPlayerListener listener) {
        m_listeners.add(listener);
    }

    public void removeListener(AudioPlayerListener listener) {
        m_listeners.remove(listener);
    }

    public boolean loadPlayer(File file) {
        return loadPlayer(file, null, null);
    }

    /**
     * Any previous attachment is cleaned up and the controller unloaded first. On failure, file
     * stays set, so a later onAttachedToWindow tries to load it again.
     */
    public boolean loadPlayer(File file, @Nullable String title, @Nullable Bitmap albumArtwork) {
        unloadPlayer();
        this.file = file;
        boolean success = AudioController.get().loadPlayer(file, title, albumArtwork);
        if (success) {
            return attachPlayer();
        }
        return false;
    }

    /**
     * Controls are enabled now only if the controller already holds audio; otherwise the LOADED
     * event enables them.
     */
    protected void attachToAudioController() {
        duration = -1;
        AudioController.get().addListener(this);
        if (AudioController.get().isLoaded()) {
            enableControls(true);
        }
        m_isAttached = true;
    }

    /**
     * With autoSync false, the controller is not queried and the controls show play at position 0.
     * Example with autoSync: duration 200000 ms, position 50000 and max 100 give 50000 * 100 /
     * 200000 = 25.
     */
    private void resetControls(boolean autoSync) {
        boolean isPlaying = autoSync && AudioController.get().isPlaying();
        Drawable buttonDrawable = isPlaying ? m_pauseButtonDrawable : m_playButtonDrawable;
        if (buttonDrawable != null) {
            m_playPauseButton.setImageDrawable(buttonDrawable);
        }

        m_playPauseButton.setSelected(isPlaying);

        int duration = autoSync ? AudioController.get().getDuration() : 0;
        int position = autoSync ? AudioController.get().getCurrentPosition() : 0;
        m_seekBar.setProgress(duration != 0 ? position * m_seekBar.getMax() / duration : 0);
    }

    /**
     * Only changes the enabled state; clicks and seeks are still gated separately by m_isAttached.
     */
    protected void enableControls(boolean enabled) {
        m_playPauseButton.setEnabled(enabled);
        Drawable enableBtn = m_playPauseButton.getDrawable();
        m_playPauseButton.setImageDrawable(null);
        m_playPauseButton.setImageDrawable(enableBtn);
        m_seekBar.setEnabled(enabled);
    }

    public void resetPlayPauseButton() {
        m_playPauseButton.setImageDrawable(m_playButtonDrawable);
        m_playPauseButton.setSelected(false);
    }

    public void unloadPlayer() {
        cleanupPlayer(true);
    }

    /**
     * Always returns true; it can also rejoin audio the controller already holds, and then syncs
     * the button and progress with the controller's state.
     */
    public boolean attachPlayer() {
        attachToAudioController();
        resetControls(true);
        return true;
    }

    /**
     * Stops listening and disables the controls, but leaves the audio loaded in the controller.
     */
    public void detachPlayer() {
        cleanupPlayer(false);
    }

    /**
     * The early return makes repeated cleanups no-ops. Only the flag, timestamp, duration and
     * listener removal run under the lock; unloading and disabling happen after it is released.
     */
    private void cleanupPlayer(boolean unload) {
        synchronized (this) {
            if (!m_isAttached) {
                return;
            }

            m_isAttached = false;
            m_stopDragTimestamp = System.currentTimeMillis() - TIME_BUBBLE_DISMISS_TIMEOUT;
            duration = -1;
            AudioController.get().removeListener(this);
        }

        if (unload) {
            AudioController.get().unloadPlayer();
        }

        enableControls(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Restores playback state after onDetachedFromWindow unloaded it, but only for a view that
        // loaded its own file.
        if (file != null && !m_isAttached) {
            loadPlayer(file);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (file != null) {
            unloadPlayer();
        }

        // Drops runnables still pending from onAudioPositionUpdate.
        ViewUtils.cleanupPosts(this);
    }

    @Override
    public void onClick(View v) {
        if (!m_isAttached) {
            return;
        }

        // Chooses the action from the controller's playing state, not from the button's selected
        // state.
        if (v == m_playPauseButton) {
            if (!AudioController.get().isPlaying()) {
                startPlayer();
            } else {
                pause();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!m_isAttached) {
            return;
        }

        // Only touches by the user seek; progress set by position updates arrives with fromUser
        // false and causes no seek. Example: progress 30 of max 100 with duration 200000 seeks to
        // 60000.
        if (fromUser) {
            int duration = AudioController.get().getDuration();
            AudioController.get().seekTo(progress * duration / seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        m_isDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        m_isDragging = false;
        m_stopDragTimestamp = System.currentTimeMillis();
    }

    /**
     * Does nothing while detached or already playing; notifyAll wakes any thread waiting on this
     * view's monitor.
     */
    public synchronized void startPlayer() {
        if (!m_isAttached || AudioController.get().isPlaying()) {
            return;
        }

        AudioController.get().startPlayer();
        notifyAll();
    }

    /**
     * Reads the controller directly, even when this view is not attached.
     */
    public int getCurrentPosition() {
        return AudioController.get().getCurrentPosition();
    }

    public synchronized void seekTo(int position) {
        if (!m_isAttached) {
            return;
        }

        AudioController.get().seekTo(position);
    }

    public synchronized void pause() {
        if (!m_isAttached) {
            return;
        }

        AudioController.get().pause();
        notifyAll();
    }

    public synchronized void stop() {
        if (!m_isAttached) {
            return;
        }

        AudioController.get().stop();
        notifyAll();
    }

    /**
     * Same result as isAttached.
     */
    @Deprecated
    public boolean isLoaded() {
        return isAttached();
    }

    public boolean isAttached() {
        return m_isAttached;
    }

    /**
     * seekTo does nothing when detached, so then only the controls are reset.
     */
    protected synchronized void resetPlayer() {
        resetControls(false);
        seekTo(0);
    }

    /**
     * Example: position 125400 ms gives 125 s, shown as 2:05; when detached it shows 0:00.
     * Locale.US keeps the digits fixed.
     */
    private synchronized String getFormattedTime() {
        int minutes = 0;
        int seconds = 0;
        if (m_isAttached) {
            seconds = AudioController.get().getCurrentPosition() / 1000;
            minutes = seconds / 60;
            seconds = seconds % 60;
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (m_timeBubble == null || !m_isAttached) {
            // Timebubble resource wasn't specified or AudioPlayer isn't loaded
            return;
        }

        // The bubble shows while dragging and for 2000 ms after the drag ends.
        if (m_isDragging || System.currentTimeMillis() - m_stopDragTimestamp < TIME_BUBBLE_DISMISS_TIMEOUT) {
            // Map the seek bar's progress back to our width for positioning
            int barXMin = m_playPauseButton.getWidth();
            int barWidth = m_seekBar.getWidth() - m_seekBar.getPaddingLeft() - m_seekBar.getPaddingRight();
            // Example: button width 48, left padding 0, bar width 200, progress 50 of 100, thumb
            // width 30 and bubble width 60 give 48 + 100 + 10 - 30 = 128.
            int drawTo = barXMin + getPaddingLeft() + barWidth * m_seekBar.getProgress() / m_seekBar.getMax() +
                    (m_thumb != null ? m_thumb.getIntrinsicWidth() / 3 : 0) - m_timeBubble.getWidth() / 2;
            // The bottom edge sits at the vertical middle of the seek bar's content, measured up
            // from this view's bottom, then raised by the configured offset.
            int drawBottom = getHeight() - (m_seekBar.getHeight() - m_seekBar.getPaddingBottom() - m_seekBar.getPaddingTop()) / 2 - m_timeBubbleYOffset;

            getLocationOnScreen(m_coords);

            canvas.drawBitmap(m_timeBubble, drawTo, drawBottom - m_timeBubble.getHeight(), null);
            // The paint's centered alignment centers the text on the bubble; the y value is the
            // text baseline at the bubble's vertical middle.
            canvas.drawText(getFormattedTime(), drawTo + m_timeBubble.getWidth() / 2,
                    drawBottom - m_timeBubble.getHeight() / 2, m_paint);

            // The bubble's rectangle is shifted by this view's screen position before the root
            // view invalidates it.
            int left = drawTo + m_coords[0];
            int top = drawBottom + m_coords[1] - m_timeBubble.getHeight();
            int right = left + m_timeBubble.getWidth();
            int bottom = top + m_timeBubble.getHeight();

            // Invalidate the bubble's on-screen area on the root view
            getRootView().invalidate(left, top, right, bottom);
        }
    }

    @Override
    public void onAudioEvent(AudioController.Event audioEvent) {
        // Stays null for controller events that have no Event counterpart, so listeners hear
        // nothing for those.
        Event event = null;
        switch (audioEvent) {
            case LOADED:
                enableControls(true);
                event = Event.LOADED;
                break;
            case STARTED:
                if (m_pauseButtonDrawable != null) {
                    m_playPauseButton.setImageDrawable(m_pauseButtonDrawable);
                }
                m_playPauseButton.setSelected(true);
                event = Event.STARTED;
                break;
            case STOPPED:
                if (m_playButtonDrawable != null) {
                    m_playPauseButton.setImageDrawable(m_playButtonDrawable);
                }
                m_playPauseButton.setSelected(false);
                event = Event.STOPPED;
                break;
            case PAUSED:
                if (m_playButtonDrawable != null) {
                    m_playPauseButton.setImageDrawable(m_playButtonDrawable);
                }
                m_playPauseButton.setSelected(false);
                event = Event.PAUSED;
                break;
            case FINISHED:
                // Puts the button back to play and seeks to 0.
                resetPlayer();
                event = Event.FINISHED;
                break;
            // Falls through to default and forwards no event; cleanup runs only if this view
            // loaded a file, and the controller is not unloaded again.
            case UNLOADED:
                if (file != null) {
                    cleanupPlayer(false);
                }
            default:
                // Either we don't care about the event OR we're not loaded, nothing to do.
                break;
        }

        if (event != null) {
            for (AudioPlayerListener listener : m_listeners) {
                listener.onPlayerEvent(event);
            }
        }
    }

    @Override
    public void onAudioPositionUpdate(int position, int duration) {
        // Identical position and duration are ignored, so no runnable is posted.
        if (this.position == position && this.duration == duration) {
            return;
        }

        this.position = position;
        this.duration = duration;

        // The fields are written before posting and read when the runnable runs, so it may use
        // values from a later update.
        ViewUtils.postOrCleanup(this, new Runnable() {
            @Override
            public void run() {
                // Example: position 30000, duration 120000 and max 100 give progress 25; a zero
                // duration gives 0.
                int progress = AudioPlayer.this.duration == 0 ? 0 : AudioPlayer.this.position *
                        AudioPlayer.this.m_seekBar.getMax() / AudioPlayer.this.duration;
                // With the default buffer percent of 0, the secondary progress stays 0; 40 percent
                // of max 100 would give 40.
                int secondaryProgress = getBufferPercent() * AudioPlayer.this.m_seekBar.getMax() / 100;
                m_seekBar.setProgress(progress);
                m_seekBar.setSecondaryProgress(secondaryProgress);

                // Copy in case the listener list changes as a part of this notification
                for (final AudioPlayerListener listener : ImmutableList.copyOf(m_listeners)) {
                    if (listener instanceof AudioPlayerPositionListener) {
                        AudioPlayerPositionListener positionlistener = (AudioPlayerPositionListener) listener;
                        positionlistener.onPlayerUpdate(AudioPlayer.this.position, AudioPlayer.this.duration);
                    }
                }
            }
        });
    }

    /**
     * Returns the current buffer percent, value should be the percentage of the clip currently buffered
     * on a scale of 0 - 100.
     *
     * Note: This value should only be used for progress indication and is updated with the full audio progress
     * @return The buffer percent
     */
    protected int getBufferPercent() {
        // Default reports nothing buffered; subclasses can override to fill the secondary
        // progress.
        return 0;
    }
}
