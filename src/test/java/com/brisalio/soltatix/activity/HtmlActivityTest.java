package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.data.AMScrapbook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An html stop's web game, served by the app's local web server: its drawing is kept in the
 * scrapbook through the server, and its JS bridge opens the scrapbook, where the drawing shows.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theGamesDrawingIsKeptAndShownInTheScrapbook() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // The stop is found by its keypad code and opened by its title.
        assertTrue(host.keypad("162", "Draw the jar"));
        assertTrue(host.runUntil(() -> host.top() instanceof HtmlActivity, 60000));
        // the page, from 127.0.0.1's local server
        assertTrue(host.waitFor("Keep my drawing"));

        host.tap("Keep my drawing");
        // The save goes through the local server and completes later, hence the wait. The list
        // must be empty before the tap for get(0) to be the drawing.
        assertTrue(host.runUntil(() -> !AMScrapbook.currentScrapbook().getListItems().isEmpty(), 60000));
        AMScrapbook.PhotoItem drawing = (AMScrapbook.PhotoItem) AMScrapbook.currentScrapbook().getListItems().get(0);
        assertEquals(2601, drawing.getUid());
        assertTrue(drawing.getFile().isFile());

        // This link in the page calls the JS bridge, not a native button.
        host.tap("My scrapbook");
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookActivity, 60000));
        assertTrue(host.waitFor("Draw the jar"));
    }
}
