package com.brisalio.soltatix.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.QuizQuestionDetailsActivity;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;

import java.util.Locale;

/**
 * One row of a quiz's question list: "Question N", the question's title and its points. An
 * answered row can be opened again for review; the quiz screen enables the next question to
 * answer.
 */
public class QuizQuestionItemListView extends FrameLayout {

    private final int number;
    /**
     * Unboxed when the row is tapped, so it must not be null by then.
     */
    private final Long questionId;
    private final long tourId;

    public QuizQuestionItemListView(Context context, int number, Long questionId, long tourId) {
        super(context);
        this.number = number;
        this.questionId = questionId;
        this.tourId = tourId;

        inflate(context, R.layout.quiz_question_item_list_view, this);
        // Themes the inflated children as the "quiz_questions" screen, the same screen whose
        // colours update reads.
        Theme.setThemeScreen(this, "quiz_questions");

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), QuizQuestionDetailsActivity.class);
                intent.putExtra(QuizQuestionDetailsActivity.EXTRA_QUIZ_QUESTION_ID, QuizQuestionItemListView.this.questionId.longValue());
                // The details screen reads the tour id under this plain key.
                intent.putExtra("tourid", QuizQuestionItemListView.this.tourId);
                getContext().startActivity(intent);
            }
        });
        // Last, after the click listener: setOnClickListener makes the row clickable, and update
        // may turn that off again.
        update();
    }

    /**
     * Shows the question's current answer state.
     */
    public void update() {
        // Reloaded on each call, so the row reflects answers given since it was built.
        QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
        if (question == null) {
            // An unknown question leaves the row's text and enabled state as they were.
            return;
        }
        // Null when the question has no text for the language; the title is then left empty.
        QuestionModel.QuestionByLanguage questionLocale = Util.byLanguage(question.i18n);

        ((TextView) findViewById(R.id.heading)).setText(StringUtils.strf("%s %d",
                getResources().getString(R.string.LABEL_QUESTION), number));
        ((TextView) findViewById(R.id.title)).setText(questionLocale == null ? "" : questionLocale.title);

        // As on the question cards: the points when answered correctly, 0 when wrong, "-" before
        // an answer.
        TextView score = (TextView) findViewById(R.id.score);
        String points = question.isAnswered()
                ? String.format(Locale.US, "%d", question.isAnsweredCorrect() ? question.getScore() : 0) : "-";
        score.setText(String.format(Locale.US, "%s %s", points, getResources().getString(R.string.LABEL_QUIZ_PTS)));

        Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("quiz_questions", "quiz_question_colours");
        // Without the colour themable the score keeps its layout colour.
        if (themable != null) {
            score.setTextColor(themable.color.get(!question.isAnswered() ? "disable"
                    : question.isAnsweredCorrect() ? "success" : "fail"));
        }
        // Only answered questions open until the quiz screen enables the next one.
        setEnabled(question.isAnswered());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Clickable follows enabled; the children are disabled too, so their state-based colours
        // match the row.
        setClickable(enabled);
        findViewById(R.id.heading).setEnabled(enabled);
        findViewById(R.id.title).setEnabled(enabled);
    }
}
