/*
 * Models a tour read from JSON: shared fields hold ordered stop ids, quiz ids, item references and
 * image ids, while per-language titles go to LocalizedModel through the constructor.
 */
package com.brisalio.autour.db;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("unused")
public class Tour extends LocalizedModel<Tour.TourByLanguage> {
    public static final String ITEM_REF_TYPE_STOP = "stop";
    public static final String ITEM_REF_TYPE_QUIZ = "quiz";
    public static final String ITEM_REF_TYPE_TOUR = "tour";

    /**
     * stops starts as an empty list, while quizzes and items stay null unless the JSON supplies
     * them.
     */
    public List<Long> stops = new LinkedList<>();
    public List<Long> quizzes;
    public List<ItemRef> items;
    @JsonProperty("image_id")
    public long imageId;
    @JsonProperty("secondary_image_id")
    public long secondaryImageId;

    public Tour() {
        super(TourByLanguage.class);
    }

    public static class ItemRef {
        public String type;
        public long object_id;
    }

    public static class TourByLanguage {
        public String title = "";
        public String subtitle = "";
        public String description = "";

        TourByLanguage() {
        }
    }
}
