/*
 * Runs one quiz question screen and moves through the questions of the current quiz. The screen
 * can show an optional pre-question interstitial, then a short start countdown, then the question
 * with its answers in a table and an optional per-answer timer. After an answer or a timeout, a
 * result activity opens; its reply decides whether post-question additions are shown, the next
 * question is loaded, or the screen closes. loadPreInterstitialScreen must run first because it
 * sets question and localeQuestion, which updateQuizData reads. The flags started, activityStopped
 * and timeup tie the two AsyncTask timers to the activity lifecycle.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.data.QuizModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.LinearTourStopNavigatorView;
import com.brisalio.soltatix.views.QuizAnswerButton;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.AutourFileImageView;
import com.brisalio.widget.FileImageView;

import java.io.File;

/**
 * questionId changes when the quiz advances, so most methods reload the question from Datastore by
 * id instead of trusting the question field.
 */
public class QuizQuestionDetailsActivity extends ActivityBase {
	/**
	 * Intent extra key for the question id; onCreate reads it with a default of 0.
	 */
	public static final String EXTRA_QUIZ_QUESTION_ID = "questionId";
	/**
	 * Both constants are request codes for startActivityForResult: this one for the result screen,
	 * the next for the retake dialog.
	 */
	public static final int RESULT_CODE = 1;
    public static final int RESULT_RETAKE_CODE = 2;
	/**
	 * Number of seconds in the countdown before the question appears; updateQuizData resets
	 * countdown to this.
	 */
	private static final int START_QUESTION_TIMEOUT = 3;

