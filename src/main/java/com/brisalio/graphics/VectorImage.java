/*
 * Loads a vector drawing from a binary stream and draws it onto an Android Canvas. The constructor
 * reads a version, an aspect ratio and a list of PathSets, each holding colours, a stroke width
 * and closed polygons in normalised coordinates. setDimensions fits the image into a box,
 * setTransform stores a scale and offset, and draw applies them to every PathSet before painting
 * it, so setDimensions must run before draw to give nonzero sizes.
 */
package com.brisalio.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VectorImage {
    
    public VectorImage(DataInputStream input) throws IOException {
        int version = input.readInt();
        if (version != 1)
            throw new IllegalArgumentException("Bad vector image version: " + version);
        
        int intAspect = input.readInt();
        // The aspect is fixed point with 0xffff meaning 1.0, so 0x1fffe reads as a width twice the
        // height.
        m_aspect = intAspect / (float)0xffff;

        int numPathSets = input.readInt();
        if (numPathSets <= 0)
            throw new IllegalArgumentException("Number of paths <= 0.");
        
        for (int i = 0; i < numPathSets; i++)
            m_pathSets.add(new PathSet(input));
    }

    /**
     * Fits the image inside width x height at its own aspect and centres it; the offset on the
     * padded axis is set and the other offset is zero.
     */
    public void setDimensions(float width, float height) {
        // With aspect 2 in a 400 by 400 box, 1 is below 2, giving width 400, height 200 and
        // offsetY 100.
        if (width / height < m_aspect) {
            // Letterbox.
            m_width = width;
            m_height = width / m_aspect;
            m_offsetY = (height - m_height) / 2f;
            m_offsetX = 0f;
            
        } else {
            // Pillarbox.
            m_width = m_aspect * height;
            m_height = height;
            m_offsetX = (width - m_width) / 2f;
            m_offsetY = 0f;
        }
        
    }

    public static int colorFromStream(DataInputStream input) throws IOException {
        int r = input.readUnsignedByte();
        int g = input.readUnsignedByte();
        int b = input.readUnsignedByte();
        int a = input.readUnsignedByte();
        // Bytes come in R, G, B, A order but Color.argb takes alpha first.
        return Color.argb(a, r, g, b);
    }
    public void draw(Canvas canvas, RectF clipRect) {
        // TODO: clip rectangle
       
    	for(int i = 0; i < m_pathSets.size(); i++)
    	{
    		// Transforms are reapplied on each draw, so changes from setTransform or setDimensions
    		// show up on the next frame.
    		m_pathSets.get(i).setTransform(m_dx, m_dy, m_scaleX, m_scaleY);
    		m_pathSets.get(i).draw(canvas);
    	}
       
    }

    public void setTransform(float dx, float dy, float scaleX, float scaleY) {
    	m_dx = dx;
    	m_dy = dy;
    	m_scaleX = scaleX;
    	m_scaleY = scaleY;
    }
    
    /**
     * One group of polygons sharing a fill colour, stroke colour and stroke width.
     */
    private class PathSet {
        public PathSet(DataInputStream input) throws IOException {
        	m_strokeColor = VectorImage.colorFromStream(input);
        	m_fillColor = VectorImage.colorFromStream(input);
            
            // The stroke width uses the same 0xffff fixed point and is relative to the image
            // width.
            m_strokeWidth = input.readInt() / (float)0xffff;
            m_paint.setStrokeCap(Paint.Cap.ROUND);
            m_paint.setStrokeJoin(Paint.Join.ROUND);

            char numPaths = input.readChar();
            // char is unsigned, so this rejects only a count of zero.
            if (numPaths <= 0)
                throw new IllegalArgumentException("Number of paths <= 0");
            
            m_origPath = loadPath(input, numPaths);
        }
        
        private Path loadPath(DataInputStream input, int numPaths) throws IOException {
            Path path = new Path();
            for (int p = 0; p < numPaths; p++) {
                char numPoints = input.readChar();
                if (numPoints <= 0)
                    throw new IllegalArgumentException("Number of points <= 0.");
                
                // Coordinates are unsigned 16-bit values divided by 0x7fff, so 0x7fff maps to 1.0.
                float x0 = input.readChar() / (float)0x7fff;
                float y0 = input.readChar() / (float)0x7fff;
                
                path.moveTo(x0, y0);
                
                for (int i = 1; i < numPoints; i++) {
                    float x = input.readChar() / (float)0x7fff;
                    float y = input.readChar() / (float)0x7fff;
                    path.lineTo(x, y);
                }
                // Each polygon is closed and added to the same Path, so all polygons in the set
                // share one fill and stroke.
                path.close();
            }
            
            return path;
        }

        private void draw(Canvas canvas) {
            // Fill is drawn before stroke so the outline sits on top; a fully transparent colour
            // skips that pass.
            if (Color.alpha(m_fillColor) > 0) {
                m_paint.setColor(m_fillColor);
                m_paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(m_path, m_paint);
            }
            
            if (Color.alpha(m_strokeColor) > 0) {
                // The shared Paint is reconfigured for each pass, since fill and stroke need
                // different styles.
                m_paint.setStrokeWidth(m_currentStrokeWidth);
                m_paint.setColor(m_strokeColor);
                m_paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(m_path, m_paint);
            }
        }

        
        public void setTransform(float dx, float dy, float scaleX, float scaleY) {
            // With m_width 200, scaleX 1.5 and stroke width 0.01 the outline is 3 pixels wide.
            m_currentStrokeWidth = m_strokeWidth * m_width * scaleX;
            
            m_matrix.reset();
            // Scaling by the fitted size maps normalised coordinates to pixels before the offset
            // is added.
            m_matrix.postScale(m_width * scaleX, m_height * scaleY);
            m_matrix.postTranslate(dx, dy);
            
            // Copying from the untouched original keeps repeated transforms from compounding.
            m_path.set(m_origPath);
            m_path.transform(m_matrix);
        }
        
        private Path m_path = new Path();
        /**
         * Normalised geometry as read from the stream; m_path holds the transformed copy that draw
         * uses.
         */
        private Path m_origPath;
        private Paint m_paint = new Paint();
        private int m_strokeColor;
        private int m_fillColor;
        
        private float m_strokeWidth;
        private float m_currentStrokeWidth;
        
        private Matrix m_matrix = new Matrix();
    }
    
    private float m_dx;
    private float m_dy;
    private float m_scaleX;
    private float m_scaleY;
    
    private List<PathSet> m_pathSets = new ArrayList<PathSet>();
    private float m_offsetX = 0f;
    private float m_offsetY = 0f;
    private float m_aspect;
    private float m_width;
    private float m_height;
    
    public float getWidth()
    {
    	return m_width;
    }
    public float getHeight()
    {
    	return m_height;
    }
    public float getOffsetX()
    {
    	return m_offsetX;
    }
    public float getOffsetY()
    {
    	return m_offsetY;
    }
}
