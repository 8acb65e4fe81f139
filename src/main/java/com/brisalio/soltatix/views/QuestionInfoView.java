/*
 * Shows a card for one quiz-question stop: the stop's image, a localized title and the user's
 * score for that question, coloured by the current theme. The tour-and-stop constructor looks up
 * the question and, only when it exists, inflates the layout, binds the child views and fills them
 * through loadContent. onAttachedToWindow calls loadContent again, so the score shows answers
 * given after the card was built. The isLoaded flag is shared by these two paths. Except on the
 * "map" screen, a tap opens the stop through HomeActivity.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.Locale;

public class QuestionInfoView extends FrameLayout {
    private Tour tour;
    private Stop stop;
    /**
     * Stays null when the stop is not a quiz question or its question record is absent; in both
     * cases no layout is inflated.
     */
    private QuestionModel question;
    private boolean isLoaded = false;
    private ThemedTextView heading;
    private ThemedTextView title;
    private ThemedTextView score;
    private FileImageView questionImage;
    /**
     * Theme screen key: it selects the styling, and the value "map" leaves the card with no click
     * handler.
     */
    private String themeScreen;

    public QuestionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public QuestionInfoView(Context context, Tour tour, Stop stop, String themeScreen) {
        super(context);
        this.tour = tour;
        this.stop = stop;

        /**
         * check if the stop has question or not if not do nothing
         */
        if(!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question")) {
            question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
            this.themeScreen = themeScreen;
            if (question == null) {
                return;
            }
            initLayout();
        }
    }

    private void initLayout() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.question_info_view, this);
        Theme.setThemeScreen(this, this.themeScreen);
        heading = (ThemedTextView)this.findViewById(R.id.heading);
        title = (ThemedTextView)this.findViewById(R.id.title);
        score = (ThemedTextView)this.findViewById(R.id.score);
        questionImage =(FileImageView)this.findViewById(R.id.questionImage);
        // The child views must be bound before this call because loadContent writes to them
        // directly.
        loadContent();
        if(!this.themeScreen.equals("map")) {

            this.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    HomeActivity.goToStop(QuestionInfoView.this.getContext(), QuestionInfoView.this.stop.uid, tour.uid);
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isLoaded becomes true only at the end of loadContent, so views from the AttributeSet
        // constructors or without a question, which have no bound children, skip the refresh.
        if (this.isLoaded)
            loadContent();
    }

    /**
     * Fill the attributes with data model, note that this function will be called in the constructor
     * and the onAttachToWindow event, so it can be called more than one time
     */
    public void loadContent() {
        //get the info based on the current locale
        QuestionModel.QuestionByLanguage questionLocale = Util.byLanguage(question.i18n);

        // The image comes from the stop, not the question: no file record hides the image, a file
        // already on disk is shown at once, and a missing file is fetched in the background by
        // ImageDownloader into the same view.
        long imageId = StopGridView.getFirstAvilableImageIdForStop(stop);
        File file = Datastore.getFile(imageId);

        if(file == null){
            questionImage.setVisibility(View.GONE);
        }
        else{
            questionImage.setVisibility(View.VISIBLE);
            if(file.exists())
                questionImage.setFile(file);
            else{
                new ImageDownloader(imageId, questionImage).start();
            }
        }

        //get the stop info
        String stopTitle = null;
        // The title falls back in order: the stop's localized title (with a directional mark added
        // for bidirectional text), then the question's localized title, then an empty string.
        if(this.stop != null) {

            Stop.StopByLanguage stopByLanguage = this.stop.byLanguage();
            if (stopByLanguage != null)
                stopTitle = StringUtils.stringWithDirectionalMark(stopByLanguage.title).toString();

        }

        if(stopTitle == null) {
            if (questionLocale != null)
                stopTitle = questionLocale.title;
            else
                stopTitle = "";
        }

        title.setHtml(stopTitle);
        // Locale.US keeps Western digits whatever the device locale. For a question worth 10, a
        // correct answer shows "10", a wrong one "0" and an unanswered one "-", each followed by
        // the LABEL_QUIZ_PTS string.
        String scoreNumber = String.format(Locale.US, "%d",question.getScore());
        score.setText(String.format(Locale.US, "%s %s", question.isAnswered() ? (question.isAnsweredCorrect() ? scoreNumber : "0") : "-", getContext().getResources().getString(R.string.LABEL_QUIZ_PTS)));

        // The score colour uses the same three states as the text: "success" for correct, "fail"
        // for wrong, "disable" for not yet answered.
        Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "quiz_question_colours");
        if(question.isAnswered()){
            if(question.isAnsweredCorrect())
                score.setTextColor(themable.color.get("success"));
            else
                score.setTextColor(themable.color.get("fail"));
        }
        else
            score.setTextColor(themable.color.get("disable"));

        isLoaded = true;
    }

    public void setDisable(boolean disable) {
        // Disabling blocks taps and greys the header and title; passing false restores both.
        this.setClickable(!disable);
        this.findViewById(R.id.header).setEnabled(!disable);
        this.findViewById(R.id.title).setEnabled(!disable);
    }
}
