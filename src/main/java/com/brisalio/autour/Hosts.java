package com.brisalio.autour;

import android.net.Uri;

import com.brisalio.autour.db.FileVersion;

import java.util.Locale;

/**
 * Addresses on the content server, built from the configured server address (Project's
 * SERVER_ADDRESS, set from the {@value Project#SERVER_SETTING} setting).
 */
public class Hosts {

	/**
	 * The model JSON of one version of an item.
	 */
	public static String address_for_model(long uid, long version_id) {
		// Locale.US keeps the digits ASCII whatever the device locale. Uid 42, version 7 gives the
		// server address followed by /api/3.0/version/42/7.json.
		return String.format(Locale.US, "%s/api/3.0/version/%d/%d.json", server(), uid, version_id);
	}

	/**
	 * The content of one version of a file.
	 */
	public static String address_for_blob(long uid, long version_id) {
		return String.format(Locale.US, "%s/api/3.0/blob/%d/%d", server(), uid, version_id);
	}

	/**
	 * A video played from the server while it is not on the device: the file's own content.
	 */
	public static Uri address_for_video_stream(FileVersion file) {
		return Uri.parse(address_for_blob(file.uid, file.version_id));
	}

	private static String server() {
		// The address is read on every call and not kept, so a new server address applies to the
		// next address built.
		return AutourActivityBase.getConfig().getServerAddress();
	}
}
