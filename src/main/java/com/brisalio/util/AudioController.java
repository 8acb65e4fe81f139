/*
 * Offers typed factory methods that build audio controllers through MediaController's generic
 * factories, passing AudioController.class so each returns this type.
 */
package com.brisalio.util;

import android.net.Uri;

import com.brisalio.autour.db.FileVersion;

import javax.annotation.Nullable;

public class AudioController extends MediaController {
	
	public static AudioController audioControllerForFile(@Nullable FileVersion file) {
		return MediaController.controllerForFile(AudioController.class, file);
	}
	
	public static AudioController audioControllerForRaw(int rawID) {
		return MediaController.controllerForRaw(AudioController.class, rawID);
	}
	
	public static AudioController audioControllerForURI(@Nullable Uri uri) {
		return MediaController.controllerForURI(AudioController.class, uri);
	}
	
	public static AudioController audioControllerForActiveFile() {
		return MediaController.controllerForActiveFile(AudioController.class);
	}
	
	public static AudioController audioControllerEmpty() {
		return MediaController.emptyController(AudioController.class);
	}
	
	/**
	 * Protected, so instances come from the factories; either argument may be null.
	 */
	protected AudioController(@Nullable FileVersion file, @Nullable Uri uri) {
		super(file, uri);
	}
}
