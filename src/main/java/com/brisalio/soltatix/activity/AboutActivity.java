/*
 * About screen whose logo and text follow the locale's reading direction, with an upper-cased
 * title and a links section shown per the active device. onResume and onPause bracket a timed
 * analytics event, and the more button opens a fixed web page through an ACTION_VIEW intent.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;

public class AboutActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_app);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (((ImageView) findViewById(R.id.logoImage)).getLayoutParams());
		// The gravity is chosen once here and reused for the logo and both text blocks.
		params.gravity = StringUtils.isLocaleRightToLeft() ? Gravity.RIGHT : Gravity.LEFT;
		((ImageView) findViewById(R.id.logoImage)).setLayoutParams(params);
		((TextView) findViewById(R.id.about_text1)).setGravity(params.gravity);
		((TextView) findViewById(R.id.about_text2)).setGravity(params.gravity);

		((TextView) findViewById(R.id.navbar_text))
			.setText(S.ABOUT_TITLE().toUpperCase());

		// Links visibility is changed only when an active device exists; otherwise the layout
		// default stays.
		if (Datastore.get_active_device() != null) findViewById(R.id.links).setVisibility(Datastore.get_active_device().enabled_links() ? View.VISIBLE : View.GONE);
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Ended in onPause under the same event name, so each visible span is logged on its own.
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_ABOUT_VIEWED, true);
    }

    @Override
    protected void onPause() {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_ABOUT_VIEWED);
        super.onPause();
    }

	public void onBack(View v) {
		finish();
	}

    public void tappedMoreButton(View view) {
    	this.loadURL("http://www.studio.example/projects/");
    }

	private void loadURL(String url) {
		// A null URL does nothing; otherwise the system picks the app that views it.
		if(url != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
	}

	@Override
	public void onBackPressed() {
		// Finishes directly instead of calling super.
		this.finish();
	}
}
