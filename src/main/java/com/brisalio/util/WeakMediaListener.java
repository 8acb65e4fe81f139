/*
 * Forwards each MediaListener callback to a listener held only weakly, so the listener can still
 * be garbage-collected while this object stays registered. Once the listener is collected, every
 * callback does nothing.
 */
package com.brisalio.util;

import java.lang.ref.WeakReference;

public class WeakMediaListener extends WeakReference<MediaListener>
		implements MediaListener {

	public WeakMediaListener(MediaListener referent) {
		super(referent);
	}

	public void onMediaLoaded(MediaController controller) {
		// The referent is read once into a local so that it cannot be cleared between the null
		// check and the forwarded call.
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaLoaded(controller);
	}
	
	public void onMediaPrepared(MediaController controller) {
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaPrepared(controller);
	}
	
	public void onMediaStarted(MediaController controller) {
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaStarted(controller);
	}
	
	/**
	 * The three millisecond positions are passed through unchanged.
	 */
	public void onMediaPosition(MediaController controller, int prevMsec, int nextMsec, int totalMsec) {
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaPosition(controller, prevMsec, nextMsec, totalMsec);
	}
	public void onMediaStopped(MediaController controller) {
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaStopped(controller);
	}
	
	public void onMediaCompletion(MediaController controller) {
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaCompletion(controller);
	}
	
	public void onMediaUnloaded(MediaController controller) {
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaUnloaded(controller);
	}
	
	public void onMediaInfo(MediaController controller, MediaController.Info info) {
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaInfo(controller, info);
	}

	public void onMediaError(MediaController controller, MediaController.Error error) {
		MediaListener referent = get();
		if (referent == null) return;
		referent.onMediaError(controller, error);
	}
}
