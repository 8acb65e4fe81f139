/*
 * Shows a tour map in a modal layout. onCreate asks for location permissions, reads the tour id
 * from the intent, builds a NavMapView and places it under the translucent header. The activity
 * listens for stops being marked visited so the map can redraw, and it stops listening in
 * onDestroy. Resume and pause are passed on to the map view together with analytics start and end
 * events. When every requested permission comes back granted, the activity restarts itself so the
 * map is built again with those permissions.
 */
package com.brisalio.soltatix.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.views.NavMapView;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

public class MapActivity extends AudioActivityBase implements TourData.VisitedListener {
    private NavMapView navMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal);

        // Request permissions
        PermissionUtil.getPermissions(this, PermissionUtil.PermissionType.OnlineMapOrGPS.getPermissions(), PermissionUtil.REQUEST_CODE_LOCATION_PERMISSION);

        // -1 stands for a missing extra and is handed to NavMapView unchanged.
        long tourId = getIntent().getLongExtra("tourid", -1);

        final ImageView backView = (ImageView) findViewById(R.id.tour_back);
        navMapView = new NavMapView(this, tourId, backView, true);

        // Paired with removeStopVisitedListener in onDestroy, so callbacks stop once the activity
        // is destroyed.
        TourData.addStopVisitedListener(this);

        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
        // Index 0 puts the map below the header's existing children, so the header draws on top of
        // it.
        headerLayout.addView(navMapView, 0);
        headerLayout.requestLayout();

        Theme.setThemeScreen(this, "map");
        ((TristanTextView) findViewById(R.id.navbar_text)).setText(R.string.MAP_TITLE);
    }

    @Override
    public void onStopVisited(long stopUid) {
        navMapView.onVisitedChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        navMapView.onResume(true);
        navMapView.logFlurryEvent(true);
    }

    @Override
    protected void onPause() {
        navMapView.onPause(true);
        navMapView.logFlurryEvent(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        TourData.removeStopVisitedListener(this);
        super.onDestroy();
    }

    public void onClose(View view) {
        onBackPressed();
    }

    /**
     * This just closes this activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // Audio keeps playing past onStop only while goingBack, a flag from the base class, is
        // set.
        return goingBack;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was interrupted, so nothing is restarted.
        if(grantResults.length == 0) {
            return;
        }

        boolean success = true;
        for(int i = 0; i < grantResults.length; i++) {
            // success stays true only if every entry is granted, and a single denial clears it for
            // good.
            success &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }

        if(success) {
            // Finishing and then relaunching with the same intent recreates the activity, so
            // onCreate builds the map again with the permissions in place; this happens for any
            // request code.
            finish();
            startActivity(getIntent());
        }
    }
}
