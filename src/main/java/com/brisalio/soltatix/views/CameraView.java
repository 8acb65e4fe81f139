/*
 * Shows a live camera preview, decodes QR codes from it and turns each decoded text into
 * navigation inside the tour app. The inner CaptureHandler, created on every resume, repeatedly
 * requests one preview frame and hands it to a zxing DecodeThread. Decoded results come back to
 * handleDecode, which repackages them as a scan intent and routes it through the same handler to
 * onResult. Web links are launched directly. Other codes are looked up as stops, and a single
 * playable match opens its stop, quiz or question. Several matches, or a stop whose tour is not
 * available, become result views in a paged InfiniteSpinner with dots and left/right arrows.
 */
package com.brisalio.soltatix.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.collect.ImmutableMap;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.DecodeThread;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.QuizActivity;
import com.brisalio.soltatix.activity.QuizQuestionDetailsActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LocalizedModel;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.CameraPreview;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own zxing camera sizer and luminance source builder, as the data source and
 * accessibility source for the result spinner, and as the click listener for the arrow buttons.
 */
public class CameraView extends FrameLayout implements CaptureActivityHandler.ICaptureActivity, ViewfinderView.ICameraSizer, InfiniteSpinner.Delegate, InfiniteSpinner.SpinnerAccessibilityDelegate, View.OnClickListener {

	private static final String TAG = CameraView.class.getSimpleName();
	/**
	 * Null from construction until onResume and again after onPause; sendReplyMessage uses it
	 * without a null check.
	 */
	private CaptureHandler handler;
	private CameraPreview cameraView;
	ThemedTextView cameraText;
	/**
	 * Both rectangles are computed lazily and cleared in onLayout so they follow the current view
	 * size.
	 */
	private Rect framingRect = null;
	private Rect framingRectInPreview = null;
	/**
	 * Text of the last handled code, so the same code held in front of the camera is handled only
	 * once until the next resume.
	 */
	private String lastScannedUri;
	/**
	 * Backs the result spinner: index i here is spinner item i and pagination dot i, so this list
	 * and the dot layout must stay in step.
	 */
	private List<View> results = new ArrayList<View>();
	/**
	 * Set only when a scan navigated to a plain stop; the next onResume then resets the message
	 * and clears the results.
	 */
	private boolean startedActivity = false;
	/**
	 * Read once at construction; enables multi-match results, spinner scrolling, pagination and
	 * the arrow buttons.
	 */
	private boolean parallelNumbering;
	private Tour myTour;

