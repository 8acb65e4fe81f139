/*
 * Models a video stop read from JSON, with per-language text and media ids in VideoStopByLanguage
 * handed to LocalizedModel by class. Artwork arrives as one id or a list: getArtworkID prefers a
 * non-zero single id, while getArtworkIDs prefers a non-empty list, falling back to an immutable
 * list of the single id or an empty one.
 */
package com.brisalio.autour.db;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("unused")
public class VideoStop extends LocalizedModel<VideoStop.VideoStopByLanguage> {
    public VideoStop() {
        super(VideoStopByLanguage.class);
    }

    @JsonProperty
    private List<Long> artwork_ids;

    @JsonProperty
    private long artwork_id;

    public long getArtworkID() {
        if (artwork_id == 0 && artwork_ids != null && !artwork_ids.isEmpty()) {
            return artwork_ids.get(0);
        }
        return artwork_id;
    }

    public List<Long> getArtworkIDs() {
        if (artwork_ids != null && !artwork_ids.isEmpty()) {
            return artwork_ids;
        } else if (artwork_id == 0) {
            return ImmutableList.<Long> of();
        } else {
            return ImmutableList.of(artwork_id);
        }
    }

    public static class VideoStopByLanguage {
        public String description;
        public long image_id;
        public String long_description;
        public String title;
        public long video_id;
    }
}
