package com.brisalio.db;

import android.text.Html;

import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.regex.Pattern;

/**
 * Builds a FullTextSearch from the items CacheGenerator.generate feeds it and keeps it in the
 * cache file at path, which later runs read back instead of building it again.
 */
public abstract class FtsGenerator<T> extends CacheFileGenerator<T, FullTextSearch> {
	/**
	 * Any run of characters that are neither letters nor digits separates two words.
	 */
	private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

	public FtsGenerator(File path) {
		super(new FtsCacheFile(path));
	}

	/**
	 * Indexes each word of the text under uid, normalised as Datastore.lazyTextQuery normalises
	 * queries. A null text adds nothing.
	 */
	protected void addText(String text, long uid) {
		if (text == null)
			return;
		// The text goes through Util.removeAccents and is lower-cased before it is split, so case
		// never tells two indexed words apart.
		for (String word : NON_WORD.split(Util.removeAccents(text).toLowerCase()))
		{
			// split gives an empty first piece when the text starts with a separator; it is
			// skipped so that no empty word is indexed.
			if (word.length() > 0)
				value.add(word, uid);
		}
	}

	/**
	 * Like addText, on the text the markup shows.
	 */
	protected void addHtml(String html, long uid) {
		if (html != null)
			addText(Html.fromHtml(html).toString(), uid);
	}

	/**
	 * Stores the index in FullTextSearch's own write/read format. emptyValue gives a new, empty
	 * FullTextSearch on each call.
	 */
	private static class FtsCacheFile extends CacheFile<FullTextSearch> {
		FtsCacheFile(File file) {
			super(file);
		}

		@Override
		protected void doWrite(DataOutputStream stream, FullTextSearch value) throws Exception {
			value.write(stream);
		}

		@Override
		protected FullTextSearch doRead(DataInputStream stream) throws Exception {
			return FullTextSearch.read(stream);
		}

		@Override
		public FullTextSearch emptyValue() {
			return new FullTextSearch();
		}
	}
}
