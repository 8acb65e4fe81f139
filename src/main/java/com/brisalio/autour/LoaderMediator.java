/*
 * Coordinates a content loader with the app's activities, deciding when to fetch a snapshot,
 * refresh the device record or run a full update. Requests arrive as events from resumes, charge
 * changes, timers and restarts. They are queued and evaluated against the active device whenever
 * the mediator is WAITING or FAILED, and runEvents reduces them to one MediatorTask that startTask
 * maps onto a Loader call. Loader callbacks such as loaderIsComplete move the state back to
 * WAITING, which restarts repeating timers whose delays come from per-device schedule strings
 * parsed by durationUntilNext. Work that touches the activity is queued and posted to the current
 * activity's handler one item at a time, only while an activity is resumed, and some callers block
 * until their item has run.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.squareup.seismic.ShakeDetector;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.autour.dialogs.AGProgressDialog;
import com.brisalio.autour.loader.Loader;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Serves AutourIAP as its data source through getDownloadSetForIAPTag, and listens to its own
 * dialogs so it can track which ones are still shown.
 */
public class LoaderMediator implements AutourIAP.DataSource, AGDialogController.Listener
{
	private static final boolean DEBUG_LOADERMEDIATOR = true;

	/**
	 * Fallback period, used for a "0" minute tag, a tag that is neither a number nor a valid
	 * expression, and an expression with no matching day.
	 */
	private static final int DEFAULT_DURATION_MIN = 60;     // minutes

	/**
	 * Shared mediator built by the first create() call; pause, resume, removeActivity, isDataReady
	 * and batteryChargeStateChanged check it for null before use.
	 */
	private static LoaderMediator instance = null;

	private Loader loader;

	/**
	 * Activities added and not yet removed; onResume treats an empty set as a resume from sleep.
	 */
	private final Set<Activity> foregroundActivities = Sets.newHashSet();

	/**
	 * Set by applicationIsResuming and cleared when stopApp succeeds; the progress dialog is only
	 * shown while it is true.
	 */
	private boolean resuming;

	/**
	 * True once content is usable: set on the first loader completion or by
	 * applicationCanContinue, and cleared by stopApp and by a forced restart in create().
	 */
	private boolean dataReady;

	/**
	 * Set when create() asks for a new snapshot. It lets addEvent accept that request even during
	 * UPDATE and keeps loaderIsComplete from treating the completion as a first load. It is
	 * cleared when the SNAPSHOT task starts.
	 */
	private boolean restarting;

	public enum KLoaderStart {
		BOOTSTRAP,
		FORCE_SNAPSHOT_CHECK
	}

	/**
	 * Mediator states. WAITING is idle with timers running, WAITING_APP follows the first complete
	 * load until applicationIsLoaded, and FAILED can only be left for SNAPSHOT; each of the others
	 * has a loader job running.
	 */
	public enum MediatorTask {
		SNAPSHOT,
		WAITING_APP,
		WAITING,
		DEVICE,
		UPDATE,
		FAILED
	}

	/**
	 * Loader jobs; startLoaderTask maps each one to a single Loader call.
	 */
	public enum LoaderTask {
		ENSURE_SNAPSHOT,
		ENSURE_SNAPSHOT_PROMPTING_LANGUAGE,
		ENSURE_UPDATED_DEVICE,
		ENSURE_UPDATE
	}

	/**
	 * Activity that receives queued notifications; onResume sets it, onPause clears it, and
	 * notifications read it under this monitor.
	 */
	private AutourActivityBase app;
	/**
	 * Time the mediator last left UPDATE, used as the pivot for the update schedules; null until
	 * the first update ends.
	 */
	private DateTime lastUpdateTime = null;

	/**
	 * Runnables waiting for the activity's handler, which stay queued while no activity is
	 * resumed. The queue object is also the monitor that blocking callers wait on.
	 */
	private final Queue<Runnable> app_notifications = new ConcurrentLinkedQueue<>();

	/**
	 * Progress dialog shown while the loader works during a resume; set back to null when it is
	 * dismissed.
	 */
	private AGDialogController loaderDialogController;
	/**
	 * Dialog from showDialog; only one is kept, and presenting another dismisses it.
	 */
	private AGDialogController currentDialogController;

	private boolean loaderInProgress;

	// mediator state
	private Handler handler = new Handler();

	/**
	 * Current state, changed only through startTask apart from the direct reset in create().
	 */
	private MediatorTask task = MediatorTask.SNAPSHOT;
	/**
	 * Battery broadcast receiver registered in create(); isCharging reads its state.
	 */
	private PowerConnectionReceiver power = new PowerConnectionReceiver();
	/**
	 * A pending request that is asked for its task only when runEvents runs, so it sees the active
	 * device as it is then rather than when it was added.
	 */
	private interface IMediatorEvent {
		MediatorTask taskToStart(Device device);
	}
	/**
	 * Pending requests, guarded by this monitor.
	 */
	private List<IMediatorEvent> events = new ArrayList<IMediatorEvent>();

	// Code to handle in-app purchases
	private AutourIAP iap = new AutourIAP(this);

	public LoaderMediator()
	{
		// shakeDetector is declared further down, but field initializers run before this body, so
		// it already exists here.
		shakeDetector.setSensitivity(15);
	}

