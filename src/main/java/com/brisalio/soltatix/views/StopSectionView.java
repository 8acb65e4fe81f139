/*
 * Displays one section of a tour stop inside a scroll view: the titles, the HTML description, an
 * image spinner or timed slideshow, credits and transcript toggles, and an audio or video player
 * bar. setTourAndStop stores the stop and tour colour, styles the controls, and then forces
 * onStopSectionChanged, which rebuilds the media area and loads, downloads or keeps the section's
 * audio. The view serves as the spinner's item source through getSectionByIndex-style helpers that
 * all go through getSection, so sectionIndex and stop are the shared state behind every lookup.
 * Audio controller events and position updates are posted to the UI thread, where they refresh the
 * play button, the times, the seek bar and the timed slide, and they open and close a timed
 * analytics event. onMeasure predicts the spinner height from the first image's bounds, and
 * onLayout animates the spinner toward that predicted height.
 */
package com.brisalio.soltatix.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.AMVideoPlayerActivity;
import com.brisalio.soltatix.activity.CameraActivity;
import com.brisalio.soltatix.activity.StopActivity;
import com.brisalio.soltatix.controller.HyperlinkAdapter;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AudioDownloader;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.AudioController;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.TristanImageView;
import com.brisalio.widget.TristanScrollView;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Scrollable view showing the current section of a stop: titles, description, media and player controls.
 */
