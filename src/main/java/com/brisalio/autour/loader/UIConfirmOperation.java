/*
 * Base for loader operations that ask the user to confirm through a choice dialog. A subclass
 * attaches the callback from action() to its dialog choices, and that callback tells the optional
 * Delegate the outcome and then marks the operation complete.
 */
package com.brisalio.autour.loader;

import android.support.v4.util.Consumer;

import com.brisalio.autour.dialogs.AGChoiceDialog;

public abstract class UIConfirmOperation extends Operation {
    protected Delegate delegate;
    protected boolean makeAutomaticChoice;

    /**
     * Set automatic choice or don't.
     */
    public void setMakeAutomaticChoice(boolean makeAutomaticChoice) {
        this.makeAutomaticChoice = makeAutomaticChoice;
    }

    public interface Delegate {
        void responded(boolean ok);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    protected Consumer<AGChoiceDialog.Decision> action() {
        return new Consumer<AGChoiceDialog.Decision>() {
            @Override
            public void accept(AGChoiceDialog.Decision p) {
                if (delegate != null)
                    delegate.responded(p == AGChoiceDialog.Decision.Positive);
                markComplete();
            }
        };
    }
}
