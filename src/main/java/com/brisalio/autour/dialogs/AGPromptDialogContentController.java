/*
 * Builds the visible content of a prompt dialog: configure installs a single edit field, seeded
 * from the dialog's input type, hint and current value, plus one positive button carrying the
 * dialog's done label. Each edit to the field is pushed back into the dialog through setValueFrom,
 * so the dialog's value tracks the text.
 */
package com.brisalio.autour.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.widget.TristanEditText;

public class AGPromptDialogContentController extends AGDialogContentController<AGPromptDialog<?>> {
    protected AGPromptDialogContentController(AGPromptDialog<?> dialog, AGDialogController controller) {
        super(dialog, controller);
    }

    @Override
    public void configure(AGDialogController.Interface dialogInterface) {
        super.configure(dialogInterface);

        View contentView = new PromptView(dialogInterface.getContext());
        dialogInterface.setContentView(contentView);
        dialogInterface.addButton(new AGChoiceDialog.Choice(getDialog().getDoneLabel(), null, AGChoiceDialog.Decision.Positive));
    }

    protected View getPromptView(Context context) {
        return new PromptView(context);
    }

    private class PromptView extends FrameLayout implements TextWatcher {
        protected final TristanEditText field;

        public PromptView(Context context) {
            super(context);

            field = new TristanEditText(context);
            addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            field.setInputType(getDialog().getInputType());
            field.setHint(getDialog().getHintLabel());
            // The value is shown through toString, so a Digits value of 1.5 appears as "1.5"; a
            // null value leaves the field empty.
            field.setText(getDialog().getValue() == null ? null : getDialog().getValue().toString());
            // Selecting the prefilled text lets the first keystroke replace it.
            field.selectAll();

            // The watcher is attached only after the field is seeded, so the initial setText does
            // not call setValueFrom and re-parse the value.
            field.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do here
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing to do here
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every edit, so partial input is converted too; with Digits, typing "-"
            // before "5" briefly stores null.
            getDialog().setValueFrom(s);
        }
    }
}
