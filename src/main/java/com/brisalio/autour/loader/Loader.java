/*
 * Drives the app's content loading as a chain of operations on one OperationQueue: each step
 * builds an operation, attaches a delegate, and enqueues it, and the delegate's callbacks enqueue
 * the next step. The main path runs fetch, language choice, pack choice, download calculation,
 * confirmation and download, then content verification and completion. A stored Application can
 * instead go straight to verification. Failures send control back to language selection, pack
 * selection or verification, and rarely stop the chain. Timestamps of each stage are written to
 * the shared preferences, and queue state changes are forwarded to the mediator.
 */
package com.brisalio.autour.loader;

import android.util.Log;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Pack;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.OperationQueue;
import com.brisalio.util.Platform;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Loader handles all of the network operations you might do.
 */
public class Loader implements OperationQueue.Listener
{
	public Loader()
	{
		// The field initializer creates the queue before this body runs, so registering here means
		// every later enqueue and state change reaches operationQueueChanged.
		queue.addListener(this);
	}
	
	/// Begin the loading process; only call upon app initialization
	public void start()
	{
		// For the application, determine the language to start with
		LoaderMediator.get().loaderDidInit();
		// Runs synchronously before any operation is queued, so the application load below starts
		// with a language already set.
		loadDefaultLanguage();
		
		// Load the existing Application record, or fetch it
		loadExistingApplicationOrFetch();
	}
	
	/// Pause the queue (intended for on app pause)
	public void pause()
	{
		this.queue.pause();
	}
	
	/// Resume the loader after a pause
	public void resume()
	{
		this.queue.resume();
	}
	
	
	// Step: Load the default language from the supported languages.
	private void loadDefaultLanguage()
	{
		// The configured supported languages are matched against the device preferences by
		// Platform, and the result is applied through the same setLanguage call that later
		// restores an old language after a failed change.
		List<String> preferredLanguages = Arrays.asList(AutourActivityBase.getConfig().getSupportedLanguages());
		String languageCode = Platform.findPreferredLanguage(preferredLanguages);
		SelectLanguageOperation.setLanguage(Autour.getAndroidApplication(), languageCode);
	}
	
	/// Clear the queue and cancel the running operation, if any
	public void shutdown()
	{
		// clearQueue hands back the runnable that was running; only an Operation can be cancelled,
		// and a null result fails the instanceof test and is ignored.
		Runnable current = queue.clearQueue();
		if (current instanceof Operation)
			((Operation)current).cancel();
	}
	
	// Step: Attempt to load the active Application record or otherwise fetch it
	protected void loadExistingApplicationOrFetch()
	{
		Log.d("Loader", "LoaderApplicationLoadOperation start (start)");
		final Loader self = this; // For inner classes
		ApplicationLoadOperation loader = new ApplicationLoadOperation(new ApplicationLoadOperation.Delegate() {
			public void success(Application app)
			{
				Log.d("Loader", "LoaderApplicationLoadOperation success -> verifyExistingContent");
				// Passing fetched = false makes verification let the app continue on stored
				// content instead of queuing LoaderCompleteOperation.
				self.verifyExistingContent(app, false);
			}
			public void failure()
			{
				Log.d("Loader", "LoaderApplicationLoadOperation failed -> launchBasicModeIfAvailable");
				// No further operation is queued on this path; the mediator takes over with basic
				// mode.
				LoaderMediator.get().tryToLaunchBasicMode();
			}});
		queue.enqueue(loader, 500);
	}
	
	// Step: Public interface for checking for the latest application content
	/// Queue a full fetch of latest Application information; prompts for what needs to be done.
	public void queueApplicationFetch()
	{
		// Arguments are reportFailure, fullProcess, resumed, quickStart: no failure dialog, full
		// process only if the fetched app demands it, and quick start.
		queueApplicationFetch(false, false, false, true);
	}
	/// Queue a fetch of latest Application information after the app was resumed
	public void queueApplicationFetchFromResume()
	{
		// The resumed flag lets the fetched app's updateOnResume setting switch the fetch into the
		// full process.
		queueApplicationFetch(false, false, true, true);
	}
	
