/*
 * Keeps a view's background in step with a theme entry that is looked up in the current theme by
 * screen and id. Each setter stores its value and then calls updateTheme, which finds the entry
 * and hands it to updateView to apply or clear the background. The entry is null while either key
 * is unset. The constructors apply nothing, so the first change comes from a setter or a direct
 * updateTheme call. setThemable sets both keys with one lookup, while setScreen followed by setId
 * does two lookups, the first with a null entry.
 */
package com.brisalio.soltatix.theme;

import android.view.View;

public class ViewThemer<T extends View> {

    /**
     * Leaves ignoreBackgroundPadding and includeCurrentLanguage false.
     */
    public ViewThemer(T view, boolean includeBackground) {
        this.view = view;
        this.includeBackground = includeBackground;
    }

    public ViewThemer(T view, boolean includeBackground, boolean ignoreBackgroundPadding) {
        this.view = view;
        this.includeBackground = includeBackground;
        this.ignoreBackgroundPadding = ignoreBackgroundPadding;
    }

    public ViewThemer(T view, boolean includeBackground, boolean ignoreBackgroundPadding, boolean includeCurrentLanguage) {
        this.view = view;
        this.includeBackground = includeBackground;
        this.ignoreBackgroundPadding = ignoreBackgroundPadding;
        this.includeCurrentLanguage = includeCurrentLanguage;
    }

    public ViewThemer<T> setId(String a_id) {
        themable_id = a_id;
        updateTheme();
        return this;
    }

    public ViewThemer<T> setScreen(String a_screen) {
        themable_screen = a_screen;
        updateTheme();
        return this;
    }

    public ViewThemer<T> setThemable(String a_screen, String a_id) {
        themable_screen = a_screen;
        themable_id = a_id;
        updateTheme();
        return this;
    }

    public ViewThemer<T> setIncludeBackground(boolean includeBackground) {
        this.includeBackground = includeBackground;
        updateTheme();
        return this;
    }

    public String getId() {
        return themable_id;
    }

    public String getScreen() {
        return themable_screen;
    }

    public Theme.Themable getThemable() {
        return theme;
    }

    public void updateTheme() {
        Theme.Themable old_theme = theme;
        if(themable_id == null || themable_screen == null)
            theme = null;
        else
        {
            // The language-aware lookup is used only when includeCurrentLanguage is true, and only
            // the four-argument constructor can set that.
            if(includeCurrentLanguage)
                theme = AMTheme.getCurrentTheme().getThemable(themable_screen, themable_id, includeCurrentLanguage);
            else
                theme = AMTheme.getCurrentTheme().getThemable(themable_screen, themable_id);
        }
        updateView(old_theme);
    }

    /**
     * Receives the entry that was in place before the latest lookup. This base version uses only
     * the current entry in field theme.
     */
    protected void updateView(Theme.Themable old_theme)
    {
        if(includeBackground) {
            int addedPaddingLeft  = 0;
            int addedPaddingTop = 0;
            int addedPaddingRight  = 0;
            int addedPaddingBottom = 0;
            // A background drawable can replace the view's padding with its own, so start, top,
            // end and bottom padding are saved here and restored once the background is set. The
            // left and right variables actually hold start and end values.
            if(ignoreBackgroundPadding) {
                addedPaddingTop = view.getPaddingTop();
                addedPaddingLeft = view.getPaddingStart();
                addedPaddingBottom = view.getPaddingBottom();
                addedPaddingRight = view.getPaddingEnd();
            }
            Theme.setBackground(theme, view);
            if(ignoreBackgroundPadding)
                view.setPaddingRelative(addedPaddingLeft, addedPaddingTop, addedPaddingRight, addedPaddingBottom);
        } else {
            // Without a background, any existing one is removed whatever the theme entry is.
            view.setBackgroundResource(0);
        }
    }

    protected boolean                    includeBackground;
    protected boolean                    ignoreBackgroundPadding;
    protected boolean                    includeCurrentLanguage = false;

    protected T                          view;
    private String                       themable_id = null;
    private String                       themable_screen = null;
    protected Theme.Themable             theme = null;
}
