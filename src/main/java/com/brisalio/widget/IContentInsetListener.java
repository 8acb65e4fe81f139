package com.brisalio.widget;

import android.graphics.Rect;

/**
 * Told by a {@link TranslucentHeaderLayout} which parts of it are covered.
 */
public interface IContentInsetListener {
    /**
     * @param layout the layout whose insets changed
     * @param windowInsets how far the system bars reach into the layout on each side
     * @param contentInsets how far the system bars and the layout's own header and footer bars
     *                      together reach into it on each side: content should keep clear of these
     */
    void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect windowInsets, Rect contentInsets);
}
