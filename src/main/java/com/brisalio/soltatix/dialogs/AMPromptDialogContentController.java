/*
 * Prompt dialog content made of a single themed text field that fills the view. The field is
 * seeded from the dialog's input type, hint and current value, and every edit is written back to
 * the dialog.
 */
package com.brisalio.soltatix.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.soltatix.theme.ThemedEditText;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGPromptDialog;
import com.brisalio.autour.dialogs.AGPromptDialogContentController;

public class AMPromptDialogContentController extends AGPromptDialogContentController {

    protected AMPromptDialogContentController(AGPromptDialog<?> dialog, AGDialogController controller) {
        super(dialog, controller);
    }

    @Override
    protected View getPromptView(Context context) {
        return new ThemedPromptView(context);
    }

    private class ThemedPromptView extends FrameLayout implements TextWatcher {

        protected final ThemedEditText field;

        public ThemedPromptView(Context context) {
            super(context);
            field = new ThemedEditText(context, "", "dialog_button", false);
            addView(field, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            field.setInputType(getDialog().getInputType());
            field.setHint(getDialog().getHintLabel());
            // A null value leaves the field empty; otherwise its toString is shown fully selected,
            // so typing replaces it.
            field.setText(getDialog().getValue() == null ? null : getDialog().getValue().toString());
            field.selectAll();
            // Added after setText so seeding the field doesn't write back to the dialog.
            field.addTextChangedListener(this);
        }

        /**
         * Required by TextWatcher; only afterTextChanged does any work.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Pushes the text after each change, so the dialog's value follows every edit.
            getDialog().setValueFrom(editable);
        }
    }
}
