/*
 * Diagnostics screen listing application, build, snapshot and device details as rows added to a
 * container in the order buildAppInfo creates them. Rows take three forms through the
 * createItemView overloads: a title alone, a title with a value, or a title with a click action.
 * Values come from the package manager, the AutourActivityBase config, shared preferences, the
 * in-app product provider and the active and available packs. A pack-derived section appears only
 * when a current Application exists, and the Tags row opens DeviceTagsActivity.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.BuildConfigUtil;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.AppInfoItemView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Pack;
import com.brisalio.util.Platform;

public class AppInfoActivity extends AudioActivityBase {

    protected LinearLayout container;
    protected ThemedTextView headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_info);

        container = findViewById(R.id.container);
        headerTitle = findViewById(R.id.headerTitle);

        this.buildAppInfo();
    }

    protected void buildAppInfo() {
        SharedPreferences prefs = Platform.getSharedPreferences();

        // Kept as the shown version when the package lookup throws NameNotFoundException.
        String version = "1.0";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) { }

        createItemView("APPLICATION");
        createItemView("Version", version);
        createItemView("Revision", AutourActivityBase.getConfig().getApplicationRevision());
        createItemView("Tag", AutourActivityBase.getConfig().getBuildTag());
        createItemView("Build Config");

        createItemView("In-App Purchase", BuildConfigUtil.getInAppProductProvider(Autour.getAndroidApplication()).getName());

        createItemView("ACTIVE SNAPSHOT");
        // Preferences that were never written show as empty values.
        createItemView("Begin Download", prefs.getString("snapshot_download_begin_time_preference", ""));
        createItemView("End Download", prefs.getString("snapshot_time_preference", ""));
        // Shown as change id and name joined by a colon.
        createItemView("Snapshot ID", String.format("%s:%s", Pack.activePack().getChangeID(), Pack.activePack().name));

        // The available-snapshots section is added only when a current application exists.
        if (Application.getCurrent() != null) {
            long productionID = 0;
            long stagingID = 0;
            // Scans the JSON packs for the names "production" and "staging"; an absent name leaves
            // its id 0, and for duplicates the last one wins.
            for (Pack jsonPack : Application.getCurrent().getJsonPacks()) {
                if (jsonPack.name.equals("production")) productionID = jsonPack.getChangeID();
                if (jsonPack.name.equals("staging")) stagingID = jsonPack.getChangeID();
            }
            createItemView("AVAILABLE SNAPSHOTS");
            createItemView("Last Check", prefs.getString("snapshot_last_check_preference", ""));
            createItemView("Production ID", String.valueOf(productionID));
            createItemView("Staging ID", String.valueOf(stagingID));
        }
        createItemView("DEVICE");
        createItemView("Last Fetch", prefs.getString("device_last_fetch_preference", ""));
        // The only row with an action; tapping it opens DeviceTagsActivity.
        createItemView("Tags", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AppInfoActivity.this, DeviceTagsActivity.class);
                AppInfoActivity.this.startActivity(i);
            }
        });
    }

    /**
     * Each overload builds a new row and appends it, so screen order matches call order.
     */
    protected void createItemView(String title) {
        AppInfoItemView itemView = new AppInfoItemView(this);
        itemView.set(title);
        container.addView(itemView);
    }

    protected void createItemView(String title, String value) {
        AppInfoItemView itemView = new AppInfoItemView(this);
        itemView.set(title, value);
        container.addView(itemView);
    }

    protected void createItemView(String title, View.OnClickListener onClickListener) {
        AppInfoItemView itemView = new AppInfoItemView(this);
        itemView.set(title, onClickListener);
        container.addView(itemView);
    }

    public void onBack(View v) {
        this.finish();
    }
}
