package com.brisalio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Threading;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * An image view that displays an image backed by a bitmap file on disk.
 *
 * <p>It measures itself from the size of the image in the file, and loads a bitmap scaled to its laid out size
 * from the BitmapCache, either immediately from memory or in the background.  Loading can be deferred until the
 * view is visible, and a freshly loaded bitmap can be faded in.
 */
@TargetApi(16)
public class FileImageView extends TristanImageView implements BitmapCache.ICleanup, ScrollHostListener {

    private static final ExecutorService fileFuturesExecutor = Executors.newFixedThreadPool(4);
    private static final ExecutorService loadBitmapsExecutor = Executors.newFixedThreadPool(4);
    private static final Random random = new Random();

    /** One Rect object shared between all views for getGlobalVisibleRect. */
    private static final Rect isVisibleRect = new Rect();

    /** An interface to receive events when bitmaps are set on this view (whether sync or async).  Multiple listeners may be used. */
    public interface Listener {
        void onBitmapChanged(FileImageView view, @Nullable Bitmap bitmap);
        void onEndLoading(FileImageView view);
    }

    /** A listener class with empty methods to make extending FileImageView.Listener easier. */
    public static abstract class Adapter implements Listener {
        @Override public void onBitmapChanged(FileImageView view, Bitmap bitmap) {}
        @Override public void onEndLoading(FileImageView view) {}
    }

    /** Listeners for this file image view. */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public synchronized ListenableFuture<Bitmap> setEmpty() {
        return setFileFuture(null);
    }

    public synchronized ListenableFuture<Bitmap> setFile(@Nullable File file) {
        return setFileFuture(Futures.immediateFuture(file));
    }

    public synchronized ListenableFuture<Bitmap> setFileFuture(@Nullable ListenableFuture<File> file) {
        // Early out if it's the same as last time.
        try {
            // Reuse the current bitmap future if this is the same future object, or if both
            // futures are done and hold equal files, unless that load was cancelled (as clearing
            // the drawable does). An exception from get() is swallowed here, so the code falls
            // through and reloads.
            if (!bitmapFuture.isCancelled() && (file == fileFuture || (file != null && fileFuture != null && file.isDone() && fileFuture.isDone() && ObjectUtils.isEqual(file.get(), fileFuture.get())))) {
                ViewUtils.printIfDebugTag(this, "setFileFuture: shortcut: same as before");
                return bitmapFuture;
            }
        } catch(Exception e) {}

        ViewUtils.printIfDebugTag(this, "setFileFuture: clearing");

        // Cancel a pending file future if we've got one.
        if(fileFuture != null && !fileFuture.isDone() && !fileFuture.isCancelled()) {
            fileFuture.cancel(true);
        }

        // This must run before the new future is created. With settingFromFile false,
        // didUpdateDrawable resets options and the original size, then calls endLoading.
        // endLoading cancels the previous bitmap future if it was never set, so anyone waiting on
        // the old image gets a cancellation rather than waiting forever.
        setImageDrawable(null);
        // A hold taken for the previous file and not yet released goes with it.
        holdTransientState(false);

        // Save the new file and create a new future for the new image.
        this.fileFuture = file;
        // The fresh future is created after the clear above, so endLoading cancels only the old
        // future and never this one.
        bitmapFuture = SettableFuture.create();

        // Check again for simple cases.
        try {
            if(this.fileFuture == null || (this.fileFuture.isDone() && this.fileFuture.get() == null) || this.fileFuture.isCancelled()) {
                ViewUtils.printIfDebugTag(this, "setFileFuture: shortcut: should be cleared");
                // A null, cancelled or null-valued file completes the new future with a null
                // bitmap and shows nothing.
                assignBitmap(null, false);
                return bitmapFuture;
            }
        } catch(Exception e) {}

        // If not clearing, set loading.
        setLoading(true);
        // Transient state is held from here until reloadFile has read the image bounds, or until
        // there turns out to be no file. reloadFile clears it.
        holdTransientState(true);

        // If the file is already available, use it, otherwise wait for it.
        ViewUtils.printIfDebugTag(this, "Loading: from file future.");

        try {
            if(this.fileFuture.isCancelled()) {
                onFileLoaded(null);
                return bitmapFuture;
            } else if(this.fileFuture.isDone()) {
                onFileLoaded(this.fileFuture.get());
                return bitmapFuture;
            }
        } catch(Exception e) {}

        // The callback runs on a fileFuturesExecutor thread and moves the work to the UI thread,
        // where a future replaced since (and cancelled by that) no longer answers for this view.
        final ListenableFuture<File> loadingFile = this.fileFuture;
        Futures.addCallback(this.fileFuture, new Threading.FailableFutureCallback<File>() {
            @Override protected void onCompletion(@Nullable final File file) {
                ViewUtils.postOrCleanup(FileImageView.this, new Runnable() {
                    @Override public void run() {
                        if (loadingFile == fileFuture) {
                            onFileLoaded(file);
                        }
                    }
                });
            }
        }, fileFuturesExecutor);

        return bitmapFuture;
    }

