package com.brisalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.threading.ThreadUtil;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Blurs bitmaps and view snapshots with RenderScript, and holds one pending blurred drawable that
 * is handed from one activity to the next.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BlurUtils {
    /**
     * The blur intrinsic accepts a radius of at most 25, so larger totals are applied in several
     * passes.
     */
    public static final int MAX_BLUR_RADIUS_PER_PASS = 25;

    // Make the image smaller at the start for performance reasons
    private final static int SCALE_FACTOR = 3;

    private final static BlurUtils instance = new BlurUtils();

    private final Rect viewRect = new Rect();

    private Drawable pendingBlurDrawable;

    private BlurUtils() {

    }

    public static BlurUtils get() {
        return instance;
    }

    public static Bitmap createBlurredImage(Context context, Bitmap bitmap) {
        return createBlurredImage(context, bitmap, true);
    }

    /**
     * With scale set, the copy is a third of the size in each dimension. For example, 900x600
     * becomes 300x200. Without it, the copy keeps the source size.
     */
    public static Bitmap createBlurredImage(Context context, Bitmap bitmap, boolean scale) {
        // Create a new bitmap for the effect
        Bitmap effectedBitmap = null;

        if (scale) {
            // Shrink the image to a third of its size for performance reasons
            effectedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / SCALE_FACTOR,
                bitmap.getHeight() / SCALE_FACTOR, false);
        } else {
            effectedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        // Apply blur
        blurImage(context, MAX_BLUR_RADIUS_PER_PASS, effectedBitmap);

        return effectedBitmap;
    }

    public static void blurImage(Context context, int scaledTotalBlur, Bitmap effectedBitmap) {
        int scaledBlurPerPass;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur script = null;
        RenderScript rs = null;
        try {
            // Start the conversion process

            rs = RenderScript.create(context);


            input = Allocation.createFromBitmap(rs, effectedBitmap,
                Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            output = Allocation.createTyped(rs, input.getType(),
                Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // Each pass blurs by at most 25. For example, a total of 60 runs passes of 25, 25 and
            // 10. A total of zero or less runs no pass and copies the input back unchanged.
            for (int i = scaledTotalBlur; i > 0; i-= MAX_BLUR_RADIUS_PER_PASS) {
                scaledBlurPerPass = Math.min(i, MAX_BLUR_RADIUS_PER_PASS);
                script.setInput(input);
                script.setRadius(scaledBlurPerPass);

                // Process and output the data
                script.forEach(output);

                // Swaps the allocations so the next pass reads this pass's result. After the loop
                // the latest result is always in input, which is why input is copied back.
                Allocation swap = output;
                output = input;
                input = swap;
            }

            // Copy the result back and fill transparent areas with black (DST_ATOP)
            rs.finish();
            // DST_ATOP with black keeps the blurred colour where pixels are opaque and fills
            // transparent pixels with black.
            input.copyTo(effectedBitmap);
            Paint clear = new Paint();
            clear.setColor(Color.BLACK);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            new Canvas(effectedBitmap).drawPaint(clear);

        } catch (Throwable e) {
            TristanLogger.error(e);
        } finally {
            // The context is destroyed before its allocations and script. A failure to destroy it
            // is logged so that the allocations below are still released.
            if (rs != null) {
                try {
                    rs.destroy();
                } catch (RSInvalidStateException ex) {
                    TristanLogger.error(ex);
                }
            }

            if (input != null) {
                input.destroy();
            }


            if (output != null) {
                output.destroy();
            }


            if (script != null) {
                script.destroy();
            }
        }
    }

    /**
     * Generates and returns an blurred snapshot of a view heirarchy.
     * Consider caching the snapshot if it's going to be used multiple times.
     * @param activity Activity to create a blurred snapshot from.
     * @return Bitmap blurred from the entire view hierarchy of {@link #getBlurredSnapshot(android.view.View)}.
     */
    public Bitmap getBlurredSnapshot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        return getBlurredSnapshot(view);
    }

    /**
     * Generates and returns an blurred snapshot of a view heirarchy.
     * Consider caching the snapshot if it's going to be used multiple times.
     * @param view View to create a blurred snapshot from.
     * @return Bitmap blurred from the entire view hierarchy of {@link #getBlurredSnapshot(android.view.View, android.graphics.Rect)}.
     */
    public Bitmap getBlurredSnapshot(View view) {
        return getBlurredSnapshot(view, null);
    }

    /**
     * Generates and returns an blurred snapshot of a View or region of a View.
     * Consider caching the snapshot if it's going to be used multiple times.
     * @param view View to create a blurred snapshot from
     * @param snapRect {@link android.graphics.Rect} representing a sub-region of the snapshot
     * to keep. If this is null, a snapshot is taken of the entire {@link View}.
     * @return Bitmap blurred from view and snapRect.
     */
    public Bitmap getBlurredSnapshot(View view, @Nullable Rect snapRect) {
        DrawingCacheAccessor drawingCacheAccessor = new DrawingCacheAccessor(view);
        Bitmap b;
        try {
            b = drawingCacheAccessor.getDrawingCache();
            // Apply rect before blurring to blur just the sub-rectangle for performance
            if (snapRect != null) {
                // Clamps the region to the snapshot bounds. The snapshot is already a third of the
                // view's size, so snapRect is scaled down to match.
                int left = snapRect.left / SCALE_FACTOR;
                int top = snapRect.top / SCALE_FACTOR;
                b = Bitmap.createBitmap(b,
                        Math.max(0, Math.min(b.getWidth(), left)),
                        Math.max(0, Math.min(b.getHeight(), top)),
                        Math.max(0, Math.min(b.getWidth() - left, snapRect.width() / SCALE_FACTOR)),
                        Math.max(0, Math.min(b.getHeight() - top, snapRect.height() / SCALE_FACTOR)));
            }
            // The bitmap is blurred in place. It is the cached snapshot itself when no region was
            // cropped.
            BlurUtils.blurImage(view.getContext(), 25, b);
        } finally {
            // Releases the cache even if blurring throws. The returned bitmap stays referenced by
            // the caller.
            drawingCacheAccessor.release();
        }
        return b;
    }

    /**
     * Constructs a {@link com.google.common.util.concurrent.ListenableFuture} for generating a blurred bitmap. The
     * bitmap contains an area equal to the dimension and location of {@code relativeToView} from
     * its root view hierarchy blurred to produce something appropriate for
     * use as a background.
     *
     * NOTE: this is an expensive operation especially on older devices - consider caching the
     * resulting bitmap to improve performance.
     *
     * @param relativeToView View whose dimensions and location determine the area of the final resulting
     * bitmap. It is hidden during the bitmap generation as well.
     * @param hierarchyTargets Views to be hidden during the bitmap generation - will
     * be set back to their original visibilities.
     * @return future to generate the blurred background bitmap
     */
    public ListenableFuture<Bitmap> getBlurredBackground(final View relativeToView, View... hierarchyTargets) {
        ImmutableMap.Builder<View, Integer> originalVisibilitiesBuilder =
                ImmutableMap.builder();
        // The targets and relativeToView are all hidden before the snapshot so they do not appear
        // in it. Their earlier visibilities are recorded for restoring. ImmutableMap.Builder
        // throws on a duplicate view.
        for (View target : ImmutableList.<View>builder().add(hierarchyTargets).add(relativeToView).build()) {
            originalVisibilitiesBuilder.put(target, target.getVisibility());
            target.setVisibility(View.INVISIBLE);
        }
        final ImmutableMap<View, Integer> originalVisibilities =
                originalVisibilitiesBuilder.build();

        final ListenableFuture<Bitmap> future;
        final SettableFuture<Bitmap> blurComplete = SettableFuture.create();
        future = blurComplete;
        // If the post cannot be scheduled, the future is cancelled. The hidden views are not
        // restored on this path.
        if (!ViewUtils.postOrCleanup(relativeToView, new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call uses its own rect, so overlapping calls on this singleton do not
                    // share the region.
                    final Rect viewRect = new Rect();
                    ViewUtils.viewop(relativeToView).rectInView(relativeToView.getRootView(), viewRect);
                    Threading.submitFor(relativeToView, new Threading.Task<View>() {
                        @Override
                        public void run(View v) {
                            Bitmap snapshot = null;
                            Throwable failure = null;
                            try {
                                snapshot = getBlurredSnapshot(v.getRootView(), viewRect);
                                // Call prepareToDraw() so our UI thread is less likely to manually fill the bitmap
                                snapshot.prepareToDraw();
                            } catch (Throwable e) {
                                failure = e;
                            }
                            final Bitmap bitmap = snapshot;
                            final Throwable error = failure;
                            // Visibilities are restored and the future is completed on the
                            // main thread, after the snapshot has been taken or has failed.
                            ThreadUtil.getUiThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        for (Map.Entry<View, Integer> originalVisibility : originalVisibilities.entrySet()) {
                                            originalVisibility.getKey().setVisibility(originalVisibility.getValue());
                                        }
                                        if (error != null) {
                                            blurComplete.setException(error);
                                        } else {
                                            blurComplete.set(bitmap);
                                        }
                                    } catch (Throwable e) {
                                        blurComplete.setException(e);
                                    }
                                }
                            });
                        }
                    });
                } catch (Throwable e) {
                    blurComplete.setException(e);
                }
            }
        })) {
            future.cancel(true);
        }
        return future;
    }

    /**
     * Constructs a {@link com.google.common.util.concurrent.ListenableFuture} for applying a blurred Bitmap as the
     * background Drawable of a {@link View} through {@link View#setBackground(android.graphics.drawable.Drawable)}.
     * @param view View whose dimensions, location, appearance are used to generate the
     * blurred background.
     * @param tintColor color applied over the background, or 0 for no tint.
     * @param hierarchyTargets Views to be considered part of {@code view}'s parent
     * hierarchy, but will be hidden so as to not have an appearance.
     * @return Future to generate and set the blurred background bitmap.
     */
    public ListenableFuture<Bitmap> setBlurredBackground(final View view, final int tintColor, View... hierarchyTargets) {
        ListenableFuture<Bitmap> future = getBlurredBackground(view, hierarchyTargets);
        Futures.addCallback(future, new Threading.FutureCallbackAdapter<Bitmap>() {
            @Override
            public void onSuccess(@Nullable Bitmap bitmap) {
                // A minimum size of zero keeps the bitmap's own size from forcing the view to
                // grow.
                view.setBackground(new BitmapDrawable(view.getResources(), bitmap) {
                    @Override
                    public int getMinimumHeight() {
                        return 0;
                    }

                    @Override
                    public int getMinimumWidth() {
                        return 0;
                    }
                });
                // A tint of 0 means no tint. SRC_ATOP paints the colour only over the drawn
                // pixels.
                if (tintColor != 0) {
                    view.getBackground().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }, ThreadUtil.getUiThreadExecutor());
        return future;
    }

    /**
     * Special-case of {@link #startBlurredActivityForResult(android.app.Activity, android.content.Intent, int)}
     * if the result code from the started activity is not of interest.
     *
     * @param context Context to begin the new activity with
     * @param newActivityIntent Intent defining the new activity
     */
    public void startBlurredActivity(Activity context, Intent newActivityIntent) {
        // A request code of -1 makes startActivityForResult behave like a plain start, with no
        // result delivered.
        startBlurredActivityForResult(context, newActivityIntent, -1);
    }

    /**
     * Takes a blurred snapshot of an Activity and then starts another Activity. The snapshot is
     * kept until {@link #applyPendingActivityBlur(android.app.Activity)} sets it as the window
     * background of the new Activity.
     *
     * @param context Activity to begin the new activity with and blur the background
     * @param newActivityIntent Intent defining the new activity
     * @param newActivityResultCode request code passed to {@link Activity#startActivityForResult(Intent, int)}
     */
    public void startBlurredActivityForResult(final Activity context, final Intent newActivityIntent, final int newActivityResultCode) {
        Threading.submitFor(context, new Threading.Task<Activity>() {
            @Override
            public void run(Activity activity) {
                // The snapshot is taken off the UI thread. The drawing-cache accessor posts the
                // actual draw to the main thread.
                Bitmap blurredSnapshot = getBlurredSnapshot(context);
                pendingBlurDrawable = new BitmapDrawable(context.getResources(), blurredSnapshot);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivityForResult(newActivityIntent, newActivityResultCode);
                    }
                });
            }
        });
    }

    /**
     * Sets the stored blur once as the window background and clears it. Returns false when no blur
     * is pending.
     */
    public boolean applyPendingActivityBlur(Activity activity) {
        if (pendingBlurDrawable == null) {
            return false;
        } else {
            activity.getWindow().setBackgroundDrawable(pendingBlurDrawable);
            pendingBlurDrawable = null;
            return true;
        }
    }

    /**
     * Draws a view into a bitmap at a third of its size on the main thread, and blocks callers on
     * other threads until that bitmap exists.
     */
    private class DrawingCacheAccessor {
        private final View view;

        @Nullable
        // guarded by this
        private Bitmap drawingCache;

        DrawingCacheAccessor(View view) {
            this.view = view;
        }

        synchronized Bitmap getDrawingCache() {
            // Loops because wait() can return spuriously or on interrupt. On the main thread it
            // draws directly, since waiting there would deadlock.
            while (drawingCache == null) {
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    obtainDrawingCache();
                } else {
                    // Throws IllegalStateException if the view cannot take a posted task.
                    // Otherwise this thread would wait forever.
                    Preconditions.checkState(ViewUtils.postOrCleanup(view, new Runnable() {
                                @Override
                                public void run() {
                                    obtainDrawingCache();
                                }
                            }), "Unable to schedule view for obtaining drawing cache from the main thread.");
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Whatever, keep looping
                    }
                }
            }
            return drawingCache;
        }

        synchronized void release() {
            if (drawingCache == null) {
                return;
            }
            // The field is cleared first, so a second release returns early.
            drawingCache = null;
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                releaseDrawingCache(view);
            } else {
                ViewUtils.postOrCleanup(view, new Runnable() {
                    @Override
                    public void run() {
                        releaseDrawingCache(view);
                    }
                });
            }
        }

        private synchronized void releaseDrawingCache(View v) {
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    releaseDrawingCache(((ViewGroup) v).getChildAt(i));
                }
            }
            // Only destroys caches of views that do not have caching explicitly enabled, so those
            // views keep their own caches.
            if (!v.isDrawingCacheEnabled()) {
                v.destroyDrawingCache();
            }
        }

        private synchronized void obtainDrawingCache() {
            if (drawingCache != null) {
                return;
            }

            // Draw the view into a bitmap scaled down by SCALE_FACTOR
            drawingCache = Bitmap.createBitmap(view.getWidth() / SCALE_FACTOR, view.getHeight() / SCALE_FACTOR,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(drawingCache);
            c.scale(1f / SCALE_FACTOR, 1f / SCALE_FACTOR);
            view.draw(c);
            // Wakes threads blocked in getDrawingCache.
            notifyAll();
        }
    }
}
