package com.radiusnetworks.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IBeaconManagerTest {

    @Test
    public void altBeaconRangingResultsReachTheRangeNotifierAsIBeacons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IBeaconManager manager = IBeaconManager.getInstanceForApplication(app);
        final Region region = new Region("autour", null, null, null);
        final List<IBeacon> ranged = new ArrayList<>();
        manager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region inRegion) {
                assertSame(region, inRegion);
                ranged.addAll(iBeacons);
            }
        });
        manager.startRangingBeaconsInRegion(region);

        Beacon iBeacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("1").setId3("22").setTxPower(-59).setRssi(-70).build();
        Beacon otherLayout = new Beacon.Builder().setId1("0x00010203040506070809").build();
        for (org.altbeacon.beacon.RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(iBeacon, otherLayout),
                    new org.altbeacon.beacon.Region("autour", null, null, null));
        }

        assertEquals(1, ranged.size());
        IBeacon beacon = ranged.get(0);
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", beacon.getProximityUuid());
        assertEquals(1, beacon.getMajor());
        assertEquals(22, beacon.getMinor());
        assertEquals(iBeacon.getDistance(), beacon.getAccuracy(), 0.0);
    }
}
