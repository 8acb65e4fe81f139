/*
 * Holds the camera feature configuration of filters, frames and stickers read from the Datastore,
 * with frames and stickers able to carry per-language variants through AMVersionedModel. get
 * caches the first stored config in a static field until reset clears it, so reset must run before
 * a changed Datastore is seen. getFrames and getStickers return fresh lists that drop
 * language-specific custom entries lacking the current language. The nested types turn their
 * string ids into enum values.
 */
package com.brisalio.soltatix.data;

import com.google.common.collect.Lists;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class AMCameraConfig extends VersionedModel {

    /**
     * Set by get from the first stored config and cleared by reset.
     */
    private static AMCameraConfig instance;

    public static void register() {
        Datastore.registerTypeNameOverride("am_camera_config", new TypeReference<AMCameraConfig>() {});
    }

    public static void reset() {
        instance = null;
    }

    public static AMCameraConfig get() {
        // Only the first config found is used; if the Datastore has none, instance stays null and
        // every call searches again.
        if (instance == null) {
            for (AMCameraConfig config : Datastore.iterate(new TypeReference<AMCameraConfig>() {})) {
                instance = config;
                break;
            }
        }
        return instance;
    }

    @JsonProperty
    public List<AMCameraConfigFilter> filters;  // right now filters cannot be localized

    @JsonProperty
    public List<AMCameraConfigFrame> frames;

    @JsonProperty
    public List<AMCameraConfigSticker> stickers;

    /**
     * Starts every list empty so a config whose JSON leaves out one of these keys still iterates
     * without null checks.
     */
    public AMCameraConfig() {
        if (filters == null) {
            filters = Lists.newArrayList();
        }
        if (frames == null) {
            frames = Lists.newArrayList();
        }
        if (stickers == null) {
            stickers = Lists.newArrayList();
        }
    }

    public List<AMCameraConfigFrame> getFrames() {
        List<AMCameraConfigFrame> framesToReturn = new ArrayList<>();
        for (AMCameraConfigFrame frame : frames) {
            // Keeps every frame except custom_i18n ones without the current language; for example
            // gold, custom and a custom_i18n frame lacking this language yield gold and custom.
            if (!frame.getFrameType().equals(AMCameraConfigFrame.FrameType.FrameTypeCustomI18N) ||
                    (frame.getFrameType().equals(AMCameraConfigFrame.FrameType.FrameTypeCustomI18N) && frame.hasLanguage())) {
                framesToReturn.add(frame);
            }
        }
        return framesToReturn;
    }

    public List<AMCameraConfigSticker> getStickers() {
        List<AMCameraConfigSticker> stickersToReturn = new ArrayList<>();
        for (AMCameraConfigSticker sticker : stickers) {
            // Same rule as getFrames: stickers of every other type pass, custom_i18n ones only
            // when hasLanguage is true.
            if (!sticker.getStickerType().equals(AMCameraConfigSticker.StickerType.StickerTypeCustomI18N) ||
                    (sticker.getStickerType().equals(AMCameraConfigSticker.StickerType.StickerTypeCustomI18N) && sticker.hasLanguage())){
                stickersToReturn.add(sticker);
            }
        }
        return stickersToReturn;
    }

    /**
     * A camera frame whose image ids exist both at top level and per language, with its kind
     * decided by frameId.
     */
    public static class AMCameraConfigFrame  extends AMVersionedModel<AMCameraConfigFrame.ByLanguage>{
        @JsonProperty("frame_id")
        public String frameId;

        @JsonProperty("thumbnail_id")
        private Long thumbnailID;

        // Frames can either specify a ninepatch and have the edges stretch, or they can specify four corners
        @JsonProperty("ninepatch")
        private Long ninePatch;

        @JsonProperty("topleft")
        private Long topLeft;

        @JsonProperty("topright")
        private Long topRight;

        @JsonProperty("bottomleft")
        private Long bottomLeft;

        @JsonProperty("bottomright")
        private Long bottomRight;

        public FrameType getFrameType() {
            FrameType type = FrameType.FrameTypeUnknown;
            // Matching is exact and case-sensitive; any other id, such as Gold, gives
            // FrameTypeUnknown, and a null frameId throws here.
            if (frameId.equals("gold")) {
                type = FrameType.FrameTypeGold;
            } else if (frameId.equals("wood")) {
                type = FrameType.FrameTypeWood;
            } else if (frameId.equals("paint")) {
                type = FrameType.FrameTypePaint;
            } else if (frameId.equals("mail")) {
                type = FrameType.FrameTypeMail;
            } else if (frameId.equals("custom")) {
                type = FrameType.FrameTypeCustom;
            } else if (frameId.equals("custom_i18n")) {
                type = FrameType.FrameTypeCustomI18N;
            }
            return type;
        }

        public Long getThumbnailID() {
            return thumbnailID;
        }

        public Long getNinePatch() {
            return ninePatch;
        }

        public Long getTopLeft() {
            return topLeft;
        }

        public Long getTopRight() {
            return topRight;
        }

        public Long getBottomLeft() {
            return bottomLeft;
        }

        public Long getBottomRight() {
            return bottomRight;
        }

        public AMCameraConfigFrame() {
            // Hands ByLanguage.class to the AMVersionedModel constructor as the class of this
            // frame's per-language entries.
            super(ByLanguage.class);
        }

        /**
         * Per-language counterpart of the frame image ids, read from the same JSON keys as the
         * top-level fields.
         */
        public static class ByLanguage {
            @JsonProperty("thumbnail_id")
            private Long thumbnailID;

            // Frames can either specify a ninepatch and have the edges stretch, or they can specify four corners
            @JsonProperty("ninepatch")
            private Long ninePatch;

            @JsonProperty("topleft")
            private Long topLeft;

            @JsonProperty("topright")
            private Long topRight;

            @JsonProperty("bottomleft")
            private Long bottomLeft;

            @JsonProperty("bottomright")
            private Long bottomRight;

            public Long getThumbnailID() {
                return thumbnailID;
            }

            public Long getNinePatch() {
                return ninePatch;
            }

            public Long getTopLeft() {
                return topLeft;
            }

            public Long getTopRight() {
                return topRight;
            }

            public Long getBottomLeft() {
                return bottomLeft;
            }

            public Long getBottomRight() {
                return bottomRight;
            }
        }

        /**
         * FrameTypeUnknown is what getFrameType falls back to; getFrames treats it like any other
         * non-i18n type and keeps it.
         */
        public enum FrameType {
            FrameTypeUnknown,
            FrameTypeGold,
            FrameTypeWood,
            FrameTypePaint,
            FrameTypeMail,
            FrameTypeCustom,
            FrameTypeCustomI18N
        }
    }

    public static class AMCameraConfigFilter {
        public FilterType getFilterType() {
            FilterType type = FilterType.FilterTypeUnknown;
            // Unrecognised ids map to FilterTypeUnknown; filterId must be non-null, since equals
            // is called on it.
            if (filterId.equals("darkness")) {
                type = FilterType.FilterTypeDarkness;
            } else if (filterId.equals("warm")) {
                type = FilterType.FilterTypeWarm;
            } else if (filterId.equals("cool")) {
                type = FilterType.FilterTypeCool;
            } else if (filterId.equals("ultra")) {
                type = FilterType.FilterTypeUltra;
            }
            return type;
        }

        @JsonProperty("filter_id")
        public String filterId;

        public enum FilterType {
            FilterTypeUnknown,
            FilterTypeDarkness,
            FilterTypeWarm,
            FilterTypeCool,
            FilterTypeUltra
        }
    }

    /**
     * A camera sticker whose image ids exist both at top level and per language, with its kind
     * decided by stickerId.
     */
    public static class AMCameraConfigSticker extends AMVersionedModel<AMCameraConfigSticker.ByLanguage> {
        public Long getSticker() {
            return sticker;
        }

        public Long getThumbnailId() {
            return thumbnailId;
        }

        @JsonProperty("thumbnail_id")
        private Long thumbnailId;

        @JsonProperty("sticker_id")
        private String stickerId;

        @JsonProperty("sticker")
        private Long sticker;

        public StickerType getStickerType() {
            StickerType type = StickerType.StickerTypeUnknown;
            // As with frames, only exact ids match, anything else is StickerTypeUnknown, and
            // stickerId must be non-null.
            if (stickerId.equals("happy")) {
                type = StickerType.StickerTypeHappy;
            } else if (stickerId.equals("thumbsup")) {
                type = StickerType.StickerTypeThumbsup;
            } else if (stickerId.equals("heart")) {
                type = StickerType.StickerTypeHeart;
            } else if (stickerId.equals("glasses")) {
                type = StickerType.StickerTypeGlasses;
            } else if (stickerId.equals("custom")) {
                type = StickerType.StickerTypeCustom;
            } else if (stickerId.equals("custom_i18n")) {
                type = StickerType.StickerTypeCustomI18N;
            }
            return type;
        }

        public enum StickerType {
            StickerTypeUnknown,
            StickerTypeHappy,
            StickerTypeThumbsup,
            StickerTypeHeart,
            StickerTypeGlasses,
            StickerTypeCustom,
            StickerTypeCustomI18N
        }

        public static class ByLanguage {
            @JsonProperty("sticker")
            private Long sticker;

            @JsonProperty("thumbnail_id")
            private Long thumbnailID;

            public Long getSticker() {
                return sticker;
            }

            public Long getThumbnailID() {
                return thumbnailID;
            }
        }

        public AMCameraConfigSticker() {
            // Hands ByLanguage.class to AMVersionedModel, as the frame constructor does.
            super(ByLanguage.class);
        }

        @Override
        public boolean equals(Object o) {
            // Two stickers first need the same sticker type; custom stickers must also match on
            // top-level sticker and thumbnail ids, custom_i18n ones on the values from each one's
            // byLanguage, and any other type is equal on type alone, so two heart stickers with
            // different image ids compare equal.
            boolean areEqual = (o == this) || ((o instanceof AMCameraConfigSticker) && this.getStickerType() == ((AMCameraConfigSticker) o).getStickerType());
            if (areEqual) {
                AMCameraConfigSticker other = (AMCameraConfigSticker) o;
                if (other.getStickerType() == StickerType.StickerTypeCustom) {
                    areEqual = Objects.equals(other.getSticker(), this.getSticker()) && Objects.equals(other.getThumbnailId(), this.getThumbnailId());
                } else if (other.getStickerType() == StickerType.StickerTypeCustomI18N) {
                    areEqual = Objects.equals(other.byLanguage().getSticker(), this.byLanguage().getSticker()) &&
                            Objects.equals(other.byLanguage().getThumbnailID(), this.byLanguage().getThumbnailID());
                }
            }
            return areEqual;
        }
    }
}
