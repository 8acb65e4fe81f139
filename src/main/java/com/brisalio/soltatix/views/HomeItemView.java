/*
 * Renders one home-screen entry (a link, tour, stop or advertisement) as a card and routes taps on
 * it to the matching screen. setItem stores the item and runs update, which picks the title,
 * subtitle, image and theme by item type, then sizes the text insets from font metrics and makes
 * the view its own click listener. The scroll container calls checkIfVisible with its visible
 * rectangle, and for tour items this logs an analytics event each time the card comes fully into
 * view. onClick reads the same stored item to choose and start an activity, so setItem must run
 * before any visibility check arrives.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.HtmlActivity;
import com.brisalio.soltatix.activity.InAppBrowser;
import com.brisalio.soltatix.activity.QuizActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.data.AMHomeModel;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedLinearLayout;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.AutourFileImageView;

import javax.annotation.Nullable;

public class HomeItemView extends FrameLayout implements View.OnClickListener
{
	private ThemedTextView itemSubtitle;
	private ThemedLinearLayout infoContainer;
	private ThemedTextView itemTitle;
	private ThemedImageView nextButton;
	private AutourFileImageView itemImage;
	private FrameLayout imageContainer;
	/**
	 * Set by setItem and read by update, checkIfVisible, logEvent and onClick.
	 */
	private AMHomeModel.AMHomeItem item;
	private ThemedTextView advertisementTitle;
	/**
	 * True if the card was fully inside the scroll rectangle at the last check, so the view event
	 * fires once per move into view rather than on every scroll.
	 */
	private boolean visible;
	private LinearLayout textContainer;

	public HomeItemView(Context context)
	{
		this(context, null);
	}

	public HomeItemView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		inflate(context, R.layout.home_item_view, this);
		this.infoContainer = this.findViewById(R.id.infoContainer);
		this.itemTitle = this.findViewById(R.id.itemTitle);
		this.itemSubtitle = this.findViewById(R.id.itemSubtitle);
		this.nextButton = this.findViewById(R.id.nextButton);
		this.itemImage = this.findViewById(R.id.itemImage);
		this.imageContainer = this.findViewById(R.id.imageContainer);
		this.advertisementTitle = this.findViewById(R.id.advertisementTitle);
		this.textContainer = this.findViewById(R.id.textContainer);
		visible = false;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	public void setItem(AMHomeModel.AMHomeItem item)
	{
		this.item = item;

		this.update();
	}

	/**
	 * A card counts as visible only when both its top and bottom lie inside scrollRect. Example:
	 * scrollRect 0..1000 and a card at y 800 with height 300 give maxYVisible 1100, so the card
	 * counts as hidden. Items that are not tours, or have no tour, leave the flag unchanged.
	 */
	public void checkIfVisible(Rect scrollRect)
	{
		if(item.getType().equals(AMHomeModel.Type.Tour) && item.getTour() != null)
		{
			Boolean visible = false;
			float yPosition = this.getY();
			float maxYVisible = yPosition + getHeight();

			if(scrollRect.top <= yPosition && scrollRect.bottom >= maxYVisible)
			{
				visible = true;
			}

			// Only a change of state is acted on, and only the change to visible logs.
			if(visible != this.visible)
			{
				this.visible = visible;

				if(this.visible)
				{
					this.logEvent();
				}
			}
		}
	}

	/**
	 * Sends the tour-viewed event with the tour uid, a name and the current language. The name is
	 * the item's own localized title, falling back to the tour's localized title. If both are
	 * missing or empty, an empty string is sent because ImmutableMap rejects null values. Callers
	 * reach this only when the item has a tour.
	 */
	private void logEvent()
	{
		VersionedModel model = this.item.getTour();
		Tour.TourByLanguage localized = this.item.getTour().byLanguage();
		String tourName = null;

		if(this.item.byLanguage().getTitle() != null)
		{
			tourName = this.item.byLanguage().getTitle();
		}
		else if(localized != null)
		{
			tourName = localized.title;
		}

		ImmutableMap.Builder<String, String> params = new ImmutableMap.Builder();
		params.put(Flurry.FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_ID, String.valueOf(model.uid));
		params.put(Flurry.FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_NAME, TextUtils.isEmpty(tourName) ? "" : tourName);
		params.put(Flurry.FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_LANGUAGE, Datastore.get_language());

		ImmutableMap<String, String> immutableParams = params.build();

		TristanLogger.logEvent(Flurry.FLURRY_EVENT_TOUR_NO_CARDS_VIEWED, immutableParams);
	}

	/**
	 * Switches title and subtitle to the alternate theme ids. update uses it for cards that show
	 * an image or a subtitle.
	 */
	private void setAltTheme()
	{
		this.itemTitle.getThemer().setId("home_item_title_alt");

		this.itemSubtitle.getThemer().setId("home_item_subtitle_alt");
	}

	/**
	 * True for tour items, for any item with its own image id, and for a stop whose parent tour is
	 * found. adjustPadding uses the result to choose between the image inset and the narrower
	 * non-image inset.
	 */
	private boolean isShowingImage()
	{
		Boolean isShowingImage = this.item.getType().equals(AMHomeModel.Type.Tour) || this.item.byLanguage().getImageId() != null;

		if(!isShowingImage && this.item.getType().equals(AMHomeModel.Type.Stop))
		{
			Tour tour = TourData.tourByStop(this.item.getStop());
			if(tour != null)
			{
				isShowingImage = true;
			}
		}

		return isShowingImage;
	}

	/**
	 * Removes the font's built-in leading so the visible glyphs sit verticalPadding from the card
	 * edges. With no subtitle, the title's metrics stand in for the subtitle's, because the title
	 * then forms the bottom edge.
	 */
	private void adjustPadding()
	{
		TextPaint titlePaint = this.itemTitle.getPaint();
		Paint.FontMetrics titleFontMetrics = titlePaint.getFontMetrics();

		Paint.FontMetrics subtitleFontMetrics;
		if(TextUtils.isEmpty(itemSubtitle.getText()))
		{
			subtitleFontMetrics = titleFontMetrics;
		}
		else
		{
			TextPaint subtitlePaint = this.itemSubtitle.getPaint();
			subtitleFontMetrics = subtitlePaint.getFontMetrics();
		}

		int padding = this.getContext().getResources().getDimensionPixelSize(this.isShowingImage() ? R.dimen.home_item_left_padding : R.dimen.home_item_non_image_left_padding);
		// The compact vertical padding applies only when there is neither an image nor a subtitle.
		int verticalPadding = this.getContext().getResources().getDimensionPixelSize((!isShowingImage() && TextUtils.isEmpty(itemSubtitle.getText()) ? R.dimen.home_item_non_image_vertical_padding : R.dimen.home_item_vertical_padding));

		// ascent minus top is the extra room above the tallest glyphs. Example: verticalPadding 24
		// px, top -30 and ascent -26 give 24 - ceil(4) = 20 px of top padding.
		int topTitlePadding = (verticalPadding - (int)Math.ceil(Math.abs(titleFontMetrics.ascent - titleFontMetrics.top)));

		// bottom is the descent below the baseline and is subtracted from the bottom inset. A
		// descent larger than verticalPadding yields a negative value.
		int bottomSubtitlePadding = verticalPadding - (int)Math.abs(subtitleFontMetrics.bottom);

		//Padding to fix space below text on want of a better solution
		textContainer.setPaddingRelative(padding, topTitlePadding, padding, bottomSubtitlePadding);

		if(!TextUtils.isEmpty(itemSubtitle.getText()))
		{
			// The gap between title and subtitle is verticalPadding minus the subtitle's top
			// leading and the title's descent.
			int topSubPadding = verticalPadding - (int)Math.abs(subtitleFontMetrics.ascent - subtitleFontMetrics.top) - (int)Math.abs(titleFontMetrics.bottom);
			itemSubtitle.setPaddingRelative(0, topSubPadding, 0, 0);
		}
	}

	/**
	 * Fills the card from item. For every type, the item's own localized title, subtitle and image
	 * id take precedence over values from the linked tour or stop.
	 */
	private void update()
	{
		String title = null;
		String subtitle = null;
		Long imageId = this.item.byLanguage().getImageId();

		switch(this.item.getType())
		{
			// Links show an image only when the item itself has an image id, and switch to the
			// alternate theme in that case.
			case InternalLink:
			case ExternalLink:
				title = this.item.byLanguage().getTitle();
				subtitle = this.item.byLanguage().getSubtitle();

				if(imageId != null)
				{
					this.setAltTheme();
					imageContainer.setVisibility(VISIBLE);
					itemImage.setFile(Datastore.get_file(imageId));
				}
				break;
			// Tours always use the alternate theme. Text and image are filled only when the tour
			// exists and has the current language.
			case Tour:
				this.setAltTheme();
				Tour tour = this.item.getTour();

				if(tour != null && tour.hasLanguage())
				{
					Tour.TourByLanguage localized = tour.byLanguage();

					if(this.item.byLanguage().getTitle() != null)
					{
						title = this.item.byLanguage().getTitle();
					}
					else if(localized != null)
					{
						title = localized.title;
					}

					if(this.item.byLanguage().getSubtitle() != null)
					{
						subtitle = this.item.byLanguage().getSubtitle();
					}
					else if(localized != null)
					{
						subtitle = localized.subtitle;
					}

					imageContainer.setVisibility(VISIBLE);
					// A tour image id of 0 means there is no image, so the card falls back to a
					// solid tour colour.
					if(imageId != null || tour.imageId != 0)
					{
						itemImage.setFile(Datastore.get_file(imageId != null ? imageId : tour.imageId));
					}
					else
					{
						itemImage.setBackgroundColor(TourData.tourColorByTour(tour));
					}

					// The download indicator is pinned top-right over the image. It is hidden once
					// TourData reports the tour available.
					TourDownloadIndicatorWithLabel downloadIndicatorWithLabel = new TourDownloadIndicatorWithLabel(
							this.getContext(), tour, "tour_list", false, true, TourDownloadIndicatorWithLabel.Type.TYPE_CARD);
					downloadIndicatorWithLabel.setVisibility((TourData.isTourAvailable(tour) ? View.GONE : View.VISIBLE));

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.TOP | Gravity.RIGHT;
					int padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.download_button_padding);
					params.setMargins(padding, padding, padding, padding);
					downloadIndicatorWithLabel.setLayoutParams(params);

					imageContainer.addView(downloadIndicatorWithLabel);
				}
				break;
			// Stop cards use the alternate theme when they belong to a tour or have a subtitle.
			case Stop:
				Stop stop = this.item.getStop();

				Tour parentTour = TourData.tourByStop(stop);
				if(parentTour != null)
				{
					setAltTheme();
				}

				if(stop != null && stop.hasLanguage())
				{
					Stop.StopByLanguage localizedItem = stop.byLanguage();

					// The checks below treat a result of 0 as no image.
					long imageIdForStop = StopGridView.getFirstAvilableImageIdForStop(stop);

					if(this.item.byLanguage().getTitle() != null)
					{
						title = this.item.byLanguage().getTitle();
					}
					else if(localizedItem != null)
					{
						title = localizedItem.title;
					}

					if(this.item.byLanguage().getSubtitle() != null)
					{
						subtitle = this.item.byLanguage().getSubtitle();
					}
					else if(localizedItem != null)
					{
						subtitle = localizedItem.subtitle;
					}

					if(!TextUtils.isEmpty(subtitle))
					{
						// updating and sub title is present let's switch to alt theme
						setAltTheme();
					}

					// Image priority is item image, then stop image, then the parent tour's
					// colour. With none of these, the image area keeps its layout default.
					if(imageId != null || imageIdForStop != 0 || parentTour != null)
					{
						imageContainer.setVisibility(VISIBLE);
						if(imageId != null || imageIdForStop != 0)
						{
							itemImage.setFile(Datastore.get_file(imageId != null ? imageId : imageIdForStop));
						}
						else
						{
							itemImage.setBackgroundColor(TourData.tourColorByTour(parentTour));
						}
					}

					if(parentTour != null)
					{
						TourDownloadIndicatorWithLabel downloadIndicatorWithLabel = new TourDownloadIndicatorWithLabel(
								this.getContext(), parentTour, "tour_list", false, true, TourDownloadIndicatorWithLabel.Type.TYPE_CARD);
						downloadIndicatorWithLabel.setVisibility((TourData.isTourAvailable(parentTour) ? View.GONE : View.VISIBLE));

						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.TOP | Gravity.RIGHT;
						int padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.download_button_padding);
						params.setMargins(padding, padding, padding, padding);
						downloadIndicatorWithLabel.setLayoutParams(params);

						imageContainer.addView(downloadIndicatorWithLabel);
					}
				}
				break;
			// An ad with an image hides the text block, shows the ad title, and displays the image
			// at its natural height, fitted inside side padding. An ad without an image sets no
			// content.
			case Advertisement:
				Long adImageId = this.item.byLanguage().getImageId();

				if(adImageId != null)
				{
					imageContainer.setVisibility(VISIBLE);
					advertisementTitle.setVisibility(VISIBLE);
					infoContainer.setVisibility(GONE);

					itemImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					int padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.home_container_padding);
					itemImage.setPaddingRelative(padding, 0, padding, 0);
					itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					itemImage.setFile(Datastore.get_file(adImageId));
				}
				break;
		}

		// Text is set only when non-empty, after passing through the directional-mark helper, and
		// is rendered as HTML.
		if(!TextUtils.isEmpty(title))
		{
			CharSequence stringWithDirectionMark = StringUtils.stringWithDirectionalMark(title);
			this.itemTitle.setHtml(stringWithDirectionMark != null ? stringWithDirectionMark.toString() : null);
		}

		if(!TextUtils.isEmpty(subtitle))
		{
			CharSequence stringWithDirectionMark = StringUtils.stringWithDirectionalMark(subtitle);
			this.itemSubtitle.setHtml(stringWithDirectionMark != null ? stringWithDirectionMark.toString() : null);
		}

		// Visibility follows the subtitle view's current text, so the subtitle collapses when
		// nothing was set.
		this.itemSubtitle.setVisibility(!TextUtils.isEmpty(itemSubtitle.getText()) ? VISIBLE : GONE);

		// Padding is computed after the text is set because it depends on whether the subtitle is
		// empty.
		this.adjustPadding();
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		if(this.item != null)
		{
			Tour tour = this.item.getTour();
			Stop stop = this.item.getStop();

			switch(item.getType())
			{
				case Tour:
					if(tour != null)
					{
						AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());

						Intent goToTourIntroIntent = new Intent();

						// Only a tour that is available but not reported by hasTour is routed by
						// its item count. Every other tour opens the intro.
						if(TourData.isTourAvailable(tour) && !TourData.hasTour(tour.uid))
						{
							int itemCount = TourData.getNumberOfItems(tour.uid);
							// With no items, the tour screen opens when the tour has stops;
							// otherwise the intro opens.
							if(itemCount == 0)
							{
								if(!(TourData.getTourStopID(tour).size() == 0))
								{
									goToTourIntroIntent.setClass(getContext(), TourActivity.class);
								}
								else
								{
									goToTourIntroIntent.setClass(getContext(), TourIntroActivity.class);
								}
							}
							else if(itemCount == 1)
							{
								// With one item, the quiz opens directly only when the tour has no
								// stops and the first quiz id is positive. In both cases the id is
								// passed along and set as the current quiz.
								long quizID = TourData.getFirstQuizId(tour.uid);

								if(TourData.getTourStopID(tour).size() == 0 && quizID > 0)
								{
									goToTourIntroIntent.setClass(getContext(), QuizActivity.class);
								}
								else
								{
									goToTourIntroIntent.setClass(getContext(), TourIntroActivity.class);
								}
								goToTourIntroIntent.putExtra("quiz_id", quizID);
								TourData.setCurrentQuiz(quizID);
							}
							else
							{
								goToTourIntroIntent.setClass(getContext(), TourIntroActivity.class);
							}
						}
						else
						{
							goToTourIntroIntent.setClass(getContext(), TourIntroActivity.class);
						}

						goToTourIntroIntent.putExtra("tourid", tour.uid);

						// Tours not yet on the device are started for a result with the tour
						// intro's download request code, so the host activity can react when the
						// download finishes.
						if(TourData.isTourAvailable(tour))
						{
							getContext().startActivity(goToTourIntroIntent);
						}
						else
						{
							((Activity)getContext()).startActivityForResult(goToTourIntroIntent, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
						}

						// A tap clears the visible flag and logs the event, so the next scroll
						// into view logs again.
						if(this.visible)
						{
							this.visible = false;
							this.logEvent();
						}
					}
					break;
				// For a stop, a missing tour or missing download set counts as ready. An
				// incomplete download opens the tour intro for a download result instead of the
				// stop.
				case Stop:
					DownloadSet downloadSet = tour == null ? null
							: AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
					boolean downloadComplete = downloadSet == null || downloadSet.isDownloadComplete();

					if(!downloadComplete)
					{
						Intent goToTourIntroIntent = new Intent(getContext(), TourIntroActivity.class);
						goToTourIntroIntent.putExtra("tourid", tour.uid);
						((Activity)getContext()).startActivityForResult(goToTourIntroIntent, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
					}
					else if(stop != null)
					{
						HomeActivity.goToStop(getContext(), stop.uid, tour != null ? tour.uid : null);
					}
					break;
				case Advertisement:
				case InternalLink:
				case ExternalLink:
					// Links and ads prefer the external URL in the in-app browser. Otherwise they
					// open the internal HTML asset, with the title stripped of markup. With
					// neither set, the tap does nothing.
					String url = this.item.byLanguage().getExternalUrl();
					VersionedModel asset = this.item.byLanguage().getInternalHtml();

					if(!TextUtils.isEmpty(url))
					{
						InAppBrowser.start(this.getContext(), url);
					}
					else if(asset != null)
					{
						String htmlTitle = this.item.byLanguage().getTitle();
						//noinspection deprecation
						HtmlActivity.start(this.getContext(), Html.fromHtml(htmlTitle != null ? htmlTitle : "").toString(), asset.name, this.item.getStyle(), (tour != null ? tour.uid : null), (stop != null ? stop.uid : null));
					}
					break;
			}
		}
	}
}
