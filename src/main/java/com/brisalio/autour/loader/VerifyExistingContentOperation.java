/*
 * Three checks run in order, each only if the earlier ones passed. Bundles returned by
 * lookupBundles(packID, true) must be complete, bundles from lookupBundles(packID, false) must be
 * fetched, and the application download set must be absent or COMPLETE. The result goes once to
 * the optional Delegate.
 */
package com.brisalio.autour.loader;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.network.DownloadSet;

/**
 * Determine if the device claims to already have all of the Bundles for the currently-
 * selected Pack, in the currently-selected language.
 */
public class VerifyExistingContentOperation extends Operation {
    private Delegate delegate;

    public interface Delegate {
        void contentComplete();
        void contentIncomplete();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        boolean isComplete = false;
        long packID = Pack.activePackID();
        // With no active pack, meaning an ID of zero or less, isComplete stays false and the
        // delegate hears contentIncomplete.
        if (packID > 0) {
            // Runs before the loops below read each bundle's state.
            Bundle.updateCompleteBundles(packID);
            isComplete = true;

            for (Bundle b : Bundle.lookupBundles(packID, true)) {
                // Bundles not offered in the current language are skipped, so a pack whose bundles
                // all lack that language passes this check.
                if (!b.isComplete() && b.getLanguages().contains(Datastore.get_language())) {
                    isComplete = false;
                    break;
                }
            }

            if (isComplete) {
                for (Bundle b : Bundle.lookupBundles(packID, false)) {
                    if (!b.isFetched() && b.getLanguages().contains(Datastore.get_language())) {
                        isComplete = false;
                        break;
                    }
                }
            }

            // If the application download set is still running, the content is not complete yet.
            if (isComplete) {
                DownloadSet applicationDownloadSet = LoaderMediator.get().getApplicationDownloadSet();
                // A null download set does not block completion; only an existing set that is not
                // yet COMPLETE does.
                if (applicationDownloadSet != null && applicationDownloadSet.getDownloadState() != DownloadSet.Status.COMPLETE)
                    isComplete = false;
            }
        }

        if (delegate != null) {
            if (isComplete)
                delegate.contentComplete();
            else
                delegate.contentIncomplete();
        }
    }
}
