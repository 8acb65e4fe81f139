package com.brisalio.util;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Spoken feedback for accessibility services such as TalkBack.
 */
public abstract class Accessibility {

    /** Speaks the text at once, if an accessibility service is listening. */
    public static void makeAnnouncement(View view, CharSequence text) {
        view.announceForAccessibility(text);
    }

    /**
     * Speaks the text once the view's window has focus; an announcement made before that is lost,
     * e.g. while a new activity is still starting.
     */
    public static void deferAnnouncement(final View view, final CharSequence text) {
        if (view.hasWindowFocus()) {
            makeAnnouncement(view, text);
            return;
        }
        view.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                // Focus loss is ignored; if focus never comes, the listener stays registered and
                // nothing is spoken.
                if (hasFocus) {
                    // Removed before speaking, so the text is spoken once even when focus returns
                    // later.
                    view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                    makeAnnouncement(view, text);
                }
            }
        });
    }

    /** Hides the view and everything below it from accessibility services. */
    public static void hideViewAndChildren(View view) {
        // NO_HIDE_DESCENDANTS hides the children too, which IMPORTANT_FOR_ACCESSIBILITY_NO alone
        // would not.
        ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
}
