package com.brisalio.soltatix.activity;

import android.location.Location;
import android.location.LocationManager;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.views.LocationAlertsView;
import com.brisalio.soltatix.views.LocationAudioPopupView;
import com.brisalio.soltatix.views.LocationPopupView;
import com.brisalio.soltatix.views.LocationVideoPopupView;
import com.google.android.gms.location.LocationListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J26: a tour's stops pop up as the visitor comes near them: by GPS in the garden walk (the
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

    private TourActivity openTour(String title) throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // swipes through the tour cards until the tour's, in front, opens
        for (int card = 0; card < 4 && !(host.tap(title) && host.runUntil(() -> host.top() instanceof TourActivity, 1000)); card++) {
            host.drag("spinner", -250, 0);
        }
        assertTrue(host.runUntil(() -> host.top() instanceof TourActivity, 5000));
        return (TourActivity) host.top();
    }

    private List<LocationPopupView> popups(TourActivity tour) {
        return ((LocationAlertsView) tour.findViewById(R.id.location_alerts_container)).getLocationPopupViewsList();
    }

    /**
     * A fix from the fused location provider, handed where Play services hands it: to the tour's
     * location updater (the host has no Play services to run the provider).
     */
    private void fusedFix(TourActivity tour, double latitude, double longitude) throws Exception {
        Field updater = TourActivity.class.getDeclaredField("locationUpdater");
        updater.setAccessible(true);
        Location fix = new Location(LocationManager.FUSED_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        ((LocationListener) updater.get(tour)).onLocationChanged(fix);
    }

    @Test
    public void aFixInsideAStopsRadiusPopsItUpOnce() throws Exception {
        TourActivity tour = openTour("Garden walk");
        fusedFix(tour, 31.77302, 35.20003);
        assertEquals(1, popups(tour).size());
        assertTrue(popups(tour).get(0) instanceof LocationAudioPopupView);
        // its sound plays, then the popup goes: the stop has been heard
        assertTrue(host.runUntil(() -> popups(tour).isEmpty(), 5000));
        fusedFix(tour, 31.77301, 35.20001);
        host.settle(500);
        assertTrue(popups(tour).isEmpty());

        fusedFix(tour, 31.77150, 35.20350);
        assertEquals(2, popups(tour).size());
        assertTrue(popups(tour).get(0) instanceof LocationVideoPopupView);
        assertEquals(LocationPopupView.class, popups(tour).get(1).getClass());
        host.settle(500);
        assertTrue(host.texts().contains("The mosaic floor"));
    }

    @Test
    public void aRangedBeaconPopsItsStopUp() throws Exception {
        TourActivity tour = openTour("Bell room");
        assertTrue(host.runUntil(() -> {
            host.rangeBeacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", 1, 74);
            return popups(tour).size() == 1;
        }, 10000));
        assertTrue(host.texts().contains("The bronze bell"));
    }
}
