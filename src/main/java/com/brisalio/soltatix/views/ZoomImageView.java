/*
 * Shows one photo inside a pan/zoom container using two stacked image views: a low-resolution one
 * that stays visible and a high-resolution one that is loaded and shown only while zoomed. Images
 * come either from a local file or from ids that are downloaded as cancellable tasks, and each new
 * load cancels the previous task for that view. The container asks this delegate for content and
 * zoom sizes, which come from the decoded bounds of the best available file. On each pan or zoom,
 * a fresh image matrix is pushed into every visible view. The changed flag is raised whenever the
 * source changes and cleared only through resetChanged.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.threading.ICancellableTask;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;

import java.io.File;

import javax.annotation.Nullable;

public class ZoomImageView extends FrameLayout implements PanZoomDelegate {
	protected File photoFile;
	protected FileImageView lowResView;
	protected FileImageView highResView;
	/**
	 * Scales both the bitmap size each view asks for and the max-zoom size; with 4 and a 1000x800
	 * view, max zoom is at least 4000x3200.
	 */
	protected float zoomFactor = 4.0f;
	/**
	 * Width over height of the decoded image, 1 until a file decodes; read only when no bounds can
	 * be decoded.
	 */
	protected float aspectRatio = 1;
	private boolean changed = true;

	public ZoomImageView(Context context) {
		super(context);
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Each view requests a bitmap zoomFactor times its normal size so it stays sharp when zoomed,
	 * and re-derives the aspect ratio once loading ends.
	 */
	private FileImageView createAndAddImageView() {
		FileImageView imageView = new FileImageView(getContext()) {
			@Override
			protected int getDesiredWidth() {
				return (int)(super.getDesiredWidth() * zoomFactor);
			}

			@Override
			protected int getDesiredHeight() {
				return (int)(super.getDesiredHeight() * zoomFactor);
			}

			@Override
			protected synchronized void endLoading()
			{
				super.endLoading();
				recalculateAspectRatio();
			}
		};

		// MATRIX is required because panZoomImageView places the drawable only through
		// setImageMatrix.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		this.addView(imageView, lp);

		return imageView;
	}

	private void init() {
		lowResView = createAndAddImageView();
		// Added second so it draws above the low-res view; it starts gone, so nothing is fetched
		// for it until showZoomed(true).
		highResView = createAndAddImageView();
		highResView.setVisibility(View.GONE);
	}

	public void setZoomFactor(float factor) {
		zoomFactor = factor;
	}

	protected long smallImageId;
	protected ICancellableTask smallDownloadTask;
	protected long zoomImageId;
	protected ICancellableTask zoomDownloadTask;

	public void setImageIDs(long smallImageId, long zoomImageId) {
		this.smallImageId = smallImageId;
		this.zoomImageId = zoomImageId;
		changed = true;

		// Only the small image is fetched here; showZoomed(false) then cancels any zoom download
		// in flight and hides the high-res view.
		smallDownloadTask = loadImage(lowResView, this.smallImageId, smallDownloadTask);
		showZoomed(false);
	}

	public void setPhotoFile(File file) {
		this.photoFile = file;
		lowResView.setFile(file);
		highResView.setFile(file);
		changed = true;
		showZoomed(false);
	}

	/**
	 * Returns null in both cases so callers can store the result back into their task field.
	 */
	protected ICancellableTask cancelDownload(ICancellableTask task) {
		if(task != null) {
			task.cancel();
			return null;
		}
		return null;
	}

	protected ICancellableTask loadImage(final FileImageView imageView, long id, ICancellableTask task) {
		task = cancelDownload(task);

		// An id of 0 or less clears the view instead of downloading, which lets setImageIDs(0, 0)
		// cancel and clear. A null downloaded file leaves the previous image in place.
		if(id > 0) {
			task = new FileDownloadTask(new Handler(Looper.getMainLooper()), id) {
				@Override
				protected void onFileDownloaded(File file) {
					if(file != null) {
						imageView.setFile(file);
					}
				}
			};
			task.start();
		} else {
			imageView.setFile(null);
		}

		return task;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setImageIDs(0, 0);
	}

	public void showZoomed(boolean zoomed) {
		// The visibility checks make repeated calls with the same value do nothing, so each
		// zoom-in starts at most one download.
		if(zoomed && highResView.getVisibility() == View.GONE) {
			zoomDownloadTask = loadImage(highResView, zoomImageId, zoomDownloadTask);
			highResView.setVisibility(View.VISIBLE);
		} else if(!zoomed && highResView.getVisibility() == View.VISIBLE) {
			zoomDownloadTask = loadImage(highResView, 0, zoomDownloadTask);
			highResView.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean hasChanged() {
		return changed;
	}

	@Override
	public void resetChanged() {
		changed = false;
	}

	@Override
	public PointF getScreenSizeForMinZoom(float screenWidth, float screenHeight) {
		return new PointF(screenWidth, screenHeight);
	}

	@Override
	public PointF getScreenSizeForMaxZoom(float screenWidth, float screenHeight) {
		PointF minZoomSize = getScreenSizeForMinZoom(screenWidth, screenHeight);
		BitmapFactory.Options options = getDecodeBounds();
		if(options != null) {
			// Per axis, takes the larger of the image's pixel size and the zoomed screen size; a
			// 2000x1500 image on a 1000x800 screen with factor 4 gives 4000x3200.
			return new PointF(
					Math.max(options.outWidth, minZoomSize.x * zoomFactor),
					Math.max(options.outHeight, minZoomSize.y * zoomFactor));
		} else {
			return new PointF(screenWidth * zoomFactor, screenHeight * zoomFactor);
		}
	}

	@Override
	public PointF getContentSize() {
		BitmapFactory.Options options = getDecodeBounds();
		if(options != null) {
			return new PointF(options.outWidth, options.outHeight);
		} else {
			// With no decodable file, e.g. 4000x3200 at ratio 1 becomes 3200x3200.
			PointF screenSize = getScreenSizeForMaxZoom(getWidth(), getHeight());
			constrainToAspectRatio(screenSize, aspectRatio);
			return screenSize;
		}
	}

	@Nullable
	protected BitmapFactory.Options getDecodeBounds() {
		File dataFile = photoFile;
		// photoFile wins; otherwise the zoom file if it exists on disk, then the small one.
		if(dataFile == null) {
			File smallFile = Datastore.getFile(smallImageId);
			File largeFile = Datastore.getFile(zoomImageId);
			if(largeFile != null && largeFile.exists()) {
				dataFile = largeFile;
			} else if(smallFile != null && smallFile.exists()) {
				dataFile = smallFile;
			}
		}

		if(dataFile != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the dimensions without allocating pixels; zero or negative sizes mean the
			// decode failed, so null is returned.
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			options.inScaled = false;
			BitmapFactory.decodeFile(dataFile.getAbsolutePath(), options);
			if(options.outHeight > 0 && options.outWidth > 0) {
				return options;
			}
		}

		return null;
	}

	protected void recalculateAspectRatio() {
		BitmapFactory.Options options = getDecodeBounds();
		if(options != null) {
			float origAspectRatio = aspectRatio;
			aspectRatio = (float)options.outWidth / options.outHeight;
			// Only a ratio change above 0.01 makes the container recalculate its scales; smaller
			// changes just reapply the matrix.
			refreshZoom(Math.abs(origAspectRatio - aspectRatio) > 0.01);
		}
	}

	@Override
	public PointF getAnnotationSize() {
		return getContentSize();
	}

	/**
	 * Shrinks one side of size in place: 4000x3200 with ratio 2 exceeds 1.25, so y becomes 2000;
	 * with ratio 1, x becomes 3200.
	 */
	protected void constrainToAspectRatio(PointF size, float aspectRatio) {
		float wRatio = size.x / size.y;

		if(aspectRatio > wRatio) {
			size.y = size.x / aspectRatio;
		} else {
			size.x = size.y * aspectRatio;
		}
	}

	private void panZoomImageView(PanZoomView pzView, FileImageView imageView) {
		if(pzView != null && imageView.getVisibility() != View.GONE) {
			float scale = pzView.zoomScale();

			float drawScale = 1;

			Drawable drawable = imageView.getDrawable();

			PointF fullContentSize = getContentSize();
			// Fits the drawable inside the content box. Content 2000x1500 and a 500x500 drawable
			// give 1500x1500, drawScale 3, and a centering offset of 250 on x.
			PointF realDrawSize = new PointF(fullContentSize.x, fullContentSize.y);
			if(drawable != null) {
				float drawableAspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
				constrainToAspectRatio(realDrawSize, drawableAspectRatio);
				drawScale = realDrawSize.x / drawable.getIntrinsicWidth();
			}

			float transX = (fullContentSize.x - realDrawSize.x) / 2 - pzView.scrollPointContentX();
			float transY = (fullContentSize.y - realDrawSize.y) / 2 - pzView.scrollPointContentY();

			// Order matters: scale into content units, shift by the centering and scroll offsets,
			// then apply the zoom so the offset is zoomed too.
			Matrix m = new Matrix();
			m.postScale(drawScale, drawScale);
			m.postTranslate(transX, transY);
			m.postScale(scale, scale);

			imageView.setImageMatrix(m);
		}
	}

	@Override
	public void onPanZoom(PanZoomView panZoomView) {
		panZoomImageView(panZoomView, lowResView);
		panZoomImageView(panZoomView, highResView);
	}

	protected void refreshZoom(boolean forcePanZoomRecalc) {
		// Assumes any parent is a PanZoomView; a null parent means the view is not attached yet.
		PanZoomView panZoomView = (PanZoomView)getParent();
		if(panZoomView == null) {
			// The ZoomImageView might not be in a PanZoomView yet if it's not been
			// attached.
			return;
		}

		if(forcePanZoomRecalc) {
			panZoomView.recalculateScales();
		} else {
			onPanZoom(panZoomView);
		}
	}
}
