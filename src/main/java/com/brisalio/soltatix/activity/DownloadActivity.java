/*
 * Shows a tour's title, image and description above a TourDownloadButton, and waits for that
 * tour's download to complete. The tour comes from the "tourid" extra or, when it is absent, from
 * the stop named by "stopid". The activity registers with the app-wide TourDownloader. On each
 * state update it checks whether the download set for this tour in the current language is
 * complete, then finishes with RESULT_OK, DOWNLOAD_RESULT 1 and the tour and stop ids. onBack
 * finishes with DOWNLOAD_RESULT 0.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.data.TourDownloader;
import com.brisalio.soltatix.views.TourDownloadButton;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanTextView;

public class DownloadActivity extends ActivityBase implements TourDownloader.Listener {
	/**
	 * Request code for callers that start this screen for a result.
	 */
	public static final int GET_DOWNLOAD_REQUEST_CODE = 1;
	public static final String DOWNLOAD_RESULT = "DOWNLOAD_RESULT";
	public static final String EXTRA_TOURID = "tourid";
	public static final String EXTRA_STOPID = "stopid";

	private Tour tour;
	private long stopId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download);
		
		String tourId = getIntent().getStringExtra(EXTRA_TOURID);
		// Defaults to 0 when the extra is absent; the value is sent back unchanged on completion.
		stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
		
		if (tourId == null) {
			tour = TourData.tourByStop(Datastore.getStopById(stopId));
		} else {
			// The tour id arrives as a string and is parsed with Long.valueOf, so a non-numeric
			// value throws NumberFormatException.
			tour = Datastore.getTour(Long.valueOf(tourId));
		}
		
		int tourColor = TourData.tourColorByTour(tour);
		
		TextView titleText = (TristanTextView)findViewById(R.id.tour_title);			
		titleText.setBackgroundColor(tourColor);
		
		Tour.TourByLanguage byLanguage = tour.byLanguage();
		
		String title = byLanguage.title;
		// A null title shows as empty text; otherwise directional marks are added before the light
		// HTML formatting.
		titleText.setText(title != null ? AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(title).toString()) : "");
		
		ImageDownloadTask.loadImage((FileImageView)findViewById(R.id.tour_image), Datastore.get_file(tour.imageId));
		
		String desc = byLanguage.description;
		// A null or empty description hides the whole description container instead of showing an
		// empty block.
		if (desc == null || desc.length() == 0) {
			findViewById(R.id.descriptionContainer).setVisibility(View.GONE);
		} else {
			// Each paragraph gets its directional marks first, and only then is the result
			// trimmed.
			desc = StringUtils.stringWithParagraphDirectionalMarks(byLanguage.description).toString().trim();
			
			TextView description = (TristanTextView)findViewById(R.id.description);
			description.setText(AMConfig.htmlLight(desc));
		}
		
		ViewGroup downloadContainer = (ViewGroup)findViewById(R.id.download_container);
		// Cleared first so the container holds just the one button created below.
		downloadContainer.removeAllViews();
		
		TourDownloadButton downloadButton = new TourDownloadButton(this, tour, Datastore.get_language());
		downloadContainer.addView(downloadButton);
        
        AutourApp.getTourDownloader().addListener(this);
	}
	
    public void onBack( View v ) {
        Intent intent = new Intent();
        intent.putExtra(DOWNLOAD_RESULT, 0);
        setResult(RESULT_OK, intent);
        finish();
    }

	@Override
	public void onTourDownloadStateUpdated(TourDownloader downloader) {
		// Looks up the download set by tour uid and the current language; null means nothing has
		// started for that pair.
		DownloadSet downloadSet = downloader.getDownloadSet(tour.uid, Datastore.get_language());
		
		if (downloadSet != null && downloadSet.isDownloadComplete()) {
			Intent intent = new Intent();
			intent.putExtra(DOWNLOAD_RESULT, 1);
			// The tour id goes back as a string, the same form onCreate reads from EXTRA_TOURID.
			intent.putExtra(EXTRA_TOURID, String.valueOf(tour.uid));
			intent.putExtra(EXTRA_STOPID, stopId);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
}
