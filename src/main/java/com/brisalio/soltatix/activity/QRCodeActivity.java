/*
 * Hosts a camera view that scans QR codes, tied to a tour when the tourid extra names one. Camera
 * permission is requested in onStart. The preview is resumed in onResume only if the permission is
 * already held, or right after it is granted. A denial shows a dialog that closes the activity
 * when it is dismissed. A timed analytics event runs from onStart to onStop. On back, the activity
 * returns RESULT_OK with a boolean telling the caller whether auto-triggered audio should pause;
 * that flag is set through setShouldPauseAudio.
 */
package com.brisalio.soltatix.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.views.CameraView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Accessibility;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

/**
 * The activity we launch to scan QR codes.
 */
public class QRCodeActivity extends AudioActivityBase {
    /**
     * Public so callers can match this activity's result in their own onActivityResult.
     */
    public static final int REQUEST_CODE = 3;
    /**
     * Used for the camera permission request and also checked in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 1;
    
	private CameraView cameraView;
	private boolean shouldPauseAutoTriggerAudio = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_modal);

        long tourid = getIntent().getLongExtra("tourid", 0);
        // An id of 0 or below leaves tour null, so CameraView is built without a tour.
        Tour tour = tourid > 0 ? Datastore.getTour(tourid) : null;

        cameraView = new CameraView(this, tour);
        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
        headerLayout.addView(cameraView, 0);
        headerLayout.requestLayout();

        Theme.setThemeScreen(this, "qr");
        ((TristanTextView) findViewById(R.id.navbar_text)).setText(R.string.CAMERA_TITLE);
	}

    /**
     * Only stored here; onBackPressed reads it when it builds the result intent.
     */
    public void setShouldPauseAudio(boolean shouldPause) {
        shouldPauseAutoTriggerAudio = shouldPause;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// true starts a timed event, which endTimedEvent closes in onStop.
    	TristanLogger.logEvent(Flurry.FLURRY_EVENT_CAMERA_QR_VIEWED, true);

        // Requests the permission only when it is missing; the answer arrives in
        // onRequestPermissionsResult, which starts the camera.
        if (ContextCompat.checkSelfPermission(this,
                      Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQUEST);
        }
    }
    
    @Override
    protected void onStop() {
    	TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_CAMERA_QR_VIEWED);
    	
    	super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View cameraTextView = findViewById(R.id.camera_footer_view_text);
        if (hasFocus) {
            String deferedAnnouncment = getResources().getString(R.string.CAMERA_QR_TEXT);
            // The scanning hint is announced for screen readers each time the window gains focus,
            // tied to the footer text view.
            Accessibility.deferAnnouncement(cameraTextView, deferedAnnouncment);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission the camera is not started here, and onRequestPermissionsResult
        // starts it once the permission is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Paused every time, even if it was never resumed for lack of permission.
        cameraView.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_REQUEST) {
            // Every entry must be granted; any denial takes the dialog branch.
            boolean success = true;
            for (int i = 0; i < grantResults.length; i++) {
                success &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }

            if (success) {
                cameraView.onResume();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE);
                alertDialogBuilder.setMessage(R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE);
                alertDialogBuilder.setNeutralButton(R.string.button_ok, null);
                // However the dialog closes, by the OK button or by cancelling, it ends the
                // activity, because scanning needs the camera.
                alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        QRCodeActivity.this.finish();
                    }
                });
                alertDialogBuilder.show();
            }
        }
    }

    public void onClose(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        final Intent intent = new Intent();
        // The caller reads this boolean under the key "result".
        intent.putExtra("result", shouldPauseAutoTriggerAudio);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        return goingBack;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == CAMERA_REQUEST) {
            // A missing extra defaults to 0, which counts as not downloaded.
            boolean wasTourDownloaded =  intent.getIntExtra(TourIntroActivity.DOWNLOAD_RESULT,0) == 1;
            if (wasTourDownloaded) {
                Intent newIntent = new Intent(this, TourActivity.class);
                // The tour id arrives as a string here and is passed on under the same tourid key.
                String guid = intent.getStringExtra("tourid");
                newIntent.putExtra("tourid", guid);
                startActivity(newIntent);
            }

        }
	}
}