    /**
     * Called when the file is available; handles it on the UI thread.
     */
    protected void onFileLoaded(@Nullable final File file) {
        ViewUtils.printIfDebugTag(this, "Loading: file available: %s", file);
        // Calls made on the main thread are handled inline. Calls from any other thread are
        // posted, and the post is dropped if the view is cleaned up first.
        if(Looper.getMainLooper().equals(Looper.myLooper())) {
            _onFileLoaded(file);
        } else {
            ViewUtils.postOrCleanup(this, new Runnable() {
                @Override public void run() {
                    _onFileLoaded(file);
                }
            });
        }
    }

    /**
     * Requests a layout for the new file, or clears the image if there is no file.
     */
    private void _onFileLoaded(@Nullable final File file) {
        if(file != null) {
            // With a file, the next measure pass calls reloadFile, which reads the bounds and
            // marks a bitmap as needed.
            requestLayout();
        } else {
            holdTransientState(false);
            assignBitmap(null, false);
            // settingFromFile stops didUpdateDrawable from discarding options and the file-derived
            // size while the image is cleared.
            settingFromFile = true;
                setImageDrawable(null);
            settingFromFile = false;
        }
    }


    // MARK: State
    @Nullable private ListenableFuture<File> fileFuture;
    private SettableFuture<Bitmap> bitmapFuture = SettableFuture.create();
    private boolean loading;
    private boolean loadSynchronously = false;
    private boolean skipLoadAnimation = false;
    private boolean loadWhenVisible = true;
    /** True while this view holds its one count of transient state for a file being read. */
    private boolean holdsTransientState;

    /** Takes or releases this view's one count of transient state, so View's count stays balanced. */
    private void holdTransientState(boolean hold) {
        if (hold != holdsTransientState) {
            holdsTransientState = hold;
            setHasTransientState(hold);
        }
    }

    /** When true, this FileImageView measures from its minimum size rather than its maximum size. */
    private boolean minimal = false;