	public CameraView(Context context, Tour tour) {		
		super(context);
		myTour = tour;
		parallelNumbering = AMConfig.isParallelNumberingEnabled();

		inflate(context, R.layout.qrcode_view, this);		
		cameraView = (CameraPreview)findViewById(R.id.preview_view);
		// The preview stays hidden until onResume opens the camera.
		cameraView.setVisibility(GONE);
		cameraView.setPortrait(true);
		// Tapping the preview starts an autofocus pass, since the handler ignores auto_focus
		// messages.
		cameraView.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Camera c = cameraView.getCamera();
				if (c != null) {
					c.autoFocus(null);
				}
			}
		});
		// This local shadows the results field, so the config below must reach the list through
		// CameraView.this.
		InfiniteSpinner results = getResultsParent();
		results.setConfig(new InfiniteSpinner.Config() {
			@Override
			public boolean shouldScroll(InfiniteSpinner spinner) {
				// Scrolling is allowed only with parallel numbering and at least one result.
				return parallelNumbering && !CameraView.this.results.isEmpty();
			}
			@Override
			public int getItemWidth(InfiniteSpinner spinner, int itemIndex, View itemView) {
				// Each result takes the full spinner width, giving one result per page.
				return spinner.getWidth();
			}
			@Override
			public boolean shouldRepeatItems(InfiniteSpinner spinner) {
				return false;
			}
		});
		results.setDelegate(this);
		results.setSpinnerAccessibilityDelegate(this);
					
		cameraText = (ThemedTextView)this.findViewById(R.id.camera_footer_view_text);
		
		// Without parallel numbering there is never more than one result, so the spacer and pager
		// are hidden.
		if (!parallelNumbering) {
			View v = findViewById(R.id.space);
			if (v != null) {
				v.setVisibility(GONE);
			}
			v = findViewById(R.id.result_pager);
			if (v != null) {
				v.setVisibility(GONE);
			}
		}
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Returns a box three quarters of the inner size, centred: for an inner area of 800x600 the
	 * frame is 600x450 at offsets 100 and 75, giving Rect(100, 75, 700, 525). Returns null until
	 * the camera is open.
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			if (cameraView.getCamera() != null) {
				int width = getInnerWidth();
				int height = getInnerHeight();

				int frameWidth = width * 3 / 4;
				int frameHeight = height * 3 / 4;
				int leftOffset = (width-frameWidth) / 2;
				int topOffset = (height-frameHeight) / 2;
				framingRect = new Rect (leftOffset, topOffset, leftOffset + frameWidth, topOffset + frameHeight);
			}
		}
		return framingRect;
	}

	/**
	 * Covers the whole camera preview size rather than a scaled copy of the framing box; returns
	 * null while the framing box or camera is missing.
	 */
	public Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Camera c = cameraView.getCamera();
			Rect rect = getFramingRect();
			if (rect == null) {
				return null;
			}
			if (c == null) {
				return null;
			}
			Camera.Parameters parameters = c.getParameters();
			Camera.Size previewSizeOnScreen = parameters.getPreviewSize();
			framingRectInPreview = new Rect(0, 0, previewSizeOnScreen.width, previewSizeOnScreen.height);
		}
		return framingRectInPreview;
	}

	private int getInnerWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getInnerHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A new layout may change the inner size, so both cached rectangles are dropped and
		// rebuilt on next use.
		framingRect = null;
		framingRectInPreview = null;
	}


	public void onPause() {
		if (handler != null) {
			// The decode thread is stopped and its queued results removed before the camera is
			// paused, so no late frame or result reaches a paused view.
			handler.quitSynchronously();
			handler = null;
		}
		cameraView.setVisibility(GONE);
		cameraView.pause();
	}

	public void onResume() {
		// Clearing the last code lets the same code be scanned again after returning to this view.
		lastScannedUri = null;
		cameraView.setVisibility(VISIBLE);
		cameraView.resume();
		// The new handler immediately starts its decode loop.
		handler = new CaptureHandler();
		// Returning from a stop opened by a scan resets the footer to the normal prompt and
		// empties the result spinner.
		if (startedActivity) {
			startedActivity = false;
			showScanSuccess();
			results.clear();
			getResultsParent().reloadData();
		}
	}

	/**
	 * Logs the scan and forwards the decoded result to the handler.
	 * @param rawResult The decoded barcode
	 * @param compressedBitmap The Bitmap we scanned, if available
	 */
	public void handleDecode(final Result rawResult, Bitmap compressedBitmap) {
		// Logs an analytics event carrying the decoded text under the QR code parameter.
		ImmutableMap.Builder<String, String> json = new ImmutableMap.Builder<String, String>();
		json.put(Flurry.FLURRY_EVENT_QR_CODE_PARAM_STRING, rawResult.toString());
		ImmutableMap<String, String> jsonStopId = json.build();

		Log.v("FlurryAgent", jsonStopId.toString());
		TristanLogger.logEvent(Flurry.FLURRY_EVENT_CAMERA_QR, jsonStopId, false);

		// Packs the result into the extras of a zxing scan intent: text, format, raw bytes, and
		// orientation, error correction level and byte segments when the metadata has them.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		String barcodeText = rawResult.toString();
		intent.putExtra("SCAN_RESULT", barcodeText);
		intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
		byte[] rawBytes = rawResult.getRawBytes();
		if (rawBytes != null && rawBytes.length > 0) {
			intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
		}
		Map<ResultMetadataType,?> metadata = rawResult.getResultMetadata();
		if (metadata != null) {
			Integer orientation = (Integer) metadata.get(ResultMetadataType.ORIENTATION);
			if (orientation != null) {
				intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
			}
			String ecLevel = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
			if (ecLevel != null) {
				intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel);
			}
			@SuppressWarnings("unchecked")
			Iterable<byte[]> byteSegments = (Iterable<byte[]>) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
			if (byteSegments != null) {
				// Byte segments are numbered from zero in iteration order, for example
				// SCAN_RESULT_BYTE_SEGMENTS_0 then SCAN_RESULT_BYTE_SEGMENTS_1.
				int i = 0;
				for (byte[] byteSegment : byteSegments) {
					intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i, byteSegment);
					i++;
				}
			}
		}
		
		// Posting instead of calling onResult directly means the result is handled later on the
		// handler's looper, after the current message completes.
		sendReplyMessage(R.id.return_scan_result, intent);
	}

	private void sendReplyMessage(int id, Object arg) {
		// Message.obtain reuses pooled messages; it requires a live handler, so this may only run
		// between onResume and onPause.
		Message message = Message.obtain(handler, id, arg);
		handler.sendMessage(message);
	}
	
	public void onResult(Intent intent) {
		final String uri = intent.getStringExtra("SCAN_RESULT");
		//prevent scanning same qr code multiple times
		if (uri.equals(lastScannedUri)) {
			handler.restartPreviewAndDecode();
			return;
		}
		lastScannedUri = uri;		
		
		Log.i("qr", "got result "+uri);
	    
		Uri parsed = Uri.parse(uri);
		// The scheme test covers both http and https; this branch does not call
		// restartPreviewAndDecode, so decoding stays stopped until the next resume creates a new
		// handler.
		if (parsed.getScheme() != null && parsed.getScheme().startsWith("http")) {
			AutourApp.launchUri(getContext(), uri);
		} else {
			List<Stop> stops = AutourApp.getStopsForUri(uri);
			// With parallel numbering one match opens directly and several become a list of
			// choices; without it only the first match is used.
			if (parallelNumbering) {
				if (stops.isEmpty()) {
					showScanError();
				} else {				
					if (stops.size() == 1) {
						handleSingleStop(stops.get(0));
					} else {
						createStopViews(stops);
					}				
				}
			} else {
				if (stops.isEmpty()) {
					showScanError();
				} else {
					handleSingleStop(stops.get(0));
				}
			}
			// Every stop lookup, matched or not, ends by asking for the next frame; this works
			// because decode_succeeded put the state back to SUCCESS.
			handler.restartPreviewAndDecode();
			
		}
	}

	private void handleSingleStop(Stop stop) {
		//jump straight to stop when a match is found
		Tour tour = TourData.tourByStop(stop, myTour);		
		// A stop whose tour cannot be resolved is passed on with tour id 0.
		long tourId = tour == null ? 0 : tour.uid;
		//if the tour is not available, show the result with its download option
		if(!TourData.isTourAvailable(tour))
		{
			// An unavailable tour is not opened; the stop is shown as a single result whose
			// download indicator lets the user fetch it.
			createStopViews(Collections.singletonList(stop));
		}
		else if (TourData.isQuestionStop(stop)) {
			// Question stops first reset the current quiz to 0, then open the question screen.
			TourData.setCurrentQuiz(0);
			Intent intent = new Intent(getContext(), QuizQuestionDetailsActivity.class);
			intent.putExtra("questionId", stop.quiz_question_id);
			intent.putExtra("tourid", tourId);		
			intent.putExtra("StopId", stop.uid);
			getContext().startActivity(intent);
		} else if (TourData.isQuizStop(stop)) {
			TourData.setCurrentQuiz(stop.quiz_id);
			//start quiz activity
			Intent intent = new Intent(getContext(), QuizActivity.class);
			intent.putExtra("tourid", tourId);
			intent.putExtra("quiz_id", stop.quiz_id);
			intent.putExtra("StopId", stop.uid);
			getContext().startActivity(intent);			
		}
		
		else {
			// Only this branch sets startedActivity, so only returns from a plain stop reset the
			// result view on resume.
			HomeActivity.goToStop(getContext(), stop.uid, tourId);						
			startedActivity = true;
		}
	}
	
	private void createStopViews(List<Stop> stops) {
		// Rebuilds the list from scratch; createResultNode appends each new view to it.
		results.clear();
		
		for (final Stop stop : stops) {
			// Titles stay empty when the stop has no translation, and the tour title is only
			// looked up when the stop translation exists.
			CharSequence stopTitle = "";
			CharSequence tourTitle = "";
			Stop.StopByLanguage stopTranslation = stop.byLanguage();
			if (stopTranslation != null) {
				stopTitle = stopTranslation.title;
				final LocalizedModel tour = TourData.tourByStop(stop, myTour);
				if (tour != null) {
					Tour.TourByLanguage tourTranslation = (Tour.TourByLanguage)tour.byLanguage();
					if (tourTranslation != null) {
						tourTitle = tourTranslation.title;
					}
				}
	
			}
			
			View resultView = createResultNode(stop);
			resultView.setTag(stop);
			
			//add stop custom views			
			if(TourData.isQuizStop(stop) && resultView.getClass().getSimpleName().equals("QuizInfoView"))			
			{
				((QuizInfoView)resultView).loadContent();
				continue;
			}	
			else if(TourData.isQuestionStop(stop) && resultView.getClass().getSimpleName().equals("QuestionInfoView"))			
			{
				((QuestionInfoView)resultView).loadContent();
				continue;
			}
				
			//add title to result
			ThemedTextView titleView = (ThemedTextView)resultView.findViewById(R.id.result_title);
			titleView.setHtml(stopTitle.toString());
			
			//add tour title to result
			ThemedTextView subtitleText = (ThemedTextView) resultView.findViewById(R.id.result_guide);
			subtitleText.setHtml(tourTitle.toString());
			subtitleText.setMaxLines(1);
	
			//load thumbnail
			final FileImageView stopImage = (FileImageView)resultView.findViewById(R.id.stop_thumb);
			// The thumbnail is hidden when the datastore returns no file for the stop's first
			// image id; otherwise it is loaded after the current layout pass, from disk if the
			// file exists or by download.
			final long imageId = StopGridView.getFirstAvilableImageIdForStop(stop);
			final File imageFile = Datastore.getFile(imageId);
			if (imageFile == null) {
				stopImage.setVisibility(View.GONE);
			} else {
				stopImage.setVisibility(View.VISIBLE);
				/* look in the local file system for this image first and display it
				 * otherwise kick off an asynchronous request to download it and display it later
				 */
				this.post(new Runnable() {
					@Override
					public void run() {
						if (imageFile.exists()) {
							stopImage.setFile(imageFile);						
						} else {
							new ImageDownloader(imageId, stopImage).start();
						}										
					}
				});								
			}
	
			Tour tour = TourData.tourByStop(stop, myTour);
			if (tour != null) {
				final long tourId = tour == null ? 0 : tour.uid;
				AutourApp.getTourDownloader().getDownloadSet(tourId, Datastore.get_language());
				
				//check if we need to download tour
				if(!TourData.isTourAvailable(tour))
				{
					((TourDownloadIndicator)resultView.findViewById(R.id.download_button)).setTour(tour, "camera");
					final Tour pass = tour;
					// The click handler checks availability again at click time: still unavailable
					// opens the tour intro for a download result, which needs the context to be an
					// Activity; available goes to the stop.
					resultView.findViewById(R.id.result_button).setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v){
							AutourApp.getTourDownloader().getDownloadSet(pass.uid, Datastore.get_language());
							//check if we need to download tour
							if(!TourData.isTourAvailable(pass))
							{							
								//download tour, start tour intro	
								Intent intent = new Intent(getContext(), TourIntroActivity.class);
								intent.putExtra("tourid", tourId);
								((Activity)getContext()).startActivityForResult(intent, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
						    }
							else{
								HomeActivity.goToStop(getContext(), stop.uid, null);
								startedActivity = true;
							}
						}
							
					});
					
				}
			}
	
			// The tag lets click handlers recover the stop from the button.
			resultView.findViewById(R.id.result_button).setTag(stop);
		}
		// Child 1 of the animator shows the results; the spinner is then reloaded and its first
		// item selected.
		activateAnimator(1);
		updatePagination();
		getResultsParent().reloadData();
		getResultsParent().selectIndex(0);
	}

	/**
	 * Updates the selectable circle indicators for each result item (pagination)
	 */
	private void updatePagination() {
		// Dots exist only with parallel numbering.
		if (!parallelNumbering) {
			return;
		}
		this.post(new Runnable() {
			
			public void run() {

				LinearLayout pagerCenterLayout = (LinearLayout)findViewById(R.id.result_pager_center);

				// Skips rebuilding when the dot count already matches; with one result no dots are
				// added, so the count stays 0 against 1 and the empty layout is rebuilt each time.
				if (pagerCenterLayout.getChildCount() == results.size()) {
					return;
				}

				pagerCenterLayout.removeAllViews();


				if (results.size() > 1) {
					for (int i = 0; i < results.size(); i++) {
						ThemedImageView paginationElement = new ThemedImageView(getContext(), "camera", "paging_dot", false);
						paginationElement.setImageResource(R.drawable.selector_keypad_pagination);
						paginationElement.setScaleType(ImageView.ScaleType.CENTER);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER_VERTICAL;
						paginationElement.setLayoutParams(layoutParams);
						int padding = (int) getResources().getDimension(R.dimen.pagination_padding);
						paginationElement.setPaddingRelative(padding,0,padding,0);

						paginationElement.getThemer().updateTheme();
						pagerCenterLayout.addView(paginationElement);
					}				
				}

			}
		});
	}

	/**
	 * Looked up on each call rather than cached.
	 */
	private InfiniteSpinner getResultsParent() {
		return (InfiniteSpinner) findViewById(R.id.result_container);
	}
	
	private View createResultNode(Stop stop) {
		View resultAnimator = findViewById(R.id.result_animator);
		// Item width starts from the animator's current width, so results built before it is laid
		// out get a width based on 0.
		int childWidth = resultAnimator.getWidth();

		int paddingWidth;
		if(Platform.isTabletDevice(getContext()))
		{
			//need to find actual buttons size on tablet camera
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The result's width is put into options.						
			BitmapFactory.decodeResource(getResources(), R.drawable.keypad_arrow_left, options);
			childWidth -= options.outWidth;
			BitmapFactory.decodeResource(getResources(), R.drawable.keypad_arrow_right, options);
			childWidth -= options.outWidth;
			// Tablet example: animator 1200 px, arrows 60 px each, 220 dp at density 2 (440 px)
			// gives 1200 - 120 - 440 = 640 px.
			paddingWidth = Platform.pxFromDp(220, getContext());
		}
		else
		{
			paddingWidth = Platform.pxFromDp(34, getContext());			
		}
		
		FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(childWidth - paddingWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		
		final Tour tour = TourData.tourByStop(stop, myTour);
		long selectedTourId = tour == null ? 0 : tour.uid;
		
		FrameLayout resultView;
		
		// Question views keep their own layout; quiz and plain result views get the computed
		// width.
		if (TourData.isQuestionStop(stop))
		{
			resultView = new QuestionInfoView(this.getContext(), tour, stop, "keypad");
		}
		else if (TourData.isQuizStop(stop)) {			
			resultView = new QuizInfoView(this.getContext(), tour, stop, "keypad");
			resultView.getChildAt(0).setLayoutParams(childLayoutParams);
			resultView.getChildAt(0).setPaddingRelative(Platform.pxFromDp(10, getContext()), 0, 0, 0);
		}
		else{
			resultView = new FrameLayout(getContext());
			inflate(getContext(), R.layout.keypad_view_result, resultView);
			((LinearLayout)resultView.findViewById(R.id.result_button)).setGravity(Gravity.CENTER_VERTICAL | Gravity.START);			
			resultView.getChildAt(0).setLayoutParams(childLayoutParams);
			// The click reads the stop from the tag that createStopViews sets right after this
			// method returns.
			resultView.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					Stop aStop = (Stop)view.getTag();
					if (aStop != null) {
						HomeActivity.goToStop(getContext(), aStop.uid, null);						
					}
				}
			});			
		}
		
		// The view is added to results here, so callers must not add it again.
		results.add(resultView);
		return resultView;
	}

	/**
	 * Index 0 is used for the status message states and index 1 for the result list.
	 */
	private void activateAnimator(int index) {
		ViewAnimator animator = (ViewAnimator)findViewById(R.id.result_animator);
		animator.setVisibility(View.VISIBLE);
		animator.setDisplayedChild(index);
	}

	private void showScanSuccess() {
		activateAnimator(0);
		ThemedTextView view = cameraText;
		view.getThemer().setId("general_message");
		view.setText(S.CAMERA_QR_TEXT());

		// Fallback colours apply only when the theme gives none.
		if (view.getThemeColor() == null) {
			view.setBackgroundColor(getResources().getColor(
					R.color.camera_white));
			view.setTextColor(getResources().getColor(
							R.color.am_grey));
		}		
	}

	/**
	 * Like showScanSuccess but with the error theme id and text, and it also sends an
	 * accessibility announcement.
	 */
	private void showScanError() {
		activateAnimator(0);
		ThemedTextView view = cameraText;
		view.getThemer().setId("error_message");
		view.setText(S.CAMERA_QR_NOT_RECOGNIZED_TEXT());
		Accessibility.makeAnnouncement(cameraText,
				S.CAMERA_QR_NOT_RECOGNIZED_TEXT());

		if (view.getThemeColor() == null) {
			view.setBackgroundColor(getResources().getColor(
					R.color.camera_red));
			view.setTextColor(getResources().getColor(
							R.color.white));
		}
	}
	
	@Override
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// Passes this view as the sizer, so decoding uses the framing rectangles computed above.
		return CameraManager.buildLuminanceSource(this, data, width, height, false);
	}

	@SuppressLint("HandlerLeak")
	private class CaptureHandler extends Handler {

		private State state;
		private final DecodeThread decodeThread;

		public CaptureHandler() {
			decodeThread = new DecodeThread(CameraView.this,
					null, null, new ResultPointCallback() {
						@Override
						public void foundPossibleResultPoint(ResultPoint point) {
						}
					});			
			decodeThread.start();
			// SUCCESS is set first so the restartPreviewAndDecode call below passes its guard and
			// requests the first frame.
			state = State.SUCCESS;

			// Start ourselves capturing previews and decoding.
			restartPreviewAndDecode();
		}

		@Override
		public void handleMessage(Message message) {
			int id = message.what;
			if (id == R.id.auto_focus) {
				// Nothing to do; focusing is triggered by tapping the preview.
			} else if (id == R.id.restart_preview) {
				Log.d(TAG, "Got restart preview message");
				restartPreviewAndDecode();
			} else if (id == R.id.decode_succeeded) {
				Log.d(TAG, "Got decode succeeded message");
				// Back to SUCCESS so onResult's restart can request the next frame.
				state = State.SUCCESS;
				Bundle bundle = message.getData();
				Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable("barcode_bitmap");				
				CameraView.this.handleDecode((Result) message.obj, barcode);
			} else if (id == R.id.decode_failed) {
				// A failed decode asks for the next frame at once, keeping the loop going.
				state = State.PREVIEW;
				requestPreviewFrame();
			} else if (id == R.id.return_scan_result) {
				Log.d(TAG, "Got return scan result message");
				CameraView.this.onResult((Intent)message.obj);
			} else if (id == R.id.launch_product_query) {
				Log.d(TAG, "Got product query message");
				String url = (String) message.obj;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				CameraView.this.getContext().startActivity(intent);
			}
		}

		private void requestPreviewFrame() {				
			Camera camera = cameraView.getCamera();
			if (camera == null) {
				// While the camera is not open yet, a decode_failed message is posted after 100
				// ms, which calls back here, polling until the camera is ready.
				sendMessageDelayed(obtainMessage(R.id.decode_failed), 100);
			} else  {
				// A one-shot callback delivers exactly one frame; the next request comes from the
				// decode result.
				camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						try {
							Camera.Size cameraPreviewSize = camera.getParameters().getPreviewSize();
							// Sends the frame with its preview width and height to the decode
							// thread; exceptions here are logged rather than thrown.
							decodeThread.getHandler().obtainMessage(R.id.decode, cameraPreviewSize.width, cameraPreviewSize.height, data).sendToTarget();
						} catch (Exception ex) {
							TristanLogger.error(ex);
						}
					}
				});
			}
		}

		public void quitSynchronously() {
			// DONE makes any later restartPreviewAndDecode call do nothing.
			state = State.DONE;
			Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
			quit.sendToTarget();
			try {
				// Wait at most half a second
				decodeThread.join(500L);
			} catch (InterruptedException e) {
				// continue
			}

			// Be absolutely sure we don't send any queued up messages
			removeMessages(R.id.decode_succeeded);
			// Results queued before the thread stopped are discarded so none reach the view after
			// pause.
			removeMessages(R.id.decode_failed);
			removeMessages(R.id.return_scan_result);
		}

		public void restartPreviewAndDecode() {
			// Only acts from SUCCESS, so a repeated restart while a frame is pending, or a restart
			// after quit, is ignored.
			if (state == State.SUCCESS) {
				state = State.PREVIEW;
				requestPreviewFrame();
			}
		}

	}
	
	@Override
	public CharSequence getSpinnerItemContentDescription(InfiniteSpinner view, int index) {
		// Reads the result_title text of the item at this index.
		View v = results.get(index);
		v = v.findViewById(R.id.result_title);
		CharSequence ret = ((TextView)v).getText();
		System.out.println("PARENT " + ret);
		return ret;
	}

	@Override
	public String getSpinnerLabelXOfYString(InfiniteSpinner view) {
		return S.LABEL_X_OF_Y();
	}
	
	@Override
	public int getSpinnerItemCount(InfiniteSpinner view) {
		return results.size();
	}

	@Override
	public View getSpinnerItemView(InfiniteSpinner view, int index) {
		return results.get(index);
	}

	@Override
	public void onSpinnerItemDeselected(InfiniteSpinner view, final int index, View item) {
		// Posted so the dot layout from updatePagination exists before it is touched; assumes one
		// dot per result whenever there is more than one.
		this.post(new Runnable() {
			public void run() {
				LinearLayout pagerCenterLayout = (LinearLayout)findViewById(R.id.result_pager_center);
				if (results.size() > 1) {
					//update the scroller button to with the same color state as the text
					CheckableImageView theme = (CheckableImageView) pagerCenterLayout.getChildAt(index);
					theme.setSelected(false);
				}
			}
		});
	}

	@Override
	public void onSpinnerItemSelected(InfiniteSpinner view, final int index, View item) {
		this.post(new Runnable() {
			public void run() {
				if (results.size() > 1) {
					LinearLayout pagerCenterLayout = (LinearLayout)findViewById(R.id.result_pager_center);
					//update the scroller button to with the same color state as the text
					CheckableImageView theme = (CheckableImageView) pagerCenterLayout.getChildAt(index);
					theme.setSelected(true);
				}
				// Arrow states are refreshed for every selection, including the single-result
				// case.
				updateButtonsForIndex(index);
			}
		});
	}

	/**
	 * GONE hides a button, ENABLED shows it selected, DISABLED shows it unselected.
	 */
	enum ButtonState {
		GONE,
		ENABLED,
		DISABLED;
	}
	
	private void updateButtonsForIndex(int index) {
		LinearLayout pagerCenterLayout = (LinearLayout)findViewById(R.id.result_pager_center);
		if (pagerCenterLayout == null) {
			return;
		}
		if (results.size() > 1) {
			updateLeftButton(index == 0 ? ButtonState.DISABLED : ButtonState.ENABLED);
			// The last index is taken from the dot count: with 3 results, index 0 disables left
			// only and index 2 disables right only.
			updateRightButton(index == pagerCenterLayout.getChildCount() - 1 ? ButtonState.DISABLED : ButtonState.ENABLED);
		} else {
			updateLeftButton(ButtonState.GONE);
			updateRightButton(ButtonState.GONE);
		}
	}

	private void updateRightButton(ButtonState state) {
		updateButton(R.id.buttons_right, state);
	}

	private void updateLeftButton(ButtonState state) {
		updateButton(R.id.buttons_left, state);
	}
	
	private void updateButton(int id, ButtonState state) {
		ThemedImageView left = (ThemedImageView) findViewById(id);
		if (left != null) {
			left.setSelected(state == ButtonState.ENABLED);
			left.setOnClickListener(this);
			// GONE maps to INVISIBLE, so the arrow keeps its space in the layout.
			left.setVisibility(state == ButtonState.GONE ? INVISIBLE : VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		InfiniteSpinner container = this.getResultsParent();
		int index = container.getSelectedIndex();
		// Any view other than the left button moves right.
		if (view.getId() == R.id.buttons_left) {
			index--;
			// Movement is clamped to the list: left from index 0 stays at 0, and right from the
			// last item stays there.
			index = Math.max(index, 0);			
		} else {
			index++;
			index = Math.min(index, results.size() - 1);			
		}
		container.selectIndex(index);
	}

	/**
	 * Used only by CaptureHandler to guard frame requests.
	 */
	private enum State {
		PREVIEW,
		SUCCESS,
		DONE
	}

}
