/*
 * Base for controllers that apply an AGDialog model to a dialog surface through
 * AGDialogController.Interface. It holds the model and the controller, and configure copies the
 * shared settings onto the surface. Subclasses extend configure by calling super first, as
 * AGChoiceDialogContentController does, and then add their own content.
 */
package com.brisalio.autour.dialogs;

import javax.annotation.Nullable;

public abstract class AGDialogContentController<D extends AGDialog> {
    private final D dialog;
    private final AGDialogController dialogController;

    protected AGDialogContentController(D dialog, AGDialogController dialogController) {
        this.dialog = dialog;
        this.dialogController = dialogController;
    }

    public D getDialog() {
        return this.dialog;
    }

    protected AGDialogController getDialogController() {
        return this.dialogController;
    }

    public void configure(AGDialogController.Interface dialogInterface) {
        dialogInterface.setCanceledOnTouchOutside(getDialog().getCanceledOnTouchOutside());
        // Title, message and footer come from the dialog controller here, not straight from the
        // model.
        dialogInterface.setTitle(getDialogController().getTitleForDialog());
        dialogInterface.setMessage(getDialogController().getMessageForDialog());
        dialogInterface.setFooter(getDialogController().getFooterForDialog());
        dialogInterface.hasTransparentBackground(getDialog().hasTransparentBackground());
    }

    // default implementations that sub-classes can optionally override
    protected @Nullable String getTitleForDialog() { return null; }
    protected @Nullable String getMessageForDialog() { return null; }
    protected @Nullable String getFooterForDialog() { return null; }

    // a way for sub-classes to control if a dimmed backdrop is needed for their dialog type
    protected boolean isDialogBackdropNeeded() { return false;}

}
