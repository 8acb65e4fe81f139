/*
 * Holds a dialog's state apart from any view: title, message and footer, an opaque context object,
 * the presentation style, two flags and a set of listeners. Every setter except
 * setTransparentBackground notifies each listener through onDialogChanged. dismiss works only
 * once: it marks the dialog, tells each listener, then drops them. A listener added after that
 * gets onDialogDismissed at once and is not stored.
 */
package com.brisalio.autour.dialogs;

import com.brisalio.util.Debug;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

public class AGDialog {

    public interface Listener {
        void onDialogChanged(AGDialog dialog);
        void onDialogDismissed(AGDialog dialog);
    }

    public enum PresentationStyle {
        SHEET, ALERT;
        /**
         * DEFAULT names SHEET and is the starting value of presentationStyle.
         */
        public static final PresentationStyle DEFAULT = SHEET;
    }

    @Nullable private String title, message, footer;
    @Nullable private Object context;
    private PresentationStyle presentationStyle = PresentationStyle.DEFAULT;
    private boolean canceledOnTouchOutside = true;
    private boolean transparentBackground = false;
    private boolean dismissed;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public AGDialog(@Nullable String title, @Nullable String message, @Nullable Object context) {
        this.title = title;
        this.message = message;
        this.context = context;
    }
    protected AGDialog() {
        this(null);
    }
    public AGDialog(@Nullable String title) {
        this(title, null);
    }
    public AGDialog(@Nullable String title, @Nullable String message) {
        this(title, message, null);
    }

    public void setTitle(@Nullable String title) {
        this.title = title;

        for (Listener l: this.listeners)
            l.onDialogChanged(this);
    }
    @Nullable
    public String getTitle() {
        return this.title;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;

        for (Listener l: this.listeners)
            l.onDialogChanged(this);
    }
    @Nullable
    public String getMessage() {
        return this.message;
    }

    public void setFooter(@Nullable String footer) {
        this.footer = footer;

        for (Listener l: this.listeners)
            l.onDialogChanged(this);
    }
    @Nullable
    public String getFooter() {
        return this.footer;
    }

    public void setContext(@Nullable Object context) {
        this.context = context;

        for (Listener l: this.listeners)
            l.onDialogChanged(this);
    }
    @Nullable
    public Object getContext() {
        return this.context;
    }

    public void setPresentationStyle(PresentationStyle presentationStyle) {
        this.presentationStyle = presentationStyle;

        for (Listener l: this.listeners)
            l.onDialogChanged(this);
    }
    public PresentationStyle getPresentationStyle() { return this.presentationStyle; }

    public void setCanceledOnTouchOutside(boolean onCancel) {
        this.canceledOnTouchOutside = onCancel;

        for (Listener l: this.listeners)
            l.onDialogChanged(this);
    }
    public boolean getCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }

    public void setTransparentBackground(boolean transparentBackground) {
        // Sends no onDialogChanged, so the new value applies only when it is next read, for
        // example by AGDialogContentController.configure.
        this.transparentBackground = transparentBackground;
    }

    public boolean hasTransparentBackground() {
        return this.transparentBackground;
    }

    /**
     * synchronized together with the dismissed check, so listeners are notified once even when
     * dismiss is called twice or from two threads.
     */
    public synchronized void dismiss() {
        if (this.dismissed)
            return ;
        Debug.print("AGDIALOG - Dismissing dialog: " + this);
        this.dismissed = true;

        for (Listener listener: this.listeners)
            listener.onDialogDismissed(this);
        // The set is cleared after the callbacks so the dismissed dialog keeps no listener
        // references.
        this.listeners.clear();
    }

    public boolean isDismissed() {
        return this.dismissed;
    }

    /**
     * Returns false both when the dialog is already dismissed, after calling the listener back,
     * and when the listener is already in the set.
     */
    public boolean addListener(Listener listener) {
        if (this.isDismissed()) {
            listener.onDialogDismissed(this);
            return false;
        } else {
            return this.listeners.add(listener);
        }
    }

    public boolean removeListener(Listener listener) {
        return this.listeners.remove(listener);
    }
}