	/// Queue a fetch of latest Application information, with same notices as full fetch, when started in basic mode.
	public void queueApplicationFetchFromBasicMode()
	{
		// Reports failures with a dialog and keeps retrying, always continues into the full
		// process, and does not quick start.
		queueApplicationFetch(true, true, false, false);
	}
	
	// Step: Public interface for completing the loading process
	/// Queue a full process of checking for themes
	public void queueFullProcess()
	{
		// Same as a plain fetch but always continues into language and pack selection.
		queueApplicationFetch(false, true, false, true);
	}
	
	/// Queue an ApplicationFetchOperation. This is the start of the loader process.
	protected void queueApplicationFetch(boolean reportFailure, boolean fullProcess, boolean resumed, boolean quickStart)
	{
		// Avoid double-queueing the fetch operation.
		for (OperationQueue.Op op : queue)
		{
			// An already queued fetch absorbs this request by OR-ing its flags, so flags can only
			// be raised. For example, a pending plain fetch followed by queueFullProcess leaves
			// one fetch with continueWithFullProcess true. This call's reportFailure and
			// quickStart are dropped.
			if (op.runnable instanceof ApplicationFetchOperation)
			{
				ApplicationFetchOperation op2 = (ApplicationFetchOperation)op.runnable;
				op2.continueWithFullProcess = op2.continueWithFullProcess || fullProcess;
				op2.applicationResumed = op2.applicationResumed || resumed;
				Log.d("Loader", "queueApplicationFetch alreadyQueued -> updated");
				return;
			}
		}
		
		Log.d("Loader", "LoaderApplicationFetchOperation start");
		// The fetch object is read at callback time rather than capturing the arguments, so flags
		// raised by a later merge still take effect.
		final ApplicationFetchOperation fetch = new ApplicationFetchOperation(fullProcess, resumed);
		fetch.setDelegate(new ApplicationFetchOperation.Delegate() {
			public void success(Application app)
			{
				// Either the app forcing language selection or a resume with updateOnResume
				// upgrades the fetch to the full process.
				if (app.shouldForceLanguageSelection())
					fetch.continueWithFullProcess = true;
				if (fetch.applicationResumed && app.updateOnResume())
					fetch.continueWithFullProcess = true;
				
				// Store the last fetch
				String currentTime = new SimpleDateFormat(settingDateFormat).format(new Date());
				// Both keys get the same local-time stamp in the dd-MM-yyyy HH:mm pattern; commit
				// writes synchronously before the next step is queued.
				Platform.getSharedPreferences().edit()
					.putString("device_last_fetch_preference", currentTime)
					.putString("snapshot_last_check_preference", currentTime)
					.commit();
				
				if (fetch.continueWithFullProcess)
				{
					Log.d("Loader", "LoaderApplicationFetchOperation success, fullProcess -> selectLanguage");
					selectLanguage(app);
				}
				else
				{
					Log.d("Loader", "LoaderApplicationFetchOperation success, !fullProcess -> verifyExistingContent");
					verifyExistingContent(app, true);
				}
			}
			
			public void failed(NetworkOperation.FailureCode reason)
			{
				// With reporting on, an OK-only dialog is shown, and any response queues the fetch
				// again with the same and possibly merged flags, so this loop continues until a
				// fetch succeeds.
				if (reportFailure)
				{
					Log.d("Loader", "LoaderApplicationFetchOperation failed, reportFailure -> LoaderFailedOperation start");
					UIConfirmOperation failed = new FailedOperation(S.DOWNLOAD_FAILED(), true);
					failed.setDelegate(new UIConfirmOperation.Delegate() {
						public void responded(boolean ignored)
						{
							Log.d("Loader", "LoaderFailedOperation -> queueApplicationFetch");
							queueApplicationFetch(reportFailure, fetch.continueWithFullProcess, fetch.applicationResumed, false);
						}
					});
					queue.enqueue(failed, 500);
				}
				else
				{
					Log.d("Loader", "LoaderApplicationFetchOperation failed, !reportFailure -> LoaderCompleteOperation start");
					// Without reporting, the previously stored Application is finished as-is; if
					// none exists, nothing is queued and the loader stops here.
					Application app = Application.getCurrent();
					if (app != null)
						queue.enqueue(new LoaderCompleteOperation(app), 500);
				}
			}});
		// Quick starts pass 200 instead of the 500 used by every other step.
		queue.enqueue(fetch, quickStart ? 200 : 500);
	}
	
