/*
 * Shows one photo, whose file path arrives in the intent, full screen and zoomable as the only
 * item of an InfiniteSpinner. onCreate reads the photo path and stop id extras, takes the title
 * from the stop's language-specific data when an id is given, configures the spinner and selects
 * index 0. Each item is a PanZoomView wrapping a ZoomImageView. Its pan/zoom callback rewrites the
 * shared canScroll flag that the spinner config reads, and shows the overlay only when fully
 * zoomed out. A single tap toggles the overlay, and closing always ends with a slide-down
 * transition.
 */
package com.brisalio.soltatix.activity;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.views.ZoomImageView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Animations;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.TristanTextView;

import java.io.File;

public class GameResultZoomActivity extends AudioActivityBase implements InfiniteSpinner.Delegate {
	private final float SCALE_FACTOR = 2.0f;
	/**
	 * Upper bound in pixels on each content dimension used for the max-zoom calculation; a
	 * 6000x3000 image is sized as 4096x3000.
	 */
	private final int MAX_ZOOM_SIZE = 4096;
	/**
	 * Mirrors the overlay's visibility and starts true; it changes only in showHideOverlay,
	 * keeping flag and view in step.
	 */
	private boolean overlayVisible = true;
	private long stopId;
	private Stop.StopByLanguage i18n;
	private File photoFile;
	private InfiniteSpinner spinner;
	/**
	 * Returned by the spinner config's shouldScroll and rewritten on every pan/zoom callback.
	 */
	private boolean canScroll = true;
	private Stop.StopSectionByLanguage section;

	public static final String EXTRA_PHOTO_FILE = "PhotoFile";
	public static final String EXTRA_STOPID = "StopId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_result_zoom);

		// new File throws NullPointerException on a null path, so the photo extra must be
		// supplied.
		photoFile = new File(getIntent().getStringExtra(EXTRA_PHOTO_FILE));
		stopId = getIntent().getLongExtra(EXTRA_STOPID, 0L);
		// An id of 0 means no stop, so the activity title is left unchanged.
		if (stopId != 0L) {
			i18n = Datastore.getStopById(stopId).byLanguage();
			this.setTitle(i18n.title);
		}

		spinner = (InfiniteSpinner) findViewById(R.id.spinner);
		spinner.setConfig(new InfiniteSpinner.Config() {
			@Override
			public boolean shouldScroll(InfiniteSpinner spinner) {
				return GameResultZoomActivity.this.canScroll;
			}

			@Override
			public boolean shouldRepeatItems(InfiniteSpinner spinner) {
				return false;
			}
		});
		spinner.setDelegate(this);
		ViewCompat.setImportantForAccessibility(spinner, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		spinner.selectIndex(0);
	}

	private void showHideOverlay() {
		// The flag is flipped before the call so showHideView receives the new target state.
		overlayVisible = !overlayVisible;
		showHideView(findViewById(R.id.overlay), overlayVisible, true);
	}

	private void showHideView(View view, boolean show, boolean animate) {
		// Animated changes make the view visible first so a fade-in starts from a shown view;
		// fade-out passes GONE as its end state. Without animation the view is hidden whatever
		// show says.
		if (animate) {
			view.setVisibility(View.VISIBLE);
			if (show)
				Animations.fadeIn().start(view);
			else
				Animations.fadeOut(View.GONE).start(view);
		} else
			view.setVisibility(View.GONE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getSpinnerItemView(InfiniteSpinner spinner, int itemIndex) {
		final ZoomImageView imageView = new ZoomImageView(this);
		imageView.setZoomFactor(SCALE_FACTOR);
		imageView.setPhotoFile(photoFile);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		PanZoomView panZoomView = new PanZoomView(this);
		panZoomView.setDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
				showHideOverlay();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent motionEvent) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent motionEvent) {
				return false;
			}
		});
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		panZoomView.setLayoutParams(layoutParams);
		panZoomView.setDelegate(new PanZoomDelegateWrapper(imageView) {
			@Override
			public void onPanZoom(PanZoomView panZoomView) {
				super.onPanZoom(panZoomView);

				// Exact float comparison: any scale above the minimum counts as zoomed in.
				boolean zoomedOut = panZoomView.zoomScale() == panZoomView.minZoomScale();
				// Left edge of the viewport in scaled content pixels; maxOffset allows 5 px of
				// slack. With content width 1000, scale 2 and view width 800, maxOffset = 2000 -
				// 800 - 5 = 1195.
				float offset = panZoomView.scrollPointContentX() * panZoomView.zoomScale();
				float maxOffset = panZoomView.contentWidth() * panZoomView.zoomScale() - panZoomView.getWidth() - 5;
				int selectedIndex = spinner.getSelectedIndex();
				// The spinner may only scroll when the zoomed content is panned to an edge
				GameResultZoomActivity.this.canScroll = (offset <= 0 && selectedIndex > 0) || (offset >= maxOffset && selectedIndex < 0);

				// Each guard toggles only when the overlay's state differs from the target, so
				// repeated callbacks at one zoom level change nothing.
				if (zoomedOut) {
					if (!GameResultZoomActivity.this.overlayVisible)
						showHideOverlay();
				} else if (GameResultZoomActivity.this.overlayVisible)
					showHideOverlay();
			}

			@Override
			public PointF getScreenSizeForMaxZoom(float contentWidth, float contentHeight) {
				// Caps both dimensions before the wrapper computes the max-zoom screen size.
				return super.getScreenSizeForMaxZoom(Math.min(contentWidth, (float) MAX_ZOOM_SIZE), Math.min(contentHeight, (float) MAX_ZOOM_SIZE));
			}

		});
		return panZoomView;
	}

	/**
	 * Assumes every spinner item is the PanZoomView built in getSpinnerItemView, whose delegate
	 * wraps a ZoomImageView; the casts fail for any other view.
	 */
	private static ZoomImageView imageViewFromSpinnerView(View spinnerView) {
		PanZoomView zoomView = (PanZoomView) spinnerView;
		return (ZoomImageView) zoomView.getDelegate().getView();
	}

	@Override
	public void onSpinnerItemDeselected(InfiniteSpinner spinner, int itemIndex, View itemView) {
		imageViewFromSpinnerView(itemView).showZoomed(false);
	}

	@Override
	public void onSpinnerItemSelected(InfiniteSpinner spinner, int itemIndex, View itemView) {
		// The header shows the activity title, which onCreate set from the stop when an id was
		// given.
		TristanTextView title = (TristanTextView) findViewById(R.id.header_title);
		title.setText(getTitle());

		imageViewFromSpinnerView(itemView).showZoomed(true);
	}

	public void onClose(View sender) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// No enter animation; the closing screen slides down.
		overridePendingTransition(0, R.anim.slide_down);
	}

	@Override
	public void onBackPressed() {
		// Back goes through finish so the slide-down transition applies there too.
		finish();
	}

	@Override
	public int getSpinnerItemCount(InfiniteSpinner spinner) {
		// A single item, so index 0 is the only selection the spinner can make.
		return 1;
	}

}
