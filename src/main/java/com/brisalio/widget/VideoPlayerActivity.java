/*
 * Fullscreen player built in code: a frame holds a VideoView with a MediaController and a loading
 * overlay that is removed when the player is prepared, at which point playback starts. The
 * activity result carries a JavaScript call string giving how far playback got, set on completion
 * with the completion time as both time and duration, or on back press before completion with
 * position and duration in seconds. Setting the result also ends the named timed event passed in
 * the intent, if any.
 */
package com.brisalio.widget;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.brisalio.util.Debug;
import com.brisalio.util.TristanLogger;
import com.brisalio.view.VideoView;

import java.util.Locale;

/**
 * Plays a video fullscreen.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener {
    private VideoView m_videoView;
    /**
     * Set only by the completion callback; it stops a later back press from overwriting the
     * completion result.
     */
    private boolean videoFinished = false;
    /**
     * Result extra holding the JavaScript callback to evaluate once playback finishes or the
     * user leaves the video.
     */
    public static final String JS_EVENT = "js_event";
    /**
     * Intent extra naming the Flurry timed event to end once playback finishes or the user
     * leaves the video.
     */
    public static final String FLURRY_EVENT_TO_END = "flurry_event";
    private View loadingView;
    private Uri m_videoUri;
    private FrameLayout frame;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        frame = new FrameLayout(this);
        FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        m_videoView = new VideoView(this);
        MediaController mc = new MediaController(this);
        m_videoView.setMediaController(mc);
        m_videoView.setOnErrorListener(this);
        frame.addView(m_videoView, fl_lp);
        setContentView(frame);
        
        // Added after the video view, so it draws above it until onPrepared removes it.
        loadingView = View.inflate(this, R.layout.video_loading_layout, null);
        frame.addView(loadingView);
        
        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Removing the overlay first reveals the video as playback starts.
                frame.removeView(loadingView);
                m_videoView.start();
            }
        });
        m_videoView.setOnCompletionListener(new VideoView.VideoOnCompletionListener() {
            @Override
            public void onComplete(MediaPlayer mp, float completionTime) {
                videoFinished = true;

                Debug.print("[VideoPlayerActivity] playback completed for " + m_videoUri);
                // The same value is passed as time and duration, so the reported time equals the
                // reported duration.
                createJsFinishEvent(completionTime, completionTime);
                finish();
            }
        });
        m_videoView.setOnDestroyedListener(new VideoView.OnDestroyedListener() {
            @Override
            public void onDestroyed(MediaPlayer mp) {
                if (!videoFinished) {
                }
            }
        });
        m_videoUri = i.getData();
        if (m_videoUri != null) {
            try {
                // A URI without a scheme is not handed to the view, but start, focus and
                // keep-screen-on still run; any exception here is logged and the activity stays
                // open.
                if (m_videoUri.getScheme() != null) {
                    m_videoView.setVideoURI(m_videoUri);
                }
                m_videoView.start();
                m_videoView.requestFocus();
                m_videoView.setKeepScreenOn(true);
            } catch (Exception e) {
                TristanLogger.error(e);
            }
        }


    }

    @Override
    public void onBackPressed() {
        if(!videoFinished) {
            // Position and duration come in milliseconds and are divided by 1000: 45300 ms becomes
            // 45.3 seconds.
            createJsFinishEvent((float)m_videoView.getCurrentPosition() / 1000, (float)m_videoView.getDuration() / 1000);
        }
        super.onBackPressed();
    }
    
    
    private void createJsFinishEvent(float time, float duration) {
        String flurryEvent = getIntent().getStringExtra(FLURRY_EVENT_TO_END);
        if (flurryEvent != null) {
            TristanLogger.endTimedEvent(flurryEvent);
        }
        Intent intent = new Intent();
        // Locale.US keeps a period as the decimal separator so the numbers parse as JavaScript
        // literals; %f prints six decimals, e.g. 'time' : 45.300000.
        intent.putExtra(JS_EVENT, String.format(Locale.US, "__video_listener_internal({ 'event' : 'finish', 'time' : %f, 'duration' : %f})", time, duration));
        // The result is recorded here and returned to the caller once the activity finishes.
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Debug.print("[VideoPlayerActivity] playback failed for " + m_videoUri);
        // Returning false reports the error as not handled by this listener.
        return false;
    }


}
