package com.brisalio.network;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.dialogs.AGProgressDialog;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.threading.ThreadUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * The snapshot items of a pack or bundle that are not on the device yet: the model JSON of each
 * selected item that is not stored, and the content of each selected file that is not on disk.
 * queueDownloads fetches them on a thread of its own through the WebConnectionManager: models
 * first (a file's local name comes from its model), then files. The set is COMPLETE when nothing
 * selected is missing.
 */
public class DownloadSet {

    /**
     * PENDING: something is missing and no run is going. DOWNLOADING: a run is going. COMPLETE or
     * FAILURE: the last run has ended, or nothing is missing.
     */
    public enum Status {
        PENDING, DOWNLOADING, COMPLETE, FAILURE;

        public boolean isFinished() {
            return this == COMPLETE || this == FAILURE;
        }
    }

    public interface IDownloadPred {
        boolean shouldDownload(SnapshotItem item);
    }

    public interface IOnDownloadCompleteListener {
        /**
         * Called once when a run ends, on the download thread.
         *
         * @param failed true when something selected could not be fetched, or the run was cancelled
         */
        void onDownloadComplete(boolean failed);
    }

    public interface IOnDownloadProgressListener {
        void onDownloadProgress(long done, long total);
    }

    /** One snapshot item and what of it is still to fetch. */
    private static class Entry {
        /**
         * model and file stay true while that part is still to fetch; fetched clears them.
         */
        final SnapshotItem item;
        boolean model;
        boolean file;

        Entry(SnapshotItem item) {
            this.item = item;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Keyed by "uid:version_id", so one item version added through several sets is a single entry.
     * The insertion order is the order in which requests are sent.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final AGProgressDialog.Progress progress = AGProgressDialog.Progress.of(0);
    /**
     * Copy-on-write lists, so listeners can be added while the download thread loops over them.
     */
    private final List<IOnDownloadCompleteListener> completeListeners = new CopyOnWriteArrayList<>();
    private final List<IOnDownloadProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    @Nullable private IOnDownloadProgressListener progressListener;

    private Status status = Status.COMPLETE;
    private long size;
    private long done;
    /**
     * Set under the lock but read without it on the download thread.
     */
    private volatile boolean cancelled;
    /**
     * A new one for each run. This run's mailboxes are made with it, the download thread blocks on
     * it, and cancelDownloads wakes it.
     */
    private Notifier notifier;

    private DownloadSet() {
        progress.setCancelHandler(new Runnable() {
            @Override
            public void run() {
                cancelDownloads();
            }
        });
    }

    /**
     * The items of a pack's snapshot; models picks the items whose model is wanted, files the file
     * items whose content is wanted. No snapshot gives an empty, complete set.
     */
    public static DownloadSet fromSnapshot(@Nullable Snapshot snapshot, IDownloadPred models, IDownloadPred files) {
        DownloadSet set = new DownloadSet();
        if (snapshot != null) {
            // Takes item_count items starting at index 0.
            for (SnapshotItem item : Datastore.get_snapshot_items(snapshot.uid, 0, snapshot.item_count)) {
                set.add(item, models.shouldDownload(item), files.shouldDownload(item));
            }
        }
        set.update();
        return set;
    }

    /**
     * Every model of a bundle, and its files when all are cached or the file is mandatory, in the
     * given language or in none (a null language takes every language).
     */
    public static DownloadSet fromBundle(Bundle bundle, boolean cacheAllFiles, @Nullable String language) {
        DownloadSet set = new DownloadSet();
        for (SnapshotItem item : Bundle.snapshotItemsForBundleId(bundle.getPackID(), bundle.getBundleID())) {
            if (item == null) {
                continue;
            }
            boolean wanted = cacheAllFiles || item.mandatory != 0 || item.hasTag("mandatory");
            // Example: with language "fr", items in "fr" or with no language pass, and an item in
            // "de" does not.
            boolean inLanguage = language == null || item.content_language.isEmpty() || item.content_language.equals(language);
            set.add(item, true, wanted && inLanguage);
        }
        set.update();
        return set;
    }

    private synchronized void add(SnapshotItem item, boolean wantModel, boolean wantFile) {
        String key = item.uid + ":" + item.version_id;
        Entry entry = entries.get(key);
        // Adding an item version again merges into its entry; the flags are only ever set here,
        // never cleared.
        if (entry == null) {
            entry = new Entry(item);
        }
        // Only file items have content to fetch. A cached item whose file is already on disk is
        // skipped.
        boolean file = wantFile && item.type == SnapshotItem.TYPE_FILE && !fileIsPresent(item);
        // A file's model gives its local name, so a missing file needs its model too.
        entry.model |= !item.cached && (wantModel || file);
        entry.file |= file;
        // An entry with nothing left to fetch is never stored, so an empty map means COMPLETE.
        if (entry.model || entry.file) {
            entries.put(key, entry);
        }
    }

    private static boolean fileIsPresent(SnapshotItem item) {
        return item.cached && Platform.getFile(Datastore.get_file_path(item.uid, item.version_id)).exists();
    }

    /** Sums what is still to fetch and sets the status of a set that is not running. */
    private synchronized void update() {
        size = 0;
        for (Entry entry : entries.values()) {
            // Only parts still flagged count. Example: a model of 2 000 bytes plus missing content
            // of 50 000 bytes gives 52 000.
            size += (entry.model ? entry.item.size : 0) + (entry.file ? entry.item.content_size : 0);
        }
        // A running set stays DOWNLOADING; download() sets the final status.
        if (status != Status.DOWNLOADING) {
            status = entries.isEmpty() ? Status.COMPLETE : Status.PENDING;
        }
        progress.setTotal(size);
    }

    /**
     * Adds the items of another set that are still to fetch.
     */
    public void appendSet(DownloadSet other) {
        // other's lock is held while its map is read, so it cannot change under the loop.
        synchronized (other) {
            for (Entry entry : other.entries.values()) {
                add(entry.item, entry.model, entry.file);
            }
        }
        update();
    }

    public synchronized Status getDownloadState() {
        return status;
    }

    /** Nothing selected is missing. */
    public boolean isDownloaded() {
        return getDownloadState() == Status.COMPLETE;
    }

    public boolean isDownloadComplete() {
        return isDownloaded();
    }

    public boolean hasDownloadFailed() {
        return getDownloadState() == Status.FAILURE;
    }

    /** Bytes to fetch: the model sizes and file content sizes of the snapshot. */
    public synchronized long getDownloadSize() {
        return size;
    }

    /** Bytes fetched so far, 0 before the first run. */
    public synchronized long getDownloadProgress() {
        return done;
    }

    public synchronized double getDownloadRatio() {
        // An empty set reads 1.0 when complete and 0.0 otherwise. Example: 26 000 done of 52 000
        // gives 0.5.
        return size == 0 ? (status == Status.COMPLETE ? 1.0 : 0.0) : (double) done / (double) size;
    }

    /** The progress shown while downloading; cancelling it cancels the downloads. */
    public AGProgressDialog.Progress getProgress() {
        return progress;
    }

    public void addOnDownloadCompleteListener(IOnDownloadCompleteListener listener) {
        completeListeners.add(listener);
    }

    public void addOnDownloadProgressListener(IOnDownloadProgressListener listener) {
        progressListeners.add(listener);
    }

    public void setOnDownloadProgressListener(@Nullable IOnDownloadProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Starts fetching what is missing and returns; a set that is already running is left alone.
     */
    public void queueDownloads() {
        // The check and the change to DOWNLOADING happen under one lock, so two callers cannot
        // both start a run.
        synchronized (this) {
            if (status == Status.DOWNLOADING) {
                return;
            }
            status = Status.DOWNLOADING;
            cancelled = false;
            notifier = new Notifier();
        }
        ThreadUtil.threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    /**
     * Stops a running set: requests already sent are left to finish, their answers are dropped and
     * the run ends as failed. Does nothing to a set that is not running.
     */
    public void cancelDownloads() {
        Notifier running;
        synchronized (this) {
            // The notifier is read under the same lock as the status check, so the wake-up reaches
            // this run's notifier.
            if (status != Status.DOWNLOADING) {
                return;
            }
            cancelled = true;
            running = notifier;
        }
        progress.cancel();
        // Gets the download thread out of notifier.block so that await sees cancelled.
        running.wakeUp();
    }

    private void download() {
        boolean failed = false;
        try {
            Map<Mailbox<WebConnection.Response>, Entry> waiting = new LinkedHashMap<>();
            // Every model request goes out before any answer is awaited. Files wait for this phase
            // because a file's path comes from its stored model.
            for (Entry entry : snapshotOfEntries()) {
                if (entry.model) {
                    waiting.put(send(Hosts.address_for_model(entry.item.uid, entry.item.version_id), null), entry);
                }
            }
            // One Datastore stores every model; finish runs even when await throws.
            Datastore store = new Datastore();
            try {
                failed = !await(waiting, store);
            } finally {
                store.finish();
            }

            for (Entry entry : snapshotOfEntries()) {
                if (!entry.file || cancelled) {
                    continue;
                }
                // A file whose model is not stored cannot be placed, so the run counts as failed.
                if (!Datastore.exists_model(entry.item.uid, entry.item.version_id)) {
                    failed = true;
                    continue;
                }
                String path = Datastore.get_file_path(entry.item.uid, entry.item.version_id);
                // The file may have been saved meanwhile; it is counted as fetched without a
                // request.
                if (Platform.getFile(path).exists()) {
                    fetched(entry, false);
                } else {
                    waiting.put(send(Hosts.address_for_blob(entry.item.uid, entry.item.version_id), path), entry);
                }
            }
            // await cleared the map, so only file requests are waiting here.
            failed = !await(waiting, null) || failed;
        } catch (RuntimeException e) {
            TristanLogger.error(e);
            failed = true;
        }

        failed = failed || cancelled;
        // The final status is set before the listeners run, so a listener sees it and may queue
        // again.
        synchronized (this) {
            status = failed ? Status.FAILURE : Status.COMPLETE;
        }
        for (IOnDownloadCompleteListener listener : completeListeners) {
            listener.onDownloadComplete(failed);
        }
    }

    /**
     * A copy taken under the lock, since appendSet can add entries while the download thread
     * loops.
     */
    private synchronized List<Entry> snapshotOfEntries() {
        return new ArrayList<>(entries.values());
    }

    private Mailbox<WebConnection.Response> send(String address, @Nullable String filename) {
        Mailbox<WebConnection.Response> mailbox = new Mailbox<>(notifier);
        WebConnection.Request request = new WebConnection.Request(mailbox, address);
        // With no filename, a model's answer comes back as data; with a path, the connection saves
        // the content there.
        request.setFilename(filename);
        WebConnectionManager.sendRequest(request);
        return mailbox;
    }

    /**
     * Takes the answers as they come until all are in or the set is cancelled; a model is stored
     * through store, a file is already saved by the connection.
     *
     * @return false if any answer failed or did not come
     */
    private boolean await(Map<Mailbox<WebConnection.Response>, Entry> waiting, @Nullable Datastore store) {
        boolean ok = true;
        while (!waiting.isEmpty() && !cancelled) {
            // Waits until an answer arrives or cancelDownloads wakes it. Every mailbox is then
            // polled, because one wake-up may cover several answers.
            notifier.block();
            // Loops over a copy because answered entries are removed inside the loop.
            for (Map.Entry<Mailbox<WebConnection.Response>, Entry> mail : new ArrayList<>(waiting.entrySet())) {
                WebConnection.Response response = mail.getKey().pop();
                if (response == null || cancelled) {
                    continue;
                }
                waiting.remove(mail.getKey());
                // Success needs a successful connection, HTTP OK and, for a model, a stored model.
                boolean success = response.getResult() == WebConnection.ConnectionStatus.SUCCESS
                        && response.getCode() == WebConnection.OK
                        && (store == null || storeModel(store, mail.getValue(), response.getData()));
                if (success) {
                    fetched(mail.getValue(), store != null);
                } else {
                    TristanLogger.log("DownloadSet: failed " + response.getRequest().getAddress() + " (" + response.getCode() + ")");
                    ok = false;
                }
            }
        }
        // Requests still unanswered after a cancel are dropped, which leaves the map empty for the
        // next phase.
        waiting.clear();
        return ok && !cancelled;
    }

    private static boolean storeModel(Datastore store, Entry entry, byte[] data) {
        try {
            JSONObject model = new JSONObject(new String(data, UTF8));
            // Another set may have stored the same version meanwhile; a version is stored once.
            return Datastore.exists_model(entry.item.uid, entry.item.version_id) || store.put_version(model);
        } catch (Exception e) {
            TristanLogger.error(e);
            // A bad or unstored answer still counts if the model is present anyway.
            return Datastore.exists_model(entry.item.uid, entry.item.version_id);
        }
    }

    /** Counts a fetched model or file and reports the progress. */
    private void fetched(Entry entry, boolean model) {
        long total;
        long now;
        synchronized (this) {
            // The flags are cleared under the lock, so a later update no longer counts these bytes
            // in size.
            if (model) {
                entry.model = false;
                done += entry.item.size;
            } else {
                entry.file = false;
                done += entry.item.content_size;
            }
            total = size;
            now = done;
        }
        // Listeners are called outside the lock, with the values read under it.
        progress.setCompleted(now);
        for (IOnDownloadProgressListener listener : progressListeners) {
            listener.onDownloadProgress(now, total);
        }
        IOnDownloadProgressListener single = progressListener;
        if (single != null) {
            single.onDownloadProgress(now, total);
        }
    }
}
