/*
 * Drives the app in a fresh process through the loader's first-run dialogs, steering the content
 * server with flags. Each test builds its own AppHost and sets the flags. It then waits for the
 * start screen, taps Enter and follows the dialogs by their visible texts. The host is stopped
 * after each test.
 */
package com.brisalio.autour.loader;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.activity.BasicModeActivity;
import com.brisalio.soltatix.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/**
 * The loader's dialogs on a first run, when the site leaves the choices to the user (no
 * auto_update): pack, download confirmation with its size, progress (cancelled by Back), retry;
 * the failure notice of a packlist that does not come; the language choice.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoaderDialogsTest {
    /**
     * Created inside each test, so that the server flags can be set between creating it and
     * entering the app.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private boolean shows(String... texts) throws InterruptedException {
        // True once all the given texts are on screen, waiting up to 60 seconds.
        return host.runUntil(() -> host.texts().containsAll(Arrays.asList(texts)), 60000);
    }

    private void enter() throws Exception {
        // Waits for the start screen before tapping its Enter button.
        assertTrue(host.runUntil(() -> host.top() instanceof BasicModeActivity, 60000));
        assertTrue(host.tap("Enter"));
    }

    @Test
    public void packChoiceConfirmationWithSizeProgressCancelAndRetry() throws Exception {
        host = new AppHost();
        host.server.set("auto_update", false);
        host.server.set("second_pack", true);
        // The server delay keeps the download in progress long enough for Back to cancel it.
        host.server.set("delay", 2000);
        enter();
        assertTrue(shows("Select pack", "Main", "Family"));
        assertTrue(host.tap("Family"));
        // (?s) lets the dot match line breaks, so the size may sit on a later line than the
        // heading; the text must end in a digit and " KB".
        assertTrue(host.runUntil(() -> host.texts().stream().anyMatch(text -> text.matches("(?s)A download is needed.*\\d KB")), 60000));
        assertTrue(host.tap("Yes"));
        assertTrue(host.runUntil(() -> host.texts().stream().anyMatch(text -> text.startsWith("Downloading")), 60000));
        host.back();
        assertTrue(shows("Retry", "No", "Yes"));
        // Without the delay, the retried download can finish and reach Home.
        host.server.set("delay", 0);
        assertTrue(host.tap("Yes"));
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
    }

    @Test
    public void aPacklistThatDoesNotComeGivesTheFailureNoticeWhoseOkTriesAgain() throws Exception {
        host = new AppHost();
        host.server.set("fail", "packlist.json");
        enter();
        assertTrue(shows("Download failed.", "OK"));
        // Clearing the failure lets the new attempt that OK starts succeed.
        host.server.set("fail", null);
        assertTrue(host.tap("OK"));
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
    }

    @Test
    public void twoLanguagesInThePacklistAreOfferedWhenTheSiteAsksForAChoice() throws Exception {
        host = new AppHost();
        host.server.set("languages", Arrays.asList("en", "fr"));
        host.server.set("force_language_selection", true);
        enter();
        // Both packlist languages are offered by name.
        assertTrue(shows("Choose language", "English", "French"));
        assertTrue(host.tap("French"));
        // A French title on screen shows the French content was loaded.
        assertTrue(host.runUntil(() -> host.texts().contains("Visite exemple"), 60000));
    }
}
