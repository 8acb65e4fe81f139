/*
 * Boots the app: it instantiates AutourApp by class name, starts the datastore, network and loader
 * services, and configures the app only once a snapshot exists. It also registers itself for
 * activity lifecycle callbacks to track the foreground activity. It hands that activity to
 * one-shot listeners as soon as one is available. The static instance and listener set let other
 * code reach both without a context.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.brisalio.autour.db.Datastore;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Debug;
import com.brisalio.util.FileCache;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

/**
 * Application that creates the AutourApp instance and tracks the current
 * foreground activity.
 */
public class AutourApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundActivityListener {
        void foregroundActivityIsAvailable(Context activity);
    }

    private static AutourApplication instance;

    public static AutourApplication getInstance() {
        return instance;
    }

    /**
     * Held weakly, so a listener nobody else references may be collected before it is called.
     * WeakReference does not override equals, so registering the same listener twice stores two
     * entries.
     */
    private static final Set<WeakReference<ForegroundActivityListener>> listeners
            = Sets.newHashSet();

    /**
     * @return The current foreground activity, or null if there is none
     */
    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * With an activity already in the foreground the listener fires at once; otherwise it waits
     * for the next created, started or resumed callback, and it is dropped after that single call.
     */
    public void registerOneTimeForegroundActivityListener(ForegroundActivityListener listener) {
        listeners.add(new WeakReference<>(listener));
        if (foregroundActivity != null) notifyListeners();
    }

    private Activity foregroundActivity;
    private FileCache fileCache = null;
    private IAutourApp app;

    @Override
    public void onCreate() {
        instance = this;
        Debug.isDebugBuild(this);
        TristanLogger.enableLoggerTargets(this);

        registerActivityLifecycleCallbacks(this);

        fileCache = new FileCache(this);
        fileCache.removeExpired();
        try {
            // The class is looked up by name; if loading, construction or onInit fails, the error
            // is logged and startup continues with app left as it was.
            Class<?> clazz = AutourActivityBase.class.getClassLoader().loadClass("com.brisalio.autour.AutourApp");
            app = (IAutourApp) clazz.newInstance();
            app.onInit(this);
        } catch (Exception e) {
            TristanLogger.error(e, "Could not create AutourApp object; you have done something wrong.");
        }

        TristanLogger.set("TRISTAN_DEVICE_ID", Platform.getDeviceID());
        Datastore.start();
        WebConnectionManager.start();
        LoaderMediator.create(LoaderMediator.KLoaderStart.BOOTSTRAP);
        // Configure the app only once a snapshot is installed.
        if (Datastore.get_active_snapshot() != null) {
            app.onConfigure(this);
        }
        super.onCreate();
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    public IAutourApp getApp() {
        return app;
    }

    /**
     * The package's launch intent is turned into a restart task that clears the existing task,
     * started, and then the process exits.
     */
    public static void triggerRebirth(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Debug.print("onActivity create: " + activity.getLocalClassName());
        // Created and started only fill an empty slot, while resumed always takes over; pause,
        // stop and destroy clear the slot only for the activity holding it. Going from A to B: A
        // pauses (slot cleared), B is created and fills it, B resumes, and A's later stop leaves B
        // in place.
        if (foregroundActivity == null) foregroundActivity = activity;
        notifyListeners();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Debug.print("onActivity start: " + activity.getLocalClassName());
        TristanLogger.onStartActivity(activity);
        if (foregroundActivity == null) foregroundActivity = activity;
        notifyListeners();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Debug.print("onActivity resume: " + activity.getLocalClassName());
        foregroundActivity = activity;
        notifyListeners();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Debug.print("onActivity pause: " + activity.getLocalClassName());
        if (foregroundActivity == activity) foregroundActivity = null;
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityStopped(Activity activity) {
        Debug.print("onActivity stop: " + activity.getLocalClassName());
        TristanLogger.onStopActivity(activity);
        if (foregroundActivity == activity) foregroundActivity = null;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Debug.print("onActivity destroy: " + activity.getLocalClassName());
        if (foregroundActivity == activity) foregroundActivity = null;
    }

    /**
     * Every caller has just made sure foregroundActivity is non-null. Each entry is removed after
     * one pass, whether its listener was called or already collected, which makes listeners
     * one-shot.
     */
    private void notifyListeners() {
        Iterator<WeakReference<ForegroundActivityListener>> it = listeners.iterator();

        while (it.hasNext()) {
            ForegroundActivityListener listener = it.next().get();
            if (listener != null)
                listener.foregroundActivityIsAvailable(foregroundActivity);
            it.remove();
        }
    }
}