	public static void create(KLoaderStart load)
	{
		if (instance == null)
		{
			// The app builds the mediator, so it can supply a subclass. The snapshot job then
			// starts without going through startTask, so no timers start yet.
			instance = AutourActivityBase.getApp().createLoaderMediator();

			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Autour.getAndroidApplication().registerReceiver(instance.power, intentFilter);

			instance.loader = new Loader();
			instance.task = MediatorTask.SNAPSHOT;
			instance.startLoaderTask(LoaderTask.ENSURE_SNAPSHOT);
		}
		else
		{
			synchronized (instance)
			{
				// A BOOTSTRAP call on a live mediator does nothing unless it has failed; any other
				// start reason, or a failure, queues a fresh snapshot. Example:
				// FORCE_SNAPSHOT_CHECK while WAITING runs the event at once, runEvents picks
				// SNAPSHOT, and startTask calls loader.start().
				if (load != LoaderMediator.KLoaderStart.BOOTSTRAP || instance.task == MediatorTask.FAILED)
				{
					Log.i("loader", "dataReady = false: create()");
					instance.dataReady = false;
					instance.restarting = true;

					IMediatorEvent refreshSnapshot = new IMediatorEvent() {
						@Override
						public MediatorTask taskToStart(Device device) {
							return MediatorTask.SNAPSHOT;
						}
					};
					instance.addEvent(refreshSnapshot);
				}
			}
		}
	}

	public static LoaderMediator get()
	{
		return instance;
	}

	public static void pause()
	{
		if (DEBUG_LOADERMEDIATOR) {
			Debug.print("Pausing loader events");
		}
		if (instance != null) {
			instance.onPause();
		}
	}

	protected void onPause()
	{
		// Cleared under the monitor that notifications run under, so none starts after this
		// returns; queued ones wait until onResume schedules them again.
		synchronized (this) {
			app = null;
		}
		shakeDetector.stop();
	}

	public void tryToLaunchBasicMode()
	{
		// Goes through the notification queue, so it waits for a resumed activity. If there is no
		// basic-mode class or the activity is not an Autour, it falls back to queueing the
		// application fetch.
		runOnUiThread(new Runnable() {
			@Override public void run() {
				Class<? extends Activity> cls = getBasicModeActivity();
				if (null != cls && getActivityContext() instanceof Autour) {
					((Autour)getActivityContext()).launchBasicMode(cls);
				}
				else {
					loader.queueApplicationFetchFromBasicMode();
				}
			}
		});
	}

	public void resumeFromBasicMode()
	{
		loader.queueApplicationFetchFromBasicMode();
	}

	public static void removeActivity(Activity activity)
	{
		if (instance != null) instance.onRemoveActivity(activity);
	}

	public void onRemoveActivity(Activity activity)
	{
		foregroundActivities.remove(activity);
	}

	public static void addActivity(Activity activity)
	{
		instance.onAddActivity(activity);
	}

	protected void onAddActivity(Activity activity)
	{
		foregroundActivities.add(activity);
	}

	public static void resume(AutourActivityBase aa)
	{
		if (DEBUG_LOADERMEDIATOR) {
			Debug.print("Resuming loader events");
		}
		if (instance != null) instance.onResume(aa);
	}

	protected boolean isResumeFromSleep()
	{
		return foregroundActivities.isEmpty();
	}

	protected void onResume(AutourActivityBase aa)
	{
		// Checked before this activity is added: an empty set means no activity was in front, so
		// the device gets rechecked.
		boolean is_resume_from_sleep = isResumeFromSleep();

		onAddActivity(aa);

		synchronized (this)
		{
			app = aa;
			if (is_resume_from_sleep)
			{
				// When the mediator is WAITING and is_update_on_resume is false, this first event
				// moves it to DEVICE and is dropped. The second event stays queued and is
				// evaluated against the refreshed device once the job returns to WAITING, where it
				// resolves to WAITING.
				addEvent(new IMediatorEvent() {
					@Override
					public MediatorTask taskToStart(Device device) {
						return device != null && device.is_update_on_resume() ? MediatorTask.UPDATE : MediatorTask.DEVICE;
					}
				});
				addEvent(new IMediatorEvent() {
					@Override
					public MediatorTask taskToStart(Device device) {
						return device != null && device.is_update_on_resume() ? MediatorTask.UPDATE : MediatorTask.WAITING;
					}
				});
            }
		}

		// Delivers anything that was queued while no activity was resumed.
		schedule_notifications(); // start sending notifications to aa

		// A false result is only logged, and the resume continues without shake detection.
		if ( ! shakeDetector.start((SensorManager)aa.getSystemService(Context.SENSOR_SERVICE))) {
			TristanLogger.log("LoaderMediator - device does not support shake detection");
		}
	}

	public void applicationIsResuming()
	{
		synchronized (this)
		{
			resuming = true;
		}

		// resuming is set before this, so the dialog check below can show the progress dialog if
		// the loader has reported work in progress.
		loader.resume();

		// If loader takes a long time to resume the activity,
		// we should put a "Loading…" dialog up somewhere. And
		// this is the place we check for that situation.

		showOrHideLoaderDialog();
	}

	public void applicationIsLoaded()
	{
		// Leaves WAITING_APP; entering WAITING restarts the timers and runs queued events.
		startTask(MediatorTask.WAITING);
	}

	public static boolean isDataReady() {
		if (instance == null) {
			return false;
		}
		else {
			synchronized (instance)
			{
				return instance.dataReady;
			}
		}
	}

