/*
 * Builds the home screen: a background image and a header image behind a scroll view, whose
 * container holds one card per home item or advertisement. loadItems merges ads into the home item
 * list at their configured indices, then adds a card for each entry with a gap chosen from that
 * entry and the one before it. On each scroll, onScroll blurs the background by how far the header
 * has scrolled away. It also posts a pass that asks every HomeItemView to check its own
 * visibility. onLayout sizes the header from the measured height of the container's child at index
 * 1.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMHomeModel;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.widget.AutourFileImageView;
import com.brisalio.widget.BlurredImageView;
import com.brisalio.widget.ScrollHost;
import com.brisalio.widget.ScrollHostListener;
import com.brisalio.widget.TristanScrollView;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class HomeScrollView extends FrameLayout implements ScrollHostListener
{
	private AutourFileImageView backgroundImageView;
	private BlurredImageView blurredImageView;
	private AutourFileImageView headerImageView;
	private LinearLayout itemsContainer;
	private TristanScrollView scrollView;
	private FrameLayout headerImageContainer;
	/**
	 * Last blur target requested. onScroll compares it with 0 to avoid re-animating at the top.
	 */
	private float blurAmount = 0f;

	public HomeScrollView(Context context)
	{
		this(context, null);
	}

	public HomeScrollView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		FrameLayout.inflate(context, R.layout.home_scroller_view, this);

		itemsContainer = this.findViewById(R.id.itemsContainer);
		backgroundImageView = this.findViewById(R.id.backgroundImageView);
		headerImageView = this.findViewById(R.id.headerImageView);
		headerImageContainer = this.findViewById(R.id.headerImageContainer);
		blurredImageView = this.findViewById(R.id.blurredImageView);

		scrollView = this.findViewById(R.id.scrollView);
		scrollView.addScrollHostListener(this);

		// When the scrapbook is enabled, a camera is present and camera permission is granted, the
		// larger enhanced-camera bottom padding is used. Otherwise the standard container padding
		// applies.
		if(AMConfig.isScrapbookEnabled() && HomeActivity.isCameraAvailable(context) && PermissionUtil.checkSelfPermissions(context, PermissionUtil.PermissionType.Camera))
		{
			itemsContainer.setPaddingRelative(itemsContainer.getPaddingStart(),itemsContainer.getPaddingTop(),
																				itemsContainer.getPaddingEnd(),getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
		}
		else
		{
			itemsContainer.setPaddingRelative(itemsContainer.getPaddingStart(),itemsContainer.getPaddingTop(),
																				itemsContainer.getPaddingEnd(),getResources().getDimensionPixelSize(R.dimen.home_container_padding));
		}
	}

	@Override
	public void onScroll(ScrollHost sender)
	{
		// Blur is applied only once a background image is loaded. The ratio branch runs only while
		// scrollY is below a positive header height, so the divisor is never 0. Example: a 600 px
		// header with scrollY 150 gives blur 0.25.
		if(this.backgroundImageView.getDrawable() != null)
		{
			if(this.scrollView.getScrollY() == 0 && blurAmount != 0f)
			{
				this.animateBlur(0f);
			}
			else if(this.scrollView.getScrollY() >= this.headerImageContainer.getHeight())
			{
				this.animateBlur(1f);
			}
			else
			{
				float scrollAmount = ((float)this.scrollView.getScrollY() / (float)this.headerImageContainer.getHeight());
				this.animateBlur(scrollAmount);
			}
		}

		// Visibility checks are posted to the UI thread on every scroll event.
		//HomeItemView checks its own visibility
		Runnable scrollCheck = new Runnable()
		{
			@Override
			public void run()
			{
				Rect scrollBounds = new Rect();
				scrollView.getDrawingRect(scrollBounds);

				for(int i = 1; i < itemsContainer.getChildCount(); i++)
				{
					if(itemsContainer.getChildAt(i) instanceof HomeItemView)
					{
						HomeItemView homeItemView = (HomeItemView)itemsContainer.getChildAt(i);
						homeItemView.checkIfVisible(scrollBounds);
					}
				}
			}
		};

		// Posting defers the checks until the current scroll handling ends. Children from index 1
		// are checked, and non-HomeItemView children such as ads are skipped.
		post(scrollCheck);
	}

	private void animateBlur(float targetBlur)
	{
		// Returns early when the blur view already holds the target, so repeated scroll events at
		// full or zero blur start no animation.
		if(blurredImageView.getBlurAmount() == targetBlur)
		{
			return;
		}
		this.blurAmount = targetBlur;
		blurredImageView.animateBlur(blurAmount, 0L);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Before laying out, the header is stretched so that it and the child at index 1 together
		// fill this view's measured height. Example: a 1800 px view and a 400 px child give a 1400
		// px header.
		if(itemsContainer.getChildCount() > 1)
		{
			setHeaderContainerHeight(itemsContainer.getChildAt(1).getMeasuredHeight());
		}

		super.onLayout(changed, l, t, r, b);
	}

	private void setHeaderContainerHeight(int itemHeight)
	{
		// Skipped while either height is still 0, that is, before measurement.
		if(itemHeight != 0 && this.getMeasuredHeight() != 0)
		{
			headerImageContainer.getLayoutParams().height = this.getMeasuredHeight() - itemHeight;
			headerImageContainer.requestLayout();
		}
	}

	/**
	 * Ads never count as small. null (no previous card) and links without their own image do
	 * count. Tours and stops do not. Any other non-ad object must be an AMHomeItem, or the cast
	 * fails.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isSmallPadding(Object item)
	{
		if(item instanceof AMAdModel)
		{
			return false;
		}

		AMHomeModel.AMHomeItem nonAdItem = (AMHomeModel.AMHomeItem)item;

		if(nonAdItem == null || ((nonAdItem.getType().equals(AMHomeModel.Type.InternalLink) || nonAdItem.getType().equals(AMHomeModel.Type.ExternalLink)) && nonAdItem.byLanguage().getImageId() == null))
		{
			return true;
		}

		return false;
	}

	public void loadItems()
	{
		AMHomeModel home = AMHomeModel.get();

		this.backgroundImageView.setFile(Datastore.get_file(home.byLanguage().getBackgroundImageId()));
		this.headerImageView.setFile(Datastore.get_file(home.byLanguage().getHeadImageId()));

		// A new list is built so inserting ads leaves the model's list unchanged.
		List<Object> finalItems = new ArrayList<>(home.allItems());

		// Each ad is inserted at its configured index into the combined list. The list shifts as
		// ads are added, so later indices count the ads already inserted. An index larger than the
		// list size places the ad at the end.
		List<AMAdModel> homeAds = AMAdModel.findAds(AMAdModel.Place.HOME, 0L);
		for(AMAdModel ad : homeAds)
		{
			AMAdModel.HomeItem homeItem = (AMAdModel.HomeItem)ad.getItem(AMAdModel.Place.HOME);
			// Example: items A, B, C with ads at index 1 and then 10 give A, ad1, B, C, ad2.
			finalItems.add(Math.min(homeItem.index, finalItems.size()), ad);
		}

		Object lastItem = null;
		View newView;
		for(Object currentitem : finalItems)
		{
			if(currentitem instanceof AMAdModel)
			{
				AMAdModel adItem = (AMAdModel)currentitem;
				newView = new AdView(this.getContext(), adItem, AMAdModel.Place.HOME, "tour_list", null);
			}
			else
			{
				AMHomeModel.AMHomeItem homeItem = (AMHomeModel.AMHomeItem)currentitem;
				HomeItemView homeItemView = new HomeItemView(this.getContext());
				homeItemView.setItem(homeItem);
				newView = homeItemView;
			}

			int padding;

			// The tighter margin applies only when both this entry and the one above are small,
			// for example two image-less links in a row. The first entry compares against null,
			// which counts as small.
			if(!this.isSmallPadding(lastItem) || !this.isSmallPadding(currentitem))
			{
				padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.home_item_tour_margin);
			}
			else
			{
				padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.home_item_margin);
			}

			newView.setPaddingRelative(0, padding, 0, 0);

			itemsContainer.addView(newView);
			newView.requestLayout();
			lastItem = currentitem;
		}
	}
}
