/*
 * A versioned model implementing Localized by holding the JSON-bound i18n map itself and
 * forwarding every interface method to a private LocalizedObject. The anonymous subclass built in
 * the constructor overrides i18n() to read this model's field on each call, so whatever map
 * deserialization later stores there is what the lookups see. The constructor must receive the
 * per-language class, which the helper needs to build empty copies.
 */
package com.brisalio.autour.db;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;

public class LocalizedModel<L> extends VersionedModel implements Localized<L> {
    @JsonProperty protected Map<String, L> i18n;
    private final LocalizedObject<L> localizedObject;

    protected LocalizedModel(Class<L> byLanguageClass) {
        localizedObject = new LocalizedObject<L>(byLanguageClass) {
            @Override @Nullable
            protected Map<String, L> i18n() {
                return LocalizedModel.this.i18n;
            }
        };
    }

    @Override public Set<String> languages() {
        return localizedObject.languages();
    }

    @Override public boolean hasLanguage() {
        return localizedObject.hasLanguage();
    }

    @Override public boolean hasLanguage(String language) {
        return localizedObject.hasLanguage(language);
    }

    @Override public L byLanguage() {
        return localizedObject.byLanguage();
    }

    @Override public L byLanguage(String language) {
        return localizedObject.byLanguage(language);
    }

    @Override public Collection<L> byLanguages() {
        return localizedObject.byLanguages();
    }
}
