/*
 * Loads an image file into an ImageView, downloading it when needed, and reports the result
 * through a future. Each instance posts to the main looper, holds the view weakly and clears the
 * view's drawable at construction. When the download finishes, onFileDownloaded either decodes the
 * file at the configured scale or hands it to a FileImageView, and then drops the view reference.
 * loadImage is the static entry point: on the main thread with a null or already present file it
 * sets the image synchronously; otherwise it starts a task and returns a future of the displayed
 * bitmap.
 */
package com.brisalio.threading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Platform;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

public class ImageDownloadTask<V extends ImageView> extends FileDownloadTask {
    private final WeakReference<V> imageViewRef;
    /**
     * Default decoding scale; setScale replaces it for this instance and must be called before the
     * download finishes to take effect.
     */
    private GraphicsUtil.Scale scale = GraphicsUtil.Scale.largestSafeScale();

    public ImageDownloadTask(V imageView, long fileVersionId) {
        super(new Handler(Looper.getMainLooper()), fileVersionId);
        imageViewRef = new WeakReference<V>(imageView);
        imageView.setImageDrawable(null);
    }

    public ImageDownloadTask(V imageView, String filePath) {
        super(new Handler(Looper.getMainLooper()), filePath);
        imageViewRef = new WeakReference<V>(imageView);
        imageView.setImageDrawable(null);
    }

    public ImageDownloadTask(V imageView, @Nullable FileVersion fileVersion) {
        super(new Handler(Looper.getMainLooper()), fileVersion);
        imageViewRef = new WeakReference<V>(imageView);
        imageView.setImageDrawable(null);
    }

    public ImageDownloadTask setScale(GraphicsUtil.Scale scale) {
        this.scale = scale;
        return this;
    }

    @Override
    protected void onFileDownloaded(@Nullable File file) {
        // If the view was collected or the reference was cleared, the helper returns a cancelled
        // future and nothing is drawn.
        setImageFromFile(imageViewRef.get(), file);
        imageViewRef.clear();
    }

    protected ListenableFuture<Bitmap> setImageFromFile(V view, @Nullable File file) {
        return setImageFromFile(view, file, scale);
    }

    private static ListenableFuture<Bitmap> setImageFromFile(final ImageView imageView, @Nullable File file, GraphicsUtil.Scale scale) {
        if (imageView == null) {
            return Futures.immediateCancelledFuture();
        }
        if (imageView instanceof FileImageView) {
            return ((FileImageView) imageView).setFile(file);
        } else {
            if (file == null) {
                imageView.setImageBitmap(null);
                return Futures.immediateFuture(null);
            } else {
                Context context = imageView.getContext();
                Bitmap bitmap = GraphicsUtil.getScaledBitmap(context, file, scale);
                // A failed decode leaves the view's current drawable in place and yields a future
                // holding null.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                return Futures.immediateFuture(bitmap);
            }
        }
    }

    public static <V extends ImageView> ListenableFuture<Bitmap> loadImage(@Nullable final V imageView, @Nullable FileVersion file) {
        if (imageView == null) {
            return Futures.immediateCancelledFuture();
        } else if (Looper.getMainLooper() == Looper.myLooper()) {
            if (file == null) {
                return setImageFromFile(imageView, null, GraphicsUtil.Scale.largestSafeScale());
            } else {
                File f = Platform.getFile(file.get_path());
                if (f.exists()) {
                    return setImageFromFile(imageView, f, GraphicsUtil.Scale.largestSafeScale());
                }
            }
        }

        final ImageDownloadTask task = new ImageDownloadTask<V>(imageView, file);
        final ListenableFuture<File> taskFuture = task.start();
        if (imageView instanceof FileImageView) {
            // Clearing the reference turns onFileDownloaded into a no-op, so the FileImageView is
            // updated only through the future passed to setFileFuture.
            task.imageViewRef.clear();
            return ((FileImageView) imageView).setFileFuture(taskFuture);
        } else {
            return Futures.transform(taskFuture, new Function<File, Bitmap>() {
                @Nullable
                @Override
                public Bitmap apply(@Nullable File input) {
                    // The bitmap is read back from the view, which onFileDownloaded has already
                    // drawn before the task's future is set; a null file or a non-bitmap drawable
                    // yields null.
                    if (input == null || !(imageView.getDrawable() instanceof BitmapDrawable)) {
                        return null;
                    } else {
                        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    }
                }
            });
        }
    }
}
