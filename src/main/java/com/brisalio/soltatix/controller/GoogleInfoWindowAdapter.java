/*
 * Builds the custom map bubbles shown for stop and ad markers and routes taps on those bubbles to
 * the matching stop or ad. A marker resolves to a stop id in one of two ways: through the
 * marker-to-stop map given to the first constructor, or, in cluster mode, through the item passed
 * to setClickedClusterItem before the window is requested. The static createInfoWindow overloads
 * inflate the bubble layout and fill it with a quiz, question or regular stop view, or with an ad
 * view, and they need no adapter instance.
 */
package com.brisalio.soltatix.controller;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedLinearLayout;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.AdView;
import com.brisalio.soltatix.views.QuestionInfoView;
import com.brisalio.soltatix.views.QuizInfoView;
import com.brisalio.soltatix.views.StopGridView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * When touch a marker,  display a info window
 *
 */
public class GoogleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {

	/**
	 * Lookup from marker to stop id; in cluster mode it stays an empty map, so clicks there fall
	 * through to the cluster item.
	 */
	private Map<Marker, Long> data = new HashMap<Marker, Long>();
	private Context context;
	private Tour tour;
	/**
	 * Set through setClickedClusterItem; supplies the stop id, tour id and any ad for both drawing
	 * and clicks.
	 */
	private GoogleMapMyClusterController.GoogleClusterItem clickedClusterItem = null;
	private boolean isCluster = false;
	
	public GoogleInfoWindowAdapter(Context context, Map<Marker, Long> data, Tour tour) {
		this.data = data;
		this.context = context;
		this.tour = tour;
	}
	
	public GoogleInfoWindowAdapter(Context context, boolean isCluster, Tour tour) {
		this.isCluster = isCluster;
		this.context = context;
		this.tour = tour;
	}
	@Override
	public View getInfoWindow(final Marker marker) {
		// In cluster mode the tour is looked up from the item's tour id instead of being taken
		// from the adapter.
		Tour infoTour = tour;
		Long stopId;
		if (isCluster) {
			if (clickedClusterItem != null) {
				stopId = clickedClusterItem.getStopId();
				infoTour = Datastore.getTour(clickedClusterItem.getTourId());
			} else {
				stopId = null;
			}	
		} else {
			stopId = data.get(marker);
		}			
		
		// Only positive ids count as stops; ad items without one reach the ad branch below.
		if (null != stopId && stopId > 0) {
			
			// A bubble is drawn once as a still image, so this callback re-shows the window to
			// redraw it after the stop image download completes.
			return createInfoWindow(context, infoTour, stopId, marker.getTitle(), marker.getSnippet(), new Runnable(){
				@Override
				public void run() {
					marker.showInfoWindow();
				}
			});
		} else if (isCluster && clickedClusterItem != null && clickedClusterItem.isAd()) {
			return createInfoWindow(context, clickedClusterItem.getAd(), infoTour.uid);
		}
		// Returning null makes the map call getInfoContents, which also returns null, so the map's
		// default title and snippet bubble is used.
		return null;
	}
	
