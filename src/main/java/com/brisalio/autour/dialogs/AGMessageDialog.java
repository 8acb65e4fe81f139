/*
 * Model for a simple message dialog: an optional title and message plus the acknowledgement text,
 * which its content controller shows as a single positive button.
 */
package com.brisalio.autour.dialogs;

import javax.annotation.Nullable;

public class AGMessageDialog extends AGDialog {
    private String acknowledgement;

    public AGMessageDialog(@Nullable String title, String acknowledgement) {
        this(title, null, acknowledgement);
    }

    public AGMessageDialog(@Nullable String title, @Nullable String message, String acknowledgement) {
        super(title, message);
        this.acknowledgement = acknowledgement;
    }

    public String getAcknowledgement() {
        return acknowledgement;
    }

    public void setAcknowledgement(String acknowledgement) {
        this.acknowledgement = acknowledgement;
    }
}
