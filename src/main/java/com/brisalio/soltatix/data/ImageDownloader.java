package com.brisalio.soltatix.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.Marker;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.widget.FileImageView;

import java.io.File;

import javax.annotation.Nullable;

// Downloads an image from a specified ID
public class ImageDownloader {

    public interface OnDownloadCompletionListener {
        void onDownloadComplete(File localFile);
    }

    private FileImageView imageView = null;
    private OnDownloadCompletionListener completionListener;
    private ProgressBar progressBar;
    private ImageView.ScaleType imageViewScaleType;
    private long imageId;
    private Context context;

    // extra top padding applied to the image view while the download is in progress
    private int extraPaddingTop = 0;
    private int imageViewPaddingTop;

    /**
     * Loads the downloaded image into the given view, with no extra top padding.
     */
    public ImageDownloader(long fileId, FileImageView imageView)
    {
        imageId = fileId;
        this.imageView = imageView;
        context = imageView.getContext();
    }

    /**
     * extraPadding replaces the view's top padding only while the download runs. A value of zero
     * or less leaves the padding unchanged.
     */
    public ImageDownloader(long fileId, FileImageView imageView, int extraPadding)
    {
        imageId = fileId;
        this.imageView = imageView;
        context = imageView.getContext();
        extraPaddingTop = extraPadding;
    }

    /**
     * If a marker is given, its info window is shown once the image has been downloaded
     * and the image view is not used.
     * If the marker is null, the downloaded image is loaded into the image view.
     * */
    public ImageDownloader(long fileId, FileImageView imageView, Marker marker)
    {
        imageId = fileId;
        context = imageView.getContext();

        if (marker !=null)
        {
            completionListener = new OnDownloadCompletionListener() {
                @Override
                public void onDownloadComplete(File localFile) {
                    // Showing the window again lets the marker's info window redraw with the image
                    // that is now on disk.
                    marker.showInfoWindow();
                }
            };
        }
        else
        {
            this.imageView = imageView;
        }
    }

    /**
     * Only the listener is notified; no view is changed.
     */
    public ImageDownloader(Context context, long fileId, OnDownloadCompletionListener listener) {
        this.context = context;
        imageId = fileId;
        completionListener = listener;
    }

    /**
     * Starts the Image download task
     * If an ImageView was specified then the progress bar will be used as an indeterminate drawable inside that ImageView
     * until the image is loaded from the downloaded file
     */
    public synchronized void start() {
        // attempt to download the file now
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // Layout params are set although the bar is never added to a layout. Only its
        // indeterminate drawable is used.
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        if (extraPaddingTop > 0 && imageView != null)
        {
            // Saves the original top padding so that loadImageFile can put it back.
            imageViewPaddingTop = imageView.getPaddingTop();
            imageView.setPaddingRelative(imageView.getPaddingStart(), extraPaddingTop, imageView.getPaddingEnd(), imageView.getPaddingBottom());
        }

        if (imageView != null)
        {
            // Saves the scale type; CENTER keeps the small spinner drawable from being stretched.
            imageViewScaleType = imageView.getScaleType();
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageDrawable(progressBar.getIndeterminateDrawable());
        }

        // The main-looper handler lets the callback touch views.
        FileDownloadTask task = new FileDownloadTask(new Handler(Looper.getMainLooper()), imageId) {
            @Override
            protected void onFileDownloaded(@Nullable File localFile) {
                // The listener runs before the view is updated, and receives the file even if it
                // is null.
                if (completionListener != null)
                {
                    completionListener.onDownloadComplete(localFile);
                }
                loadImageFile(localFile);
            }
        };
        task.start();
    }

    // Final stage of the download process: shows the image file into the imageview
    private synchronized void loadImageFile(File localFile) {
        if (imageView != null) {
            // Clears the spinner before restoring the padding and scale type saved in start.
            imageView.setImageDrawable(null);
            if (extraPaddingTop > 0) {
                imageView.setPaddingRelative(imageView.getPaddingStart(), imageViewPaddingTop, imageView.getPaddingEnd(), imageView.getPaddingBottom());
            }
            imageView.setScaleType(imageViewScaleType);
            imageView.setFile(localFile);
        }
    }
}
