/*
 * Builds a full-text index over all Stop models for the active snapshot and language.
 * versionedPath derives the cache file from the snapshot, language and a search version, and
 * deletes older files, so a change in any of them yields a new index file. InlineFtsGenerator
 * keeps the FullTextSearch handed to onOpen so ensureStopFts0 can return it once generation has
 * run.
 */
package com.brisalio.autour.db;

import android.content.Context;

import com.brisalio.autour.FullTextSearch;
import com.brisalio.db.CacheGenerator;
import com.brisalio.db.FtsGenerator;
import com.brisalio.db.VersionedCachePath;

import java.io.File;

import org.codehaus.jackson.type.TypeReference;

public class SearchDb {

  public static abstract class InlineFtsGenerator<T> extends FtsGenerator<T> {
    /**
     * Null until onOpen is called, so getFts returns null if the generator was never opened.
     */
    private FullTextSearch fts;

    public InlineFtsGenerator(File path) {
      super(path);
    }

    @Override
    protected void onOpen(FullTextSearch fts) {
      this.fts = fts;
    }

    public FullTextSearch getFts() {
      return fts;
    }
  }

  public static FullTextSearch ensureStopFts0(Context context) {
    final String searchBase = "stop-";
    final String searchVersion = "0";
    File fts_path = versionedPath(context, searchBase, searchVersion, ".fts");
    // Keywords are added as plain text and the localized stop, section and image titles and
    // subtitles as HTML, all under the stop's uid; a stop with no localized data is indexed by
    // keywords only.
    FtsGenerator<Stop> fts0Generator = new InlineFtsGenerator<Stop>(fts_path) {
      @Override
      public void addItem(Stop stop) {
        addText(stop.keywords, stop.uid);
        Stop.StopByLanguage by_language = stop.byLanguage();
        if (by_language != null) {
          addHtml(by_language.title, stop.uid);
          for (Stop.StopSectionByLanguage section : by_language.sections) {
            addHtml(section.title, stop.uid);
            addHtml(section.subtitle, stop.uid);
            for (Stop.StopSectionByLanguage_Images image : section.images) {
              addHtml(image.title, stop.uid);
              addHtml(image.subtitle, stop.uid);
            }
          }
        }
      }
    };
    CacheGenerator.generate(Datastore.iterate(new TypeReference<Stop>() {}).iterator(), 
                            fts0Generator);
    // The cast is needed only because the generator is held as FtsGenerator, which has no getFts.
    return ((InlineFtsGenerator<Stop>) fts0Generator).getFts();
  }

  public static File versionedPath(Context context, String prefix, String version, String extension) {
    VersionedCachePath path = new VersionedCachePath(context, prefix, extension);
    // The key joins snapshot, language and version with dashes; for snapshot 42, language "en" and
    // version "0" it is "42-en-0".
    String keyVersion = Datastore.get_active_snapshot() + "-" + Datastore.get_language() +
        "-" + version;
    return path.deleteOldFiles(keyVersion);
  }
}