	// Step: Verify all existing themes and assets are present
	protected void verifyExistingContent(final Application app, boolean fetched)
	{
		// fetched says whether app came from the network; it chooses the step that follows a
		// successful verification.
		Log.d("Loader", "LoaderVerifyExistingContentOperation start");
		
		VerifyExistingContentOperation op = new VerifyExistingContentOperation();
		op.setDelegate(new VerifyExistingContentOperation.Delegate() {
			public void contentComplete()
			{
				// Store the snapshot time
				String currentTime = new SimpleDateFormat(settingDateFormat).format(new Date());
				// The snapshot time is stored only when content is complete.
				Platform.getSharedPreferences().edit()
					.putString("snapshot_time_preference", currentTime)
					.commit();
				
				if (!fetched)
				{
					Log.d("Loader", "LoaderVerifyExistingContentOperation success, !fetched -> LoaderAllowsApplicationToContinueOperation start & queueApplicationFetch");
					// Stored-but-unfetched content lets the app continue, and the mediator is told
					// loading is postponed; the mediator is not told it is complete on this path.
					queue.enqueue(new LoaderAllowsApplicationToContinueOperation(app), 500);
					LoaderMediator.get().loaderIsPostponed();
				}
				else
				{
					Log.d("Loader", "LoaderVerifyExistingContentOperation success, fetched -> LoaderCompleteOperation start");
					queue.enqueue(new LoaderCompleteOperation(app), 500);
				}
			}
			
			public void contentIncomplete()
			{
				Log.d("Loader", "LoaderVerifyExistingContentOperation failed -> queueApplicationFetch");
				// Missing content forces a reported, full-process fetch, which leads through
				// language and pack selection to a download.
				queueApplicationFetch(true, true, false, false);
			}
		});
		queue.enqueue(op, 500);
	}
	
	/// Start an abbreviated loading process where you show a UI for choosing languages
	public void chooseLanguage()
	{
		// Selection is forced and prefers the active pack; if no stored Application loads, a
		// reported full fetch is used instead.
		Log.d("Loader", "LoaderApplicationLoadOperation start (chooseLanguage)");
		
		ApplicationLoadOperation loader = new ApplicationLoadOperation(new ApplicationLoadOperation.Delegate() {
			public void success(Application app) {
				Log.d("Loader", "LoaderApplicationLoadOperation success -> selectLanguage");
				selectLanguage(app, true, true);
			}
			public void failure() {
				Log.d("Loader", "LoaderApplicationLoadOperation failed -> queueApplicationFetch");
				queueApplicationFetch(true, true, false, false);
			}});
		queue.enqueue(loader, 200);
	}
	
	// Step: Select the app language
	protected void selectLanguage(Application app)
	{
		// Selection is forced only when the app demands it.
		selectLanguage(app, app.shouldForceLanguageSelection(), false);
	}
	
	protected void selectLanguage(final Application app, boolean shouldForce, final boolean preferActivePack)
	{
		Log.d("Loader", "LoaderSelectLanguageOperation start");
		SelectLanguageOperation selectLanguage = new SelectLanguageOperation(app);
		selectLanguage.setForceSelection(shouldForce);
		// When the app auto-updates, the operation chooses for itself without showing a dialog.
		selectLanguage.setMakeAutomaticChoice(app.shouldAutoUpdate());
		selectLanguage.setDelegate(new SelectLanguageOperation.Delegate() {
			public void selectedLanguage(String oldLanguage, String newLanguage)
			{
				Log.d("Loader", "LoaderSelectLanguageOperation success -> selectPack");
				// The old language is kept only when it changed, and null means there is nothing
				// to revert to. For example, en to fr passes en, with preferActivePack as
				// requested; en to en passes null and false.
				boolean languageChanged = !newLanguage.equals(oldLanguage);
				oldLanguage = languageChanged ? oldLanguage : null;
				selectPack(app, oldLanguage, (languageChanged && preferActivePack));
			}
			public void failure()
			{
				Log.d("Loader", "LoaderSelectLanguageOperation failed -> verifyExistingContent");
				// A failed selection skips straight to verification with fetched = true, which
				// ends in LoaderCompleteOperation if content is complete.
				verifyExistingContent(app, true);
			}});
		// Forced selection uses the shorter 200 value.
		queue.enqueue(selectLanguage, shouldForce ? 200 : 500);
	}
	