	/**
	 * Created only when the question uses a timer; cancelled on answer, on close, and on stop
	 * before the question has started.
	 */
	private ProgressBarTask answerCountdownTimer;
	private long questionId;
	private long tourId;
	private long stopId;
	private QuestionModel question;
	private QuestionModel.QuestionByLanguage localeQuestion;
	/**
	 * Set to true once the start countdown finishes. onStop cancels timers only while it is false,
	 * and onRestart restarts the countdown only while it is false.
	 */
	private boolean started = false;
	/**
	 * True between onStop and onStart/onRestart. While it is set, the answer timer cancels itself
	 * and timeUp defers its work.
	 */
	private boolean activityStopped = false;
	/**
	 * Records a timeout that happened while the activity was stopped, so onRestart can deliver it.
	 */
	private boolean timeup = false;
	/**
	 * Last value shown by the start countdown, so a restart resumes from it. For example, a stop
	 * at 2 means the countdown shows 2, then 1.
	 */
	private int countdown = START_QUESTION_TIMEOUT;
	private AsyncTask<Integer, Integer, Void> startQuestionCountdownTimer;
	/**
	 * Index of the post addition on screen, where -1 means none yet; it is incremented before each
	 * display and reset in answerSelected.
	 */
	private int interstitialIndex = -1;
	public int startTime;
	private int scoreInterval;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_quiz_question_details);
		// Missing extras fall back to 0 for the question, tour and stop ids.
		questionId = getIntent().getLongExtra(EXTRA_QUIZ_QUESTION_ID, 0);
		started = false;
		timeup = false;
		activityStopped = false;
        tourId = getIntent().getLongExtra("tourid", 0);
        stopId = getIntent().getLongExtra("StopId", 0);
        LinearTourStopNavigatorView navView = (LinearTourStopNavigatorView) findViewById(R.id.stop_navigator);
        navView.setTourAndStop(tourId, stopId);
        
        // Loads question and localeQuestion, which the check below reads.
        loadPreInterstitialScreen();
        // An already answered question outside a running quiz (current quiz id 0) offers a retake;
        // the reply is handled under RESULT_RETAKE_CODE.
        if(question.isAnswered() && TourData.getCurrentQuizId() == 0){
        	Intent intent = new Intent(this, QuizRetakeDialogActivity.class);
        	intent.putExtra("isQuestion", true);
            startActivityForResult(intent, RESULT_RETAKE_CODE);
        }
	}

	/**
	 * Builds the question view from question and localeQuestion. Unanswered questions then go
	 * through the start countdown; answered ones show the answer state with buttons disabled. It
	 * runs directly, or from the pre-interstitial button.
	 */
	private void updateQuizData() {
		countdown = START_QUESTION_TIMEOUT;
		// Points per second of the timer. For example, a score of 100 over a 20-second timer gives
		// 5. Integer division drops any fraction.
		scoreInterval = question.getScore()/question.getTimer();
		int remainingTime = question.getTimeRemain();
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
		// The pre-interstitial turns fill-viewport on; the question layout turns it off again.
		scroll.setFillViewport(false);

		ThemedTextView questionText = (ThemedTextView) findViewById(R.id.question_text);
		questionText.setHtml(localeQuestion == null ? "" : localeQuestion.text);
		// A wrongly answered question shows 0 points; any other state shows the full score.
		ViewUtils.viewop(this, R.id.number_of_point).setTextOrHide(
				String.valueOf(question.isAnswered() && !question.isAnsweredCorrect() ? 0 : question.getScore()));
		ViewUtils.viewop(this, R.id.timer).setTextOrHide(String.valueOf(remainingTime));
		ViewUtils.viewop(this, R.id.timer_view).setVisible(question.isUseTimer());
		ViewUtils.viewop(this, R.id.pointsContainer).setVisible(true);

		// The image is hidden when there is no localized question or its image id is 0.
		ViewUtils.viewop(this, R.id.image).setVisible(localeQuestion != null && localeQuestion.image != 0);
		if (localeQuestion != null) {
			AutourFileImageView image = (AutourFileImageView) findViewById(R.id.image);
			image.setFile(Datastore.get_file(localeQuestion.image));
		}
		
		ProgressBar timerbar = (ProgressBar) findViewById(R.id.progress_bar);
		// Max is the full timer and progress is the remaining seconds, so a 20-second timer with
		// 15 left draws 75%.
		timerbar.setMax(question.getTimer());

		Theme.Themable questionColors = AMTheme.getCurrentTheme().getThemable("quiz_detail",
				"quiz_question_colours");

		// Theme colours are used when present; otherwise the resource colour is used. The
		// "disable" colour paints the ring background.
		int color = questionColors != null
				&& questionColors.color.get("disable") != null ? questionColors.color
				.get("disable") : getResources().getColor(R.color.grey_203);
		GradientDrawable center = (GradientDrawable) ((LayerDrawable) timerbar.getProgressDrawable())
				.findDrawableByLayerId(R.id.circular_background);
		center.setColor(color);

		int textColor;
		if ((question.isAnswered() && !question.isAnsweredCorrect())) {
			textColor = questionColors != null
					&& questionColors.color.get("fail") != null ? questionColors.color.get("fail") : getResources()
					.getColor(R.color.quiz_success_color);
		} else {
			textColor = questionColors != null
					&& questionColors.color.get("success") != null ? questionColors.color.get("success") : getResources()
					.getColor(R.color.quiz_success_color);
		}
		ViewUtils.viewop(this, R.id.number_of_point).colorText(textColor);
		ViewUtils.viewop(this, R.id.points_label).colorText(textColor);
		// Sets the timer text, progress and ring colour from the stored remaining time.
		updateProgressbar(timerbar);

		// Calculate if the answers will have images, and therefore if the grid
		// will have 2 columns
		boolean hasImages = false;
		// The loop stops at the first answer that has an image.
		for (int i = 0; localeQuestion != null && i < localeQuestion.answers.size() && !hasImages; i++) {
			if (localeQuestion.answers.get(i).image != 0) {
				hasImages = true;
			}
		}

		TableLayout answers = (TableLayout) findViewById(R.id.answers);
		// Clearing prevents a reload for the next question from appending to the old answers.
		answers.removeAllViews();

		if (localeQuestion != null) {
			// Answer spacing is done with margins: halfPadding between the
			// columns and answerPadding below each button.
			int answerPadding = getResources().getDimensionPixelSize(R.dimen.quiz_answer_button_padding);
			int halfPadding = getResources().getDimensionPixelSize(R.dimen.quiz_answer_button_halfpadding);

			TableRow tableRow = null;
			TableLayout.LayoutParams rowLayoutParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);

			for (int i = 0, num_answers = localeQuestion.answers.size(); i < num_answers; i++) {
				// With images and an odd count, the last answer sits alone in its own row. For
				// example, 5 answers give rows (0,1), (2,3) and then 4 by itself.
				boolean isLastOddAnswer = hasImages && i == num_answers - 1 && num_answers % 2 != 0;

				// With images, the left column (even index) gets halfPadding on its right and the
				// right column gets it on its left. Without images, each button gets halfPadding
				// on the left only.
				int left = isLastOddAnswer ? halfPadding : hasImages && i % 2 == 0 ? 0 : halfPadding;
				int right = isLastOddAnswer ? 0 : hasImages && i % 2 == 0 ? halfPadding : 0;

				// Width 0 with weight 0.5 lets two buttons share a row. A lone last answer spans 2
				// and sits between two 0.25-weight pads, for weights of 0.25+0.5+0.25=1.
				TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
				QuizAnswerButton answerButton = new QuizAnswerButton(this, i, tourId);
				buttonParams.weight = 0.5f;
				buttonParams.span = isLastOddAnswer ? 2 : 1;
				buttonParams.setMargins(left, 0, right, answerPadding);
				answerButton.setLayoutParams(buttonParams);

				// The null check makes sure the first answer always gets a row, even at an odd
				// index.
				if (!hasImages || i % 2 == 0 || tableRow == null) {
					// Without images every answer gets its own row; with images every second one does.
					tableRow = new TableRow(this);
					tableRow.setLayoutParams(rowLayoutParam);
					answers.addView(tableRow);
				}

				if (isLastOddAnswer) {
					// Odd answer in imagey situation. Pad around the button
					TableRow.LayoutParams leftRightParams = new TableRow.LayoutParams(0,
							TableRow.LayoutParams.WRAP_CONTENT);
					leftRightParams.weight = 0.25f;
					leftRightParams.span = 1;

					View left_pad = new View(this);
					left_pad.setLayoutParams(leftRightParams);
					tableRow.addView(left_pad);

					tableRow.addView(answerButton);

					View right_pad = new View(this);
					right_pad.setLayoutParams(leftRightParams);
					tableRow.addView(right_pad);
				} else {
					tableRow.addView(answerButton);
				}
			}
		}

		// An answered question skips the countdown and shows the question area at once.
		if (!question.isAnswered()) {
			initAndStartQuestionTimer();
		} else {
			ViewUtils.viewop(this, R.id.interstitial).setVisible(false);
			ViewUtils.viewop(this, R.id.countdown).setVisible(false);
			ViewUtils.viewop(this, R.id.question_detail).setVisible(true);
			disableAnswerButtons();
		}
		
		// Ends any earlier question-viewed event before logging a new one for this question.
		TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_QUESTION_VIEWED);
		TristanLogger.logEvent(Flurry.FLURRY_EVENT_QUESTION_VIEWED, getFlurryQuestionParam(), true);
		
	}

	/**
	 * Shows the post additions one at a time; each button tap calls this again with the same close
	 * flag. After the last addition, close false loads the next quiz question and close true
	 * closes the screen.
	 */
	public void loadPostInterstitialScreen(final boolean close){
		// Incremented first, so the first call after a reset to -1 shows addition 0.
		interstitialIndex++;
		
		if(interstitialIndex < localeQuestion.postAdditions.size()){
			QuestionModel.PostAddition postAddition = localeQuestion.postAdditions.get(interstitialIndex);
			// Uses the post image if set, otherwise the question image; if neither exists, the
			// image is hidden.
			if( postAddition.postImage == 0 && localeQuestion.image == 0){
				ViewUtils.viewop(this, R.id.image).setVisible(false);
			}
			else{
				long imageFileId = postAddition.postImage == 0 ? localeQuestion.image : postAddition.postImage;
				int imageId = R.id.image;
				FileImageView fileImageView = (FileImageView) findViewById(imageId);
				File imageFile = Datastore.getFile(imageFileId);
				// Uses the local file when it exists; otherwise the image is loaded from the
				// datastore entry.
				if (imageFile.exists()) {				
					fileImageView.setFile(imageFile);
				} else {
					ImageDownloadTask.loadImage(fileImageView, Datastore.get_file(imageFileId));
				}
				ViewUtils.viewop(this, R.id.image).setVisible(true);
				ViewUtils.viewop(this, R.id.pointsContainer).setVisible(false);
				ViewUtils.viewop(this, R.id.timer_view).setVisible(false);
			}
			ViewUtils.viewop(this, R.id.interstitial).setVisible(true);
			ViewUtils.viewop(this, R.id.countdown).setVisible(false);
			ViewUtils.viewop(this, R.id.question_detail).setVisible(false);
			ViewUtils.viewop(this, R.id.interstitialDivider).setVisible(true);
			
			((ThemedTextView)findViewById(R.id.interstitialTitle)).setHtml(StringUtils.stringWithDirectionalMark(postAddition.postTitle).toString());
			((ThemedTextView)findViewById(R.id.interstitialText)).setHtml(StringUtils.stringWithDirectionalMark(postAddition.postText).toString());
			((ThemedTextView)findViewById(R.id.interstitialButton)).setText(getResources().getText(
					interstitialIndex < localeQuestion.postAdditions.size()-1 ? R.string.LABEL_NEXT
							: R.string.LABEL_DONE));
			findViewById(R.id.interstitialButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPostInterstitialScreen(close);
				}
			});
			// The spacing view is hidden on tablets and shown on phones.
			findViewById(R.id.interstitialSpacing).setVisibility(Platform.isTabletDevice(this) ? View.GONE : View.VISIBLE);
		}
		else{
			if(!close){
				// Replaces questionId with the id at the quiz's next index and starts the
				// pre-interstitial flow again for that question.
				QuizModel quiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
				questionId = quiz.getQuestionIdByIndex(quiz.getNextQuestionIndex());
				loadPreInterstitialScreen();
			}
			else{
				close();
			}
		}
	}
	
	/**
	 * Loads the question for questionId. The pre-interstitial is shown only when the question is
	 * unanswered and both preTitle and preText are non-empty; otherwise it goes straight to
	 * updateQuizData. The interstitial button leads to updateQuizData.
	 */
	public void loadPreInterstitialScreen(){
		question = Datastore.getVersionById(questionId, QuestionModel.class);
		localeQuestion = Util.byLanguage(question.i18n);
		if(question == null || localeQuestion == null || question.isAnswered() || 
				TextUtils.isEmpty(localeQuestion.preText) || TextUtils.isEmpty(localeQuestion.preTitle)
		   ){
			updateQuizData();
		} else{
			ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
			// Fill-viewport lets a short interstitial stretch over the screen.
			scroll.setFillViewport(true);
			if( localeQuestion.preImage == 0 && localeQuestion.image == 0){
				ViewUtils.viewop(this, R.id.image).setVisible(false);
			}
			else{
				// Prefers the pre image and falls back to the question image.
				long imageFileId = localeQuestion.preImage == 0 ? localeQuestion.image : localeQuestion.preImage;
				FileImageView fileImageView = (FileImageView) findViewById(R.id.image);
				File imageFile = Datastore.getFile(imageFileId);
				if (imageFile.exists()) {				
					fileImageView.setFile(imageFile);
				} else {
					ImageDownloadTask.loadImage(fileImageView, Datastore.get_file(imageFileId));
				}
				ViewUtils.viewop(this, R.id.image).setVisible(true);
				ViewUtils.viewop(this, R.id.pointsContainer).setVisible(false);
				ViewUtils.viewop(this, R.id.timer_view).setVisible(false);
			}
			ViewUtils.viewop(this, R.id.interstitial).setVisible(true);
			ViewUtils.viewop(this, R.id.countdown).setVisible(false);
			ViewUtils.viewop(this, R.id.question_detail).setVisible(false);
				
			// The divider is hidden for the pre-interstitial and shown for post additions.
			ViewUtils.viewop(this, R.id.interstitialDivider).setVisible(false);
			
			((ThemedTextView)findViewById(R.id.interstitialTitle)).setHtml(StringUtils.stringWithDirectionalMark(localeQuestion.preTitle).toString());
			((ThemedTextView)findViewById(R.id.interstitialText)).setHtml(StringUtils.stringWithDirectionalMark(localeQuestion.preText).toString());
			((ThemedTextView)findViewById(R.id.interstitialButton)).setText(!TextUtils.isEmpty(localeQuestion.preButton) ? localeQuestion.preButton :
				getResources().getText(R.string.LABEL_OK));
			findViewById(R.id.interstitialButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateQuizData();
				}
			});
			findViewById(R.id.interstitialSpacing).setVisibility(Platform.isTabletDevice(this) ? View.GONE : View.VISIBLE);
		}
	}
	
	
	/**
	 * Shows the countdown overlay and runs a task that publishes a value each second, then calls
	 * startQuestion. With countdown 3 it shows 3, 2 and 1, and starts the question after about 3
	 * seconds. A cancelled AsyncTask does not run onPostExecute, so cancelling it prevents the
	 * start.
	 */
	public void initAndStartQuestionTimer(){
		//init countdown timer
		
		ViewUtils.viewop(this, R.id.counter).setTextOrHide(String.valueOf(countdown));
		ViewUtils.viewop(this, R.id.countdown).setVisible(true);
		ViewUtils.viewop(this, R.id.interstitial).setVisible(false);
		ViewUtils.viewop(this, R.id.question_detail).setVisible(false);
		
		startQuestionCountdownTimer = new AsyncTask<Integer, Integer, Void>(){
			@Override
			protected Void doInBackground(final Integer... params) {
				// After cancel(true), the isCancelled check in the loop condition stops further
				// ticks.
				for (int i = 0; i < params[0].intValue() && !this.isCancelled(); i++) {
					try {
						publishProgress(params[0].intValue() - i);
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						if (Thread.interrupted()) {
							break;
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Integer... params) {
				updateQuestionCoundownTimer(params[0]);
			}
			
			@Override
			protected void onPostExecute(Void params) {
				super.onPostExecute(params);
				startQuestion();
			}
		};
		startQuestionCountdownTimer.execute(countdown);
	}
	
	/**
	 * Storing the tick in countdown lets onRestart resume from the value last shown.
	 */
	private void updateQuestionCoundownTimer(int timeRemain){
		countdown = timeRemain;
		ViewUtils.viewop(this, R.id.counter).setTextOrHide(String.valueOf(timeRemain));				
	}
	
	/**
	 * Reloads the question so the answer timer starts from the stored remaining time, which
	 * ProgressBarTask updates each second. No answer timer is started when the question has no
	 * timer.
	 */
	private void startQuestion(){
		started = true;
		ViewUtils.viewop(this, R.id.countdown).setVisible(false);
		ViewUtils.viewop(this, R.id.interstitial).setVisible(false);
		ViewUtils.viewop(this, R.id.question_detail).setVisible(true);
		QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		if(question.isUseTimer()){
			answerCountdownTimer = (ProgressBarTask) new ProgressBarTask().execute(question.getTimeRemain());
		}
	}
	
	/**
	 * Passes true, so close always finishes the activity.
	 */
	public void onBack(View v) {
		close(true);
	}

	/**
	 * An answerIndex of -1 means a timeout, as sent by timeUp. It records the selection with the
	 * stored remaining time and score and saves the quiz to the scrapbook. It then resets the
	 * flags, stops the answer timer, advances the quiz, disables the buttons, logs the result and
	 * opens the result screen.
	 */
	public void answerSelected(int answerIndex) {
		QuizModel quiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
		QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		question.setUserSelection(answerIndex, question.getTimeRemain(), question.getUserScore());
		if (quiz != null) {
			AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
			scrapbook.addQuizItem(quiz);
			this.saveScrapbook(scrapbook, true);
		}
		started = false;
		timeup = false;
        // Makes the next post-addition pass start at the first addition.
        interstitialIndex = -1;
        
        if(answerCountdownTimer != null) {
            answerCountdownTimer.cancel(true);
        }
        
        if (quiz != null) {
            quiz.increaseCurrentQuestionIndex();
        }
        
        disableAnswerButtons();
        //log flurry event (Question Result) with param: answer result
        String result = answerIndex == -1 ? "timeout" : (question.isAnsweredCorrect() ? "correct" : "incorrect"); 
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_QUESTION_RESULT, getFlurryQuestionResultParam(result));
        showResultWindow(false, answerIndex);
	}
	
	/**
	 * While stopped, the timeout is only flagged, and onRestart delivers it later.
	 */
	private void timeUp(){
		if(!activityStopped){
			answerSelected(-1);
		}
		else{
			timeup = true;
		}
	}
	
    /**
     * have_another_question is true only when a quiz exists and its next index is below its
     * question count. isAnswered is false after a timeout, because the stored selection is -1.
     */
    public void showResultWindow(boolean isReviewAnswer, int selectAnswerId) {

        QuizModel quiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
        QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
        Intent intent = new Intent(this, QuizQuestionResultActivity.class);
        intent.putExtra("have_another_question",
                quiz != null && quiz.getNextQuestionIndex() < quiz.getNumberOfQuestions());
        intent.putExtra("isAnsweredCorrect", question.isAnsweredCorrect());
        intent.putExtra("isAnswered", getUserSelectedAnswerIndex() >= 0);
        intent.putExtra("isReviewAnswer", isReviewAnswer);
        // A negative selection, such as a timeout, shows the correct answer's text instead.
        int answerId = selectAnswerId > -1 ? selectAnswerId : question.getCorrectAnswerIndex();
        intent.putExtra("answerText",
                question.getAnswerByIndex(answerId) == null ? "" : question.getAnswerByIndex(answerId).text);
        startActivityForResult(intent, RESULT_CODE);
    }
    
	/**
	 * Answer timer that counts down from the remaining seconds. Each tick stores the remaining
	 * time in the question and redraws the ring. When it ends without being cancelled, it records
	 * selection -1 with 0 time and 0 score and calls timeUp. A start of 10 publishes 10 down to 1
	 * and finishes after about 10 seconds.
	 */
	private class ProgressBarTask extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Void params) {
			// Records the timeout in the question before the ring is redrawn and timeUp runs.
			Datastore.getVersionById(questionId, QuestionModel.class).setUserSelection(-1, 0 , 0);
			ProgressBar timerbar = (ProgressBar) findViewById(R.id.progress_bar);
			updateProgressbar(timerbar);
			timeUp();
			
		}

		@Override
		protected Void doInBackground(final Integer... params) {
			for (int i = 0; i < params[0].intValue() && !this.isCancelled(); i++) {
				try {
					publishProgress(params[0].intValue() - i);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					if (Thread.interrupted()) {
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			// While the activity is stopped, the task cancels itself, so neither onPostExecute nor
			// timeUp runs for it.
			if(activityStopped){
				cancel(true);
			}
			else{
				// The stored remaining time is what updateProgressbar, startQuestion and
				// answerSelected read later.
				Datastore.getVersionById(questionId, QuestionModel.class).setRemainTime(params[0].intValue());
				ProgressBar timerbar = (ProgressBar) findViewById(R.id.progress_bar);
				updateProgressbar(timerbar);
			}
		}

	}
    
	/**
	 * The casts depend on the progress drawable having a circular_progress layer that is a
	 * RotateDrawable wrapping a GradientDrawable. The timer text takes the same colour.
	 */
	private void setProgressbarColor(ProgressBar timerbar, int color) {
		GradientDrawable card_color_drawable = (GradientDrawable) ((RotateDrawable) ((LayerDrawable) timerbar
				.getProgressDrawable()).findDrawableByLayerId(R.id.circular_progress)).getDrawable();
		card_color_drawable.setColor(color);
		ViewUtils.viewop(this, R.id.timer).colorText(color);
	}

    /**
     * Colours the ring by the stored remaining seconds: 0 uses "disable", 1 to 3 use "fail", and
     * more uses "success". For example, 5 is success, 3 is fail and 0 is disable, each with a
     * resource fallback.
     */
    private void updateProgressbar(ProgressBar timerbar) {

		QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		int time = question.getTimeRemain();
		ViewUtils.viewop(this, R.id.timer).setTextOrHide(String.valueOf(time));
		timerbar.setProgress(time);
		Theme.Themable questionColors = AMTheme.getCurrentTheme().getThemable("quiz_detail",
				"quiz_question_colours");

		if (time == 0) {
			int color = questionColors != null
					&& questionColors.color.get("disable") != null ? questionColors.color
					.get("disable") : getResources().getColor(R.color.grey_203);
			setProgressbarColor(timerbar, color);
		} else if (time <= 3) {
			int color = questionColors != null
					&& questionColors.color.get("fail") != null ? questionColors.color.get("fail") : getResources()
					.getColor(R.color.quiz_fail_color);
			setProgressbarColor(timerbar, color);
		} else {
			int color = questionColors != null
					&& questionColors.color.get("success") != null ? questionColors.color.get("success") : getResources()
					.getColor(R.color.quiz_success_color);
			setProgressbarColor(timerbar, color);
		}
	}
    
	/**
	 * Builds the parameters for the question-viewed event. A missing quiz gives id 0 and index -1,
	 * and visit type is "review" when the question is already answered.
	 */
	private ImmutableMap<String, String> getFlurryQuestionParam(){
		QuizModel quiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class); 
		QuestionModel question = Datastore.getVersionById(questionId,QuestionModel.class);
		QuestionModel.QuestionByLanguage language = Util.byLanguage(question.i18n);
		ImmutableMap.Builder<String, String> builder =  new ImmutableMap.Builder<String, String>();
		builder.put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_ID, String.valueOf(quiz!= null? quiz.uid: 0));
		builder.put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ID, String.valueOf(questionId));
		builder.put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_VISIT_TYPE, question.isAnswered() ? "review":"answer");
		builder.put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_INDEX, String.valueOf(quiz!= null?quiz.getQuestionIndexById(questionId) : -1));
		builder.put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUESTION, language == null ? "" : language.title);
		builder.put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_LANGUAGE, Datastore.get_language());
		ImmutableMap<String, String> paramMap = builder.build();
		Log.v("FlurryAgent", paramMap.toString());
		return paramMap;
	}
    
	/**
	 * Time spent is the timer minus the remaining time, so 20 - 12 gives 8. The answer title is
	 * added only when the stored index lies within the answer count; otherwise it is empty.
	 */
	private ImmutableMap<String, String> getFlurryQuestionResultParam(String result){
		QuizModel quiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
		QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		QuestionModel.QuestionByLanguage language = Util.byLanguage(question.i18n);
		ImmutableMap.Builder<String, String> builder =  new ImmutableMap.Builder<String, String>();
		builder.put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_ID, String.valueOf(quiz!= null? quiz.uid: 0));
		builder.put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ID, String.valueOf(questionId));
		builder.put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_INDEX, String.valueOf(quiz!= null?quiz.getQuestionIndexById(questionId) : -1));
		builder.put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_LANGUAGE, Datastore.get_language());
		builder.put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_RESULT, result);
		builder.put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_TIME, String.valueOf(question.getTimer()-question.getTimeRemain()));
		builder.put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_INDEX, String.valueOf(question.getUserAnswerIndex()));
		builder.put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER, question.getUserAnswerIndex() >= 0 && question.getUserAnswerIndex() < question.getNumberOfAnswers()? 
				language.answers.get(question.getUserAnswerIndex()).title : "");
		
		ImmutableMap<String, String> paramMap = builder.build();
		Log.v("FlurryAgent", paramMap.toString());
		return paramMap;
	}
	    
	@Override
	protected void onStop() {
		// Once the question has started, the answer timer is not cancelled here; it cancels itself
		// at its next tick through activityStopped.
		activityStopped = true;
		if(!started){
			if (answerCountdownTimer != null) {
				answerCountdownTimer.cancel(true);
			}
			if(startQuestionCountdownTimer != null) {
				startQuestionCountdownTimer.cancel(true);
			}
		}	
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		activityStopped = false;
	}
	
	/**
	 * Restarts the countdown from its saved value when the question is neither answered nor
	 * started, then delivers any timeout that was deferred while stopped.
	 */
	@Override
	protected void onRestart() {
		activityStopped = false;
		boolean answered = Datastore.getVersionById(questionId, QuestionModel.class).isAnswered();
		if(!answered && !started){
			initAndStartQuestionTimer();	
		}
		if(timeup){
			timeUp();
		}
		super.onRestart();
	}
	
	public void close(){
		close(false);
	}
	
	/**
	 * Stops both timers, ends the view event and logs a "cancel" result if the question is
	 * unanswered. The back path always finishes; otherwise the activity finishes only when the
	 * tour is missing, not linear, or stopId is 0.
	 */
	public void close(boolean isBackButton){
		if (answerCountdownTimer != null) {
			answerCountdownTimer.cancel(true);
		}
		if(startQuestionCountdownTimer != null) {
			startQuestionCountdownTimer.cancel(true);
		}
		TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_QUESTION_VIEWED);
		if (!isQuestionAlreadyAnswered())
		{
			TristanLogger.logEvent(Flurry.FLURRY_EVENT_QUESTION_RESULT, getFlurryQuestionResultParam("cancel"));
		}
		if (isBackButton) {
			finish();
		} else {
			Tour tour = Datastore.getTour(tourId);
			if (tour == null || !TourData.isLinear(tour) || stopId==0) {
				finish();
			}
		}
	}
	
	public boolean isQuestionAlreadyAnswered() {
		return Datastore.getVersionById(questionId, QuestionModel.class).isAnswered();
	}
    
	/**
	 * Only QuizAnswerButton children are disabled; the pad views in odd rows are skipped.
	 */
	private void disableAnswerButtons(){
		ViewGroup answers = (ViewGroup) findViewById(R.id.answers);
		for ( int i = 0; i < answers.getChildCount(); i++ )
		{
			View child = answers.getChildAt( i );
			TableRow row = child instanceof TableRow ? (TableRow) child : null;
			if(row != null){
				for ( int j = 0; j < row.getChildCount(); j++ )
				{
					View v_inner = row.getChildAt( j );
					if(v_inner instanceof QuizAnswerButton){
						((QuizAnswerButton) v_inner).disableButton();
					}
				}
			}
		}
	}
	    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Next sets questionId from the quiz's next index, or -1 without a quiz, and shows the
		// post additions before loading the next question. A reply that is not a review shows the
		// additions and then closes. A review reply leaves the screen as it is.
		if(requestCode == RESULT_CODE){
			if(resultCode == RESULT_OK){
				boolean isNextButton = data.getBooleanExtra("isNextButton", false);
				if(isNextButton){
					QuizModel quiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
					questionId = quiz != null ? quiz.getQuestionIdByIndex(quiz.getNextQuestionIndex()) : -1;
					started = false;
					timeup = false;
					
					loadPostInterstitialScreen(false);
				}else{
					boolean isReviewAnswer = data.getBooleanExtra("isReviewAnswer", false);
					if(!isReviewAnswer){
						loadPostInterstitialScreen(true);
					}
				}
			}
		}
        else if (requestCode == RESULT_RETAKE_CODE) {
            if (resultCode == RESULT_OK && data.getBooleanExtra("shouldRetake", false)) {
                // After a retake, the question is reset and the pre-interstitial flow runs again
                // from the start.
                question.init(); // Reset question
                loadPreInterstitialScreen();
            }
        }
	}
	
	/**
	 * Reads the answer from a fresh load of the question for the current questionId.
	 */
	public QuestionModel.Answer getAnswerByIndex(int answerIndex){
		QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		return question.getAnswerByIndex(answerIndex);
	}
	
	/**
	 * Returns the stored selection, where -1 follows a timeout.
	 */
	public int getUserSelectedAnswerIndex(){
		QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		return question.getUserAnswerIndex();
	}
}
