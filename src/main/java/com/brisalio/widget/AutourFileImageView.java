package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.google.common.util.concurrent.ListenableFuture;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.threading.ImageDownloadTask;

import javax.annotation.Nullable;

/**
 * A FileImageView fed by a content file's FileVersion: shows the file when it is on disk, or
 * downloads it first. A gravity aligns the image to the view's edges (e.g. a cropped image to
 * its bottom).
 */
public class AutourFileImageView extends FileImageView {
    private final RectF drawnRect = new RectF();
    private int gravity = Gravity.NO_GRAVITY;

    public AutourFileImageView(Context context) {
        super(context);
    }

    public AutourFileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the file, downloading it when it is not on disk yet.
     *
     * @return the future of the bitmap shown; null clears the view.
     */
    public ListenableFuture<Bitmap> setFile(@Nullable FileVersion fileVersion) {
        return ImageDownloadTask.loadImage(this, fileVersion);
    }

    /**
     * Aligns the image as the scale type sized it to the given edges (Gravity.LEFT/RIGHT/TOP/BOTTOM,
     * the CENTER flags); an axis without gravity keeps the scale type's placement.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        // Only drawing changes, so no new layout is requested.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (gravity == Gravity.NO_GRAVITY || drawable == null) {
            super.onDraw(canvas);
            return;
        }

        // Where the scale type puts the image, in content coordinates.
        drawnRect.set(drawable.getBounds());
        // The image matrix maps the drawable bounds into the padded content area, the same space
        // as width and height below.
        getImageMatrix().mapRect(drawnRect);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();

        float dx = 0, dy = 0;
        // Any other horizontal value, FILL included, leaves dx at 0. START masks to LEFT whatever
        // the layout direction.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT: dx = -drawnRect.left; break;
            case Gravity.RIGHT: dx = width - drawnRect.right; break;
            // Moves the drawn center to the middle: with width 200 and the image drawn at 20..120,
            // dx is 30, so it spans 50..150.
            case Gravity.CENTER_HORIZONTAL: dx = (width - drawnRect.left - drawnRect.right) / 2; break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP: dy = -drawnRect.top; break;
            case Gravity.BOTTOM: dy = height - drawnRect.bottom; break;
            case Gravity.CENTER_VERTICAL: dy = (height - drawnRect.top - drawnRect.bottom) / 2; break;
        }

        // super.onDraw draws under this translation. Restoring keeps the shift off anything drawn
        // afterwards.
        int saveCount = canvas.save();
        canvas.translate(dx, dy);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
