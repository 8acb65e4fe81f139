/*
 * Shows one alert passed in the launching intent as HTML-rendered text in a window sized to full
 * width and content height. onStart reads the alert and picks its text for the datastore's current
 * language. tappedClose finishes the activity, then calls InAppAlerts.popAlert only when the
 * alerts permission check passes.
 */
package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.InAppAlerts;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.autour.db.Datastore;

public class InAppAlertActivity extends Activity {

    public static final String EXTRA_ALERT = "alert";
    public static final String ACTION = InAppAlertActivity.class.getCanonicalName();
    private static final String TAG = InAppAlertActivity.class.getSimpleName();

    private InAppAlerts.AlertContainer.Alert alert;

    public void tappedClose(View v) {
        finish();
        // finish() runs first, so popAlert is called while this activity is already finishing.
        if(PermissionUtil.checkSelfPermissions(this, PermissionUtil.PermissionType.Alerts)) {
            InAppAlerts.popAlert(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        View mainView = getLayoutInflater().inflate(R.layout.layout_inapp_alert_activity, null);
        setContentView(mainView);
        // Set after setContentView, so the window fills the screen width and wraps its content
        // height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart() {
        // Read on every start, so a restarted activity re-reads the alert from the same intent.
        alert = (InAppAlerts.AlertContainer.Alert) getIntent().getSerializableExtra(EXTRA_ALERT);
        InAppAlerts.AlertContainer.Alert.LocalizedAlert localizedAlert = Datastore.byLanguage(alert.i18n, Datastore.get_language());
        ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(localizedAlert.text));
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
