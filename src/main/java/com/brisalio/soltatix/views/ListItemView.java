/*
 * Builds one list row for a tour stop, a quiz question stop or a scrapbook game photo. Callers
 * fill it through setTourAndStop or setGamePhoto, which load the stop and set the tap action. The
 * layout is only inflated the first time the row becomes visible. Each later show runs configureUI
 * again, and each hide releases the image. The visibility callbacks share the loadedUI flag so
 * that load and unload alternate. A delete listener set before inflation is stored and applied
 * once the delete button exists.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.GameResultZoomActivity;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.ScrapbookActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.Locale;

public class ListItemView extends FrameLayout implements ScrapbookActivity.RemovableView {
	/**
	 * True between a show that loaded or refreshed the row and the next hide, so
	 * onVisibilityUpdated does not repeat either step when several callbacks report the same
	 * state.
	 */
	private boolean loadedUI;
	Tour tour;
	Stop stop;
	TourActivity.StopDetails stopDetails;
	public enum ListType {
		SEARCH,
		TOUR,
		GPS_OR_BEACON_TOUR
	};
	/**
	 * Set only by setTourAndStop when the stop's stop_type is "quiz_question"; together with a
	 * non-null question it selects the quiz styling and the points subtitle.
	 */
	boolean isQuestionStop = false;
	QuestionModel question;
	private OnClickListener deleteListener;
	/**
	 * Non-null only after setGamePhoto. Its presence switches the tap target to the photo detail
	 * screen, the image source to the photo file and the heading to the game label.
	 */
	private AMScrapbook.PhotoItem photoItem = null;

	ListType listType;

	public ListItemView(Context context, ListType listType) {
		super(context);
		this.listType = listType;
	}

	/**
	 * Inflates the row layout into this view and the contents layout into its list_item_contents
	 * container, so this must run once only; onUpdateUI ensures that by checking for the image
	 * view first.
	 */
	private void loadUI() {
		inflate(getContext(), R.layout.list_item_view, this);
		inflate(getContext(), R.layout.list_item_contents, (ViewGroup)findViewById(R.id.list_item_contents));

		// TOUR and GPS_OR_BEACON_TOUR share one description row, so ids are compared rather than
		// types; comparing types would hide the shared row when the loop reaches the other tour
		// type.
		for (ListType type : ListType.values()) {
			findViewById(descriptionIdForType(type)).setVisibility(
				descriptionIdForType(listType) == descriptionIdForType(type) ? VISIBLE : GONE
			);
		}

		int imageRightMarginP = Platform.pxFromDp(10, getContext());
		findViewById(R.id.image).setPaddingRelative(0, 0, imageRightMarginP, 0);

		LinearLayout stopCodeContainer = ((LinearLayout)findViewById(R.id.stop_code_container));
		LinearLayout.LayoutParams stopCodeParams = (LinearLayout.LayoutParams)stopCodeContainer.getLayoutParams();
		stopCodeParams.gravity = Gravity.BOTTOM | Gravity.END;
		stopCodeContainer.setLayoutParams(stopCodeParams);

		((LinearLayout)findViewById(R.id.list_elements_container)).setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

		// Fill the freshly inflated views with the current stop, since configure may have run
		// before the layout existed and skipped this step.
		configureUI();

		// The delete button exists only now, so a listener stored earlier is applied again to show
		// the button and disable row taps.
		if (deleteListener != null) {
			setDeleteButtonClickListener(deleteListener);
		}
	}

	/**
	 * Only stores the type; a row already inflated keeps its visible description row, because
	 * configureUI does not toggle those rows.
	 */
	public void setListType(ListType listType) {
		this.listType = listType;
	}
	
	private void configure() {
		// A tap opens the photo detail screen only when the row holds a game photo inside the
		// scrapbook screen; every other tap opens the stop, passing 0 as the tour id when no tour
		// is set.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
 				if ((getContext() instanceof ScrapbookActivity) && photoItem != null) {
					// Open Game Detail
					Intent photoDetail = new Intent(getContext(), GameResultZoomActivity.class);
					photoDetail.putExtra("StopId", photoItem.getStop().uid);
					photoDetail.putExtra("PhotoFile", photoItem.getFilePath());
					getContext().startActivity(photoDetail);
				} else {
					// open stop details
					if (getContext() instanceof TourActivity) {
						((TourActivity)getContext()).pauseAutoTrigger();
					}
					HomeActivity.goToStop(
						v.getContext(),
						stop.uid,
						tour != null ? tour.uid : 0
					);
				}
			}
		});
		// Before the first show the layout is not inflated and the image view is missing, so
		// filling the views is left to onUpdateUI.
		if (findViewById(R.id.image) != null) {
			configureUI();
		}
	}

	/**
	 * Refresh for callers whose data changed; it does nothing until the row has been inflated.
	 */
	public void updateUI() {
		if (findViewById(R.id.image) != null) {
			configureUI();
		}
	}

	private void configureUI() {
		// Without a stop there is nothing to fill, for example when setTourAndStop was given an
		// unknown stop id.
		if (stop == null) {
			return;
		}
		Stop.StopByLanguage stopByLanguage = stop.byLanguage();

		View currentRow = findViewById(descriptionIdForType(listType));

		String title = stopByLanguage != null ? StringUtils.stringWithDirectionalMark(stopByLanguage.title).toString() : null;
		((ThemedTextView)currentRow.findViewById(titleIdForType(listType))).setHtml(title);
		((ThemedTextView)currentRow.findViewById(codeIdForType(listType))).setHtml(
			subtitleFromStop(stopDetails)
		);

		FileImageView imageView = (FileImageView)findViewById(R.id.image);
		// This id is also what ImageDownloader fetches when the chosen file is not on disk,
		// including a photo row's file.
		long imageId = StopGridView.getFirstAvilableImageIdForStop(stop);

		File imageFile = null;

		if (photoItem != null) {
			imageFile = photoItem.getFile();
		} else {
			imageFile = Datastore.getFile(imageId);
		}

		// A null file means no image is known, so the image view is collapsed out of the layout.
		if (imageFile == null) {
			imageView.setVisibility(GONE);
		} else {
			imageView.setVisibility(VISIBLE);
			// A known but absent file is fetched by ImageDownloader, which is handed the view to
			// fill.
			if(imageFile.exists()) {
				imageView.setFile(imageFile);
			} else {
				ImageDownloader downloader = new ImageDownloader(imageId, imageView);
				downloader.start();
			}
		}

		ImageView visitMarker = (ImageView)currentRow.findViewById(R.id.visit_marker);
		// Three exclusive styles follow: quiz question, game photo and plain stop; only the plain
		// stop keeps the visit marker visible.
		if (this.isQuestionStop && question != null) {
			this.isQuestionStop = true;
			((ThemedTextView)currentRow.findViewById(R.id.heading)).setText(R.string.LABEL_QUESTION);
			visitMarker.setVisibility(View.GONE);

			ThemedTextView codeView = (ThemedTextView)currentRow.findViewById(codeIdForType(listType));
			Theme.Themable quizQuestionTheme = AMTheme.getCurrentTheme().getThemable("stop_list", "quiz_question_colours");

			// The points subtitle gets the theme's success colour for a correct answer, fail for a
			// wrong one and disable while unanswered.
			if (question.isAnswered()) {
				if (question.isAnsweredCorrect()) {
					codeView.setTextColor(quizQuestionTheme.color.get("success"));
				} else {
					codeView.setTextColor(quizQuestionTheme.color.get("fail"));
				}
			} else {
				codeView.setTextColor(quizQuestionTheme.color.get("disable"));
			}
		} else if (this.photoItem != null) {
			((ThemedTextView)currentRow.findViewById(R.id.heading)).setText(R.string.LABEL_GAME);			
			visitMarker.setVisibility(View.GONE);
		} else {
			((ThemedTextView) currentRow.findViewById(R.id.heading)).setText(null);
			if (TourData.wasStopVisited(stop.uid)) {
				// show a "viewed" marker and gray out the code
				visitMarker.setImageResource(R.drawable.viewed);
				// The tint from an earlier unvisited state is removed, since the same row can be
				// configured again after the stop is visited.
				visitMarker.clearColorFilter();
				// A visited stop's code keeps a colour set by the theme when the view is a
				// ThemedTextView that has one, else it falls back to the grey resource.
				Integer customTextColor = null;
				if (currentRow.findViewById(codeIdForType(listType)) instanceof ThemedTextView) {
					customTextColor = ((ThemedTextView) currentRow.findViewById(codeIdForType(listType))).getThemeColor();
				}
				((TristanTextView)currentRow.findViewById(codeIdForType(listType))).setTextColor(
					customTextColor != null ? customTextColor : getResources().getColor(R.color.am_grey_98)
				);
			} else {
				// show the unviewed marker
				visitMarker.setImageResource(R.drawable.unviewed);
				// color the marker the tour color
				int tourColor = TourData.tourColorByTour(tour);
				((TristanTextView)currentRow.findViewById(codeIdForType(listType))).setTextColor(tourColor);
				// MULTIPLY tints the unviewed drawable with the tour colour, matching the code
				// text above.
				visitMarker.setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	/**
	 * stopDetails must be non-null because its stopId is read at once. The looked-up stop may be
	 * null, and the question model is loaded only for quiz stops.
	 */
	public void setTourAndStop(Tour tour, TourActivity.StopDetails stopDetails) {
		this.tour = tour;
		this.stopDetails = stopDetails;
		this.stop = Datastore.getStopById(stopDetails.stopId);
		this.isQuestionStop = this.stop != null && !TextUtils.isEmpty(this.stop.stop_type) && this.stop.stop_type.equals("quiz_question");
		this.question = this.isQuestionStop ? Datastore.getVersionById(this.stop.quiz_question_id, QuestionModel.class) : null;
		configure();
	}

	/**
	 * Switches the row to photo mode: the stop comes from the photo item, and tour, stop details
	 * and question are cleared so configureUI and subtitleFromStop take the photo branches.
	 */
	public void setGamePhoto(AMScrapbook.PhotoItem photoItem) {
		this.photoItem = photoItem;
		this.tour = null;
		this.stopDetails = null;
		this.stop = photoItem.getStop();
		this.isQuestionStop = false;
		this.question = null;
		configure();
	}

	/**
	 * SEARCH uses the search row, both tour types share the tour row; the next two methods map the
	 * title and code views the same way.
	 */
	protected int descriptionIdForType(ListType type) {
		switch (type) {
			case TOUR: case GPS_OR_BEACON_TOUR: return R.id.description_tour;
			default: return R.id.description_search;
		}
	}

	protected int titleIdForType(ListType type) {
		switch (type) {
			case TOUR: case GPS_OR_BEACON_TOUR: return R.id.title;
			default: return R.id.search_title;
		}
	}

	protected int codeIdForType(ListType type) {
		switch (type) {
			case TOUR: case GPS_OR_BEACON_TOUR: return R.id.item_id;
			default: return R.id.search_item_id;
		}
	}

	/**
	 * Picks the subtitle in priority order. For a quiz stop with score 10 it returns "10 " plus
	 * the points label once answered correctly, "0 " after a wrong answer and "- " while
	 * unanswered.
	 */
	protected String subtitleFromStop(TourActivity.StopDetails stop) {
		if (isQuestionStop && question != null) {
			String pointsText = String.format(Locale.US, "%d", question.getScore());
			return String.format(Locale.US, "%s %s",
				question.isAnswered() ? (question.isAnsweredCorrect() ? pointsText : "0") : "-",
				getContext().getResources().getString(R.string.LABEL_QUIZ_PTS)
			);
		} else if (listType == ListType.GPS_OR_BEACON_TOUR && stop.isGPSTour) {
			// Double.MAX_VALUE marks a stop without a known distance, shown as the not-applicable
			// label.
			if (stop.distance == Double.MAX_VALUE) {
				return S.LABEL_NOT_APPLICABLE();
			} else {
				return LocationPopupManager.formatStopDistance(stop.distance, false);
			}
		} else if (photoItem != null || AMConfig.getStopNumberingScheme() != AMConfig.StopNumberingScheme.CODE) {
			return "";
		} else {
			return stop.code;
		}
	}

	/**
	 * Android calls this from API 24 (N) on, with visibility that already accounts for ancestors;
	 * onVisibilityChanged below covers older versions.
	 */
	@Override 
	public void onVisibilityAggregated(boolean isVisible) {
		super.onVisibilityAggregated(isVisible);
		onVisibilityUpdated(isVisible);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Only older platforms compute visibility here, so on newer ones the aggregated callback
		// is not doubled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			onVisibilityUpdated(ViewUtils.isVisibleToUser(this));
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int windowVisibility) {
		super.onWindowVisibilityChanged(windowVisibility);
		onVisibilityUpdated(ViewUtils.isVisibleToUser(this));
	}

	/**
	 * Acts only on a change: the first visible report loads or refreshes the row, and the first
	 * hidden report after that unloads the image.
	 */
	private void onVisibilityUpdated(boolean isVisible) {
		
		if(isVisible && !loadedUI) {
			onUpdateUI();
			loadedUI = true;
		} else if(loadedUI && !isVisible) {
			onUnloadUI();
			loadedUI = false;
		}
	}

	protected void onUpdateUI() {
		// inflate the layout on first show, otherwise just refresh it
		if (findViewById(R.id.image) != null) {
			configureUI();
		} else {
			loadUI();
		}
	}

	/**
	 * Releases the shown file while off screen; the next show's configureUI sets it again.
	 */
	protected void onUnloadUI() {
		FileImageView imageView = (FileImageView)findViewById(R.id.image);
		if(imageView == null) {
			return;
		}

		imageView.setFile(null);
	}

	@Override
	public void setDeleteButtonClickListener(OnClickListener listener) {
		deleteListener = listener;

		View deleteButton = findViewById(R.id.delete_button);
		// Before inflation the listener is only stored; loadUI applies it later.
		if (deleteButton == null) {
			return;
		}

		// The button shows only while a listener exists; passing null hides it and makes the row
		// tappable again.
		deleteButton.setVisibility(deleteListener == null ? GONE : VISIBLE);
		deleteButton.setOnClickListener(listener);

		// if we're deleting, disable clicks
		setClickable(deleteListener == null);
	}
}
