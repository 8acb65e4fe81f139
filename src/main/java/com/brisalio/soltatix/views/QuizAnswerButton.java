/*
 * Draws one answer choice for the question shown by a QuizQuestionDetailsActivity, with the
 * answer's HTML text, its image and a coloured border. The constructor reads the answer from the
 * host activity by index and strokes the frame in the tour colour, the theme's "ready" colour or a
 * resource default. A tap either reports the chosen index or, once the question has been answered,
 * reopens the result window. After answering, the activity can call disableButton, which recolours
 * the border and text to mark the correct answer, a wrong pick, and the other choices.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.QuizQuestionDetailsActivity;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.FileImageView;

public class QuizAnswerButton extends FrameLayout {

    private long tourId;
    private ThemedTextView answerTextView;
    private FileImageView answerImage;
    /**
     * Position of this choice in the activity's answer list; used both to fetch the answer and to
     * compare with the user's selection.
     */
    private final int answerIndex;
    private QuestionModel.Answer answer;
    private final QuizQuestionDetailsActivity hostActivity;
    /**
     * Theme colours for the quiz detail screen; may be null, and every read of it falls back to a
     * colour resource.
     */
    private Theme.Themable themable = null;

    public QuizAnswerButton(final Context context, final int index, long tourId) {
        super(context);

        inflate(context, R.layout.quiz_answer_button, this);
        View container = this.findViewById(R.id.button_frame_color);
        answerImage = (FileImageView)findViewById(R.id.answerImage);
        answerTextView = (ThemedTextView)findViewById(R.id.answer);
        this.themable = AMTheme.getCurrentTheme().getThemable("quiz_detail", "quiz_question_colours");
        this.tourId = tourId;
        answerIndex=index;
        // The context must be a QuizQuestionDetailsActivity; any other context makes this cast
        // throw.
        this.hostActivity = ((QuizQuestionDetailsActivity) context);
        answer = hostActivity.getAnswerByIndex(answerIndex);
        LayerDrawable layers = (LayerDrawable) container.getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) layers.findDrawableByLayerId(R.id.quiz_button_frame);
        // mutate gives this button its own drawable state, so changing the colour and stroke does
        // not recolour other views that inflate the same background.
        gradientDrawable.mutate();
        gradientDrawable.setColor(getResources().getColor(R.color.transparent));
        int border = getResources().getDimensionPixelSize(R.dimen.quiz_button_frame_tickness);
        int borderColor;
        // Border colour priority: a positive tourId uses that tour's colour, otherwise the theme's
        // "ready" colour if it is set, otherwise quiz_button_frame_border_color.
        if (tourId > 0) {
            Tour tour = Datastore.getTour(tourId);
            borderColor = TourData.tourColorByTour(tour);
        } else if (this.themable != null && this.themable.color.get("ready") != null) {
            borderColor = themable.color.get("ready");
        } else {
            borderColor = getResources().getColor(R.color.quiz_button_border_color);
        }

        gradientDrawable.setStroke(border, borderColor);

        answerTextView.setHtml(answer.title);
        // Text and content align right for right-to-left locales and left otherwise.
        answerTextView.setGravity(StringUtils.isLocaleRightToLeft() ? Gravity.RIGHT : Gravity.LEFT);
        answerImage.setFile(Datastore.getFile(answer.image));
        LinearLayout layout = (LinearLayout) findViewById(R.id.container);
        layout.setGravity(StringUtils.isLocaleRightToLeft() ? Gravity.RIGHT : Gravity.LEFT);

        this.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                QuizQuestionDetailsActivity activity = (QuizQuestionDetailsActivity) context;

                // After an answer exists, every button only reopens the result window for its own
                // index instead of submitting a second answer.
                if(activity.isQuestionAlreadyAnswered())
                    activity.showResultWindow(true, index);
                else
                    activity.answerSelected(QuizAnswerButton.this.answerIndex);
            }
        });
    }

    public void disableButton() {
        View container = this.findViewById(R.id.button_frame_color);
        LayerDrawable layers = (LayerDrawable) container.getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) layers.findDrawableByLayerId(R.id.quiz_button_frame);
        gradientDrawable.mutate();

        QuestionModel.Answer answer = this.hostActivity.getAnswerByIndex(answerIndex);
        // A missing answer counts as incorrect.
        boolean isCorrect = answer == null ? false : answer.correctAnswer;
        boolean isSelected = this.hostActivity.getUserSelectedAnswerIndex() == answerIndex;

        // Correct choices get the success border even when not picked, a wrong pick gets the fail
        // border, and all others get the disabled border; each uses a colour resource when the
        // theme lacks the key.
        if (isCorrect) {
            int border = getResources().getDimensionPixelSize(R.dimen.quiz_button_frame_tickness);
            int borderColor = this.themable == null || this.themable.color.get("success") == null ? getResources().getColor(R.color.quiz_success_color) : this.themable.color.get("success");

            gradientDrawable.setStroke(border, borderColor);
        } else if (isSelected) {
            int border = getResources().getDimensionPixelSize(R.dimen.quiz_button_frame_tickness);
            int borderColor = this.themable == null || this.themable.color.get("fail") == null ? getResources().getColor(R.color.quiz_fail_color) : this.themable.color.get("fail");

            gradientDrawable.setStroke(border, borderColor);
        } else {
            int border = getResources().getDimensionPixelSize(R.dimen.quiz_button_frame_tickness);
            int borderColor = this.themable == null || this.themable.color.get("disable") == null ? getResources().getColor(R.color.grey_203) : this.themable.color.get("disable");

            gradientDrawable.setStroke(border, borderColor);
        }
        // Text colour: a correct pick uses the theme's default colour, and every other case uses
        // its "disable" colour. Without a theme value, the picked button gets grey_102 and the
        // rest grey_203.
        Integer color= null;
        if(this.themable != null){
            if(isSelected &&isCorrect)
                color = this.themable.color.get();
            else
                color = this.themable.color.get("disable");
        }
        if(color == null)
            color = getResources().getColor(isSelected ?  R.color.grey_102: R.color.grey_203);

        ((TextView)findViewById(R.id.answer)).setTextColor(color);
        // Redraws so the new stroke on the mutated drawable appears at once.
        invalidate();
    }
}
