// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry
// serves; it hands on to the served AltBeacon library (org.altbeacon.beacon), see README.
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ranges iBeacons through AltBeacon's BeaconManager with the iBeacon layout, and passes its ranging
 * results on to the RangeNotifier as IBeacons.
 */
public class IBeaconManager {
    static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";

    private static IBeaconManager instance;

    private final Context applicationContext;
    private final BeaconManager beaconManager;
    private final Map<IBeaconConsumer, BeaconConsumer> consumers = new HashMap<>();
    private final Map<String, Region> rangedRegions = new ConcurrentHashMap<>();
    private org.altbeacon.beacon.RangeNotifier rangeNotifier;

    private IBeaconManager(Context context) {
        applicationContext = context;
        beaconManager = BeaconManager.getInstanceForApplication(context);
        BeaconParser parser = new BeaconParser().setBeaconLayout(IBEACON_LAYOUT);
        if (!beaconManager.getBeaconParsers().contains(parser)) {
            beaconManager.getBeaconParsers().add(parser);
        }
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean checkAvailability() {
        try {
            return beaconManager.checkAvailability();
        } catch (org.altbeacon.beacon.BleNotAvailableException e) {
            throw new BleNotAvailableException(e.getMessage());
        }
    }

    /** Binds AltBeacon's service through the application context; the consumer hears once it is connected. */
    public synchronized void bind(final IBeaconConsumer consumer) {
        if (consumers.containsKey(consumer)) {
            return;
        }
        // Unlike the real library, which binds its service through the consumer's own bindService
        // and unbindService, this stub wraps the consumer in an AltBeacon BeaconConsumer that
        // binds and unbinds through the application context. The consumer only receives the
        // connect call.
        BeaconConsumer altConsumer = new BeaconConsumer() {
            @Override
            public void onBeaconServiceConnect() {
                consumer.onIBeaconServiceConnect();
            }

            @Override
            public Context getApplicationContext() {
                return applicationContext;
            }

            @Override
            public void unbindService(ServiceConnection connection) {
                applicationContext.unbindService(connection);
            }

            @Override
            public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
                return applicationContext.bindService(intent, connection, flags);
            }
        };
        consumers.put(consumer, altConsumer);
        beaconManager.bind(altConsumer);
    }

    public synchronized void unBind(IBeaconConsumer consumer) {
        BeaconConsumer altConsumer = consumers.remove(consumer);
        if (altConsumer != null) {
            beaconManager.unbind(altConsumer);
        }
    }

    public void setForegroundBetweenScanPeriod(long periodMs) {
        beaconManager.setForegroundBetweenScanPeriod(periodMs);
    }

    /** Replaces this manager's notifier only; other AltBeacon users keep theirs. */
    public synchronized void setRangeNotifier(final RangeNotifier notifier) {
        if (rangeNotifier != null) {
            beaconManager.removeRangeNotifier(rangeNotifier);
            rangeNotifier = null;
        }
        if (notifier == null) {
            return;
        }
        rangeNotifier = new org.altbeacon.beacon.RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, org.altbeacon.beacon.Region altRegion) {
                Region region = rangedRegions.get(altRegion.getUniqueId());
                if (region == null) {
                    return;
                }
                List<IBeacon> iBeacons = new ArrayList<>();
                for (Beacon beacon : beacons) {
                    // Beacons of other layouts lack the major and minor of an iBeacon.
                    if (beacon.getIdentifiers().size() >= 3) {
                        iBeacons.add(new IBeacon(beacon));
                    }
                }
                notifier.didRangeBeaconsInRegion(iBeacons, region);
            }
        };
        beaconManager.addRangeNotifier(rangeNotifier);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.put(region.getUniqueId(), region);
        beaconManager.startRangingBeaconsInRegion(region.toAltBeacon());
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region.getUniqueId());
        beaconManager.stopRangingBeaconsInRegion(region.toAltBeacon());
    }
}