	public static AutourActivityBase getActivityContext()
	{
		return instance.app;
	}

	public AutourIAP getIAP()
	{
		return iap;
	}

	protected boolean isItemMandatory(SnapshotItem item)
	{
		// An item needs both tests: a mandatory flag or tag, and either no content language or the
		// current one. A mandatory item in another language is not mandatory here.
		boolean is_mandatory = (0 != item.mandatory) || item.hasTag("mandatory");

		boolean is_language_ok = (0 == item.content_language.length()) ||
				item.content_language.equals(getApplicationLanguage());

		return is_mandatory && is_language_ok;
	}

	protected static boolean isCacheAll()
	{
		Device device = Datastore.get_active_device();
		// False when there is no active device.
		return (null != device) && device.is_cache_all();
	}

	protected static List<String> screenModifierTags()
	{
		android.app.Application app = Autour.getAndroidApplication();

		String screensizetag;
		if (Platform.isTabletDevice(app)) {
			screensizetag = "xlarge";   // tablet
		} else {
			screensizetag = "normal";   // phone
		}

		String densitytag;
		if (Platform.isHighDensityDevice(app)) {
			densitytag = "xhdpi";
		}
		else {
			densitytag = "mdpi"; // TODO - other densities than 160dpi?
		}

		// Most specific tag first; a high-density tablet gives "xlarge-xhdpi", "xlarge", "xhdpi".
		return Lists.newArrayList(screensizetag + "-" + densitytag, screensizetag, densitytag);
	}

	protected static boolean itemMatchesTags(SnapshotItem item, Collection<String> tagsToMatch)
	{
		// Null or empty tags match nothing; any single shared tag is enough.
		if (tagsToMatch != null) {
			for (String tag : tagsToMatch) {
				if (item.hasTag(tag)) {
					return true;
				}
			}
		}
		return false;
	}

	protected DownloadSet.IDownloadPred downloadPredFile()
	{
		// The cache flag and tag lists are captured once here, so the predicate keeps them even if
		// the device or purchases change later. An item qualifies by any one of the four tests.
		final boolean cacheAll = isCacheAll();
		final Collection<String> screenTags = screenModifierTags();
		final Collection<String> parcelTags = Datastore.get_purchased_tags();

		return new DownloadSet.IDownloadPred() {
			@Override
			public boolean shouldDownload(SnapshotItem item) {
				return cacheAll ||
						isItemMandatory(item) ||
						itemMatchesTags(item, screenTags) ||
						itemMatchesTags(item, parcelTags);
			}
		};
	}

	protected DownloadSet getRequiredDownloadset(long snapshot_id)
	{
		// Passes a predicate that accepts every item first and the file predicate second, for the
		// snapshot with this id.
		return DownloadSet.fromSnapshot(Datastore.get_snapshot(snapshot_id),
				new DownloadSet.IDownloadPred() {
					@Override
					public boolean shouldDownload(SnapshotItem item) {
						return true;
					}
				},
				downloadPredFile());
	}

	@Override
	public DownloadSet getDownloadSetForIAPTag(final String tag)
	{
		// Uses the active snapshot with a first predicate that accepts nothing and a second that
		// accepts only items carrying the purchased tag.
		return DownloadSet.fromSnapshot(Datastore.get_active_snapshot(),
				new DownloadSet.IDownloadPred()
				{
					public boolean shouldDownload(SnapshotItem item)
					{
						return false;
					}
				},
				new DownloadSet.IDownloadPred()
				{
					public boolean shouldDownload(SnapshotItem item)
					{
						return item.hasTag(tag);
					}
				});
	}

	public static String formatDownloadSize(String format, long bytes)
	{
		// bytes / 1024 gives kilobytes; above 1024 KB the value is divided again and shown in
		// megabytes. Example: 3,145,728 bytes gives 3072 KB, then 3.0 with the megabyte units.
		double d = ((double)bytes) / 1024.0;
		double kb = d;

		if (kb > 1024.0) {
			d /= 1024.0;
		}

		Object[] args = new Object[0];
		String units = (kb > 1024.0) ? S.MEGABYTES(args) : S.KILOBYTES(args);

		try {
			// The format gets the size as its first argument and the unit text as its second. A
			// format that cannot take them falls back to a whole-number size followed by the
			// units.
			return String.format(StringUtils.getNumberDisplayLocale(), format, d, units);
		}
		catch (IllegalFormatException e) {
			return String.format(StringUtils.getNumberDisplayLocale(), "%1.0f %s", d, units);
		}
	}

	private synchronized void addEvent(IMediatorEvent event)
	{
		// Ignore all add events while in the "UPDATE" state, unless restarting.
		if ((task != MediatorTask.UPDATE) || restarting) {
			events.add(event);
			// Events run at once only when idle or failed; in any other state they stay queued
			// until the job returns the mediator to WAITING.
			if ((task == MediatorTask.WAITING) || (task == MediatorTask.FAILED)) {
				runEvents();
			}
		}
	}

