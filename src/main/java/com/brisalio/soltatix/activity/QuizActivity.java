/*
 * Shows one quiz for a tour stop. onCreate reads the tour, stop and quiz ids, colours the title
 * bar with the tour colour, loads the quiz and fills the question list: first a result view, then
 * one view for each question that has text in the current language. If the quiz has been taken and
 * retakes are allowed, a retake dialog opens. Its result may reset the quiz and record it in the
 * scrapbook, and then the list is rebuilt. Each onResume refreshes the child views and either
 * enables the next unanswered question or marks the quiz taken. A timed analytics event runs from
 * onStart to onStop.
 */
package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.data.QuizModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.LinearTourStopNavigatorView;
import com.brisalio.soltatix.views.QuizQuestionItemListView;
import com.brisalio.soltatix.views.QuizResultView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;

/**
 *  Quiz screen functionality. The quiz questions are all contained in a single list view.
 */
public class QuizActivity extends ActivityBase {

    /**
     * Keys under which QuizRegisterActivity passes the user name and country.
     */
    protected static final String EXTRA_USER_NAME = "user_name";
    protected static final String EXTRA_COUNTRY = "user_country";
    public static final String EXTRA_QUIZ_ID = "quiz_id";

    /**
     * Request code for the retake dialog, matched in onActivityResult.
     */
    public static final int RESULT_CODE = 2;

    private QuizModel quiz;
    private long tourId;
    private Tour tour;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Missing extras default to 0.
        tourId = intent.getLongExtra("tourid",0L);
        long stopId = intent.getLongExtra("StopId",0L);
        long quizId = intent.getLongExtra(EXTRA_QUIZ_ID, 0L);

        setContentView(R.layout.layout_quiz);

        LinearTourStopNavigatorView linearTourStopNavigatorView = (LinearTourStopNavigatorView) findViewById(R.id.stop_navigator);
        linearTourStopNavigatorView.setTourAndStop(tourId, stopId);
        View quizTitleLayout = findViewById(R.id.quiz_title_layout);

        quizTitleLayout.setBackgroundColor(TourData.tourColorByTour(Datastore.getTour(tourId)));

        ViewUtils.viewop(this, R.id.label_quiz).setTextOrHide(S.MENU_QUIZ().toUpperCase());

        quiz = Datastore.getVersionById(quizId, QuizModel.class);
        tour = Datastore.getTour(tourId);

        // Without a quiz the screen keeps only the navigator and the header; onResume and onStart
        // also check for null.
        if (quiz == null) {
            return;
        }

        // Picks the quiz text for the current language; if there is none, the title is empty.
        QuizModel.QuizByLanguage quizLang = Util.byLanguage(quiz.i18n) ;

        ThemedTextView quizTitle = (ThemedTextView) findViewById(R.id.quiz_title);
        quizTitle.setHtml((quizLang == null) ? "" : quizLang.title);

        createQuestionList();

        boolean retake = false;
        // A retake is offered only when the quiz was taken and retakes are not blocked.
        if(!quiz.isPreventRetake() && quiz.isTaken() ) {
            retake = true;
        }

