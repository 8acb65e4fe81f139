package com.brisalio.widget;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * One of nine points of a rectangle: its corners, the middles of its sides and its center.
 * <p>
 * The declaration order is the grid order, row by row from the top left, and layouts read the
 * constant by ordinal from the {@code layout_alignAnchor*Point} XML enums, whose values follow
 * the same order (NW=0 ... SE=8).
 */
public enum Anchor {
    /**
     * The ordinals must keep matching the XML enum values. Reordering or inserting constants
     * breaks layouts.
     */
    NW, N, NE,
    W, CENTER, E,
    SW, S, SE;

    public boolean anchorsToNorth() {
        return this == NW || this == N || this == NE;
    }

    public boolean anchorsToSouth() {
        return this == SW || this == S || this == SE;
    }

    public boolean anchorsToEast() {
        return this == NE || this == E || this == SE;
    }

    public boolean anchorsToWest() {
        return this == NW || this == W || this == SW;
    }

    /**
     * @return the point of the rectangle this anchor names, e.g. (right, top) for NE
     */
    public Point cornerOf(Rect rect) {
        // Each axis takes an edge, or the center when the anchor names neither edge. For example,
        // W gives (left, centerY).
        int x = anchorsToWest() ? rect.left : anchorsToEast() ? rect.right : rect.centerX();
        int y = anchorsToNorth() ? rect.top : anchorsToSouth() ? rect.bottom : rect.centerY();
        return new Point(x, y);
    }
}
