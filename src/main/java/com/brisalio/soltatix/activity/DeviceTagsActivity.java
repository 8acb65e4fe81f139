/*
 * AppInfoActivity variant that fills the info list with the current Application's feature and
 * update flags under a "TAGS" header. If there is no current Application, only the header is set.
 * Boolean flags go through the local createItemView overload and show as "Yes" or "No".
 * One-argument calls place an empty string or an upper-case label between groups of rows.
 */
package com.brisalio.soltatix.activity;

import android.os.Bundle;

import com.brisalio.autour.db.Application;
import com.brisalio.component.GeoUtil;

public class DeviceTagsActivity extends AppInfoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void buildAppInfo() {
		headerTitle.setText("TAGS");
		final Application app = Application.getCurrent();
		if (app == null) {
			return;
		}

		createItemView("");
		createItemView("Auto Update", app.shouldAutoUpdate());
		createItemView("Backup", app.shouldBackup());
		createItemView("Cache All", app.shouldCacheAll());
		createItemView("Disabled", app.isDisabled());
		createItemView("Force Language Selection", app.shouldForceLanguageSelection());
		createItemView("Head Available", app.canAccessHead());
		// A null snapshot pointer shows "No"; otherwise its value is shown as text.
		createItemView("Snapshot", app.customSnapshotPointerUID() == null ? "No" : String.valueOf(app.customSnapshotPointerUID()));
		createItemView("Staging", app.canAccessStaging());
		createItemView("Post Headers", app.shouldPostHeaders());
		
		createItemView("");
		createItemView("Free IAP", app.isFreeIAP());
		GeoUtil.Coordinate gpsCenter = app.getGPSCenter();
		// The center is shown as latitude, then "x", then longitude, e.g. "51.5x-0.12"; "No" when
		// there is none.
		createItemView("GPS Center On", gpsCenter != null ? gpsCenter.latitude + "x" + gpsCenter.longitude : "No");
		createItemView("Links", app.enableLinks());
		createItemView("Alerts on Unplug", app.showAlertsOnUnplug());
		createItemView("Sharing", app.enableSharing());
		createItemView("Zoom", app.enableZoom());
		createItemView("UPDATE ON");
		createItemView("Startup", app.updateOnStartup());
		createItemView("Resume", app.updateOnResume());
		createItemView("Start Charge", app.updateOnStartCharge());
		createItemView("End Charge", app.updateOnStopCharge());
		createItemView("UPDATE PERIOD");
		createItemView("When Charging", app.updatePeriodWhenCharging());
		createItemView("When Not Charging", app.updatePeriodWhenNotCharging());
		
		createItemView("");
		createItemView("Dev Flag", app.getDevFlag());
	}
	
	/**
	 * Turns a flag into "Yes" or "No" and passes it to the two-string createItemView.
	 */
	protected void createItemView(String title, boolean value) {
		createItemView(title, value ? "Yes" : "No");
	}
}
