/*
 * Places tour stops and ads as annotations on a pan-zoom map and supplies the map-building helpers
 * around them. A Delegate numbers stops first and ads after them in one index space. It turns each
 * stop's "name: x,y" location into content pixels and feeds those points to MapClusters in
 * onRecalc. Pin drawing and selectStop then read the clusters back. Selecting an index either
 * refreshes the single TYPE_BUBBLE annotation through selectedStop, or overlays a
 * MapClusterBubbleView on the activity's content view for a multi-member cluster. Config anchors
 * and repositions those views, and the static helpers build the map view, parse locations, render
 * pins to bitmaps and supply dp offsets.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.controller.TourDownloadDelegate;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMAdModel.MapLocation;
import com.brisalio.soltatix.data.AMAdModel.Place;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.MapClusters;
import com.brisalio.soltatix.data.MapPinModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.MapClusterBubbleView.IClusterItem;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.Anchor;
import com.brisalio.widget.AnnotationConfig;
import com.brisalio.widget.AnnotationDelegateAdaptor;
import com.brisalio.widget.AnnotationLayout;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.PanZoomableImageView;
import com.brisalio.widget.VectorView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides helper methods that are shared among the Google Maps-based and the PanZoom-
 * based maps.
 */
public final class MapUtil {
	/**
	 * Holds only static members and nested types, so it is never instantiated.
	 */
	private MapUtil() {
	}

	/**
	 * Delegate reports zero annotations of this type and builds no view for it; cluster bubbles
	 * are attached straight to the activity content by selectStop instead.
	 */
	public static final int TYPE_CLUSTER_BUBBLE = 2;
	// Annotation view types
	public static final int TYPE_ANNOTATION = 0;
	/**
	 * There is only ever one annotation of this type, and its content follows selectedStop.
	 */
	public static final int TYPE_BUBBLE = 1;
	// 2 is reserved for cluster bubble
	public static final int TYPE_USER = 3;

	/**
	 * Type values run from 0 to 3, so getNumberOfAnnotationTypes reports four types.
	 */
	private static final int TYPE_COUNT = 4;

	/**
	 * Feeds stops, ads, the selection bubble and the user dot to the annotation layout. It also
	 * reclusters on every recalc and downloads its tour pins; subclasses decide only whether the
	 * tour title appears in the bubble.
	 */
	public static abstract class Delegate extends AnnotationDelegateAdaptor implements PanZoomView.OnRecalcListener, TourDownloadDelegate {
		/**
		 * A stop at position i in this list is annotation index i.
		 */
		public final List<Stop> stops;
		/**
		 * Ad i is annotation index stops.size() + i, so the ad list always follows the stops.
		 */
		protected final List<Pair<AMAdModel, MapLocation>> ads;
		protected final boolean isGps;
		/**
		 * Set only for GPS maps whose corners could be read; otherwise both stay null.
		 */
		protected final GeoUtil.Coordinate mapCoordinateTopLeft,mapCoordinateBottomRight;
		protected final boolean isVector;
		protected final MapView mapView;
		/**
		 * Combined stop/ad index of the open bubble, or -1 when no bubble is shown.
		 */
		protected int selectedStop = -1;
		/**
		 * Index the bubble was last filled for, so updateAnnotationView rebuilds its content only
		 * when the selection changes.
		 */
		private int prevSelectedStop = -1;
		/**
		 * Returned as-is for TYPE_USER; starts at the content origin until setUserPoint is called.
		 */
		private Point userPoint = new Point(0, 0);
		/**
		 * -1 means no fixed tour, so the tour is looked up per stop instead.
		 */
		private long tourID;

		/**
		 * Filled by onRecalc; getClusters().get(i) lists the combined indices merged into pin i,
		 * an empty list meaning pin i was absorbed into another pin.
		 */
		public MapClusters clusters;
		/**
		 * Non-null only while a cluster bubble is attached to the activity content.
		 */
		private MapClusterBubbleView bubbleView;
		private ImageView tourBack;
		private boolean isMapActivity;

		/**
		 * Keyed by stop index only; ad indices never get an entry.
		 */
		private Map<Integer, MapPinModel> annotationIndexToMapPinModel;

		/**
		 * The pin model cache starts empty and is filled lazily by loadAnnotationView and
		 * getAnnotationView.
		 */
		public Delegate(List<Stop> stops, List<Pair<AMAdModel, MapLocation>> ads, boolean isVector,
				MapView mapView, SiteMap map, long currentTourId) {
			this.stops = stops;
			this.ads = ads;
			this.isVector = isVector;
			this.mapView = mapView;
			this.tourID = currentTourId;
			clusters = new MapClusters();

			// A failure reading either corner is logged, and both fields are then left as they
			// were before the failure. coordinateToPosition treats a missing corner as an
			// unplaceable point.
			isGps = TourData.isGPSMap(map);
			GeoUtil.Coordinate mapCoordinateTopLeft=null;
			GeoUtil.Coordinate mapCoordinateBottomRight=null;
			if(isGps) {
				try {
					mapCoordinateTopLeft=TourData.getMapTopLeftCoordiante(map);
					mapCoordinateBottomRight=TourData.getMapBottomRightCoordiante(map);
				} catch (Exception e) {
					TristanLogger.error(e);
				}
			}
			this.mapCoordinateTopLeft=mapCoordinateTopLeft;
			this.mapCoordinateBottomRight=mapCoordinateBottomRight;
			//map annotation to model caches the visited/download and color so that it detects changes and only updates when needed
			annotationIndexToMapPinModel = new HashMap<Integer, MapPinModel>(stops.size());
		}
		
