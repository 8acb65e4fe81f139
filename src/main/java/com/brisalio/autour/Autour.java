package com.brisalio.autour;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Debug;
import com.brisalio.util.FileCache;

/**
 * The launcher activity. It shows a splash screen while the app loads and
 * starts the app once the data is ready.
 */
public class Autour extends SplashActivity {
	public static final boolean DEBUG_TRACE_APP = false;
	public static final boolean DEBUG_TRACE_STARTUP = false;

	public static final int BASIC_MODE_REQUEST_CODE = 982;
	public static final String RESTART_APP = "com.brisalio.autour.RESTART_APP";
	public static final String QUIT_APP = "com.brisalio.autour.QUIT_APP";

	/**
	 * appStarting and appStarted are read and written only under appStartedMutex, because startApp
	 * can be reached again from posted callbacks and by other callers.
	 */
	private Object appStartedMutex;
	private boolean appStarted;
	private boolean appStarting;

	private Handler handler;
	
	/**
	 * Gets the active Android Application.
	 */
	public static Application getAndroidApplication() {
		return AutourApplication.getInstance();
	}

	public static FileCache getFileCache() {
		return AutourApplication.getInstance().getFileCache();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, so any callback reaching startApp during creation already
		// has a handler.
		handler = new Handler();

		super.onCreate(savedInstanceState);

		Debug.tag = ("Autour " + AutourActivityBase.getConfig().getSiteIdentifier()).replace(' ', '_');
		Debug.startTrace("autour", DEBUG_TRACE_APP);
		Debug.startTrace("autour_startup", DEBUG_TRACE_STARTUP);
		appStartedMutex = new Object();
		// Restores the started flag after recreation, so startup is not rerun.
		appStarted = savedInstanceState != null && savedInstanceState.getBoolean("AppStarted", false);

		showSplash();

		Bundle b = getIntent().getExtras();
		if (b != null && b.getBoolean(RESTART_APP)) {
			// Restarting: create a fresh loader mediator that forces a snapshot check.
			LoaderMediator.create(LoaderMediator.KLoaderStart.FORCE_SNAPSHOT_CHECK);
		}
	}
	
	/**
	 * launch an activity that will run before the application initialization.
	 * when that activity completes, the application initialization will start.
	 */
	public void launchBasicMode(Class<? extends Activity> c) {
		final Intent intent = new Intent(this, c);
		startActivityForResult(intent, BASIC_MODE_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == BASIC_MODE_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK){
				LoaderMediator.get().resumeFromBasicMode();
			} else  if(resultCode == Activity.RESULT_CANCELED){
				finish();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		Debug.stopTrace(DEBUG_TRACE_APP || DEBUG_TRACE_STARTUP);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		setWakeLock(false);

		// Drops pending startApp retries and hideSplash posts so they cannot run while paused.
		handler.removeCallbacksAndMessages(null);

		synchronized(appStartedMutex) {
			if(appStarted) {
				AutourActivityBase.getApp().onPause(this);
			} else if(appStarting) {
				// A start that is still in progress when pausing is abandoned. The next resume
				// starts it again.
				stopApp();
			}
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (QUIT_APP.equals(getIntent().getAction())) {
			// Quitting ends here: the rest of onResume would start the app again.
			finish();
			return;
		}

		synchronized(appStartedMutex) {
			LoaderMediator.get().applicationIsResuming();
			
			if(appStarted) {
				hideSplash();
				AutourActivityBase.getApp().onResume(this);
			} else {
				if(splashesReady()) {
					showSplash();
				}
				
				if(LoaderMediator.isDataReady()) {
					startApp();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		synchronized(appStartedMutex) {
			outState.putBoolean("AppStarted", appStarted);
		}
	}	

	/**
	 * Sleeps for the given time, unless the current activity is the launcher activity
	 * and the app has not started yet, in which case it returns immediately.
	 */
	public static void sleepIfAppStarted(long msecs) {
		// Skips the delay only while the launcher activity is still starting up. Once started, or
		// from any other activity, it sleeps.
		AutourActivityBase act = LoaderMediator.getActivityContext();
		if(act instanceof Autour) {
			Autour autour = (Autour)act;
			synchronized(autour.appStartedMutex) {
				if(!autour.appStarted) {
					return;
				}
			}
		}
		try {
			Thread.sleep(msecs);
		} catch (InterruptedException e) {
			// Do nothing
		}
	}
	
	@Override
	public void startApp() {
		synchronized(appStartedMutex) {
			if(!appStarted && !appStarting) {
				// Retries every 500 ms until the splashes finish. The posted retries are cleared
				// in onPause.
				if(!splashesFinished()) {
					// Give splashes a chance to finish, then try again.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startApp();
						}
					}, 500);
					return;
				}

				appStarting = true;

				Datastore.autopurchase();

				// When onStart returns false, startup goes on asynchronously and
				// appStartedCallback is expected to be called later.
				if(AutourActivityBase.getApp().onStart(this)) {
					appStartedCallback();
				}
			}
		}
	}

	/**
	 * Marks the app as started once startup has completed and hides the splash.
	 * @return true on success, false if redundant/no effect.
	 */
	public boolean appStartedCallback() {
		synchronized(appStartedMutex) {
			// Takes effect only between startApp and completion, so duplicate or late callbacks
			// return false.
			if(appStarting && !appStarted) {
				appStarted = true;
				LoaderMediator.get().applicationIsLoaded();
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideSplash();
					}
				});
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean stopApp() {
		synchronized(appStartedMutex) {
			if(appStarted || appStarting) {
				if(appStarted) {
					AutourActivityBase.getApp().onStop(this);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSplash(true);
					}
				});
				resetApp();
			}
			// Always returns false, unlike the base class, which returns true when a restart is
			// scheduled.
			return false;
		}
	}

	public void resetApp() {
		synchronized(appStartedMutex) {			
			appStarting = false;
			appStarted = false;
		}
	}
}