    public boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        if(this.loading == loading) {
            return;
        }
        this.loading = loading;
    }

    public boolean isLoadWhenVisible() {
        return loadWhenVisible;
    }

    public void setLoadWhenVisible(boolean loadWhenVisible) {
        this.loadWhenVisible = loadWhenVisible;
    }

    public boolean isMinimal() {
        return minimal;
    }

    public void setMinimal(boolean minimal) {
        this.minimal = minimal;
    }

    public boolean isLoadSynchronously() {
        return loadSynchronously;
    }

    public void setLoadSynchronously(boolean loadSynchronously) {
        this.loadSynchronously = loadSynchronously;
    }

    public boolean isSkipLoadAnimation() {
        return skipLoadAnimation;
    }

    public void setSkipLoadAnimation(boolean skipLoadAnimation) {
        this.skipLoadAnimation = skipLoadAnimation;
    }

    private float forcedBoundsAspectRatio = 0;

    /**
     * Forces an aspect ratio for this view's bounds instead of the image's own aspect ratio.
     *
     * @param forcedBoundsAspectRatio the forced aspect ratio, or zero for the image's aspect ratio.
     */
    public void setForcedBoundsAspectRatio(float forcedBoundsAspectRatio) {
        this.forcedBoundsAspectRatio = forcedBoundsAspectRatio;
    }

    public float getForcedBoundsAspectRatio() {
        return this.forcedBoundsAspectRatio;
    }

    private BitmapCache.Quality bitmapQuality = BitmapCache.Quality.SMOOTH;

    public void setBitmapQuality(BitmapCache.Quality bitmapQuality) {
        this.bitmapQuality = bitmapQuality;
    }

    public BitmapCache.Quality getBitmapQuality() {
        return bitmapQuality;
    }

    // MARK: Constructor
    public FileImageView(Context context) {
        this(context, null);
    }

    public FileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override public void setLayoutParams(ViewGroup.LayoutParams params) {
        if(forceWidthToDrawable != null) {
            // A forced drawable overrides the caller's width or height with that drawable's
            // intrinsic size before the params are applied.
            params.width = forceWidthToDrawable.getIntrinsicWidth();
        }

        if(forceHeightToDrawable != null) {
            params.height = forceHeightToDrawable.getIntrinsicHeight();
        }

        super.setLayoutParams(params);
    }

    private @Nullable Drawable forceWidthToDrawable, forceHeightToDrawable;

    public FileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FileImageView);
        setMinimal(array.getBoolean(R.styleable.FileImageView_minimal, isMinimal()));
        setLoadSynchronously(array.getBoolean(R.styleable.FileImageView_loadSynchronously, isLoadSynchronously()));
        setSkipLoadAnimation(array.getBoolean(R.styleable.FileImageView_skipLoadAnimation, isSkipLoadAnimation()));
        setLoadWhenVisible(array.getBoolean(R.styleable.FileImageView_loadWhenVisible, isLoadWhenVisible()));
        setForcedBoundsAspectRatio(array.getFloat(R.styleable.FileImageView_forcedBoundsAspectRatio, getForcedBoundsAspectRatio()));

        forceWidthToDrawable = array.getDrawable(R.styleable.FileImageView_forceWidthToDrawable);
        forceHeightToDrawable = array.getDrawable(R.styleable.FileImageView_forceHeightToDrawable);

        // The attribute is used as an ordinal into Quality.values(). A value outside the enum's
        // range throws when the view is inflated.
        setBitmapQuality(BitmapCache.Quality.values()[array.getInt(R.styleable.FileImageView_bitmapQuality, getBitmapQuality().ordinal())]);

        array.recycle();
    }

    // MARK: Measurer
    private int originalWidth, originalHeight;
    @Nullable private BitmapFactory.Options options;

    public int getOriginalWidth() {
        if(options == null) {
            // If no file bounds are known and none can be read, the size falls back to the current
            // drawable, or 0 when there is none.
            if(!reloadFile()) {
                Drawable drawable = getDrawable();
                return drawable == null ? 0 : drawable.getIntrinsicWidth();
            }
        }

        return originalWidth;
    }

    public int getOriginalHeight() {

        if(options == null) {
            if(!reloadFile()) {
                Drawable drawable = getDrawable();
                return drawable == null ? 0 : drawable.getIntrinsicHeight();
            }
        }

        return originalHeight;
    }

    public float getOriginalRatio() {
        if(forcedBoundsAspectRatio != 0) {
            return forcedBoundsAspectRatio;
        }

        if(options != null || reloadFile()) {
            // A zero originalHeight gives Infinity, or NaN when the width is also 0.
            return originalWidth / (float) originalHeight;
        }

        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth() / ((float) drawable.getIntrinsicHeight());
    }

    private @Nullable String name;

    @Override public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);

        didUpdateDrawable(null);
    }

    @Override public void setImageResource(int resId) {
        super.setImageResource(resId);

        try {
            didUpdateDrawable(getResources().getResourceName(resId).replaceFirst(".*:drawable/", ""));

        } catch (Resources.NotFoundException e) {
            TristanLogger.error(e);
            didUpdateDrawable(null);
        }
    }

    protected void didUpdateDrawable(@Nullable String name) {
        Drawable drawable = getDrawable();

        if(!settingFromFile) {
            options = null;
            if(drawable != null) {
                originalWidth = drawable.getIntrinsicWidth();
                originalHeight = drawable.getIntrinsicHeight();
                this.name = name != null ? name : drawable.getClass().getSimpleName();
            } else {
                originalWidth = originalHeight = 0;
                this.name = name;
            }
        }

        if(drawable == null) {
            ViewUtils.printIfDebugTag(this, "Setting: %s, drawable: null", this.name);
        } else {
            ViewUtils.printIfDebugTag(this, "Setting: %s, drawable: %dx%d (from %dx%d)", this.name, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), originalWidth, originalHeight);
        }

        endLoading();
    }

    private final Point maxSize = new Point(), minSize = new Point(), desiredSize = new Point(), desiredImageSize = new Point();
    private boolean settingFromFile;
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(options == null) {
            reloadFile();
        }

        if(options == null) {
            ViewUtils.printIfDebugTag(this, "onMeasure: %s, options=[unknown]", name);
        } else {
            ViewUtils.printIfDebugTag(this, "onMeasure: %s, options=%dx%d S%d (%s)", name, options.outWidth, options.outHeight, options.inSampleSize, options.outMimeType);
        }
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Early out for the easy version.
        if(widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // Both dimensions are fixed, so the content size is irrelevant. resolveSize returns
            // the spec sizes regardless of the 0 passed in.
            _setMeasuredDimension(0, 0, widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Compute common constraints.
        int paddingH = getPaddingLeft() + getPaddingRight(), paddingW = getPaddingTop() + getPaddingBottom();
        // UNSPECIFIED imposes no bound, so only getMaximumWidth limits the size.
        int max_w = Math.min(getMaximumWidth(), widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH);
        int max_h = Math.min(getMaximumHeight(), heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : heightSize - paddingW);

        minSize.set(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        // The max is never below the suggested minimum, even when padding exceeds the spec size.
        maxSize.set(Math.max(minSize.x, max_w), Math.max(minSize.y, max_h));
        desiredSize.set((isMinimal() ? minSize : maxSize).x, (isMinimal() ? minSize : maxSize).y);

        // If it's auto sizing, set us to the image's size if possible.
        if (widthMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // When neither side is fixed, the view shrinks to the image's own size. If the
            // original size is 0, this yields 0, and the minimum size below takes over.
            desiredSize.set(Math.min(originalWidth, desiredSize.x), Math.min(originalHeight, desiredSize.y));
        } else {
            if (widthMode == MeasureSpec.EXACTLY) {
                desiredSize.x = widthSize - paddingH;
            }

            if (heightMode == MeasureSpec.EXACTLY) {
                desiredSize.y = heightSize - paddingW;
            }
        }

        // If we have a forced bounds aspect ratio, constrain our max size to it.
        if(forcedBoundsAspectRatio != 0) {
            // The shorter side is kept and the other is derived from it. With ratio 2, a desired
            // size of 300x500 becomes 300x150, and 600x200 becomes 400x200.
            if (desiredSize.x < desiredSize.y) {
                desiredSize.set(desiredSize.x, (int) (desiredSize.x / forcedBoundsAspectRatio));
            } else {
                desiredSize.set((int) (desiredSize.y * forcedBoundsAspectRatio), desiredSize.y);
            }
        }

        // Ask TristanImageView about the image size we should use.
        if (getAdjustViewBounds() || !isMinimal() && getScaleType() != ScaleType.CENTER_CROP) {
            if(forcedBoundsAspectRatio == 0) {
                getSizeThatFits(desiredImageSize, originalWidth, originalHeight, desiredSize.x, desiredSize.y);
            } else if (originalWidth < originalHeight) {
                getSizeThatFits(desiredImageSize, originalWidth, (int) (originalWidth / forcedBoundsAspectRatio), desiredSize.x, desiredSize.y);
            } else {
                getSizeThatFits(desiredImageSize, (int) (originalHeight * forcedBoundsAspectRatio), originalHeight, desiredSize.x, desiredSize.y);
            }
        } else {
            if(forcedBoundsAspectRatio == 0) {
                getSizeThatFills(desiredImageSize, originalWidth, originalHeight, desiredSize.x, desiredSize.y);
            } else if (originalWidth > originalHeight) {
                getSizeThatFills(desiredImageSize, originalWidth, (int) (originalWidth / forcedBoundsAspectRatio), desiredSize.x, desiredSize.y);
            } else {
                getSizeThatFills(desiredImageSize, (int) (originalHeight * forcedBoundsAspectRatio), originalHeight, desiredSize.x, desiredSize.y);
            }
        }

        // Padding is added back after clamping to the minimum, so the minimum applies to the
        // content area.
        _setMeasuredDimension(
                Math.max(minSize.x, desiredImageSize.x) + paddingH,
                Math.max(minSize.y, desiredImageSize.y) + paddingW,
                widthMeasureSpec, heightMeasureSpec);
    }

    private void _setMeasuredDimension(int w, int h, int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize caps the size at AT_MOST limits and replaces it with EXACTLY sizes, so w and
        // h are only requests.
        super.setMeasuredDimension(ImageView.resolveSize(w, widthMeasureSpec), ImageView.resolveSize(h, heightMeasureSpec));

        ViewUtils.printIfDebugTag(this, "Measuring: %s, using w: %s, h: %s; max: %dx%d; min: %dx%d; result: %d, %d", name,
                ViewUtils.measureSpecToString(widthMeasureSpec), ViewUtils.measureSpecToString(heightMeasureSpec),
                getMaximumWidth(), getMaximumHeight(), getSuggestedMinimumWidth(), getSuggestedMinimumHeight(),
                getMeasuredWidth(), getMeasuredHeight());
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout is the first point where the measured size, and therefore the bitmap size to
        // request, is known.
        if(needBitmap) {
            tryBitmapRunnable.rerun();
        }
    }

    // MARK: Visibility
    @Override public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);

        onVisibilityUpdated(isVisible);
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // On API 24 and above, onVisibilityAggregated delivers these changes, so handling them
        // here as well would duplicate them.
        if(Build.VERSION.SDK_INT < 24) {
            onVisibilityUpdated(visibility == View.VISIBLE);
        }
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        onVisibilityUpdated(visibility == View.VISIBLE);
    }

    protected void onVisibilityUpdated(boolean isVisible) {
        if(needBitmap && isVisible) {
            tryBitmapRunnable.rerun();
        }
    }

    @Override public void onScroll(ScrollHost scrollHost) {
        tryBitmapRunnable.repostWithShortDelay();
    }

    // MARK: - Attach
    private ScrollHost scroller;
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only the nearest ScrollHost ancestor is listened to. It is remembered so detach can
        // unregister from the same one.
        for(ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if(parent instanceof ScrollHost) {
                scroller = (ScrollHost)parent;
                scroller.addScrollHostListener(this);
                break;
            }
        }
    }

    @Override protected synchronized void onDetachedFromWindow() {
        if(scroller != null) {
            scroller.removeScrollHostListener(this);
        }

        // Cancel a pending file future if we've got one.
        if(fileFuture != null && !fileFuture.isDone() && !fileFuture.isCancelled()) {
            fileFuture.cancel(true);
        }

        // Pending visibility retries are dropped so they cannot run against a detached view.
        removeCallbacks(tryBitmapRunnable);

        ViewUtils.printIfDebugTag(this, "onDetachedFromWindow");
        super.onDetachedFromWindow();

        ViewUtils.cleanupPosts(this);
    }

    // MARK: Model
    /**
     * Reads the image size from the file, if the file is available.
     *
     * @return true if the file was read or a drawable with a size is set, else false.
     */
    public synchronized boolean reloadFile() {
        File file = null;
        if(fileFuture != null && fileFuture.isDone()) {
            try {
                // The future is already done, so the short timeout only guards the call. Any
                // failure is treated as no file.
                file = fileFuture.get(10, TimeUnit.MILLISECONDS);
            } catch(Exception e) {
                // Treated as no file.
            }
        }
        if(file == null) {
            name = "<empty>";
            // Without a file, this reports success only when a drawable is set and a nonzero size
            // is known from it.
            return getDrawable() != null && originalWidth != 0 && originalHeight != 0;
        }

        options = new BitmapFactory.Options();
        // Only the bounds are decoded; no pixels are allocated. inScaled false keeps the raw file
        // dimensions free of density scaling.
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        originalWidth = options.outWidth;
        originalHeight = options.outHeight;
        name = StringUtils.strf("%s (%dx%d)", file.getName(), originalWidth, originalHeight);

        holdTransientState(false);
        ViewUtils.printIfDebugTag(this, "needBitmap: %s -> true, file loaded (bitmapFuture: %s, fileFuture: %s)", needBitmap,
                bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending",
                fileFuture == null ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");
        // A later layout, visibility change or scroll consumes this flag through
        // tryBitmapRunnable.
        needBitmap = true;

        if(!isLayoutRequested()) {
            requestLayout();
        }

        return true;
    }

    // MARK: Bitmap loading
    /** True if the FileImageView requires a bitmap to be loaded when it's next visible. */
    private boolean needBitmap;

    /** Just a little class so that we can cancel previous attempts to load the bitmap without worrying about it. */
    private class TryBitmapRunnable implements Runnable {
        private boolean delayed = false;

        @Override public void run() {
            // Removing any queued copy first means at most one attempt is pending, whether this
            // run came directly or from a post.
            removeCallbacks(this);

            // If we don't need a bitmap at all, early out.
            if (!needBitmap || bitmapFuture.isCancelled() || (fileFuture != null && fileFuture.isCancelled())) {
                ViewUtils.printIfDebugTag(FileImageView.this, "needBitmap: %s -> false, bitmap no longer needed (bitmapFuture: %s, fileFuture: %s)", needBitmap,
                        bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending",
                        fileFuture == null ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");
                needBitmap = false;
                delayed = false;
                return;
            }

            // Fast check if we're visible to the user; if not, try again later.
            if(loadWhenVisible && !(ViewUtils.isVisibleToUser(FileImageView.this, false, false) && getGlobalVisibleRect(isVisibleRect))) {
                repostWithLongDelay();
                return;
            }

            ViewUtils.printIfDebugTag(FileImageView.this, "needBitmap: %s -> false, loading bitmap due to visibility (loadWhenVisible: %s, bitmapFuture: %s, fileFuture: %s)", needBitmap, loadWhenVisible,
                    bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending",
                    fileFuture == null ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");
            loadBitmap(delayed);
            needBitmap = false;
            delayed = false;
        }

        public void rerun() {
            delayed = false;
            run();
        }

        public void repostWithShortDelay() {
            this.delayed = false;
            repostWithDelay(50);
        }

        public void repostWithLongDelay() {
            // A load reached after waiting for visibility is marked delayed, so the bitmap fades
            // in.
            this.delayed = true;
            repostWithDelay(250);
        }

        private void repostWithDelay(int delay) {
            removeCallbacks(this);
            Handler handler = getHandler();
            if(handler != null) {
                // Random jitter spreads retries across many views. The wait ranges from delay to
                // three times delay, minus one: 50 gives 50–149 ms, and 250 gives 250–749 ms.
                handler.postDelayed(this, delay + random.nextInt(delay * 2));
            }
        }

    }
    private final TryBitmapRunnable tryBitmapRunnable = new TryBitmapRunnable();

    /**
     * Assigns a bitmap from memory if one is available (or loads it now when loading synchronously),
     * otherwise loads it in the background.
     *
     * Does nothing but end loading if the bitmap or file loading was cancelled.
     */
    private void loadBitmap(final boolean delayed) {
        if(bitmapFuture.isCancelled() || (fileFuture != null && fileFuture.isCancelled())) {
            ViewUtils.printIfDebugTag(this, "Cancelled: %s", name);
            endLoading();
            return;
        }

        // Try to get a quick local version, or load the bitmap now if the user has specified a synchronous
        // preference.
        Bitmap localBitmap = loadScaledBitmap(!isLoadSynchronously());
        if(localBitmap != null) {
            assignBitmap(localBitmap, delayed);
            return;
        }

        final SettableFuture<Bitmap> loadingFuture = bitmapFuture;
        Threading.submitFor(this, loadBitmapsExecutor, new Threading.Task<FileImageView>() {
            @Override public void run(FileImageView view) {
                // Runs on a loadBitmapsExecutor thread. The result is posted back to the UI thread
                // and dropped if the view is cleaned up first, or if another file was set since.
                final Bitmap asyncBitmap = view.loadScaledBitmap(false);
                ViewUtils.postOrCleanup(view, new Runnable() {
                    @Override public void run() {
                        // A bitmap that arrives asynchronously is always treated as delayed, so it
                        // fades in unless the animation is skipped.
                        if (loadingFuture == bitmapFuture) {
                            assignBitmap(asyncBitmap, true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the given bitmap and possibly animates the change.
     */
    private void assignBitmap(@Nullable final Bitmap bitmap, final boolean delayed) {
        // A late result for a cancelled load is discarded, and only endLoading runs.
        if(bitmapFuture.isCancelled() || (fileFuture != null && fileFuture.isCancelled())) {
            ViewUtils.printIfDebugTag(this, "Cancelled: %s", name);
            endLoading();
            return;
        }

        if(bitmap == null) {
            ViewUtils.printIfDebugTag(FileImageView.this, "Cleared: %s", name);
        } else {
            ViewUtils.printIfDebugTag(FileImageView.this, "Setting: %s, async bitmap (%dx%d)", name, bitmap.getWidth(), bitmap.getHeight());
        }

        // Overwrite the old bitmap future if it's already set or cancelled.
        if(!bitmapFuture.set(bitmap)) {
            bitmapFuture = SettableFuture.create();
            bitmapFuture.set(bitmap);
        }

        // This prevents didUpdateDrawable from replacing the file-derived original size and
        // options with the scaled bitmap's size.
        settingFromFile = true;
            setImageBitmap(bitmap);
        settingFromFile = false;

        // Start at transparent and fade in.
        if(delayed && !isSkipLoadAnimation()) {
            // Alpha is set to 0 before animating, so the fade always starts fully transparent.
            setAlpha(0f);
            animate().alpha(1).setDuration(200).start();
        }

        for(Listener listener : listeners) {
            listener.onBitmapChanged(this, bitmap);
        }
    }

    /**
     * Ends loading: cancels the bitmap future if it was never set and notifies the listeners.
     */
    protected synchronized void endLoading() {
        setLoading(false);

        if(listeners != null) {
            ViewUtils.printIfDebugTag(this, "Done loading: %s", name);

            // A future still pending at the end of loading is cancelled, so callers waiting on it
            // are released. A completed future is left alone.
            if (!bitmapFuture.isDone() && !bitmapFuture.isCancelled()) {
                bitmapFuture.cancel(false);
            }

            for (Listener listener : listeners) {
                listener.onEndLoading(this);
            }
        }
    }

    protected int getDesiredWidth() {
        // Padding larger than the measured size is clamped to 0 rather than going negative.
        return Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
    }

    protected int getDesiredHeight() {
        return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }

    /**
     * Gets a bitmap of the file for this view's current size from the BitmapCache.
     *
     * @param ramOnly true to only look for a bitmap already in memory, without waiting for the file.
     * @return the bitmap, or null if loading was cancelled, there is no file, or ramOnly was true and it isn't in memory.
     */
    @Nullable protected Bitmap loadScaledBitmap(boolean ramOnly) {
        if(bitmapFuture.isCancelled() || (fileFuture != null && fileFuture.isCancelled())) {
            endLoading();
            return null;
        }

        File localFile;
        try {
            // A ramOnly call waits 0 seconds, so a file that is not yet available counts as a
            // failure. Otherwise the wait is up to one second.
            localFile = fileFuture == null ? null : fileFuture.get(ramOnly ? 0 : 1, TimeUnit.SECONDS);
        } catch(Exception e) {
            ViewUtils.printIfDebugTag(this, "Loading bitmap (immediate: %s): Interrupted: %s", ramOnly,  e.toString());
            return null;
        }

        if(localFile == null) {
            ViewUtils.printIfDebugTag(this, "Loading bitmap (immediate: %s): No file.", ramOnly);
            return null;
        }

        int w = getDesiredWidth();
        int h = getDesiredHeight();
        ViewUtils.printIfDebugTag(this, "Loading bitmap (immediate: %s): %s (%dx%d), desired size: %dx%d", ramOnly, localFile.getName(), originalWidth, originalHeight, w, h);

        // The boolean asks the cache for a bitmap that fits when the scale type is not
        // CENTER_CROP. find only checks memory, while of may load the file.
        Bitmap bitmap = ramOnly
                ? BitmapCache.get().find(localFile, w, h, getScaleType() != ScaleType.CENTER_CROP, this)
                : BitmapCache.get().of(localFile, w, h, getScaleType() != ScaleType.CENTER_CROP, this);
        ViewUtils.printIfDebugTag(this, "Loaded bitmap (immediate: %s): %s", ramOnly,
                bitmap != null ? BitmapCache.getBitmapSize(bitmap) + " bytes" : null);
        return bitmap;
    }


    // MARK: BitmapCache.ICleanup
    @Override public boolean shouldDisposeBitmap(Bitmap bitmap) {
        Drawable drawable = getDrawable();
        // The cache may dispose any bitmap except the one this view is currently displaying
        // through a BitmapDrawable.
        return !(drawable instanceof BitmapDrawable) || bitmap != ((BitmapDrawable) drawable).getBitmap();
    }


    // MARK: Object methods
    @Override public String toString() {
        return ViewUtils.getViewName(this) + ": " + ObjectUtils.ifNotNullElse(name, "<unset>");
    }


}
