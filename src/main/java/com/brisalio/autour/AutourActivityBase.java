package com.brisalio.autour;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;
import com.brisalio.autour.loader.SelectLanguageOperation;
import com.brisalio.util.ActivityBase;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtilsProxy;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Base class for activities running in Autour. It resets the configuration and locale,
 * reports the activity lifecycle to the LoaderMediator and restores accessibility focus
 * on resume.
 */
public class AutourActivityBase extends ActivityBase {
	/**
	 * Held weakly so a stored landing view does not keep a destroyed view hierarchy alive.
	 */
	private WeakReference<View> accessibilityLandingViewRef = new WeakReference<>(null);

	/**
	 * Focus is kept as a path of child indexes instead of a View reference, so it can be found
	 * again after the hierarchy changes.
	 */
	private List<Integer> outgoingFocusViewPath = ImmutableList.of();

	private boolean preferOutgoingFocusView = false;

	/**
	 * Tells the LoaderMediator that the application has loaded.
	 */
	public void startApp() {
		LoaderMediator.get().applicationIsLoaded();
	}

	/**
	 * Restarts the app by bringing the Autour activity back to the front with the
	 * restart action.
	 * 
	 * @return true, as the restart has been scheduled.
	 */
	public boolean stopApp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent bootstrapAutour = new Intent(AutourActivityBase.this, Autour.class);
				bootstrapAutour.setAction(Autour.RESTART_APP);
				bootstrapAutour.putExtra(Autour.RESTART_APP, true);
				bootstrapAutour.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(bootstrapAutour);
			}
		});

		return true;
	}

	/**
	 * Quits the entire Autour application by bringing the Autour activity back to
	 * the front with the quit action.
	 */
	public void mediatorQuit() {
		Intent quitAutour = new Intent(AutourActivityBase.this, Autour.class);
		quitAutour.setAction(Autour.QUIT_APP);
		quitAutour.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(quitAutour);
	}

	/**
	 * Sets the language through {@link SelectLanguageOperation#setLanguage}.
	 */
	@Deprecated
	public void setLanguage(String language) {
		SelectLanguageOperation.setLanguage(this, language);
	}
	
	@Override
	protected String appname() {
		return getConfig().getSiteIdentifier();
	}

	/**
	 * Gets the autour app from the android application.
	 */
	protected static IAutourApp getApp() {
		AutourApplication parentApp =  AutourApplication.getInstance();
		return parentApp.getApp();
	}

	public static AutourConfig getConfig() {
		return getApp().getConfig();
	}

	/**
	 * Lets the app reset the Resources configuration as needed, then applies the locale.
	 */
	protected void resetConfiguration() {
		Configuration config = getResources().getConfiguration();
		if(getApp().resetConfiguration(this, config)){
			getResources().updateConfiguration(config, null);
		}

		SelectLanguageOperation.setLocale(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		resetConfiguration();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Applies the configuration and locale before super.onCreate, so resources loaded while
		// building the view use them.
		resetConfiguration();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TristanLogger.onStartActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LoaderMediator.removeActivity(this);
		TristanLogger.onStopActivity(this);
	}

	@Override
	protected void onResume() {
		resetConfiguration();
		super.onResume();
		LoaderMediator.resume(this);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Uses the preferred candidate and falls back to the other if it is null. The saved path
		// is then cleared, so it is used only on the first resume after a pause.
		requestAccessibilityFocus(preferOutgoingFocusView
				? ObjectUtils.ifNotNullElseNullable(getOutgoingFocusView(), getAccessibilityLandingView())
				: ObjectUtils.ifNotNullElseNullable(getAccessibilityLandingView(), getOutgoingFocusView()));
		setOutgoingFocusView(null);
	}

	@Override
	protected void onPause() {
		// Find the focused accessibility element in this activity
		setOutgoingFocusView(findFocusedAccessibilityElement());

		LoaderMediator.pause();
		super.onPause();
	}

	public static void requestAccessibilityFocus(@Nullable final View landingView) {
		if (landingView == null) {
			return;
		}

		// Request the focus after a short delay.
		landingView.postDelayed(new Runnable() {
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public void run() {
				View toFocus = landingView;

				// A view that is not important for accessibility takes touch focus first, and its
				// focused descendant receives accessibility focus instead.
				if (!toFocus.isImportantForAccessibility()) {
					landingView.requestFocusFromTouch();

					View focused = landingView.findFocus();
					if (focused != null) {
						toFocus = focused;
					} else {
						Log.e(getClass().getSimpleName(), "Landing view is not accessible and has no touch focusable view: " + landingView);
					}
				}

				toFocus.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
			}
		}, 200L);
	}

	/**
	 * Finds the view currently holding accessibility focus in the view hierarchy. Called by
	 * {@link AutourActivityBase#onPause()} in order to restore this focus on resume.
	 *
	 * @return The view tagged as having accessibility focus.
	 */
	@Nullable
	public View findFocusedAccessibilityElement() {
		return findFocusedAccessibilityElementIn(getWindow().getDecorView().getRootView());
	}

	@Nullable
	private View findFocusedAccessibilityElementIn(View view) {
		// isAccessibilityFocused needs Lollipop, so older versions never save focus.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		} else if (view.isAccessibilityFocused()) {
			return view;
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				View resultContender = findFocusedAccessibilityElementIn(((ViewGroup)view).getChildAt(i));
				if (resultContender != null) {
					return resultContender;
				}
			}
		}

		return null;
	}

	/**
	 * Gets the landing view for the start-up flow of this activity with respect to accessibility.
	 */
	@Nullable
	public View getAccessibilityLandingView() {
		return accessibilityLandingViewRef.get();
	}

	/**
	 * Sets the intended accessibility landing view for the start-up flow of this activity.
	 */
	public void setAccessibilityLandingView(@Nullable View view) {
		accessibilityLandingViewRef = new WeakReference<>(view);
	}

	/**
	 * Gets a reference to a view intended to have focus resume after returning to this
	 * activity.
	 */
	@Nullable
	public View getOutgoingFocusView() {
		return ViewUtilsProxy.resolveViewPath(this, outgoingFocusViewPath, null);
	}

	/**
	 * Sets the view to get accessibility focus back when returning to this activity.
	 * The view is held as its path in the view hierarchy.
	 */
	public void setOutgoingFocusView(@Nullable View view) {
		this.outgoingFocusViewPath = ViewUtilsProxy.getViewPathIn(view, this);
	}

	/**
	 * Determines the preference between the two candidate initial focus views from
	 * {@link #getOutgoingFocusView()} and {@link #getAccessibilityLandingView()}.
	 * The {@link #getOutgoingFocusView()} is preferred on resume
	 * when this is set to true. Otherwise, the default focus landing view is preferred.
	 */
	public boolean isPreferOutgoingFocusView() {
		return preferOutgoingFocusView;
	}

	/**
	 * Sets the preference between the two candidate initial focus views from
	 * {@link #getOutgoingFocusView()} and {@link #getAccessibilityLandingView()}.
	 * The {@link #getOutgoingFocusView()} is preferred on resume
	 * when this is set to true. Otherwise, the default focus landing view is preferred.
	 */
	public void setPreferOutgoingFocusView(boolean preferOutgoingFocusView) {
		this.preferOutgoingFocusView = preferOutgoingFocusView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// startTracking lets a long back press reach onKeyLongPress. Returning true holds back
			// the default handling of the press.
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Show a toast for the device ID.
			showToast(Platform.getDeviceID(), this);
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Show a long toast with large white monospace text on a black background.
	 */
	public void showToast(String message, Context context) {
		final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		TextView tv = new TextView(context);
		tv.setBackgroundColor(Color.BLACK);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(30);
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setPadding(10, 10, 10, 10);
		tv.setText(message);
		toast.setView(tv);
		toast.show();
	}

}
