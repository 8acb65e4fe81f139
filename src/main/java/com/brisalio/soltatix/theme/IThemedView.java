package com.brisalio.soltatix.theme;

import android.view.View;

/**
 * A view styled by the theme through its own ViewThemer; Theme.setThemeScreen hands the screen on
 * to each one it finds in a view tree.
 */
public interface IThemedView {

    /**
     * The themer for this view, typed to the kind of view it styles.
     */
    ViewThemer<? extends View> getThemer();
}
