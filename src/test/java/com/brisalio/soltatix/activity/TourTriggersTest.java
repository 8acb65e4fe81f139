package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.views.LocationAlertsView;
import com.brisalio.soltatix.views.LocationAudioPopupView;
import com.brisalio.soltatix.views.LocationPopupView;
import com.brisalio.soltatix.views.LocationVideoPopupView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * A tour's stops pop up as the visitor comes near them: by GPS in the garden walk (the
 * olive press's audio popup plays its sound and goes, and does not come back for the next fix;
 * the mosaic floor's video popup and the cistern's default one), and by beacon in the bell room.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TourTriggersTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Waits only 1 s per card before swiping on. The 60 s wait below is the final check.
     */
    private TourActivity openTour(String title) throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // swipes through the tour cards until the tour's, in front, opens
        for (int card = 0; card < 7 && !(host.tap(title) && host.runUntil(() -> host.top() instanceof TourActivity, 1000)); card++) {
            host.drag("spinner", -250, 0);
        }
        assertTrue(host.runUntil(() -> host.top() instanceof TourActivity, 60000));
        return (TourActivity) host.top();
    }

    /**
     * The popups now in the alerts container, in its order.
     */
    private List<LocationPopupView> popups(TourActivity tour) {
        return ((LocationAlertsView) tour.findViewById(R.id.location_alerts_container)).getLocationPopupViewsList();
    }

    /**
     * The device's GPS moves there: the fix reaches the tour on the main thread, whose tasks run
     * one by one until the tour shows that many popups (before their media play on).
     */
    private void locate(TourActivity tour, double latitude, double longitude, int shown) {
        // Runs at most 100 main-looper tasks and stops as soon as the count matches. This way the
        // popups are seen before their media moves on. If the count is never reached, the caller's
        // assert fails.
        host.locate(latitude, longitude);
        for (int task = 0; task < 100 && popups(tour).size() != shown; task++) {
            shadowMainLooper().runOneTask();
        }
    }

    @Test
    public void aFixInsideAStopsRadiusPopsItUpOnce() throws Exception {
        TourActivity tour = openTour("Garden walk");
        locate(tour, 31.77302, 35.20003, 1);
        assertEquals(1, popups(tour).size());
        assertTrue(popups(tour).get(0) instanceof LocationAudioPopupView);
        // its sound plays, then the popup goes: the stop has been heard
        assertTrue(host.runUntil(() -> popups(tour).isEmpty(), 60000));
        // A second fix next to the first. The stop has been heard, so it must not pop up again.
        host.locate(31.77301, 35.20001);
        host.settle(500);
        assertTrue(popups(tour).isEmpty());

        // A fix inside two stops' radii shows both popups.
        locate(tour, 31.77150, 35.20350, 2);
        assertEquals(2, popups(tour).size());
        assertTrue(popups(tour).get(0) instanceof LocationVideoPopupView);
        // An exact class check, because a subclass such as the video popup would also pass
        // instanceof.
        assertEquals(LocationPopupView.class, popups(tour).get(1).getClass());
        host.settle(500);
        assertTrue(host.texts().contains("The mosaic floor"));
    }

    @Test
    public void aRangedBeaconPopsItsStopUp() throws Exception {
        TourActivity tour = openTour("Bell room");
        // The beacon is ranged again on every poll until one popup shows.
        assertTrue(host.runUntil(() -> {
            host.rangeBeacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", 1, 74);
            return popups(tour).size() == 1;
        }, 60000));
        assertTrue(host.texts().contains("The bronze bell"));
    }
}
