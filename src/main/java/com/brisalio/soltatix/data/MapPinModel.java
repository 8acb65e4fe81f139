package com.brisalio.soltatix.data;

import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

/**
 * What a stop's pin on the offline map shows: the tour's colour, the stop's number, whether it
 * was visited and whether its tour is there to open.
 */
public class MapPinModel {

    /**
     * Nothing is cached: each getter reads the current stop and tour state.
     */
    private final Stop stop;
    private final Tour tour;

    public MapPinModel(Stop stop, Tour tour) {
        this.stop = stop;
        this.tour = tour;
    }

    public int getColor() {
        return TourData.tourColorByTour(tour);
    }

    /**
     * The stop's number in the configured numbering scheme, or "" when pins show no numbers.
     */
    public String getLabel() {
        // An empty label means the pin shows no number.
        return AMConfig.isMapMarkerStopCodeEnabled() ? AMConfig.stopNumberMap(tour, stop, false) : "";
    }

    public boolean isVisited() {
        // Looked up on every call, so a pin shows a visit without needing a new model.
        return TourData.wasStopVisited(stop.uid);
    }

    /**
     * A stop without a tour counts as downloaded, as on the stop tiles.
     */
    public boolean isDownloaded() {
        return tour == null || TourData.isTourAvailable(tour);
    }
}
