/*
 * Runs the kiosk app in a new process through AppHost and drives its scrapbook the way a visitor
 * would, by tapping named elements, typing, pressing enter and waiting for text. The scrapbook
 * copy on host.server.share is polled by synced to confirm each change reached the server. Each
 * test creates its own host, which the After method stops.
 */
package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.Favorites;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import sample.server.ShareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On a kiosk, a favourite stop shows in the scrapbook; the visitor's profile goes with it to
 * the share server; an item is deleted while editing; the scrapbook is shared by e-mail; Done
 * ends the first visit's profile edit.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrapbookActivityTest {
    /**
     * Set at the start of each test; stop assumes a test has assigned it.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private ShareServer.Scrapbook synced(String text) throws InterruptedException {
        // A lambda can only capture effectively final locals, so the one-element array carries the
        // fetched scrapbook out of it.
        final ShareServer.Scrapbook[] book = {null};
        host.runUntil(() -> {
            book[0] = host.server.share.scrapbook(AMScrapbook.currentScrapbook().getPublicId());
            // The server may already hold the scrapbook before the wanted change arrives, so its
            // content must also contain the text.
            return book[0] != null && book[0].content.contains(text);
        }, 60000);
        return book[0];
    }

    @Test
    public void aFavouriteAndTheProfileAreSyncedEditedAndSentByEmail() throws Exception {
        host = new AppHost("kiosk");
        assertTrue(host.enterHome());
        assertTrue(host.favourite("1", "The oil lamp"));

        // A first visit asks for the visitor's name and place.
        host.tap("navigationBtn2");
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookActivity, 60000));
        assertTrue(host.waitFor("The oil lamp"));
        // The name and then the place are each confirmed with enter.
        host.type("Ada");
        host.enter();
        host.type("Jerusalem");
        host.enter();
        assertTrue(host.waitFor("[editButton]"));
        ShareServer.Scrapbook book = synced("\"profile_user\":\"Ada\"");
        // Stop 2001 is the one the site gives code 1 and the title "The oil lamp", the favourite
        // added above.
        assertTrue(book.content, book.content.contains("\"stop_id\":2001"));

        host.tap("editButton");
        assertTrue(host.waitFor("[delete_button]"));
        host.tap("delete_button");
        assertTrue(host.waitFor("Your scrapbook is empty."));
        assertTrue(synced("\"grid_items\":[]") != null);
        // The deletion must clear the local favourites as well as the server's grid.
        assertEquals(0, Favorites.listFavoriteIDs().size());
        host.tap("Done");

        // The kiosk's share sends the scrapbook to the visitor's address.
        host.tap("Share");
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookKioskShareActivity, 60000));
        host.type("ada@example.org");
        host.enter();
        host.tap("Send");
        // The emails are read from the object fetched after the profile sync, so this passes only
        // if the server records the address on that same object.
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookActivity && book.emails.contains("ada@example.org"), 60000));
    }

    @Test
    public void doneEndsTheFirstVisitsProfileEdit() throws Exception {
        host = new AppHost("kiosk");
        assertTrue(host.enterHome());
        host.tap("navigationBtn2");
        assertTrue(host.runUntil(() -> host.top() instanceof ScrapbookActivity, 60000));
        host.type("Ada");
        host.enter();
        host.type("Jerusalem");
        // Done replaces the second enter, so it must submit the place and end the edit.
        host.tap("Done");
        assertTrue(host.waitFor("[editButton]"));
    }
}
