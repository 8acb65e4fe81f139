/*
 * Checks the quiz rules against a store filled in the Before method: a quiz, 4600, with questions
 * 4601 to 4603, worth 100, 200 and 300 points, each with a ten-unit timer and a first answer that
 * is correct. answerAll records one right answer, one wrong answer and one timeout the way the
 * question screen does. The tests then read the quiz result, the next question index and the state
 * after a retake accepted on the quiz screen.
 */
package com.brisalio.soltatix.data;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.TestAutourApplication;
import com.brisalio.autour.db.BinarySnapshotV3Test;
import com.brisalio.autour.db.Datastore;
import com.brisalio.soltatix.activity.QuizActivity;
import com.brisalio.soltatix.activity.QuizRetakeDialogActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quiz's rules: a score from right, wrong and timed-out answers; the next question is the
 * first unanswered one; a retake from the quiz screen clears the answers.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = TestAutourApplication.class)
public class QuizModelTest {
    /**
     * The quiz and its three questions, loaded once per test after the store is finished; the
     * tests change and read these same instances.
     */
    private QuizModel quiz;
    private QuestionModel right;
    private QuestionModel wrong;
    private QuestionModel timedOut;

    @Before
    public void storeAQuizOfThreeQuestions() throws Exception {
        Datastore.set_language("en");
        assertTrue(Datastore.load_snapshot_entries(16, BinarySnapshotV3Test.snapshot(4600, 4601, 4602, 4603)));
        // Snapshot 16 is loaded and then made active under the same number before any version is
        // stored.
        Datastore.set_active_snapshot(Datastore.get_snapshot(16));
        Datastore store = new Datastore();
        assertTrue(store.put_version(new JSONObject("{id:4600, version_id:1, type:'quiz', name:'quiz', tags:'',"
                + " questions:[4601, 4602, 4603], i18n:{en:{title:'Quiz'}}}")));
        for (int i = 1; i <= 3; i++) {
            // The score is 100 * i, giving 100, 200 and 300 for a total of 600. Answer 0 is the
            // only correct one in each question.
            assertTrue(store.put_version(new JSONObject("{id:" + (4600 + i) + ", version_id:1, type:'quiz_question', name:'q', tags:'',"
                    + " score:" + (100 * i) + ", timer:10, i18n:{en:{text:'Q', answers:[{title:'A', correct_answer:true}, {title:'B'}],"
                    + " post_additions:[]}}}")));
        }
        // The reads below run only after finish, so they see the stored versions.
        store.finish();
        quiz = Datastore.getVersionById(4600, QuizModel.class);
        right = Datastore.getVersionById(4601, QuestionModel.class);
        wrong = Datastore.getVersionById(4602, QuestionModel.class);
        timedOut = Datastore.getVersionById(4603, QuestionModel.class);
    }

    /** As the question screen records them: the answer, the time left and the score; a timeout answers -1 with nothing. */
    private void answerAll() {
        // Index 0 is the correct answer, leaving 7 of the 10 units; index 1 on the next line is
        // wrong.
        right.setUserSelection(0, 7, right.getUserScore());
        wrong.setUserSelection(1, 4, wrong.getUserScore());
        timedOut.setUserSelection(-1, 0, 0);
    }

    @Test
    public void onlyRightAnswersScoreWhileEveryAnswerCounts() {
        answerAll();
        Map<String, Integer> result = quiz.getQuizResult();
        // 600 is the sum of all three scores, whether answered right or not; score is 100 because
        // only 4601 was answered correctly.
        assertEquals(600, (int) result.get("total_score"));
        assertEquals(100, (int) result.get("score"));
        // The timeout, with index -1, still counts as answered, making 3, but only one answer is
        // correct.
        assertEquals(3, (int) result.get("total_answered"));
        assertEquals(1, (int) result.get("correct_answered"));
        assertFalse(timedOut.isAnsweredCorrect());
    }

    @Test
    public void theNextQuestionIsTheFirstUnansweredOne() {
        right.setUserSelection(0, 7, right.getUserScore());
        wrong.setUserSelection(1, 4, wrong.getUserScore());
        // The first two questions are answered, so index 2, the timed-out question, is the first
        // unanswered one.
        assertEquals(2, quiz.getNextQuestionIndex());
    }

    @Test
    public void aRetakeFromTheQuizScreenClearsTheAnswers() {
        answerAll();
        // Marking the quiz as taken is what makes the screen open the retake prompt right after
        // setup.
        quiz.setIsTaken(true);
        Activity screen = Robolectric.buildActivity(QuizActivity.class,
                new Intent().putExtra(QuizActivity.EXTRA_QUIZ_ID, 4600L)).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(QuizRetakeDialogActivity.class.getName(), prompt.intent.getComponent().getClassName());

        // Sending RESULT_OK with EXTRA_SHOULD_RETAKE set to true is what triggers the reset; the
        // checks below use the objects loaded in the Before method, so the reset must reach those
        // instances.
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK,
                new Intent().putExtra(QuizRetakeDialogActivity.EXTRA_SHOULD_RETAKE, true));
        assertFalse(quiz.isTaken());
        assertEquals(0, quiz.getNextQuestionIndex());
        for (QuestionModel question : new QuestionModel[]{right, wrong, timedOut}) {
            assertFalse(question.isAnswered());
            assertEquals(-1, question.getUserAnswerIndex());
            // The remaining time returns to the timer of 10 stored for every question.
            assertEquals(10, question.getTimeRemain());
        }
        assertEquals(0, (int) quiz.getQuizResult().get("total_answered"));
    }
}
