/*
 * Sharing screen built on LoginAndPostActivity that shows its posting states as modal dialogs.
 * Dialog work is wrapped in a Runnable and passed to showDialog. showDialog runs it at once
 * between onResume and onPause; otherwise it keeps only the latest one and runs it at the next
 * onResume. setBottomState turns MESSAGE into a success dialog that finishes the activity and
 * WAITING into the wait dialog, and any other state cancels the pending dialog unless an error is
 * showing. showError raises the error flag, which only onStop clears, and offers either a
 * finishing OK or Retry and Cancel choices.
 */
package com.brisalio.soltatix.activity;

import android.support.v4.util.Consumer;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.share.IShareOperation;
import com.brisalio.share.LoginAndPostActivity;

public class AGMShareActivity extends LoginAndPostActivity {

    /**
     * Dialog work held back while the activity is not visible; each hidden showDialog call
     * overwrites it, so only the latest survives, and a null call cancels it.
     */
    private Runnable dialogCreator = null;
    /**
     * Set by showError and cleared only in onStop; while true, setBottomState leaves the pending
     * dialog alone and keeps the post button hidden.
     */
    private boolean errorDisplayed = false;
    private boolean activityIsVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onStop, so LoaderMediator holds this activity only from resume
        // to stop.
        LoaderMediator.addActivity(this);
        activityIsVisible = true;
        // Runs the dialog that arrived while paused, then clears it so a later resume does not
        // show it twice.
        if (this.dialogCreator != null) {
            this.dialogCreator.run();
            this.dialogCreator = null;
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super so any showDialog call made from here on is deferred.
        this.activityIsVisible = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Dropping the pending dialog keeps it from appearing after a restart; resetting the flag
        // lets the next session show the post button again.
        this.dialogCreator = null;
        errorDisplayed = false;
        LoaderMediator.removeActivity(this);
        super.onStop();
    }

    /**
     * While visible the creator runs now and any pending one is discarded; while hidden it
     * replaces the pending one, and null cancels it.
     */
    protected void showDialog(Runnable dialogCreator) {
        if (this.activityIsVisible) {
            if (dialogCreator != null) dialogCreator.run();
            this.dialogCreator = null;
        }
        else {
            this.dialogCreator = dialogCreator;
        }
    }

    @Override
    protected boolean shouldLoginBeforeEditor() {
        return false;
    }

    @Override
    protected void setBottomState(KBottomState bottomState) {
        // A repeated state returns early, so each dialog is presented once per state change.
        if (bottomState == this.bottomState) return;
        if (bottomState == KBottomState.MESSAGE) {
            showDialog(new Runnable() {
                @Override
                public void run() {
                    // Dismissing the success dialog by any means finishes the activity.
                    AGDialogController.presentDialog(new AGMessageDialog(S.LABEL_SHARING_DIALOG_SUCCESS(), S.SHARE_POST_SUCCESS(), S.LABEL_DONE())).addListener(new AGDialogController.Listener() {
                        @Override
                        public void onDialogWasPresented(AGDialogController controller) {}
                        @Override
                        public void onDialogWasDismissed(AGDialogController controller) { AGMShareActivity.this.finish(); }
                    });
                }
            });
        }
        else if (bottomState == KBottomState.WAITING) {
            showWaitDialog();
        }
        else if (!errorDisplayed) {
            // Null cancels a deferred success or wait dialog, but only when no error is on screen.
            showDialog(null);
        }
        // The post button is visible only in HIDDEN with no error; after an error it stays GONE
        // until the Cancel choice or onStop.
        this.findViewById(R.id.share_button_post).setVisibility((bottomState == KBottomState.HIDDEN && !errorDisplayed) ? View.VISIBLE : View.GONE);
        // Stored last so the early return above compares against the state that was actually
        // applied.
        this.bottomState = bottomState;
    }

    /**
     * The Runnable does nothing; its effect is to replace or clear whatever dialog is pending,
     * e.g. a deferred success dialog.
     */
    protected void showWaitDialog() {
        showDialog(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected void showError(String message, boolean critical) {
        errorDisplayed = true;
        ImmutableList.Builder<AGChoiceDialog.Choice> choices = ImmutableList.builder();
        // Critical errors offer only OK, which finishes; the others offer Retry, which posts
        // again, and Cancel. errorDisplayed stays true after either choice.
        if (critical) {
            choices.add(AGChoiceDialog.Choice.okButton().withAction(new Consumer<AGChoiceDialog.Decision>() {
                @Override public void accept(AGChoiceDialog.Decision decision) { AGMShareActivity.this.finish(); }
            }));
        }
        else {
            choices.add(new AGChoiceDialog.Choice(S.LABEL_RETRY(), new Consumer<AGChoiceDialog.Decision>() {
                @Override public void accept(AGChoiceDialog.Decision decision) { AGMShareActivity.this.post(); }
            }, AGChoiceDialog.Decision.Neutral));
            choices.add(AGChoiceDialog.Choice.cancelButton().withAction(new Consumer<AGChoiceDialog.Decision>() {
                @Override public void accept(AGChoiceDialog.Decision decision) {
                    AGMShareActivity.this.showDialog(null);
                    AGMShareActivity.this.findViewById(R.id.share_button_post).setVisibility(View.VISIBLE);
                }
            }));
        }
        AGDialogController.presentDialog(new AGChoiceDialog(S.SHARE_ERROR_TITLE(), message, null, choices.build()));
    }

    @Override
    protected void onShowLogin(boolean show) {
        // Hiding the login adds no dialog here.
        if (show) showWaitDialog();
    }

    @Override
    public void hideViewForShareOperation(IShareOperation<?> operation, View view) {
        // The wait dialog is set up before super hides the view.
        this.showWaitDialog();
        super.hideViewForShareOperation(operation, view);
    }

    @Override
    public void showViewForShareOperation(IShareOperation<?> operation, View view) {
        this.showDialog(null);
        super.showViewForShareOperation(operation, view);
    }
}
