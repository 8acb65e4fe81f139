/*
 * Holds the state of a prompt dialog that asks for one typed value: the keyboard input type, an
 * optional hint and done-button label, and the current value. Subclasses fix the value type and
 * turn raw edited text into it through setValueFrom, which the prompt content controller calls
 * after each edit. Text keeps the string as it is, and Digits parses it into a number.
 */
package com.brisalio.autour.dialogs;

import android.text.InputType;

import com.brisalio.util.TristanLogger;

import javax.annotation.Nullable;

public abstract class AGPromptDialog<V> extends AGDialog {
    /**
     * Defaults to plain text input; Digits replaces it with the number class in its constructor,
     * before any view reads it.
     */
    private int inputType = InputType.TYPE_CLASS_TEXT;

    @Nullable
    private String hintLabel;
    @Nullable
    private String doneLabel;

    @Nullable
    private V value;

    protected AGPromptDialog(String title, String message, Object source) {
        super(title, message, source);
    }

    protected AGPromptDialog(String title, String message) {
        this(title, message, null);
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    @Nullable
    public String getHintLabel() {
        return hintLabel;
    }

    public void setHintLabel(@Nullable String hintLabel) {
        this.hintLabel = hintLabel;
    }

    @Nullable
    public String getDoneLabel() {
        return doneLabel;
    }

    public void setDoneLabel(@Nullable String doneLabel) {
        this.doneLabel = doneLabel;
    }

    @Nullable
    public V getValue() {
        return value;
    }

    public void setValue(@Nullable V value) {
        this.value = value;
    }

    /**
     * Converts edited text into the typed value and stores it with setValue; both implementations
     * store null for null input.
     */
    public abstract void setValueFrom(@Nullable CharSequence newValue);

    public static class Text extends AGPromptDialog<String> {
        public Text(String title, String message) {
            this(title, message, null);
        }

        public Text(String title, String message, Object source) {
            super(title, message, source);
        }

        @Override
        public void setValueFrom(@Nullable CharSequence newValue) {
            setValue(newValue == null ? null : newValue.toString());
        }
    }

    public static class Digits extends AGPromptDialog<Number> {
        public Digits(String title, String message) {
            this(title, message, null);
        }

        public Digits(String title, String message, Object source) {
            super(title, message, source);
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        @Override
        public void setValueFrom(@Nullable CharSequence newValue) {
            // Try int, then long, then double
            Number nval;
            // Parses in widening order: "42" fits an int, "3000000000" overflows int and becomes a
            // Long, and "1.5" fails both integer parses and becomes a Double. Input such as "",
            // "-" or "abc" fails all three, logs a warning and clears the value. Null input skips
            // every parse and stores null.
            try { nval = (newValue == null ? null : Integer.parseInt(newValue.toString())); } catch (NumberFormatException e) {
                try {
                    nval = (newValue == null ? null : Long.parseLong(newValue.toString()));
                } catch (NumberFormatException e2) {
                    try {
                        nval = (newValue == null ? null : Double.parseDouble(newValue.toString()));
                    } catch (NumberFormatException e3) {
                        TristanLogger.warn(e3);
                        nval = null;
                    }
                }
            }

            setValue(nval);
        }
    }
}
