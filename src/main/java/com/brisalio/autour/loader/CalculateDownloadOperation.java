/*
 * Works out and fetches what a pack needs before use. run reads the already fetched bundles from
 * the database and picks the pack's new or changed bundles for the current language, or for all
 * languages when caching everything. It runs one operation per unfetched bundle on the shared
 * thread pool: BundleRelateOperation copies entries from a stored bundle with the same hash, and
 * BundleDownloadOperation downloads the snapshot. A shared BundleDownloadToken counts these
 * operations and keeps the first failure; when the count reaches zero, run builds the main
 * download set and the per-bundle sets and passes them to the delegate.
 */
package com.brisalio.autour.loader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.BinarySnapshotV3;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnection;
import com.brisalio.threading.ThreadUtil;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class CalculateDownloadOperation extends Operation {
    public interface Delegate extends NetworkOperation.Delegate {
        void success(DownloadSet dsMain, List<DownloadSet> bundles);
    }

    private Delegate delegate;
    private Application application;
    private Pack pack;

    public CalculateDownloadOperation(Application application, Pack pack) {
        this.application = application;
        this.pack = pack;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // A missing pack is treated as a malformed server response.
        if (pack == null) {
            if (delegate != null) {
                delegate.failed(NetworkOperation.FailureCode.ResponseFormatError);
            }
            return;
        }

        HashMap<String, String> packBundleHashes = new HashMap<String, String>();
        HashMap<String, String> alterBundleHashes = new HashMap<String, String>();
        SQLiteDatabase db = Datastore.sharedConnection();
        // Maps name to hash for fully fetched bundles: this pack's go to packBundleHashes, and
        // others go to alterBundleHashes. Rows lacking a name or hash are skipped, and a later row
        // with the same name overwrites an earlier one.
        Cursor cur = db.rawQuery("SELECT bundle_hash, name, pack_id FROM bundle WHERE fetched = 1 AND complete = 1", null);
        try {
            while (cur.moveToNext()) {
                String initbundle_hash = cur.getString(0);
                String initbundle_name = cur.getString(1);
                long initbundle_pack_id = cur.getLong(2);
                if (TextUtils.isEmpty(initbundle_name) || TextUtils.isEmpty(initbundle_hash))
                    continue;
                if (pack.getPackID() == initbundle_pack_id)
                    packBundleHashes.put(initbundle_name, initbundle_hash);
                else
                    alterBundleHashes.put(initbundle_name, initbundle_hash);
            }
        } finally {
            cur.close();
        }

        // Get the list of all hashed bundles for fast syncing
        List<String> hashAlloc = new ArrayList<String>();
        // Unlike the first query, this includes fetched bundles that are not complete, from every
        // pack; a hash found here lets a bundle be copied instead of downloaded.
        cur = db.rawQuery("SELECT bundle_hash FROM bundle WHERE fetched = 1", null);
        try {
            while (cur.moveToNext()) {
                String fetchedBundleHash = cur.getString(0);
                if (TextUtils.isEmpty(fetchedBundleHash)) {
                    continue;
                }

                hashAlloc.add(fetchedBundleHash);
            }
        } finally {
            cur.close();
        }

        // Either the application or the local config can ask to keep bundles for every language;
        // otherwise bundles that do not list the current language are skipped.
        final boolean shouldCacheAllBundles = application.shouldCacheAll() || AutourActivityBase.getConfig().preserveDataForAllLanguages();

        List<Bundle> bundlesToFetch = new ArrayList<Bundle>();
        List<Bundle> bundlesThatAreUpdates = new ArrayList<Bundle>();
        {
            // A required bundle is fetched and also treated as an update unless its hash is empty
            // or already stored for this pack; for example, hash h1 with packBundleHashes {main:
            // h1} is skipped.
            List<Bundle> requiredBundles = pack.lookupBundles(true);
            for (final Bundle bun : requiredBundles) {
                if (!shouldCacheAllBundles && !bun.getLanguages().contains(Datastore.get_language()))
                    continue;

                if (TextUtils.isEmpty(bun.getHash()))
                    continue;

                // prevent from reloading a bundle that already exists
                if (packBundleHashes.containsValue(bun.getHash()))
                    continue;

                bundlesThatAreUpdates.add(bun);
                bundlesToFetch.add(bun);
            }

            List<Bundle> downloadableBundles = pack.lookupBundles(false);
            for (final Bundle bun : downloadableBundles) {
                if (!shouldCacheAllBundles && !bun.getLanguages().contains(Datastore.get_language()))
                    continue;

                // if another version of this bundle already exists, it is an update
                if (!TextUtils.isEmpty(bun.getName()) && packBundleHashes.containsKey(bun.getName())) {
                    if (!TextUtils.isEmpty(bun.getHash()) && (!packBundleHashes.get(bun.getName()).equals(bun.getHash()))) {
                        bundlesThatAreUpdates.add(bun);
                    }
                }

                if (TextUtils.isEmpty(bun.getHash()))
                    continue;

                // prevent from reloading a bundle that already exists
                if (packBundleHashes.containsValue(bun.getHash()))
                    continue;

                bundlesToFetch.add(bun);
            }
        }
        BundleDownloadToken token = new BundleDownloadToken();
        {
            Executor operationQueue = ThreadUtil.threadpool;
            for (final Bundle bun : bundlesToFetch) {
                // Bundles already flagged fetched get no operation and do not affect the count.
                if (bun.isFetched()) {
                    continue;
                }

                // Each operation's constructor calls opBegin, so the count is raised here on this
                // thread before the operation is queued; incrementing inside run could let the
                // count hit zero while other operations are still unqueued.
                Operation op = hashAlloc.contains(bun.getHash())
                        ? new BundleRelateOperation(bun, token)
                        : new BundleDownloadOperation(bun, token);
                operationQueue.execute(op);
            }
        }
        // Waits until every queued operation has called opComplete, whose final call wakes the
        // notifier, or until this operation is cancelled.
        while (!token.isComplete() && !isCancelled())
            waitAndCheckComplete();

        // A cancelled run returns without telling the delegate.
        if (!token.isComplete()) {
            return;
        }

        // Only the first failure recorded by any bundle operation is reported.
        if (token.getBundleCode() != NetworkOperation.FailureCode.OK) {
            if (delegate != null) {
                delegate.failed(token.getBundleCode());
            }
            return;
        }

        // The main set is built from the pack's stored snapshot with one predicate accepting every
        // entry and one rejecting every entry.
        DownloadSet downloadMain = DownloadSet.fromSnapshot(Datastore.get_snapshot(pack.getPackID()), new DownloadSet.IDownloadPred() {
            @Override
            public boolean shouldDownload(SnapshotItem entry) {
                return true;
            }
        }, new DownloadSet.IDownloadPred() {
            @Override
            public boolean shouldDownload(SnapshotItem entry) {
                return false;
            }
        });

        List<DownloadSet> bundleDownloadSets = Lists.newLinkedList();
        for (Bundle bundle : bundlesToFetch) {
            // Only the application's own cache-all flag lifts the language filter here; the config
            // flag used above does not.
            String language = application.shouldCacheAll() ? null : Datastore.get_language();
            DownloadSet dsBundle = bundle.calculateDownloadSet(language);

            // Bundles without a download set are left out of both results.
            if (dsBundle == null) {
                continue;
            }

            // Sets of updated bundles are also merged into the main set, while every set is still
            // returned separately.
            if (bundlesThatAreUpdates.contains(bundle)) {
                downloadMain.appendSet(dsBundle);
            }
            bundleDownloadSets.add(dsBundle);
        }

        // Append the application download set if there is one
        DownloadSet manifest = LoaderMediator.get().getApplicationDownloadSet();
        if (manifest != null) {
            downloadMain.appendSet(manifest);
        }

        if (delegate != null) {
            delegate.success(downloadMain, bundleDownloadSets);
        }
    }

    /**
     * Inject the shared BundleDownloadToken
     */
    private static class BundleDownloadOperation extends NetworkOperation {
        private Bundle bundle;
        private BundleDownloadToken token;

        public BundleDownloadOperation(Bundle bundle, BundleDownloadToken token) {
            this.bundle = bundle;
            this.token = token;
            // The token is this operation's delegate, so failures that NetworkOperation reports go
            // into the token's first-failure record.
            this.setDelegate((NetworkOperation.Delegate)token);
            token.opBegin();
        }

        @Override
        public void run() {
            // The finally decrements the token whether fetchURL returns or throws.
            try {
                fetchURL(bundle.getBundleURL());
            } finally {
                token.opComplete();
            }
        }

        @Override
        protected FailureCode handleResponse(WebConnection.Response response) {
            // Cancellation is checked between the costly steps, and each check returns a format
            // error.
            if (token.isCancelled()) return FailureCode.ResponseFormatError;

            if (!Datastore.load_snapshot_entries(bundle.getPackID(), response.data)) {
                return FailureCode.ResponseFormatError;
            }

            if (token.isCancelled()) return FailureCode.ResponseFormatError;

            BinarySnapshotV3 snapshot = new BinarySnapshotV3(response.data);

            BinarySnapshotV3.ItemIterator itor = snapshot.snapshotIterator();
            SnapshotItem item = new SnapshotItem();

            SQLiteDatabase db = Datastore.newConnection();
            try {
                db.beginTransaction();

                // Each snapshot item becomes a bundle_entry row tying its uid and version to this
                // bundle; INSERT OR REPLACE lets rows that clash on a unique key be replaced
                // rather than fail.
                SQLiteStatement count_stmt = db.compileStatement("INSERT OR REPLACE INTO bundle_entry (id, version_id, bundle_id) VALUES (?, ?, ?)");

                while (itor.hasNext()) {
                    itor.loadNext(item);

                    count_stmt.bindLong(1, item.uid);
                    count_stmt.bindLong(2, item.version_id);
                    count_stmt.bindLong(3, bundle.getBundleID());
                    count_stmt.execute();
                }

                // Returning here skips setTransactionSuccessful, so endTransaction rolls back the
                // inserted rows.
                if (token.isCancelled()) return FailureCode.ResponseFormatError;

                // A streamed bundle is complete once fetched; other bundles are only marked
                // fetched.
                if (bundle.isStreamed())
                    db.execSQL("UPDATE bundle SET fetched = 1, complete = 1 WHERE bundle_id = ?", new Object[] {bundle.getBundleID()});
                else
                    db.execSQL("UPDATE bundle SET fetched = 1 WHERE bundle_id = ?", new Object[]{bundle.getBundleID()});

                db.setTransactionSuccessful();
                // The in-memory flag is set only after the transaction is marked successful.
                bundle.setFetched(true);
            } catch (Exception e) {
                TristanLogger.error(e);
                return FailureCode.ResponseFormatError;
            } finally {
                db.endTransaction();
                db.close();
            }

            return FailureCode.OK;
        }
    }

    private static class BundleRelateOperation extends Operation {
        private Bundle bundle;
        private BundleDownloadToken token;

        public BundleRelateOperation(Bundle bundle, BundleDownloadToken token) {
            this.bundle = bundle;
            this.token = token;
            token.opBegin();
        }

        @Override
        public void run() {
            SQLiteDatabase db = Datastore.newConnection();
            try {
                // Find an existing bundle record with the same hash
                Cursor cur = db.rawQuery("SELECT MAX(complete), bundle_id, pack_id FROM bundle WHERE bundle_hash = ? AND fetched = 1 AND bundle_id != ?", new String [] { bundle.getHash(), String.valueOf(bundle.getBundleID()) });

                boolean success = true;

                boolean streamed_bundle_complete = false;
                long targetBundleID = -1;
                long targetPackID = -1;
                if (cur.moveToFirst() && !cur.isNull(1)) {
                    streamed_bundle_complete = cur.getInt(0) > 0;
                    targetBundleID = cur.getLong(1);
                    targetPackID = cur.getLong(2);
                }

                cur.close();

                if (targetBundleID < 0 || targetPackID < 0) {
                    // Finding no source throws; the finally still decrements the token count and
                    // closes the connection.
                    throw new RuntimeException("No existing fetched bundle to relate for bundle: " + bundle.getHash());
                }

                success = token.checkSuccess(success);

                // A bundle already fetched skips the copy and keeps success as the cancellation
                // check left it.
                if (!bundle.isFetched()) {
                    // Build off an existing record
                    db.beginTransaction();
                    try {
                        SQLiteStatement count_stmt = db.compileStatement("INSERT OR REPLACE INTO bundle_entry (id, version_id, bundle_id) VALUES (?, ?, ?)");

                        // Entries are read from the source bundle's rows in its own pack and
                        // re-pointed at this bundle's id.
                        List<SnapshotItem> snapshot = Bundle.snapshotItemsForBundleId(db, targetPackID, targetBundleID);

                        for (SnapshotItem item : snapshot) {

                            count_stmt.bindLong(1, item.uid);
                            count_stmt.bindLong(2, item.version_id);
                            count_stmt.bindLong(3, bundle.getBundleID());

                            // Mark copy failed if the insert failed
                            if (count_stmt.executeInsert() < 0) {
                                success = false;
                                break;
                            }
                        }

                        cur.close();
                        success = token.checkSuccess(success);

                        if (success) {
                            // Copied entries are also loaded into this bundle's pack, the same
                            // step a download performs on the raw data.
                            success = Datastore.load_snapshot_entries(bundle.getPackID(), snapshot);
                        }

                        success = token.checkSuccess(success);

                        // Finished syncing, mark as fetched
                        if (success) {
                            // The copy is complete if this bundle is streamed or if any fetched
                            // record with the same hash was complete.
                            db.execSQL("UPDATE bundle SET fetched = 1, complete = ? WHERE bundle_id = ?", new Object[]{(bundle.isStreamed() || streamed_bundle_complete) ? 1 : 0, bundle.getBundleID()});
                            db.setTransactionSuccessful();
                        }
                    } finally {
                        db.endTransaction();
                    }
                }

                // On failure or cancellation the bundle is flagged unfetched, and the token keeps
                // a format error unless an earlier failure is already recorded.
                bundle.setFetched(success);

                if (!success) {
                    token.failed(NetworkOperation.FailureCode.ResponseFormatError);
                }
            } finally {
                token.opComplete();
                db.close();
            }
        }
    }

    /**
     * Shared by all bundle operations of one run: opCount counts operations constructed but not
     * yet finished, and bundleCode keeps the first reported failure. Cancellation is read from the
     * enclosing operation.
     */
    private class BundleDownloadToken implements NetworkOperation.Delegate {
        private int opCount;

        private NetworkOperation.FailureCode bundleCode = NetworkOperation.FailureCode.OK;

        public boolean isCancelled() {
            return CalculateDownloadOperation.this.isCancelled();
        }

        public synchronized boolean isComplete() {
            return opCount <= 0;
        }

        public NetworkOperation.FailureCode getBundleCode() {
            return bundleCode;
        }

        public synchronized void opBegin() {
            ++opCount;
        }

        public synchronized void opComplete() {
            --opCount;
            if (opCount == 0) {
                // Only the transition to zero wakes the waiting run loop.
                getNotifier().wakeUp();
            }
        }

        @Override
        public synchronized void failed(NetworkOperation.FailureCode code) {
            // Later failures are ignored: ResponseFormatError followed by CommunicationError
            // leaves ResponseFormatError.
            if (bundleCode == NetworkOperation.FailureCode.OK) {
                bundleCode = code;
            }
        }

        public boolean checkSuccess(boolean oldResult) {
            // Turns false once an earlier step has failed or the enclosing operation is cancelled;
            // for example, true while cancelled gives false.
            return oldResult && !isCancelled();
        }
    }
}
