/*
 * Starts the app with ads and autoplay switched on. It first follows the startup item into the
 * in-app browser, then checks Home's cards against its page dots, swipes to the advert and opens
 * it. Afterwards the menu's text size control and a navigation button are checked. Each leg
 * returns to Home with back before the next.
 */
package com.brisalio.soltatix.activity;

import android.view.ViewGroup;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMHomeModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The menu's startup item plays as Home opens; Home shows the tour and the advert as cards
 * with a page dot each, swiped to the advert that opens its page; the slide-out menu holds the content's menu json; text size; nav buttons.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void homeAutoplaysShowsCardsWithDotsTheMenuJsonTextSizeAndTheKeypad() throws Exception {
        host = new AppHost();
        host.server.set("ads", true);
        host.server.set("autoplay", true);
        // Enter may not exist yet when the host starts, so its presence is awaited before the tap.
        assertTrue(host.runUntil(() -> host.find("Enter") != null, 60000) && host.tap("Enter"));
        assertTrue(host.runUntil(() -> host.top() instanceof InAppBrowser, 60000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
        assertTrue(host.waitFor("Advertisement") && host.texts().contains("Sample tour"));
        ViewGroup dots = (ViewGroup) host.find("pager");
        // One dot per model item plus one for the advert card, e.g. a single tour gives 2 dots.
        assertEquals(AMHomeModel.get().allItems().size() + 1, dots.getChildCount());
        // A leftward drag of 250 pixels moves to the next card, which shows as dot 1 selected and
        // dot 0 not.
        assertTrue(host.drag("spinner", -250, 0));
        assertTrue(host.runUntil(() -> dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected(), 60000));
        // Tapping the spinner while the advert card is shown opens its page in the browser.
        assertTrue(host.tap("spinner") && host.runUntil(() -> host.top() instanceof InAppBrowser, 60000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));

        assertTrue(host.tap("menuBtn") && host.waitFor("Museum website"));
        // The default is SMALL; one tap on the large button moves it one step to MEDIUM, and the
        // activity's configuration takes MEDIUM's scale within 0.001.
        assertEquals(AMConfig.FontSizes.SMALL, ((HomeActivity) host.top()).getFontSize());
        assertTrue(host.tap("large_text_size_button"));
        assertEquals(AMConfig.FontSizes.MEDIUM, ((HomeActivity) host.top()).getFontSize());
        assertEquals(AMConfig.FontSizes.MEDIUM.getScale(), host.top().getResources().getConfiguration().fontScale, 0.001);

        // navigationBtn0 is the keypad's entry point.
        assertTrue(host.tap("menuBtn") && host.tap("navigationBtn0"));
        assertTrue(host.runUntil(() -> host.top() instanceof KeypadActivity, 60000));
    }
}
