package com.brisalio.soltatix.views;

import android.content.Context;
import android.view.View;

import com.google.common.collect.Maps;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.Favorites;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Platform;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanButton;
import com.brisalio.widget.TristanScrollView;

import java.util.Map;

/**
 * A view that shows the user's favorite items.
 */
public class FavoritesSubView extends TristanScrollView implements Favorites.FavoritesListener {
	/**
	 * Determines whether the user is editing the view, i.e. deleting old favorites.
	 */
	private boolean editing;

	/***
	 * Maps models to their grid views.
	 */
	private final Map<VersionedModel, StopGridView> gridViews = Maps.newHashMap();

	/***
	 * The button to enter editing mode.
	 */
	private final TristanButton editButton;

	/**
	 * The button to exit editing mode.
	 */
	private final TristanButton doneButton;

	/***
	 * The button to clear all of the favorites on this device
	 */
	private final TristanButton clearButton;

	/***
	 * The irregular grid view in which stops are placed.
	 */
	private final IrregularGridView grid;



	/**
	 * Creates a favorites sub view.
	 * @param context	The current context.
	 */
	public FavoritesSubView(Context context) {
		super(context);

		View v = inflate(context, R.layout.favorites_view, this);
		// The inflated layout is attached to this scroll view, so it is raised above any child the
		// superclass created.
		bringChildToFront(v);

		editButton = (TristanButton) findViewById(R.id.edit_button);
		doneButton = (TristanButton) findViewById(R.id.done_button);
		clearButton = (TristanButton) findViewById(R.id.clear_button);

		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditing(true);
			}
		});

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditing(false);
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClear(v);
			}
		});

		grid = (IrregularGridView) findViewById(R.id.grid);

		// Tablets show three columns; other devices keep the grid's own default count.
		if (Platform.isTabletDevice(context))
			grid.setGridCount(3);
		
		addScrollHostListener(grid);
		initView();
	}

	private void initView() {
		// Clears the grid before refilling, but gridViews is only added to, so entries for removed
		// stops stay in the map across rebuilds.
		grid.removeAllGridViews();
		for (Stop stop : Favorites.listFavorites(Stop.class)) {
			// Stops without a language are skipped, so they count neither toward the grid nor
			// toward the empty state.
			if (stop.hasLanguage()) {
				// add stops to the grid
				StopGridView view = new StopGridView(getContext(), stop, TourData.tourByStop(stop), "favourites");
				view.setVisitedStateHidden(true);
				gridViews.put(stop, view);
				grid.addGridView(view);
			}
		}

		View empty = findViewById(R.id.empty);
		// Exactly one of the empty and not-empty panels is visible, decided by how many stops were
		// added.
		empty.setVisibility(grid.getGridViewCount() == 0 ? VISIBLE : GONE);

		findViewById(R.id.not_empty).setVisibility(grid.getGridViewCount() > 0 ? VISIBLE : GONE);

		// Reapplies the current mode so newly created grid views get delete listeners when editing
		// is on.
		setEditing(editing);
	}

	private void setEditing(boolean value) {
		editing = value;

		editButton.setVisibility(editing ? GONE : VISIBLE);
		clearButton.setVisibility(editing ? GONE : VISIBLE);
		doneButton.setVisibility(editing ? VISIBLE : GONE);

		// set the delete button listeners
		for (final VersionedModel model : gridViews.keySet()) {
			// Outside editing mode the listener is set to null, so delete buttons do nothing.
			gridViews.get(model).setDeleteButtonClickListener(value ? new OnClickListener() {
				@Override
				public void onClick(View buttonView) {
					// Toggling an existing favorite removes it; the resulting change notification
					// rebuilds the whole view.
					Favorites.toggleFavorite(model);
				}
			} : null);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listener registration is tied to window attachment so a detached view receives no
		// favorite changes.
		Favorites.registerListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window always drops editing mode, so the view reopens in normal mode.
		setEditing(false);
		Favorites.unregisterListener(this);
	}

	@Override
	public void onFavoriteChanged(VersionedModel model, boolean added) {
		// Rebuild the entire view on any change.
		initView();
	}

	public void onClear(View v) {
		Favorites.clearFavorites();
	}

}
