/*
 * Wraps a platform VideoView inflated from a layout with a play/pause button and a seek bar that
 * share a fading controls panel, and reports loading, start, pause and stop to an optional
 * listener. One Timer thread drives two jobs: a 100 ms repeating refresh task, started on attach
 * and cancelled on detach, and a one-shot task that hides the controls 3 seconds after they were
 * last shown. The seeking, prepared and started flags are shared between those tasks and the UI
 * callbacks: load clears prepared, the prepared callback sets it, and play, pause and stop keep
 * started.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.brisalio.util.Animations;
import com.brisalio.util.ExclusiveManager;
import com.brisalio.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TristanVideoView extends FrameLayout {
    /**
     * A single background thread runs both the refresh and the auto-hide tasks, so their run
     * methods touch views only through posted Runnables.
     */
    private final Timer timer = new Timer("VideoViewWrapperTimer");
    /**
     * Refresh interval in milliseconds for the seek bar and play/pause state.
     */
    private static final long BAR_UPDATE_PERIOD = 100;
    /**
     * Milliseconds the controls stay up after the last showControls(true) before they fade out.
     */
    private static final long BAR_HIDE_DELAY = 3000;

    public TristanVideoView(Context context) {
        this(context, null);
    }

    public TristanVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TristanVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.video_view_layout, this);

        video_view = findViewById(R.id.video_view);
        play_pause_button = findViewById(R.id.play_pause_btn);
        seek_bar = findViewById(R.id.seek_bar);
        controls = findViewById(R.id.controls);

        // Tapping anywhere on the video view shows the controls
        video_view.setOnTouchListener(new OnTouchListener() {
            // Returning true consumes the touch so only this handler reacts; each touch event,
            // moves included, restarts the 3-second hide countdown.
            @Override public boolean onTouch(View v, MotionEvent event) {
                showControls();
                return true; // We consumed the event
            }
        });

        // Play / Pause button
        play_pause_button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Toggles on the player's real state rather than the started flag, so a press
                // before the video is prepared always calls play.
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });

        // Seek bar
        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; setProgress from the refresh task also fires this callback
                // and must not feed back into the player.
                if (! fromUser) {
                    return;
                }

                // Progress is treated as thousandths of the duration: a 60000 ms video at progress
                // 250 seeks to 15000 ms. The long cast keeps duration times progress from
                // overflowing int, which would happen past about 2147 seconds at progress 1000.
                final long new_time = ((long)video_view.getDuration() * progress) / 1000;
                video_view.seekTo((int)new_time);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // While seeking the refresh task skips its updates so the thumb is not pulled back
                // to the playing position, and the controls stay up with no hide countdown.
                seeking = true;
                showControls(false);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Releasing the thumb restarts the normal 3-second hide countdown.
                showControls();
            }
        });

        // Video view
        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mediaPlayer) {
                // From now on the refresh task reads duration, position and buffering from the
                // player instead of mirroring the started flag.
                prepared = true;

                if (null != listener) {
                    listener.onVideoEvent(TristanVideoView.this, Event.LOADED);
                }
            }
        });

        // Initialize XML attributes
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TristanVideoView);

        setPlayPauseDrawable(attributes.getDrawable(R.styleable.TristanVideoView_play_pause_drawable));
        setSeekBarDrawable(attributes.getDrawable(R.styleable.TristanVideoView_seek_bar_drawable));
        setSeekThumbDrawable(attributes.getDrawable(R.styleable.TristanVideoView_seek_thumb_drawable));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Cancelling any leftover task first keeps a repeated attach from running two refresh
        // loops at once.
        if (null != seek_bar_task) {
            seek_bar_task.cancel();
        }

        timer.scheduleAtFixedRate(seek_bar_task = new TimerTask() {
            @Override public void run() {
                // Checked here to avoid posting work during a drag, and again on the UI thread
                // because a drag may begin between the post and its execution.
                if (seeking) return;

                ViewUtils.postOrCleanup(TristanVideoView.this, new Runnable() {
                    @Override public void run() {
                        if (seeking) return;

                        if (prepared) {
                            final int video_duration = video_view.getDuration();
                            final int video_time = video_view.getCurrentPosition();

                            // A zero duration would divide by zero below, so the bar is reset
                            // instead; otherwise 30000 ms into a 120000 ms video gives progress
                            // 250.
                            if (0 == video_duration) {
                                seek_bar.setProgress(0);
                            } else {
                                seek_bar.setProgress((int)(video_time * 1000L / video_duration));
                            }

                            // Buffer percentage runs 0 to 100, so multiplying by 10 matches the 0
                            // to 1000 progress scale; 40% buffered shows at 400.
                            seek_bar.setSecondaryProgress(video_view.getBufferPercentage() * 10);
                            play_pause_button.setSelected(isPlaying());

                        } else {
                            // Before preparation the button shows the state last requested through
                            // play or pause.
                            play_pause_button.setSelected(started);
                        }
                    }
                });
            }
        }, 0, BAR_UPDATE_PERIOD);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops playback, firing STOPPED if it was playing; the refresh task is then cancelled and
        // cleared so the next attach starts fresh.
        stop();

        if (null != seek_bar_task) {
            seek_bar_task.cancel();
            seek_bar_task = null;
        }
    }

    //region Accessors
    public TristanVideoView setPlayPauseDrawable(Drawable drawable) {
        play_pause_button.setImageDrawable(drawable);
        return this;
    }

    public TristanVideoView setSeekBarDrawable(Drawable drawable) {
        seek_bar.setProgressDrawable(drawable);
        return this;
    }

    public TristanVideoView setSeekThumbDrawable(Drawable drawable) {
        seek_bar.setThumb(drawable);
        return this;
    }

    /**
     * Clears prepared so the refresh task falls back to the started flag until the new source is
     * prepared; LOADING is sent after the URI is set and LOADED follows from the prepared
     * callback.
     */
    public TristanVideoView load(Uri uri) {
        play_pause_button.setVisibility(VISIBLE);
        prepared = false;
        video_view.setVideoURI(uri);

        if (null != listener) {
            listener.onVideoEvent(this, Event.LOADING);
        }

        return this;
    }

    public TristanVideoView play() {
        // Only a change from not playing claims VIDEO access and fires STARTED; the callback
        // handed to the manager pauses this view, and the field keeps a reference to it.
        if (! isPlaying()) {
            ExclusiveManager.get().beginExclusiveAccess(ExclusiveManager.Access.VIDEO,
                exclusive_interrupt = new Runnable() {
                    @Override public void run() {
                        pause();
                    }
                }
            );

            video_view.start();

            if (null != listener) {
                listener.onVideoEvent(TristanVideoView.this, Event.STARTED);
            }
        }

        // Set even when already playing, so the button reflects the request before preparation.
        started = true;

        return this;
    }

    public TristanVideoView pause() {
        if (isPlaying()) {
            video_view.pause();

            if (null != listener) {
                listener.onVideoEvent(TristanVideoView.this, Event.PAUSED);
            }
        }

        // Cleared unconditionally, so pausing a view that is not playing still updates the
        // pre-preparation button state.
        started = false;

        return this;
    }

    public TristanVideoView stop() {
        // As with pause, stopPlayback and STOPPED happen only if the player was playing.
        if (isPlaying()) {
            video_view.stopPlayback();

            if (null != listener) {
                listener.onVideoEvent(TristanVideoView.this, Event.STOPPED);
            }
        }

        started = false;

        return this;
    }

    public boolean isPlaying() {
        return video_view.isPlaying();
    }

    public TristanVideoView showControls() {
        return showControls(true);
    }

    public TristanVideoView showControls(boolean auto_hide) {
        // Fades in when hidden or while another animation, such as a fade-out, is attached; a
        // panel already steadily visible is left alone so repeated touches do not restart the
        // fade.
        if ((VISIBLE != controls.getVisibility()) || (null != controls.getAnimation())) {
            controls.clearAnimation();
            Animations.fadeIn().start(controls);
        }

        // The pending hide is cancelled so only the newest call's countdown can hide the controls.
        if (null != controls_task) {
            controls_task.cancel();
        }

        if (auto_hide) {
            timer.schedule(controls_task = new TimerTask() {
                @Override public void run() {
                    // TimerTask runs on the timer thread, so the hide is posted to the UI thread.
                    post(new Runnable() {
                        @Override public void run() {
                            hideControls();
                        }
                    });
                }
            }, BAR_HIDE_DELAY);
        }

        return this;
    }

    public TristanVideoView hideControls() {
        // Clearing first stops any running fade so the fade-out starts fresh; the pending hide
        // task is dropped because its work is done.
        controls.clearAnimation();
        Animations.fadeOut().start(controls);

        if (null != controls_task) {
            controls_task.cancel();
            controls_task = null;
        }

        return this;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public enum Event {
        LOADING,
        LOADED,
        STARTED,
        PAUSED,
        STOPPED
    }

    public interface Listener {
        void onVideoEvent(TristanVideoView video_view, Event event);
    }
    //endregion

    //region Member variables
    private final VideoView video_view;
    private final ImageButton play_pause_button;
    private final SeekBar seek_bar;
    private final View controls;
    private Listener listener;
    private TimerTask seek_bar_task;
    private TimerTask controls_task;
    private Runnable exclusive_interrupt;
    private boolean prepared = false;
    private boolean seeking = false;
    private boolean started = false;
    //endregion
}
