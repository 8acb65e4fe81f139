/*
 * Maps the stored app_info record, which holds per-language client texts, an application id, an
 * icon file id and an Android URL, and returns the first such record from the Datastore.
 */
package com.brisalio.soltatix.data;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

/**
 * Carries the identifier for the application icon.
 */
public class AMAppInfo extends VersionedModel {

    public static void register() {
        Datastore.registerTypeNameOverride("app_info", new TypeReference<AMAppInfo>() {});
    }

    /**
     * Returns the first stored record, or null when the Datastore has none; nothing is cached, so
     * each call searches again.
     */
    public static AMAppInfo get() {
        for(AMAppInfo info: Datastore.iterate(new TypeReference<AMAppInfo>() {})) {
            return info;
        }
        return null;
    }

    /**
     * Each text field starts as an empty string, so a key absent from the JSON reads as an empty
     * string rather than null.
     */
    public static class AMAppInfoByLanguage {
        @JsonProperty("client_name")
        public String clientName = "";

        public String title = "";

        public String twitter = "";

        @JsonProperty("visiting_name")
        public String visitingName = "";

        @JsonProperty("client_url")
        public String clientURL = "";

        AMAppInfoByLanguage() {}
    }

    public Map<String, AMAppInfoByLanguage> i18n;

    public long application;

    @JsonProperty("application_icon")
    public long applicationIcon;

    @JsonProperty("application_url_android")
    public String applicationURL;
}
