/*
 * Keeps one process-wide manager that binds to the AltBeacon ranging service only while there are
 * listeners and Bluetooth counts as available, ranges one region per known beacon UUID, and
 * matches the raw ranged beacons to AutourBeacon records. Each ranging callback updates a shared
 * set of beacons in range, ages out beacons not seen recently, and collects expired beacons for
 * each listener. Listener updates are queued on a single-thread executor, so they run one at a
 * time in the order they were submitted. Availability is worked out again on every Bluetooth state
 * broadcast and whenever a listener is added, and leaving AVAILABLE expires every beacon. In
 * foreground mode, with the reset option on, a long run of empty ranging results turns the adapter
 * off, and the state-change broadcast that follows turns it back on.
 */
package com.brisalio.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;
import com.brisalio.autour.db.AutourBeacon;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;

public class AutourBeaconManager implements BeaconConsumer, RangeNotifier {
    private static final String TAG = "AutourBeaconManager";
    /**
     * A beacon not ranged for more than 10000 ms is removed from the ranged set and added to every
     * listener's pending expired set.
     */
    private static final long BEACON_EXPIRY_TIME_MS = 10000;
    /**
     * Between 5500 and 10000 ms without ranging, a beacon stays in the ranged set but gets
     * notRanged(), and only while it still has a ranged beacon.
     */
    private static final long BEACON_GONE_TIME_MS = 5500;
    /**
     * In foreground mode, a run of empty ranging results longer than this turns the adapter off
     * and back on, but only when the reset option is enabled.
     */
    private static final long BT_RESET_TIMEOUT_MS = 14500;
    private static final long BEACON_SCAN_PERIOD_MS = 450;

    /**
     * Set together with resettingBluetooth when the adapter is turned off, and cleared once
     * checkAvailibility has asked for it to be turned back on, so that request is made once per
     * reset.
     */
    private boolean bluetoothNeedsReset = false;
    /**
     * Opt-in switch. While it is false the idle timer still runs but never starts a reset.
     */
    private boolean bluetoothInterfaceResetEnabled = false;

    /**
     * AVAILABLE_RESETTING still reports isAvailable() true, so updateBeaconManager keeps the
     * service bound while the adapter is cycled.
     */
    public static enum Availability {
        AVAILABLE(true, true),
        AVAILABLE_RESETTING(true, true),
        DISABLED(true, false),
        UNSUPPORTED(false, false);

        private final boolean supported;
        private final boolean available;

        private Availability(boolean supported, boolean available) {
            this.supported = supported;
            this.available = available;
        }

