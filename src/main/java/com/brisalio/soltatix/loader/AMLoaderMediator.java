/*
 * Adapts the shared loader mediator for this app, and the constructor registers the app's dialog
 * controller each time an instance is created. It names the activity used for basic mode and adds
 * one extra flag to packlist requests. When an application record changes, it notifies the current
 * activity if that activity implements the delegate interface, then hands the record to the
 * inherited handler. On resume it may pop a pending in-app alert. When charging starts on a rental
 * device, it resets the rental app.
 */
package com.brisalio.soltatix.loader;

import android.app.Activity;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.activity.BasicModeActivity;
import com.brisalio.soltatix.controller.AGMLoaderMediatorDelegate;
import com.brisalio.soltatix.data.InAppAlerts;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.soltatix.dialogs.AMDialogController;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogController;

import java.util.Map;

import javax.annotation.Nullable;

public class AMLoaderMediator extends LoaderMediator {
    public AMLoaderMediator() {

        // This runs inside the constructor, so every new mediator instance repeats the
        // registration.
        AGDialogController.registerDialogController(AMDialogController.class, AGDialog.class);
    }

    @Override
    @Nullable
    protected Class<? extends Activity> getBasicModeActivity() {
        return BasicModeActivity.class;
    }

    @Override
    protected void chargeStateChanged(boolean isCharging) {
        // Both conditions must hold: charging has to be reported as true and the active device
        // record must be a rental.
        if(isCharging && Datastore.get_active_device().is_rental()) {
            AutourApp.resetRentalApp();
        }
    }

    @Override
    public Map<String, String> loaderExtraPacklistRequestParameters() {
        // The returned map is immutable, so callers cannot add entries to it.
        return ImmutableMap.of("supports_purchases", "true");
    }

    @Override
    public synchronized void applicationRecordWasUpdated(final Application record) {
        final AutourActivityBase context = getActivityContext();
        // An instanceof test on a null context is false, so the delegate is skipped when no
        // activity is attached.
        if(context instanceof AGMLoaderMediatorDelegate) {
            // The delegate call is posted to the UI thread, but the inherited handler below runs
            // right away on the calling thread, so it may finish before the delegate sees the
            // update.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AGMLoaderMediatorDelegate) context).applicationRecordWasUpdated();
                }
            });
        }

        super.applicationRecordWasUpdated(record);
    }

    @Override
    protected void onResume(AutourActivityBase context) {
        //  Whether we're resuming from sleep is read before calling super.onResume().
        boolean startActivity = isResumeFromSleep();

        super.onResume(context);

        // An alert is popped only after a resume from sleep, and only when the Alerts permission
        // group is granted.
        if(startActivity && PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.Alerts)) {
            InAppAlerts.popAlert(Autour.getAndroidApplication());
        }
    }
}