	private synchronized void runEvents()
	{
		// Reduces all events to one task. A DEVICE answer takes over and its event is dropped;
		// SNAPSHOT also takes over; UPDATE only replaces WAITING. Example: answers [UPDATE,
		// DEVICE, WAITING] give DEVICE, and the UPDATE and WAITING events are kept for the next
		// run.
		MediatorTask task = MediatorTask.WAITING;
		Device device = Datastore.get_active_device();
		List<IMediatorEvent> new_events = new ArrayList<IMediatorEvent>(events.size());
		for (IMediatorEvent event : events) {
			MediatorTask eventTask = event.taskToStart(device);
			if (eventTask != MediatorTask.DEVICE)
			{
				new_events.add(event);
				if (((eventTask == MediatorTask.UPDATE) && (task == MediatorTask.WAITING)) ||
						(eventTask == MediatorTask.SNAPSHOT)) task = eventTask;
			}
			else
			{
				task = eventTask;
			}
		}

		if (task == MediatorTask.DEVICE) {
			// keep the events that did not ask for a device update.
			events = new_events;
		}
		else {
			// Any other result consumes every event, including ones whose answer was overridden;
			// they are not asked again.
			events.clear();
		}

		// Re-entrant: startTask(WAITING) calls runEvents again, which returns through startTask at
		// once when the result equals the current task.
		startTask(task);
	}

	private synchronized void startTask(MediatorTask task)
	{
		Debug.print("LoaderMediator.startTask: "+this.task+" -> "+task);
		// Re-entering the current state does nothing, which ends the WAITING, runEvents, WAITING
		// recursion.
		if (task == this.task) return;

		// Timers run only while idle; leaving WAITING or FAILED stops them so none fires during a
		// loader job.
		if ((this.task == MediatorTask.WAITING) || (this.task == MediatorTask.FAILED)) {
			stopAllTimers();
		}

		if (this.task == MediatorTask.UPDATE) {
			// Recorded when an update ends, before the next state is set, so restartTimers
			// measures the schedule from it.
			lastUpdateTime = new DateTime();
		}
		if (this.task == MediatorTask.FAILED) {
			// FAILED can only be left for SNAPSHOT; any other request is dropped here, after the
			// timers have been stopped.
			if (task != MediatorTask.SNAPSHOT) return;
		}
		this.task = task;
		if (task == MediatorTask.DEVICE) {
			startLoaderTask(LoaderTask.ENSURE_UPDATED_DEVICE);
		}
		else if (task == MediatorTask.UPDATE) {
			startLoaderTask(LoaderTask.ENSURE_UPDATE);
		}
		else if (task == MediatorTask.SNAPSHOT) {
			restarting = false;
			// Clears the persisted failure flag before the snapshot job starts.
			setFailed(false);
			startLoaderTask(LoaderTask.ENSURE_SNAPSHOT);
		}
		else if (task == MediatorTask.WAITING) {
			// Timers first, then pending events, which may move straight to another task.
			restartTimers();
			runEvents();
		} else if (task == MediatorTask.FAILED) {
			setFailed(true);
		}
	}

	private void startLoaderTask(LoaderTask task)
	{
		switch (task)
		{
		case ENSURE_SNAPSHOT:
			loader.start();
			break;
		case ENSURE_SNAPSHOT_PROMPTING_LANGUAGE:
			loader.chooseLanguage();
			break;

		case ENSURE_UPDATED_DEVICE:
			loader.queueApplicationFetch();
			break;
		case ENSURE_UPDATE:
			loader.queueFullProcess();
			break;
		}
	}

	private void runOnUiThread(Runnable r)
	{
		runOnUiThread(r, false);
	}

	private void runOnUiThread(Runnable r, boolean wait)
	{
		// With wait true, the caller blocks until the runnable has been taken from the queue,
		// which needs a resumed activity. The caller must not hold this monitor, because delivery
		// runs under it. Interrupts are swallowed and the wait continues.
		app_notifications.add(r);
		schedule_notifications();

		if (wait)
		{
			while (true)
			{
				synchronized (this)
				{
					if (!app_notifications.contains(r)) return;
				}

				try
				{
					synchronized (app_notifications)
					{
						// Checked again while holding the queue monitor, so the UI-side notifyAll
						// cannot run between this check and the wait.
						synchronized (this)
						{
							if (!app_notifications.contains(r)) return;
						}
						app_notifications.wait();
					}
				}
				catch (InterruptedException ignore) {
					// ignore - wait till notification sent
				}
			}
		}
	}