        public boolean isSupported() {
            return supported;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    public static interface Listener {
        void onBeaconsUpdated(
                Collection<AutourBeacon> rangedBeacons,
                Collection<AutourBeacon> newBeacons,
                Collection<AutourBeacon> expiredBeacons
        );

        void onBeaconsAvailibility(
                Availability availability
        );

        /**
         * If any listener returns true, the library leaves background mode and the idle timer used
         * for resets is enabled.
         */
        boolean requestForegroundScanning();
    }

    /**
     * Created lazily and read only while holding the class lock.
     */
    private static AutourBeaconManager instance;

    private final Context applicationContext;
    private final BeaconManager beaconManager;
    /**
     * One worker thread, so listener callbacks never overlap and never run on the ranging callback
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    /**
     * Beacons currently treated as in range. Listeners are handed this live set itself, and
     * copy-on-write lets them iterate it while ranging adds and removes entries.
     */
    private final CopyOnWriteArraySet<AutourBeacon> allRangedBeacons = new CopyOnWriteArraySet<AutourBeacon>();
    /**
     * For each listener, the beacons that expired since its last update. Keys are held weakly, and
     * the map itself is changed only while holding this object's monitor.
     */
    private final WeakHashMap<Listener, CopyOnWriteArraySet<AutourBeacon>> expiredBeaconsByListener = new WeakHashMap<Listener, CopyOnWriteArraySet<AutourBeacon>>();

    /**
     * Null until ranging first starts or reset() runs. Beacons that share a UUID end up under the
     * same region key.
     */
    private ImmutableSetMultimap<Region, AutourBeacon> beaconsByRegion;

    /**
     * True from the moment a reset turns the adapter off until an availability check finds it
     * available with no re-enable still pending.
     */
    private boolean resettingBluetooth = false;

    private Availability beaconAvailibility = Availability.DISABLED; // So we always get an initial result, even if AVAILABLE
    /**
     * Start time in ms of the current run of empty foreground ranging results; -1 means no run is
     * being timed.
     */
    private long noBeaconsSince = -1;
    private boolean backgroundMode;
    /**
     * Set when the service connects and cleared in unbindService. It decides whether reconfigure
     * restarts ranging.
     */
    private boolean serviceBound = false;

    /**
     * The application context is stored, so an Activity passed in is not kept alive by the
     * singleton.
     */
    public static AutourBeaconManager getBeaconManager(Context context) {
        synchronized (AutourBeaconManager.class) {
            if (instance == null) {
                instance = new AutourBeaconManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    private AutourBeaconManager(final Context applicationContext) {
        this.applicationContext = applicationContext;
        beaconManager = BeaconManager.getInstanceForApplication(applicationContext);
        // The parser is added before any bind so that ranging decodes this layout as well.
        BeaconParser iBeaconParser = new BeaconParser()
            .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
        beaconManager.getBeaconParsers().add(iBeaconParser);
        applicationContext.startService(new Intent(applicationContext, BeaconService.class));
        applicationContext.startService(new Intent(applicationContext, BeaconIntentProcessor.class));


        // Registered on the application context, so availability is checked again on every adapter
        // state change, including the changes caused by the reset cycle.
        applicationContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no listener given, callbacks are queued only if the availability has
                // actually changed.
                checkAvailibility(null);
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public Availability getBeaconAvailibility() {
        return beaconAvailibility;
    }

    public boolean isBluetoothInterfaceResetEnabled() {
        return bluetoothInterfaceResetEnabled;
    }

    public void setBluetoothInterfaceResetEnabled(boolean bluetoothInterfaceResetEnabled) {
        this.bluetoothInterfaceResetEnabled = bluetoothInterfaceResetEnabled;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Also false when the device has no Bluetooth adapter.
        return btAdapter != null && btAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Enabling bluetooth adapter.");
        }
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && !btAdapter.isEnabled()){
            btAdapter.enable();
        }
    }

    public Intent enableBluetoothRequestIntent() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks to enable the adapter only when it exists and is off. With no adapter, or with the
        // adapter already on, the user is sent to Bluetooth settings instead.
        return btAdapter != null && !btAdapter.isEnabled()
            ? new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            : new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public void disableBluetooth() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Disabling bluetooth adapter.");
        }
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && btAdapter.isEnabled()){
            btAdapter.disable();
        }
    }

    /**
     * Only a listener that is new gets the initial availability and beacon snapshot. Adding the
     * same listener again only re-evaluates scan mode and binding.
     */
    public synchronized void addListener(Listener listener) {
        if (listeners.add(listener)) {
            checkAvailibility(listener);
        }
        updateBeaconManager();
    }

