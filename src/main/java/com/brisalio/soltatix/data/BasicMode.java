/*
 * Holds the basic-mode texts and links, parsed from the basic.json asset into a cached instance on
 * first use. Each text getter localizes its field through i18n and falls back to a string from S
 * via ifNotNullElse. Links are localized the same way, with no fallback.
 */
package com.brisalio.soltatix.data;

import com.google.common.base.Charsets;
import com.brisalio.soltatix.S;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.LocalizedObject;
import com.brisalio.autour.db.Model;
import com.brisalio.util.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class BasicMode extends LocalizedObject<BasicMode> {

    private static final String BASIC_MODE_FILE = "basic.json";
    private static BasicMode config;

    /**
     * A read or parse failure returns a fresh empty instance and leaves config null, so the next
     * call tries the asset again.
     */
    public static BasicMode get() {
        if (config == null) {
            try {
                final InputStream jsonStream = Autour.getAndroidApplication().getAssets().open(BASIC_MODE_FILE);
                // The asset is decoded explicitly as UTF-8, so the result does not depend on the
                // device's default charset.
                config = Model.objectmapper.<BasicMode>readValue(new InputStreamReader(jsonStream, Charsets.UTF_8), new TypeReference<BasicMode>() {});
            } catch (IOException e) {
                return new BasicMode();
            }
        }

        return config;
    }

    @JsonProperty
    String heading;
    public String getHeading() {
        final BasicMode basic = i18n(heading);
        return ObjectUtils.ifNotNullElse(basic.getHeading(), S.BASIC_MODE_HEADING());
    }

    @JsonProperty
    String enter;
    public String getEnter() {
        final BasicMode basic = i18n(enter);
        return ObjectUtils.ifNotNullElse(basic.getEnter(), S.BASIC_MODE_HEADING());
    }

    @JsonProperty
    String title;
    public String getTitle() {
        final BasicMode basic = i18n(title);
        return ObjectUtils.ifNotNullElse(basic.getTitle(), S.BASIC_MODE_ENTER());
    }

    @JsonProperty
    String subtitle;
    public String getSubtitle() {
        final BasicMode basic = i18n(subtitle);
        return ObjectUtils.ifNotNullElse(basic.getSubtitle(), S.BASIC_MODE_SUBTITLE());
    }

    @JsonProperty
    String description;
    public String getDescription() {
        final BasicMode basic = i18n(description);
        return ObjectUtils.ifNotNullElse(basic.getDescription(), S.BASIC_MODE_DESCRIPTION());
    }

    @JsonProperty
    List<Link> links;
    /**
     * Unlike the text getters, this has no fallback: whatever the localized object returns, null
     * included, reaches the caller.
     */
    public List<Link> getLinks() { return i18n(links).getLinks(); }

    /**
     * Also used by get to build the empty fallback instance when the asset cannot be read.
     */
    protected BasicMode() {
        super(BasicMode.class);
    }

    /**
     * One entry of the links array. Its getters return the raw parsed fields, with no i18n or
     * fallback.
     */
    public static class Link extends LocalizedObject<Link> {
        @JsonProperty
        String action;
        public String getAction() { return action; }

        @JsonProperty
        String title;
        public String getTitle() { return title; }

        protected Link() {
            super(Link.class);
        }
    }
}
