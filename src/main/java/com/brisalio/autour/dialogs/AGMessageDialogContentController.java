package com.brisalio.autour.dialogs;

/**
 * Implementation of most of the same things as {@link com.brisalio.autour.dialogs.AGChoiceDialog}s but with a single button
 * that dismisses itself.
 */
public class AGMessageDialogContentController extends AGDialogContentController<AGMessageDialog> {
    protected AGMessageDialogContentController(AGMessageDialog dialog, AGDialogController dialogController) {
        super(dialog, dialogController);
    }

    @Override
    public void configure(AGDialogController.Interface dialogInterface) {
        super.configure(dialogInterface);

        // A new Positive choice is added each time configure runs, so the button text follows any
        // change to the acknowledgement.
        dialogInterface.addButton(new AGChoiceDialog.Choice(getDialog().getAcknowledgement(), AGChoiceDialog.Decision.Positive));
    }
}
