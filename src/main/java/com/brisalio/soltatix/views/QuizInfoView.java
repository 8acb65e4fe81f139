/*
 * Shows a summary card for a whole quiz: a localized title, the score, and how many questions were
 * answered correctly out of those answered. It can be built from a quiz id, from a stop of type
 * "quiz", or from a scrapbook quiz item; each constructor stops without inflating anything when
 * the quiz cannot be found. Otherwise initLayout binds the views, fills them through loadContent
 * and, except on the "map" screen, adds a tap handler that opens the stop or starts QuizActivity.
 * onAttachedToWindow reloads the content after the first fill, and ScrapbookActivity can add a
 * delete button through setDeleteButtonClickListener.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.QuizActivity;
import com.brisalio.soltatix.activity.ScrapbookActivity;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.QuizModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;

import java.util.Locale;
import java.util.Map;

public class QuizInfoView extends FrameLayout implements ScrapbookActivity.RemovableView {

    private Tour tour;
    private Stop stop;
    /**
     * Set only by the scrapbook constructor, which leaves tour and stop null.
     */
    private AMScrapbook.QuizItem quizItem;
    private QuizModel quiz;
    private boolean isLoaded = false;
    private ThemedTextView header;
    private ThemedTextView title;
    private ThemedTextView scoreTitle;
    private ThemedTextView scoreNumber;
    private ThemedTextView points;
    private ThemedTextView resultTitle;
    private ThemedTextView result;
    private String themeScreen;

    /**
     * No stop is kept here, so a tap starts QuizActivity directly instead of opening a stop.
     */
    public QuizInfoView(Context context, Tour tour, long quizId, String themeScreen) {
        super(context);

        this.tour = tour;
        quiz = Datastore.getVersionById(quizId, QuizModel.class);
        this.themeScreen=themeScreen;

        if (quiz == null)
            return;

        initLayout();
    }

    public QuizInfoView(Context context, Tour tour, Stop stop, String themeScreen) {
        super(context);

        this.tour = tour;
        this.stop = stop;

        /**
         * check if stop contain quiz or not if not return and show noting
         */
        if(!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz")) {
            quiz = Datastore.getVersionById(stop.quiz_id, QuizModel.class);
            if (quiz == null)
                return;
            this.themeScreen = themeScreen;
            initLayout();
        }
    }

    public QuizInfoView(Context context, AMScrapbook.QuizItem q, String themeScreen) {
        super(context);
        tour = null;
        stop = null;
        quizItem = q;
        // A null item or an item without a quiz leaves the view empty.
        if (quizItem == null)
            return;
        quiz = q.getQuiz();
        if (quiz == null)
            return;
        this.themeScreen = themeScreen;
        initLayout();
    }

    public QuizInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initLayout() {
        inflate(getContext(), R.layout.quiz_info_view, this);
        Theme.setThemeScreen(this, this.themeScreen);
        header = (ThemedTextView)this.findViewById(R.id.header);
        title = (ThemedTextView)this.findViewById(R.id.title);
        scoreTitle = (ThemedTextView)this.findViewById(R.id.scoreTitle);
        scoreNumber = (ThemedTextView)this.findViewById(R.id.scoreNumber);
        points = (ThemedTextView)this.findViewById(R.id.points);
        resultTitle = (ThemedTextView)this.findViewById(R.id.resultTitle);
        result = (ThemedTextView)this.findViewById(R.id.result);

        // The separator is hidden on the "keypad" and "map" screens.
        if(this.themeScreen.equals("keypad") || this.themeScreen.equals("map")){
            this.findViewById(R.id.separator).setVisibility(View.GONE);
        }
        loadContent();

        if(!themeScreen.equals("map")) {
            this.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // A card with a stop opens that stop in HomeActivity; the stop constructor is
                    // the only one that sets it.
                    if (QuizInfoView.this.stop != null) {
                        HomeActivity.goToStop(QuizInfoView.this.getContext(), QuizInfoView.this.stop.uid, tour.uid);
                    } else {
                        // The current quiz is recorded in TourData before QuizActivity starts; the
                        // intent also carries "quiz_id", plus "tourid" only when a tour is known.
                        TourData.setCurrentQuiz(quiz.uid);
                        Intent intent = new Intent(QuizInfoView.this.getContext(), QuizActivity.class);
                        if (QuizInfoView.this.tour != null)
                            intent.putExtra("tourid", QuizInfoView.this.tour.uid);

                        intent.putExtra("quiz_id", quiz.uid);
                        QuizInfoView.this.getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isLoaded is set only at the end of loadContent, so empty views, whose child views were
        // never bound, skip the reload.
        if (this.isLoaded)
            loadContent();
    }

    /**
     * update the layout elements with the model content, note this function will be called
     * in the constructor and the onAttachToWindow event, so the content is refreshed each time
     */
    public void loadContent() {
        Boolean hasAnswer;
        // The result map is read for "total_answered", "score" and "correct_answered";
        // "total_answered" must hold an Integer for the cast below.
        Map quizResult = quiz.getQuizResult();
        String score;
        // The quiz counts as started once at least one question has been answered; a zero total
        // shows placeholders instead of numbers.
        hasAnswer = ((int) quizResult.get("total_answered") > 0) ? true : false;
        //get language
        QuizModel.QuizByLanguage quizLocale = Util.byLanguage(quiz.i18n);
        score = String.format(Locale.US, "%d", quizResult.get("score"));

        //get stop
        String stopTitle = null;
        if(this.stop != null) {
            Stop.StopByLanguage stopByLanguage = this.stop.byLanguage();
            if (stopByLanguage != null)
                stopTitle = StringUtils.stringWithDirectionalMark(stopByLanguage.title).toString();

        }

        if(stopTitle == null) {
            if (quizLocale != null)
                stopTitle = quizLocale.title;
            else
                stopTitle = "";
        }

        // The title falls back the same way as the question card: the stop's localized title, then
        // the quiz's, then an empty string.
        title.setHtml(stopTitle);
        scoreNumber.setText(hasAnswer ? score : "-");
        // With 3 correct out of 5 answered, LABEL_QUIZ_X_OF_Y is formatted with 3 and 5; before
        // any answer the result shows "...".
        result.setText(hasAnswer ? StringUtils.strf(S.LABEL_QUIZ_X_OF_Y(), quizResult.get("correct_answered"), quizResult.get("total_answered")) : "...");

        //choose the colors based on the theme of quiz answer
        Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "quiz_question_colours");
        // Once answered, the result text uses the theme's default colour and the score and points
        // use "success"; before that, all three use "disable".
        if(hasAnswer){
            result.setTextColor(themable.color.get());
            scoreNumber.setTextColor(themable.color.get("success"));
            points.setTextColor(themable.color.get("success"));
        }
        else{
            result.setTextColor(themable.color.get("disable"));
            scoreNumber.setTextColor(themable.color.get("disable"));
            points.setTextColor(themable.color.get("disable"));
        }
        isLoaded = true;
    }

    /**
     * disable the layout
     * @param disable a boolean to state either it's disable or not
     */
    public void setDisable(boolean disable) {
        // Only the title and header are greyed; the score fields keep their colours.
        this.setClickable(!disable);
        title.setEnabled(!disable);
        header.setEnabled(!disable);
    }

    @Override
    public void setDeleteButtonClickListener(OnClickListener l) {
        View deleteButton = this.findViewById(R.id.delete_button);
        // A non-null listener shows the delete button and a null one hides it.
        deleteButton.setVisibility(l != null ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(l);
        // While the delete button is shown the card itself stops taking taps, so only the button
        // responds.
        setClickable(l == null);
    }
}
