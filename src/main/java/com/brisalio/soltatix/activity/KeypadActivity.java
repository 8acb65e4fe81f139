/*
 * Shows a number keypad in a modal screen for picking a stop, optionally limited to one tour
 * passed as the "tourid" extra. KeypadView does the entry and matching; a tapped result carries
 * its Stop as the view tag and opens that stop. Closing always returns RESULT_OK with a "result"
 * extra holding whether auto-triggered audio should be paused, a flag that setShouldPauseAudio can
 * change beforehand. When a tour download finishes successfully, the downloaded stop is opened.
 */
package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.views.KeypadView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

public class KeypadActivity extends AudioActivityBase implements View.OnClickListener {
    public final static int REQUEST_CODE = 2;

    private KeypadView keypadView;
    private boolean downloadModeEnabled = false;
    private boolean shouldPauseAutoTriggerAudio = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal);

        final long intentTourId = getIntent().getLongExtra("tourid", 0);
        // A tour id of 0 or less, including a missing extra, means no preselected tour.
        final Tour preselectedTour = intentTourId > 0 ? Datastore.getTour(intentTourId) : null;

        keypadView = new KeypadView(this, preselectedTour);
        TranslucentHeaderLayout translucentContainer = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
        // The keypad is inserted as the first child of the header layout, and the relayout request
        // makes it show at once.
        translucentContainer.addView(keypadView, 0);
        translucentContainer.requestLayout();

        Theme.setThemeScreen(this, "keypad");

        TristanTextView navBarText = (TristanTextView)findViewById(R.id.navbar_text);
        navBarText.setText(R.string.KEYPAD_TITLE);
    }

    public void setShouldPauseAudio(boolean shouldPauseAutoTriggerAudio)
    {
        this.shouldPauseAutoTriggerAudio = shouldPauseAutoTriggerAudio;
    }

    public void tappedKeypadNumber(View view) {
        keypadView.tappedKeypadNumber((TextView)view);
    }

    public void tappedKeypadResult(View view) {
        // Result views carry their matched Stop as the tag; a view without one is ignored.
        Stop matchedStop = (Stop)view.getTag();

        if (matchedStop != null) {
            HomeActivity.goToStop(KeypadActivity.this, matchedStop.uid, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts a timed keypad-view event, ended in onStop, so each visible period is timed.
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_KEYPAD_VIEWED, true);
    }

    @Override
    protected void onStop() {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_KEYPAD_VIEWED);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onClose(View sender) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Every exit path, the close button included, reports RESULT_OK together with the current
        // pause flag.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", shouldPauseAutoTriggerAudio);
        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // Audio keeps playing past onStop only while the inherited goingBack flag is set.
        return goingBack;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are looked at; a cancelled download returns leave the keypad as
        // it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE:
                    // The tour intro's download request. Only a DOWNLOAD_RESULT of 1 counts as
                    // success, which then opens the downloaded stop.
                    boolean downloadSucceeded = (data.getIntExtra(TourIntroActivity.DOWNLOAD_RESULT, 0) == 1);
                    if (downloadSucceeded) {
                        // The result button now sends its taps through onClick, which forwards to
                        // tappedKeypadResult.
                        keypadView.findViewById(R.id.result_button).setOnClickListener(this);
                        // A missing stop id reaches goToStop as 0.
                        HomeActivity.goToStop(KeypadActivity.this, data.getLongExtra("stopid", 0), null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        tappedKeypadResult(view);
    }
}
