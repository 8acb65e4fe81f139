/*
 * Lays out an AnnotationLayout holding one pin and one bubble at a fixed position in a 400x400
 * area. It checks where the bubble lands and which anchor the layout reports for it. PinAndBubble
 * supplies both views and records the bubble's anchor when the layout updates it.
 */
package com.brisalio.widget;

import android.app.Application;
import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnnotationLayoutTest {
    /** A pin (type 0, 20x20) and a bubble (type 1, 100x40) placed beside it, as on a map. */
    private static class PinAndBubble extends AnnotationDelegateAdaptor {
        final Point position;
        Anchor bubbleAnchor;

        PinAndBubble(Point position) {
            this.position = position;
        }

        @Override public int getNumberOfAnnotationTypes() { return 2; }
        @Override public int getNumberOfAnnotations(int type) { return 1; }
        @Override public Point getAnnotationPosition(int type, int index) { return position; }
        /**
         * Only the bubble is placed off-centre; the pin type is centred on its position.
         */
        @Override public boolean isNotCenterAnnotationType(int type, int index) { return type == 1; }
        @Override public void loadAnnotationView(int type, int index, View view) { }

        @Override
        public View getAnnotationView(int type, int index) {
            View view = new View(RuntimeEnvironment.getApplication());
            // The minimum sizes give the views their size: 20x20 for the pin and 100x40 for the
            // bubble.
            view.setMinimumWidth(type == 0 ? 20 : 100);
            view.setMinimumHeight(type == 0 ? 20 : 40);
            return view;
        }

        /**
         * Only the bubble's anchor is kept, so the test can check which side the layout chose.
         */
        @Override
        public void updateAnnotationView(int type, int index, View view, Anchor anchor, float zoomScale) {
            if (type == 1) {
                bubbleAnchor = anchor;
            }
        }
    }

    /**
     * Measures and lays out at exactly 400x400, then returns the bubble view (type 1, index 0) so
     * its bounds can be read.
     */
    private View layOut(PinAndBubble delegate) {
        AnnotationLayout layout = new AnnotationLayout(RuntimeEnvironment.getApplication());
        layout.setDelegate(delegate);
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        layout.measure(spec, spec);
        layout.layout(0, 0, 400, 400);
        return layout.getAnnotationView(1, 0);
    }

    @Test
    public void bubbleSitsWestOfItsPinAnchoredEastUnlessThatLeavesTheScreen() {
        // Anchored E: the bubble's east side meets the pin (x 200, half width 10) less the 20 px offset.
        PinAndBubble delegate = new PinAndBubble(new Point(200, 100));
        View bubble = layOut(delegate);
        assertEquals(210, bubble.getRight());
        // The left edge, 110, is the right edge 210 less the bubble's 100 px width, well inside
        // the screen.
        assertEquals(110, bubble.getLeft());

        // Near the left edge it flips: anchored W, its west side at the pin's other side.
        delegate = new PinAndBubble(new Point(50, 100));
        bubble = layOut(delegate);
        // Anchored east, the bubble would start at 50 + 10 - 100 = -40, off the left edge;
        // flipped, its west side sits at 50 - 10 = 40.
        assertEquals(40, bubble.getLeft());
        // The top, 80, is the pin's y of 100 less half the bubble's 40 px height, so the bubble is
        // centred vertically on the pin.
        assertEquals(80, bubble.getTop());
        assertEquals(Anchor.W, delegate.bubbleAnchor);
    }
}
