package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Function;

import java.util.List;

/**
 * A Cursor wrapper which, when set to a row position, applies a transformation on the
 * row and then provides access to the values through various get* accessors.
 *
 * The Function must take the Cursor as a parameter and return a list.  The ith object
 * must match the type of the ith element in toColumns (i.e., if toColumns = ["Int", "String"]
 * then objectList.get(0) must be an Integer and objectList.get(1) must be a
 * String after the transform.  You are responsible for the consistency of the
 * resulting columns.
 */
public class CursorTransformer extends CursorWrapper {
    /**
     * Applied after every successful move. Its result list backs all get* calls until the next
     * move.
     */
    private final Function<Cursor, List<?>> function;
    private final String[] toColumns;

    // We get these from running the function on the Cursor row
    private List<?> values;

    /**
     * @param toColumns When the Cursor moveTo* is called, the function is
     *                  applied; these are the column names of its results,
     *                  in order.
     */
    public CursorTransformer(final Cursor cursor, final Function<Cursor, List<?>> transform, final String[] toColumns) {
        super(cursor);
        this.function = transform;
        this.toColumns = toColumns;
    }

    public Function<?,?> getFunction() {
        return function;
    }

    @Override
    public int getColumnCount() {
        return toColumns.length;
    }

    @Override
    public int getColumnIndex(String s) {
        // Exact, case-sensitive match against toColumns. Returns -1 when the name is absent.
        for (int i = 0; i < toColumns.length; ++i) {
            if (s.equals(toColumns[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String s) throws IllegalArgumentException {
        final int result = getColumnIndex(s);
        if (result < 0) {
            throw new IllegalArgumentException("No column in this cursor named: "+s);
        }
        return result;
    }

    @Override
    public String getColumnName(int i) {
        return toColumns[i];
    }

    @Override
    public String[] getColumnNames() {
        // Returns the internal array. Changing it changes this cursor's column names.
        return toColumns;
    }

    @Override
    public double getDouble(int column) {
        // The value's runtime type must match the accessor. A mismatch throws ClassCastException,
        // and a null numeric value throws NullPointerException on unboxing.
        return (Double)values.get(column);
    }

    @Override
    public float getFloat(int column) {
        return (Float)values.get(column);
    }

    @Override
    public int getInt(int column) {
        return (Integer)values.get(column);
    }

    @Override
    public long getLong(int column) {
        return (Long)values.get(column);
    }

    @Override
    public short getShort(int column) {
        return (Short)values.get(column);
    }

    @Override
    public String getString(int column) {
        return (String)values.get(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return (byte[])values.get(column);
    }


    @Override
    public boolean moveToFirst() {
        // Every positioning method is overridden, so values always follow the current row.
        if (!super.moveToFirst())
            return false;

        transform();
        return true;
    }

    @Override
    public boolean moveToLast() {
        if (!super.moveToLast())
            return false;

        transform();
        return true;
    }

    @Override
    public boolean move(int offset) {
        if (!super.move(offset))
            return false;

        transform();
        return true;
    }

    @Override
    public boolean moveToPosition(int position) {
        if (!super.moveToPosition(position))
            return false;

        transform();
        return true;
    }

    @Override
    public boolean moveToNext() {
        if (!super.moveToNext())
            return false;

        transform();
        return true;
    }

    @Override
    public boolean moveToPrevious() {
        if (!super.moveToPrevious())
            return false;

        transform();
        return true;
    }

    private void transform() {
        values = function.apply(getWrappedCursor());
    }
}