public class StopSectionView extends TristanScrollView
        implements AudioDownloader.Listener, InfiniteSpinner.Delegate,
                   StopFooterView.ISectionListener, AudioController.AudioPlayerPositionListener,
                InfiniteSpinner.SpinnerAccessibilityDelegate {

    /**
     * Duration in milliseconds cached when an analytics play session starts; 0 means it has not
     * been cached yet, so the end-of-session code asks the controller instead.
     */
    private int lastAudioDuration = 0;
    /**
     * Last playback position in milliseconds seen by updatePlayerUI; the end-of-session event
     * prefers it over the controller's live position when it is above 0.
     */
    private int lastAudioPosition = 0;

    /**
     * File version id of the audio loaded for this section, or 0 when no player was loaded; it is
     * reported with the analytics event.
     */
    private long loadedFileID = 0;
    /**
     * Last path segment of the loaded audio file's name, or empty when none is known.
     */
    private String loadedFileName = "";

    /**
     * Set once playback was started by the user or by the auto-play retry; while it is false, a
     * PAUSED event with auto-play enabled restarts playback instead of ending the analytics
     * session.
     */
    private boolean isAudioAutoPlayed = false;

    /**
     * Cleared by onMeasure when a multi-item section's first image is not on disk yet, so later
     * measures keep the unstretched box instead of resizing to the image once it arrives.
     */
    private boolean shouldResizeAfterDownload = true;
    /**
     * Spinner height in pixels that onMeasure predicted; onLayout animates the spinner toward it.
     */
    private int spinnerHeight = 0;

    /**
     * True when the current image section has at least one image with a thumbnail or a
     * description; zoom() opens the zoom screen only when this is set.
     */
    private boolean enableZoom = false;

    /**
     * Empty view with a fixed height, used for a video with no still image and as the first slide
     * when a timed slideshow's first image starts after time 0.
     */
    private class PlaceholderView extends View {
        public PlaceholderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the full offered width, or 0 when the width is unconstrained, and always uses
            // the placeholder height dimension whatever height was offered.
            setMeasuredDimension(
                    View.MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                            ? 0
                            : View.MeasureSpec.getSize(widthMeasureSpec),

                    getResources().getDimensionPixelSize(R.dimen.stop_section_placeholder_height));
        }
    }

    public StopSectionView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the section layout into this scroll view and wires the controls once; the content
     * is filled in later by setTourAndStop and onStopSectionChanged.
     */
    public StopSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFadingEdgeLength(0);
        inflate(context, R.layout.stop_section, this);

        InfiniteSpinner spinner = (InfiniteSpinner) findViewById(R.id.media_spinner);
        // The spinner scrolls only with more than one item and no timed slideshow; it never
        // repeats items, and it sizes each child to exactly the spinner's measured width.
        spinner.setConfig(new InfiniteSpinner.Config() {
            public boolean shouldScroll(InfiniteSpinner spinner) {
                return getSpinnerItemCount(spinner) > 1 && !getSection().hasTimedSlideshow();
            }

            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                return false;
            }

            public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int measuredWidth, int measuredHeight, View child) {
                return MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
            }
        });
        findViewById(R.id.media_control_credit).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Toggles the credits: they are shown when currently GONE and hidden otherwise,
                // which also changes the control bar background.
                showHideCredits(findViewById(R.id.media_credits).getVisibility() == View.GONE);
            }
        });

        findViewById(R.id.media_control_transcript).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Same toggle for the transcript, without any background change.
                ViewUtils.viewop(StopSectionView.this, R.id.media_transcript).setVisible(findViewById(R.id.media_transcript).getVisibility() == View.GONE);
            }
        });
        findViewById(R.id.media_control_zoom).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                zoom();
            }
        });
        // Without image zoom the credits cannot be read on a zoom screen, so the text view is
        // allowed to grow to any number of lines without an ellipsis.
        if (!AMConfig.isImageZoomEnabled()) {
            TextView creditView = (TextView) findViewById(R.id.media_credits);
            creditView.setMaxLines(Integer.MAX_VALUE);
            creditView.setEllipsize(null);
        }
        findViewById(R.id.player_playpause).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                playPause();
            }
        });
        ((SeekBar) findViewById(R.id.player_seekbar)).setOnSeekBarChangeListener(AudioController.get());
    }

    /**
     * Null in, null out; otherwise the text gets paragraph directional marks, is trimmed, and is
     * converted with the regular HTML style.
     */
    private CharSequence htmlRegular(CharSequence string) {
        if (string == null) {
            return null;
        }
        return AMConfig.htmlRegular(StringUtils.stringWithParagraphDirectionalMarks(string).toString().trim());
    }

    /**
     * Like htmlRegular, but links are coloured with the tour colour and opened through a
     * HyperlinkAdapter.
     */
    private CharSequence htmlRegularWithLink(CharSequence string) {
        if (string == null) {
            return null;
        }
        return AMConfig.htmlRegularWithLink(StringUtils.stringWithParagraphDirectionalMarks(string).toString().trim(), tourColor, new HyperlinkAdapter(getContext()));
    }

    /**
     * Like htmlRegular, but uses the light HTML style.
     */
    private CharSequence htmlLight(CharSequence string) {
        if (string == null) {
            return null;
        }
        return AMConfig.htmlLight(StringUtils.stringWithParagraphDirectionalMarks(string).toString().trim());
    }

    private Stop stop = null;
    private int tourColor = 0;

    /**
     * Binds a stop and shows its section 0; stopSectionFileId is the audio file id that is already
     * loaded, or 0, and onStopSectionChanged uses it to keep that audio playing.
     */
    public synchronized void setTourAndStop(Tour tour, Stop stop, long stopSectionFileId) {
        this.stop = stop;
        this.tourColor = TourData.tourColorByTour(tour);

        // Titles are cleared first so that a stop without language data does not keep the previous
        // stop's text.
        ViewUtils.viewop(this, R.id.stop_title).setTextOrHide("");
        ViewUtils.viewop(this, R.id.stop_subtitle).setTextOrHide("");
        if (stop != null) {
            int tourColor = TourData.tourColorByTour(tour);
            // The zoom, credit and transcript labels, the play button and the seek bar fill all
            // take the tour colour.
            ViewUtils.viewop(this, R.id.media_control_zoom).colorText(tourColor);
            ViewUtils.viewop(this, R.id.media_control_credit).colorText(tourColor);
            ViewUtils.viewop(this, R.id.media_control_transcript).colorText(tourColor);
            ViewUtils.viewop(this, R.id.player_playpause).colorImage(tourColor);
            ColorDrawable fillColor = new ColorDrawable(tourColor);
            // The seek bar progress is a solid colour clipped from the left, so the filled width
            // follows the progress level.
            ClipDrawable progressDrawable = new ClipDrawable(fillColor, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            SeekBar seekbar = ((SeekBar) findViewById(R.id.player_seekbar));
            seekbar.setProgressDrawable(progressDrawable);

            // Stop-level text is applied here; onStopSectionChanged may later replace the titles
            // and description with the section's own.
            Stop.StopByLanguage stopByLanguage = stop.byLanguage();
            if (stopByLanguage != null) {
                // Set the title and description
                if (isPhotoPointStop()) {
                    findViewById(R.id.photo_point_title).setVisibility(View.VISIBLE);
                    ((ThemedTextView)findViewById(R.id.photo_point_title)).setText(S.LABEL_PHOTO_POINT());
                }
                ((ThemedTextView)findViewById(R.id.stop_title)).setHtml(stopByLanguage.title);
                ((ThemedTextView)findViewById(R.id.stop_subtitle)).setHtml(stopByLanguage.subtitle);
                ViewUtils.viewop(this, R.id.stop_title).setVisible(!TextUtils.isEmpty(stopByLanguage.title));
                ViewUtils.viewop(this, R.id.stop_subtitle).setVisible(!TextUtils.isEmpty(stopByLanguage.subtitle));
                ((ThemedTextView)findViewById(R.id.section_description)).setHtml(stopByLanguage.description, tourColor, new HyperlinkAdapter(getContext()));
                // The rule under the description appears only when the description has non-blank
                // text.
                ViewUtils.viewop(this, R.id.bottom_rule).setVisible(stopByLanguage.description != null && stopByLanguage.description.trim().length() > 0);
                TristanTextView tv = (TristanTextView) findViewById(R.id.section_description);
                tv.setLinksClickable(true);
                // The link movement method is what makes links in the HTML description respond to
                // taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                if (this.isPhotoPointStop()) {
                    ThemedTextView launchCameraButton = ((ThemedTextView) findViewById(R.id.launchCameraButton));
                    launchCameraButton.setVisibility(View.VISIBLE);
                    // The stop's button title is used when present; otherwise the default
                    // launch-camera label is used.
                    launchCameraButton.setText(TextUtils.isEmpty(stopByLanguage.button_title) ? S.LABEL_LAUNCH_CAMERA() : stopByLanguage.button_title);
                    launchCameraButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The context must be an Activity here; the camera screen is started
                            // and this stop screen is closed.
                            CameraActivity.start((Activity) getContext());
                            ((Activity) getContext()).finish();
                        }
                    });
                    // On tablets the button gets a fixed width from a dimension instead of its
                    // layout width.
                    if (Platform.isTabletDevice(getContext())) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) launchCameraButton.getLayoutParams();
                        params.width = getContext().getResources().getDimensionPixelSize(R.dimen.stop_detail_launch_camera_button_width);
                        launchCameraButton.setLayoutParams(params);
                    }
                }
            }

            // A photo point stop can show its single stop image in the spinner even when no
            // section exists, through the section-less branches of the item helpers.
            if (this.isPhotoPointStop()) {
                ViewUtils.viewop(this, R.id.media_spinner).setVisible(true);
                Theme.Themable background = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_image_background");
                if (background != null && background.image.get("background") != null) {
                    findViewById(R.id.media_spinner).setBackgroundResource(background.image.get("background"));
                }
                ((InfiniteSpinner) findViewById(R.id.media_spinner)).setDelegate(this);
                ((InfiniteSpinner) findViewById(R.id.media_spinner)).setSpinnerAccessibilityDelegate(this);
                ((ViewGroup) findViewById(R.id.media_control_pagination)).removeAllViews();
            }
        }

        this.sectionIndex = -1; // Dirty hack to ensure onStopSectionChanged isn't no-oping itself
        onStopSectionChanged(0, stopSectionFileId);
    }

    /**
     * Returns the file id of the audio this view loaded or kept, or 0 when none was loaded.
     */
    public long getLoadedAudioID() {
        return loadedFileID;
    }

    /**
     * Index of the section shown, or -1 before any is shown; getSection returns null for -1.
     */
    private int sectionIndex = -1;
    /**
     * Index of the spinner item or slide whose credit is shown.
     */
    private int itemIndex = 0;

    @Override
    public void onStopSectionChanged(int sectionIndex) {
        // Called from the footer when the user picks a section; passing 0 means no audio counts as
        // already loaded, so the section's audio is reloaded.
        this.onStopSectionChanged(sectionIndex, 0);
    }

    /**
     * Rebuilds the media area for a section, and returns at once when that section is already
     * shown.
     */
    public synchronized void onStopSectionChanged(int sectionIndex, long stopSectionFileId) {
        if (this.sectionIndex == sectionIndex) {
            return;
        }

        this.sectionIndex = sectionIndex;

        // A duration lookup still running for the previous video would write its result into this
        // section's time label, so it is cancelled first.
        if(getDurationBackgroundTask != null) {
            getDurationBackgroundTask.cancel(true);
            getDurationBackgroundTask = null;
        }

        Stop.StopByLanguage stopByLanguage = stop.byLanguage();

        // Everything that depends on the section type starts hidden and is turned back on below
        // for the matching type.
        ViewUtils.viewop(this, R.id.media_background).setVisible(false);
        ViewUtils.viewop(this, R.id.bottom_rule).setVisible(stopByLanguage != null && stopByLanguage.description != null && stopByLanguage.description.trim().length() > 0);
        ViewUtils.viewop(this, R.id.player_controls).setVisible(false);
        ViewUtils.viewop(this, R.id.player_playpause).setVisible(false);
        // Stays true unless the section has audio, in which case the player must survive this
        // rebuild.
        boolean shouldUnloadPlayer = true;

        Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            // Section titles replace the stop titles only when the config enables it and the
            // section title is non-empty.
            if(AMConfig.isShowSectionTitleEnabled() && section.title != null && section.title.length() > 0) {
                ((ThemedTextView)findViewById(R.id.stop_title)).setHtml(section.title);
                ((ThemedTextView)findViewById(R.id.stop_subtitle)).setHtml(section.subtitle);
                ViewUtils.viewop(this, R.id.stop_title).setVisible(!TextUtils.isEmpty(section.title));
                ViewUtils.viewop(this, R.id.stop_subtitle).setVisible(!TextUtils.isEmpty(section.subtitle));
            }
            // A section without its own description falls back to the stop's description and rule
            // state.
            if (section.description != null && section.description.trim().length() > 0) {
                ((ThemedTextView)findViewById(R.id.section_description)).setHtml(section.description, tourColor, new HyperlinkAdapter(getContext()));
                ViewUtils.viewop(this, R.id.bottom_rule).setVisible(section.description != null && section.description.trim().length() > 0);
            } else if (stopByLanguage != null) {
                ((ThemedTextView)findViewById(R.id.section_description)).setHtml(stopByLanguage.description, tourColor, new HyperlinkAdapter(getContext()));
                ViewUtils.viewop(this, R.id.bottom_rule).setVisible(stopByLanguage.description != null && stopByLanguage.description.trim().length() > 0);
            }

            // Section type 2 is video, type 1 is audio.
            String zoomControlString = section.type == 2
                    ? S.LABEL_FULLSCREEN()
                    : S.LABEL_ZOOM();
            TextView zoomButton = (TextView) findViewById(R.id.media_control_zoom);
            zoomButton.setText(zoomControlString);
            zoomButton.setContentDescription(zoomControlString);

            String transcriptString = null;
            // A video section's transcript comes from text1 and any other type's from text2; with
            // no fields there is no transcript.
            if (section.fields != null) {
                transcriptString = section.type == 2
                        ? section.fields.text1
                        : section.fields.text2;
            }
            ((ThemedTextView)findViewById(R.id.media_transcript)).setHtml(transcriptString);

            boolean hasTranscriptString = transcriptString != null && transcriptString.length() > 0;
            findViewById(R.id.media_control_transcript).setVisibility(hasTranscriptString ? View.VISIBLE : View.GONE);
            // With no transcript the text is hidden as well as its toggle, so a transcript left
            // open from the previous section does not remain.
            if (!hasTranscriptString) {
                findViewById(R.id.media_transcript).setVisibility(View.GONE);
            }

            // Update the images and description
            ViewUtils.viewop(this, R.id.media_spinner).setVisible(!getSection().hasTimedSlideshow());

            // The themed background drawable is applied only when the theme defines one.
            Theme.Themable background = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_image_background");
            if (background != null && background.image.get("background") != null) {
                findViewById(R.id.media_spinner).setBackgroundResource(background.image.get("background"));
            }
            ((InfiniteSpinner) findViewById(R.id.media_spinner)).setDelegate(this);
            ((InfiniteSpinner) findViewById(R.id.media_spinner)).setSpinnerAccessibilityDelegate(this);
            ViewGroup pagination = (ViewGroup) findViewById(R.id.media_control_pagination);
            pagination.removeAllViews();

            if (section.type != 2) {
                int numImages = 0;
                int numImagesWithDescription = 0;
                // An image counts for zoom when its thumbnail id is non-zero and for credits when
                // it has a description; for example three images, one with a thumbnail and two
                // with descriptions, give 1 and 2, which shows both zoom and credits.
                for (Stop.StopSectionByLanguage_Images image : section.images) {
                    numImages += image.thumbnail_id == 0 ? 0 : 1;
                    numImagesWithDescription += TextUtils.isEmpty(image.description) ? 0 : 1;
                }
                ViewUtils.viewop(this, R.id.media_control_zoom).setVisible((numImages > 0 || numImagesWithDescription > 0) && AMConfig.isImageZoomEnabled());
                ViewUtils.viewop(this, R.id.media_control_credit).setVisible(numImagesWithDescription > 0);
                this.enableZoom = numImages > 0 || numImagesWithDescription > 0;

                // One pagination dot is added per image, and only when there are at least two; the
                // first dot has no leading padding so the row starts flush.
                if (section.images.size() > 1) {
                    ViewUtils.viewop(this, R.id.timed_slide).setVisible(true);
                    int margin = getResources().getDimensionPixelSize(R.dimen.pagination_padding);
                    for (int i = 0; i < section.images.size(); i++) {
                        ThemedImageView paginationItem = new ThemedImageView(getContext(), "stop_detail", "paging_dot", false);
                        paginationItem.setImageResource(R.drawable.selector_stop_pagination);
                        paginationItem.setPaddingRelative(i == 0 ? 0 : margin, 0, 0, 0);
                        paginationItem.getThemer().updateTheme();
                        pagination.addView(paginationItem);
                    }
                }
            } else {
                // Video sections always show the fullscreen control and never show pagination
                // dots.
                ViewUtils.viewop(this, R.id.media_control_zoom).setVisible(true);
                ViewUtils.viewop(this, R.id.media_control_credit).setVisible(!TextUtils.isEmpty(getImageCredit(this.sectionIndex)));
                ViewUtils.viewop(this, R.id.media_control_pagination).setVisible(false);
            }

            // The final visibility of the timed slide depends only on whether the section has a
            // timed slideshow.
            ViewUtils.viewop(this, R.id.timed_slide).setVisible(getSection().hasTimedSlideshow());
            if (getSection().hasTimedSlideshow()) {
                ViewAnimator slide = (ViewAnimator) findViewById(R.id.timed_slide);
                slide.removeAllViews();

                // Each image becomes a full-size frame in the animator; when the placeholder is
                // needed it becomes child 0, so image i is child i+1, matching the index math in
                // updatePlayerUI.
                for (int i = 0; i < section.images.size(); i++) {
                    if (i == 0 && hasSlideshowPlaceholder()) {
                        slide.addView(new PlaceholderView(getContext()));
                    }
                    FrameLayout frame = new FrameLayout(getContext());
                    frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    frame.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            zoom();
                        }
                    });
                    FileImageView imageView = new FileImageView(getContext());
                    imageView.setSkipLoadAnimation(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setContentDescription(getImageContentDescription(i));
                    long image_id = getImageFileId(i);
                    // A file already on disk is shown directly; a known file that is not yet on
                    // disk is fetched by a downloader that fills the image view, and an unknown
                    // file leaves the frame empty.
                    File file = Datastore.getFile(image_id);
                    if (file != null) {
                        if (file.exists()) {
                            imageView.setFile(file);
                        } else {
                            ImageDownloader downloader = new ImageDownloader(image_id, imageView);
                            downloader.start();
                        }
                    }
                    frame.addView(imageView);
                    slide.addView(frame);
                }
            }

            ViewUtils.viewop(this, R.id.player_controls).setVisible(false);
            ViewUtils.viewop(this, R.id.player_playpause).setVisible(false);
            if (section.type == 1) {
                // When the caller says this section's audio file is already loaded, the player is
                // left alone and only the controls and remembered name and id are restored.
                boolean isCurrentAudioFile = stopSectionFileId > 0 && section.media == stopSectionFileId;
                if (!isCurrentAudioFile) {
                    AudioController.get().unloadPlayer();
                    File file = Datastore.getFile(section.media);
                    // A file on disk loads at once; otherwise the loading spinner is shown until
                    // onAudioFileDownloaded loads it.
                    if (file != null && file.exists()) {
                        loadAudioFile(section.media, file);
                    } else {
                        ViewUtils.viewop(this, R.id.player_loading_spinner).setVisible(true);
                        final AudioDownloader downloader = new AudioDownloader(section.media);
                        // The download is not cancelled when the view detaches; only this view's
                        // listener is removed, so the callback no longer reaches a detached view.
                        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            public void onViewAttachedToWindow(View v) {
                            }

                            public void onViewDetachedFromWindow(View v) {
                                downloader.removeListener(StopSectionView.this);
                            }
                        });
                        downloader.addListener(this);
                        downloader.start();
                    }
                } else {
                    ViewUtils.viewop(this, R.id.player_controls).setVisible(true);
                    ViewUtils.viewop(this, R.id.player_playpause).setVisible(true);
                    String loadedFileName = "";
                    VersionedModel fileVersion = Datastore.get_file(section.media);
                    if (fileVersion != null){
                        // Only the part of the stored name after the last slash is kept, for
                        // example a name like "audio/intro.mp3" becomes "intro.mp3".
                        loadedFileName = fileVersion.name.substring(fileVersion.name.lastIndexOf("/") + 1);
                    }
                    this.loadedFileName = loadedFileName;
                    this.loadedFileID = section.media;
                }
                shouldUnloadPlayer = false;
            } else if (section.type == 2) {
                // The media background is shown only when the video has no still image of its own
                // to display.
                ViewUtils.viewop(this, R.id.media_background).setVisible(section.secondary_media == 0);
                ViewUtils.viewop(this, R.id.player_time_remaining).setVisible(false);
                FileVersion fileVersion = Datastore.get_file(section.media);
                if (fileVersion != null){
                    ViewUtils.viewop(this, R.id.player_controls).setVisible(true);
                    ViewUtils.viewop(this, R.id.player_playpause).setVisible(true);
                    // A local copy is preferred; otherwise the duration is read from the video's
                    // stream address.
                    File file = Platform.getFile(fileVersion.get_path());
                    String path = null;

                    if (file != null && file.exists()) {
                        path =  file.getAbsolutePath();
                    } else {
                        path =  Hosts.address_for_video_stream(fileVersion).toString();
                    }
                    final String finalUrl = path;

                    // Retrieve the video duration off the UI thread, since it can take a while.
                    getDurationBackgroundTask = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... voids) {
                            int duration = 0;
                            try {
                                // Any failure while reading the metadata leaves the duration at 0,
                                // which shows as "0:00".
                                duration = getVideoDuration(finalUrl);
                            } catch(Exception e) {}
                            return duration;
                        }

                        @Override
                        protected void onPostExecute(Integer integer) {
                            ViewUtils.viewop(StopSectionView.this, R.id.player_time_remaining).setVisible(true);
                            ViewUtils.viewop(StopSectionView.this, R.id.player_time_remaining).setTextOrHide(timeString(integer));
                            // Clearing the field marks that no lookup is pending, so later cancels
                            // have nothing to do.
                            getDurationBackgroundTask = null;
                            super.onPostExecute(integer);
                        }
                    };
                    getDurationBackgroundTask.execute();
                }
            } // Other section types have no player.
            // Pagination is visible only with two or more dots and when no timed slideshow
            // replaces the spinner.
            pagination.setVisibility(pagination.getChildCount() > 1 && !getSection().hasTimedSlideshow() ? View.VISIBLE : View.GONE);
        }

        if (shouldUnloadPlayer) {
            // There's no audio for this section
            AudioController.get().unloadPlayer();
        }

        // Each new section starts at the top with item 0's credit, and the relayout re-runs
        // onMeasure to predict the new spinner height.
        scrollTo(0, 0);
        updateImageIndex(0);
        requestLayout();
    }

    /**
     * Downloads that finish after the user moved to a different section or a non-audio section are
     * ignored.
     */
    public void onAudioFileDownloaded(final long fileVersionId, final File file, boolean responseStatus) {
        Stop.StopSectionByLanguage section = getSection();
        if (section == null || section.type != 1 || section.media != fileVersionId) {
            return;
        }
        loadAudioFile(fileVersionId, file);
    }

    private void loadAudioFile(long fileVersionId, File file) {
        getSection();
        // The stop's first available image is decoded at screen size and passed to the player
        // together with the shown title as artwork and caption.
        File imageFile = Datastore.getFile(StopGridView.getFirstAvilableImageIdForStop(stop));
        Bitmap bitmap = imageFile != null
            ? BitmapCache.get().loadUncached(
                imageFile,
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels,
                true)
                : null;

        TextView tv = (TextView)findViewById(R.id.stop_title);
        String subtitle = tv != null && tv.getText() != null ? tv.getText().toString() : null;
        // The spinner is hidden whether or not loading worked; the controls appear only when the
        // player was loaded.
        boolean didLoadPlayer = AudioController.get().loadPlayer(file, subtitle, bitmap);
        ViewUtils.viewop(this, R.id.player_loading_spinner).setVisible(false);
        if (didLoadPlayer) {
            ViewUtils.viewop(this, R.id.player_controls).setVisible(true);
            ViewUtils.viewop(this, R.id.player_playpause).setVisible(true);
        }
        VersionedModel stopSectionFile = didLoadPlayer ? Datastore.get_file(fileVersionId) : null;
        String loadedFileName = "";
        if (stopSectionFile != null){
            loadedFileName = stopSectionFile.name;
            loadedFileName = loadedFileName.substring(loadedFileName.lastIndexOf("/") + 1);
        }
        this.loadedFileName = loadedFileName;
        // A failed load leaves the id at 0 and the name empty, so the analytics event reports no
        // file.
        this.loadedFileID = didLoadPlayer ? fileVersionId : 0;
    }

    @SuppressLint("NewApi")
    private int getVideoDuration(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Devices on SDK 14 or later use the overload that takes request headers, here an empty
        // map, so a stream URL can be read as well as a path.
        if (Build.VERSION.SDK_INT >= 14) {
            retriever.setDataSource(url, new HashMap<String, String>());
        } else{
            retriever.setDataSource(url);
        }

        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The metadata duration is in milliseconds; -1 is returned when it is missing.
        return time != null ? Integer.parseInt(time) : -1;
    }

    /** Sets the current item index and shows its credit text. **/
    protected synchronized void updateImageIndex(int index) {
        // Also used as the current zoom item and as the slide index tracked by updatePlayerUI.
        this.itemIndex = index;
        ((ThemedTextView)findViewById(R.id.media_credits)).setHtml(getImageCredit(index), tourColor, new HyperlinkAdapter(getContext()));
        TristanTextView tv = (TristanTextView) findViewById(R.id.media_credits);
        tv.setLinksClickable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows or hides the credits and gives the control bar the themed credit background, or the
     * default colour, while they are open; colour 0 is transparent when closed.
     */
    protected void showHideCredits(boolean isVisible) {
        ViewUtils.viewop(this, R.id.media_credits).setVisible(isVisible);
        int color = 0;
        if (isVisible) {
            Theme.Themable background = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_credit_expand");
            color = background != null && background.color.get("background") != null
                    ? background.color.get("background")
                    : getResources().getColor(R.color.stop_media_credit_background);
        }
        findViewById(R.id.media_controls).setBackgroundColor(color);
    }

    /** Display the image or video fullscreen. **/
    protected void zoom() {
        // A video opens the video player; images open the zoom screen at the current item only
        // when the config allows zoom and the section has something to zoom.
        Stop.StopSectionByLanguage section = getSection();
        if (section != null && section.type == 2) {
            AMVideoPlayerActivity.start(getContext(), section);
        } else if (section != null && AMConfig.isImageZoomEnabled() && this.enableZoom) {
            StopActivity.startZooming(getContext(), stop, sectionIndex, itemIndex);
        }
    }

    /**
     * Returns null without a stop or language data, and for any index outside the section list,
     * including -1 before the first section is shown.
     */
    protected synchronized Stop.StopSectionByLanguage getSection() {
        if (stop == null) {
            return null;
        }
        Stop.StopByLanguage stopByLanguage = stop.byLanguage();
        return stopByLanguage == null || sectionIndex < 0 || sectionIndex >= stopByLanguage.sections.size()
                ? null
                : stopByLanguage.sections.get(sectionIndex);
    }

    public Stop.StopByLanguage getStopByLanguage () {
        return this.stop != null ? this.stop.byLanguage() : null;
    }

    public boolean isPhotoPointStop() {
        // A stop is a photo point when its type is exactly "photo_point"; a null or empty type is
        // not.
        return this.stop != null && !TextUtils.isEmpty(this.stop.stop_type) && this.stop.stop_type.equals("photo_point");
    }

    // Whether this is a photo point stop that has an image.
    public boolean isPhotoPointStopImageAvailable() {
        return this.isPhotoPointStop() && this.getStopByLanguage() != null && this.getStopByLanguage().image_id > 0;
    }

    /**
     * Returns the description of the image at index as its credit, or null when there is no
     * section or the index is out of range.
     */
    protected String getImageCredit(int index) {
        Stop.StopSectionByLanguage section = getSection();
        return section == null || index < 0 || index >= section.images.size() ? null : section.images.get(index).description;
    }

    /*** InfiniteSpinner ***/

    public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
        // An empty string leaves the spinner without an "x of y" label.
        return "";
    }

    public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int position) {
        return getImageContentDescription(position);
    }

    /**
     * A video has one item, an image section has one per image plus one for the slideshow
     * placeholder, a photo point stop without sections has one, and anything else has none.
     */
    private int getItemCount() {
        Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                return 1;
            }

            return section.images != null
                    ? section.images.size() + (hasSlideshowPlaceholder() ? 1 : 0)
                    : 0;
        } else if (isPhotoPointStopImageAvailable()) {
            return 1;
        }

        return 0;
    }

    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        return getItemCount();
    }

    private String getImageContentDescription(int index) {
        // The accessibility word for an image, followed by ", " and the image title when that
        // index has a non-empty title.
        String base = getResources().getString(R.string.ACCESSIBILITY_IMAGE);
        Stop.StopSectionByLanguage section = getSection();
        if (section != null && index >= 0 && index < section.images.size() && !TextUtils.isEmpty(section.images.get(index).title)) {
            return String.format(Locale.US, "%s, %s", getResources().getString(R.string.ACCESSIBILITY_IMAGE), section.images.get(index).title);
        }
        return base;
    }

    /**
     * Video sections return the secondary media id for any index; an image index out of range
     * returns 0.
     */
    private long getImageFileId(int index) {
        Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                return section.secondary_media;
            }

            return (index < 0 || index >= section.images.size())
                    ? 0L
                    : section.images.get(index).image_id;
        } else if (isPhotoPointStopImageAvailable()) {
            return this.getStopByLanguage().image_id;
        }
        return 0L;
    }

    /**
     * Same lookup as getImageFileId but returns the datastore file, and null when nothing can be
     * resolved.
     */
    private File getImageFile(int index) {
        Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                return section.secondary_media == 0 ? null : Datastore.getFile(section.secondary_media);
            }

            return (index < 0 || index >= section.images.size())
                    ? null
                    : Datastore.getFile(section.images.get(index).image_id);
        } else if (isPhotoPointStopImageAvailable()) {
            return Datastore.getFile(this.getStopByLanguage().image_id);
        }
        return null;
    }

    /**
     * A placeholder slide is needed only when the timed slideshow's first image is scheduled after
     * time 0, so that something is shown before it; for example a first image at 3 seconds needs
     * one.
     */
    private boolean hasSlideshowPlaceholder() {
        Stop.StopSectionByLanguage section = getSection();
        return section != null
                && section.hasTimedSlideshow()
                && section.images != null
                && section.images.size() > 0
                && section.images.get(0).getTime() > 0;
    }

    /**
     * Builds the view for one spinner position; for image sections the position is shifted down by
     * one after the placeholder, so position 2 with a placeholder shows image 1.
     */
    public View getSpinnerItemView(InfiniteSpinner spinner, int position) {
        Stop.StopSectionByLanguage section = getSection();
        if (section != null || isPhotoPointStopImageAvailable()) {
            long fileId = 0;
            if (section != null) {
                if (section.type == 2) {
                    fileId = section.secondary_media;
                    if (fileId == 0) {
                        return new PlaceholderView(getContext());
                    }
                } else {
                    fileId = position;
                    if (hasSlideshowPlaceholder()) {
                        if (position == 0) {
                            return new PlaceholderView(getContext());
                        }
                        fileId -= 1;
                    }
                }
            } else if (!isPhotoPointStopImageAvailable()) {
                fileId = -1;
            }

            if (fileId != -1) {
                int intFileId = (int) fileId;
                File file = getImageFile(intFileId);
                // An unknown file gives an empty view rather than an image view.
                if (file == null) {
                    return new View(getContext());
                } else {
                    FileImageView imageView = new FileImageView(getContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    if (file.exists()) {
                        imageView.setFile(file);
                    } else {
                        // A known file that is not on disk yet is downloaded straight into the
                        // image view.
                        ImageDownloader downloader = new ImageDownloader(getImageFileId(intFileId), imageView);
                        downloader.start();
                    }
                    imageView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            zoom();
                        }
                    });
                    return imageView;
                }
            }
        }
        return new View(getContext());
    }

    private void setPageSelected(int position, boolean isSelected) {
        ViewGroup pagination = (ViewGroup) findViewById(R.id.media_control_pagination);
        // Positions past the last dot are ignored, which also covers sections that have no dots.
        if (pagination.getChildCount() > position) {
            pagination.getChildAt(position).setSelected(isSelected);
        }
    }

    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int position, View view) {
        setPageSelected(position, /*isSelected=*/false);
    }

    public void onSpinnerItemSelected(InfiniteSpinner spinner, int position, View view) {
        // Selecting an item updates the credit text and marks its dot.
        updateImageIndex(position);
        setPageSelected(position, /*isSelected=*/true);
    }

    // Intercept the layout so we can animate the spinner if it's different than the predicted size.
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs the normal layout first, then compares the spinner's current height with the height
        // predicted in onMeasure.
        super.onLayout(changed, l, t, r, b);

        final ViewGroup spinner = (ViewGroup) findViewById(R.id.media_spinner);
        final ViewGroup.LayoutParams lp = spinner.getLayoutParams();
        // An animation is started only when the heights differ and none is already running, so
        // repeated layouts do not restart it.
        if (lp.height != spinnerHeight && spinner.getAnimation() == null) {
            // The spinner slides by the height difference over 200 ms, and only at the end does
            // its layout height change to the predicted one.
            Animation animation = new TranslateAnimation(0, 0, 0, spinnerHeight - lp.height);
            animation.setDuration(200);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    lp.height = spinnerHeight;
                    spinner.setLayoutParams(lp);
                    spinner.clearAnimation();
                }
            });
            spinner.startAnimation(animation);
        }
    }

    // Predicts the spinner height from the size of the first image.
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If this is the first pass with no horizontal or vertical information, don't calculate anything.
        if(widthMeasureSpec != 0 && heightMeasureSpec != 0) {
            // The spinner's layout height is set only while it is still unset or 0; later changes
            // go through the onLayout animation.
            ViewGroup.LayoutParams lp = findViewById(R.id.media_spinner).getLayoutParams();

            int imageHeight = 0;
            // The first item's image bounds are decoded without loading pixels, which is enough to
            // predict the height.
            File imageFile = getImageFile(0);
            if (imageFile != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                int leftPad = getResources().getInteger(R.integer.stop_section_view_edge_weight);
                int rightPad = leftPad;
                int midWeight = getResources().getInteger(R.integer.stop_section_view_middle_weight);
                // The image takes the middle share of the width between two equal edge weights,
                // for example 1080 px with edge weight 1 and middle weight 4 gives 1080*4/6 = 720
                // px.
                int imageWidth = View.MeasureSpec.getSize(widthMeasureSpec) * midWeight / (leftPad + midWeight + rightPad);
                // The image may take at most half of the height left after vertical padding, for
                // example (1920 - 0) * 0.5 = 960 px.
                int maxHeight = (int)((View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) * 0.5);
                float maxZoom = 1.0f;

                Point p = null;
                // A missing file gets the full box, since its bounds cannot be read yet.
                if (!imageFile.exists()) {
                    p = new Point(imageWidth, maxHeight);
                } else {
                    if (shouldResizeAfterDownload) {
                        // With the file present, the image size is stretched to fit the box at a
                        // zoom of at most 1.
                        p = TristanImageView.getStretchedSize(options.outWidth, options.outHeight, imageWidth, maxHeight, maxZoom, true);
                    } else {
                        p = new Point(imageWidth, maxHeight);
                    }
                }

                final int itemCount = getItemCount();
                if (itemCount > 1 && !imageFile.exists()) {
                    // With several items and the image not yet downloaded, keep the unadjusted size.
                    shouldResizeAfterDownload = false;
                }

                // A non-positive predicted height becomes 0.
                imageHeight = p.y > 0 ? p.y : 0;
            }

            if (lp.height <= 0) {
                lp.height = imageHeight;
            }
            // If there's an image, set the spinner height to be that. If no image, it's 0.
            spinnerHeight = imageHeight;
        }
        // The normal measure always runs, including on the first pass that skips the prediction.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Audio specific methods **/

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag records that audio events reach this view; play() relies on it to decide
        // whether it must start the analytics session itself.
        AudioController.get().addListener(this);
        isAudioListenerAdded = true;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AudioController.get().removeListener(this);
        isAudioListenerAdded = false;
        // Any pending duration lookup is cancelled so it cannot touch this view after it leaves
        // the window.
        if(getDurationBackgroundTask != null) {
            getDurationBackgroundTask.cancel(true);
        }
        getDurationBackgroundTask = null;
    }

    private boolean isAudioListenerAdded = false;

    /**
     * Setting this true before a pause stops onAudioEvent from restarting playback on that pause.
     */
    public void setAudioAutoPlayed(boolean isAudioAutoPlayed) {
        this.isAudioAutoPlayed = isAudioAutoPlayed;
    }

    private boolean flurryStarted = false;
    /**
     * Lets the owner mark an analytics session as already open, which stops flurryLogEvent from
     * starting a new one.
     */
    public void setFlurryStarted(boolean flurryStarted) {
        this.flurryStarted = flurryStarted;
    }

    /**
     * Plays the video and only starts the audio if startAudio is set to true and you're not already playing.
     * @param startAudio - A boolean that says whether or not to start the audio as well as the video.
     */
    public void play(boolean startAudio) {
        // For a video section this opens the video player first; audio starts only when asked for
        // and not already playing.
        this.playVideo();
        if(startAudio) {
            AudioController controller = AudioController.get();
            if(!controller.isPlaying()) {
                controller.startPlayer();
                findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PAUSE));
                // Without a registered listener the STARTED event never reaches onAudioEvent, so
                // the session is opened here instead.
                if (controller.isLoaded() && !isAudioListenerAdded) {
                    flurryLogEvent();
                }
            }
        }
    }

    /**
     * Pending video duration lookup for the current section, or null when none is running.
     */
    private AsyncTask<Void, Void, Integer> getDurationBackgroundTask;

    /**
     * Handles play button click by setting the button state and triggering the audio player to the
     * right state.
     */
    public void playPause() {
        // Any manual play or pause counts as user control, so a later PAUSED event ends the
        // analytics session instead of auto-replaying.
        isAudioAutoPlayed = true;
        this.playVideo();
        AudioController controller = AudioController.get();
        if (controller.isPlaying()) {
            controller.pause();
            findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PLAY));
        } else {
            controller.startPlayer();
            findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PAUSE));
        }
    }

    /**
     * Helper method for playing video.
     */
    public void playVideo() {
        // Uses the same bounds checks as getSection and opens the video player only for type 2
        // sections.
        if(stop != null) {
            Stop.StopByLanguage stopByLanguage = stop.byLanguage();
            if(stopByLanguage != null && sectionIndex >= 0 && sectionIndex < stopByLanguage.sections.size()) {
                Stop.StopSectionByLanguage section = stopByLanguage.sections.get(sectionIndex);
                if (section.type == 2) {
                    AMVideoPlayerActivity.start(getContext(), section);
                }
            }
        }
    }

    /**
     * Helper method for determining whether a stop is a video stop.
     */
    public boolean isVideoStop() {
        // True only when the current section exists and is a video section.
        if(stop != null) {
            Stop.StopByLanguage stopByLanguage = stop.byLanguage();
            if(stopByLanguage != null && sectionIndex >= 0 && sectionIndex < stopByLanguage.sections.size()) {
                Stop.StopSectionByLanguage section = stopByLanguage.sections.get(sectionIndex);
                if (section.type == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onAudioEvent(AudioController.Event event) {
        switch(event) {
            case STARTED:
                flurryLogEvent();
                break;
            case PAUSED:
                // With auto-play enabled and not yet auto-played, the first pause marks auto-play
                // as done and starts playback again; every other pause ends the analytics session.
                if (!AMConfig.isStopAudioAutoPlayEnabled() || this.isAudioAutoPlayed) {
                    flurryEndTimedEvent();
                } else {
                    this.isAudioAutoPlayed = true;
                    this.play(true);
                }
                break;
            case STOPPED:
            case FINISHED:
            case UNLOADED:
                flurryEndTimedEvent();
                break;
        }
        // Every event, handled or not, also refreshes the player controls on the UI thread.
        postUpdatePlayerUIFromAudio();
    }

    private void flurryLogEvent() {
        // Only the first start opens a session; the duration is cached for the end event.
        if(!this.flurryStarted) {
            int duration = AudioController.get().getDuration();
            this.lastAudioDuration = duration;
            this.flurryStarted = true;
        }
    }

    private void flurryEndTimedEvent() {
        if(this.flurryStarted) {
            AudioController controller = AudioController.get();
            // The last position shown in the UI is preferred, and the controller's position is
            // used only when that is 0.
            int currentPosition = this.lastAudioPosition > 0 ? this.lastAudioPosition : controller.getCurrentPosition();
            ImmutableMap.Builder parameterMapBuilder = new ImmutableMap.Builder();
            parameterMapBuilder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_ID, "" + this.loadedFileID);
            parameterMapBuilder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_NAME, this.loadedFileName);
            parameterMapBuilder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE, Datastore.get_language());
            parameterMapBuilder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE, Flurry.MediaTypes.Audio.toString());
            // Play time is reported as the elapsed label's current text rather than as a computed
            // value.
            parameterMapBuilder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME, ((TextView) findViewById(R.id.player_time_elapsed)).getText().toString());
            parameterMapBuilder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION, timeString(this.lastAudioDuration == 0 ? controller.getDuration() : this.lastAudioDuration));
            // The reached position is bucketed into ten-second ranges, for example 45000 ms gives
            // "40-50s".
            parameterMapBuilder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT, formatReachedString(currentPosition, false));
            // The percentage is integer division of milliseconds. When the cached duration is 0 it
            // falls back to the controller's duration; if that is also 0 the percentage is 0.
            int reachedDuration = this.lastAudioDuration == 0 ? controller.getDuration() : this.lastAudioDuration;
            // For example 45000 ms of a 120000 ms track gives 4500000 / 120000 = 37, reported as
            // "30-40%".
            parameterMapBuilder.put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE, formatReachedString(reachedDuration > 0 ? (currentPosition * 100) / reachedDuration : 0, true));
            ImmutableMap parameterMap = parameterMapBuilder.build();
            TristanLogger.logEvent(Flurry.FLURRY_EVENT_PLAY_MEDIA_FILE, parameterMap);
        }
        // The session is closed even when none was open, so the next start opens a fresh one.
        this.flurryStarted = false;
    }

    /**
     * The arguments are not used; the posted update reads position and duration from the
     * controller.
     */
    public void onAudioPositionUpdate(int lastAudioPosition, int duration) {
        postUpdatePlayerUIFromAudio();
    }

    /**
     * Posts runnable to the UI thread to update player UI with playback state.
     */
    protected void postUpdatePlayerUIFromAudio() {
        // Position updates may come from other threads, so the refresh is posted to run on the UI
        // thread.
        post(new Runnable() {
            public void run() {
                AudioController controller = AudioController.get();
                updatePlayerUI(controller.isPlaying(), controller.getCurrentPosition(), controller.getDuration());
            }
        });
    }

    /**
     * To be called only by the UI thread normally.
     * This does not interpret player states; it only sets views to the appropriate state for player state, which
     * must be determined elsewhere and passed here.
     */
    protected void updatePlayerUI(boolean isPlaying, int currentPosition, int duration) {
        // Returns without changes when the play button is not in the layout.
        CheckableImageView playButton = (CheckableImageView)findViewById(R.id.player_playpause);
        if (playButton == null) {
            return;
        }
        playButton.setChecked(isPlaying);
        playButton.setContentDescription(getResources().getString(isPlaying ? R.string.LABEL_PAUSE : R.string.LABEL_PLAY));
        this.lastAudioPosition = currentPosition;
        ViewUtils.viewop(this, R.id.player_time_elapsed).setTextOrHide(timeString(currentPosition));
        // At position 0 the full duration is shown; otherwise the time left with a minus sign, for
        // example 30000 ms of 120000 ms shows "-1:30".
        ViewUtils.viewop(this, R.id.player_time_remaining).setTextOrHide(currentPosition == 0 ? timeString(duration) : ("-" + timeString(duration - currentPosition)));
        ((SeekBar) findViewById(R.id.player_seekbar)).setProgress(duration > 0 ? (currentPosition * 100 / duration) : 0);

        // Check if the current time no longer corresponds to the shown slide index.
        Stop.StopSectionByLanguage section = getSection();
        if (section != null && section.hasTimedSlideshow()) {
            // Whole seconds only, for example 7300 ms gives 7.
            int seconds = currentPosition / 1000;
            Stop.StopSectionByLanguage_Images image = null;
            int bestImageIndex = -1;
            // Chooses the image with the latest start time that is not after the current second;
            // with start times 0, 5 and 12 s and 7 s played, index 1 wins.
            for (int i = 0; i < section.images.size(); i++) {
                Stop.StopSectionByLanguage_Images check = section.images.get(i);
                if (check.getTime() <= seconds && (image == null || image.getTime() < check.getTime())) {
                    bestImageIndex = i;
                    image = check;
                }
            }
            // With a placeholder every child shifts by one; before the first image's time no image
            // matches, so -1 + 1 = 0 selects the placeholder, for example at 1 s when the first
            // image starts at 3 s.
            bestImageIndex += hasSlideshowPlaceholder() ? 1 : 0;
            // The slide and credits change only when the chosen index differs from the one shown.
            if (bestImageIndex != this.itemIndex) {
                updateImageIndex(bestImageIndex);
                ((ViewAnimator)findViewById(R.id.timed_slide)).setDisplayedChild(bestImageIndex);
            }
        }
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds, for example 125000 gives "2:05";
     * minutes are not capped at 60.
     */
    public static String timeString(int milliseconds) {
        int seconds = milliseconds / 1000;
        int remainder = seconds % 60;
        int minutes = seconds / 60;
        return String.format(Locale.US, "%d:%02d", minutes, remainder);
    }

    /**
     * Helper method for formatting reached strings for Flurry param logging.
     * @param valueToFormat the value to format into a range in the Flurry logging parameters
     * @param isPercentage a boolean saying how to format the range.
     */
    public static String formatReachedString(int valueToFormat, boolean isPercentage) {
        // Percentages are used as they are; positions are converted from milliseconds to whole
        // seconds.
        int value = isPercentage ? valueToFormat : valueToFormat / 1000;

        int lowerTens; // lower bound of the range, in tens.
        int upperTens; // upper bound of the range, in tens.

        // A non-zero multiple of ten closes the range below it, so 30 gives 20-30, while 25 gives
        // 20-30 and 0 gives 0-10.
        if((value % 10) == 0 && value > 0) {
            upperTens = value / 10;
            lowerTens = upperTens - 1;
        } else {
            lowerTens = value / 10;
            upperTens = lowerTens + 1;
        }

        // The suffix is "%" for percentages and "s" for seconds, for example "20-30%" or "20-30s".
        return String.format(Locale.US, "%d-%d%s", lowerTens * 10, upperTens * 10, isPercentage ? "%" : "s");
    }
}