	// Step: Select a pack
	protected void selectPack(final Application app, final String oldLanguage, boolean preferActivePack)
	{
		Log.d("Loader", "LoaderSelectPackOperation start");
		SelectPackOperation selectPack = new SelectPackOperation(app, preferActivePack);
		selectPack.setMakeAutomaticChoice(app.shouldAutoUpdate());
		selectPack.setDelegate(new SelectPackOperation.Delegate() {
			public void selectedPack(Pack pack, boolean chosePack)
			{
				Log.d("Loader", "LoaderSelectPackOperation success -> calculateDownload");
				// Starts the calculation with three attempts.
				calculateDownload(pack, app, oldLanguage, chosePack, 3);
			}
			public void failure()
			{
				// If the user last did a language selection, go back to that
				if (oldLanguage != null)
				{
					// Restores the language used before the change and reopens a forced selection,
					// so a failed pack choice undoes the language change.
					Log.d("Loader", "LoaderSelectPackOperation failed, languageChanged -> selectLanguage");
					SelectLanguageOperation.setLanguage(Autour.getAndroidApplication(), oldLanguage);
					selectLanguage(app, true, true);
				}
				else
				{
					Log.d("Loader", "LoaderSelectPackOperation failed, !languageChanged -> verifyExistingContent");
					verifyExistingContent(app, true);
				}
			}});
		queue.enqueue(selectPack, 500);
	}
	
	// Step: Calculate the updated Pack download
	protected void calculateDownload(final Pack pack, final Application app, final String oldLanguage, final boolean chosePack, final int retries)
	{
		Log.d("Loader", "LoaderCalculateDownloadOperation start");
		CalculateDownloadOperation calculate = new CalculateDownloadOperation(app, pack);
		calculate.setDelegate(new CalculateDownloadOperation.Delegate() {
			public void success(DownloadSet download, List<DownloadSet> newDownloads)
			{
				if (download.getDownloadState() == DownloadSet.Status.COMPLETE)
				{
					// An already downloaded pack only needs activating; the mediator is told
					// before and after the switch.
					if (Pack.activePackID() != pack.getPackID())
					{
						LoaderMediator.get().loaderWillUpdate();
						pack.makeActive();
						LoaderMediator.get().loaderIsUpdated();
					}
					
					Log.d("Loader", "LoaderCalculateDownloadOperation success, downloadCompleted -> verifyExistingContent");
					verifyExistingContent(app, true);
				}
				else if (Platform.getFreeDiskSpace() > download.getDownloadSize())
				{
					// Free space must be strictly greater than the download size; at equal sizes
					// the not-enough-space notice is shown instead.
					LoaderMediator.get().loaderWillUpdate();
					Log.d("Loader", "LoaderCalculateDownloadOperation success, diskSpace -> confirmDownload");
					confirmDownload(download, app, pack, oldLanguage, chosePack);
				}
				else
				{
					Log.d("Loader", "LoaderCalculateDownloadOperation success, !diskSpace -> LoaderFailedOperation");
					// The notice text includes the download size and offers only OK, so its
					// response is ignored.
					String message = LoaderMediator.formatDownloadSize(S.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL(), download.getDownloadSize());
					UIConfirmOperation failed = new FailedOperation(message, true);
					failed.setDelegate(new UIConfirmOperation.Delegate() {
						public void responded(boolean acceptedNotice)
						{
							// Fallback order after a refused or impossible download: revert a
							// language change, else let the user pick a pack again without
							// preferring the active one, else verify what is present.
							if (oldLanguage != null)
							{
								Log.d("Loader", "Loader - LoaderFailedOperation, languageChanged -> selectLanguage");
								SelectLanguageOperation.setLanguage(Autour.getAndroidApplication(), oldLanguage);
								selectLanguage(app, true, true);
							}
							else if (chosePack)
							{
								Log.d("Loader", "Loader - LoaderFailedOperation, !languageChanged, chosePack -> selectPack");
								selectPack(app, oldLanguage, false);
							}
							else
							{
								Log.d("Loader", "LoaderFailedOperation -> verifyExistingContent");
								verifyExistingContent(app, true);
							}
						}});
					queue.enqueue(failed, 500);
				}
			}
			public void failed(NetworkOperation.FailureCode reason)
			{
				// Each failure counts one attempt down: 3 gives retries of 2 and then 1, and the
				// third failure reaches 0 and shows the notice.
				int nextRetries = retries - 1;
				if (nextRetries > 0)
				{
					Log.d("Loader", "LoaderCalculateDownloadOperation failed, nextRetries -> calculateDownload");
					calculateDownload(pack, app, oldLanguage, chosePack, nextRetries);
				}
				else
				{
					Log.d("Loader", "LoaderCalculateDownloadOperation failed, !nextRetries -> LoaderFailedOperation");
					UIConfirmOperation failed = new FailedOperation(S.DOWNLOAD_FAILED(), true);
					// Auto-updating apps answer the notice automatically, so no dialog blocks the
					// chain.
					failed.setMakeAutomaticChoice(app.shouldAutoUpdate());
					failed.setDelegate(new UIConfirmOperation.Delegate() {
						public void responded(boolean acceptedNotice)
						{
							if (oldLanguage != null)
							{
								Log.d("Loader", "Loader - LoaderFailedOperation, languageChanged -> selectLanguage");
								SelectLanguageOperation.setLanguage(Autour.getAndroidApplication(), oldLanguage);
								selectLanguage(app, true, true);
							}
							else if (chosePack)
							{
								Log.d("Loader", "Loader - LoaderFailedOperation, !languageChanged, chosePack -> selectPack");
								selectPack(app, oldLanguage, false);
							}
							else
							{
								Log.d("Loader", "LoaderFailedOperation -> verifyExistingContent");
								verifyExistingContent(app, true);
							}
						}});
					queue.enqueue(failed, 500);
				}
			}});
		queue.enqueue(calculate, 500);
	}
	
