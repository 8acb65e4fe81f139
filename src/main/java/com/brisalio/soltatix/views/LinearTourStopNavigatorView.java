/*
 * Bar for stepping to the previous or next stop of a linear tour. setTourAndStop must be called
 * first: it loads the tour's ordered stop ids, colours the controls, shows "X of Y" and hides the
 * arrow at either end. The next and previous buttons call incrementStopIndexBy, which opens the
 * neighbouring stop and finishes the current activity. Stepping past the last stop returns to the
 * tour screen. setNavigationBarHidden toggles visibility but applies the same linear-tour check
 * first.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.ViewUtils;

import java.util.List;

/**
 * Navigation controls for a linear tour. In fact, this is only active if the tour is linear,
 * otherwise it will hide itself and stay hidden.
 */
public class LinearTourStopNavigatorView extends FrameLayout {
    private Tour tour;
    private Stop stop;
    /**
     * Ordered stop ids of the tour; null until a linear tour with a stop has been set, so button
     * taps do nothing before that.
     */
    private List<Long> tourStopIds;

    public LinearTourStopNavigatorView(Context context) {
        this(context, null);
    }

    public LinearTourStopNavigatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearTourStopNavigatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.layout_stop_navigator, this);

        findViewById(R.id.next_button).setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementStopIndexBy(1);
            }
        });
        findViewById(R.id.previous_button).setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementStopIndexBy(-1);
            }
        });
    }

    /**
     * Resolves both ids through the Datastore and then defers to the object overload, which copes
     * with either lookup returning null.
     */
    public void setTourAndStop(long tourId, long stopId) {
        setTourAndStop(Datastore.getTour(tourId), Datastore.getStopById(stopId));
    }

    public void setTourAndStop(Tour tour, Stop stop) {
        this.tour = tour;
        this.stop = stop;
        if (tour == null || !TourData.isLinear(tour) || stop == null) {
            setVisibility(GONE);
            return;
        }

        tourStopIds = TourData.getTourStopID(tour);
        int tourColor = TourData.tourColorByTour(tour);
        ViewUtils.viewop(this, R.id.previous_icon).colorImage(tourColor);
        ViewUtils.viewop(this, R.id.next_icon).colorImage(tourColor);
        ViewUtils.viewop(this, R.id.previous_label).colorText(tourColor);
        ViewUtils.viewop(this, R.id.next_label).colorText(tourColor);

        // Position of the current stop in the tour order; indexOf gives -1 if the stop is not in
        // the list.
        int currentIndex = tourStopIds.indexOf(stop.uid);

        // The first stop hides previous, the last hides next, and any other position shows both.
        // Only the first branch applies to a single-stop tour.
        if (currentIndex == 0) {
            ViewUtils.viewop(this, R.id.previous_button).setVisibility(INVISIBLE);
        } else if (currentIndex == tourStopIds.size() - 1) {
            ViewUtils.viewop(this, R.id.next_button).setVisibility(INVISIBLE);
        } else {
            ViewUtils.viewop(this, R.id.next_button).setVisibility(VISIBLE);
            ViewUtils.viewop(this, R.id.previous_button).setVisibility(VISIBLE);
        }
        // The position is shown 1-based, so index 2 of 5 stops reads as 3 of 5.
        ViewUtils.viewop(this, R.id.next_previous_label).setTextOrHide(StringUtils.strf(S.LABEL_X_OF_Y(), currentIndex + 1, tourStopIds.size()));

        // Full-screen stops hide the bar even in a linear tour.
        if (stop.isFullScreen()) {
            setVisibility(View.GONE);
        }
    }

    public void incrementStopIndexBy(int indexDelta) {
        if (tourStopIds == null) {
            return;
        }

        int oldIndex = tourStopIds.indexOf(stop.uid);
        int count = tourStopIds.size();
        // The index is clamped at 0 from below but not above, so stepping forward from the last
        // stop goes past the end and leaves the stop view.
        int newIndex = Math.max(0, oldIndex + indexDelta);

        // past the last stop: leave the stop view
        if (newIndex >= count) {
            // open the tour intro if the tour has no stops, otherwise the tour
            Intent intent = new Intent();
            Class<? extends Activity> activityToOpen = tourStopIds.size() == 0 ? TourIntroActivity.class : TourActivity.class;
            intent.setClass(getContext(), activityToOpen);

            // reuse an existing instance of the activity instead of stacking a new one
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
            ((Activity)getContext()).finish();
        }

        // switch to stop in stack
        else {
            // Opens the neighbouring stop without keeping history and finishes this activity, so
            // stepping does not pile up stop screens.
            long newStopId = tourStopIds.get(newIndex);
            HomeActivity.goToStopWithoutHistory(getContext(), newStopId, tour.uid, true);
            ((Activity)getContext()).finish();
        }
    }

    public void setNavigationBarHidden(boolean hidden) {
        // The same check as setTourAndStop keeps the bar hidden for non-linear tours or a missing
        // stop, whatever is asked.
        if (tour == null || !TourData.isLinear(tour) || stop == null) {
            setVisibility(GONE);
            return;
        }

        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

}
