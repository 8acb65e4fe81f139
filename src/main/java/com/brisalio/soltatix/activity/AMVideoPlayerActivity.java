/*
 * Full-screen player for one stop-section video, looked up by the file id in its intent. onCreate
 * resolves the file through Datastore, wires the view's prepare, completion and play/pause
 * callbacks to this activity and sets the URI. onPrepared hides the spinner, starts playback and
 * sets up subtitle tracks. A play-time analytics span opens on a play and closes on pause, back or
 * completion; closing logs position, duration and reached percentage and resets started so the
 * next play opens a new span.
 */
package com.brisalio.soltatix.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.ProgressBar;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.controller.AMMediaController;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.AMVideoView;
import com.brisalio.soltatix.views.StopSectionView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.TristanLogger;

import java.util.Locale;
import java.util.Map;

public class AMVideoPlayerActivity
	extends ActivityBase
	implements MediaPlayer.OnCompletionListener
	,MediaPlayer.OnPreparedListener
	,AMVideoView.PlayPauseListener
{
	private static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";

	/**
	 * Only a positive media id starts the player; 0 or a negative id does nothing.
	 */
	public static void start(Context context, Stop.StopSectionByLanguage stopSection) {
		long mediaId = stopSection.media;
        if (mediaId > 0) {
            Intent i = new Intent(context, AMVideoPlayerActivity.class);
            i.putExtra(EXTRA_VIDEO_ID, mediaId);
            context.startActivity(i);
        }
	}

	private AMMediaController mediaController;
	private AMVideoView videoView;
	private ThemedTextView videoSubtitle;
	private Uri videoUri;
	private long videoId;
	private String videoName = "";

	private ProgressBar progressBar;
	/**
	 * Set on completion so the closing event reports the full duration rather than the current
	 * position.
	 */
	private boolean isVideoFinishPlaying = false;
    /**
     * Captured from the view on the first play of a span and used as the denominator of the
     * reached percentage.
     */
    private int lastVideoDuration = 0;
    /**
     * Guards flurryEndTimedEvent so a span is logged only after a play opened it.
     */
    private boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_video_player);

		videoView = (AMVideoView) findViewById(R.id.videoView);
		videoSubtitle = (ThemedTextView)findViewById(R.id.videoSubtitle);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		// A missing extra gives 0; when no file exists for the id, onCreate returns before the
		// controller and listeners are set.
		videoId = getIntent().getLongExtra(EXTRA_VIDEO_ID, 0);
		FileVersion version = Datastore.get_file(videoId);
        if (version == null) return;

        String name = version.name;
        // Keeps the text after the last slash, e.g. "media/intro.mp4" gives "intro.mp4"; with no
        // slash lastIndexOf is -1 and the whole name is kept.
        videoName = name.substring(name.lastIndexOf("/")+1);
		videoUri = StopActivity.getVideoUri(version);

    	mediaController = new AMMediaController(this);
		videoView.setMediaController(mediaController);
		videoView.setPlayPauseListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		try {
            // The URI is given to the view only when it has a scheme.
            if(videoUri.getScheme()!=null)
                videoView.setVideoURI(videoUri);
            videoView.setKeepScreenOn(true);
		} catch (Exception e) {
			TristanLogger.error(e);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		this.isVideoFinishPlaying = true;
		// Logged before finish, with lastVideoDuration standing as the play time.
		flurryEndTimedEvent();
		this.finish();
	}


	@Override
	public void onPrepared(final MediaPlayer mp) {
		progressBar.setVisibility(View.GONE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectTrack(mp);
			}
		});
		videoView.start();
		videoView.requestFocus();
		videoView.setKeepScreenOn(true);
	}

	@TargetApi(16)
	private void selectTrack(MediaPlayer mediaPlayer) {
		// Cleared and hidden first so the subtitle stays hidden below API 16 or when there are no
		// text tracks.
		videoSubtitle.setText(null);
		videoSubtitle.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT < 16) return;
		
		Map<String, Integer> timedTextTracks = getTimedTextTracks(mediaPlayer.getTrackInfo());
		if (timedTextTracks.isEmpty()) return;

		applyCaptionStyle();

		mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			public void onTimedText(MediaPlayer mp, final TimedText text) {
				// Each cue replaces the subtitle text; a null or empty cue clears and hides the
				// view.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (text == null || TextUtils.isEmpty(text.getText())) {
							videoSubtitle.setText(null);
							videoSubtitle.setVisibility(View.GONE);
						} else {
							videoSubtitle.setText(text.getText());
							videoSubtitle.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		// The controller receives the language-to-index map and the player.
		mediaController.setTimedTextView(timedTextTracks, mediaPlayer);
	}

	@TargetApi(16)
	private Map<String, Integer> getTimedTextTracks(MediaPlayer.TrackInfo[] trackInfo) {
		Map<String, Integer> tracks = Maps.newHashMap();
		if (Build.VERSION.SDK_INT < 16) return tracks;
		
		for (int index = 0; index < trackInfo.length; index++) {
			MediaPlayer.TrackInfo info = trackInfo[index];
			if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				String lang = new Locale(info.getLanguage()).getDisplayLanguage(new Locale(Datastore.get_language()));
				tracks.put(lang.substring(0, 1).toUpperCase() + lang.substring(1).toLowerCase(), index);
			}
		}

		return tracks;
	}

	@TargetApi(19)
	private void applyCaptionStyle() {
		// The user caption style applies only from API 19 and with captioning on; otherwise the
		// layout's style stays.
		if (Build.VERSION.SDK_INT < 19) return;

		CaptioningManager captioningManager = (CaptioningManager) getSystemService(CAPTIONING_SERVICE);
		if (!captioningManager.isEnabled()) return;

		CaptioningManager.CaptionStyle captionStyle = captioningManager.getUserStyle();

		videoSubtitle.setTypeface(captionStyle.getTypeface());
		videoSubtitle.setBackgroundColor(captionStyle.backgroundColor);
		videoSubtitle.setTextColor(captionStyle.foregroundColor);
	}

	@Override
	public void onVideoPlay() {
        flurryLogEvent();
	}

	@Override
	public void onVideoPause() {
		flurryEndTimedEvent();
	}

    @Override
    public void onBackPressed() {
        flurryEndTimedEvent();
        super.onBackPressed();
    }

    /**
     * Duration is read only on the first play after a reset, so resuming a span keeps the stored
     * value.
     */
    private void flurryLogEvent() {
        if(!started) {
            lastVideoDuration = videoView.getDuration();
            started = true;
        }
    }

    private void flurryEndTimedEvent() {
        if(started) {
            // Otherwise the view's current position in milliseconds.
            int currentTime = isVideoFinishPlaying ? lastVideoDuration : videoView.getCurrentPosition();
            ImmutableMap.Builder<String, String> flurryParams = new ImmutableMap.Builder<String, String>();
            flurryParams.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_ID, "" + videoId);
            flurryParams.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_NAME, videoName);
            flurryParams.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE, Datastore.get_language());
            flurryParams.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE, Flurry.MediaTypes.Video.toString());
            flurryParams.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME, StopSectionView.timeString(currentTime));
            flurryParams.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION, StopSectionView.timeString(lastVideoDuration));
            flurryParams.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT, StopSectionView.formatReachedString(currentTime, false));
            // Whole percent of duration reached, e.g. 45000 of 180000 ms gives 25; 0 with no duration.
            int reached = lastVideoDuration > 0 ? currentTime * 100 / lastVideoDuration : 0;
            flurryParams.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE, StopSectionView.formatReachedString(reached, true));
            ImmutableMap<String, String> params = flurryParams.build();

            TristanLogger.logEvent(Flurry.FLURRY_EVENT_PLAY_MEDIA_FILE, params);
        }
        // Reset even when nothing was logged, so the next onVideoPlay opens a fresh span.
        started = false;
    }
}
