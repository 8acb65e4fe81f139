/*
 * A scrolling list of tour stops laid out in an IrregularGridView, with an optional search bar and
 * quiz results above the grid. Subclasses supply the column count, ad placement, theme screen,
 * quiz ids and the view for each item. populateGrid merges stops with whatever getAds returns,
 * using StopAdIterator. It reuses grid views in order while their tags match item ids, and
 * rebuilds from the first mismatch. onLayout pads the content so that, with an empty query, the
 * search bar can be scrolled just out of view, which the constructor does once after layout.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class StopBaseView extends TristanScrollView implements TourActivity.SortListener, TourData.VisitedListener {
	private final Context context;
	private final ScrollContents scrollContents;
	private final SearchBar searchBar;
	protected final IrregularGridView grid;
	/**
	 * Ad entries for this tour at their list positions, sorted with Order.ByStop.
	 */
	protected final List<TourActivity.StopDetails> ads;
	/**
	 * Created only when the subclass returns at least one quiz id.
	 */
	private QuizResultView resultView;

	public StopBaseView(Context context, List<TourActivity.StopDetails> stops, long tourId) {
		super(context);
		this.context = context;
		setClipToPadding(false);
		setFadingEdgeLength(0);
		setFocusableInTouchMode(true);
		scrollContents = new ScrollContents(context);
		scrollContents.setOrientation(LinearLayout.VERTICAL);
		addView(scrollContents);
		if(AMConfig.isSearchEnabled()) {
			searchBar = new SearchBar(context);
			searchBar.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			scrollContents.addView(searchBar);
		} else {
			searchBar = null;
		}

		// The abstract getters run from this constructor, before subclass fields are set, so
		// overrides must not depend on those fields.
		List<Long> quizIds = getQuestionIds();
		if(quizIds != null && quizIds.size() > 0) {
			resultView = new QuizResultView(getContext(), quizIds, getThemeScreen());
			scrollContents.addView(resultView);
		}

		// ad loading
		ads = new ArrayList<>();
		List<AMAdModel> modelList = AMAdModel.findAds(getAdPlacement(), tourId);
		// Each ad model's placement item is cast to TourListItem. Every position naming this tour
		// adds one entry, so an ad listing the tour twice appears twice, and positions for other
		// tours are skipped.
		for(AMAdModel adModel : modelList) {
			AMAdModel.TourListItem tourItem = (AMAdModel.TourListItem)adModel.getItem(getAdPlacement());
			for(AMAdModel.ListPosition position : tourItem.positions) {
				if(position.tour_id == tourId) {
					ads.add(new TourActivity.StopDetails(position.index, adModel));
				}
			}
		}
		Collections.sort(ads, TourActivity.Order.ByStop);

		grid = new IrregularGridView(context);
		int gridPadding = (int) context.getResources().getDimension(R.dimen.tour_salon_half_padding);
		grid.setPaddingRelative(gridPadding, gridPadding, gridPadding, gridPadding);

		grid.setGridCount(getGridCount());
		scrollContents.addView(grid);
		grid.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addScrollHostListener(grid);

		grid.removeAllGridViews();

		// With null stops, the grid stays empty until sortList supplies a list.
		if(stops != null)
			populateGrid(stops, null);
		if(searchBar != null) {
			// A MeasureSpec of 0 is UNSPECIFIED, giving the bar's natural height before layout so
			// the posted scroll can use it.
			searchBar.measure(0, 0);
			final int searchbarHeight = searchBar.getMeasuredHeight();

			// scroll past the search bar once the view has been laid out
			post(new Runnable() {
				@Override
				public void run() {
					scrollTo(0, searchbarHeight);
				}
			});
		}
	}
	
	public void setGridPaddingRelative(int start, int top, int end, int bottom) {
		grid.setPaddingRelative(start, top, end, bottom);
	}

	/**
	 * Here the view is ignored and only the quiz results are reloaded.
	 */
	public void updateGridView(View v) {
		if(resultView != null) {
			resultView.loadContent();
		}
	}

	public abstract AMConfig.TourDefaultViews getDefaultView();
	public abstract AMAdModel.Place getAdPlacement();
	public abstract int getGridCount();
	public abstract String getThemeScreen();
	public abstract List<Long> getQuestionIds();
	public abstract View getGridView(TourActivity.StopDetails object);

	public SearchBar getSearchBar() {
		return searchBar;
	}
	
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With an empty query, the content is made at least one view height plus the bar height
		// tall. For example, an 800px view with no padding, a 120px bar and 500px of content
		// becomes 920px, so scrolling to 120 hides the bar and still fills the view. A GONE bar
		// adds 0.
		if(searchBar != null && searchBar.getText().length() == 0) {
			int collapsedHeight;
			if(searchBar.getVisibility() != GONE) {
				collapsedHeight = searchBar.getMeasuredHeight();
			}
			else {
				collapsedHeight = 0;
			}
			int viewHeight = b - t - getPaddingTop() - getPaddingBottom();
			int desiredContentHeight = viewHeight + collapsedHeight;
			if(scrollContents.getMeasuredHeight() < desiredContentHeight) {
				scrollContents.overrideMeasuredHeight(desiredContentHeight);
			}
		}
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	public void sortList(List<TourActivity.StopDetails> stops, List<AMAdModel> salonCategories, TourActivity.Order order) {
		// The order argument is ignored; stops are used in the order given.
		populateGrid(stops, salonCategories);
	}

	public boolean isShowAll() { return false; }

	public boolean isNearMe() {
		return false;
	}

	public boolean isSearchable() {
		return true;
	}

	@Override
	public List<TourActivity.StopDetails> getAds() {
		// Returns a new empty list, so by default no ads are merged into the grid.
		return new ArrayList<TourActivity.StopDetails>();
	}

	@Override
	public AMConfig.TourDefaultViews getTab() {
		return this.getDefaultView();
	}

	@Override
	public void onStopVisited(long stopId) {
		// Grid views are tagged with the item id in populateGrid; only the first match is updated.
		for (View gridView : grid.getGridViews()) {
			if (Long.valueOf(stopId).equals(gridView.getTag(R.id.stop_base_view))) {
				updateGridView(gridView);
				break;
			}
		}
	}

	/**
	 * Example: the grid holds [A, B, C] and the items are [A, C]. A matches and is reused. B does
	 * not match C, so B and every later view are removed and a fresh C is made.
	 */
	private void populateGrid(List<TourActivity.StopDetails> stops, List<AMAdModel> salonCategories) {
		List<TourActivity.StopDetails> ads = filterAds(getAds(), salonCategories);
		Iterator<TourActivity.StopDetails> stopIter = new StopAdIterator(stops, ads);
		Iterator<View> gridIter = grid.getGridViews().iterator();
		while(stopIter.hasNext()) {
			TourActivity.StopDetails item = stopIter.next();
			// Ads are keyed by their model uid and stops by stop id, matching the tag stored on
			// each view.
			Long itemId = item.ad != null ? item.ad.uid : item.stopId;
			View view = gridIter.hasNext() ? gridIter.next() : null;
			if(view != null && itemId.equals(view.getTag(R.id.stop_base_view))) {
				updateGridView(view);
			}
			else {
				while(view != null) {
					grid.removeGridView(view);
					view = gridIter.hasNext() ? gridIter.next() : null;
				}
				view = getGridView(item);
				view.setTag(R.id.stop_base_view, itemId);
				grid.addGridView(view);
			}
		}
		while(gridIter.hasNext()) {
			grid.removeGridView(gridIter.next());
		}
	}
	
	@Override
	public List<TourActivity.StopDetails> filterAds(List<TourActivity.StopDetails> ads, List<AMAdModel> salonCategories) {
		// Works on a copy, so the caller's list is untouched. Null categories keep every ad;
		// otherwise only ads whose model is in the list stay.
		List<TourActivity.StopDetails> filteredAds = new ArrayList<>(ads);
		if(salonCategories != null) {
			Iterator<TourActivity.StopDetails> iter = filteredAds.iterator();
			while(iter.hasNext()) {
				TourActivity.StopDetails item = iter.next();
				if(!salonCategories.contains(item.ad)) {
					iter.remove();
				}
			}
		}
		return filteredAds;
	}
	
	/**
	 * Merges stops and ads into one sequence. The head ad comes out once its ordinal is at most
	 * the number of stops already returned, or once stops run out. For example, stops S1, S2, S3
	 * and an ad with ordinal 1 give S1, ad, S2, S3. Only the head ad is checked, so ads must be
	 * sorted by ordinal.
	 */
	private static class StopAdIterator implements Iterator<TourActivity.StopDetails> {
		private Iterator<TourActivity.StopDetails> stopIterator;
		private Iterator<TourActivity.StopDetails> adIterator;
		private TourActivity.StopDetails currentAd;
		private int currentIndex;
		public StopAdIterator(List<TourActivity.StopDetails> stops, List<TourActivity.StopDetails> ads) {
			stopIterator = stops.iterator();
			adIterator = ads.iterator();
			currentIndex = 0;
			nextAd();
		}
		private void nextAd() {
			currentAd = adIterator.hasNext() ? adIterator.next() : null;
		}
		@Override
		public boolean hasNext() {
			return currentAd != null || stopIterator.hasNext();
		}
		@Override
		public TourActivity.StopDetails next() {
			if(currentAd != null && (currentAd.ordinal <= currentIndex || !stopIterator.hasNext())) {
				TourActivity.StopDetails prevAd = currentAd;
				nextAd();
				return prevAd;
			}
			currentIndex++;
			return stopIterator.next();
		}

		/**
		 * Does nothing; elements cannot be removed through this iterator.
		 */
		@Override
		public void remove() {}
	}
	
	private class ScrollContents extends LinearLayout {
        public ScrollContents(Context context) {
			super(context);
		}
        
        /**
         * Exposes the protected setMeasuredDimension so onLayout can enlarge the height after
         * measuring.
         */
        public void overrideMeasuredHeight(int height) {
        	setMeasuredDimension(getMeasuredWidth(), height);
        }
	}
}
