package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The sample site's quiz from the keypad: a right answer, a timed question left to time out,
 * the results, the retake prompt on reopening, the quiz in the scrapbook; the register screen by
 * its intent.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aQuizIsAnsweredScoredOfferedAgainAndKeptInTheScrapbook() throws Exception {
        // The same "scrapbook" variant as the camera test, so the quiz can be kept in the
        // scrapbook.
        host = new AppHost("scrapbook");
        assertTrue(host.enterHome());
        assertTrue(host.keypad("161", "The lamp quiz"));
        // No question answered yet.
        assertTrue(host.waitFor("0 of 2"));

        // The question starts after its countdown; the right answer scores its 1000 points.
        host.tap("Question 1");
        // Waits a fixed 4 s for the countdown to finish, because an answer tapped earlier is not
        // taken.
        host.runUntil(() -> false, 4000);
        host.tap("Olive oil");
        assertTrue(host.waitFor("You chose correctly!"));
        host.tap("Next");
        // The timed question (3 seconds) is left to time out.
        assertTrue(host.waitFor("What is the jar made of?"));
        // The question's 3 s must run out within waitFor's wait.
        assertTrue(host.waitFor("Sorry, time is up."));
        assertTrue(host.texts().contains("Clay is right."));
        host.tap("Done");
        assertTrue(host.waitFor("2 of 2"));
        // Only the first question scored: 1000 points, and none for the timed-out one.
        assertTrue(host.texts().contains("1000"));

        // Reopened, the finished quiz offers a retake; its result stays when the user declines.
        host.back();
        assertTrue(host.waitFor("The lamp quiz"));
        host.tap("The lamp quiz");
        assertTrue(host.runUntil(() -> host.top() instanceof QuizRetakeDialogActivity, 60000));
        // Declining the retake must keep the earlier result of 2 of 2.
        host.tap("View result");
        assertTrue(host.runUntil(() -> host.top() instanceof QuizActivity && host.texts().contains("2 of 2"), 60000));

        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof KeypadActivity, 60000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
        // two favourite stops come before the quiz in the scrapbook
        assertTrue(host.favourite("1", "The oil lamp") && host.favourite("2", "The clay jar"));
        host.tap("navigationBtn2");
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookActivity, 60000));
        assertTrue(host.waitFor("The clay jar"));
        // scrolled down, the quiz card shows as the device draws its next frame (the scroll view
        // tells the scrapbook's grids of its scrolling as it draws)
        assertTrue(host.drag("The clay jar", 0, -600));
        // Drawing the window into a throwaway bitmap is what tells the grids of the scroll. Until
        // then the quiz card does not show.
        View screen = host.top().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(host.texts().toString(), host.waitFor("1 of 2"));

        // No code starts the register screen: its intent does; Begin takes name and country on.
        host.open(new Intent(RuntimeEnvironment.getApplication(), QuizRegisterActivity.class).putExtra("tourid", 1001L));
        host.type("Ada");
        host.tap("Begin");
        assertTrue(host.runUntil(() -> host.top() instanceof QuizActivity, 60000));
        Intent quiz = host.top().getIntent();
        assertEquals("Ada", quiz.getStringExtra(QuizActivity.EXTRA_USER_NAME));
        // No country was picked, so the extra carries Afghanistan.
        assertEquals("Afghanistan", quiz.getStringExtra(QuizActivity.EXTRA_COUNTRY));
        assertEquals(1001L, quiz.getLongExtra("tourid", 0));
    }
}
