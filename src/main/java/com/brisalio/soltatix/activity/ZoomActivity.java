/*
 * Shows one stop section's images as a swipeable, zoomable gallery, chosen by stop id, section
 * index and starting image index from the launching intent. An InfiniteSpinner asks this activity
 * for the page count and for each page, which is a ZoomImageView wrapped in a PanZoomView.
 * Selection callbacks update the "x of y" header, the arrows and the caption footer. Pan/zoom
 * callbacks recompute canScroll, which the spinner config reads to allow or block page swipes, and
 * hide the overlay while zoomed in. onStart and onStop bracket a timed analytics event.
 */
package com.brisalio.soltatix.activity;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.ZoomImageView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Animations;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanTextView;

public class ZoomActivity extends AudioActivityBase implements InfiniteSpinner.Delegate, TristanTextView.EllipsizeListener
{
	static final boolean debugColors = false;
	/**
	 * Passed to every page's ZoomImageView through setZoomFactor.
	 */
	private final float SCALE_FACTOR = 2f;
	/**
	 * Caps the width and height handed to getScreenSizeForMaxZoom, so a 5000 by 3000 window is
	 * treated as 4096 by 3000.
	 */
	private final int MAX_ZOOM_SIZE = 4096;

	public static final String EXTRA_STOPID = "StopId";
	public static final String EXTRA_SECTIONINDEX = "SectionIndex";
	public static final String EXTRA_IMAGEINDEX = "ImageIndex";
	// Not read by this activity
	public static final String EXTRA_CURRENTIMAGEINDEX = "CurrentImageIndex";

	private long stopId;
	private int sectionIndex;
	private int imageIndex;
	private Stop.StopSectionByLanguage section;
	private Stop.StopByLanguage i18n;
	private InfiniteSpinner spinner;
	/**
	 * Read by the spinner config's shouldScroll and recomputed on every pan/zoom callback.
	 */
	private boolean canScroll = true;
	private boolean footer_collapse = true; // should the footer expand when the arrow is tapped
	/**
	 * Flipped by showHideOverlay and starts true, matching the overlay being shown at launch.
	 */
	private boolean overlayVisible = true;

