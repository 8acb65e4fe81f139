/*
 * Models one tour stop read from JSON by Jackson. Fields shared across languages sit on the stop,
 * and per-language content sits in nested classes that the constructor passes to LocalizedModel by
 * class. Each StopByLanguage holds sections, and each section holds images whose time strings
 * drive a slideshow: getTime turns a string into seconds, hasTimedSlideshow decides whether timing
 * applies, and imageIndexAtTime picks the image for a moment. Artwork arrives as one id or a list,
 * and two getters reconcile them. Stops sort by code, then name.
 */
package com.brisalio.autour.db;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.brisalio.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("unused")
public class Stop extends LocalizedModel<Stop.StopByLanguage> implements Comparable<Stop> {
    public String code = "";
    public String stop_type = "";
    public String html_style = "";
    public String location = "";
    public long quiz_id;
    public long quiz_question_id;

    @JsonProperty
    private long artwork_id;

    @JsonProperty
    private List<Long> artwork_ids;

    /**
     * The JSON key "image" fills this field, and getImageId returns it unchanged.
     */
    @JsonProperty("image")
    public long stopUid;

    @JsonProperty
    public long annotation_icon_id;

    public Stop() {
        super(StopByLanguage.class);
    }

    @Override
    public int compareTo(Stop stop) {
        // Orders by code and uses the inherited name only to break ties; String.compareTo works
        // character by character, so code "A10" sorts before "A2".
        int result = code.compareTo(stop.code);
        if (result == 0) {
            result = name.compareTo(stop.name);
        }
        return result;
    }

    public long getImageId() {
        return stopUid;
    }

    public long getArtworkID() {
        // Prefers the single artwork_id; only when it is 0 does the first list entry stand in, and
        // with neither set the result is 0.
        if (artwork_id == 0 && artwork_ids != null && !artwork_ids.isEmpty()) {
            return artwork_ids.get(0);
        }
        return artwork_id;
    }

    public List<Long> getArtworkIDs() {
        // The list wins here when non-empty, the reverse of getArtworkID: with artwork_id 7 and
        // list [9, 12], getArtworkID gives 7 but this gives [9, 12]. An empty immutable list is
        // returned rather than null.
        if (artwork_ids != null && !artwork_ids.isEmpty()) {
            return artwork_ids;
        } else if (artwork_id == 0) {
            return ImmutableList.<Long> of();
        } else {
            return ImmutableList.of(artwork_id);
        }
    }

    public boolean isFullScreen() {
        // Exact, case-sensitive match against three style names; the default empty html_style is
        // not full screen.
        return Arrays.asList("html-fullscreen", "html-fullscreen-landscape", "html-fullscreen-rotate").contains(html_style);
    }

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_ANIMATION = 3;
    public static final int TYPE_ANNOTATED_IMAGE = 4;
    public static final int TYPE_TEXT = 5;

    @SuppressWarnings("serial")
    public static class StopByLanguage {
        StopByLanguage() {
        }

