package com.brisalio.soltatix.views;

import android.content.Context;
import android.view.View;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;

/**
 * A tour intro row for one stop of the tour: it shows the stop's title and opens the stop.
 */
public class TourIntroStopButton extends TourIntoButton {

    public TourIntroStopButton(Context context, final Tour tour, final long stopId) {
        super(context, TourData.tourColorByTour(tour));

        Stop stop = Datastore.getStopById(stopId);
        // An unknown stop id gives a null stop, which falls through to the same empty title.
        Stop.StopByLanguage stopByLanguage = stop == null ? null : stop.byLanguage();
        // A stop without content in the current language gets an empty title.
        String title = stopByLanguage == null ? "" : stopByLanguage.title;
        ((ThemedTextView) findViewById(R.id.title)).setHtml(StringUtils.stringWithDirectionalMark(title).toString());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids are captured at construction; a tap opens the stop even if it was
                // missing from the datastore then.
                HomeActivity.goToStop(getContext(), stopId, tour.uid);
            }
        });
    }
}