	// Step: Confirm for download
	protected void confirmDownload(final DownloadSet download, final Application app, final Pack pack, final String oldLanguage, final boolean chosePack)
	{
		Log.d("Loader", "LoaderConfirmDownloadOperation start");
		ConfirmDownloadOperation confirm = new ConfirmDownloadOperation(download, pack, chosePack);
		// Auto-updating apps accept the download without asking.
		confirm.setMakeAutomaticChoice(app.shouldAutoUpdate());
		confirm.setDelegate(new UIConfirmOperation.Delegate() {
			public void responded(boolean yesOrNo)
			{
				if (yesOrNo)
				{
					// Store the snapshot download begin time
					String currentTime = new SimpleDateFormat(settingDateFormat).format(new Date());
					// The begin time is stored only when the download is accepted.
					Platform.getSharedPreferences().edit()
						.putString("snapshot_download_begin_time_preference", currentTime)
						.commit();
					
					Log.d("Loader", "LoaderConfirmDownloadOperation success -> download");
					download(download, app, pack, 3);
				}
				else if (oldLanguage != null)
				{
					Log.d("Loader", "LoaderConfirmDownloadOperation failed, languageChanged -> selectLanguage");
					SelectLanguageOperation.setLanguage(Autour.getAndroidApplication(), oldLanguage);
					selectLanguage(app, true, true);
				}
				else if (chosePack)
				{
					Log.d("Loader", "LoaderConfirmDownloadOperation failed, !languageChanged, chosePack -> selectPack");
					selectPack(app, oldLanguage, false);
				}
				else
				{
					Log.d("Loader", "LoaderConfirmDownloadOperation failed -> verifyExistingContent");
					verifyExistingContent(app, true);
				}
			}});
		queue.enqueue(confirm, 500);
	}
	
