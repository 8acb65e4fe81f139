/*
 * Shows one stop's audio in an auto-triggered popup and drives playback through the shared
 * AudioController singleton. The popup registers as the controller's listener when made front or
 * resumed in front, and leaves on pause or detach. Audio comes from the stop's first language
 * section: a local file loads at once, otherwise AudioDownloader fetches it and calls back into
 * the same loader. Position callbacks refresh the play button and seek bar and mark the stop's
 * milestone once a resource fraction is reached, and a finished track unloads the player and
 * reports the popup to triggeredStopDelegate. Each started play session is logged at most once, on
 * pause, stop or unload.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.data.AudioDownloader;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.AudioController;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.CheckableImageView;

import java.io.File;

public class LocationAudioPopupView extends LocationPopupView implements
        AudioDownloader.Listener, View.OnClickListener,
        AudioController.AudioPlayerPositionListener {
    /**
     * Set by a PAUSED event and cleared only after FINISHED, so a paused front popup still counts
     * as active.
     */
    private boolean audioPaused = false;
    private boolean stopLaunched = false;
    /**
     * Makes setStopMilestoneComplete run once per popup.
     */
    private boolean milestoneComplete = false;
    /**
     * Describes the last load attempt and is 0, with an empty name, after a failed load; used only
     * in the play event's parameters.
     */
    private long loadedFileID = 0;
    private String loadedFileName = "";
    /**
     * Duration captured on STARTED; a positive value means a session is open and not yet logged.
     */
    private int lastAudioDuration = 0;
    /**
     * When positive, this replaces the controller's current position as the logged play time.
     */
    private int playTimeReached = 0;

    public LocationAudioPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayout();
    }

    public LocationAudioPopupView(Context context, Tour tour, Stop stop) {
        super(context, tour, stop);

        initLayout();
    }

    public void makeFront() {
        super.makeFront();

        // Removing before adding keeps the controller from holding this popup twice.
        AudioController.get().removeListener(this);
        AudioController.get().addListener(this);
        startPlaying();
    }

    private void initLayout() {
        // Skipped when stop is null, leaving the controls without tint or listeners.
        if (stop != null) {
            // Configure the image tint
            ImageView playPauseButton = (ImageView) this
                    .findViewById(R.id.play_pause_btn);
            playPauseButton.setColorFilter(TourData.tourColorByTour(tour),
                    PorterDuff.Mode.MULTIPLY);

            playPauseButton.setOnClickListener(this);

            // Wire up the seek bar to the audio controller
            SeekBar seekBar = (SeekBar) findViewById(R.id.player_seekbar);
            // The seek bar reports straight to the controller, so dragging it seeks the shared
            // player.
            seekBar.setOnSeekBarChangeListener(AudioController.get());

            // Set the progress image tint color
            Drawable d = new ClipDrawable(new ColorDrawable(TourData.tourColorByTour(tour)),
                    Gravity.LEFT, ClipDrawable.HORIZONTAL);
            ((SeekBar) this.findViewById(R.id.player_seekbar)).setProgressDrawable(d);
        }
    }

    protected void loadAudio(boolean autoStart) {
        final Stop.StopSectionByLanguage section = stop.byLanguage().sections.get( 0 );

        final File mediaFile = Datastore.getFile(section.media);
        // A missing local file starts a download with the spinner shown; onAudioFileDownloaded
        // then finishes with the same autoStart.
        if( mediaFile != null && mediaFile.exists() )
            loadAudioFile(section.media, mediaFile, autoStart);
        else {
            ViewUtils.viewop(this, R.id.player_loading_spinner).setVisible(true);
            final AudioDownloader downloader = new AudioDownloader( section.media, autoStart );
            downloader.addListener(this);
            downloader.start();
        }
    }

    @Override
    public void onAudioFileDownloaded(long fileId, File file, boolean autoStart) {
        loadAudioFile(fileId, file, autoStart);
    }

    private void loadAudioFile(long fileId, File file, boolean autoStart)
    {
        final TextView tv = (TextView) findViewById(R.id.dialog_text);
        final File image = Datastore.getFile( StopGridView.getFirstAvilableImageIdForStop(stop) );
        Bitmap b = image != null ? BitmapFactory.decodeFile(image.getAbsolutePath()) : null;
        // Hands the dialog text and the stop's first image (null if unavailable) to
        // LocationPopupManager with the audio; the result decides whether the controls show.
        final boolean ok = LocationPopupManager.ensureLoaded( stop.uid, file, autoStart, tv.getText().toString(), b );
        ViewUtils.viewop(this, R.id.player_loading_spinner).setVisible(false);
        if (ok) {
            ViewUtils.viewop(this, R.id.play_pause_btn).setVisible(true);
            ViewUtils.viewop(this, R.id.progress_bar).setVisible(true);
        } else {
            ViewUtils.viewop(this, R.id.play_pause_btn).setVisible(false);
            ViewUtils.viewop(this, R.id.progress_bar).setVisible(false);
        }
        final VersionedModel mediaFile = ok ? Datastore.get_file(fileId) : null;
        // Keeps the part after the last slash, e.g. "audio/en/intro.mp3" gives "intro.mp3"; a name
        // without a slash is kept whole, since lastIndexOf returns -1.
        loadedFileName = mediaFile != null ? mediaFile.name.substring(mediaFile.name.lastIndexOf("/")+1) : "";
        loadedFileID = !ok ? 0 : fileId;
    }

    private void setStopMilestoneComplete() {
        // The delegate is optional here; the visit state is recorded either way.
        if (triggeredStopDelegate != null)
            triggeredStopDelegate.addMilestoneTriggeredStop(this);

        TourData.setStopVisitState(stop.uid);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.location_audio_popup_view;
    }

    @Override
    protected void gotoStop() {
        HomeActivity.goToStop(getContext(), stop.uid, Long.valueOf(tour.uid), false,
                stop.byLanguage().sections.get( 0 ).media);
    }

    public void onPause() {
        super.onPause();
        AudioController.get().removeListener(this);
    }

    public void onResume() {
        super.onResume();

        // Only the front popup takes over the controller, and it reloads audio without auto-start.
        if (isFront) {
            AudioController.get().removeListener(this);
            AudioController.get().addListener(this);

            loadAudio(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach and detach drive listener registration, so a popup taken off the window stops
        // receiving audio events.
        onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        onPause();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDismiss() {
        // Captured before unloadPlayer so it is still the played position; flurryEndTimedEvent
        // prefers it when positive.
        playTimeReached = AudioController.get().getCurrentPosition();
        AudioController.get().unloadPlayer();

        super.onDismiss();
    }

    public void playPause() {
        if ( AudioController.get().isPlaying() ) {
            pause();
        } else {
            play();
        }
    }

    public void pause() {
        final AudioController audio = AudioController.get();
        if( audio.isPlaying() ) {
            audio.pause();
        }
    }

    public void play() {
        final AudioController audio = AudioController.get();
        if( !audio.isPlaying() ) {
            // Playback starts by reloading with autoStart rather than by a direct resume.
            loadAudio(true);
        }
    }

    public void onClick(View v) {
        playPause();
    }

    @Override
    public void onAudioPositionUpdate(int position, int duration) {
        float mileStoneVal = getResources().getFraction(R.fraction.auto_trigger_popup_media_milestone_complete, 1, 1);
        // Example: with a fraction of 0.8 and a 200000 ms track, position 160000 gives 0.8 and
        // completes the milestone.
        if (!milestoneComplete && ((float)position / (float)duration >= mileStoneVal)) {
            milestoneComplete = true;
            setStopMilestoneComplete();
        }

        postUpdatePlayerUIFromAudio();
    }

    protected void postUpdatePlayerUIFromAudio() {
        // Queued onto the view's thread; it reads fresh values from the controller instead of the
        // callback's arguments.
        post(new Runnable() {
            public void run() {
                final AudioController audio = AudioController.get();
                updatePlayerUI(audio.isPlaying(), audio.getCurrentPosition(), audio.getDuration());
            }
        });
    }

    protected void updatePlayerUI(boolean isPlaying, int currentPos,
                                  int totalDurationMs) {
        CheckableImageView playPauseButton = (CheckableImageView) findViewById(R.id.play_pause_btn);
        playPauseButton.setChecked(isPlaying);
        playPauseButton.setContentDescription(getResources().getString(
                isPlaying ? R.string.LABEL_PAUSE : R.string.LABEL_PLAY));
        ((SeekBar) findViewById(R.id.player_seekbar))
                .setProgress(totalDurationMs > 0 ? (currentPos * 100 / totalDurationMs) : 0);
    }

    @Override
    public void onAudioEvent(AudioController.Event event) {
        switch (event) {
            // STARTED only opens a session by recording the duration; PAUSED, UNLOADED and STOPPED
            // close it.
            case STARTED:
                flurryLogEvent();
                break;
            case PAUSED:
            case UNLOADED:
            case STOPPED:
                flurryEndTimedEvent();
                break;
            default: break;
        }

        if (event == AudioController.Event.FINISHED) {
            // The full duration becomes the play time, so a later session log reports the whole
            // track. The unload and the delegate call are posted to the view's thread, and the
            // return skips the UI refresh.
            playTimeReached = lastAudioDuration;

            post(new Runnable() {
                public void run() {
                    AudioController.get().unloadPlayer();

                    triggeredStopDelegate.addTriggeredStop(LocationAudioPopupView.this);

                    audioPaused = false;
                }
            });
            return;
        } else if (event == AudioController.Event.PAUSED) {
            audioPaused = true;
        }

        if (event != AudioController.Event.UNLOADED)
            postUpdatePlayerUIFromAudio();
    }

    private void flurryLogEvent() {
        // Writes no event; the log is written when the session closes, in flurryEndTimedEvent.
        lastAudioDuration = AudioController.get().getDuration();
    }

    private void flurryEndTimedEvent() {
        // Logs at most once per STARTED, because both counters are reset after logging, so a
        // PAUSED followed by UNLOADED logs once.
        if (lastAudioDuration > 0) {
            final AudioController audio = AudioController.get();
            final int audioPlayTime = (playTimeReached > 0) ? playTimeReached : audio.getCurrentPosition();
            ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
            builder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_ID, loadedFileID + "");
            builder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_NAME, loadedFileName);
            builder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE, Datastore.get_language());
            builder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE, Flurry.MediaTypes.Audio.toString());
            builder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME,
                    StopSectionView.timeString(playTimeReached > 0 ? playTimeReached : audio.getCurrentPosition()));
            builder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION, StopSectionView.timeString(lastAudioDuration));
            builder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT, StopSectionView.formatReachedString(audioPlayTime, false));
            // Example: 90000 ms played of 180000 gives 50.
            builder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE, StopSectionView.formatReachedString(audioPlayTime * 100 / lastAudioDuration, true));
            ImmutableMap<String, String> eventParams = builder.build();

            TristanLogger.logEvent(Flurry.FLURRY_EVENT_PLAY_MEDIA_FILE, eventParams);
            lastAudioDuration = 0;
            playTimeReached = 0;
        }
    }

    @Override
    protected boolean isActive() {
        // Active means in front and either playing, or paused since the last finish.
        return isFront && (AudioController.get().isPlaying() || isAudioPause());
    }

    private boolean isAudioPause()
    {
        return audioPaused;
    }

    @Override
    protected void startPlaying()
    {
        loadAudio(false);
    }
}
