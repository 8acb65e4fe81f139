/*
 * Starts downloading a pack's files and activates the pack once they finish. run short-circuits on
 * a set that has already completed or failed. Otherwise it shows a progress dialog, registers
 * itself for the completion callback, queues the downloads and waits in waitAndCheckComplete;
 * onDownloadComplete calls markComplete after reporting the outcome. Success makes the pack
 * active, tells the loader mediator it is updated and hands the set to the delegate, while failure
 * reports a communication error.
 */
package com.brisalio.autour.loader;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGProgressDialog;
import com.brisalio.network.DownloadSet;

public class BeginDownloadOperation extends Operation implements DownloadSet.IOnDownloadCompleteListener {
    public interface Delegate extends NetworkOperation.Delegate {
        void success(DownloadSet downloadSet);
    }

    private Pack pack;
    private DownloadSet downloadSet;
    private Delegate delegate;

    public BeginDownloadOperation(DownloadSet downloadSet, Pack pack) {
        this.downloadSet = downloadSet;
        this.pack = pack;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        if (downloadSet.getDownloadState() == DownloadSet.Status.COMPLETE) {
            // Downloads are already complete
            onSuccess();
        } else if (downloadSet.getDownloadState() == DownloadSet.Status.FAILURE) {
            // Downloads have already failed, notify delegate
            onFailure();
        } else {
            // The progress dialog is driven by the set's own progress object.
            final AGDialog dialog = new AGProgressDialog(downloadSet.getProgress());
            dialog.addListener(new AGDialog.Listener() {
                @Override
                public void onDialogDismissed(AGDialog dialog) {
                    // Dismissing the dialog cancels the downloads
                    downloadSet.cancelDownloads();
                }

                @Override
                public void onDialogChanged(AGDialog dialog) {
                    // Nothing to do
                }
            });
            LoaderMediator.get().showDialog(dialog);

            // The listener is registered before queueing so that a completion during
            // queueDownloads is not missed.
            downloadSet.addOnDownloadCompleteListener(this);
            downloadSet.queueDownloads();

            // The dialog is dismissed only after this wait returns.
            this.waitAndCheckComplete();
            dialog.dismiss();
        }
    }

    @Override
    public void onDownloadComplete(boolean success) {
        // The outcome is read from the set's failure state rather than from the success argument.
        if (downloadSet.hasDownloadFailed()) {
            onFailure();
        } else {
            onSuccess();
        }
        markComplete();
    }

    private void onSuccess() {
        pack.makeActive();
        LoaderMediator.get().loaderIsUpdated();
        if (delegate != null) {
            delegate.success(downloadSet);
        }
    }

    private void onFailure() {
        if (this.delegate != null) {
            this.delegate.failed(NetworkOperation.FailureCode.CommunicationError);
        }
    }
}
