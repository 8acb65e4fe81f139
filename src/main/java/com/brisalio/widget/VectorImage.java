/*
 * Parses a versioned binary vector drawing from a DataInputStream into a list of filled and
 * stroked paths in a unit-scaled coordinate space, and draws them onto a canvas. The stream holds
 * a version, a fixed-point aspect ratio and a path count, then for each path two RGBA colors, a
 * stroke width and its contours of 16-bit points. setDimensions fits the width-to-height aspect
 * into a box, and draw skips each path whose bounding box misses the visible rectangle; the caller
 * supplies the canvas transform that maps this space to pixels.
 */
package com.brisalio.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VectorImage {
    //region Management
    public VectorImage(DataInputStream data_input_stream) throws IOException {
        final int version = data_input_stream.readInt();

        if (version != SUPPORTED_VERSION) {
            throw new IllegalArgumentException("Bad vector image version: " + version);
        }

        // Fixed point with 65535 as one: a stored 131070 gives an aspect of 2.0, meaning width is
        // twice height as setDimensions uses it.
        m_aspect = (float)data_input_stream.readInt() / 65535.0f;

        final int num_paths = data_input_stream.readInt(); // This is a reasonableness test:
        if (num_paths <= 0) {
            throw new IllegalArgumentException("Number of paths <= 0.");
        }

        for (int i = 0; i < num_paths; i++) {
            m_paths.add(new VectorPath(data_input_stream));
        }
    }
    //endregion

    //region Path
    public static int colorFromStream(DataInputStream data_input_stream) throws IOException {
        // Bytes arrive as red, green, blue, alpha and are reordered into the alpha-first argument
        // order of Color.argb.
        int red = data_input_stream.readUnsignedByte();
        int green = data_input_stream.readUnsignedByte();
        int blue = data_input_stream.readUnsignedByte();
        int alpha = data_input_stream.readUnsignedByte();
        return Color.argb(alpha, red, green, blue);
    }

    private class VectorPath {
        //region Management
        public VectorPath(DataInputStream data_input_stream) throws IOException {
            m_boundingBox = null;

            m_strokeColor = colorFromStream(data_input_stream);
            m_fillColor = colorFromStream(data_input_stream);
            // Same 65535 fixed-point scale as the aspect; it is drawn under the caller's canvas
            // matrix, so it is in the same units as the path coordinates.
            m_strokeWidth = (float)data_input_stream.readInt() / 65535.0f;
            m_paint.setStrokeCap(Paint.Cap.ROUND);
            m_paint.setStrokeJoin(Paint.Join.ROUND);
            m_paint.setAntiAlias(true);

            // readChar reads an unsigned 16-bit value, so this check only rejects zero; up to
            // 65535 contours are accepted.
            final char numPaths = data_input_stream.readChar();
            if (numPaths <= 0) {
                throw new IllegalArgumentException("Number of paths <= 0");
            }

            float left = 0.0f;
            float top = 0.0f;
            float right = 0.0f;
            float bottom = 0.0f;

            m_path = new Path();

            for (int contour = 0; contour < numPaths; contour++) {
                final char numPoints = data_input_stream.readChar();
                if (numPoints <= 0) {
                    throw new IllegalArgumentException("Number of points <= 0.");
                }

                // Coordinates are unsigned 16-bit values over 32767, so 32767 maps to 1.0, 65535
                // to about 2.0, and no coordinate is negative.
                final float xFirst = (float)data_input_stream.readChar() / 32767.0f;
                final float yFirst = (float)data_input_stream.readChar() / 32767.0f;
                // Each contour starts with moveTo and its later points are joined with lineTo, so
                // contours stay separate within one Path.
                m_path.moveTo(xFirst, yFirst);
                right = Math.max(right, xFirst);
                bottom = Math.max(bottom, yFirst);
                for (int point = 1; point < numPoints; point++) {
                    final float x = (float) data_input_stream.readChar() / 32767.0f;
                    final float y = (float) data_input_stream.readChar() / 32767.0f;
                    // The bounds start at 0, so the box always includes the origin.
                    if ( x < left ) {
                        left = x;
                    }
                    if ( x > right ) {
                        right = x;
                    }
                    if ( y < top ) {
                        top = y;
                    }
                    if ( y > bottom ) {
                        bottom = y;
                    }
                    m_path.lineTo(x, y);
                }
            }
            // Because left and top stay 0 for non-negative coordinates, the spans passed as right
            // and bottom equal the largest x and y seen; a contour reaching x = 1.0 gives a box
            // from 0 to 1.0.
            m_boundingBox = new RectF(left, top, right - left, bottom - top);
        }
        //endregion

        //region Accessors
        private void draw(Canvas canvas) {
            // Fill is drawn before stroke so the outline sits on top; each pass is skipped when
            // its color is fully transparent, and the stroke also when its width is 0. The one
            // Paint is reconfigured for each pass.
            if ( Color.alpha(m_fillColor) > 0 )
            {
                m_paint.setColor(m_fillColor);
                m_paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(m_path, m_paint);
            }

            if ( (Color.alpha(m_strokeColor) > 0) && (m_strokeWidth > 0.0f) )
            {
                m_paint.setStrokeWidth(m_strokeWidth);
                m_paint.setColor(m_strokeColor);
                m_paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(m_path, m_paint);
            }
        }
        //endregion

        //region Member variables
        private Paint m_paint = new Paint();
        private Path m_path;
        private RectF m_boundingBox;
        private int m_fillColor;
        private int m_strokeColor;
        private float m_strokeWidth;
        //endregion
    }
    //endregion

    //region Accessors
    public void draw(Canvas canvas, RectF visible_rect) {
        for (int i = 0; i < m_paths.size(); i++) {
            final VectorPath path = m_paths.get(i);
            // A path whose bounding box does not meet the caller's image-space visible rectangle
            // is not drawn at all.
            if (RectF.intersects(visible_rect, path.m_boundingBox)) {
                path.draw(canvas);
            }
        }
    }

    /**
     * Returns 0 until setDimensions has been called.
     */
    public float getWidth() {
        return m_width;
    }

    public float getHeight() {
        return m_height;
    }

    /** Change the size of the image. The image is scaled, if necessary, so that it will fit within
     * the indicated dimensions with no cropping. */
    public void setDimensions(float maxWidth, float maxHeight) {
        // With aspect 2.0, a 300x200 box has ratio 1.5 and takes the width, giving 300x150; a
        // 400x100 box has ratio 4.0 and takes the height, giving 200x100. A maxHeight of 0 makes
        // the ratio infinite or NaN, and both fall to the height branch.
        if ((maxWidth / maxHeight) < m_aspect) {   // Take whole width
            m_width = maxWidth;
            m_height = maxWidth / m_aspect;
        } else {                               // Take whole height
            m_width = maxHeight * m_aspect;
            m_height = maxHeight;
        }
    }
    //endregion

    //region Member variables
    private static final int SUPPORTED_VERSION = 1;
    private List<VectorPath> m_paths = new ArrayList<VectorPath>();
    private float m_width;
    private float m_height;
    private float m_aspect;
    //endregion
}
