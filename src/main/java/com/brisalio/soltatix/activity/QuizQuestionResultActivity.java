/*
 * A dialog-sized screen that shows the result of one quiz answer, driven only by intent extras:
 * whether the question was answered, whether the answer was correct, whether another question
 * follows, whether this is a review, and the answer text. The title, grade text and colours switch
 * between three cases: correct, wrong and timed out. In review mode the result block and the
 * divider are hidden. onNext returns RESULT_OK with whether the caller should move to the next
 * question and whether this was a review; onBack finishes without setting a result.
 */
package com.brisalio.soltatix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.util.ViewUtils;

public class QuizQuestionResultActivity extends ActivityBase {
    /**
     * Extra keys shared with the activity that starts this one and reads its result;
     * EXTRA_NEXT_BUTTON appears only in the returned intent.
     */
    public static final String EXTRA_IS_ANSWERED = "isAnswered";
    public static final String EXTRA_IS_ANSWER_CORRECT = "isAnsweredCorrect";
    public static final String EXTRA_NEXT_BUTTON = "isNextButton";
    public static final String EXTRA_HAS_ANOTHER_QUESTION = "have_another_question";
    public static final String EXTRA_USER_SCORE = "userScore";
    public static final String EXTRA_ANSWER_TEXT= "answerText";
    public static final String EXTRA_IS_REVIEW_ANSWER= "isReviewAnswer";
    public static final String EXTRA_GOTO_NEXT_QUESTION = "gotoNextQuestion";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_quiz_question_result_activity);
        // Shrinks the window to fit its content, so the screen shows as a dialog instead of
        // filling the display.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        boolean isResultCorrect = getIntent().getBooleanExtra(EXTRA_IS_ANSWER_CORRECT, false );
        boolean isAnswered = getIntent().getBooleanExtra(EXTRA_IS_ANSWERED,false);
        boolean isQuestionReviewed = getIntent().getBooleanExtra(EXTRA_IS_REVIEW_ANSWER,false);
        // The button label comes from EXTRA_HAS_ANOTHER_QUESTION, not from EXTRA_NEXT_BUTTON.
        boolean isNextButton = getIntent().getBooleanExtra(EXTRA_HAS_ANOTHER_QUESTION,false);
        String answerText = getIntent().getStringExtra(EXTRA_ANSWER_TEXT);

        if (isQuestionReviewed){
            ViewUtils.viewop(this, R.id.result_container).setVisible(false);
            ViewUtils.viewop(this,R.id.divider).setVisible(false);
        } else {
            ViewUtils.viewop(this, R.id.result_container).setVisible(true);
            ViewUtils.viewop(this, R.id.divider).setVisible(true);
        }

        // Shows Next only when another question follows and this is not a review, and Done
        // otherwise.
        ViewUtils.viewop(this,R.id.dialog_button).setTextOrHide(
                isNextButton && !isQuestionReviewed ? S.LABEL_NEXT() : S.LABEL_DONE());
        // Correct takes precedence; an answer that was given but is not correct is wrong, and one
        // that was never given counts as timed out.
        ViewUtils.viewop(this,R.id.title).setTextOrHide(
                isResultCorrect ? S.LABEL_YOU_CHOSE_CORRECTLY() :
                        isAnswered ? S.LABEL_SORRY_WRONG_ANSWER() : S.LABEL_SORRY_TIME_OUT());
        ((ThemedTextView)findViewById(R.id.text)).setHtml(answerText);

        // The cast needs the badge background to be a GradientDrawable; its fill is then set to
        // the success or fail colour, like the texts below.
        GradientDrawable bgCircle = (GradientDrawable) ((FrameLayout) findViewById(R.id.result_badge)).getBackground();
        bgCircle.setColor(getResources().getColor(isResultCorrect ?
                  R.color.quiz_success_color : R.color.quiz_fail_color));

        ((TextView)findViewById(R.id.title)).setTextColor(
                getResources().getColor(isResultCorrect ? R.color.quiz_success_color : R.color.quiz_fail_color));
        ((TextView)findViewById(R.id.points)).setTextColor(
                getResources().getColor(isResultCorrect ? R.color.quiz_success_color : R.color.quiz_fail_color));

        ((TextView)findViewById(R.id.points_label)).setTextColor(
                getResources().getColor(isResultCorrect ? R.color.quiz_success_color : R.color.quiz_fail_color));

        ViewUtils.viewop(this,R.id.grade).setTextOrHide(
                isResultCorrect ? S.LABEL_GOOD_JOB() :
                        isAnswered ? S.LABEL_MAYBE_NEXT_TIME() : S.LABEL_ANSWER_MORE_QUICKLY());
        ((ViewGroup)findViewById(R.id.stars_container)).removeAllViews();

        // Touching outside the window does not close it, so the user has to press a button.
        setFinishOnTouchOutside(false);
    }

    public void onBack(View view) {
        finish();
    }

    public void onNext(View view) {
        Intent intent = new Intent();
        // In review mode the caller is never told to move on; otherwise it moves on only when
        // another question exists.
        intent.putExtra(
                EXTRA_NEXT_BUTTON,
                getIntent().getBooleanExtra(EXTRA_IS_REVIEW_ANSWER, false) ?
                        false :
                        getIntent().getBooleanExtra(EXTRA_HAS_ANOTHER_QUESTION,false));
        intent.putExtra(EXTRA_IS_REVIEW_ANSWER, getIntent().getBooleanExtra(EXTRA_IS_REVIEW_ANSWER,false));
        setResult(RESULT_OK,intent);
        finish();
    }
}
