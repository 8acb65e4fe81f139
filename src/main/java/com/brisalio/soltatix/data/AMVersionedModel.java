/*
 * Base for Datastore models whose per-language content sits in i18n, a map from language code to
 * an object of type L. byLanguage picks the Datastore's current language, or falls back to a new
 * empty L built by reflection, so callers get an object rather than null. hasLanguage reports
 * whether a real entry exists.
 */
package com.brisalio.soltatix.data;

import com.google.common.base.Throwables;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class AMVersionedModel<L> extends VersionedModel {
	@JsonProperty
	protected Map<String, L> i18n;
	private final Class<L> byLanguageClass;

	public AMVersionedModel(Class<L> byLanguageClass) {
		this.byLanguageClass = byLanguageClass;
	}

	public boolean hasLanguage() {
		String language = Datastore.get_language();
		L valueByLanguage = i18n == null ? null : i18n.get(language);

		return valueByLanguage != null;
	}

	public L byLanguage() {
		return byLanguage(Datastore.get_language());
	}

	public L byLanguage(String language) {
		if (language == null) {
			return emptyLanguage();
		}

		L valueByLanguage = i18n == null ? null : i18n.get(language);

		if (valueByLanguage == null) {
			return emptyLanguage();
		}

		return valueByLanguage;
	}

	/**
	 * Needs L to have an accessible no-argument constructor; reflection failures are rethrown
	 * unchecked by Throwables.propagate.
	 */
	private L emptyLanguage() {
		try {
			return byLanguageClass.newInstance();
		} catch (IllegalAccessException e) {
			Throwables.propagate(e);
		} catch (InstantiationException e) {
			Throwables.propagate(e);
		}

		// unreachable
		return null;
	}
}