    /**
     * If the library check succeeds the result is AVAILABLE. If it fails during a reset the result
     * is AVAILABLE_RESETTING, and the adapter is re-enabled the first time. Otherwise it is
     * DISABLED, and any exception gives UNSUPPORTED.
     */
    private void checkAvailibility(@Nullable final Listener updateListener) {
        Availability availibility;
        try {
            if (beaconManager.checkAvailability()) {
                availibility = Availability.AVAILABLE;
                // If the adapter still reports available before the disable has taken effect, a
                // re-enable is still pending and the reset cycle stays open.
                if (!bluetoothNeedsReset) {
                    resettingBluetooth = false;
                }
            } else if (resettingBluetooth) {
                availibility = Availability.AVAILABLE_RESETTING;
                if (bluetoothNeedsReset) {
                    enableBluetooth();
                    bluetoothNeedsReset = false;
                }
            } else {
                availibility = Availability.DISABLED;
            }
        } catch (Exception exception) {
            availibility = Availability.UNSUPPORTED;
        }

        // Every result other than AVAILABLE, AVAILABLE_RESETTING included, moves all ranged
        // beacons into every existing pending expired set.
        if (availibility != Availability.AVAILABLE && !allRangedBeacons.isEmpty()) {
            // If we're not available, expire all ranged beacons
            synchronized (this) {
                for (Set<AutourBeacon> beaconSet : expiredBeaconsByListener.values()) {
                    beaconSet.addAll(allRangedBeacons);
                }
            }
            allRangedBeacons.clear();
        }

        // Notify all listeners on a change, otherwise only the newly added listener
        if (beaconAvailibility != availibility) {
            // Stored first so that updateBeaconManager bases its bind or unbind on the new value.
            beaconAvailibility = availibility;
            updateBeaconManager();
            // The expired set handed over here is not cleared afterwards. The next ranging update
            // clears it once it has been delivered.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onBeaconsAvailibility(beaconAvailibility);
                        // Also update the ranged beacons as they get included in updates
                        l.onBeaconsUpdated(
                            allRangedBeacons,
                            ImmutableSet.<AutourBeacon>of(),
                            ObjectUtils.ifNotNullElse(expiredBeaconsByListener.get(l),
                                ImmutableSet.<AutourBeacon>of()));
                    }
                }
            });
        } else if (updateListener != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    updateListener.onBeaconsAvailibility(beaconAvailibility);
                    // Also update the ranged beacons as they get included in updates
                    updateListener.onBeaconsUpdated(
                        allRangedBeacons,
                        ImmutableSet.<AutourBeacon>of(),
                        ObjectUtils.ifNotNullElse(expiredBeaconsByListener.get(updateListener),
                            ImmutableSet.<AutourBeacon>of()));
                }
            });
        }
    }

    /**
     * Removing the last listener unbinds the service through updateBeaconManager.
     */
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
        updateBeaconManager();
    }

    /**
     * Background mode is chosen unless some listener asks for foreground scanning. The service is
     * bound only with at least one listener and an available state. Example: one listener
     * returning false while AVAILABLE gives a bound service scanning in background mode.
     */
    private void updateBeaconManager() {
        backgroundMode = true;
        for (Listener l : listeners) {
            if (l.requestForegroundScanning()) {
                backgroundMode = false;
                break;
            }
        }
        if (backgroundMode) {
            // Background mode stops idle timing, so a reset can never start there.
            noBeaconsSince = -1;
        }
        beaconManager.setForegroundScanPeriod(BEACON_SCAN_PERIOD_MS);
        beaconManager.setBackgroundMode(backgroundMode);
        if (listeners.isEmpty() || !beaconAvailibility.isAvailable()) {
            beaconManager.unbind(this);
        } else {
            beaconManager.bind(this);
        }
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Called by the library when it unbinds. Ranging stops and the region map is emptied before
     * the connection is released, so the next connect builds it again.
     */
    @Override
    public void unbindService(ServiceConnection conn) {
        stopRanging(true);
        serviceBound = false;
        applicationContext.unbindService(conn);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int mode) {
        return applicationContext.bindService(intent, conn, mode);
    }

    @Override
    public void onBeaconServiceConnect() {
        // Set before ranging starts so that reconfigure knows a restart is possible.
        serviceBound = true;
        beaconManager.setRangeNotifier(this);
        startRanging();
    }

    /**
     * While bound, ranging stops but the map is kept until startRanging replaces it from the
     * current AutourBeacon.allBeacons(). While unbound, the map is just emptied.
     */
    public void reconfigure() {
        if (serviceBound) {
            stopRanging(false);
            startRanging();
        } else {
            stopRanging(true);
        }
    }

    /**
     * Does nothing before ranging has ever started. Passing false leaves the map in place for the
     * restart that follows.
     */
    private void stopRanging(boolean removeRanging) {
        if (beaconsByRegion != null) {
            for (Region r : beaconsByRegion.keys()) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(r);
                } catch (RemoteException rex) {
                    TristanLogger.error(rex);
                }
            }
            if (removeRanging) {
                beaconsByRegion = ImmutableSetMultimap.<Region,AutourBeacon>builder().build();
            }
        }
    }

    private void startRanging() {
        ImmutableSetMultimap.Builder<Region,AutourBeacon> beaconsByRegionBuilder = ImmutableSetMultimap.builder();
        for (AutourBeacon ab : AutourBeacon.allBeacons()) {
            // The major and minor of the region are left null, so it matches any major and minor.
            // Finer matching happens in didRangeBeaconsInRegion.
            beaconsByRegionBuilder.put(new Region(ab.getUUID(), Identifier.parse(ab.getUUID()), null, null), ab);
        }
        beaconsByRegion = beaconsByRegionBuilder.build();
        for (Region r : beaconsByRegion.keys()) {
            try {
                beaconManager.startRangingBeaconsInRegion(r);
            } catch (RemoteException rex) {
                TristanLogger.error(rex);
            }
        }
    }

    @Override
    public void didRangeBeaconsInRegion(final Collection<Beacon> rangedProximity, Region region) {

        Date now = new Date();

        if (rangedProximity.isEmpty()) {
            if (backgroundMode || getBeaconAvailibility() != Availability.AVAILABLE) {
                // In background mode or not availible, stop tracking time without ranging
                noBeaconsSince = -1;
            } else if (noBeaconsSince < 0) {
                // We didn't range anything and we're in foreground mode, so start tracking idle time
                noBeaconsSince = now.getTime();
            } else long_idle: {
                // Otherwise, after a long idle period, try resetting the Bluetooth interface
                // Unless the users has disabled this
                if (bluetoothInterfaceResetEnabled && now.getTime() - noBeaconsSince > BT_RESET_TIMEOUT_MS) {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, StringUtils.strf(
                            "No beacons for %dms (> %dms), will try resetting the bluetooth adapter.",
                            now.getTime() - noBeaconsSince,
                            BT_RESET_TIMEOUT_MS
                        ));
                    }
                    noBeaconsSince = -1;
                    // Set before disabling, so the state broadcast that follows yields
                    // AVAILABLE_RESETTING rather than DISABLED and triggers the re-enable.
                    bluetoothNeedsReset = resettingBluetooth = true;
                    disableBluetooth();
                }
            }
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, StringUtils.strf(
                        "in: %s, ranged %d beacons (%s)",
                        region,
                        rangedProximity.size(),
                        noBeaconsSince > 0
                                ? StringUtils.strf("since %dms", now.getTime() - noBeaconsSince)
                                : "immediately"));
            }
            // Any non-empty result ends the run of empty results.
            noBeaconsSince = -1;
        }
        synchronized (AutourBeaconManager.this) {
            // Final locals to use from asynchronous listeners
            final ImmutableSet<AutourBeacon> potentialBeacons = beaconsByRegion.get(region);
            final ImmutableSet<AutourBeacon> newBeacons;
            {
                ImmutableSet.Builder<AutourBeacon> newBeaconsBuilder = ImmutableSet.builder();
                for (final Beacon beacon : rangedProximity) {
                    for (AutourBeacon ab : FluentIterable.from(potentialBeacons).filter(new Predicate<AutourBeacon>() {
                        @Override
                        public boolean apply(@Nullable AutourBeacon autourBeacon) {
                            // The UUID is compared ignoring case. Major and minor are compared
                            // only when the ranged beacon has them. Example: with id2 = 7 and id3
                            // null, every record with that UUID and major 7 matches.
                            return autourBeacon != null
                                    && beacon.getId1().toString().equalsIgnoreCase(autourBeacon.getUUID())
                                    && (beacon.getId2() == null
                                    || beacon.getId2().toInt() == autourBeacon.getMajor())
                                    && (beacon.getId3() == null
                                    || beacon.getId3().toInt() == autourBeacon.getMinor());
                        }
                    })) {
                        // The match is stamped with now. add() is true only for beacons not
                        // already in range, so only those are reported as new.
                        ab.rangedByBeacon(beacon, now);
                        if (allRangedBeacons.add(ab)) {
                            newBeaconsBuilder.add(ab);
                        }
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, StringUtils.strf(
                                    " - %s (RSSI: %d / TX: %d, distance: %.2fm (avg: %.2fm), data: %s), model: %s",
                                    beacon.getIdentifiers(),
                                    beacon.getRssi(),
                                    beacon.getTxPower(),
                                    ab.getCurrentDistance(),
                                    beacon.getDistance(),
                                    beacon.getDataFields(),
                                    ab));
                        }
                    }
                }
                newBeacons = newBeaconsBuilder.build();
            }
            // Checks every ranged beacon, including those just stamped, whose timeGone is 0.
            // Example: last ranged 6000 ms ago means gone; 11000 ms ago means expired.
            Set<AutourBeacon> removeBeacons = Sets.newHashSet();
            for (AutourBeacon e : allRangedBeacons) {
                Date rangedTime = e.getRangedTime();
                if (rangedTime == null) {
                    // Beacon wasn't ranged yet, ignore it
                    continue;
                }
                long timeGone = now.getTime() - rangedTime.getTime();
                if (timeGone > BEACON_EXPIRY_TIME_MS) {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, StringUtils.strf(
                            "Beacon expired: %s (after %.2fs)",
                            e,
                            timeGone / 1000f));
                    }
                    removeBeacons.add(e);
                } else if (timeGone > BEACON_GONE_TIME_MS) {
                    if (e.getRangedBeacon() != null) {
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, StringUtils.strf(
                                    "Beacon gone: %s (after %.2fs)",
                                    e,
                                    timeGone / 1000f));
                        }
                        // Skipped once getRangedBeacon() is null, so notRanged() is not called
                        // again while the beacon stays away.
                        e.notRanged();
                    }
                }
            }

            // Listeners that do not yet have a pending set are not given these expirations,
            // because their sets are created later on the executor.
            allRangedBeacons.removeAll(removeBeacons);
            // Add to existing expired beacons
            for (Set<AutourBeacon> s : expiredBeaconsByListener.values()) {
                s.addAll(removeBeacons);
            }

            // For each listener, the task creates its pending set under the monitor if needed,
            // delivers the live ranged set, this callback's new beacons and the pending
            // expirations, then clears that set.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    for (final Listener o : listeners) {
                        CopyOnWriteArraySet<AutourBeacon> expiredBeacons;
                        synchronized (AutourBeaconManager.this) {
                            expiredBeacons = expiredBeaconsByListener.get(o);
                            if (expiredBeacons == null) {
                                expiredBeaconsByListener.put(o, expiredBeacons = new CopyOnWriteArraySet<AutourBeacon>());
                            }
                        }
                        o.onBeaconsUpdated(allRangedBeacons, newBeacons, expiredBeacons);
                        // Expired beacons have been reported, start collecting anew
                        expiredBeacons.clear();
                    }
                }
            });
        }
    }

    public Collection<AutourBeacon> getRangedBeacons() {
        // The live concurrent set, not a copy, so it can be iterated safely while ranging updates
        // it.
        return allRangedBeacons;
    }

    /**
     * Resets all cached beacon data, treat current beacons as expired, and establish a baseline for
     * the listeners.
     */
    public void reset() {
        // Unlike the other paths, listeners are called here on the caller's thread while the
        // monitor is held. The region map is rebuilt from allBeacons(), but ranging is not
        // restarted for the new regions.
        synchronized (AutourBeaconManager.this) {
            for (Set<AutourBeacon> beaconSet : expiredBeaconsByListener.values()) {
                beaconSet.addAll(allRangedBeacons);
            }
            allRangedBeacons.clear();
            for (final Listener l : listeners) {
                CopyOnWriteArraySet<AutourBeacon> expiredBeaconSet = expiredBeaconsByListener.get(l);
                if (expiredBeaconSet == null) {
                    expiredBeaconsByListener.put(l, expiredBeaconSet = new CopyOnWriteArraySet<>());
                }
                // Force send a basic update to reset each listener to a sane initial state.
                l.onBeaconsUpdated(/* all */ImmutableSet.<AutourBeacon>of(), /* new */ImmutableSet.<AutourBeacon>of(), expiredBeaconSet);
                expiredBeaconSet.clear();
            }
            // Pending sets are created again on demand by the next ranging update.
            expiredBeaconsByListener.clear();

            ImmutableSetMultimap.Builder<Region,AutourBeacon> beaconsByRegionBuilder = ImmutableSetMultimap.builder();
            for (AutourBeacon ab : AutourBeacon.allBeacons()) {
                beaconsByRegionBuilder.put(new Region(ab.getUUID(), Identifier.parse(ab.getUUID()), null, null), ab);
            }
            beaconsByRegion = beaconsByRegionBuilder.build();
        }
    }

}