        public String description = "";
        public String subtitle = "";
        public String title = "";
        /**
         * The JSON keys string1, string2, string3 and text1 fill artist, provenance, period and
         * credits.
         */
        @JsonProperty("string1")
        public String artist = "";
        @JsonProperty("string2")
        public String provenance = "";
        @JsonProperty("string3")
        public String period = "";
        @JsonProperty("text1")
        public String credits = "";
        public String url = "";
        public long html_id = 0;
        public long thumbnail_id = 0;
        public long image_id = 0;
        public String button_title = "";

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof StopByLanguage))
                return false;
            if (o == this)
                return true;
            StopByLanguage s = (StopByLanguage) o;
            // Equality covers the text fields and sections but not url, the three ids or
            // button_title, so entries differing only in those compare equal.
            return ObjectUtils.isEqual(description, s.description)
              && ObjectUtils.isEqual(subtitle, s.subtitle)
              && ObjectUtils.isEqual(title, s.title)
              && ObjectUtils.isEqual(artist, s.artist)
              && ObjectUtils.isEqual(provenance, s.provenance)
              && ObjectUtils.isEqual(period, s.period)
              && ObjectUtils.isEqual(credits, s.credits)
              && ObjectUtils.isEqual(sections, s.sections);
        }

        public List<StopSectionByLanguage> sections = new ArrayList<>();
    }

    @SuppressWarnings("serial")
    public static class StopSectionByLanguage_Images {
        StopSectionByLanguage_Images() {
        }

        public String description = "";

        /**
         * JSON key "id" fills image_id and "secondary_id" fills thumbnail_id.
         */
        @SuppressWarnings("UnusedDeclaration")
        @JsonProperty("id")
        public long image_id = 0;

        @SuppressWarnings("UnusedDeclaration")
        @JsonProperty("secondary_id")
        public long thumbnail_id = 0;

        public String subtitle = "";

        public String time = "";
        public String title = "";

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof StopSectionByLanguage_Images))
                return false;
            if (o == this)
                return true;
            StopSectionByLanguage_Images s = (StopSectionByLanguage_Images) o;
            // Unlike StopByLanguage.equals, every field takes part here.
            return image_id == s.image_id
              && thumbnail_id == s.thumbnail_id
              && ObjectUtils.isEqual(description, s.description)
              && ObjectUtils.isEqual(subtitle, s.subtitle)
              && ObjectUtils.isEqual(title, s.title)
              && ObjectUtils.isEqual(time, s.time);
        }

        /**
         * Reads colon-separated hours, minutes and seconds from the right, so "1:02:03" gives 3600
         * + 120 + 3 = 3723 and "90" gives 90; tokens left of the last three are ignored. A null or
         * empty string gives 0, and any token that is not a base-10 integer makes the whole result
         * 0 through the catch.
         */
        public int getTime() {
            if (!TextUtils.isEmpty(time)) {
                String[] tokens = time.split(":");
                try {
                    int time = 0;
                    if (tokens.length > 2)
                        time += Integer.parseInt(tokens[tokens.length - 3], 10) * 60 * 60;
                    if (tokens.length > 1)
                        time += Integer.parseInt(tokens[tokens.length - 2], 10) * 60;
                    if (tokens.length > 0)
                        time += Integer.parseInt(tokens[tokens.length - 1], 10);
                    return time;
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }
    }

    @SuppressWarnings("serial")
    public static class StopSectionByLanguage_Reference {
        public long ref_id;
    }

    @SuppressWarnings("serial")
    public static class CustomFields {
        public int int1;
        public int int2;
        public String string1;
        public String string2;
        public String text1;
        public String text2;

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof CustomFields))
                return false;
            if (o == this)
                return true;
            CustomFields s = (CustomFields) o;
            // All six fields take part in equality.
            return int1 == s.int1
              && int2 == s.int2
              && ObjectUtils.isEqual(string1, s.string1)
              && ObjectUtils.isEqual(string2, s.string2)
              && ObjectUtils.isEqual(text1, s.text1)
              && ObjectUtils.isEqual(text2, s.text2);
        }
    }

    @SuppressWarnings("serial")
    public static class StopSectionByLanguage {
        StopSectionByLanguage() {
        }

        public long media = 0;
        public long secondary_media;
        public String description = "";
        public String subtitle = "";
        public String title = "";
        public int type = 0;
        public CustomFields fields;
        public List<StopSectionByLanguage_Reference> references;
        public List<StopSectionByLanguage_Images> images = new ArrayList<>();

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof StopSectionByLanguage))
                return false;
            if (o == this)
                return true;
            StopSectionByLanguage s = (StopSectionByLanguage) o;
            // references is not compared, so sections differing only in references compare equal.
            return media == s.media
              && secondary_media == s.secondary_media
              && ObjectUtils.isEqual(description, s.description)
              && ObjectUtils.isEqual(subtitle, s.subtitle)
              && ObjectUtils.isEqual(title, s.title)
              && type == s.type
              && ObjectUtils.isEqual(fields, s.fields)
              && ObjectUtils.isEqual(images, s.images);
        }

        /**
         * True only when more than one image has a non-zero image_id and at least one of those has
         * a non-zero time; images with image_id 0 count for neither check. Times 0 and 0 give
         * false; times 0 and 5 give true.
         */
        public boolean hasTimedSlideshow() {
            boolean zeroTimes = true;
            int imageCount = 0;
            for (StopSectionByLanguage_Images image : images) {
                if (image.image_id == 0)
                    continue;
                //noinspection PointlessBooleanExpression
                zeroTimes = zeroTimes && (image.getTime() == 0);
                ++imageCount;
            }
            return !zeroTimes && imageCount > 1;
        }

        /**
         * Returns the index of the image with the greatest time not above the argument, or -1 when
         * the list is empty or every time is above it; times [0, 5, 10] with argument 7 give 1.
         * The strict less-than keeps the earliest index on ties, and images with image_id 0 are
         * included here.
         */
        public int imageIndexAtTime(int milisec) {
            StopSectionByLanguage_Images last = null;
            int lastIndex = -1;
            for (int i = 0; i < images.size(); ++i) {
                StopSectionByLanguage_Images image = images.get(i);
                if (image.getTime() > milisec)
                    continue;

                if (last != null) {
                    if (last.getTime() < image.getTime()) {
                        last = image;
                        lastIndex = i;
                    }
                } else {
                    last = image;
                    lastIndex = i;
                }
            }

            return lastIndex;
        }
    }

}