        if(retake) {
            Intent dialogIntent = new Intent(this, QuizRetakeDialogActivity.class);
            // The list built above stays as it is until the dialog returns RESULT_OK, when
            // onActivityResult rebuilds it.
            startActivityForResult(dialogIntent, RESULT_CODE);
        }
	}

    @Override
    protected void onResume() {
        super.onResume();

        if (quiz == null) {
            return;
        }

        if (quiz.questions == null) {
            return;
        }
        ViewGroup questions = (ViewGroup) findViewById(R.id.questions_list);
        if (questions.getChildCount() == 0) {
            return;
        }

        for (int i = 0; i < questions.getChildCount(); i++) {
            // Children are matched by simple class name: question views refresh their state and
            // the result view reloads its content.
            if (questions.getChildAt(i).getClass().getSimpleName().equals("QuizQuestionItemListView")) {
                ((QuizQuestionItemListView)questions.getChildAt(i)).update();
            }
            else if (questions.getChildAt(i).getClass().getSimpleName().equals("QuizResultView")){
                ((QuizResultView)questions.getChildAt(i)).loadContent();
            }
        }
        // Example: with 5 questions and a next index of 2, the first view tagged 2 or higher is
        // enabled; at index 5 the quiz is marked taken.
        if( quiz.getNextQuestionIndex() < quiz.getNumberOfQuestions() ) {
            // child 0 is the result view; each question view is tagged with its index in
            // quiz.questions, and the first shown from the next index on is enabled
            int next = quiz.getNextQuestionIndex();
            // Starting at 1 skips the untagged result view, and every later child carries the
            // Integer tag set in createQuestionList.
            for (int i = 1; i < questions.getChildCount(); i++) {
                if ((Integer) questions.getChildAt(i).getTag() >= next) {
                    questions.getChildAt(i).setEnabled(true);
                    break;
                }
            }
        } else {
            quiz.setIsTaken(true);
        }


    }

    public void onBack(View view) {
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(requestCode == RESULT_CODE && resultCode == Activity.RESULT_OK) {
            boolean result = intent.getBooleanExtra("shouldRetake", false);
            if(result) {
                // init runs before addQuizItem and the save, so the scrapbook receives the quiz
                // after it has been reset.
                quiz.init();
                AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
                scrapbook.addQuizItem(quiz);
                saveScrapbook(scrapbook, true);
            }
            // Rebuilt whether or not a retake was chosen, as long as the dialog returned
            // RESULT_OK.
            createQuestionList();
        }
    }

    private void createQuestionList() {
        ViewGroup questions = (ViewGroup) findViewById(R.id.questions_list);
        // Clearing first means a rebuild does not add a second set of views on top of the first.
        questions.removeAllViews();
        QuizResultView quizresult = new QuizResultView(this,quiz.uid,"quiz_questions");
        questions.addView(quizresult);

        // i is the number shown on screen and counts only the questions that are displayed, while
        // position counts every id. For example, if the second of three ids has no text, the views
        // are numbered 1 and 2 but tagged 0 and 2.
        int i = 1;
        int position = 0;
        for (Long question : quiz.questions) {
            int questionIndex = position++;
            QuestionModel newQuestion = Datastore.getVersionById(question, QuestionModel.class);

			if (newQuestion == null) {
				continue;
			}

            QuestionModel.QuestionByLanguage questionLang = Util.byLanguage(newQuestion.i18n);

            if (questionLang == null) {
                continue;
            }
            QuizQuestionItemListView questionView = new QuizQuestionItemListView(this, i, question, tourId);
            questionView.setTag(questionIndex);
            questions.addView(questionView);
            i++;

        }
    }
    @Override
    protected void onStart() {
        super.onStart();

        if( quiz != null ){
            QuizModel.QuizByLanguage quizLang = Util.byLanguage(quiz.i18n) ;
            ImmutableMap.Builder<String, String> params = new ImmutableMap.Builder<>();
            params.put(Flurry.FLURRY_EVENT_QUIZ_VIEWED_PARAM_ID, String.valueOf(quiz.uid));
            params.put(Flurry.FLURRY_EVENT_QUIZ_VIEWED_PARAM_NAME, quizLang == null ? "" : quizLang.title);
            params.put(Flurry.FLURRY_EVENT_QUIZ_VIEWED_PARAM_LANGUAGE, Datastore.get_language());
            ImmutableMap<String, String> paramMap = params.build();
            Log.v("FlurryAgent", paramMap.toString());
            // true starts a timed event that onStop ends; the params carry the id, the title
            // (empty when there is no translation) and the language.
            TristanLogger.logEvent(Flurry.FLURRY_EVENT_QUIZ_VIEWED, paramMap, true);
        }

	}

	@Override
	protected void onStop() {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_QUIZ_VIEWED);
		super.onStop();
	}

}