	/**
	 * One of three layouts fills the bubble depending on the stop's type; quiz stops skip the
	 * image step because imageView stays null for them.
	 */
	public static View createInfoWindow(final Context context, final Tour tour, long stopId, String title, String snippet, Runnable refreshOnImageDownload){
		LayoutInflater items = LayoutInflater.from(context);
		View annotationView = items.inflate(R.layout.googlemap_info_window, null);
		Stop stop = Datastore.getStopById(stopId);
		ThemedLinearLayout backgroundLayout = (ThemedLinearLayout) annotationView.findViewById(R.id.annotation_background);
		
		
		
		// Setup the image, either from a local file or download if necessary
		FileImageView imageView=null;
		if (TourData.isQuizStop(stop)) {
			backgroundLayout.getThemer().setId("map_bubble_quiz");
	    	FrameLayout quizView = new QuizInfoView(context, tour, stop, "map");
	        // The quiz content gets a fixed width of 270dp and fills the bubble's height.
	        FrameLayout.LayoutParams vParams = new FrameLayout.LayoutParams(Platform.pxFromDp(270, context), FrameLayout.LayoutParams.MATCH_PARENT);
	        quizView.getChildAt(0).setLayoutParams(vParams);
			quizView.setOnClickListener(null);
			backgroundLayout.addView(quizView);
		} else if (TourData.isQuestionStop(stop)) {
	        QuestionInfoView questionView = new QuestionInfoView(context, tour, stop, "map");
	        imageView = (FileImageView)questionView.findViewById(R.id.questionImage);
	        // Question images are capped at 85dp in each direction.
	        imageView.setMaxWidth(Platform.pxFromDp(85, context));
	        imageView.setMaxHeight(Platform.pxFromDp(85, context));
	        questionView.setOnClickListener(null);
	        backgroundLayout.addView(questionView);
		} else {
			// Otherwise, it's a regular stop
			LayoutInflater.from(context).inflate(R.layout.googlemap_info_annotation, backgroundLayout);
			ThemedTextView titleView = (ThemedTextView) annotationView.findViewById(R.id.title);
			TristanTextView subtitleView = (TristanTextView) annotationView.findViewById(R.id.subtitle);
			imageView = (FileImageView) annotationView.findViewById(R.id.image);
			ImageView visitMarker = (ImageView) annotationView.findViewById(R.id.visit_marker);
	
			titleView.setHtml((StringUtils.stringWithDirectionalMark(title).toString()));
			// The stop code snippet is shown only when it is non-empty and the config enables it;
			// otherwise it takes no space.
			subtitleView.setVisibility(!TextUtils.isEmpty(snippet) && AMConfig.isMapInfoWindowStopCodeEnabled() ? View.VISIBLE : View.GONE);
			subtitleView.setText(snippet);
			
			if (stop!=null){
				// Visited stops get the viewed icon with no tint; unvisited ones get the unviewed
				// icon multiplied by the tour colour.
				if (TourData.wasStopVisited(stop.uid)) {
					visitMarker.setImageResource(R.drawable.viewed);
					visitMarker.clearColorFilter();
				} else {
					visitMarker.setImageResource(R.drawable.unviewed);
					visitMarker.setColorFilter(TourData.tourColorByTour(tour), PorterDuff.Mode.MULTIPLY);
				}
			}
		} 
		if (imageView != null){
			// The image shown is the first available one in the stop's image grid.
            long fileDatastoreId = StopGridView.getFirstAvilableImageIdForStop(stop);
            File imageFile = Datastore.getFile(fileDatastoreId);
            
            // No datastore file for the id hides the image. A known file that is missing on disk
            // is downloaded, and the bubble is redrawn through the callback; until then the image
            // stays empty.
            if (imageFile == null){
            	imageView.setVisibility(View.GONE);
            } else {
            	imageView.setVisibility(View.VISIBLE);
            	if (imageFile.exists()) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                } else {

                    ImageDownloader loader = new ImageDownloader(imageView.getContext(), fileDatastoreId, new ImageDownloader.OnDownloadCompletionListener() {
                        @Override
                        public void onDownloadComplete(File imagePath) {
                            refreshOnImageDownload.run();
                        }
                    });
                    loader.start();
                }
            } 
		}
		
		return annotationView;
	}
	
	/**
	 * Ad bubble: an AdView for the map placement, stretched to the bubble's width.
	 */
	public static View createInfoWindow(Context context, AMAdModel ad, Long tourId) {
		View annotationView = LayoutInflater.from(context).inflate(R.layout.googlemap_info_window, null);
		
		AdView adView = new AdView(context, ad, AMAdModel.Place.MAP, "map", tourId);
		ViewGroup backgroundLayout = (ViewGroup) annotationView.findViewById(R.id.annotation_background);
		backgroundLayout.addView(adView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		return annotationView;
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Defaults to the adapter's tour; a cluster item overrides both the stop and the tour.
		Long tourId = tour == null ? null : Long.valueOf(tour.uid);
		Long stopId;
		// A marker found in the map takes precedence over the cluster item.
		if (data.containsKey(marker)) {
			stopId = data.get(marker);
		} else if (clickedClusterItem != null) {
			stopId = clickedClusterItem.getStopId();
			tourId = clickedClusterItem.getTourId();
		} else {
			stopId = null;
		}
		if (null != stopId && stopId > 0) {
			visitStopByTappingBubble(context, tourId, stopId);
		}
		// handle ad details
		if (clickedClusterItem != null && clickedClusterItem.isAd()) {
			// Ads are handled apart from the stop check, so an item with both an ad and a positive
			// stop id triggers both actions.
			AdView.onClick(context, clickedClusterItem.getAd(),clickedClusterItem.getTourId());
		}
	}

	/**
	 * When called from the tour screen, auto triggering is paused before HomeActivity navigates to
	 * the stop.
	 */
	public static void visitStopByTappingBubble(Context context, long tourId, long stopId){
		if (context instanceof TourActivity) {
			((TourActivity) context).pauseAutoTrigger();
		}
		Datastore.getStopById(stopId);
		HomeActivity.goToStop(context,stopId,tourId);
	}

	public void setClickedClusterItem(GoogleMapMyClusterController.GoogleClusterItem item) {
		this.clickedClusterItem = item;	
	}
	
	public GoogleMapMyClusterController.GoogleClusterItem getClickedClusterItem() {
		return this.clickedClusterItem;
	}
	
	/**
	 * Not used for drawing, because getInfoWindow supplies the whole window whenever it returns a
	 * view.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}
