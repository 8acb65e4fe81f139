/*
 * Favourites screen that puts a FavoritesSubView first in the translucent header layout and logs a
 * timed analytics event from onStart to onStop. Back only finishes. Because finish sets goingBack
 * in AudioActivityBase, audio keeps playing when the user leaves by going back. Other pauses still
 * pause it.
 */
package com.brisalio.soltatix.activity;

import android.os.Bundle;
import android.view.View;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.views.FavoritesSubView;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.TranslucentHeaderLayout;

public class FavouritesActivity extends AudioActivityBase {
    private FavoritesSubView favSubView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_favourites);

        favSubView = new FavoritesSubView(this);

        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
        // Index 0 places the sub view before any children the layout already has.
        headerLayout.addView(favSubView, 0);
        headerLayout.requestLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
		// The true flag starts a timed event, which onStop ends with endTimedEvent.
		TristanLogger.logEvent(Flurry.FLURRY_EVENT_FAVOURITES_VIEWED, true);
    }

	@Override
	protected void onStop() {
    	TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_FAVOURITES_VIEWED);
	  	super.onStop();
    }
    
    public void onBack(View v) {
        onBackPressed();
    }
    
	@Override
    public void onBackPressed() {
        finish();
    }
	
	@Override
	protected boolean shouldContinuePlayingOnStop() {
		// goingBack is true only between finish and onStop, so only the onPause caused by leaving
		// keeps audio playing.
		return goingBack;
	}
}