		/**
		 * A null point counts as on the map, and the edges are inclusive, so x equal to
		 * contentWidth is still on it.
		 */
		public boolean isPointOffMapArea(Point p) {
			if(p == null) return false;
			if (p.x < 0 || p.y < 0 || p.x > mapView.contentWidth() || p.y > mapView.contentHeight()) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns null for any index outside the stop range, including ad indices and -1.
		 */
		public Stop indexToStop(int index) {
			if (index >= 0 && index < stops.size()) {
				return stops.get(index);
			}
			return null;
		}

		/**
		 * Shifts the index past the stops. With 3 stops and 2 ads, index 3 gives ad 0, index 4
		 * gives ad 1, and index 5 or index 1 (which becomes -2) give null.
		 */
		public Pair<AMAdModel, MapLocation> indexToAd(int index) {
			index -= stops.size();
			if (index >= 0 && index < ads.size()) {
				return ads.get(index);
			}
			return null;
		}

		/**
		 * Maps stored coordinates to content pixels in one of three ways: a Mercator projection
		 * between the GPS corners, fractions of the content size for vector maps, or raw pixels
		 * for raster maps.
		 */
		public Point coordinateToPosition(double coordinateX, double coordinateY) {
			if(isGps) {
				// Without both corners the point goes to (-99,-99), which lies above and left of
				// the content, so isPointOffMapArea reports it as off the map.
				if(mapCoordinateTopLeft==null || mapCoordinateBottomRight==null){
					return new Point(-99,-99);
				}
				GeoUtil.Coordinate coordinate=new GeoUtil.Coordinate(coordinateX,coordinateY);
				PointF direction=coordinate.mercatorToPixels(mapCoordinateTopLeft,mapCoordinateBottomRight,mapView.contentWidth(), mapView.contentHeight());
				return new Point((int)direction.x, (int)direction.y);
			}
			else if (isVector) {
				// Vector coordinates are fractions. For example, 0.25,0.5 on 2000x1000 content
				// gives (500,500).
				return new Point((int) (coordinateX * mapView.contentWidth()), (int) (coordinateY * mapView.contentHeight()));
			} else {
				// Raster coordinates are already pixels and are truncated toward zero.
				return new Point((int) coordinateX, (int) coordinateY);
			}
		}

		/**
		 * Builds a cluster list entry from the stop's localized title, its stop-number strings and
		 * its tour colour.
		 */
		public MyAnnotationItem generateMyItem(Tour tour, Stop stop) {
			if (stop == null) return null;
			Stop.StopByLanguage stopByLang = stop.byLanguage();
			// Returns null when the stop has no text in the current language or no location, or
			// when the location does not match reLocation.
			if (stopByLang == null || TextUtils.isEmpty(stop.location)) return null;
			GeoUtil.Coordinate coordinate = getCoordinateFromStopLocation(stop.location);
			if (coordinate == null) return null;
			String title = stopByLang.title;
			String snippet = AMConfig.stopNumberMap(tour, stop, false);
			String code = AMConfig.stopNumberMap(tour, stop, true).toUpperCase();
			int color = TourData.tourColorByTour(tour);
			return new MyAnnotationItem(title, code, snippet, color, stop.uid, tour.uid, stop.annotation_icon_id);
		}
		
		/**
		 * Optionally set the tourBack ImageView to be hidden when the cluster bubble is displayed
		 * @param tourBack
		 */
		public void setTourBack(ImageView tourBack) {
			this.tourBack = tourBack;
		}
		
		/**
		 * Indicate whether this is for the Tour Map or the standalone Map activity.
		 * Only used to adjust the X position for the close button
		 * @param isMapActivity
		 */
		public void setIsMapActivity(boolean isMapActivity) {
			this.isMapActivity = isMapActivity;
		}

		/**
		 * The index is a combined stop/ad index. A cluster with more than one member opens the
		 * cluster bubble and returns false, leaving selectedStop unchanged. Anything else,
		 * including -1 or no clusters yet, becomes the selection and returns true.
		 */
		public boolean selectStop(int index) {
			if(index != -1 && clusters != null && clusters.getClusters() != null) {
				List<Integer> cluster = clusters.getClusters().get(index);
				List<MyAnnotationItem> items = new ArrayList<MyAnnotationItem>();
				// A cluster of size 0 or 1 falls through to plain selection.
				if (cluster.size() > 1) {
					int memberIndex;
					for (int j = 0 ; j < cluster.size() ; j++) {
						memberIndex = cluster.get(j);
						Stop stop = indexToStop(memberIndex);
						if (stop != null) {
							// A fixed tourID wins; otherwise the tour is looked up from the stop.
							Tour tour = tourID != -1 ? Datastore.getTour(tourID) : TourData.mapTourForStopId(stop.uid);
							items.add(generateMyItem(tour, stop));
							continue;
						}
						Pair<AMAdModel, MapLocation> ad = indexToAd(memberIndex);
						if (ad != null) {
							items.add(new MyAnnotationItem(ad.first, tourID));
						}
					}
					
					// Each member becomes one row, stops through generateMyItem and ads through
					// the ad constructor, in cluster order.
					bubbleView = new MapClusterBubbleView(mapView.getContext(), items);
					final LinearLayout annotationWrapper = (LinearLayout)bubbleView.findViewById(R.id.annotation_wrapper);
					// Returning true keeps the rest of the gesture coming to this listener, so it
					// removes itself after the first event to dismiss only once.
					annotationWrapper.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View view, MotionEvent event) {
							onClusterFinishedClick();
							annotationWrapper.setOnTouchListener(null);
							
							return true;
						}
					});
					ImageView closeIcon = (ImageView)annotationWrapper.findViewById(R.id.annotation_close);
					closeIcon.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							onClusterFinishedClick();
						}
					});
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)closeIcon.getLayoutParams();
					// Close-button side: right in the standalone map activity, left on the tour
					// map.
					lp.gravity = isMapActivity ? Gravity.RIGHT : Gravity.LEFT;
					closeIcon.setLayoutParams(lp);
					
					// width=match_parent, height=match_parent
					// gravity=center
					LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					((FrameLayout.LayoutParams)params).gravity = Gravity.CENTER;
					
					// Adjust the offset to account for the height of the pin
					int extraHeight = MapUtil.googleMapClusterAnnotationIconHeight(mapView.getContext());
					// The bottom margin equals the full pixel height of the map_multi bitmap, so
					// the rows sit above the cluster pin.
					RelativeLayout annotationContainer = (RelativeLayout)annotationWrapper.findViewById(R.id.annotation_container);
					((FrameLayout.LayoutParams)annotationContainer.getLayoutParams()).setMargins(0, 0, 0, extraHeight);
					
					// The tour back button stays hidden until onClusterFinishedClick restores it.
					if (tourBack != null) {
						tourBack.setVisibility(View.GONE);
					}
					
					// The cast requires the map view's context to be an Activity; the bubble fills
					// that activity's content view.
					View layout = ((Activity)mapView.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
					((ViewGroup)layout).addView(bubbleView, params);
					
					// False tells the caller that no single stop or ad was selected.
					return false;
				}
			}
			
			// The annotation layout then rebuilds the bubble through updateAnnotationView, which
			// compares against prevSelectedStop.
			selectedStop = index;
			mapView.getAnnotationLayout().updateAnnotations(TYPE_BUBBLE);
			
			return true;
		}
		
		/**
		 * Lets the open cluster bubble redraw its visited markers; does nothing when none is open.
		 */
		public void onClusterVisitedChanged() {
			if (bubbleView != null) bubbleView.updateVisitMarkers();
		}
		
		/**
		 * Must run on the same activity the bubble was added to; it detaches the bubble, clears
		 * the reference and shows the tour back button again.
		 */
		public void onClusterFinishedClick() {
			View layout = ((Activity)mapView.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
			((ViewGroup)layout).removeView(bubbleView);
			bubbleView = null;
			
			if (tourBack != null) {
				tourBack.setVisibility(View.VISIBLE);
			}
		}

		public void setUserPoint(Point p) {
			this.userPoint = p;
		}

		/**
		 * When true, the bubble subtitle starts with the bold tour title.
		 */
		protected abstract boolean showTourInBubble();
		/**
		 * Pin labels appear only when this and AMConfig.isMapMarkerStopCodeEnabled are both true.
		 */
		protected boolean showStopCode() {
			return true;
		}

		/**
		 * Fills the single bubble view for selectedStop. The type and index arguments are ignored.
		 * Background child 0 holds regular stop content, child 1 holds the ad view and child 2, once
		 * added, the quiz or question content. All other children are hidden.
		 */
		private void updateBubbleAnnotationView(int type, int index, View v) {
			// TODO: this entire method is god awful; it needs to be refactored
			ViewUtils.viewop(v).setVisible(selectedStop > -1);
			// Skipped entirely when nothing is selected, because the view was just hidden.
			if(selectedStop != -1) {
				ViewGroup vg = (ViewGroup) v.findViewById(R.id.annotation_background);
				Stop stop = indexToStop(selectedStop);
				// Index of the background child to show; -1 hides all of them
				int j = -1;
				if (stop != null) {
					// Same tour lookup as in selectStop, so the bubble and cluster rows agree.
					Tour tour = tourID != -1 ? Datastore.getTour(tourID) : TourData.mapTourForStopId(stop.uid);
					FileImageView fiv = null;
					if(TourData.isQuizStop(stop)) {
						j = 2;
						// Quiz and question stops replace only an earlier quiz or question child,
						// so the stop and ad children stay for a later selection.
						if (vg.getChildCount() > 2) vg.removeViewAt(2);
						ViewGroup infoView = new QuizInfoView(vg.getContext(), tour, stop, "map");
						// The quiz content is given a fixed width of 270dp.
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Platform.pxFromDp(270, vg.getContext()), FrameLayout.LayoutParams.MATCH_PARENT);
						infoView.getChildAt(0).setLayoutParams(params);
						vg.addView(infoView);
					} else if(TourData.isQuestionStop(stop)) {
						j = 2;
						if (vg.getChildCount() > 2) vg.removeViewAt(2);
						FrameLayout infoView = new QuestionInfoView(vg.getContext(), tour, stop, "map");
						fiv = (FileImageView) infoView.findViewById(R.id.questionImage);
						// The question image is capped at 85dp in both directions.
						fiv.setMaxWidth(Platform.pxFromDp(85, vg.getContext()));
						fiv.setMaxHeight(Platform.pxFromDp(85, vg.getContext()));
						vg.addView(infoView);
					}else {
						if (tour != null) {
							AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
						}
						// For a tour that is not yet available, the whole bubble becomes a button,
						// and the download indicator reports back through this delegate.
						if (!TourData.isTourAvailable(tour)) {
							TourData.tourColorByTour(tour);
							TourDownloadIndicator tourDownloadIndicator = (TourDownloadIndicator) v.findViewById(R.id.download_button);
							tourDownloadIndicator.setTour(tour, "map");
							tourDownloadIndicator.setDelegate(this);

							Tour currentTour = tour;
							v.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Availability is checked again at click time, so a tour that
									// finished downloading meanwhile opens the stop instead of the
									// intro screen.
									AutourApp.getTourDownloader().getDownloadSet(currentTour.uid, Datastore.get_language());
									if (!TourData.isTourAvailable(currentTour)) {
										Intent intent = new Intent(v.getContext(), TourIntroActivity.class);
										intent.putExtra("tourid", currentTour.uid);
										((Activity)v.getContext()).startActivityForResult(intent, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
									} else {
										HomeActivity.goToStop(v.getContext(), stop.uid, null);
									}
								}
							});
						} else {
							// Give 2 lines for the map bubble
							((TextView)v.findViewById(R.id.subtitle)).setMaxLines(2);
						}
						// Only question and regular stops set an image view; quiz stops leave fiv
						// null, so the image step below skips them.
						fiv = (FileImageView) v.findViewById(R.id.image);
						Stop.StopByLanguage stopByLang = stop.byLanguage();
						ThemedTextView headerText = (ThemedTextView) v.findViewById(R.id.title);
						headerText.setHtml(stopByLang != null ? StringUtils.stringWithDirectionalMark(stopByLang.title).toString() : null);

						// Built as HTML text. For example, tour "Old Town" with code "12a" gives
						// "<b>Old Town</b> / 12A", and code alone gives "12A".
						SpannableStringBuilder highlightedText = new SpannableStringBuilder();

						// Insert tour title
						if (tour != null && showTourInBubble()) {
							Tour.TourByLanguage tourByLang = tour.byLanguage();
							if (tourByLang != null) {
								CharSequence title = StringUtils.stringWithDirectionalMark(tourByLang.title);
								highlightedText.append("<b>").append(title).append("</b>");
							}
						}

						// Insert stop code if enabled.
						if (AMConfig.isMapInfoWindowStopCodeEnabled()) {
							// An empty stop code adds nothing, so no stray separator appears.
							String stopCode = AMConfig.stopNumberMap(tour, stop, true).toUpperCase();
							if (!TextUtils.isEmpty(stopCode)) {
								if (highlightedText.length() > 0) {
									highlightedText.append(" / ");
								}
								highlightedText.append(stopCode);
							}
						}

						ThemedTextView subheaderText = (ThemedTextView) v.findViewById(R.id.subtitle);
						subheaderText.setHtml(highlightedText.toString());

						ImageView visitMarker = (ImageView) v.findViewById(R.id.visit_marker);
						// A visited stop shows the plain viewed icon, while an unvisited one is
						// tinted with the tour colour by multiplying.
						if (TourData.wasStopVisited(stop.uid)) {
							visitMarker.setImageResource(R.drawable.viewed);
							visitMarker.clearColorFilter();
						} else {
							visitMarker.setImageResource(R.drawable.unviewed);
							int currentColor = TourData.tourColorByTour(tour);
							visitMarker.setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY);
						}
						// Regular stop content is background child 0.
						j = 0;
					}
					// A stop with no image file hides the image; a known file not yet on disk is
					// downloaded into the view.
					if(fiv != null) {
						Long imageId = StopGridView.getFirstAvilableImageIdForStop(stop);
						File imageFile = Datastore.getFile(imageId);
						if (imageFile == null) {
							fiv.setVisibility(View.GONE);
						} else {
							fiv.setVisibility(View.VISIBLE);
							if (imageFile.exists()) {
								fiv.setFile(imageFile);
							} else {
								new ImageDownloader(imageId, fiv).start();
							}
						}
					}
				} else {
					// For an ad index, child 1 must be an AdView; if the index matches no ad, j
					// stays -1 and every child is hidden.
					Pair<AMAdModel, MapLocation> ad = indexToAd(selectedStop);
					if (ad != null) {
						((AdView) vg.getChildAt(1)).setAd(ad.first, Place.MAP);
						j = 1;
					}
				}
				// Exactly one child stays visible, or none when j is -1.
				for(int k = 0; k < vg.getChildCount(); k++) {
					vg.getChildAt(k).setVisibility(k == j ? View.VISIBLE : View.GONE);
				}
			}
		}

		/**
		 * Redraws every pin so the new download state shows.
		 */
		@Override
		public void tourDownloaded() {
			if (mapView != null) {
				mapView.getAnnotationLayout().updateAnnotations(TYPE_ANNOTATION);
			}
		}

		/**
		 * Size changes need no map update.
		 */
		@Override
		public void tourDownloadSizeChanged() {

		}

		@Override
		public void loadAnnotationView(int type, int index, View v) {
			// Pin models are created once per stop index and cached. This lets cluster colouring
			// in updateAnnotationView read the models of every stop in a cluster. Ads get none.
			if (type == TYPE_ANNOTATION && annotationIndexToMapPinModel.get(index) == null && indexToStop(index) != null) {
				//handle stop if available
				Stop stop = indexToStop(index);
				// The tour comes from tourByStop here, unlike the bubble, which uses
				// mapTourForStopId.
				Tour tour = tourID != -1 ? Datastore.getTour(tourID) : TourData.tourByStop(stop);
				MapPinModel annotationModel = new MapPinModel(stop,tour);
				annotationIndexToMapPinModel.put(index,annotationModel);
			}
		}

		@Override
		public void updateAnnotationView(int type, int index, View v, Anchor anchor, float zoomScale) {
			// The bubble is rebuilt only when the selection has changed since the last call. A
			// cleared selection hides it.
			if (type == TYPE_BUBBLE && selectedStop != prevSelectedStop) {
				if (selectedStop >= 0) {
					updateBubbleAnnotationView(type, index, v);
				}
				if (selectedStop == -1) {
					v.setVisibility(View.GONE);
				}
				prevSelectedStop = selectedStop;
			}
			else if (type == TYPE_ANNOTATION) {
				MapPinModel model = annotationIndexToMapPinModel.get(index);
				MapPinView pinView = (MapPinView) v; 
				// Until onRecalc has run there are no clusters, and pins keep the values set in
				// getAnnotationView.
				if (clusters != null && clusters.getClusters() != null) {
					List<Integer> cluster = clusters.getClusters().get(index);
					pinView.cluster = cluster.size() > 1;
					// An empty list means another pin absorbed this one, so it is hidden.
					pinView.setVisibility(cluster.size() == 0 ? View.GONE : View.VISIBLE);
					
					// A cluster pin is marked visited or downloaded only if every stop in it is.
					// Its colour is the most frequent stop colour; because HashMap order is
					// unspecified, which tied colour wins is not fixed.
					if (cluster.size() > 1) {
						int color,count;
				        int dominantColor = 0, dominantColorCount = 0;
				        Map<Integer, Integer> colorMap = new HashMap<Integer, Integer>(cluster.size());
				        boolean visited = true;
				        boolean downloaded = true;
				        // For example, members coloured red, red and blue give red, and a cluster
				        // of three gives the label "+3". Ads count toward the label but not toward
				        // colour or state.
				        for (int i = 0 ; i < cluster.size() ; i++) {
				        	// An ad index has no model and does not count.
				        	MapPinModel currentModelInArray = annotationIndexToMapPinModel.get(cluster.get(i));
				        	if (currentModelInArray == null) continue;
							visited = visited ? currentModelInArray.isVisited() : false;
							downloaded = downloaded ? currentModelInArray.isDownloaded() : false;
							if (colorMap.get(currentModelInArray.getColor()) == null) {
								colorMap.put(currentModelInArray.getColor(), 0);
							}
							colorMap.put(currentModelInArray.getColor(), colorMap.get(currentModelInArray.getColor()) + 1);
				        }
				        
					    for (Map.Entry<Integer, Integer> entry : colorMap.entrySet()) {
					        color = entry.getKey();
					        count = entry.getValue();
				
					        if (count > dominantColorCount) {
					        	dominantColor = color;
					            dominantColorCount = count;
					        }
					    }
				         
						pinView.color = dominantColor;
						pinView.text = String.format("+%d", cluster.size());
						pinView.viewed = visited;
						pinView.downloaded = downloaded;
					} else if (model != null) {
						pinView.color = model.getColor();
						pinView.text = model.getLabel();
						pinView.viewed = model.isVisited();
						pinView.downloaded = model.isDownloaded();
					}
				}
				pinView.update();
			}
		}

		/**
		 * Zooms to the selected bubble, or back to minimum zoom at the origin. It then rebuilds
		 * the cluster input and must run before pins can read clusters.
		 */
		@Override
		public void onRecalc(PanZoomView panZoomView) {
			// The valid range covers both stops and ads, because the bubble can show either.
			if(selectedStop >= 0 && selectedStop < stops.size() + ads.size()) {
				mapView.maxZoomToContentPoint(getAnnotationPosition(TYPE_BUBBLE, 0));
			} else {
				mapView.zoomToContentPoint(mapView.minZoomScale(), 0, 0);
			}

			// Points are added in combined index order, which the cluster lists refer back to.
			List<Point> activeClusterPoints = new ArrayList<Point>(stops.size()+ads.size());
			for (Stop stop : stops) {
				Point activeClusterPoint = getStopLocation(stop.location);
				if (activeClusterPoint == null) {
					// A stop whose location cannot be parsed is clustered at the content centre.
					activeClusterPoint = new Point((int)mapView.contentWidth()/2, (int)mapView.contentHeight()/2);
				}
				activeClusterPoints.add(activeClusterPoint);
			}
			for (Pair<AMAdModel,AMAdModel.MapLocation> adData : ads) {
				// TODO: genericize
				Point activeClusterPoint = coordinateToPosition(adData.second.x, adData.second.y);
				activeClusterPoints.add(activeClusterPoint);
			}
			// Each pin is treated as a 32x32dp box anchored at (16,32)dp, its bottom centre, for
			// overlap tests.
			clusters.setAnnotationPoints(activeClusterPoints, new Rect(0, 0, Platform.pxFromDp((float) 32.0, mapView.getContext()),
					Platform.pxFromDp((float) 32.0, mapView.getContext())), new Point(Platform.pxFromDp((float) 16.0, mapView.getContext()),
							Platform.pxFromDp((float) 32.0, mapView.getContext())));
			// Applies the current zoom so clusters match what is on screen.
			clusters.setZoom(mapView.zoomScale());
		}

		/**
		 * Updates the MapClusters with the new map scale.
		 */
		public void clustersUpdateZoom(float scale) {
			clusters.setZoom(scale);
		}
		/**
		 * Other types, including the cluster bubble type, report zero annotations.
		 */
		@Override
		public int getNumberOfAnnotations(int type) {
			switch(type) {
				case TYPE_ANNOTATION:
					return stops.size()+ads.size();
				case TYPE_BUBBLE:
					return 1;
				default:
					return 0;
			}
		}

		/**
		 * Builds a fresh view for each request and fills it from current state; other types return
		 * null.
		 */
		@Override
		public View getAnnotationView(int type, int index) {
			View view = null;
			switch(type) {
				case TYPE_ANNOTATION:
					MapPinView v = new MapPinView(mapView.getContext());
					Stop stop = indexToStop(index);
					// A stop pin draws from its cached model and creates that model on first use.
					if (stop != null) {
						if (annotationIndexToMapPinModel.get(index) == null) {
							Tour tour = tourID != -1 ? Datastore.getTour(tourID) : TourData.tourByStop(stop);
							MapPinModel annotationModel = new MapPinModel(stop,tour);
							annotationIndexToMapPinModel.put(index, annotationModel);
						}
						MapPinModel annotationModel = annotationIndexToMapPinModel.get(index);
						v.color = annotationModel.getColor();
						v.viewed = annotationModel.isVisited();
						if (AMConfig.isMapMarkerStopCodeEnabled() && showStopCode()) {
							v.text = annotationModel.getLabel();
						}
						v.downloaded = annotationModel.isDownloaded();
						v.annotationIconId = stop.annotation_icon_id;
					} else {
						Tour tour = null;
						if (tourID != -1) {
							tour = Datastore.getTour(tourID);
						}
						// An ad pin takes the fixed tour, else the first tour listed on the ad,
						// for its colour; with neither it gets the colour for a null tour.
						if (tour == null) {
							Pair<AMAdModel, MapLocation> ad = indexToAd(index);
							if (ad != null && ad.second.tour_ids != null && !ad.second.tour_ids.isEmpty()) {
								tour = Datastore.getTour(ad.second.tour_ids.get(0));
							}
						} 
						v.ad = true;
						v.color = TourData.tourColorByTour(tour);
					}
					v.update();
					view = v;
					break;
				// The bubble is filled immediately for the current selection.
				case TYPE_BUBBLE:
					MapBubbleView v2 = new MapBubbleView(mapView.getContext());
					updateBubbleAnnotationView(type, index, v2);
					view = v2;
					break;
				// The user dot is centred without scaling.
				case TYPE_USER:
					ImageView userDot = new ImageView(mapView.getContext());
					userDot.setImageResource(R.drawable.map_current_location);
					userDot.setScaleType(ScaleType.CENTER);
					view = userDot;
					break;
			}

			return view;
		}

		/**
		 * Bubble requests ignore the index and use the current selection's position.
		 */
		@Override
		public Point getAnnotationPosition(int type, int index) {
			if (type == TYPE_USER) {
				return userPoint;
			}
			else if (type == TYPE_ANNOTATION) {
				// nothing
			}
			else {
				// Any type other than user or annotation resolves to the selected index.
				index = selectedStop;
			}
			Stop stop = indexToStop(index);
			if(stop != null) {
				Point stopCoordinate = getStopLocation(stop.location);
				if(stopCoordinate!=null) {
					return stopCoordinate;
				}
			} else {
				Pair<AMAdModel, MapLocation> ad = indexToAd(index);
				if (ad != null) {
					MapLocation favoritePlace = ad.second;
					// TODO: genericize
					return coordinateToPosition(favoritePlace.x, favoritePlace.y);
				}
			}
			// An index with no placeable stop or ad is parked far outside the content.
			return new Point(-1000, -1000);
		}

		/*
			returns the pixel location on the map for the given stop or null if it does not have a valid location
		 */
		public Point getStopLocation(String stopLocationName) {
			// A location that does not match, or matches with numbers that fail to parse, yields
			// null.
			Matcher m=reLocation.matcher(stopLocationName);
			if(!m.matches()) {
				return  null;
			}
			Point stopCoordinate=null;
			// A parse failure is logged rather than thrown.
			try {
				stopCoordinate = coordinateToPosition(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
			}
			catch (Exception e) {
				TristanLogger.error(e);
			}
			return stopCoordinate;

		}

		/**
		 * Matches the four type values declared above.
		 */
		@Override
		public int getNumberOfAnnotationTypes() {
			return TYPE_COUNT;
		}
	}

	/**
	 * One row of the cluster bubble, describing either a stop or an ad.
	 */
	public static class MyAnnotationItem implements IClusterItem {
		private final String title, snippet, code;
		private Stop stop = null;
		private AMAdModel ad = null;
		private final int color;
		private final long stopId, tourId;
		private boolean visited;
		private final Long annotationIconId;

		/**
		 * An ad row carries no title, code or stop id, and visited stays false.
		 */
		public MyAnnotationItem(AMAdModel ad, long currentTourId) {
			this.ad = ad;
			title = code = snippet = null;
			color = 0;
			stopId = annotationIconId = 0L;
			tourId = currentTourId;
		}

		/**
		 * Visited state is read once here and not refreshed later.
		 */
		public MyAnnotationItem(String title, String snippet, String code, int color,
				long stopId, long tourId, Long annotationIconId) {
			this.title = title;
			this.snippet = snippet;
			this.code = code;
			this.color = color;
			this.stopId = stopId;
			this.tourId = tourId;
			visited = TourData.wasStopVisited(stopId);
			this.annotationIconId=annotationIconId;
		}

		/**
		 * Loads the Stop for stopId, which both constructors leave null.
		 */
		public void init() {
			this.stop = Datastore.getStopById(stopId);
		}

		public long getStopId() {
			return stopId;
		}

		public long getTourId() {
			return tourId;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * The snippet is hidden unless stop codes are enabled for info windows.
		 */
		public String getSnippet() {
			return AMConfig.isMapInfoWindowStopCodeEnabled() ? snippet : null;
		}

		public AMAdModel getAd() {
			return ad;
		}

		public boolean getVisited() {
			return visited;
		}
		
		public String getCode() {
			return code;
		}

		public Long getAnnotationIconId() {
			return annotationIconId;
		}
	}
	
	/**
	 * Returns the pixel height of the map_multi bitmap; the drawable must be a BitmapDrawable.
	 */
	public static int googleMapClusterAnnotationIconHeight(Context context) {
		BitmapDrawable iconBg = (BitmapDrawable)context.getResources().getDrawable(R.drawable.map_multi);
		Bitmap iconBgBmp = iconBg.getBitmap();
		return iconBgBmp.getHeight();
	}

	/**
	 * Parses "name: x,y". Group 1 is the name and groups 2 and 3 are signed decimals, with one
	 * optional space after the colon and none after the comma. For example, "Hall B: 120,45.5"
	 * gives "Hall B", "120" and "45.5".
	 */
	public static Pattern reLocation = Pattern.compile("^(.+):\\s?((?:-{0,1})(?:|0|[1-9]\\d*)(?:\\.{0,1})(?:\\d*)),((?:-{0,1})(?:|0|[1-9]\\d*)(?:\\.{0,1})(?:\\d*))$");

	/**
	 * Renders a MapPinView off-screen into a bitmap for map markers drawn as images.
	 */
	public static Bitmap googleMapAnnotationIcon(Context context, int color, String text, boolean visited, boolean cluster, boolean ad, MapPinView.TriggerState triggered, long annotationIconId) {
		MapPinView v = new MapPinView(context);
		v.color = color;
		v.text = text;
		v.viewed = visited;
		v.cluster = cluster;
		v.triggered = triggered;
		v.ad = ad;
		v.annotationIconId = annotationIconId;
		v.update();
		
		// An unspecified measure lets the pin choose its own size, which then fixes the bitmap
		// size.
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		
		Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		
		return b;
	}
	
	/**
	 * Returns the two stored numbers unprojected, or null when the string does not match.
	 */
	public static GeoUtil.Coordinate getCoordinateFromStopLocation(String location_string) {
		Matcher m=reLocation.matcher(location_string);
		if (!m.matches()) {
			return null;
		}
		// Both numbers go into a Coordinate in the order x, y.
		Double pixelX=Double.parseDouble(m.group(2));
		Double pixelY=Double.parseDouble(m.group(3));
		return new GeoUtil.Coordinate(pixelX,pixelY);
	}

	/**
	 * Adjusts where bubbles and pins are anchored and where an off-screen bubble is placed.
	 */
	public static class Config extends AnnotationConfig {
		private MapClusters clusters;
		private Delegate delegate;
		private int stopCount;

		/**
		 * Without a delegate, the bubble always uses the stop offset.
		 */
		public Config(MapClusters clusters, int stopCount) {
			this(clusters, stopCount, null);
		}

		public Config(MapClusters clusters, int stopCount, Delegate delegate) {
			this.clusters = clusters;
			this.stopCount = stopCount;
			this.delegate = delegate;
		}

		/**
		 * Only the bubble is moved. It shifts horizontally by xOff, and when yOff is negative its
		 * centre moves up by its height plus 50dp. For example, yCenter 300 and height 200 at
		 * 150px per 50dp gives -50.
		 */
		@Override
		public AnnotationConfig.AnnotationPlacement annotationUpdateOffscreenPlacement(int type, int index, View v, AnnotationConfig.AnnotationPlacement placement, int xOff, int yOff) {
			if(type == TYPE_BUBBLE) {
				((MapBubbleView)v).setOffscreenOffset(xOff, yOff < 0);
				return new AnnotationConfig.AnnotationPlacement(placement.width, placement.height, placement.xCenter+xOff, yOff < 0 ? (placement.yCenter-placement.height-Platform.pxFromDp(50.0f, v.getContext())) : placement.yCenter);
			} else {
				return placement;
			}
		}
		
		/**
		 * Gives the point inside a view that sits on the map location.
		 */
		@Override
		public PointF annotationCenterPoint(int type, int index, View v) {
			// An ad bubble is anchored 10dp below its bottom edge, a stop bubble 40dp below, so
			// each floats above its point.
			if (type == TYPE_BUBBLE && delegate != null && delegate.indexToAd(delegate.selectedStop) != null) {
				return new PointF(v.getMeasuredWidth() / 2f, v.getMeasuredHeight() + MapUtil.getBubbleYOffsetAboveAdLocation(v.getContext()));
			} else if (type == TYPE_BUBBLE) {
				return new PointF(v.getMeasuredWidth() / 2f, v.getMeasuredHeight() + MapUtil.getBubbleYOffsetAboveMapLocation(v.getContext()));
			} else if (type == TYPE_ANNOTATION) {
				// Stop pins and cluster pins anchor 4dp above their bottom edge; a lone ad pin in
				// a single-member cluster anchors at its centre.
				if (index < stopCount || clusters == null || clusters.getClusters() != null && clusters.getClusters().get(index).size() != 1) {
					return new PointF(v.getMeasuredWidth() / 2f, v.getMeasuredHeight() - MapUtil.getMarkerYOffsetFromImageBottom(v.getContext()));	
				} else {
					return new PointF(v.getMeasuredWidth() / 2f, v.getMeasuredHeight() / 2f);
				}
			}
			else {
				return super.annotationCenterPoint(type, index, v);
			}
		}
		
		
		/**
		 * The usable screen area is the layout's bounds inside its parent's padding.
		 */
		@Override
		public Rect screenPlacementRect(AnnotationLayout layout) {
			return screenPlacementRectParentPadding(layout);
		}
	}
	
	/**
	 * A convenience method that creates a map view based on the type of map specified in the SiteMap.
	 * @param context
	 * @param siteMap
	 * @return A PanZoomDelegate ready for use, or null if the map could not be loaded.
	 */
	public static PanZoomDelegate loadMapImage(Context context, SiteMap siteMap) {
		// Returns null for a missing map, an empty image id or a vector map that fails to load.
		PanZoomDelegate mapView = null;
		
		if (siteMap != null) {

			// The image field holds a numeric file id as a string, parsed with Long.parseLong.
			final FileVersion mapFile = !siteMap.getImage().isEmpty() ? Datastore.get_file(Long.parseLong(siteMap.getImage())) : null;
			if (mapFile != null) {
				// This is an image map.
				if (mapFile.content_type.contains("image")) {
					// The raster view is returned at once while its image loads in the background.
					final PanZoomableImageView rasterImageView = new PanZoomableImageView(context);
					mapView = rasterImageView;
					rasterImageView.setZoomFactor(AMConfig.getMaxMapZoomFactor());
					ImageDownloadTask.loadImage(rasterImageView, mapFile);
				} else {
					// This is a vector map
					VectorView vectorView = new VectorView(context);
					try {
						vectorView.loadMap(Platform.getFile(mapFile.get_path()));
						vectorView.setDelegate(new VectorView.VectorViewDelegate() {

							@Override
							public float getZoomMultiplier() {
								return AMConfig.getMaxMapZoomFactor();
							}

							@Override
							public int getInitialPadding() {
								return 0;
							}

							@Override
							public int getDynamicPadding() {
								return 0;
							}
						});
						
						// Only allow the mapView to be assigned on success
						mapView = vectorView;
					}
					catch (Exception e) {
						TristanLogger.error(e);
					}
				}
			}
		}
		return mapView;
	}
	
	/**
	 * @param mapView - The map view whose image is to be checked
	 * @return true if the image is a vector map
	 */
	public static boolean isVector(PanZoomDelegate mapView) {
		// Callers use this to choose fractional coordinates in coordinateToPosition.
		return mapView instanceof VectorView;
	}

	/**
	 * Returns the trimmed map name from a stop's location, such as "Hall B" from "Hall B :
	 * 120,45.5", or null.
	 */
	public static String mapNameFromStop(Stop stop) {
		if(stop!=null){
			Matcher m=reLocation.matcher(stop.location);
			if (m.matches()) {
				return m.group(1).trim();
			}
		}
		return null;
	}

	/**
	 * @param context
	 * @return The number of pixels between the bottom of the pin image and its anchor point.
	 */
	public static int getMarkerYOffsetFromImageBottom(Context context) {
		// Used by Config to anchor stop and cluster pins just above their bottom edge.
		return Platform.pxFromDp(4.0f, context);
	}
	
	/**
	 * @param context
	 * @return The number of pixels above the map point to set the bottom of the stop info bubble
	 */
	public static int getBubbleYOffsetAboveMapLocation(Context context) {
		// Used by Config to lift a stop bubble above its pin.
		return Platform.pxFromDp(40.0f, context);
	}
	
	/**
	 * @param context
	 * @return The number of pixels above the map point to set the bottom of the ad info bubble
	 */
	public static int getBubbleYOffsetAboveAdLocation(Context context) {
		// Ad bubbles are lifted less than stop bubbles because lone ad pins are anchored at their
		// centre.
		return Platform.pxFromDp(10.0f, context);
	}
}
