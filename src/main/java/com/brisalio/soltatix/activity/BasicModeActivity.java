/*
 * Full-screen intro page filled from the BasicMode singleton's text for the current language, with
 * a splash image and one tappable row per configured link. The splash is the last id in the
 * config's splash resource array, decoded by getDrawableForDensitySafe at the device density, with
 * a fallback to the ordinary drawable lookup. Each link row opens its action string as a URI
 * through a VIEW intent. The enter button returns RESULT_OK and finishes, while the back key
 * returns RESULT_CANCELED, so the caller can tell whether the user went on.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.BasicMode;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.TristanButton;
import com.brisalio.widget.TristanImageView;
import com.brisalio.widget.TristanTextView;

public class BasicModeActivity extends AutourActivityBase implements View.OnClickListener {
	
	LinearLayout container;
	TristanTextView heading;
	TristanImageView splash;
	LinearLayout card;
	TristanTextView title;
	TristanTextView subtitle;
	TristanTextView description;
	TristanButton enterButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_basic_mode);
		
		container = (LinearLayout) findViewById(R.id.basic_mode_container);
		heading = (TristanTextView) findViewById(R.id.basic_mode_heading);
		splash = (TristanImageView) findViewById(R.id.basic_mode_splash);
		card = (LinearLayout) findViewById(R.id.basic_mode_card);
		title = (TristanTextView) findViewById(R.id.basic_mode_title);
		subtitle = (TristanTextView) findViewById(R.id.basic_mode_subtitle);
		description = (TristanTextView) findViewById(R.id.basic_mode_description);
		enterButton = (TristanButton) findViewById(R.id.basic_mode_enter_button);
		enterButton.setOnClickListener(this);
		
		// Only the last element is used; an empty array leaves the splash view as the layout
		// defines it.
		int[] resources = getConfig().getSplashResources();

		if (resources.length > 0) { // use the last resource
			int splashId = resources[resources.length - 1];
			// The same dpi is passed as the source density and also read inside the helper as the
			// target density, so for example on a 480 dpi screen both are 480.
			int currentDpi = getResources().getDisplayMetrics().densityDpi;
			try {
				Drawable drawable = getDrawableForDensitySafe(splashId, currentDpi);
				splash.setImageDrawable(drawable);
			} catch (Resources.NotFoundException e) {
				TristanLogger.error(e);
			}

		}
		
		// Each text is read separately from BasicMode.get().byLanguage(), so all five fields come
		// from the language-specific data of that singleton.
		heading.setText(BasicMode.get().byLanguage().getHeading());
		title.setText(BasicMode.get().byLanguage().getTitle());
		subtitle.setText(BasicMode.get().byLanguage().getSubtitle());
		description.setText(BasicMode.get().byLanguage().getDescription());
		enterButton.setText(BasicMode.get().byLanguage().getEnter());
		
		// A null links list adds no rows; the page then shows only the fixed views.
		if (BasicMode.get().getLinks() != null) {
			for (final BasicMode.Link link : BasicMode.get().getLinks()) {
				LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
				// Inflated with no parent; container.addView below appends it after the views
				// already in the container.
				View view = layoutInflater.inflate(R.layout.basic_mode_link_item, null);
				
				TextView text = (TextView) view.findViewById(R.id.link_item_title);
				text.setText(link.getTitle());
				
				// link is final so each row's listener opens its own link's action rather than the
				// last one in the list.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.setData(Uri.parse(link.getAction()));
						startActivity(intent);
					}
				});
				
				container.addView(view);
			}
		}
	}
	
	@Override
	public void onBackPressed() {		
		// Read by the activity that started this one for a result; the enter button sends
		// RESULT_OK instead.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@SuppressWarnings("deprecation")
	private Drawable getDrawableForDensitySafe(int resourceId, int density) {
		Drawable result = null;
		try
		{
			Bitmap bitmap = null; // decode the bitmap for the density.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = density;
			options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			options.inScaled = false; // Prevent override of passed in options
			bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);
			// decodeResource returns null when the data cannot be decoded, which leads to the
			// fallback below.
			if (bitmap != null)
			{
				result = new BitmapDrawable(getResources(), bitmap);
			}
		}
		catch (Exception e)
		{
			TristanLogger.error(e);
		}

		if (result == null) // fall back on the default in case there failed to find a proper drawable for the dpi
		{
			try
			{
				// Single-argument getDrawable is the deprecated form, hence the SuppressWarnings
				// on the method.
				result = getResources().getDrawable(resourceId);
			}
			catch (Resources.NotFoundException e)
			{
				TristanLogger.error(e);
			}
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		// Link rows have their own listeners, so only the enter button reaches this activity-level
		// handler.
		if (v.getId() == enterButton.getId()) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	

}
