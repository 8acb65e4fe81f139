package com.brisalio.soltatix.activity;

import android.app.Activity;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.soltatix.controller.AMScrapbookSyncService;
import com.brisalio.soltatix.data.AMScrapbook;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

/**
 * Base class for the app's screens. It keeps track of the screen in front and saves the
 * scrapbook on behalf of the screens that change it.
 */
public class ActivityBase extends AutourActivityBase {

    /**
     * Held weakly, so a finished activity is not kept alive by it.
     */
    private static WeakReference<Activity> foregroundActivity = new WeakReference<>(null);

    /**
     * The activity between onResume and onPause, or null when no screen of the app is in front.
     */
    @Nullable
    public static Activity getActivity() {
        // Also null once the activity has been collected.
        return foregroundActivity.get();
    }

    /**
     * Stores the scrapbook; with sync, also queues it for upload and starts the sync service.
     */
    public void saveScrapbook(AMScrapbook scrapbook, boolean sync) {
        // Always stored; queued for upload only with sync.
        AMScrapbook.saveScrapbook(scrapbook);
        if (sync) {
            AMScrapbook.saveQueuedScrapbook(scrapbook);
            // This activity is passed as the context.
            AMScrapbookSyncService.getInstance().queueScrapbookSync(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume, so the screen that resumed last is the one returned.
        foregroundActivity = new WeakReference<Activity>(this);
    }

    @Override
    protected void onPause() {
        // Only this activity's own entry is cleared; the next one may already have resumed.
        if (foregroundActivity.get() == this) {
            foregroundActivity = new WeakReference<>(null);
        }
        super.onPause();
    }
}
