/*
 * Models the home screen: a list of items that link to tours, stops, pages or ads, plus
 * per-language header and background image ids. get prefers the first AMHomeModel in the Datastore
 * and otherwise falls back to loadJson, which parses a bundled home.json or yields an empty model.
 * allItems turns that model into what can be shown now. That is either one tour item per sorted
 * tour when no items are configured, or the configured items filtered by language availability.
 */
package com.brisalio.soltatix.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.brisalio.soltatix.activity.HtmlActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.LocalizedModel;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

@SuppressWarnings("unused")
public class AMHomeModel extends AMVersionedModel<AMHomeModel.ByLanguage> {

    public static class ByLanguage {
        @JsonProperty("scroll_background_image")
        private Long backgroundImage;

        @JsonProperty("scroll_header_image")
        private Long headerImage;

        /**
         * Absent ids read as 0 rather than null, here and in getHeadImageId.
         */
        public long getBackgroundImageId() {
            return backgroundImage == null ? 0 : backgroundImage;
        }

        public long getHeadImageId() {
            return headerImage == null ? 0 : headerImage;
        }
    }

    public static class AMHomeItem extends AMVersionedModel<AMHomeItem.ByLanguage> {
        public static class ByLanguage {
            @JsonProperty
            private String title;

            @JsonProperty
            private String subtitle;

            @JsonProperty("image_id")
            private Long imageId;

            @JsonProperty("html_id")
            private Long htmlId;

            @JsonProperty
            private String url;

            @Nullable
            public String getTitle() {
                return title;
            }

            @Nullable
            public String getSubtitle() {
                return subtitle;
            }

            @Nullable
            public Long getImageId() {
                return imageId;
            }

            @Nullable
            public FileVersion getInternalHtml() {
                // No html_id means no internal page; otherwise the file is looked up in the
                // Datastore on each call.
                return htmlId == null ? null : Datastore.get_file(htmlId);
            }

            @Nullable
            public String getExternalUrl() {
                return url;
            }

        }

        @JsonProperty
        private String type;

        @JsonProperty
        private String style;

        @JsonProperty("tour_id")
        private Long tourId;

        @JsonProperty("stop_id")
        private Long stopId;

        public AMHomeItem() {
            super(ByLanguage.class);
        }

        public Type getType() {
            // Matching is case-insensitive against the JSON names, so TOUR gives Tour; a missing
            // or unknown type falls back to Tour when tour_id is set, else InternalLink.
            for (Type type : Type.values()) {
                if (type.toString().equalsIgnoreCase(this.type)) {
                    return type;
                }
            }
            return tourId != null ? Type.Tour : Type.InternalLink;
        }

        public HtmlActivity.Style getStyle() {
            // Unknown or missing style names fall back to InfoPage.
            Map<String, HtmlActivity.Style> uriActions = HtmlActivity.getUriActions();
            if(style != null && uriActions.containsKey(style)) {
                return uriActions.get(style);
            }
            return HtmlActivity.Style.InfoPage;
        }

        @Nullable
        public Tour getTour() {
            // if the tour_id is set, that's a direct link to a tour and it wins.
            // otherwise it's a link to a stop and the parent tour is derived from the stop.
            if (tourId != null) {
                return Datastore.getTour(tourId);
            } else if (stopId != null) {
                Stop stop = Datastore.getStopById(stopId);
                if (stop != null) {
                    return TourData.tourByStop(stop);
                }
            }
            return null;
        }

        @Nullable
        public Stop getStop() {
            // Unlike getTour, this ignores tourId and returns null when no stop_id is set.
            if (stopId != null) {
                return Datastore.getStopById(stopId);
            }
            return null;
        }
    }

    public enum Type {
        /**
         * The strings are the JSON values of type; toString returns them, which getType relies on
         * when matching.
         */
        InternalLink("internal_link"),
        ExternalLink("external_link"),
        Tour("tour"),
        Stop("stop"),
        Advertisement("advertisement");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    public static void register() {
        Datastore.registerTypeNameOverride("am_homescreen", new TypeReference<AMHomeModel>() {});
    }

    /**
     * Set by loadJson only on its fallback path and cleared by reset.
     */
    private static AMHomeModel instance;

    public static void reset() {
        instance = null;
    }

    public static AMHomeModel get() {
        // The first stored home model wins; the bundled JSON is consulted only when the Datastore
        // has none.
        for(AMHomeModel homeModel: Datastore.iterate(new TypeReference<AMHomeModel>() {})) {
            return homeModel;
        }
        return loadJson();
    }

    public static AMHomeModel loadJson() {
        if(instance == null) {
            File home = Datastore.getFile("assets/json/home.json");
            if(home != null) {
                try {
                    // A parsed file is returned straight away; a missing file or a parse error,
                    // which is logged, leads to an empty model that is kept in instance and
                    // returned on later calls.
                    return Model.objectmapper.readValue(home, AMHomeModel.class);
                } catch (Exception ignored) {
                    TristanLogger.error(ignored);
                }
            }
            if(instance == null) {
                instance = new AMHomeModel();
            }
        }
        return instance;
    }

    @JsonProperty
    private List<AMHomeItem> items;

    public AMHomeModel() {
        super(ByLanguage.class);

        // An empty items list makes allItems use its one-item-per-tour default.
        if(items == null) {
            items = Lists.newArrayList();
        }
    }

    public Collection<AMHomeItem> allItems() {
        // Reads the items from get(), not from this object.
        AMHomeModel home = get();
        Collection<AMHomeItem> items = new ArrayList<>();

        if (home.items == null || home.items.size() == 0) {    // empty/default home screen
            // one item per sorted tour
            int uid = 0;
            // Each generated item gets uid 1, 2, 3 and so on in sorted tour order, type tour, and
            // an empty ByLanguage under the current language, so it carries an entry for that
            // language.
            for (Tour currentTour : TourData.sortedTours()) {
                AMHomeItem item = new AMHomeItem();
                item.uid = ++uid;
                item.tourId = currentTour.uid;
                item.type = Type.Tour.toString();
                item.i18n = ImmutableMap.of(Datastore.get_language(), new AMHomeItem.ByLanguage());
                items.add(item);
            }
        } else {
            for(AMHomeItem item: home.items) {
                switch(item.getType()) {
                    case ExternalLink:
                    case InternalLink:
                        // Link and advertisement items are kept only if they have an entry for the
                        // current language.
                        if(item.hasLanguage()) {
                            items.add(item);
                        }
                        break;
                    case Stop:
                        // Stop and tour items depend on their target instead: a missing stop or
                        // tour, or one without the current language, drops the item.
                        LocalizedModel stop = item.getStop();
                        if(stop != null && stop.hasLanguage()) {
                            items.add(item);
                        }
                        break;
                    case Tour:
                        LocalizedModel tour = item.getTour();
                        if(tour != null && tour.hasLanguage()) {
                            items.add(item);
                        }
                        break;
                    case Advertisement:
                        if(item.hasLanguage()) {
                            items.add(item);
                        }
                        break;
                }
            }
        }
        return items;
    }
}
