/*
 * Names cache files as prefix, version, suffix inside one directory and removes files left from
 * other versions.
 */
package com.brisalio.db;

import android.content.Context;

import com.brisalio.util.FileCache;

import java.io.File;

public class VersionedCachePath {
	private File cacheDir;
	private String prefix, suffix;

	public VersionedCachePath(File cacheDir, String prefix, String suffix) {
		this.cacheDir = cacheDir;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public VersionedCachePath(Context context, String prefix, String suffix) {
		this(FileCache.cacheDir(context).getAbsoluteFile(), prefix, suffix);
	}

	public File getFile(String version) {
		// For example prefix "poi_", version "7" and suffix ".bin" give poi_7.bin.
		return new File(cacheDir, prefix + version + suffix);
	}

	public File deleteOldFiles(String version) {
		File current = getFile(version);
		File[] files = cacheDir.listFiles();
		// listFiles() returns null when the directory does not exist
		if (files != null)
		{
			for (File f : files)
			{
				// Any other file whose name starts with prefix and ends with suffix counts as an
				// old version, so poi_6.bin would be deleted while poi_7.bin stays.
				if (!f.equals(current) && f.getName().startsWith(prefix) && f.getName().endsWith(suffix))
				{
					f.delete();
				}
			}
		}
		// The current file is returned as a path only; it is not created here.
		return current;
	}
}
