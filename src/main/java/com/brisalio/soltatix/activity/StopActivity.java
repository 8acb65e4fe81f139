/*
 * Shows one tour stop with its header, media section, footer and stop navigator, and provides
 * static helpers that open the zoom, video and map screens for a stop. onCreate resolves the stop
 * and its tour from intent extras and hands both to each view, and the footer passes its section
 * events to the header and section views. Playback is started once in onStart; for video stops, it
 * can instead be armed so that turning the device from portrait to landscape starts the video.
 * Back presses go first to the header, then the footer, and finish the activity only if neither
 * consumes them. Photo results are handed to the header for sharing.
 */
package com.brisalio.soltatix.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.controller.AGMLoaderMediatorDelegate;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.views.LinearTourStopNavigatorView;
import com.brisalio.soltatix.views.MapUtil;
import com.brisalio.soltatix.views.StopFooterView;
import com.brisalio.soltatix.views.StopHeaderView;
import com.brisalio.soltatix.views.StopSectionView;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.VideoPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 *  Activity to view Stop
 *
 */
public class StopActivity extends AudioActivityBase implements AGMLoaderMediatorDelegate
{
	/**
	 * Request code for the system image capture intent, matched in onActivityResult.
	 */
	public static final int REQUEST_IMAGE_CAPTURE = 100;
	public static final String EXTRA_TOURID = "TourId";
	public static final String EXTRA_STOPID = "StopId";
	public static final String EXTRA_PLAYING_AUDIO_ID = "PlayingAudioID";
	/**
	 * Intent extra that, when true, triggers the one-time autoplay in onStart even when autoplay
	 * is off in config.
	 */
	public static final String FORCE_AUTOPLAY = "ForceAutoPlay";
	private long stopId;
	private Tour tour;
	/**
	 * Armed while the device is held upright or when a video stop starts; the orientation listener
	 * consumes it to start the video once on turning to landscape.
	 */
	private boolean videoReadPlay = false;
	private boolean forceVideoAutoPlay;
	private OrientationEventListener orientationListener;
	/**
	 * Limits autoplay to the first onStart, so returning to this screen does not restart playback.
	 */
	private boolean isAutoStartedYet = false;
	private Stop.StopByLanguage localeStop;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stop);

		stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);

		final Stop stop = Datastore.getStopById(stopId);

		long tourId = getIntent().getLongExtra(EXTRA_TOURID, 0);
		forceVideoAutoPlay = getIntent().getBooleanExtra(FORCE_AUTOPLAY, false);
		// With no tour id (0), the tour is derived from the stop itself.
		if (tourId != 0)
			tour = Datastore.getTour(tourId);
		else
			tour = TourData.tourByStop(stop);

		final StopSectionView sectionView = (StopSectionView) findViewById(R.id.section_view);
		final StopHeaderView headerView = (StopHeaderView) findViewById(R.id.header);
		final StopFooterView footerView = (StopFooterView) findViewById(R.id.footer);
		final LinearTourStopNavigatorView stopNavigatorView = (LinearTourStopNavigatorView) findViewById(R.id.stop_navigator);

		// localeStop is kept for the analytics name in onStart. It is null when the stop has no
		// text for the current language, and in that case the title is left unset.
		localeStop = stop.byLanguage();
		if (localeStop != null)
			setTitle(AMConfig.htmlLight(localeStop.title));

		headerView.setTourAndStop(tour, stop);
		sectionView.setTourAndStop(tour, stop, getIntent().getLongExtra(StopActivity.EXTRA_PLAYING_AUDIO_ID, 0));
		stopNavigatorView.setTourAndStop(tour, stop);

		footerView.setTourAndStop(tour, stop);

		// Footer notifies the header and section view when it's being scrolled.
		footerView.addSectionListener(sectionView);
		footerView.addSectionListener(headerView);

		TourData.setStopVisitState(stopId);

		// Keep the loading view in the accessibility tree.
		ViewCompat.setImportantForAccessibility(findViewById(R.id.media_spinner), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);

		// Hide these views so they can't accidentally be selected while in accessibility mode
		ViewCompat.setImportantForAccessibility(findViewById(R.id.player_time_elapsed), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(findViewById(R.id.player_time_remaining), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(findViewById(R.id.player_seekbar), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Camera results are resolved by three routes, tried in order: a URI in the intent data,
		// an inline bitmap saved into the media store, or the newest image in the media store.
		if( requestCode == REQUEST_IMAGE_CAPTURE ){
			if( resultCode == RESULT_OK ){
				Uri loc = data.getData();
				if (loc == null) {	// on some devices, this returns null in favor of a bitmap returned inside the extras
					if ("inline-data".equals(data.getAction()) && data.getExtras().containsKey("data"))
					{
						Bitmap image = (Bitmap) data.getExtras().get("data");
						loc = getImageUri( getContentResolver(), image);
					}
					else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction()))
					{

						// Only the id column is read, since the id alone is enough to build the
						// image's content URI.
						final String[] columns = new String[] { MediaStore.Images.Media._ID };

						// Query for the newest photo in the camera roll and hope it is the one just taken.
						Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								columns,
								null,
								MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
						if (cursor != null)
						{
							if (cursor.moveToFirst())
							{
								// Appending the id to the external images URI gives a content URI
								// for that image.
								loc = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
							}
							cursor.close();
						}
					}
				}
				StopHeaderView headerView = (StopHeaderView) findViewById(R.id.header);
				// loc can still be null here, for example when the query finds no rows or the
				// insert returns no path; the header receives it as it is.
				headerView.sharePhoto(loc);
			}
		}
		else if( requestCode==CameraActivity.REQUEST_CODE && data!=null ){
			final String photoUri = data.getStringExtra(CameraActivity.EXTRA_PHOTO_URI);
			if( !TextUtils.isEmpty(photoUri) ){
				final Uri loc = Uri.parse(photoUri);
				StopHeaderView headerView = (StopHeaderView) findViewById(R.id.header);
				headerView.sharePhoto(loc);
			}
		}
	}

	/**
	 * Saves the bitmap into the media store and returns its content URI, or null when insertImage
	 * returns no path.
	 */
	private Uri getImageUri(ContentResolver inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext, inImage, "Title", null);
		return path == null ? null : Uri.parse(path);
	}

	@Override
	protected void onPause()
	{
		// onResume builds a fresh listener each time, so the current one is disabled here to stop
		// orientation callbacks while paused.
		orientationListener.disable();
		super.onPause();
	}

	@Override
	protected void onResume(){
		// Angles are in degrees. Any reading outside 90 to 270 marks the device as having been
		// upright. Readings of 60 to 119 or 240 to 299 count as landscape, and 330 to 29 or 150 to
		// 209 count as portrait. Example: held at 0, wasPortrait and videoReadPlay become true;
		// turning to 90 then plays the video and clears videoReadPlay, so it plays again only
		// after a return to portrait.
		orientationListener = new OrientationEventListener(this) {
			// Starts false for each new listener and, once set, stays true for that listener's
			// life.
			boolean wasPortrait;
			@Override
			public void onOrientationChanged(int orientation) {

				if(!(orientation>=90 && orientation<=270))
					wasPortrait=true;

				if((orientation>=60 && orientation <120) || (orientation>=240 && orientation<300))
				{
					if(videoReadPlay && wasPortrait){
						videoReadPlay = false;
						final StopSectionView sectionView = (StopSectionView) findViewById(R.id.section_view);
						sectionView.playVideo();
					}
				}
				else if((orientation>=330 || orientation<30) || (orientation>=150 && orientation<210))
				{
					videoReadPlay = true;
				}
			}
		};
		orientationListener.enable();
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		final ImmutableMap.Builder builder = new ImmutableMap.Builder();
		builder.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_ID, String.valueOf(stopId));
		builder.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_NAME, localeStop == null ? "" : localeStop.title);
		builder.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_LANGUAGE, Datastore.get_language());
		final ImmutableMap logData = builder.build();
		TristanLogger.logEvent(Flurry.FLURRY_EVENT_STOP_VIEWED, logData, true);

		final StopSectionView sectionView = (StopSectionView) findViewById(R.id.section_view);
		// Autoplay once, if enabled or forced.
		if ((forceVideoAutoPlay || AMConfig.isStopAudioAutoPlayEnabled()) && !isAutoStartedYet) {
			// If audio is already playing, the section calls play(false), is not flagged as
			// autoplayed and has its analytics start marked as done. Otherwise the stop's audio
			// starts as an autoplay.
			if (AudioController.get().isPlaying()) {
				sectionView.setAudioAutoPlayed(false);
				sectionView.play(false);
				sectionView.setFlurryStarted(true);
			} else {
				sectionView.setAudioAutoPlayed(true);
				sectionView.play(true);
			}

			isAutoStartedYet = true;
		}
		else if(sectionView.isVideoStop())		//if it's a video stop, arm playback on rotation to landscape
		{
			videoReadPlay= true;
		}
	}

	@Override
	protected void onStop() {
		TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_STOP_VIEWED);
		super.onStop();
	}

	public void onBack(View view)
	{
		StopHeaderView headerView = (StopHeaderView) findViewById(R.id.header);
		// A tag of "x" on the back button routes the press through onBackPressed so the header and
		// footer can close their own state first; any other tag finishes at once.
		if ("x".equals(headerView.findViewById(R.id.back).getTag())) {
			onBackPressed();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		StopHeaderView headerView = (StopHeaderView) findViewById(R.id.header);
		// Each view's onBack returns true when it consumed the press, and the footer is asked only
		// when the header did not consume it.
		boolean back = headerView.onBack();
		if (!back)
		{
			StopFooterView footerView = (StopFooterView) findViewById(R.id.footer);
			back = footerView.onBack();
		}

		if( !back ){
			finish();
		}
	}

	boolean launchedZoom = false;
	/**
	 * context must be a StopActivity, since it is cast directly. Audio is paused first unless
	 * continue-play on zoom is enabled. Setting launchedZoom makes shouldContinuePlayingOnStop
	 * return true, so leaving for the zoom screen does not stop audio;
	 * resetActivityTranistionFlags clears it.
	 */
	public static void startZooming(Context context, Stop stop, int rangeIndex, int clipIndex) {
		StopActivity activity = (StopActivity) context;
		if( !AMConfig.isContinuePlayOnZoomEnabled() ){
			AudioController.get().pause();
		}
		activity.launchedZoom = true;
		Intent i = new Intent(context, ZoomActivity.class);
		// The literal "StopId" has the same value as EXTRA_STOPID.
		i.putExtra( "StopId", stop.uid );
		i.putExtra("SectionIndex", rangeIndex);
		i.putExtra( "ImageIndex", clipIndex );
		context.startActivity( i);
	}

	@Override
	protected boolean shouldUnloadAudioOnStop() {
		// Audio is unloaded at onStop only when the inherited goingBack flag is set.
		return goingBack;
	}

	@Override
	protected boolean shouldContinuePlayingOnStop() {
		// If we're navigating to a new StopActivity with a media being the same we're currently playing -- we should not stop the audio
		final Intent intent = getIntent();
		final long intentAudioId = intent.getLongExtra(StopActivity.EXTRA_PLAYING_AUDIO_ID, 0);
		final StopSectionView sectionView = (StopSectionView) findViewById(R.id.section_view);
		// Example: with an intent audio id of 42, a loaded section audio id of 42 and goingBack
		// set, the result is true. An id of 0 means none was passed and never matches. A pending
		// zoom launch returns true on its own.
		return (goingBack && (intentAudioId > 0) && (intentAudioId == sectionView.getLoadedAudioID())) || launchedZoom;
	}

	@Override
	protected void resetActivityTranistionFlags() {
		launchedZoom = false;
		super.resetActivityTranistionFlags();
	}

	/**
	 * Does nothing when the section's media has no file record.
	 */
	public static void startVideo(Context context, Stop.StopSectionByLanguage stopSectionByLanguage) {
		FileVersion video = Datastore.get_file(stopSectionByLanguage.media);
		if (video != null) {
			Uri videoUri = getVideoUri(video);
			Intent i = new Intent( context, VideoPlayerActivity.class );
			i.setData( videoUri );
			context.startActivity(i);
		}
	}

	/**
	 * Uses the local file when it exists, and otherwise the stream address from Hosts. Returns
	 * null for a null file version.
	 */
	public static Uri getVideoUri(FileVersion video) {
		Uri videoUri = null;
		if (video != null) {
			File vidFile = (Platform.getFile(video.get_path()));
			if (vidFile != null && vidFile.exists()) {
				videoUri = Uri.fromFile(vidFile);
			}
			else
			{
				videoUri = Hosts.address_for_video_stream( video);
			}
		}
		return videoUri;
	}

	public static void showOnMap(Context context, Tour tour, Stop stop)
	{
		SiteMap map = null;
		// The offline map name is looked up only when online maps are off or the tour enables
		// offline maps.
		final String mapName = (!AMConfig.isOnlineMapEnabled() || TourData.isOfflineMapEnabled(tour)) ? MapUtil.mapNameFromStop(stop) : null;
		if (mapName != null)
			map = Datastore.getVersionByName(mapName, SiteMap.class);

		// The online map screen opens only when online maps are on, the tour is a GPS tour and no
		// site map was found. Example: with online maps on, offline maps off and a GPS tour, no
		// name is looked up, map stays null and the online screen opens. With online maps off, the
		// offline screen always opens.
		Class mapClass = (AMConfig.isOnlineMapEnabled() &&
						TourData.isGPSTour(tour) &&
						(map == null)) ? ShowOnOnlineMapActivity.class : ShowOnMapActivity.class;
		Intent i = new Intent(context, mapClass);
		i.putExtra( EXTRA_STOPID, stop.uid);
		i.putExtra( EXTRA_TOURID, tour.uid);
		context.startActivity(i);
	}

	@Override
	public void applicationRecordWasUpdated()
	{
		// Let the header update the buttons
		StopHeaderView headerView = (StopHeaderView) findViewById(R.id.header);
		headerView.updateButtons();
	}
}
