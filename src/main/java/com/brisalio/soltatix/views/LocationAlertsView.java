/*
 * Keeps an ordered list of location alert popups and mirrors it in the views_container layout as
 * at most five children. The first two alerts appear as full popup views, with the head made
 * front, and each further alert adds a thin themed edge image, up to three edges. Alerts past the
 * fifth stay only in the list. Alerts join through addAlert and leave through onStopFinished, or
 * through recalculateAutotriggerPopups when they are out of range and not active; both rebuild the
 * children from the list. Lifecycle and audio calls go only to the head alert.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.List;

public class LocationAlertsView extends FrameLayout {
    /**
     * Index 0 is the front popup, and indexes 0 and 1 map to the first two container children.
     * removeOutOfRangePopups may replace this list with a new instance.
     */
    List<LocationPopupView> alertsList = new ArrayList<LocationPopupView>();

    public LocationAlertsView(Context context) {
        super(context);
        initLayout();
    }

    public LocationAlertsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public void onStopFinished(LocationPopupView locationPopupViewRemoved) {
        alertsList.remove(locationPopupViewRemoved);
        // Always rebuilds, even when no out-of-range popup was dropped, so the children again
        // match the shortened list.
        rebuildActiveStops(true);
    }

    public boolean isAlertsListEmpty() {
        return alertsList.isEmpty();
    }

    public void onPause() {
        // Forwarded only to the head alert, the one made front; an empty list is a no-op.
        if (!alertsList.isEmpty()) {
            alertsList.get(0).onPause();
        }
    }

    public void onResume() {
        if (!alertsList.isEmpty()) {
            alertsList.get(0).onResume();
        }
    }

    public void pauseAudio()
    {
        if (!alertsList.isEmpty()) {
            alertsList.get(0).pause();
        }
    }

    private void initLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        this.setLayoutParams(params);

        inflate(getContext(), R.layout.location_alerts_view, this);
    }

    public void addAlert(LocationPopupView locationPopupView) {
        alertsList.add(locationPopupView);
        addOneNewAlertView();
    }

    public boolean isAlertAlreadyDisplayed(VersionedModel stop) {
        for (LocationPopupView location : alertsList) {
            // Compares references, so a different object for the same stop counts as not
            // displayed.
            if (stop == location.getStop())
                return true;
        }

        return false;
    }

    /**
     * handles different cases of layout inflations:
     *
     * 0-1 children: add the popup view at that position (the first one is made front)
     * 2-4 children: add an edge
     * 5 children: do nothing
     */
    private void addOneNewAlertView() {
        if (alertsList.isEmpty())
            return;

        ViewGroup layoutToAdd = (ViewGroup) this.findViewById(R.id.views_container);

        // only the first two alerts are shown as popup views
        if (layoutToAdd.getChildCount() < 2) {
            // The child count picks the list index: 0 children adds alertsList.get(0), 1 child
            // adds alertsList.get(1). Example: a sixth alert finds 5 children and adds nothing.
            int viewPos = layoutToAdd.getChildCount(); // 0/1
            LocationPopupView locationPopupView = alertsList.get(viewPos);
            layoutToAdd.addView(locationPopupView);

            // mark first as front
            if (viewPos == 0) {
                locationPopupView.makeFront();
            }
        } else if (layoutToAdd.getChildCount() < 5) {
            // the remaining alerts are shown as edges, up to 5 children in total
            addEdges(1);
        }
    }

    private void addEdges(int edgesToAdd) {
        ViewGroup layoutToAdd = (ViewGroup) this.findViewById(R.id.views_container);

        Resources res = getResources();
        for (int i=0; i<edgesToAdd; i++) {
            ImageView edge = new ThemedImageView(getContext(), "tour_nav", "autotrigger_edge", false);
            LinearLayout.LayoutParams edgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The margin grows with the child count, so each later edge is inset more at top and
            // bottom, and the -2dp left margin tucks it under the previous child.
            int margin = layoutToAdd.getChildCount() * res.getDimensionPixelSize(R.dimen.location_popup_view_edge_TD_margin);
            edgeParams.setMargins(-dpToPx(2), margin, 0, margin);
            edge.setLayoutParams(edgeParams);
            edge.setScaleType(ImageView.ScaleType.FIT_XY);
            layoutToAdd.addView(edge);
        }
    }

    public List<LocationPopupView> getLocationPopupViewsList()
    {
        // Returns the field itself, so callers see later adds and removes until
        // removeOutOfRangePopups swaps in a new list.
        return alertsList;
    }

    private int dpToPx(int dp)
    {
       return Platform.pxFromDp(dp, getContext());
    }

    private void rebuildActiveStops(boolean forced)
    {
        if (!removeOutOfRangePopups() && !forced)
            return;

        ViewGroup layoutToAdd = (ViewGroup) this.findViewById(R.id.views_container);

        // Rebuilds from scratch: the first call makes the head front, the second adds
        // alertsList.get(1) when it exists, and edges fill up to five children. Example: 7 alerts
        // give min(7,5)-2 = 3 edges, while 1 alert gives -1, so the edge loop does not run.
        layoutToAdd.removeAllViews();
        addOneNewAlertView();
        if (alertsList.size() > 1) {
            addOneNewAlertView();
        }
        addEdges(Math.min(alertsList.size(), 5) - 2);

        if (alertsList.size() == 0)
            this.findViewById(R.id.views_background).setVisibility(View.GONE);
        else
            this.findViewById(R.id.views_background).setVisibility(View.VISIBLE);
    }

    private void rebuildStackedStops()
    {
        if (!removeOutOfRangePopups())
            return;

        // the UI should remain the same for active stops.
        // we must remove out of range stop if existing
        ViewGroup layoutToAdd = (ViewGroup) this.findViewById(R.id.views_container);

        // remove all popups but active one
        layoutToAdd.removeViews(1, layoutToAdd.getChildCount() - 1);
        // Child 0 is still the head, because this path runs only when the head is active and
        // removeOutOfRangePopups keeps active popups. With one child left, addOneNewAlertView adds
        // alertsList.get(1).
        if (alertsList.size() > 1) {
            addOneNewAlertView();
        }
        addEdges(Math.min(alertsList.size(), 5) - 2);
    }

    public void recalculateAutotriggerPopups() {
        if(alertsList== null || alertsList.isEmpty())
            return;

        // for the first displayed popup
        LocationPopupView locationPopupView = alertsList.get(0);
        if (locationPopupView == null)
            return;

        // An inactive head may itself have been dropped as out of range, so the whole set is
        // rebuilt. An active head keeps its view and only the rest is redone.
        if (!locationPopupView.isActive()) {
            // rebuild the active stops in case this becomes the new active stop.
            rebuildActiveStops(false);
        } else {
            // remove the stacked views in this case to reduce UI
            rebuildStackedStops();
        }
    }

    private boolean removeOutOfRangePopups()
    {
        // Removes from a copy while looping over the original, so the loop never modifies the list
        // it iterates; active popups are never dropped.
        List<LocationPopupView> tempList = new ArrayList<LocationPopupView>(alertsList);
        boolean bChanged = false;
        for(LocationPopupView popupView:alertsList)
        {
            if(popupView.isOutOfRange() && !popupView.isActive())
            {
                tempList.remove(popupView);
                bChanged = true;
            }
        }

        if(bChanged)
            alertsList = new ArrayList<LocationPopupView>(tempList);

        return bChanged;
    }
}
