/*
 * Project-level application hooks that the framework calls at set points. onInit registers data
 * model types, the share provider factory and a tablet screen size. onStart loads the app config,
 * queries in-app product prices and chooses between the rental splash and the home screen, and
 * onStop releases background media. A single static AutourConfig supplies the site identifier and
 * share keys to these hooks and to the URI helpers. A rental reset writes a restart marker into
 * the relaunch intent, and onStart reads it back to wipe user data before the splash.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.InAppBrowser;
import com.brisalio.soltatix.activity.RentalActivity;
import com.brisalio.soltatix.controller.WebIAPState;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMAppInfo;
import com.brisalio.soltatix.data.AMCameraConfig;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMHomeModel;
import com.brisalio.soltatix.data.AMInAppProduct;
import com.brisalio.soltatix.data.AMSearchDb;
import com.brisalio.soltatix.data.BuildConfigUtil;
import com.brisalio.soltatix.data.Favorites;
import com.brisalio.soltatix.data.InAppAlerts;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.data.QuizModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.data.TourDownloader;
import com.brisalio.soltatix.loader.AMLoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.share.FacebookProvider;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ProviderFactory;
import com.brisalio.share.ShareCentre;
import com.brisalio.share.TwitterProvider;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class AutourApp extends IAutourApp {

	/**
	 * @return a singleton instance of <tt>AutourConfig</tt>.
	 */
	@Override
	public AutourConfig getConfig() {
		return config;
	}

    public static TourDownloader getTourDownloader() {
        return tourDownloader;
    }

    /**
     * One shared instance for the process; the share provider factory and getStopsForUri read
     * their settings through it at call time.
     */
    private static final AutourConfig config = new AutourConfig();
    private static final TourDownloader tourDownloader = new TourDownloader();

	/**
	 * Overridden to add project-specific type registrations and other
	 * initialization code.
	 */
	@Override
	public void onInit(Context applicationContext) {
		super.onInit(applicationContext);

		Datastore.registerStopMapLookup();

		QuizModel.register();
		QuestionModel.register();

		AMHomeModel.register();
		AMAppInfo.register();
		
        // Map the "am_advert" type name to the ad model.
		TypeReference<AMAdModel> adToken = new TypeReference<AMAdModel>() {};
		Datastore.registerTypeNameOverride("am_advert", adToken);
		
		// Register the camera
		AMCameraConfig.register();

		// Register the provider factory
        ShareCentre.setProviderFactory(new ProviderFactory() {
			// Names are compared case-sensitively, so only the exact strings "Twitter" and
			// "Facebook" get the configured keys; any other name, null included, goes to the
			// default factory.
			@Override
			public IShareProvider createProviderFromName(Activity contextActivity, String providerName) {
                if ("Twitter".equals(providerName))
                    return new TwitterProvider(contextActivity, config.getTwitterKey(), config.getTwitterSecret());
				else if ("Facebook".equals(providerName))
					return new FacebookProvider(contextActivity, config.getFacebookAppId());
                else
                    return super.createProviderFromName(contextActivity, providerName);
			}
        });

        // On tablets the size class is forced to extra-large at start; this overwrites the whole
        // screenLayout value, while resetConfiguration below keeps the non-size bits.
        if (Platform.isTabletDevice(applicationContext))
            applicationContext.getResources().getConfiguration().screenLayout = Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

	/**
	 * Wipes per-user state kept in preferences and static fields: last alert ID, autoplay,
	 * favorites, visit and auto-trigger flags, location popups and quiz and question preferences,
	 * with the font size set back to the configured default. onStart calls it when a rental device
	 * restarts.
	 */
	public static void clearUserData(Context ctx) {
		InAppAlerts.resetLastAlertID(ctx);
		HomeActivity.clearAutoplay();
		// The default size comes from AMConfig, so the app config file must already be loaded, as
		// onStart does before it can reach this call.
		HomeActivity.setFontSize(ctx,
			AMConfig.FontSizes.fromString(AMConfig.getDefaultTextSize()));

		Favorites.clearFavorites();
		TourData.deleteVisitStatusPref(ctx);
		LocationPopupManager.reset();
		TourData.deleteAutoTriggerPref(ctx);
		QuizModel.deletePref(ctx);
		QuestionModel.deletePref(ctx);		
	}


	/**
	 * Loads the app configuration and, once the app has started, opens the
	 * rental splash or the <tt>HomeActivity</tt>.
	 */
	@Override
	public boolean onStart(Autour currentActivity) {

		// Both files load first because clearUserData, reached further down, reads the default
		// text size from AMConfig.
		AMConfig.loadAppConfigFile();
		AMConfig.loadAppThemeFile();

		ArrayList<String> productIDs = TourData.allProductIDs();
		// The unlock-all product is offered only with more than one tour product: three tour IDs
		// become four queried IDs, while a single ID is queried alone.
		if(productIDs.size() > 1) {
			productIDs.add(AMInAppProduct.unlockAllProductID);
		}

		// The web state provider is installed before queryPrices runs; other providers keep the
		// default state.
		if (BuildConfigUtil.getInAppProductProvider(currentActivity) ==
				BuildConfigUtil.InAppProductProvider.WEB) {
			InAppProduct.setStateProvider(new WebIAPState());
		}

		InAppProduct.queryPrices(productIDs);
		AMSearchDb.ensureStopAndAdFts0(currentActivity);
        tourDownloader.prime();

		// Reset static model state.
		AMHomeModel.reset();
		AMCameraConfig.reset();

        // Everything below runs only when the activity reports that startup may continue; onStart
        // returns true either way.
        if (currentActivity.appStartedCallback()) {

			Device dev = Datastore.get_active_device();
			Intent i = null;

			Bundle bundle = currentActivity.getIntent().getExtras();
			// If coming from first run after a rental app, clear user data.
			if(dev.is_rental() && !RentalActivity.hasShownRentalSplash()) {
				// The restart marker comes from the static flag or the IS_RESTART extra; the extra
				// is what survives the process exit in resetRentalApp, since a new process starts
				// with the flag false.
				if(isRestarted || (bundle != null && bundle.getBoolean(IS_RESTART, false))) {
					clearUserData(currentActivity);
				}

				// The splash is marked as shown before the header image is looked up (jpg, then
				// png), so a device with neither image goes to HomeActivity and skips this branch
				// afterwards.
				if(dev.is_cache_all()) {
					RentalActivity.setHasShownRentalSplash(true);
					File image = Datastore.getFile("rental_header.jpg");
					if(image == null) {
						image = Datastore.getFile("rental_header.png");
					}
					if(image != null && image.exists()) {
						i = new Intent(currentActivity, RentalActivity.class);
						i.putExtra("EXTRA_IMAGE_PATH", image.getAbsolutePath());
					}
				}
			}

			currentActivity.startActivity((i == null) ? new Intent(currentActivity, HomeActivity.class) : i);

            // Queued alerts are shown only when the alerts permission check passes.
            if (PermissionUtil.checkSelfPermissions(currentActivity, PermissionUtil.PermissionType.Alerts))
                InAppAlerts.popAlert(currentActivity);

            BackgroundMediaHandler.init(currentActivity, 2,
                    currentActivity.getResources().getString(com.brisalio.soltatix.R.string.app_name));
		}
		return true;
	}

	@Override
	public void onStop(Autour currentActivity) {
		super.onStop(currentActivity);
		// Releases what BackgroundMediaHandler.init set up in onStart, after the base class's stop
		// handling.
		BackgroundMediaHandler.cleanup();
	}
	/**
	 * Creates the loader mediator used by this app.
	 */
	@Override
	public LoaderMediator createLoaderMediator() {
		return new AMLoaderMediator();
	}

	/**
	 * Given a URI, e.g. from an NFC tag, return the stops that the URI
	 * resolves to. Supported forms:
	 * <ul>
	 * <li>x-autour-<i>siteIdentifier</i>://stop/<i>stopId</i></li>
	 * <li>x-autour-<i>siteIdentifier</i>://stop-code/<i>stopCode</i></li>
	 * </ul>
	 */
	public static List<Stop> getStopsForUri(String uriString) {
		Uri uri = Uri.parse(uriString);
		if (uri != null && uri.getScheme() != null && uri.getScheme().equals("x-autour-" + config.getSiteIdentifier())) {
			List<String> pathSegments = uri.getPathSegments();
			if ("stop".equals(uri.getHost()) && 1 == pathSegments.size()) {
				// A non-numeric segment makes parseLong throw NumberFormatException, which is not
				// caught here.
				long stopId = Long.parseLong(pathSegments.get(0), 10);
				if (Stop.class == Datastore.typeFor(stopId) && Datastore.getVersionById(stopId, Stop.class).hasLanguage()) {
					return Collections.singletonList(Datastore.getStopById(stopId));
				}
			} else if ("stop-code".equals(uri.getHost()) && 1 == pathSegments.size()) {
				return Datastore.lookupStopsByCode(pathSegments.get(0));
			}
		}
		return Collections.emptyList();
	}

	public static boolean launchUri(Context context, String uri) {
		try {
			Uri object = Uri.parse(uri);
			// Schemes starting with "http", https included, open in InAppBrowser; others are
			// ignored. A URI without a scheme makes getScheme return null, and the resulting
			// exception is logged like any launch failure. The method returns false on every path.
			if (object.getScheme().startsWith("http")) {
				Intent browse = new Intent(context, InAppBrowser.class);
				browse.putExtra("url", uri);
				context.startActivity(browse);
			}
		} catch (Exception ex) {
			TristanLogger.error(ex);
		}
		return false;
	}

	@Override
	public boolean resetConfiguration(Activity activity, Configuration newConfig) {
		boolean changed = super.resetConfiguration(activity, newConfig);
		int layout = newConfig.screenLayout;
		// Only the size bits are replaced on tablets: screenLayout 0x22 (long screen 0x20, normal
		// size 2) is masked with ~0x0F to 0x20 and OR-ed with extra-large 4, giving 0x24. changed
		// becomes true even if the base class reported no change.
		int screenSize = layout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (Configuration.SCREENLAYOUT_SIZE_XLARGE != screenSize && Platform.isTabletDevice(activity)) {
			newConfig.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_MASK;
			newConfig.screenLayout |= Configuration.SCREENLAYOUT_SIZE_XLARGE;
			changed = true;
		}
		return changed;
	}


	/**
	 * Kill the app and schedule a restart.
	 */
	public static final String IS_RESTART = "com.brisalio.autour.IS_RESTART";
	protected static boolean isRestarted = false;
	/**
	 * Schedules Autour to relaunch and then ends the process with System.exit, so nothing after
	 * that call runs. The relaunch intent carries the IS_RESTART extra that onStart uses to clear
	 * user data.
	 */
	public static void resetRentalApp() {
		isRestarted = true;
		RentalActivity.resetRentalSplash();
	    Intent mStartActivity = new Intent(Autour.getAndroidApplication(), Autour.class);
	    mStartActivity.putExtra("com.brisalio.autour.RESTART_APP", true);
	    mStartActivity.putExtra(IS_RESTART, true);
	    // NEW_TASK is needed because the intent is started from the application context, not an
	    // activity; CLEAR_TOP removes activities stacked above Autour in that task.
	    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    int mPendingIntentId = 1;
	    
	    PendingIntent mPendingIntent = PendingIntent.getActivity(Autour.getAndroidApplication(), mPendingIntentId, mStartActivity, 0);
	    AlarmManager mgr = (AlarmManager) Autour.getAndroidApplication().getSystemService(Context.ALARM_SERVICE);
	    // RTC fires by wall-clock time without waking a sleeping device; the 1 ms offset makes the
	    // alarm due at once.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, mPendingIntent);
	    System.exit(0);
		

	}


}
