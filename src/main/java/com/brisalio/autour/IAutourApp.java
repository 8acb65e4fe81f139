package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The app that runs inside Autour. AutourApplication creates the project's subclass by name
 * (com.brisalio.autour.AutourApp) and hands it the start, stop and configuration events; the
 * hooks here do nothing unless a subclass overrides them.
 */
public abstract class IAutourApp {

	/**
	 * The project's configuration, read by name from Project and Theme.
	 */
	public abstract AutourConfig getConfig();

	/**
	 * Called once from AutourApplication.onCreate, before the Datastore starts.
	 */
	public void onInit(Context applicationContext) {
	}

	/**
	 * Called from AutourApplication.onCreate, only when a snapshot is active.
	 */
	public void onConfigure(Context applicationContext) {
	}

	/**
	 * Starts the app once the launcher has its data.
	 *
	 * @return true when the app has started; false when it calls
	 * {@link Autour#appStartedCallback()} itself later.
	 */
	public boolean onStart(Autour currentActivity) {
		// With the default, the app counts as started as soon as this returns.
		return true;
	}

	/**
	 * Called when the launcher resets a started app, the counterpart of onStart.
	 */
	public void onStop(Autour currentActivity) {
	}

	public void onPause(Autour currentActivity) {
	}

	public void onResume(Autour currentActivity) {
	}

	/**
	 * The mediator that joins the loader to the activities; LoaderMediator.create keeps the one
	 * made here.
	 */
	public LoaderMediator createLoaderMediator() {
		// Override to supply a LoaderMediator subclass; this is the only place the app chooses it.
		return new LoaderMediator();
	}

	/**
	 * Lets the app change the Resources configuration of an activity.
	 *
	 * @return true when newConfig was changed and must be applied.
	 */
	public boolean resetConfiguration(Activity activity, Configuration newConfig) {
		// By default the configuration is left unchanged and nothing is applied.
		return false;
	}
}
