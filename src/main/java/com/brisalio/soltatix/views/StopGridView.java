/*
 * Shows one tile of a grid, either a scrapbook photo item or a tour stop, and builds its layout
 * only when the tile first becomes visible. The visibility callbacks all go through
 * onVisibilityUpdated, which calls onUpdateUI on the first visible pass and onUnloadUI when the
 * tile is hidden again. onUpdateUI inflates the layout once through loadUI, which ends in
 * configureUI; on later passes it calls only configureUI. configureUI refreshes the visited marker
 * and the quiz or question scores, then shows the local image or starts a download. Values set
 * before inflation, such as the delete listener and the hidden visited state, are stored in fields
 * and applied once the views exist.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.util.concurrent.Futures;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.GameResultZoomActivity;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.QuizActivity;
import com.brisalio.soltatix.activity.QuizQuestionDetailsActivity;
import com.brisalio.soltatix.activity.ScrapbookActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.data.QuizModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Threading;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public class StopGridView extends FrameLayout implements View.OnClickListener, ScrapbookActivity.RemovableView {
    /**
     * Set only by the photo constructor; when it is non-null, stop and tour are null and the tile
     * behaves as a photo in every branch.
     */
    private final AMScrapbook.PhotoItem item;
    private final Stop stop;
    private final Tour tour;
    /**
     * Theme screen key used to look up colours and passed on to the download indicators.
     */
    private final String themable_screen;
    private ThemedTextView title;
    private ImageButton deleteButton;
    private ImageView visitMarker;
    /**
     * Absolute path of the photo file shown, cleared again in onUnloadUI.
     */
    private String filePath = null;
    private LinearLayout titleWrapper;
    private ThemedTextView heading, questionScoreNumber, quizScoreNumber, quizScoreResult, quizPoints;
    /**
     * Kept so that loadUI can apply a listener that was set before the delete button was inflated.
     */
    private View.OnClickListener deleteListener;
    private boolean hideVisitedState = false;
    private LinearLayout titleContainer;
    private LinearLayout downloadContainer;
    /**
     * True only for stop tiles on the "favourites" screen; enables the download indicator logic in
     * loadUI.
     */
    private boolean checkIfDownloaded = false;
    /**
     * True between a visible pass that loaded the UI and the next hidden pass, so repeated
     * callbacks with the same visibility do nothing.
     */
    private boolean loaded = false;
    private LinearLayout questionContainer, quizContainer;

    public StopGridView(Context context, AMScrapbook.PhotoItem item, String themable_screen) {
        super(context);
        this.item = item;
        this.stop = null;
        this.tour = null;
        this.themable_screen = themable_screen;
    }

    public StopGridView(Context context, Stop stop, Tour myTour, String themable_screen) {
        super(context);
        this.stop = stop;
        this.tour = myTour;
        this.item = null;
        this.themable_screen = themable_screen;

        // Only the "favourites" screen checks whether the stop image is already on disk.
        this.checkIfDownloaded = themable_screen.equals("favourites");

        // configureUI needs the inflated image view, and the layout is inflated later in loadUI.
        if (findViewById(R.id.image) != null) {
            configureUI();
        }
    }

    /**
     * Stores the flag so that loadUI can apply it after inflation, and applies it at once if the
     * marker already exists.
     */
    public void setVisitedStateHidden(boolean hiddenState) {
        this.hideVisitedState = hiddenState;

        View visitedMarker = findViewById(R.id.visit_marker);
        if (visitedMarker != null) {
            visitedMarker.setVisibility(hiddenState ? GONE : VISIBLE);
        }
    }

    /**
     * Inflates grid_item_view into this frame and caches its child views. Every later step depends
     * on these fields, so it must run before configureUI.
     */
    private void loadUI() {
        inflate(getContext(), R.layout.grid_item_view, this);

        Theme.setThemeScreen(this, this.themable_screen);

        visitMarker = (ImageView) findViewById(R.id.visit_marker);
        titleContainer = (LinearLayout) findViewById(R.id.title_container);
        downloadContainer = (LinearLayout) findViewById(R.id.download_container);
        deleteButton = (ImageButton) findViewById(R.id.delete_button);
        titleWrapper = (LinearLayout) findViewById(R.id.title_wrapper);
        questionContainer = (LinearLayout) findViewById(R.id.questionContainer);
        quizContainer =  (LinearLayout) findViewById(R.id.quizContainer);
        heading = (ThemedTextView) findViewById(R.id.heading);
        title = (ThemedTextView) findViewById(R.id.title);
        questionScoreNumber = (ThemedTextView) findViewById(R.id.questionScoreNumber);
        quizScoreNumber = (ThemedTextView) findViewById(R.id.quizScoreNumber);
        quizScoreResult = (ThemedTextView) findViewById(R.id.quizScoreResult);
        quizPoints = (ThemedTextView) findViewById(R.id.quizPoints);
        this.setVisitedStateHidden(this.hideVisitedState);

        // Runs only for stop tiles on the favourites screen: it adds a download indicator that
        // stays hidden once the tour is available.
        if (this.item == null && checkIfDownloaded) {
            File mainImageFile = Datastore.getFile(StopGridView.getFirstAvilableImageIdForStop(this.stop));
            // With no local image, a plain indicator goes in the title area. A null tour adds
            // nothing.
            if (mainImageFile==null || !mainImageFile.exists()) {
                if (this.tour != null) {
                    TourDownloadIndicator tdi = new TourDownloadIndicator(getContext(), this.tour, this.themable_screen);
                    tdi.setVisibility(TourData.isTourAvailable(this.tour) ? View.GONE : View.VISIBLE);
                    this.titleContainer.addView(tdi);
                }
            } else {
                Theme.Themable bg = AMTheme.getCurrentTheme().getThemable(this.themable_screen, "stop_image_background");
                View v = findViewById(R.id.image);

                // With a local image, the image area gets the theme's background colour and a
                // labelled download button is placed over it.
                v.setBackgroundColor(bg.color.get("background"));

                if (this.tour != null) {
                    // -- create the download button
                    TourDownloadIndicatorWithLabel downloadButtonWithFavorite = new TourDownloadIndicatorWithLabel(getContext(), this.tour, "tour_list", false, true, TourDownloadIndicatorWithLabel.Type.TYPE_FAVOURITE);
                    downloadButtonWithFavorite.setVisibility(TourData.isTourAvailable(this.tour) ? View.GONE : View.VISIBLE);
                    downloadContainer.addView(downloadButtonWithFavorite);
                }

                // -- apply location to the download button
                // -- get the width and height of file
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the bounds, so outWidth and outHeight are filled in without loading
                // the pixels.
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                options.inScaled = false;
                BitmapFactory.decodeFile(mainImageFile.getAbsolutePath(), options);
                // -- get the scaled height of the image
                int height = this.getMeasuredWidth() * options.outHeight / options.outWidth;
                // -- place the button correspondingly
                FrameLayout.LayoutParams layoutParams = (LayoutParams) this.downloadContainer.getLayoutParams();
                // Images at least 44dp tall get the button 10dp from the top and end; shorter
                // images centre it vertically.
                if (height >= Platform.pxFromDp(44, getContext())) {
                    layoutParams.setMargins(0, Platform.pxFromDp(10, getContext()), Platform.pxFromDp(10, getContext()), 0);
                }
                else {
                    int buttonHeight = getContext().getResources().getDimensionPixelSize(R.dimen.download_button_with_favourite_height);
                    // Centres the button on the image, raised by 5 px. For example, a height of 80
                    // and a button height of 60 give (80-60)/2-5 = 5. An image shorter than the
                    // button gives 0.
                    int topMargin = height < buttonHeight ? 0 : ((height - buttonHeight) / 2 - 5);
                    layoutParams.setMargins(0, topMargin, Platform.pxFromDp(10, getContext()), 0);
                    this.downloadContainer.setLayoutParams(layoutParams);
                }
            }
        }

        int pad = (int) (getContext().getResources().getDimension(R.dimen.tour_salon_half_padding));
        setPaddingRelative(pad, pad, pad, pad);

        // The tile is its own click listener. setDeleteButtonClickListener may make it
        // non-clickable later.
        setOnClickListener(this);
        // The delete button stays hidden until a listener is applied at the end of this method.
        // The question container is hidden until loadQuizQuestionContent shows the right
        // container.
        deleteButton.setVisibility(GONE);
        questionContainer.setVisibility(GONE);

        if (this.item == null) {
            // The title comes from the stop's language entry, with a directional mark. Quiz and
            // question stops fall back to their own localized title when the stop title is empty.
            // The title may end up null.
            Stop.StopByLanguage by = this.stop.byLanguage();
            String stopTitle = null;

            if (by != null)
                stopTitle = StringUtils.stringWithDirectionalMark(by.title).toString();

            if (!TextUtils.isEmpty(this.stop.stop_type)) {
                if (this.stop.stop_type.equals("quiz")) {
                    QuizModel quiz = Datastore.getVersionById(this.stop.quiz_id, QuizModel.class);
                    // Also runs again from configureUI through updateVisitedMarker, so the scores
                    // are refreshed on each visible pass.
                    loadQuizQuestionContent();

                    if (TextUtils.isEmpty(stopTitle) && quiz != null) {
                        QuizModel.QuizByLanguage languageSpecifics = Util.byLanguage(quiz.i18n);
                        stopTitle = languageSpecifics != null ? languageSpecifics.title : null;
                    }
                }
                else if (this.stop.stop_type.equals("quiz_question")) {
                    QuestionModel question = Datastore.getVersionById(this.stop.quiz_question_id, QuestionModel.class);
                    loadQuizQuestionContent();

                    if (TextUtils.isEmpty(stopTitle) && question != null) {
                        QuestionModel.QuestionByLanguage languageSpecifics = Util.byLanguage(question.i18n);
                        stopTitle = languageSpecifics != null ? languageSpecifics.title : null;
                    }
                }
            }

            title.setHtml(stopTitle);
        } else {
            // Photo items have no title, so the whole title area is removed.
            titleWrapper.setVisibility(GONE);
        }

        // Runs only after all view fields are cached, because it reads visitMarker and the image
        // view.
        configureUI();

        // Applies a delete listener that was set before inflation, now that the button exists.
        if (deleteListener != null) {
            setDeleteButtonClickListener(deleteListener);
        }
    }

    /**
     * Applies only to "quiz" and "quiz_question" stops. It swaps the visit marker for a heading
     * and fills in either the quiz summary or the single question's points, coloured by outcome.
     */
    private void loadQuizQuestionContent() {
        String[] stops = {
                "quiz",
                "quiz_question"
        };

        if (!TextUtils.isEmpty(this.stop.stop_type) && Arrays.asList(stops).contains(this.stop.stop_type)) {
            Theme.Themable quizColours = AMTheme.getCurrentTheme().getThemable(this.themable_screen, "quiz_question_colours");
            visitMarker.setVisibility(GONE);
            heading.setVisibility(VISIBLE);
            Boolean answered = false;
            Boolean correct = false;

            if (this.stop.stop_type.equals("quiz")) {
                QuizModel quiz = Datastore.getVersionById(this.stop.quiz_id, QuizModel.class);
                // A missing quiz leaves the marker hidden and the heading shown, but the score
                // fields stay unset.
                if (quiz == null) return;

                // Removes the title wrapper's bottom padding for quiz tiles and keeps the other
                // three sides.
                this.titleWrapper.setPaddingRelative(this.titleWrapper.getPaddingStart(), this.titleWrapper.getPaddingTop(), this.titleWrapper.getPaddingEnd(), 0);

                quizContainer.setVisibility(VISIBLE);
                questionContainer.setVisibility(GONE);

                heading.setHtml(getContext().getResources().getString(R.string.LABEL_QUIZ));
                Map quizResult = quiz.getQuizResult();
                Integer totalAnswered = (Integer) quizResult.get("total_answered");
                Object quizScore = quizResult.get("score");
                // A quiz counts as answered once at least one question has been answered.
                answered = totalAnswered > 0 ? true : false;
                String score = String.format(Locale.US, "%d", quizScore);
                // The score is followed by a space. "-" stands in for the score while nothing has
                // been answered.
                quizScoreNumber.setText(String.format(Locale.US, "%s ", answered ? score : "-"));

                String formatted = "...";

                if (answered)
                    formatted = StringUtils.strf(S.LABEL_QUIZ_X_OF_Y(), quizResult.get("correct_answered"), quizResult.get("total_answered"));

                quizScoreResult.setText(formatted);

                // Answered quizzes use the success colour for the score and points, and the
                // default colour for the result line. Unanswered quizzes use the disable colour
                // for all three.
                if (answered) {
                    quizScoreNumber.setTextColor(quizColours.color.get("success"));
                    quizPoints.setTextColor(quizColours.color.get("success"));
                    quizScoreResult.setTextColor(quizColours.color.get());
                } else {
                    quizScoreNumber.setTextColor(quizColours.color.get("disable"));
                    quizPoints.setTextColor(quizColours.color.get("disable"));
                    quizScoreResult.setTextColor(quizColours.color.get("disable"));
                }
            } else if (this.stop.stop_type.equals("quiz_question")) {
                QuestionModel question = Datastore.getVersionById(this.stop.quiz_question_id, QuestionModel.class);

                if (question != null) {
                    questionContainer.setVisibility(VISIBLE);
                    quizContainer.setVisibility(GONE);

                    heading.setHtml(getContext().getResources().getString(R.string.LABEL_QUESTION));
                    String score = String.format(Locale.US, "%d", question.getScore());
                    // Shows the score for a correct answer, "0" for a wrong one and "-" for an
                    // unanswered question, each followed by the points label. For example, a wrong
                    // answer to a 10-point question shows "0" and the label.
                    questionScoreNumber.setText(String.format(Locale.US, "%s %s", question.isAnswered() ? question.isAnsweredCorrect() ? score : "0" : "-", getContext().getResources().getString(R.string.LABEL_QUIZ_PTS)));

                    answered = question.isAnswered();
                    correct = question.isAnsweredCorrect();

                    // The colour follows the same three cases: success, fail or disable.
                    if (answered) {
                        if (correct) {
                            questionScoreNumber.setTextColor(quizColours.color.get("success"));
                        } else {
                            questionScoreNumber.setTextColor(quizColours.color.get("fail"));
                        }
                    } else {
                        questionScoreNumber.setTextColor(quizColours.color.get("disable"));
                    }
                }
            }
        }
    }

    @Override
    public void setDeleteButtonClickListener(View.OnClickListener listener) {
        // Stored before the null check so that loadUI can apply it if the layout is not inflated
        // yet.
        this.deleteListener = listener;
        View deleteButton = findViewById(R.id.delete_button);
        if (deleteButton == null) return;

        deleteButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(listener);
        // While a delete listener is set, the tile itself is non-clickable and only the delete
        // button reacts. A null listener hides the button and restores tile clicks.
        setClickable(listener == null);
    }

    @Override
    public void onClick(View v) {
        // The order of checks matters: photo items first, then quiz stops, then question stops,
        // and any other stop last.
        if (this.item != null) {
            Intent intent = new Intent(getContext(), GameResultZoomActivity.class);
            // Sends 0 as the stop id when the photo item has no stop.
            intent.putExtra("StopId", this.item.getStop() != null ? this.item.getStop().uid : 0);
            intent.putExtra("PhotoFile", this.item.getFilePath());
            getContext().startActivity(intent);
        } else if (!TextUtils.isEmpty(this.stop.stop_type) && this.stop.stop_type.equals("quiz")) {
            // A quiz stop records its quiz as the current quiz, while a question stop resets it to
            // 0. Both branches read tour.uid, so they need a non-null tour.
            TourData.setCurrentQuiz(this.stop.quiz_id);
            Intent intent = new Intent(getContext(), QuizActivity.class);
            intent.putExtra("tourid", this.tour.uid);
            intent.putExtra("quiz_id", this.stop.quiz_id);
            intent.putExtra("StopId", this.stop.uid);
            getContext().startActivity(intent);
        } else if (!TextUtils.isEmpty(this.stop.stop_type) && this.stop.stop_type.equals("quiz_question")) {
            TourData.setCurrentQuiz(0);
            Intent intent = new Intent(getContext(), QuizQuestionDetailsActivity.class);
            intent.putExtra("questionId", this.stop.quiz_question_id);
            intent.putExtra("tourid", this.tour.uid);
            intent.putExtra("StopId", this.stop.uid);
            getContext().startActivity(intent);
        } else {
            // A stop with no tour counts as downloaded and opens directly.
            boolean downloaded = true;
            if (this.tour != null) {
                AutourApp.getTourDownloader().getDownloadSet(this.tour.uid, Datastore.get_language());
                downloaded = TourData.isTourAvailable(this.tour);
            }

            // An undownloaded tour opens the intro screen for a result, which needs the context to
            // be an Activity.
            if (!downloaded) {
                Intent intent = new Intent(getContext(), TourIntroActivity.class);
                intent.putExtra("tourid", this.tour.uid);
                ((Activity) getContext()).startActivityForResult(intent, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
            } else {
                // Auto-triggering is paused only when the tile is hosted in a TourActivity.
                if (getContext() instanceof TourActivity) {
                    ((TourActivity) getContext()).pauseAutoTrigger();
                }
                visitMarker.invalidate();
                // Passes a null tour id when the stop has no tour.
                HomeActivity.goToStop(getContext(), stop.uid, tour != null ? tour.uid : null);
            }
        }
    }

    /**
     * Returns -1 for a null stop and 0 when no image is found. Each step runs only while the id is
     * still 0: a non-zero stop image id replaces the language thumbnail, then each section image
     * is tried in order (image_id before thumbnail_id), then a quiz question's localized image.
     * For example, with thumbnail 0, stop image 0 and a first section image with image_id 0 and
     * thumbnail 57, the result is 57.
     */
    public static long getFirstAvilableImageIdForStop(Stop stop) {

        if (stop == null) {
            return -1;
        }

        Stop.StopByLanguage by = stop.byLanguage();
        long imageId = by != null ? by.thumbnail_id : 0;

        if (stop.getImageId() != 0)
            imageId = stop.getImageId();

        if (by != null) {
            for (int i = 0; i < by.sections.size() && imageId == 0; i++) {
                Stop.StopSectionByLanguage sbl = by.sections.get(i);

                for (int j = 0; j < sbl.images.size() && imageId == 0; j++) {
                    imageId = sbl.images.get(j).image_id != 0 ? sbl.images.get(j).image_id : sbl.images.get(j).thumbnail_id;
                }
            }
        }

        if (imageId == 0 && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question")) {
            QuestionModel question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
            if (question != null) {
                QuestionModel.QuestionByLanguage questionByLanguage = Util.byLanguage(question.i18n);
                if (questionByLanguage != null) {
                    imageId =  questionByLanguage.image;
                }
            }
        }

        return imageId;
    }

    /**
     * Uses a different order from getFirstAvilableImageIdForStop. Sections come first, and
     * sections of type 2 give their secondary_media in place of their images. The stop's own image
     * id is used only when every section gives 0, and the language thumbnail is never used.
     * Returns -1 for a null stop.
     */
    public static long getFirstAvilableImageIdForStopSection(Stop stop) {

        if (stop == null) {
            return -1;
        }


        Stop.StopByLanguage by = stop.byLanguage();
        long imageId = 0;

        if (by != null) {
            for (int i = 0; i < by.sections.size() && imageId == 0; i++) {
                Stop.StopSectionByLanguage sbl = by.sections.get(i);

                // A type 2 section whose secondary_media is 0 leaves the id at 0, so the scan goes
                // on to the next section.
                if (sbl.type == 2)
                    imageId = sbl.secondary_media;
                else {
                    for (int j = 0; j < sbl.images.size() && imageId == 0; j++) {
                        imageId = sbl.images.get(j).image_id != 0 ? sbl.images.get(j).image_id : sbl.images.get(j).thumbnail_id;
                    }
                }
            }
        }

        if (imageId == 0)
            imageId = stop.getImageId();

        return imageId;
    }

    /**
     * Does nothing until the layout has been inflated.
     */
    public void updateUI() {
        if (findViewById(R.id.image) != null) {
            configureUI();
        }
    }

    /**
     * Refreshes the marker and quiz content, picks the image file and either displays it or starts
     * a download.
     */
    private void configureUI() {
        updateVisitedMarker();

        final FileImageView image = (FileImageView) findViewById(R.id.image);
        File file;
        long imageId = 0;

        if (this.item != null) {
            file = this.item.getFile();
            // Photo items always take their own file. Stop tiles resolve an image id and look it
            // up in the Datastore.
            this.filePath = this.item.getFile().getAbsolutePath();
        } else {
            imageId = getFirstAvilableImageIdForStop(this.stop);
            file = Datastore.getFile(imageId);

            // Only stop tiles get a maximum image height.
            image.setMaxHeight(getContext().getResources().getDimensionPixelSize(R.dimen.grid_item_image_max_height));
        }

        if (file != null) {
            if (file.exists()) {
                // setFile loads the bitmap asynchronously. When it finishes, the view height is
                // set to the bitmap height, and a null result leaves it unchanged.
                Futures.addCallback(image.setFile(file), new Threading.FailableFutureCallback<Bitmap>() {

                    @Override
                    protected void onCompletion(@Nullable Bitmap result) {
                        if (null != result) {
                            ViewUtils.viewop(image).setLayoutHeight(result.getHeight());
                        }
                    }
                });
            } else if (this.item == null) {
                // A missing file is downloaded only for stop tiles. Photo items with no local file
                // show no image.
                ImageDownloader downloader = new ImageDownloader(imageId, image, Platform.pxFromDp(5, getContext()));
                // A null file does nothing. An existing file is shown directly.
                downloader.start();
            }
        }
    }

    /**
     * Called on API 24 and later with the combined visibility of the view and its ancestors.
     */
    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        onVisibilityUpdated(isVisible);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // onVisibilityAggregated is not called before API 24
            onVisibilityUpdated(ViewUtils.isVisibleToUser(this));
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Window visibility changes are handled on all API levels. The loaded flag absorbs
        // duplicate calls from the other callbacks.
        super.onWindowVisibilityChanged(visibility);
        onVisibilityUpdated(ViewUtils.isVisibleToUser(this));
    }

    /**
     * Loads when the tile becomes visible and unloads when it is hidden, once per change. For
     * example, two visible callbacks in a row call onUpdateUI only once.
     */
    private void onVisibilityUpdated(boolean isVisible) {
        if (isVisible && !loaded) {
            onUpdateUI();
            loaded = true;
        } else if (loaded && !isVisible) {
            onUnloadUI();
            loaded = false;
        }
    }

    /**
     * The image view serves as the test for whether the layout has been inflated: the first call
     * inflates it and later calls only reconfigure.
     */
    protected void onUpdateUI() {
        if (findViewById(R.id.image) != null) {
            configureUI();
        } else {
            loadUI();
        }
    }

    /**
     * Does nothing before inflation and for photo items. For stops it also refreshes the quiz
     * content, which hides the marker on quiz stops.
     */
    public void updateVisitedMarker() {
        if (null != visitMarker) {
            if (this.item == null) {
                this.loadQuizQuestionContent();
                if (visitMarker != null && TourData.wasStopVisited(this.stop.uid)) {
                    // A visited stop shows the viewed icon untinted. An unvisited one shows the
                    // unviewed icon, multiplied by the tour colour.
                    visitMarker.setImageResource(R.drawable.viewed);
                    visitMarker.clearColorFilter();
                } else if (visitMarker != null) {
                    visitMarker.setImageResource(R.drawable.unviewed);
                    int tourColor = TourData.tourColorByTour(this.tour);
                    visitMarker.setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * Clears the image while the tile is hidden. configureUI sets it again on the next visible
     * pass.
     */
    protected void onUnloadUI() {
        FileImageView image = (FileImageView) findViewById(R.id.image);
        if (null != image) {
            image.setFile(null);
            filePath = null;
        }
    }
}
