/*
 * Builds the full-text search index over every Stop and AMAdModel in the Datastore. An
 * InlineFtsGenerator tied to the versioned stop-and-ad path receives each object from
 * CacheGenerator.generate and adds its text under the object's uid, and the resulting
 * FullTextSearch is returned.
 */
package com.brisalio.soltatix.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Iterables;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SearchDb;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.db.CacheGenerator;
import com.brisalio.util.Util;

import org.codehaus.jackson.type.TypeReference;

public class AMSearchDb extends SearchDb {
	public static FullTextSearch ensureStopAndAdFts0(Context context) {
		SearchDb.InlineFtsGenerator<VersionedModel> generator = new InlineFtsGenerator<VersionedModel>(
			SearchDb.versionedPath(context, "stop-and-ad", "0", ".fts")
		) {

			@Override
			public void addItem(VersionedModel object) {
				// Stops add their keywords as plain text, then their current-language title and
				// every section and image title and subtitle as HTML, all under the stop uid, so a
				// hit on any of them finds the stop.
				if (object instanceof Stop) {
					final Stop stop = (Stop)object;

					addText(stop.keywords, stop.uid);

					Stop.StopByLanguage stopLang = stop.byLanguage();

					// Without language data, only the keywords are indexed.
					if (stopLang == null) {
						return;
					}

					addHtml(stopLang.title, stop.uid);

					for (Stop.StopSectionByLanguage sectionLang : stopLang.sections) {
						addHtml(sectionLang.title, stop.uid);
						addHtml(sectionLang.subtitle, stop.uid);

						for (Stop.StopSectionByLanguage_Images image : sectionLang.images) {
							addHtml(image.title, stop.uid);
							addHtml(image.subtitle, stop.uid);
						}
					}
				} else if (object instanceof AMAdModel) {
					final AMAdModel ad = (AMAdModel)object;
					final AMAdModel.ByLanguage lang = Util.byLanguage(ad.i18n);

					// Ads are indexed only by their current-language keywords and are skipped when
					// those are absent or empty; any other model type adds nothing.
					if (lang == null || TextUtils.isEmpty(lang.keywords)) {
						return;
					}

					addHtml(lang.keywords, ad.uid);
				}
			}

		};

		CacheGenerator.generate(
			Iterables.concat(
				Datastore.iterate(new TypeReference<Stop>() {}),
				Datastore.iterate(new TypeReference<AMAdModel>() {})
			).iterator(), generator);

		return generator.getFts();
	}
}
