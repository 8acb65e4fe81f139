/*
 * Drives the share screen in Robolectric through a web sign-in followed by a post, and through a
 * refused sign-in. Each test first calls share, which starts a SignInServer holding the app's key
 * and a chosen secret, points the static Project.SIGNIN_URL_BASE at it and builds the activity
 * with a post for TwitterProvider. The After method stops that server. Because sign-in and posting
 * finish later, the helpers poll with idle, which runs the main looper, until the web view, the
 * Post button or the bottom sheet shows up. signInAndPost follows the authorize link by hand and
 * returns the sheet's message for the tests to compare with string resources.
 */
package com.brisalio.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brisalio.autour.Project;
import com.brisalio.autour.R;
import com.brisalio.autour.TestAutourApplication;
import com.brisalio.soltatix.activity.AGMShareActivity;
import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sample.signin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share screen as the share buttons start it, with the app's Twitter provider, against the
 * sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutourApplication.class)
public class LoginAndPostActivityTest {
    /**
     * Assigned only by share, so every test must call share before anything else; stop releases it
     * after each test.
     */
    private SignInServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theUserAuthorizesTheAppInTheWebViewAndThePostGoesOut() throws Exception {
        // The server knows the app's own consumer secret here; the refused-sign-in test changes
        // only this argument.
        AGMShareActivity activity = share(Project.SHARE_TWITTER_CONSUMER_SECRET, "The Amphora https://example.org/stop/1");
        assertEquals(activity.getString(R.string.SHARE_POST_SUCCESS), signInAndPost(activity));
    }

    @Test
    public void aPostWithPunctuationIsSignedAsTheServiceReadsIt() throws Exception {
        // Differs from the first test only by the parentheses and exclamation mark in the text, so
        // a failure here alone points at how the text is encoded for the post.
        AGMShareActivity activity = share(Project.SHARE_TWITTER_CONSUMER_SECRET, "The Amphora (Iron Age)! https://example.org/stop/1");
        assertEquals(activity.getString(R.string.SHARE_POST_SUCCESS), signInAndPost(activity));
    }

    /** The user authorizes the app in the web view, then taps Post; the message the sheet then shows. */
    private String signInAndPost(AGMShareActivity activity) throws Exception {
        WebView login = null;
        // Each round sleeps 10 ms and then runs the looper, so 500 rounds allow roughly five
        // seconds for the web view to be attached before assertNotNull fails.
        for (int i = 0; i < 500 && login == null; i++) {
            idle();
            login = webView(activity.getWindow().getDecorView());
        }
        assertNotNull(login);
        // The user follows the authorize page's link, which returns to the callback.
        String page = new String(ByteStreams.toByteArray(new URL(shadowOf(login).getLastLoadedUrl()).openStream()), "UTF-8");
        // Takes the href that directly follows id="allow" in the fetched markup; if the page put
        // those attributes in another order, find fails and the assertion prints the page.
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, allow.find());
        // The href comes from HTML, so &amp; is turned back into & to get the real query. No
        // navigation happens in this web view, so the client is handed the callback URL as if
        // loading had begun.
        shadowOf(login).getWebViewClient().onPageStarted(login, allow.group(1).replace("&amp;", "&"), null);
        View post = activity.findViewById(R.id.share_button_post);
        // The Post button turning visible is the only sign here that sign-in has completed.
        for (int i = 0; i < 500 && post.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, post.getVisibility());

        post.performClick();
        return message(sheet(activity));
    }

    @Test
    public void aRefusedSignInShowsTheErrorAndEndsTheShare() throws Exception {
        // The stand-in knows the app's key with another secret.
        AGMShareActivity activity = share("another secret", "The Amphora https://example.org/stop/1");
        // With the wrong secret the flow never reaches a web view, so the error sheet is awaited
        // directly.
        View sheet = sheet(activity);
        assertEquals(activity.getString(R.string.SHARE_COULD_NOT_LOGIN), message(sheet));
        // GONE rather than INVISIBLE: a refused sign-in leaves no Post button in the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.share_button_post).getVisibility());

        // The error is critical: its one button ends the share.
        sheet.findViewById(R.id.bottom_sheet_dialog_button_positive).performClick();
        // The click only queues the sheet's dismissal; idling lets it run before isFinishing is
        // checked.
        idle();
        assertTrue(activity.isFinishing());
    }

    private AGMShareActivity share(String secretKnownToTheService, final String text) throws Exception {
        // The address is read back from the server rather than built from a fixed port.
        server = new SignInServer(0, Project.SHARE_TWITTER_CONSUMER_KEY, secretKnownToTheService, Project.SHARE_FACEBOOK_APP_ID);
        // Set before the activity is built so nothing it starts can see an earlier test's address;
        // it is never restored.
        Project.SIGNIN_URL_BASE = server.address();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AGMShareActivity.class);
        // No image is allowed and none is given, so only the title, link and text go into the
        // post.
        ShareCentre.putIntentExtrasForPost(intent, TwitterProvider.NAME, new IShareProvider.Post() {
            @Override public String getPostTitle(String provider) { return "Bible Lands"; }
            @Override public Uri getPostLink(String provider) { return Uri.parse("https://example.org/stop/1"); }
            @Override public boolean isPostImageAllowed(String provider) { return false; }
            @Override public Uri getPostImage(String provider) { return null; }
            @Override public String getPostText(String provider) { return text; }
        });
        // setup runs the full create, start and resume sequence, so the share flow has already
        // begun when the activity is returned.
        return Robolectric.buildActivity(AGMShareActivity.class, intent).setup().get();
    }

    private static void idle() throws InterruptedException {
        // The sleep gives other threads time to answer before the main looper runs whatever they
        // have posted.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View sheet(AGMShareActivity activity) throws InterruptedException {
        View sheet = null;
        for (int i = 0; i < 500 && sheet == null; i++) {
            idle();
            // The fragment exists before its view does, so both must be non-null before polling
            // ends.
            android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
            sheet = fragment == null ? null : fragment.getView();
        }
        assertNotNull(sheet);
        return sheet;
    }

    private static String message(View sheet) {
        return ((TextView) sheet.findViewById(R.id.bottom_sheet_dialog_message)).getText().toString();
    }

    /**
     * Searches depth first in child order and returns the first WebView found, or null when the
     * tree has none; a view that is not a ViewGroup ends the loop at once.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
