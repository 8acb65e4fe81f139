/*
 * Wraps a cursor so that only the rows a predicate accepts are visible. filter walks the source
 * cursor once and keeps the source positions of the accepted rows in a list. FilteredCursor maps
 * its own positions 0 to n-1 onto that list, and every move method goes through moveToPosition,
 * which keeps the wrapper's position and the wrapped cursor's position in step.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

public abstract class Cursors {
    /**
     * A cursor showing only the rows the predicate accepts; positions and count refer to those
     * rows. The rows are tested once, here.
     */
    public static Cursor filter(Cursor cursor, Predicate<Cursor> predicate) {
        final List<Integer> rows = new ArrayList<>();
        // An empty source skips the loop, so the result is a filtered cursor with count 0.
        if (cursor.moveToFirst()) {
            do {
                if (predicate.apply(cursor)) {
                    // The source position is stored, not the filtered index, so later moves can
                    // jump straight to the row.
                    rows.add(cursor.getPosition());
                }
            } while (cursor.moveToNext());
        }
        return new FilteredCursor(cursor, rows);
    }

    private static class FilteredCursor extends CursorWrapper {
        private final List<Integer> rows;
        private int position = -1;

        FilteredCursor(Cursor cursor, List<Integer> rows) {
            super(cursor);
            this.rows = rows;
            // Leaves the source before its first row, in step with the wrapper's starting position
            // of -1.
            cursor.moveToPosition(-1);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public boolean moveToPosition(int position) {
            // Like any cursor, it stops one row before the first or after the last.
            this.position = Math.max(-1, Math.min(position, rows.size()));
            // With 3 accepted rows, moveToPosition(5) clamps to 3 (after the last) and
            // moveToPosition(-4) clamps to -1; both return false.
            if (this.position == -1 || this.position == rows.size()) {
                // Moves the source before its first or after its last row as well, so it reports
                // no current row either.
                getWrappedCursor().moveToPosition(this.position == -1 ? -1 : getWrappedCursor().getCount());
                return false;
            }
            // With rows [0, 4, 7], filtered position 1 moves the source to row 4.
            return getWrappedCursor().moveToPosition(rows.get(this.position));
        }

        @Override
        public boolean move(int offset) {
            return moveToPosition(position + offset);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            return moveToPosition(rows.size() - 1);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(position + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(position - 1);
        }

        @Override
        public boolean isFirst() {
            return position == 0 && !rows.isEmpty();
        }

        @Override
        public boolean isLast() {
            return position == rows.size() - 1 && !rows.isEmpty();
        }

        @Override
        public boolean isBeforeFirst() {
            // With no rows, both isBeforeFirst and isAfterLast are true, as for an empty cursor.
            return rows.isEmpty() || position == -1;
        }

        @Override
        public boolean isAfterLast() {
            return rows.isEmpty() || position == rows.size();
        }
    }
}