	private int debugColor()
	{
		// Builds an ARGB int with alpha 0x7f (about half opaque) and each colour channel a random
		// value from 127 to 254.
		return 0x7f << 24 | (int)(Math.random() * 128 + 127) << 16 | (int)(Math.random() * 128 + 127) << 8 | (int)(Math.random() * 128 + 127);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// Slides this screen up over a still previous screen; finish uses slide_down for the
		// reverse.
		overridePendingTransition( R.anim.slide_up, R.anim.stay_still );

		setContentView(R.layout.layout_zoom);

        TristanTextView imageText = (TristanTextView) findViewById(R.id.image_text);
        // Fires ellipsizeStateChanged, which shows the "more" control only when the short caption
        // is truncated.
        imageText.addEllipsizeListener(this);

		// Missing extras fall back to 0, so stop id 0, first section and first image.
		stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
		sectionIndex = getIntent().getIntExtra( EXTRA_SECTIONINDEX, 0 );
		imageIndex = getIntent().getIntExtra( EXTRA_IMAGEINDEX, 0 );

		// i18n must be set here because onStart reads its title for the analytics event.
		i18n = Datastore.getStopById(stopId).byLanguage();
		setTitle(i18n.title);

		section = i18n.sections.get(sectionIndex);

        View nextPreviousArrows = findViewById(R.id.next_previous);
        // With zero or one image the arrows are hidden; INVISIBLE keeps their layout space.
        if (section.images.size() <= 1)
        {
            nextPreviousArrows.setVisibility(View.INVISIBLE);
        }
        else
        {
            nextPreviousArrows.setVisibility(View.VISIBLE);
        }

		spinner = (InfiniteSpinner)findViewById(R.id.spinner);
        // Paging swipes follow canScroll, and items do not repeat, so the gallery does not wrap
        // from last to first.
        spinner.setConfig(new InfiniteSpinner.Config()
        {
            @Override
            public boolean shouldScroll(InfiniteSpinner spinner)
            {
                return canScroll;
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner)
            {
                return false;
            }
        });
		spinner.setDelegate(this);
        ViewCompat.setImportantForAccessibility(spinner, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

		ViewGroup footerMore = (ViewGroup)findViewById(R.id.footer_more);
		footerMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				expandCollapseFooter();
			}
		});

        // Done after the delegate is set so the selection callback fills the header, arrows and
        // caption for the starting image.
        spinner.selectIndex(imageIndex);
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        // Log Flurry Event for Zoom Viewed
        ImmutableMap.Builder<String,String> builder = new ImmutableMap.Builder<String, String>();
        builder.put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_IMAGE_INDEX, String.valueOf(imageIndex));
        builder.put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_SECTION_INDEX, String.valueOf(sectionIndex));
        builder.put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_ID, String.valueOf(stopId));
        // Falls back to an empty name when i18n is null.
        builder.put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_NAME, i18n == null ? "" : i18n.title);
        builder.put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_LANGUAGE, Datastore.get_language());
        ImmutableMap<String,String> flurryParams = builder.build();

        Log.v("FlurryAgent", flurryParams.toString());
        // Paired with endTimedEvent in onStop for the same event name.
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_ZOOM_VIEWED, flurryParams, true);
    }

    @Override
    protected void onStop()
    {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_ZOOM_VIEWED);

        super.onStop();
    }

	/**
	 * Expanding swaps the text before sliding out; collapsing waits for the retract animation to
	 * finish, then restores the short text in the callback.
	 */
	private void expandCollapseFooter()
	{
		SlideoutLayout slideout = (SlideoutLayout)findViewById(R.id.slideout);
		if ( footer_collapse )
		{
			expandCollapseText(true);
			slideout.triggerExpand();
		}
		else
		{
			slideout.triggerRetract(new Runnable(){
				@Override
				public void run()
				{
					expandCollapseText(false);
				}
			});
		}
	}

	@Override
	protected boolean shouldContinuePlayingOnStop()
	{
		// Audio keeps playing on stop only when goingBack, a flag held by the base class, is set.
		return goingBack;
	}

	/**
	 * Expanding gives the text container all remaining height (MATCH_PARENT with weight 1), hides
	 * the filler and shows the full text instead of the short one; collapsing reverses each step.
	 */
	private void expandCollapseText(boolean expand)
	{
		View footerTextContainer = findViewById(R.id.footer_text_container);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)footerTextContainer.getLayoutParams();
		params.height = expand ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
		params.weight = expand ? 1.0f : 0.0f;
		footerTextContainer.setLayoutParams(params);

		findViewById(R.id.filler).setVisibility(expand ? View.GONE : View.VISIBLE);
		findViewById(R.id.image_text_full).setVisibility(expand ? View.VISIBLE : View.GONE);
		findViewById(R.id.image_text).setVisibility(expand ? View.GONE : View.VISIBLE);

        ImageView chevron = (ImageView)findViewById(R.id.footer_more_chevron);
            chevron.setImageResource(expand ? R.drawable.selector_icon_chevron_down : R.drawable.selector_icon_chevron_up);

		TextView footerMoreText = (TristanTextView) findViewById(R.id.footer_more_text);
        String label = expand?S.LABEL_CLOSE():S.LABEL_MORE();
        footerMoreText.setText(label);
        footerMoreText.setContentDescription(label);

		// Stored inverted so the next tap on the footer does the opposite.
		footer_collapse = !expand;
	}

	/**
	 * Flips the flag first, then applies it; the overlay is always animated, while the slideout is
	 * animated only if the caption has text and is otherwise set GONE.
	 */
	private void showHideOverlay()
	{
		overlayVisible = !overlayVisible;
		TextView imageText = (TristanTextView)findViewById(R.id.image_text);
			showHideView(findViewById(R.id.overlay), overlayVisible, true);
			showHideView(findViewById(R.id.slideout), overlayVisible, imageText != null && !TextUtils.isEmpty(imageText.getText()));
	}

	/**
	 * show picks fade in or fade out (ending GONE); visible false skips animation and hides the
	 * view at once.
	 */
	private void showHideView(View view, boolean show, boolean visible)
	{
		if (view != null)
		{
			if (visible)
			{
				view.setVisibility(View.VISIBLE);
				if (show)
					Animations.fadeIn().start(view);
				else
					Animations.fadeOut( View.GONE ).start( view );
			}
			else
			{
				view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getSpinnerItemCount(InfiniteSpinner spinner)
	{
		return this.section.images.size();
	}

	@Override
	public View getSpinnerItemView(InfiniteSpinner spinner, int index)
	{
		// A new page view is built on each call; the spinner receives the PanZoomView wrapper, not
		// the image itself.
		final ZoomImageView imageView = new ZoomImageView(this);
		imageView.setZoomFactor(SCALE_FACTOR);
		imageView.setImageIDs(this.section.images.get(index).image_id, this.section.images.get(index).thumbnail_id);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		PanZoomView wrapper = new PanZoomView(ZoomActivity.this);
		// A confirmed single tap toggles the overlay; double taps are not consumed here.
		wrapper.setDoubleTapListener(new GestureDetector.OnDoubleTapListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event)
			{
				showHideOverlay();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event)
			{
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent event)
			{
				return false;
			}
		});
		LinearLayout.LayoutParams wrapperLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		wrapperLayout.gravity = Gravity.CENTER;
		wrapper.setLayoutParams(wrapperLayout);
		wrapper.setDelegate( new PanZoomDelegateWrapper(imageView)
		{
			@Override
			public void onPanZoom( PanZoomView panZoomView )
			{
				super.onPanZoom( panZoomView );

				// Panning is possible only when zoomed past the minimum scale.
				boolean canPan = panZoomView.zoomScale() != panZoomView.minZoomScale();
				float scrollX = panZoomView.scrollPointContentX() * panZoomView.zoomScale();
				// Example: content width 1000 at zoom 2 in a 1080 px view gives 2000 - 1080 - 5 =
				// 915, so the right edge counts as reached from 915 on.
				float maxScrollX = panZoomView.contentWidth() * panZoomView.zoomScale() - panZoomView.getWidth() - 5f;
				int maxIndex = section.images.size();
				int index = spinner.getSelectedIndex();
				// Paging is allowed only at the left edge when a previous image exists, or at the
				// right edge when a next image exists.
				canScroll = (scrollX <= 0 && index > 0 || scrollX >= maxScrollX && index < maxIndex-1);

				// Zooming in hides the overlay and returning to minimum zoom shows it again, each
				// only if its state differs.
				if (!canPan)
				{
					if (!overlayVisible)
					{
						showHideOverlay();
					}
				}
				else
				{
					if (overlayVisible)
					{
						showHideOverlay();
					}
				}
			}

			@Override
			public PointF getScreenSizeForMaxZoom( float wWidth, float wHeight )
			{
				return super.getScreenSizeForMaxZoom( Math.min( wWidth, MAX_ZOOM_SIZE ), Math.min( wHeight, MAX_ZOOM_SIZE ) );
			}
		});
		return wrapper;
	}

	/**
	 * Relies on every spinner view being the PanZoomView built in getSpinnerItemView, whose
	 * delegate wraps the ZoomImageView.
	 */
	static private ZoomImageView imageViewFromSpinnerView(View view)
	{
		return (ZoomImageView)((PanZoomView)view).getDelegate().getView();
	}

	@Override
	public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view)
	{
		ZoomImageView imageView = imageViewFromSpinnerView(view);
		// The leaving page gets showZoomed(false); the newly selected one gets showZoomed(true) in
		// onSpinnerItemSelected.
		imageView.showZoomed(false);
	}

	@Override
	public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view)
	{
		TextView indexText = (TristanTextView)findViewById(R.id.header_title);
		// The index is zero-based and shown one-based, so index 2 of 5 images reads as 3 of 5.
		String xOfY = StringUtils.strf(S.LABEL_X_OF_Y(), index + 1, this.section.images.size());
		indexText.setText(xOfY);

		ImageView prevArrow = (ImageView)findViewById(R.id.previous_arrow);
		// Arrows are disabled at the first and last image.
		prevArrow.setEnabled(index > 0);
		ImageView nextArrow = (ImageView)findViewById(R.id.next_arrow);
		nextArrow.setEnabled(index < this.section.images.size() - 1);

		CharSequence htmlSeq = StringUtils.stringWithParagraphDirectionalMarks(this.section.images.get(index).description);
        // An empty description hides the whole caption slideout.
        boolean hasText = htmlSeq.length() > 0;
		ViewGroup slideout = (ViewGroup)findViewById(R.id.slideout);
		slideout.setVisibility(hasText ? View.VISIBLE : View.GONE);
		((ThemedTextView)findViewById(R.id.image_text)).setHtml(htmlSeq.toString());
		((ThemedTextView)findViewById(R.id.image_text_full)).setHtml(htmlSeq.toString());

		// Each new selection starts with the footer collapsed.
		expandCollapseText(false);
		imageViewFromSpinnerView(view).showZoomed(true);
	}

	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void onClose(View v) {
		finish();
	}

	@Override
	public void finish( )
	{
		super.finish();

		// Set after super.finish so the exit plays slide_down, mirroring the entry animation.
		overridePendingTransition( 0, R.anim.slide_down );
	}

	@Override
	public void onBackPressed()
	{
		// Routes back through finish so the exit animation is applied.
		finish();
	}

	public void onPreviousClicked(View unused)
	{
		// Moves one page back from the current selection; the previous arrow is disabled at index
		// 0.
		this.spinner.selectIndex(this.spinner.getSelectedIndex() - 1);
	}

	public void onNextClicked(View unused)
	{
		this.spinner.selectIndex(this.spinner.getSelectedIndex() + 1);
	}

    @Override
    public void ellipsizeStateChanged(boolean isEllipsized)
    {
        // The "more" control appears only while the short caption is cut off.
        findViewById(R.id.footer_more).setVisibility(isEllipsized?View.VISIBLE:View.GONE);
    }
}
