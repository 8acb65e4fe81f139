/*
 * Dialog controller that swaps in the app's content controllers for choice, progress and prompt
 * dialogs, along with the app's sheet and alert presenters. Every other dialog type and
 * presentation style is left to the superclass.
 */
package com.brisalio.soltatix.dialogs;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.brisalio.soltatix.R;
import com.brisalio.autour.dialogs.AGBottomSheetDialogFragment;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogContentController;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGProgressDialog;
import com.brisalio.autour.dialogs.AGPromptDialog;

import javax.annotation.Nullable;

public class AMDialogController extends AGDialogController {

    /**
     * Same sheet presentation as the superclass, but built on AMBottomSheetDialogFragment so the
     * sheet's buttons get the themed backgrounds.
     */
    class AMSheetInterface extends AGDialogController.SheetInterface {

        AMSheetInterface(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        protected AGBottomSheetDialogFragment createBottomSheet() {
            return new AMBottomSheetDialogFragment();
        }
    }

    public AMDialogController(AGDialog dialog) {
        super(dialog);
    }

    @Override
    protected @Nullable AGDialogContentController newContentControllerForDialog() {
        // The checks run in order; a dialog of none of these three types gets the superclass's
        // content controller, which may be null.
        if (dialog instanceof AGChoiceDialog) {
            return new AMChoiceDialogContentController((AGChoiceDialog)dialog, this);
        } else if (dialog instanceof AGProgressDialog) {
            return new AMProgressDialogContentController((AGProgressDialog)dialog, this);
        } else if (dialog instanceof AGPromptDialog) {
            return new AMPromptDialogContentController((AGPromptDialog)dialog, this);
        }
        return super.newContentControllerForDialog();
    }

    @Override
    protected Interface createInterface(Context context) {
        AGDialog.PresentationStyle presentationStyle = dialog.getPresentationStyle();

        if (presentationStyle == AGDialog.PresentationStyle.SHEET) {
            // Sheets need an AppCompatActivity; any other context fails here with
            // UnsupportedOperationException.
            if (context instanceof AppCompatActivity) {
                return new AMSheetInterface((AppCompatActivity) context);
            } else {
                throw new UnsupportedOperationException("PresentationStyle.SHEET requires an AppCompatActivity context");
            }
        } else if (presentationStyle == AGDialog.PresentationStyle.ALERT) {
            return new AMAlertInterface(context);
        }

        return super.createInterface(context);
    }

    /**
     * Alert presentation that uses the app's dialog theme style.
     */
    public class AMAlertInterface extends AGDialogController.AlertInterface {

        AMAlertInterface(Context context) {
            super(context);
        }

        @Override
        public int getDialogTheme() {
            return R.style.Theme_Dialog;
        }
    }
}
