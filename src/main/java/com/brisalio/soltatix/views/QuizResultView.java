package com.brisalio.soltatix.views;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.QuizModel;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The results card above a quiz's questions, or above a tour's question stops: the points scored
 * and how many of the questions have been answered.
 */
public class QuizResultView extends FrameLayout {

    /**
     * Not read when questionIds is set; the list constructor passes 0.
     */
    private final long quizId;
    private final List<Long> questionIds;
    private final String themeScreen;

    public QuizResultView(Context context, long quizId, String themeScreen) {
        // Null ids select the stored quiz.
        this(context, quizId, null, themeScreen);
    }

    public QuizResultView(Context context, List<Long> questionIds, String themeScreen) {
        this(context, 0, questionIds, themeScreen);
    }

    private QuizResultView(Context context, long quizId, List<Long> questionIds, String themeScreen) {
        super(context);
        this.quizId = quizId;
        this.questionIds = questionIds;
        this.themeScreen = themeScreen;

        inflate(context, R.layout.quiz_result_view, this);
        Theme.setThemeScreen(this, themeScreen);
        // After inflate, so the views it looks up exist.
        loadContent();
    }

    /**
     * Reads the answers again and shows them; called whenever the list is shown again.
     */
    public void loadContent() {
        QuizModel quiz;
        if (questionIds != null) {
            // The questions of a tour are summed up as one quiz made of them.
            quiz = new QuizModel();
            // This quiz is never stored; only its question list is set before the result is
            // computed.
            quiz.questions = questionIds;
        } else {
            quiz = Datastore.getVersionById(quizId, QuizModel.class);
        }
        // An unknown quiz leaves the card as it is.
        if (quiz == null) {
            return;
        }

        Map<String, Integer> result = quiz.getQuizResult();
        // getQuizResult must supply "total_answered", "score" and "total"; a missing key would
        // throw when unboxed.
        boolean hasAnswer = result.get("total_answered") > 0;

        TextView scoreNumber = (TextView) findViewById(R.id.scoreNumber);
        TextView points = (TextView) findViewById(R.id.points);
        TextView progress = (TextView) findViewById(R.id.progress);

        // Locale.US keeps the digits ASCII; before any answer the score reads "-".
        scoreNumber.setText(hasAnswer ? String.format(Locale.US, "%d", result.get("score")) : "-");
        // E.g. 3 answered of 5 fills the label's two placeholders with 3 and 5, in that order.
        progress.setText(StringUtils.strf(getResources().getString(R.string.LABEL_QUIZ_X_OF_Y),
                result.get("total_answered"), result.get("total")));

        Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(themeScreen, "quiz_question_colours");
        // Without the colour themable, the score and points keep their layout colours.
        if (themable != null) {
            int color = themable.color.get(hasAnswer ? "success" : "disable");
            scoreNumber.setTextColor(color);
            points.setTextColor(color);
        }
    }
}
