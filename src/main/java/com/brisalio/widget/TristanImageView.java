package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The project's image view base: the maximum size set on the view, and the aspect-ratio rules that
 * size an image to fit inside a box, to fill (cover) it, or to stretch up to a maximum zoom.
 *
 * <p>A bound of {@link Integer#MAX_VALUE} means unbounded: the size follows from the other bound, or
 * stays the image's own when both are unbounded. An image without a size gives 0x0.
 */
public class TristanImageView extends ImageView {

    public TristanImageView(Context context) {
        super(context);
    }

    public TristanImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TristanImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The maximum width set with setMaxWidth, or Integer.MAX_VALUE. */
    public int getMaximumWidth() {
        // getMaxWidth and getMaxHeight are the ImageView getters; they give Integer.MAX_VALUE when
        // no maximum is set.
        return getMaxWidth();
    }

    /** The maximum height set with setMaxHeight, or Integer.MAX_VALUE. */
    public int getMaximumHeight() {
        return getMaxHeight();
    }

    /**
     * The largest size with the image's aspect ratio that fits inside maxWidth x maxHeight, scaling
     * the image up or down. E.g. 200x100 in 100x100 gives 100x50; 50x25 in 100x100 gives 100x50.
     */
    public static void getSizeThatFits(Point out, int imageWidth, int imageHeight, int maxWidth, int maxHeight) {
        scale(out, imageWidth, imageHeight, fitScale(imageWidth, imageHeight, maxWidth, maxHeight, true));
    }

    /**
     * The smallest size with the image's aspect ratio that covers maxWidth x maxHeight, scaling the
     * image up or down. E.g. 200x100 in 100x100 gives 200x100; 50x25 in 100x100 gives 200x100.
     */
    public static void getSizeThatFills(Point out, int imageWidth, int imageHeight, int maxWidth, int maxHeight) {
        scale(out, imageWidth, imageHeight, fitScale(imageWidth, imageHeight, maxWidth, maxHeight, false));
    }

    /**
     * The image's size scaled to fit (or, when fit is false, to fill) maxWidth x maxHeight, but never
     * scaled up by more than maxZoom. E.g. 50x25 in 100x100 at maxZoom 1 stays 50x25; at maxZoom 4
     * it fits as 100x50.
     */
    public static Point getStretchedSize(int imageWidth, int imageHeight, int maxWidth, int maxHeight, float maxZoom, boolean fit) {
        Point out = new Point();
        // maxZoom caps only scaling up past it: 50x25 fitting 100x100 wants 2, so at maxZoom 1.5
        // it becomes 75x38.
        scale(out, imageWidth, imageHeight, Math.min(maxZoom, fitScale(imageWidth, imageHeight, maxWidth, maxHeight, fit)));
        return out;
    }

    private static double fitScale(int imageWidth, int imageHeight, int maxWidth, int maxHeight, boolean fit) {
        // An image with no width or no height scales by 0, which gives 0x0.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return 0;
        }
        boolean unboundedW = maxWidth == Integer.MAX_VALUE, unboundedH = maxHeight == Integer.MAX_VALUE;
        double scaleW = maxWidth / (double) imageWidth, scaleH = maxHeight / (double) imageHeight;
        // With both sides unbounded the scale is 1, and the image keeps its own size.
        if (unboundedW && unboundedH) {
            return 1;
        } else if (unboundedW) {
            return scaleH;
        } else if (unboundedH) {
            return scaleW;
        }
        // 200x100 in 100x100: scaleW 0.5 and scaleH 1; fit takes 0.5 (100x50), fill takes 1
        // (200x100).
        return fit ? Math.min(scaleW, scaleH) : Math.max(scaleW, scaleH);
    }

    private static void scale(Point out, int imageWidth, int imageHeight, double scale) {
        // Each side is rounded on its own: 33x10 at 0.5 gives 17x5.
        out.set((int) Math.round(imageWidth * scale), (int) Math.round(imageHeight * scale));
    }
}
