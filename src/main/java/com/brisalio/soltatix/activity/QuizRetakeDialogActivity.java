package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brisalio.soltatix.R;

/**
 * Dialog-sized screen asking whether to retake a quiz, or with the boolean extra isQuestion a
 * single question, that was already answered. It answers RESULT_OK with the boolean extra
 * shouldRetake; closing it with Back answers RESULT_CANCELED.
 */
public class QuizRetakeDialogActivity extends ActivityBase {
    public static final String EXTRA_IS_QUESTION = "isQuestion";
    public static final String EXTRA_SHOULD_RETAKE = "shouldRetake";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_quiz_retake_dialog);
        // WRAP_CONTENT sizes the window to the dialog layout rather than the full screen.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Without the extra, the screen asks about the whole quiz.
        boolean isQuestion = getIntent().getBooleanExtra(EXTRA_IS_QUESTION, false);
        ((TextView) findViewById(R.id.message)).setText(
                isQuestion ? R.string.QUESTION_RETAKE_DIALOG_MESSAGE : R.string.QUIZ_RETAKE_DIALOG_MESSAGE);

        TextView retakeButton = (TextView) findViewById(R.id.retake_button);
        retakeButton.setText(isQuestion ? R.string.QUESTION_RETAKE_BUTTON_LABEL : R.string.QUIZ_RETAKE_BUTTON_LABEL);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        findViewById(R.id.view_result_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });

        // Only the buttons give an answer.
        setFinishOnTouchOutside(false);
    }

    /**
     * Both buttons answer RESULT_OK, so callers must read shouldRetake to tell them apart.
     */
    private void answer(boolean shouldRetake) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SHOULD_RETAKE, shouldRetake));
        finish();
    }
}