	private synchronized void schedule_notifications()
	{
		// Nothing is posted without an activity or with an empty queue; onResume calls this again
		// to resume delivery.
		if (this.app != null && !app_notifications.isEmpty())
		{
			Debug.print("scheduling notification");
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					// app is rechecked and the notification is run under the mediator monitor, so
					// onPause cannot clear app between the check and the notification's use of it.
					synchronized (LoaderMediator.this) {
						if (null != app) {
							Debug.print("executing notification");
                            Runnable n = app_notifications.poll();
                            if (n != null) {
                                n.run();
                            }
                        }
                    }
					// wake up waiting callers, then schedule other notifications (if any)
					synchronized (app_notifications) {
						app_notifications.notifyAll();
					}
					// Each post delivers one notification and then reschedules, so the queue
					// drains one handler message at a time.
					schedule_notifications();
				}
			});
		}
	}

	public void applicationCanContinue()
	{
		// The stored content is complete: the data is ready, as after a first load.
		synchronized (this) {
			dataReady = true;
		}
		// Blocks until the activity has started the app.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.startApp();
			}
		}, true);
	}

	public void loaderIsComplete()
	{
		MediatorTask newTask = MediatorTask.WAITING;
		synchronized (this) {
			if (DEBUG_LOADERMEDIATOR) {
				Debug.print("Loader: task complete "+task+" dataReady:"+dataReady+" restarting:"+restarting);
			}

			// Only the first completion outside a restart goes to WAITING_APP, so timers and
			// events wait until the activity reports it has loaded; later completions go straight
			// to WAITING.
			if (!dataReady && !restarting) {
				dataReady = true;
				newTask = MediatorTask.WAITING_APP;
			}
		}

		// Called after the monitor is released, because the blocking delivery needs it; startTask
		// follows only after startApp has run.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.startApp();
			}
		}, true);

		startTask(newTask);
	}

	public void loaderDidInit() {
		// nothing to do
	}

	public synchronized void loaderIsPostponed()
	{
		// Queues a device refresh followed by an event that is evaluated after the refresh. That
		// event picks UPDATE unless the device exists and does not update on startup, so a null
		// device gives UPDATE.
		addEvent(new IMediatorEvent() {
			@Override
			public MediatorTask taskToStart(Device device) {
				return MediatorTask.DEVICE;
			}
		});

		addEvent(new IMediatorEvent() {
			@Override
			public MediatorTask taskToStart(Device device) {
				return device != null && !device.is_update_on_startup()
						? MediatorTask.WAITING
						: MediatorTask.UPDATE;
			}
		});
	}

	public synchronized void applicationRecordWasUpdated(Application app) {
	}

	public synchronized void loaderIsUpdated()
	{
	}

	public void loaderIsIdle()
	{
	}

	public void loaderFailed(boolean recoverable)
	{
		// A recoverable failure just returns to idle; otherwise the state becomes FAILED and the
		// caller blocks until the activity has been asked to quit.
		if (recoverable) {
			startTask(MediatorTask.WAITING);
		} else {
			startTask(MediatorTask.FAILED);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					app.mediatorQuit();
				}
			}, true);
		}
	}

	public void loaderWillChangeLanguage()
	{
		stopApp();
	}

	public void loaderWillUpdate()
	{
		stopApp();
	}

	public void setWakeLock(final boolean acquire)
	{
		// Delivered in queue order without blocking the caller.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.setWakeLock(acquire);
			}
		});
	}

	public synchronized void chooseLanguage() {
		loader.chooseLanguage();
	}

	public synchronized String getApplicationLanguage() {
        return Datastore.get_language();
	}

	public void loaderInProgress(boolean show_or_hide_loader) {
		// Stores the latest flag, then shows or hides the progress dialog to match it.
		loaderInProgress = show_or_hide_loader;
		showOrHideLoaderDialog();
	}

	public void showDialog(AGDialog dialog)
	{
		// An app dialog replaces both the progress dialog and any earlier app dialog.
		if (loaderDialogController != null) {
			// Kill the loader dialog!!
			loaderDialogController.dismiss();
		}

		if (currentDialogController != null) {
			currentDialogController.dismiss();
		}

		currentDialogController = AGDialogController.presentDialog(dialog);

		currentDialogController.addListener(this);
	}

	private void showOrHideLoaderDialog()
	{
		// Hides the progress dialog when the loader is idle, and shows it only while the loader
		// works during a resume.
		if (!loaderInProgress) {
			if (loaderDialogController != null) {
				Debug.print("LoaderMediatorDialog - Dismissing LoaderDialog");
				loaderDialogController.dismiss();
				return;
			}
		} else if (resuming) {
			// A new progress dialog is created only when none is shown or the old one was
			// dismissed, so repeated calls do not stack dialogs.
			if (loaderDialogController == null ||
				loaderDialogController.getDialog().isDismissed()) {

				Debug.print("LoaderMediatorDialog - Showing LoaderDialog");

				loaderDialogController = AGDialogController.presentDialog(
					new AGProgressDialog(
						AGProgressDialog.Progress.indeterminate()
					)
				);

				loaderDialogController.addListener(this);
			}
		}
	}

	public void onDialogWasPresented(AGDialogController dialogController) {}
	public void onDialogWasDismissed(AGDialogController dialogController)
	{
		// When the app's own dialog closes, the progress dialog may come back if loading is still
		// under way.
		if (dialogController == currentDialogController) {
			currentDialogController = null;
			showOrHideLoaderDialog();
		}

		if (dialogController == loaderDialogController) {
			loaderDialogController = null;
		}
	}

	private void stopApp()
	{
		synchronized (this) {
			dataReady = false;
		}
		// Read once, because onPause can clear the field from another thread.
		AutourActivityBase app = this.app;
		if (app == null)
		{
			return;
		}

		// Only a successful stop pauses the loader and clears resuming, so the progress dialog
		// stays hidden until the next applicationIsResuming.
		if (app.stopApp())
		{
			loader.pause();
			synchronized (this)
			{
				resuming = false;
			}
		}
	}

	public Map<String, String> loaderExtraPacklistRequestParameters()
	{
		return ImmutableMap.of();
	}

	/**
	 * Started in onResume and stopped in onPause; each shake shows the device ID.
	 */
	private final ShakeDetector shakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
		@Override
		public void hearShake() {
			onDeviceShake();
		}
	});

	@Nullable
	public DownloadSet getApplicationDownloadSet() {
		return null;
	}

	@Nullable
	protected Class<? extends Activity> getBasicModeActivity() {
		return null;
	}


	public void onDeviceShake()
	{
		// Shows the device ID in a message dialog with an OK button.
		AGDialogController.presentDialog(new AGMessageDialog(Platform.getDeviceID(), S.OK()));
	}

	/**
	 * Repeating timer. The first run comes one interval after start; each run re-posts itself with
	 * the same interval, unless that interval is zero, and then queues itself as an event.
	 */
	private abstract class Timer implements Runnable, IMediatorEvent {
		private Duration interval;

		public void start(Duration interval) {
			this.interval = interval;
			handler.postDelayed(this, this.interval.getMillis());
		}

		public void stop() {
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			if (this.interval.getMillis() > 0) {
				handler.postDelayed(this, this.interval.getMillis());
			}
			// Queued even while the mediator is busy, and dropped by addEvent during UPDATE.
			addEvent(this);
		}
	}

	/**
	 * Asks for a device refresh every hour while WAITING.
	 */
	private Timer deviceUpdateTimer = new Timer() {
		@Override
		public MediatorTask taskToStart(Device device) {
			return MediatorTask.DEVICE;
		}
	};

	/**
	 * Each update timer asks for UPDATE only in its own charge state; otherwise it answers
	 * WAITING, which runEvents treats as no work.
	 */
	private Timer chargeUpdateTimer = new Timer() {
		@Override
		public MediatorTask taskToStart(Device device) {
			return isCharging() ? MediatorTask.UPDATE : MediatorTask.WAITING;
		}
	};
	private Timer noChargeUpdateTimer = new Timer() {
		@Override
		public MediatorTask taskToStart(Device device) {
			return !isCharging() ? MediatorTask.UPDATE : MediatorTask.WAITING;
		}
	};

	private void stopAllTimers() {
		if (deviceUpdateTimer != null) {
			deviceUpdateTimer.stop();
		}
		if (chargeUpdateTimer != null) {
			chargeUpdateTimer.stop();
		}
		if (noChargeUpdateTimer != null) {
			noChargeUpdateTimer.stop();
		}
	}

	private void restartTimers() {
		// Called on every entry to WAITING, so the delays are recomputed from lastUpdateTime each
		// time.
		stopAllTimers();

		// device update interval is hard coded
		deviceUpdateTimer.start(Duration.standardHours(1));

		Device device = Datastore.get_active_device();
		// Without a device, both periods default to 60 minutes.
		final String update_period_when_charging = device != null ? device.get_update_period_when_charging() : "60";
		final String update_period_when_not_charging = device != null ? device.get_update_period_when_not_charging() : "60";

		// Example: a period of "60" with an update that ended 45 minutes ago gives 15 minutes.
		// Because start stores that delay as the interval, the timer then repeats every 15 minutes
		// until the timers are restarted.
		Duration update_duration_when_charging = durationFromNowUntilNext(update_period_when_charging, lastUpdateTime);
		Duration update_duration_when_not_charging = durationFromNowUntilNext(update_period_when_not_charging, lastUpdateTime);

		chargeUpdateTimer.start(update_duration_when_charging);
		noChargeUpdateTimer.start(update_duration_when_not_charging);
	}

	/**
	 * Whole-string match of digits only, the plain minutes form.
	 */
	public static final Pattern RE_NUMBER = Pattern.compile("\\d+");

	/**
	 * Three semicolon-separated fields. The first two accept digits, '*' and '/', and the minute
	 * field accepts digits and '/' only, so "0;12;*" fails and gets the default.
	 */
	private static final Pattern RE_EXPRESSION = Pattern.compile(
			"\\s*" + "[\\d*/]+" +
					"\\s*;\\s*" + "[\\d*/]+" +
					"\\s*;\\s*" + "[\\d/]+" +
					"\\s*");

	/**
	 * Splits on ';' into at most three trimmed fields, and splits each field on '/', dropping
	 * empty pieces so "11//14" gives two values.
	 */
	private static final Splitter SPLITTER_EXPR_FIELD = Splitter.on(';').limit(3).trimResults();
	private static final Splitter SPLITTER_FIELD = Splitter.on('/').omitEmptyStrings().trimResults();

	/**
	 * Index is the tag's day number with 0 as Sunday; the value is the Joda day number (Monday 1
	 * through Sunday 7).
	 */
	private static final ImmutableList<Integer> PERIOD_DOW_TO_JODA = ImmutableList.of(
			DateTimeConstants.SUNDAY,
			DateTimeConstants.MONDAY,
			DateTimeConstants.TUESDAY,
			DateTimeConstants.WEDNESDAY,
			DateTimeConstants.THURSDAY,
			DateTimeConstants.FRIDAY,
			DateTimeConstants.SATURDAY);

	private static final Function<String, Integer> PERIOD_STRING_TO_INTEGER = new Function<String, Integer>() {
		@Nullable
		@Override
		public Integer apply(@Nullable String input) {
			try {
				return "*".equals(input) ? -1 : Integer.parseInt(input);
			}
			catch (NumberFormatException e) {
				return null;
			}
		}
	};

	static Duration durationFromNowUntilNext(String update_tag, DateTime last_update_time)
	{
		DateTime now = new DateTime();
		if (null == last_update_time) {
			// With no previous update the schedule is measured from now.
			last_update_time = now;
		}
		// Next slot after the pivot, minus the time already elapsed since the pivot, and clamped
		// to zero when the slot has passed.
		Duration duration = durationUntilNext(update_tag, last_update_time).minus(new Duration(last_update_time, now));
		// already overdue: fire immediately
		return duration.getMillis() < 0 ? new Duration(0) : duration;
	}

	/**
	 * Takes a period parameter (a number of minutes or a schedule expression)
	 * and converts it to a duration, using a given datetime pivot.
	 * See comments in implementation for supported formats of the tag.
	 */
	static Duration durationUntilNext(String period, DateTime pivot)
	{
		// Degenerate Usage: To update a set interval of minutes, simply place the number of minutes:
		if (RE_NUMBER.matcher(period).matches()) {
			// Example: "30" gives 30 minutes, and "0" gives the 60-minute default.
			int i = Integer.parseInt(period);
			if (i == 0) {
				return Duration.standardMinutes(DEFAULT_DURATION_MIN);
			}
			else {
				return Duration.standardMinutes(i);
			}
		}

		// Expression Usage: To update every certain minutes past the hour every day of the week.
        //
   		// The three fields in the String are <Day of Week> ; <Hour of day> ; <Minute of hour>.
		//
		// Day of Week and Hour of day are specified by a lists of integer numbers (values 0-6 for DoW; 0-23 for
		// hours-of-day), separated by '/'. All possible values may be specifed by a wildcard character '*'
		//
		// The minute of hour is specified by a list of numbers (0-59), also separate by '/'. Note that
		// no wildcards are supported in this field.
		//
		// Examples:
		//
		// Usage: "0;*;00" will generate an update every hour at 00 minutes past the hour on Sunday.
		// Usage: "*;*;00" will generate an update every hour at 00 minutes past the hour, every day of the week.
		//
		// Usage: "3;11/14/17;10/20/30/40/50/0" will generate an update to update every Wednesday, at 11:00am, 11:10am, ..., 11:50am, 2:00pm, 2:10pm, etc.
		// Usage: "3;11/14/17;0" will generate an update to update every Wednesday, at 11:00am, 2:00pm, etc.

		if (!RE_EXPRESSION.matcher(period).matches()) {
			return Duration.standardMinutes(DEFAULT_DURATION_MIN);
		}

		// The regex guarantees three fields, so the three next() calls below all succeed.
		Iterator<String> iter = SPLITTER_EXPR_FIELD.split(period).iterator();

		// General approach:
		//   - apply the pivot date, and check if this matches an update time.
		//     If not, continue on.
		//   - check the hours and minutes possible in the pivot's day, in increasing order,
		//     taking the first one not before the pivot.
		//   - check the following days (up to a week): take the first matching day, with its
		//     *first* hour and *first* minute.

		List<Integer> dows = FluentIterable.from(SPLITTER_FIELD.split(iter.next()))
				.transform(PERIOD_STRING_TO_INTEGER)
				.filter(Predicates.notNull())
				.transform(new Function<Integer, Integer>() {
					@Nullable
					@Override
					public Integer apply(@Nullable Integer input) {
						// Numbers map to Joda day numbers; -1 passes through and is expanded to
						// all seven days below.
						return input >= 0 ? PERIOD_DOW_TO_JODA.get(input) : input;
					}
				})
				.transformAndConcat(wildcardTo(PERIOD_DOW_TO_JODA))
				.toSortedList(Ordering.natural());

		List<Integer> hours = FluentIterable.from(SPLITTER_FIELD.split(iter.next()))
				.transform(PERIOD_STRING_TO_INTEGER)
				.filter(Predicates.notNull())
				.transformAndConcat(wildcardTo(24))
				.toSortedList(Ordering.natural());

		List<Integer> mins = FluentIterable.from(SPLITTER_FIELD.split(iter.next()))
				.transform(PERIOD_STRING_TO_INTEGER)
				.filter(Predicates.notNull())
				.transformAndConcat(wildcardTo(60))
				.toSortedList(Ordering.natural());

		// first check the pivot's day
		for (Integer dow : dows)
		{
			if (dow != pivot.getDayOfWeek()) {
				continue;
			}
			for (Integer hour : hours)
			{
				// Example: "3;11/14/17;0" with a Wednesday 12:05 pivot skips 11:00 and returns
				// 14:00, 1 h 55 min away. A slot equal to the pivot counts and gives zero.
				DateTime hour_candidate = pivot.withMillisOfDay(0).withHourOfDay(hour);
				for (Integer min : mins)
				{
					DateTime minute_candidate = hour_candidate.withMinuteOfHour(min);
					if (!minute_candidate.isBefore(pivot)) {
						return new Duration(pivot, minute_candidate);
					}
				}
			}
		}

		// otherwise, the first slot of the next matching day
		DateTime day_candidate = pivot.withTime(0, 0, 0, 0);
		while (true)
		{
			day_candidate = day_candidate.plusDays(1);
			for (Integer dow : dows)
			{
				if (dow == day_candidate.getDayOfWeek())
				{
					// The lists are sorted, so these are the earliest hour and minute of that day.
					// Example: "3;*;00" from Wednesday 23:30 has no slot left, so the search
					// reaches the next Wednesday at 00:00, 30 minutes short of a week.
					DateTime candidate = day_candidate.withTime(hours.iterator().next(), mins.iterator().next(), 0, 0);
					return new Duration(pivot, candidate);
				}
			}

			// Stops once the candidate day is a full week past the pivot, which only happens when
			// no listed day matches, for example with an empty day list.
			if (new Duration(pivot, day_candidate).getStandardDays() >= 7) {
				break;
			}
		}

		// no matching day found
		return Duration.standardMinutes(DEFAULT_DURATION_MIN);
	}

	private static Function<? super Integer, ? extends Iterable<? extends Integer>> wildcardTo(int domain)
	{
		// Expands -1 to 0..domain-1; 24 gives every hour from 0 to 23, and 60 gives every minute.
		return wildcardTo(ContiguousSet.create(Range.<Integer>closedOpen(0, domain),
				DiscreteDomain.integers()));
	}

	private static Function<? super Integer, ? extends Iterable<? extends Integer>> wildcardTo(
			final Iterable<? extends Integer> wildcard_equivalent)
	{
		return new Function<Integer, Iterable<? extends Integer>>() {
			@Override
			public Iterable<? extends Integer> apply(Integer input) {
				// A negative input stands for the wildcard and yields the whole range; any other
				// value yields only itself.
				if (input < 0) {
					return wildcard_equivalent;
				}
				return ImmutableList.of(input);
			}
		};
	}

	public static void testUpdateTagParser()
	{
		// Logs each case as matched or with the expected time; a mismatch throws nothing.
		assertNext(mkdate(3, 22, 30), "3;*;00",         mkdate(3, 23, 0));
		assertNext(mkdate(3, 23, 30), "3;*;00",         mkdate(10, 0, 0));
		assertNext(mkdate(0, 11, 0),  "0;12;00",        mkdate(0, 12, 0));
		assertNext(mkdate(0, 13, 0),  "0;12;00",        mkdate(7,12,0));
		assertNext(mkdate(2, 23, 30), "*;*;00",         mkdate(3, 0, 0));
		assertNext(mkdate(6, 22, 30), "6;*;00",         mkdate(6,23,0));
		assertNext(mkdate(6, 3, 10),  "6;*;00/15/30/45", mkdate(6,3,15));
		assertNext(mkdate(6, 3, 10),  "*;*;00/15/30/45", mkdate(6,3,15));
		assertNext(mkdate(6, 3, 10),  "2/6;*;00/15/30/45", mkdate(6,3,15));
		assertNext(mkdate(1, 3, 10),  "2/6;*;15/45", mkdate(2,0,15));
		assertNext(mkdate(5, 3, 10),  "2/6;*;15/45", mkdate(6,0,15));
		assertNext(mkdate(2, 23, 50), "6;*;00/15/30/45", mkdate(6,0,0));
		assertNext(mkdate(6, 3, 10), "6;*;00/15/30/45", mkdate(6,3,15));
		assertNext(mkdate(1, 1, 0), "30", mkdate(1, 1, 30));
		assertNext(mkdate(1, 1, 0), "60", mkdate(1, 2, 0));
		assertNext(mkdate(1, 1, 0), "incorrect", mkdate(1, 2, 0));
		assertNext(mkdate(1, 1, 0), "0;12;*", mkdate(1, 2, 0));
	}

	static DateTime mkdate(int dow, int hour, int min)
	{
		assert(dow >= 0);
		assert(hour >= 0 && hour <= 23);
		assert(min >= 0 && min <= 59);
		// The base day is a Sunday, so dow 0..6 lines up with the Sunday-first tag numbers and 7
		// is the next Sunday.
		return new DateTime(2016, 1, 3 + dow, hour, min);
	}

	static void assertNext(DateTime start, String period, DateTime expect)
	{
		DateTime next = start.plus(durationUntilNext(period, start));
		DateTimeFormatter ISODATE_MIN = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm EEE");
		if (expect.isEqual(next)) {
			Log.i("TEST", ISODATE_MIN.print(start)+" | "+period+" => "+ISODATE_MIN.print(next)+" (matched)");
		}
		else {
			Log.i("TEST", ISODATE_MIN.print(start)+" | "+period+" => "+ISODATE_MIN.print(next)+" (expected "+ISODATE_MIN.print(expect)+")");
		}
	}

	static {
		// Runs the parser checks once when the class loads, writing only to the log.
		testUpdateTagParser();
	}

	private boolean isCharging() {
		return power.isCharging();
	}

	public static void batteryChargeStateChanged(boolean chargeState) {
		Device device = Datastore.get_active_device();
		// without a device (or mediator), any start of charging triggers an update
		if (device != null && instance != null
				? (chargeState ? device.is_update_on_start_charge() : device.is_update_on_stop_charge())
				: chargeState) {
			IMediatorEvent event = new IMediatorEvent() {
				@Override
				public MediatorTask taskToStart(Device device) {
					return MediatorTask.UPDATE;
				}
			};
			if (instance != null) {
				instance.addEvent(event);
			}
		}
		if ( instance != null ) {
			// Hook called on every charge change, whether or not an update was requested.
			instance.chargeStateChanged(chargeState);
		}
	}

	protected void chargeStateChanged(boolean chargeState)
    {
		// nothing to do, unless override
    }

    public void setFailed(boolean value)
    {
        // Persists the flag under "AppLoaderFailed": it is set on entering FAILED and cleared when
        // a snapshot starts, and apply writes it asynchronously.
        Platform.getSharedPreferences()
                .edit()
                .putBoolean("AppLoaderFailed", value)
                .apply();
    }

	protected synchronized boolean shouldShowAutoupdate() {
		// False while a snapshot is loading; otherwise it follows the active device's auto-update
		// flag, and is false without a device.
		if (this.task == MediatorTask.SNAPSHOT) {
			return false;
		}
		Device device = Datastore.get_active_device();
		return device != null && device.is_auto_update();
	}
}
