/*
 * Describes stored advertisements and picks the ones to show on a given screen for a given content
 * id. findAds walks every AMAdModel in the Datastore and drops those outside their date window.
 * For each remaining ad it takes the per-language entry for the requested Place through getItem
 * and keeps the ad only when that entry's isValid accepts the id. Each Item subclass narrows the
 * base rule, which only requires a positive image id.
 */
package com.brisalio.soltatix.data;

import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTimeComparator;

public class AMAdModel extends VersionedModel {
    public static class TourListItem extends Item {
        public List<ListPosition> positions;

        @Override
        public boolean isValid(long forContentId) {
            // Passes only when the base image check holds and some list position names this tour
            // id; positions must be non-null by then, since it is iterated without a check.
            if (!super.isValid(forContentId)) return false;
            for(ListPosition pos: positions) {
                if (pos.tour_id == forContentId) return true;
            }
            return false;
        }
    }

    public static class TourDetailItem extends Item {
        public List<Long> tour_ids;

        @Override
        public boolean isValid(long forContentId) {
            // Requires a positive image id and the content id among tour_ids; for example tour_ids
            // [3, 8] accepts 8 but not 5.
            return super.isValid(forContentId) && tour_ids.contains(forContentId);
        }
    }

    public static class HomeItem extends Item {
        public int index;
    }

    public static class MapItem extends Item {
        public List<MapLocation> locations;

        @Override
        public boolean isValid(long forContentId) {
            if (!super.isValid(forContentId)) return false;
            for(MapLocation loc: locations) {
                // A location matches either by its own map id or by listing the content id in
                // tour_ids; a null tour_ids is skipped.
                if (forContentId == loc.map_id) return true;
                if (loc.tour_ids != null && loc.tour_ids.contains(forContentId)) return true;
            }
            return false;
        }
    }

    public static class MapLocation {
        public double x;
        public double y;
        public long map_id;
        public List<Long> tour_ids;

        public double getLatitude() {
            return x;
        }

        public double getLongitude() {
            return y;
        }
    }
    public static class ListPosition {
        public long tour_id;
        public int index;
    }
    public static class ByLanguage {
        public TourListItem stop_list;
        public TourListItem stop_salon;
        public MapItem map;
        public TourDetailItem tour_detail;
        public HomeItem home;
        public String url;
        public String keywords;
    }

    public String date_start;
    public String date_end;
    public Map<String, ByLanguage> i18n;
    public List<Long> beacon_ids;

    public static class Item {
        public long image_id;

        /**
         * The base check ignores forContentId, so HomeItem, which does not override it, is valid
         * for any content once image_id is above zero.
         */
        public boolean isValid(long forContentId) {
            return image_id > 0;
        }
    }

    public enum Place {
        STOP_LIST, STOP_SALON, MAP, TOUR_INTRO, HOME
    }

    public Item getItem(Place place) {
        // Only the entry Util.byLanguage selects from i18n is consulted; if that is null, or the
        // switch finds no item for the place, the result is null.
        ByLanguage lang = Util.byLanguage(i18n);
        if (lang != null) {
            switch(place) {
                case STOP_LIST: return lang.stop_list;
                case STOP_SALON: return lang.stop_salon;
                case MAP: return lang.map;
                case TOUR_INTRO: return lang.tour_detail;
                case HOME: return lang.home;
            }
        }
        return null;
    }

    public static List<AMAdModel> findAds(Place where, long forContentId) {
        List<AMAdModel> result = new ArrayList<>();
        Application app = Application.getCurrent();
        // With no current application the ads are still searched; only an application reporting
        // ads disabled short-circuits to an empty list.
        if (app != null && !app.enableAds()) return result;

        for (AMAdModel ad: Datastore.iterate(new TypeReference<AMAdModel>(){})) {
            // A date string that yields null here leaves that bound unapplied.
            Date date_start = Platform.stringToDateOrNull(ad.date_start);
            Date date_end = Platform.stringToDateOrNull(ad.date_end);
            Date now = new Date();

            // Comparison is by calendar day only, so the window is inclusive at both ends: an ad
            // whose start or end date is today is kept.
            if (date_start != null && DateTimeComparator.getDateOnlyInstance().compare(now, date_start) < 0) continue;
            if (date_end != null && DateTimeComparator.getDateOnlyInstance().compare(date_end, now) < 0) continue;

            Item byLang = ad.getItem(where);
            if (byLang != null && byLang.isValid(forContentId)) result.add(ad);
        }
        return result;
    }
}
