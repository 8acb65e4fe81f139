/*
 * One favourite carries the whole test from screen to screen. It is set on a stop's page, and
 * after backing out to Home it shows up under Favourites and opens from there. Deleting it in edit
 * mode leaves the list empty. Every step waits for its screen or text before the next tap.
 */
package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;

/** A stop made a favourite lists in Favourites from Home's menu, opens from there, and is deleted while editing. */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aFavouriteStopListsOpensAndIsDeleted() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // Lets Home's list finish appearing so the tap by title finds the tour.
        host.settle(1500);
        assertTrue(host.tap("Sample tour") && host.waitFor("The oil lamp"));
        assertTrue(host.tap("The oil lamp") && host.waitFor("Add to favourites"));
        // The label flipping from Add to Remove shows the tap changed the stop's state.
        assertTrue(host.tap("favourite") && host.waitFor("Remove from favourites"));
        // Two backs, each checked: stop to tour, then tour to Home.
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof TourActivity, 60000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
        assertTrue(host.tap("menuBtn") && host.tap("Favourites"));
        assertTrue(host.runUntil(() -> host.top() instanceof FavouritesActivity, 60000));
        // Lets the list load before tapping the favourite by its title.
        host.settle(1500);
        assertTrue(host.tap("The oil lamp"));
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity, 60000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof FavouritesActivity, 60000));
        // Edit exposes the delete button; with only one favourite, its deletion leaves the
        // empty-list message.
        assertTrue(host.tap("Edit") && host.tap("delete_button"));
        assertTrue(host.waitFor("You have no favourites yet."));
    }
}
