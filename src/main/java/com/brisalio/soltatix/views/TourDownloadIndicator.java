package com.brisalio.soltatix.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisalio.autour.db.Tour;

/**
 * The small download indicator of result and map bubbles and stop tiles: a lock, download or
 * purchase prompt, spinner or progress ring for a tour, without the size or price label.
 */
public class TourDownloadIndicator extends TourDownloadIndicatorWithLabel {

    public TourDownloadIndicator(Context context, Tour tour, String themeScreen) {
        // The two false flags and TYPE_SMALL give the small style; setTour passes the same values
        // so both paths agree.
        super(context, tour, themeScreen, false, false, Type.TYPE_SMALL);
    }

    public TourDownloadIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTour(Tour tour, String themeScreen) {
        setTour(tour, themeScreen, false, false, Type.TYPE_SMALL);
        // An indicator from a layout was styled as a card when it was inflated.
        updateButton();
    }
}
