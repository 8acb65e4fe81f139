/*
 * Keeps one download set per tour and language, merged from the optional bundles tied to that
 * tour, and tells registered listeners on the main thread whenever the sets change or report
 * progress. prime and the rebuild paths walk every tour in the datastore and build any missing set
 * for the current language. Each set gets callbacks that, on completion, either show a failure
 * dialog or mark bundles complete and log an event; they then drop idle or finished sets and
 * rebuild them on a background thread. The set map is shared by caller threads, worker threads and
 * download callbacks, so every access locks on the map itself.
 */
package com.brisalio.soltatix.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.S;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.ScheduleOnceTask;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class TourDownloader {
    public static final String DOWNLOAD_STATUS_FAILED = "Failed";
    public static final String DOWNLOAD_STATUS_COMPLETE = "Complete";

    public interface Listener {
        void onTourDownloadStateUpdated(TourDownloader downloader);
    }

    /**
     * Weakly held, so a listener that nothing else references can vanish and callers must keep
     * their own strong reference. Locked on itself because the backing map isn't thread-safe.
     */
    private final Set<Listener> listeners;
    private final Map<Guide, DownloadSet> guide_to_downloadset;

    public TourDownloader() {
        // Main-looper handler, so notifications run on the main thread whichever thread schedules
        // them.
        final Handler handler = new Handler(Looper.getMainLooper());
        notifyListenerTask = new ScheduleOnceTask() {
            @Override
            public void run() {
                notifyListeners();
            }

            @Override
            protected void scheduleTask(Runnable runnable) {
                handler.post(runnable);
            }
        };

        listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());
        guide_to_downloadset = new HashMap<>();
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns null for tour id 0, when AMConfig turns downloadable tours off, or when no set is
     * stored for that pair. A fresh Guide works as the key because Pair compares and hashes both
     * members.
     */
    public DownloadSet getDownloadSet(long tour_id, String language) {
        if (tour_id == 0) return null;
        if (AMConfig.isDownloadableToursEnabled() == false) return null;

        synchronized (guide_to_downloadset) {
            return guide_to_downloadset.get(new Guide(tour_id, language));
        }
    }

    public static List<Bundle> bundlesForTour(Tour tour, String language) {
        return bundlesForTour(tour.uid, language);
    }

    /**
     * Keeps optional bundles whose "tour" field equals this id and whose languages include the
     * given one; bundles lacking the field are skipped.
     */
    public static List<Bundle> bundlesForTour(long tour_id, String language) {
        List<Bundle> result = new ArrayList<>();
        for (Bundle bundle : Bundle.availableOptionalBundles()) {
            JsonNode tour = bundle.get("tour");
            if (tour != null && tour.getLongValue() == tour_id && bundle.getLanguages().contains(language)) {
                result.add(bundle);
            }
        }
        return result;
    }

    /**
     * Scans the map for the entry holding this set, and the last match wins; if the entry was
     * already removed, nothing is logged. The language logged is the datastore's current one, and
     * the name is empty when the tour has no per-language record.
     */
    private synchronized void logFlurryEvent(DownloadSet downloadset) {
        // Map bundles/downloadsets to Tour record.
        Tour tour = null;
        synchronized (guide_to_downloadset) {
            for (Map.Entry<Guide, DownloadSet> entry : guide_to_downloadset.entrySet()) {
                if (entry.getValue().equals(downloadset)) {
                    tour = Datastore.getVersionById(entry.getKey().getId(), Tour.class);
                }
            }
        }

        if (tour != null) {
            Tour.TourByLanguage byLanguage = tour.byLanguage();
            ImmutableMap.Builder<String,String> builder = new ImmutableMap.Builder<String,String>();
            builder.put(Flurry.FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_ID, String.valueOf(tour.uid));
            builder.put(Flurry.FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_NAME, byLanguage == null ? "" : byLanguage.title);
            builder.put(Flurry.FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_LANGUAGE, Datastore.get_language());
            ImmutableMap<String,String> map = builder.build();
            TristanLogger.logEvent(Flurry.FLURRY_EVENT_DOWNLOAD_TOUR, map);
        }
    }

    public void deleteTours(List<Long> tour_ids, String language) {
        synchronized (guide_to_downloadset) {
            for (long tour_id : tour_ids) {
                guide_to_downloadset.remove(new Guide(tour_id, language));
            }
        }
        notifyListenerTask.schedule();

        // A TreeSet drops duplicate ids, so a bundle shared by two tours is deleted once.
        Set<Long> bundles_to_delete = new TreeSet<>();

        for (long tour_id : tour_ids) {
            List<Bundle> bundlesOfTour = bundlesForTour(tour_id, language);
            for (Bundle bundle : bundlesOfTour) {
                bundles_to_delete.add(bundle.getBundleID());
            }
        }

        Bundle.deleteFilesForBundleIDs(bundles_to_delete);
        // Runs after deletion so the rebuilt sets reflect the removed files.
        recache_all_not_downloading();
    }

    private static class Guide extends Pair<Long, String> {
        public Guide(long tour_id, String language) {
            super(tour_id, Preconditions.checkNotNull(language));
        }

        public long getId() {
            return first;
        }

        public String getLanguage() {
            return second;
        }
    }

    /**
     * Merges every matching bundle's set into the first: bundles A, B and C give A's set with B's
     * and C's appended. Returns null when no bundle matches, which callers read as nothing to
     * download.
     */
    public static DownloadSet buildDownloadSet(Tour tour, String language) {
        DownloadSet result = null;

        for (Bundle bundle : bundlesForTour(tour, language)) {
            if (result == null) {
                result = bundle.calculateDownloadSet(language);
            } else {
                result.appendSet(bundle.calculateDownloadSet(language));
            }
        }

        return result;
    }

    private void recache(final Guide guide) {
        synchronized (guide_to_downloadset) {
            guide_to_downloadset.remove(guide);
        }

        new Thread() {
            @Override
            public void run() {
                updateDownloadset(guide);
            }
        }.start();
    }

    private void recache_all_not_downloading() {
        synchronized (guide_to_downloadset) {
            for (Iterator<Map.Entry<Guide, DownloadSet>> iterator = guide_to_downloadset.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Guide, DownloadSet> entry = iterator.next();
                // Keeps only sets that are mid-download, so their progress survives: with A at 0,
                // B half done and C complete, B stays while A and C are removed and rebuilt.
                if (!(entry.getValue().getDownloadProgress() == 0 || entry.getValue().isDownloadComplete())) continue;
                iterator.remove();
            }
        }
        notifyListenerTask.schedule();

        new Thread() {
            @Override
            public void run() {
                updateMissingDownloadsets();
            }
        }.start();
    }

    private void recache_all() {
        synchronized (guide_to_downloadset) {
            guide_to_downloadset.clear();
        }
        new Thread() {
            @Override
            public void run() {
                prime();
            }
        }.start();
    }

    private void updateDownloadset(final Guide guide) {
        synchronized (guide_to_downloadset) {
            if (guide_to_downloadset.containsKey(guide)) return;
        }

        // The set is built outside the lock, so two threads may build the same guide at once; the
        // check before the put keeps whichever set was stored first.
        Tour tour = Datastore.getTour(guide.getId());
        final DownloadSet downloadset = buildDownloadSet(tour, guide.getLanguage());
        if (downloadset == null) return;

        downloadset.addOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean aborted) {
                if (downloadset.hasDownloadFailed()) {
                    // Posted to the main looper so the dialog is shown from the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            String title = S.DIALOG_TITLE_FAILED();
                            String message = S.DOWNLOAD_FAILED();

                            // Offline, the message instead includes the set's download size.
                            if (!WebConnectionManager.hasNetworkConnection()) {
                                title = S.DOWNLOAD_FAILED_NO_CONNECTION_TITLE();
                                String size = LoaderMediator.formatDownloadSize("%1.0f%s", downloadset.getDownloadSize());
                                message = String.format(Locale.US, S.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE(), size);
                            }

                            AGDialogController.presentDialog(new AGMessageDialog(title, message, S.LABEL_OK()));
                        }
                    });

                } else {
                    // The tour's bundles now count as complete, so their files can be deleted.
                    Bundle.updateCompleteBundles(Pack.activePackID());
                    logFlurryEvent(downloadset);
                }

                // Drop the downloadsets that aren't actively downloading and rebuild them.
                recache_all_not_downloading();
                notifyListenerTask.schedule();
            }
        });

        downloadset.setOnDownloadProgressListener(new DownloadSet.IOnDownloadProgressListener() {
            @Override
            public void onDownloadProgress(long completed, long total) {
                // Each progress report schedules a notification so listeners can redraw progress.
                notifyListenerTask.schedule();
            }
        });

        synchronized (guide_to_downloadset) {
            // Another thread may have stored a set while this one was building; if so, this set
            // and its callbacks are dropped.
            if (guide_to_downloadset.containsKey(guide)) return;
            guide_to_downloadset.put(guide, downloadset);
        }
        notifyListenerTask.schedule();
    }

    /**
     * Clears all sets and rebuilds them on the calling thread, returning only after every tour is
     * done.
     */
    public void prime() {
        synchronized (guide_to_downloadset) {
            guide_to_downloadset.clear();
        }
        updateMissingDownloadsets();
    }

    private void updateMissingDownloadsets() {
        for (Tour tour : Datastore.iterate(new TypeReference<Tour>(){})) {
            // Tours whose hasLanguage is false are skipped. Sets are keyed to the current
            // datastore language, and tours already in the map are skipped inside
            // updateDownloadset.
            if (tour.hasLanguage()) {
                updateDownloadset(new Guide(tour.uid, Datastore.get_language()));
            }
        }
    }

    private final ScheduleOnceTask notifyListenerTask;

    private void notifyListeners() {
        List<Listener> listeners;

        synchronized (this.listeners) {
            // Copied under the lock and called outside it, so a listener may add or remove
            // listeners during its callback.
            listeners = new ArrayList<>(this.listeners);
        }

        for (Listener listener : listeners) {
            listener.onTourDownloadStateUpdated(this);
        }
    }
}
