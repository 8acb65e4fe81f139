package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

/**
 * Every child must be an ImageAnimationView; each one is sized to the animator's current
 * dimensions.
 */
public class ImageViewAnimator extends ViewAnimator
{
    // Keep track of the width and height for adding new views.
    private int m_width;
    private int m_height;

    /**
     * Constructor.
     * @param context The context this view is created in.
     */
    public ImageViewAnimator(Context context)
    {
        super(context);
    }

    /**
     * Constructor.
     * @param context The context this view is created in.
     * @param attrs The XML attributes used to inflate this view.
     */
    public ImageViewAnimator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Overrides the base class to ensure all the pages are the right size.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Keep track of the width and height.
        m_width = width;
        m_height = height;

        // Every size change resizes all existing children.
        if (oldWidth == 0 && oldHeight == 0)
        {
            // No old size means this is first setup of the view, make sure to set the size on all the children
            for (int i = 0; i < getChildCount(); i++)
            {
                ((ImageAnimationView)getChildAt(i)).setSize(width, height);
            }
        }
        else
        {
            // Other updates, set the size on all the children as well
            for (int i = 0; i < getChildCount(); i++)
            {
                ((ImageAnimationView)getChildAt(i)).setSize(width, height);
            }
        }
    }

    /**
     * Overrides the base class to verify the child view is an ImageAnimationView,
     * and to ensure it's the right size.
     * @param view The view to add.
     * @param index The index for the view.
     */
    @Override
    public void addView(View view, int index)
    {
        if (view instanceof ImageAnimationView)
        {
            super.addView(view, index);

            // Set the size, but only if it is already known
            if (m_width != 0 && m_height != 0)
            {
                ((ImageAnimationView)view).setSize(m_width, m_height);
            }
        }
        else
        {
            throw new IllegalArgumentException("View must be of type AnimationView");
        }
    }

    /**
     * Overrides the base class to verify the child view is an ImageAnimationView,
     * and to ensure it's the right size.
     * @param view The view to add.
     */
    @Override
    public void addView(View view)
    {
        if (view instanceof ImageAnimationView)
        {
            super.addView(view);

            // Set the size, but only if it is already known
            if (m_width != 0 && m_height != 0)
            {
                ((ImageAnimationView)view).setSize(m_width, m_height);
            }
        }
        else
        {
            throw new IllegalArgumentException("View must be of type ImageAnimationView.");
        }
    }

    /**
     * Holds an image, giving it the proper padding and scaling to fit the
     * viewable size.
     */
    public static class ImageAnimationView extends RelativeLayout
    {
        // The underlying image view.
        protected ImageView m_imageView;

        // The margin on each side of the image to fit it correctly on screen.
        protected int m_horizontalMargin;
        protected int m_verticalMargin;

        /** The padding to add around the content of the image on the limiting axis. */
        private int m_padding;

        /**
         * Constructor.
         * @param context Reference to context.
         * @param bitmap The bitmap to be shown in this view.
         * @param drawableResource Resource id for the background drawable of the image.
         * @param padding The size to subtract from the scaled size of the image on each side.
         */
        public ImageAnimationView(Context context, Bitmap bitmap, int drawableResource, int padding)
        {
            super(context);
            init(context, bitmap, drawableResource, padding);
        }

        /**
         * Initializing the view.
         * @param context Reference to context.
         * @param bitmap The bitmap to be shown in this view.
         * @param drawableResource Resource id for the background drawable of the image.
         * @param padding The size to subtract from the scaled size of the image on each side.
         */
        private void init(Context context, Bitmap bitmap, int drawableResource, int padding)
        {
            // Create the ImageView.
            m_imageView = new ImageView(context);
            m_imageView.setImageBitmap(bitmap);
            m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            m_imageView.setBackgroundResource(drawableResource);

            // Give the child an ID.
            m_imageView.setId(1);

            // Add the view.
            addView(m_imageView);

            // Set the padding.
            m_padding = padding;
        }

        /**
         * Updates the size of this page, fitting the image to the given width and
         * height, and removing the padding on the limiting axis when the image
         * has to be shrunk.
         * @param width The requested width for the view.
         * @param height The requested height for the view.
         */
        protected void setSize(int width, int height)
        {
            // Calculate the ratio.
            int originalWidth = m_imageView.getDrawable().getIntrinsicWidth();
            int originalHeight = m_imageView.getDrawable().getIntrinsicHeight();
            float widthRatio = width / (float)originalWidth;
            float heightRatio = height / (float)originalHeight;
            // The smaller ratio is the limiting axis. Example: a 1000x500 image in 400x400 gives
            // ratios 0.4 and 0.8, so scale is 0.4.
            float scale = (widthRatio <= heightRatio) ? widthRatio : heightRatio;

            // Only scale the image when it is larger than the view, shrinking it to fit.
            if (scale < 1.0f)
            {
                int scaleWidth = (int)(originalWidth * scale);
                int scaleHeight = (int)(originalHeight * scale);
                // Continuing the example with padding 10: width 400 - 20 = 380, height 380 / 2.0 =
                // 190. Images that already fit keep their original size and get no padding.
                float imageRatio = originalWidth / (float)originalHeight;

                if (widthRatio <= heightRatio)
                {
                    // Take the new scale width, and remove the padding
                    originalWidth = scaleWidth - (m_padding * 2);
                    // Now re-calculate the height, keeping the imageRatio
                    originalHeight = (int)(originalWidth / imageRatio);
                }
                else
                {
                    // Use the scale height, and remove the padding
                    originalHeight = scaleHeight - (m_padding * 2);
                    // Now re-calculate the width, keeping the imageRatio
                    originalWidth = (int)(originalHeight * imageRatio);
                }
            }

            // Calculate the margin.
            m_horizontalMargin = (width - originalWidth) / 2;
            m_verticalMargin = (height - originalHeight) / 2;

            // Set the size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(originalWidth,
                    originalHeight);
            m_imageView.setLayoutParams(params);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);

            // Offsets by the image view's padding, so the padded box surrounds the centered
            // content area.
            m_imageView.layout(left + m_horizontalMargin - m_imageView.getPaddingLeft(), top
                    + m_verticalMargin - m_imageView.getPaddingTop(), right - m_horizontalMargin
                    + m_imageView.getPaddingRight(), bottom - m_verticalMargin
                    + m_imageView.getPaddingBottom());
        }
    }
}