	// Step: Handle download
	protected void redownload(final Application app, final Pack pack, final int retries)
	{
		// Recalculates the download set before each retry and passes retries through unchanged;
		// unlike calculateDownload, it skips the completion and disk-space checks, and a failed
		// calculation here is not retried.
		Log.d("Loader", "LoaderCalculateDownloadOperation start");
		CalculateDownloadOperation calculate = new CalculateDownloadOperation(app, pack);
		calculate.setDelegate(new CalculateDownloadOperation.Delegate() {
			public void success(DownloadSet download, List<DownloadSet> newDownloads)
			{
				Log.d("Loader", "LoaderCalculateDownloadOperation success, redownload -> download");
				download(download, app, pack, retries);
			}
			public void failed(NetworkOperation.FailureCode reason)
			{
				Log.d("Loader", "LoaderCalculateDownloadOperation failed -> LoaderFailedOperation");
				UIConfirmOperation failed = new FailedOperation(S.DOWNLOAD_FAILED(), true);
				failed.setMakeAutomaticChoice(app.shouldAutoUpdate());
				failed.setDelegate(new UIConfirmOperation.Delegate() {
					public void responded(boolean acceptedNotice)
					{
						Log.d("Loader", "LoaderFailedOperation -> verifyExistingContent");
						verifyExistingContent(app, true);
					}});
				queue.enqueue(failed, 500);
			}});
		queue.enqueue(calculate, 500);
	}
	
	// Step: Handle download
	protected void download(final DownloadSet download, final Application app, final Pack pack, final int retries)
	{
		Log.d("Loader", "LoaderBeginDownloadOperation start");
		BeginDownloadOperation begin = new BeginDownloadOperation(download, pack);
		begin.setDelegate(new BeginDownloadOperation.Delegate() {
			public void success(DownloadSet download)
			{
				Log.d("Loader", "LoaderBeginDownloadOperation success -> verifyExistingContent");
				verifyExistingContent(app, true);
			}
			public void failed(NetworkOperation.FailureCode reason)
			{
				// A cancelled download gets no retries. Otherwise, starting from 3, failures retry
				// with 2, then 1, and the third failure falls through, giving three attempts in
				// all.
				int nextRetries = download.getProgress().isCancelled() ? 0 : retries - 1;
				if (!download.getProgress().isCancelled() && nextRetries > 0)
				{
					Log.d("Loader", "LoaderBeginDownloadOperation failed, nextRetries -> redownload");
					redownload(app, pack, nextRetries);
				}
				else if (app.shouldAutoUpdate())
				{
					// Auto-updating apps skip the retry prompt and keep whatever content verifies.
					Log.d("Loader", "LoaderBeginDownloadOperation failed, autoUpdate -> verifyExistingContent");
					verifyExistingContent(app, true);
				}
				else
				{
					Log.d("Loader", "LoaderBeginDownloadOperation failed, !nextRetries -> LoaderFailedOperation");
					// justOK is false, so this is a Yes/No dialog; yes restarts with a fresh three
					// attempts.
					UIConfirmOperation failed = new FailedOperation(S.DOWNLOAD_RETRY(), false);
					failed.setMakeAutomaticChoice(app.shouldAutoUpdate());
					failed.setDelegate(new UIConfirmOperation.Delegate() {
						public void responded(boolean yesOrNo)
						{
							if (yesOrNo)
							{
								Log.d("Loader", "LoaderFailedOperation affirmative -> redownload");
								redownload(app, pack, 3);
							}
							else
							{
								Log.d("Loader", "LoaderFailedOperation !affirmative -> verifyExistingContent");
								verifyExistingContent(app, true);
							}
						}});
					queue.enqueue(failed, 500);
				}
			}});
		queue.enqueue(begin, 500);
	}
	
	
	/// Forwarded to the LoaderMediator; relates only to the queue's states.
	public void operationQueueChanged(OperationQueue queue)
	{
		// A paused or empty queue reports not in progress.
		LoaderMediator.get().loaderInProgress(!queue.isEmpty() && queue.isRunning());
	}
	
	/**
	 * The only queue; every step, including those queued from callbacks, goes through it in order.
	 */
	private OperationQueue queue = new OperationQueue();
	
	
	// Constants for the Loader ---------------------------------------------------------------
	private static final int MAX_RETRIES = 3;		// applies to calculating & starting download
	public static final String preferenceName = "com.brisalio.autour";
	/**
	 * Pattern for every timestamp this class writes to the shared preferences.
	 */
	public static final String settingDateFormat = "dd-MM-yyyy HH:mm";
	// ----------------------------------------------------------------------------------------
}
