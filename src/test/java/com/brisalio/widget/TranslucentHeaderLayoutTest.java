/*
 * Robolectric tests of how TranslucentHeaderLayout pads a scroll-view child. setUp puts a scroll
 * view, a 50 px top bar and a 30 px bottom bar into the layout inside a started activity, and each
 * test then reads the scroll view's padding. One test checks the starting padding; the other
 * checks that resizing a bar changes the padding only after oneshotInsetUpdate.
 */
package com.brisalio.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TranslucentHeaderLayoutTest {
    private TranslucentHeaderLayout layout;
    private TristanScrollView content;
    private View footer;

    @Before
    public void setUp() {
        // A screen root with a 50 px header, a 30 px footer and a scroll view running under both.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new TranslucentHeaderLayout(activity);
        content = new TristanScrollView(activity);
        layout.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(new View(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50, Gravity.TOP));
        footer = new View(activity);
        layout.addView(footer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 30, Gravity.BOTTOM));
        activity.setContentView(layout);
        // Runs the layout passes and any work posted to the main looper, so the padding is set
        // before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handsItsInsetsToAChildListener() {
        assertEquals(50, content.getPaddingTop());
        assertEquals(30, content.getPaddingBottom());
        assertEquals(0, content.getPaddingLeft());
    }

    @Test
    public void aSideFollowsItsBarOnlyWhenAskedTo() {
        // Growing the footer and letting layout run must leave the bottom padding at its old 30
        // px.
        footer.getLayoutParams().height = 80;
        footer.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, content.getPaddingBottom());

        // Only the fourth flag is set here, and the expected 80 ties that flag to the bottom bar.
        layout.oneshotInsetUpdate(false, false, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, content.getPaddingBottom());
    }
}
