/*
 * Shows a sequence of splash images chosen to suit the splash view's height-to-width ratio, each
 * held for a configured time, and asks for external storage write access at launch. onCreate sets
 * up the layout and leaves the splash view invisible. showSplash first derives the ratio once the
 * view has been measured, waiting for a layout pass if it has not, then advances splashIndex and
 * posts the next step on splashHandler. hideSplash cancels pending steps and resets the index, so
 * splashIndex doubles as the shown or hidden state. A denied permission ends in a dialog that
 * finishes the activity; a granted one hands off to AutourApplication.triggerRebirth.
 */
package com.brisalio.autour;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.util.TristanLogger;

public class SplashActivity extends AutourActivityBase {

    private final static int PHONE_STATE_AND_STORAGE_WRITE_REQUEST = 1;

    public SplashActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A value of -1 from the config means no orientation is forced, so the system default
        // stays in place.
        int orientation = getConfig().getSplashOrientation(this);
        if (orientation != -1)
            setRequestedOrientation(orientation);

        String[] neededPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The request is made only when write access is missing; the answer arrives in
        // onRequestPermissionsResult under PHONE_STATE_AND_STORAGE_WRITE_REQUEST.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, neededPermissions, PHONE_STATE_AND_STORAGE_WRITE_REQUEST);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        frame = (FrameLayout)findViewById(R.id.content_frame);

        splashView = (ImageView)findViewById(R.id.splash);
        splashView.setVisibility(View.INVISIBLE);
    }

    public FrameLayout getFrame() {
        return frame;
    }

    private FrameLayout frame;
    private ImageView splashView;
    /**
     * Height divided by width of the measured splash view; stays null until loadRatioAndSplashes
     * sees a nonzero height.
     */
    private Float ratio = null;
    /**
     * -1 means no splash is shown; showSplash moves it to 0 for the first image, and a value at or
     * past splashResources.length means the sequence is done.
     */
    protected int splashIndex = -1;
    private int[] splashResources = null;
    private Handler splashHandler = new Handler();

    /**
     * Decodes with scaling turned off, so the bitmap keeps its pixel size; if decoding throws or
     * yields null it falls back to Resources.getDrawable, and it returns null only when both fail.
     */
    private Drawable getDrawableForDensitySafe(int id, int density) {
        Drawable d = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = density;
            options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
            options.inScaled = false;
            Bitmap b = BitmapFactory.decodeResource(getResources(), id, options);
            if (b != null) {
                d = new BitmapDrawable(getResources(), b);
            }
        } catch(Exception e) {
            TristanLogger.error(e);
        }

        if (d == null) {
            try {
                d = getResources().getDrawable(id);
            }
            catch (Resources.NotFoundException nfe) {
                TristanLogger.error(nfe);
            }
        }

        return d;
    }

    public void loadRatioAndSplashes() {
        // Does its work once: after the ratio is set, later calls do nothing. For a view measured
        // 1080 wide by 1920 high the ratio is about 1.78, and the config picks the image list for
        // that ratio.
        if (ratio == null && splashView.getMeasuredHeight() > 0) {
            ratio = (float) splashView.getMeasuredHeight() / (float) splashView.getMeasuredWidth();
            splashResources = getConfig().getSplashesResourcesImages(ratio);
        }
    }

    public boolean splashesReady() {
        return (splashResources != null && ratio != null);
    }

    public boolean splashesFinished() {
        // A null image list counts as finished, so showSplash stops at once when the config gave
        // no images.
        return splashResources == null || splashIndex >= splashResources.length;
    }

    public boolean splashHidden() {
        return splashIndex < 0;
    }

    public void showSplash() {
        showSplash(false);
    }

    public void showSplash(boolean skipToEnd) {
        loadRatioAndSplashes();

        // The view has no height yet; the listener removes itself before retrying, so each wait
        // fires it at most once.
        if (ratio == null) {
            // if we don't already have a layout ready, then we should wait for one.
            splashView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    splashView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    showSplash();
                }
            });
        } else {
            // With skipToEnd the index jumps to the last image, e.g. 2 for three images; with no
            // image list it becomes 0, which splashesFinished already treats as done.
            if (skipToEnd)
                splashIndex = (splashResources != null) ? splashResources.length - 1 : 0;
            else
                splashIndex += 1;

            if (splashesFinished())
                return;

            Drawable d = null;
            if (splashResources != null) {
                d = getDrawableForDensitySafe(splashResources[splashIndex], getResources().getDisplayMetrics().densityDpi);
            }

            // A missing or undecodable image ends the whole sequence instead of moving on to the
            // next one.
            if (d == null) {
                hideSplash();
                return;
            }

            splashView.setImageDrawable(d);
            splashView.setVisibility(View.VISIBLE);

            scheduleNext();
        }
    }

    public void scheduleNext() {
        // The delay for image n is entry n of the config's duration array, so that array is
        // indexed in step with splashResources.
        splashHandler.postDelayed(new Runnable() {
            public void run() {
                showSplash();
            }
        }, getConfig().getSplashDurations()[splashIndex]);
    }

    public void hideSplash() {
        if (splashView != null) {
            splashView.setVisibility(View.GONE);
            splashView.setImageDrawable(null);
        }
        // Passing null drops every pending runnable on this handler, so no scheduled showSplash
        // can bring the image back after hiding.
        splashHandler.removeCallbacksAndMessages(null);
        splashIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PHONE_STATE_AND_STORAGE_WRITE_REQUEST && grantResults.length != 0) {
            int permissionGranted = 1;
            // Each result of 0, PERMISSION_GRANTED, keeps the flag at 1, and any other value
            // clears it for good: {0, -1} gives 1, then 0.
            for (int e : grantResults)
                permissionGranted &= e == 0 ? 1 : 0;

            if (permissionGranted == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(S.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE());
                builder.setMessage(S.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE());
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @TargetApi(23)
                            public void onClick(DialogInterface dialog, int which) {
                                SplashActivity.this.finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                AutourApplication.triggerRebirth(this);
            }
        }
    }
}
