/*
 * Builds the header bar of a stop detail screen: a back (or close) button, an "x" toggle that
 * rotates while a slideout of favourite, show-on-map and share actions opens or closes, and a
 * share dialog. setTourAndStop must run before the other instance calls; it stores the tour and
 * stop, counts the available actions, wires the click listeners and sets visibility through
 * updateButtons. The extended flag tracks whether the slideout is open; showHideButtons animates
 * between the two states and hideButtons jumps straight to closed. Static helpers build the share
 * post, with its title, template text and a link that may carry a section suffix.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.StopActivity;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.Favorites;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.Accessibility;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.SlideoutLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StopHeaderView extends RelativeLayout implements StopFooterView.ISectionListener {
	/**
	 * Number of header actions available: favourite, show on map, sharing
	 */
	int possibleActions = 0;

	/**
	 * Counts animation-end events toward the three that trigger the listener; reset to zero only
	 * when the share menu closes.
	 */
	int endAnimationCounter = 0;

	/**
	 * Assigned in setTourAndStop, so onBack depends on that call having happened first.
	 */
	ThemedImageView backButton;

	private AnimationEventsListner animationEventsListner;

	/**
	 * Stays -1 until the footer reports a section; any value below 1 adds no section suffix to
	 * enhanced share links.
	 */
	private int sectionIndex = -1;

	public enum SharingType {
		/**
		 * providerName is the key passed to the config and share lookups, and its lower-case form
		 * builds theming ids, e.g. "header_button_facebook"; TAKE_PHOTO has icon 0, meaning no
		 * drawable.
		 */
		TWITTER(R.drawable.selector_icon_twitter, R.string.SHARE_SERVICE_TWITTER, "Twitter"), FACEBOOK(R.drawable.selector_icon_facebook, R.string.SHARE_SERVICE_FACEBOOK, "Facebook"), EMAIL(R.drawable.selector_icon_email, R.string.SHARE_SERVICE_EMAIL, "Email"), TAKE_PHOTO(0, R.string.LABEL_SHARING_TAKE_A_PHOTO, "TAKE_PHOTO"), INTENT(R.drawable.selector_icon_more, R.string.LABEL_MORE, "MORE");
		public final int iconResId;
		public final int titleStringId;
		public final String providerName;

		SharingType(int iconResId, int titleStringId, String providerName) {
			this.iconResId = iconResId;
			this.titleStringId = titleStringId;
			this.providerName = providerName;
		}
	}

	/**
	 * True while the action slideout is open; starts true in expanded navbar mode, where the
	 * buttons are always shown.
	 */
	private boolean extended = false;

	private Stop stop = null;
	private Tour tour = null;

	public StopHeaderView(Context context) {
		this(context, null);
	}

	public StopHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		RelativeLayout.inflate(context, R.layout.stop_header, this);
		// In expanded mode the buttons are permanently visible and the x toggle is hidden, so the
		// view starts in the extended state.
		if (AMConfig.isStopNavbarExpandedModeEnabled()) {
			ViewUtils.viewop(this, R.id.header_buttons).setVisible(true);
			ViewUtils.viewop(this, R.id.header_x).setVisible(false);
			extended = true;
		}
		SlideoutLayout slider = (SlideoutLayout) findViewById(R.id.header_slideout);
		slider.setDuration(300);
	}

	public void setAnimationEventListener(AnimationEventsListner listner) {
		animationEventsListner = listner;
	}

	public interface AnimationEventsListner {
		public void onAnimationEnds();
	}

	/**
	 * Notify the animation event listener (if any) once three animation end events have arrived.
	 */
	private void incrementEndAnimationAndNotify() {
		// In the share flow the three events are the rotate and alpha ends from hideButtons plus
		// the direct call in onShare.
		endAnimationCounter++;
		// in expanded mode every notification is passed on
		if (endAnimationCounter == 3 || AMConfig.isStopNavbarExpandedModeEnabled()){
			if (animationEventsListner != null) {
				animationEventsListner.onAnimationEnds();
			}
		}
	}

	private boolean shouldShowExpandButton() {
		// Example: favourites and the tour map are enabled but sharing is off, so possibleActions
		// is 2 and the collapsible x toggle is shown; with only one action the icons sit in the
		// bar directly.
		return !AMConfig.isStopNavbarExpandedModeEnabled() && possibleActions > 1;
	}

	private boolean shouldShowHeaderIconOnly() {
		return !AMConfig.isStopNavbarExpandedModeEnabled() && possibleActions <= 1;
	}

	/**
	 * Check if the stop is a photopoint stop.
	 * @return true if the stop type is "photo_point".
	 */
	public boolean isPhotoPointStop() {
		return (stop != null && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("photo_point"));
	}

	/**
	 * Check if share is enabled. Globally with the app config value AMConfig.isSharingEnabled(),
	 * for a given tour with TourData.isShareEnabled(tour) and for the stop with TourData.isStopShareEnabled(stop)
	 */
	private boolean isShareEnabled() {
		// A null tour or stop does not block sharing; only the global switch and any given tour or
		// stop settings can turn it off.
		return AMConfig.isSharingEnabled() && (tour == null || TourData.isShareEnabled(tour)) && (stop == null || TourData.isStopShareEnabled(stop));
	}

	/**
	 * Check if share photo is enabled. Globally with the app config value AMConfig.isSharingPhotoEnabled()
	 * when a camera is available, for a given tour with TourData.isSharePhotoEnabled(tour)
	 * and for the stop with TourData.isStopSharePhotoEnabled(stop)
	 */
	private boolean isSharePhotoEnabled() {
		return AMConfig.isSharingPhotoEnabled() && HomeActivity.isCameraAvailable(getContext()) && (tour == null || TourData.isSharePhotoEnabled(tour)) && (stop == null || TourData.isStopSharePhotoEnabled(stop));
	}

	/**
	 * Return a list of possible sharing options determined by the share settings
	 * of the app config, the tour and the stop.
	 * @return List of SharingType.
	 */
	public List<SharingType> getSharingOptions() {
		// Order matters for the dialog layout: Facebook, Twitter, Email, then Take Photo, then the
		// system share. With both kinds of sharing enabled the list has five entries; with only
		// photo sharing it holds just TAKE_PHOTO.
		List<SharingType> supportedServices = new ArrayList<SharingType>(4);
		// social share
		if (isShareEnabled()) {
			supportedServices.add(SharingType.FACEBOOK);
			supportedServices.add(SharingType.TWITTER);
			supportedServices.add(SharingType.EMAIL);
		}
		// take a photo, if photo sharing is enabled
		if (isSharePhotoEnabled()) {
			supportedServices.add(SharingType.TAKE_PHOTO);
		}

		// system share intent
		if (isShareEnabled()) {
			supportedServices.add(SharingType.INTENT);
		}
		return supportedServices;
	}


	public void setTourAndStop(Tour tour, final Stop stop) {
		this.tour = tour;
		this.stop = stop;

		// Favorite button and show on map are off during photo pointing .
		if (!isPhotoPointStop() && AMConfig.areFavouritesEnabled()) {
			possibleActions++;
		}

		if (!isPhotoPointStop() && AMConfig.isTourMapEnabled())
			possibleActions++;

		// Social networks and share photo share are off during photo pointing .
		if (!isPhotoPointStop() && (isShareEnabled() || isSharePhotoEnabled()))
			possibleActions++;

		getSharingOptions();

		// set target id
		((ThemedImageView)findViewById(R.id.share_icon)).getThemer().setId("header_button_share");


		// During photo pointing the back button is themed as a close button
		backButton = (ThemedImageView) findViewById(R.id.back);
		if (isPhotoPointStop()) {
			// set target id
			backButton.getThemer().setId("header_button_close");
		}

		// The toggle first swaps in a no-op listener, so a user-driven open or close does not fire
		// the previous animation callback.
		findViewById(R.id.header_x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reset the listener to do nothing
				setAnimationEventListener(new AnimationEventsListner() {
					@Override
					public void onAnimationEnds() {
					}
				});
				showHideButtons(!extended);
			}
		});
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareMenu();
			}
		});
		findViewById(R.id.favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StopHeaderView.this.stop != null) {
					Favorites.toggleFavorite(StopHeaderView.this.stop);
					updateButtons();
					// In collapsed mode a favourite toggle also closes the slideout after the icon
					// and label have been refreshed.
					if (!AMConfig.isStopNavbarExpandedModeEnabled()) {
						showHideButtons(false);
					}
				}
			}
		});
		findViewById(R.id.show_on_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AMConfig.isStopNavbarExpandedModeEnabled()) {
					hideButtons();
				}
				StopActivity.showOnMap(getContext(), StopHeaderView.this.tour, StopHeaderView.this.stop);
			}
		});

		// When there is no expand toggle the buttons stay visible; their text labels appear only
		// when more than one action exists.
		if (!shouldShowExpandButton()) {
			ViewUtils.viewop(this, R.id.header_x).setVisible(false);
			ViewUtils.viewop(this, R.id.header_buttons).setVisible(true);
			ViewUtils.viewop(this, R.id.share_text).setVisible(!shouldShowHeaderIconOnly());
			ViewUtils.viewop(this, R.id.show_on_map_text).setVisible(!shouldShowHeaderIconOnly());
			ViewUtils.viewop(this, R.id.favourite_text).setVisible(!shouldShowHeaderIconOnly());
		}

		updateButtons();
	}

	/**
	 * The configured format string has its HTML tags stripped, then {{title}} is replaced by the
	 * stop's localized title, or an empty string when no stop or language entry exists.
	 */
	public static String getPostTextByProvider(String provider, Stop stop) {
		String str_postText = AMConfig.getPostTextFormatStringByProvider(provider);

		Stop.StopByLanguage stopByLanguage = null;
		if (stop != null) {
			stopByLanguage = stop.byLanguage();
		}

		return getTextFormTemplate(removeTags(str_postText), new ImmutableMap.Builder<String,String>()
				.put("title", stopByLanguage != null ? stopByLanguage.title : "")
				.build()
		);

	}

	public static Uri getPostLinkByProvider(String provider, Stop stop, Integer sectionIndex, Boolean isPhotoShare, Boolean isScrapbook) {
		// Photo shares get no link. Scrapbook shares use the current scrapbook's share URL,
		// enhanced mode builds a per-stop URL, and otherwise the configured provider link is used.
		if (provider.equals("TAKE_PHOTO") || isPhotoShare) {
			return null;
		} else if (isScrapbook) {
			if (AMScrapbook.currentScrapbook().getShareUrl() == null) {
				return null;
			}
			else {
				return Uri.parse(AMScrapbook.currentScrapbook().getShareUrl());
			}
		} else if (AMConfig.getStopShareType() == AMConfig.StopShareType.ENHANCED) {
			// Example: sectionIndex 2 adds "/2", giving base/site/lang/id/2; 0 or the default -1
			// adds nothing. This branch reads stop.uid, so it needs a non-null stop.
			final String sectionSuffix = sectionIndex > 0 ? String.format(Locale.US, "/%d", sectionIndex) : "";
			final String siteId = AutourActivityBase.getConfig().getSiteIdentifier();
			return Uri.parse(String.format(Locale.US, "%s/%s/%s/%d%s",
					AutourActivityBase.getConfig().getShareURLBase(), siteId, getActiveLanguageCode(), getObfuscateID(stop.uid), sectionSuffix));
		} else {
			return AMConfig.getShareLinkForProvider(provider);
		}
	}

	private static String getActiveLanguageCode() {
		final String languageCode = Datastore.get_language();
		// Remaps some app language codes to the web form, e.g. "zh" becomes "zh_hans"; any code
		// not in the map, such as "en", passes through unchanged.
		final Map<String, String> langAcoustiGuideToWeb = ImmutableMap.of("pt", "pt_br", "hk", "zh_hakka", "zh", "zh_hans", "zt", "zh_hant", "tw", "zh_tw");
		if (langAcoustiGuideToWeb.containsKey(languageCode)) {
			return langAcoustiGuideToWeb.get(languageCode);
		}
		return languageCode;
	}

	private static long getObfuscateID(long id) {
		// Obfuscate the ID by multiplying with a large constant and taking the modulus 2^32
		final long largePrime = 74661904867L;
		// Example: id 1 gives 74661904867 mod 4294967296 = 1647460835.
		return (id * largePrime) % (long)Math.pow(2, 32);
	}


	private static String removeTags(String html) {
		// Deletes anything from "<" to the next ">", e.g. "<b>Hi</b>" becomes "Hi"; the text
		// between tags is kept.
		return html.replaceAll("<[^>]*>", "");
	}

	private static String getTextFormTemplate(String pattern, Map<String, String> params) {
		// Matches {{ key }} with optional spaces around the key; the lazy group lets "{{a}}{{b}}"
		// yield two separate matches.
		Matcher matcher = Pattern.compile("\\{\\{\\s*(.*?)\\s*\\}\\}").matcher(pattern);

		// last marks the end of the previous placeholder, so the literal text between matches is
		// copied unchanged.
		int last = 0;
		StringBuilder builder = new StringBuilder();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = params.get(key);

			builder.append(pattern.substring(last, matcher.start()));

			if (value == null) {
				// An unknown key leaves the whole placeholder in the output, braces included.
				builder.append(matcher.group(0));
			} else {
				// Known values are run through the config's HTML conversion before insertion, e.g.
				// "Visit {{ title }}" with title "Mona" becomes "Visit " followed by the converted
				// "Mona".
				builder.append(AMConfig.htmlRegular(value).toString());
			}

			last = matcher.end();
		}
		// Appends the text after the last placeholder, or the whole pattern when none matched.
		builder.append(pattern.substring(last, pattern.length()));
		return builder.toString();
	}


	public boolean onBack() {
		// In the icon-only or always-visible layout, a back button tagged "x" is restored to the
		// back arrow when more than one sharing option exists.
		if (!shouldShowExpandButton()) {
			int cntShare = getSharingOptions().size();
			if (cntShare > 1 && "x".equals(backButton.getTag())) {
				backButton.setTag("back");
				backButton.setImageResource(R.drawable.selector_back_button);
			}
		}

		// Returns true to consume the back press by closing the open slideout; false lets the
		// caller handle back as usual.
		if (extended && !AMConfig.isStopNavbarExpandedModeEnabled()) {
			showHideButtons(false);
			return true;
		}
		return false;
	}

	private void ensureButtonsFit() {
		View header = findViewById(R.id.header_bar);
		View slideout = findViewById(R.id.header_slideout);
		View x = findViewById(R.id.header_x);
		// Measures the slideout's preferred width, capped by the header width, at the header's
		// exact height.
		slideout.measure(MeasureSpec.makeMeasureSpec(header.getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(header.getHeight(), MeasureSpec.EXACTLY));
		// Example: header 360 px, slideout 320 px and x 60 px give 380 > 360, so the labels are
		// dropped and each button gets a 30 dp start padding to fit icons only.
		if (header.getWidth() < slideout.getMeasuredWidth() + x.getWidth()) {
			findViewById(R.id.show_on_map_text).setVisibility(View.GONE);
			findViewById(R.id.share_text).setVisibility(View.GONE);
			findViewById(R.id.favourite_text).setVisibility(View.GONE);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
			ViewUtils.viewop(findViewById(R.id.show_on_map)).setPaddingStart(padding);
			ViewUtils.viewop(findViewById(R.id.share)).setPaddingStart(padding);
			ViewUtils.viewop(findViewById(R.id.favourite)).setPaddingStart(padding);
			slideout.requestLayout();
		}
	}

	protected void showHideButtons(boolean show) {
		// Requests for the current state are ignored, so repeated calls start no new animations.
		if (extended != show) {
			// extended is updated before the rotation angles are chosen, so opening rotates 0 to
			// -45 degrees and closing -45 to 0.
			extended = show;
			final View x = findViewById(R.id.header_x);
			final SlideoutLayout slider = (SlideoutLayout) findViewById(R.id.header_slideout);
			slider.setDuration(300);
			final ViewGroup.LayoutParams lp = slider.getLayoutParams();
			if (show) {
				findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
				lp.width = LayoutParams.MATCH_PARENT;
				slider.setLayoutParams(lp);
				x.setContentDescription(S.LABEL_CLOSE());
				// Labels are trimmed before triggerExpand so the slideout opens at its final,
				// fitted width.
				ensureButtonsFit();
				x.requestLayout();
				slider.triggerExpand();
				Accessibility.makeAnnouncement(x, S.LABEL_MORE());
			} else {
				findViewById(R.id.back).setVisibility(VISIBLE);
				x.setContentDescription(S.LABEL_MORE());
				slider.triggerRetract(new Runnable() {
					@Override
					public void run() {
						// Width and button visibility are reset only after the retract finishes,
						// so the slideout does not jump mid-animation.
						lp.width = LayoutParams.WRAP_CONTENT;
						slider.setLayoutParams(lp);
						// Buttons are hidden only when the x toggle is in use; otherwise they stay
						// visible in the bar.
						if (shouldShowExpandButton()) {
							findViewById(R.id.header_buttons).setVisibility(View.GONE);
						}
					}
				});
			}

			// animate the x
			float fromDegrees = extended ? 0 : -45;
			float toDegrees = extended ? -45 : 0;
			RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
					x.getMeasuredWidth() / 2, x.getMeasuredHeight() / 2);
			// Fill-after keeps the x rotated and the back arrow faded while open; when closing the
			// views return to their normal state.
			animation.setFillAfter(show);
			animation.setDuration(slider.getDuration());
			animation.setAnimationListener(new AnimationListenerBase(null) {
				@Override
				public void onAnimationEnd(Animation a) {
					// The back arrow is hidden only once the rotation finishes, so it stays
					// visible while it fades out.
					if (show) {
						findViewById(R.id.back).setVisibility(GONE);
					}
					super.onAnimationEnd(a);
				}
			});
			x.startAnimation(animation);

			// animate the back arrow
			float fromAlpha = extended ? 1.0f : 0.0f;
			float toAlpha = extended ? 0.0f : 1.0f;
			AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
			alphaAnimation.setFillAfter(show);
			alphaAnimation.setDuration(slider.getDuration());
			findViewById(R.id.back).startAnimation(alphaAnimation);

		}
	}

	/**
	 * Hide the buttons instantly, without visible animations.
	 */
	protected void hideButtons() {
		// Cleared before the angles are computed, so the rotation always runs -45 to 0 and the
		// alpha 0 to 1, both with zero duration.
		extended = false;
		// show the back arrow instantly
		findViewById(R.id.back).setVisibility(View.VISIBLE);
		final View x = findViewById(R.id.header_x);
		final SlideoutLayout slider = (SlideoutLayout) findViewById(R.id.header_slideout);
		slider.setDuration(0);
		final ViewGroup.LayoutParams lp = slider.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		findViewById(R.id.header_buttons).setVisibility(View.GONE);

		// just rotate the x
		float fromDegrees = extended ? 0 : -45;
		float toDegrees = extended ? -45 : 0;
		RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
				x.getMeasuredWidth() / 2, x.getMeasuredHeight() / 2);
		animation.setFillAfter(extended);
		animation.setDuration(0);
		animation.setAnimationListener(new AnimationListenerBase(null) {
			@Override
			public void onAnimationEnd(Animation a) {
				// Each of these two zero-length animations reports its end, supplying two of the
				// three events incrementEndAnimationAndNotify waits for.
				incrementEndAnimationAndNotify();
				super.onAnimationEnd(a);
			}
		});
		x.startAnimation(animation);

		// reset the back arrow alpha
		float fromAlpha = extended ? 1.0f : 0.0f;
		float toAlpha = extended ? 0.0f : 1.0f;
		AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnimation.setFillAfter(extended);
		alphaAnimation.setDuration(0);
		alphaAnimation.setAnimationListener(new AnimationListenerBase(null) {
			@Override
			public void onAnimationEnd(Animation a) {
				incrementEndAnimationAndNotify();
				super.onAnimationEnd(a);
			}
		});
		findViewById(R.id.back).startAnimation(alphaAnimation);
	}

	private boolean isMapForStopEnabled(){
		// Reads stop.location, so the caller must ensure stop is non-null; updateButtons checks
		// that first.
		if(!MapUtil.reLocation.matcher(stop.location).matches())
			return false;

		boolean mapEnabled = true;

		// Without a tour the map stays off. With an online-only map (no offline map for the tour)
		// the answer depends only on whether the tour is GPS-based.
		if (tour == null) {
			mapEnabled = false;
		} else if (AMConfig.isOnlineMapEnabled() && !TourData.isOfflineMapEnabled(tour)) {
			// online map only: decided by whether the tour is a GPS tour
			return TourData.isGPSTour(tour);
		}

		String mapName = MapUtil.mapNameFromStop(stop);
		// A stop naming a map with no stored SiteMap version disables the map; a stop with no map
		// name leaves it enabled.
		if (mapName != null && Datastore.getVersionByName(mapName, SiteMap.class) == null) {
			mapEnabled = false;
		}

		return mapEnabled;
	}

	public void updateButtons() {
		// Each button needs a stop and a non-photo-point stop; the map also needs the global map
		// switch and a usable map for this stop.
		boolean isMapEnabled = !isPhotoPointStop() && AMConfig.isMapEnabled() &&
				stop != null && isMapForStopEnabled();
		boolean isShareVisible = !isPhotoPointStop() && (isShareEnabled() || isSharePhotoEnabled()) && stop != null;
		boolean isFavoriteVisible = !isPhotoPointStop() && AMConfig.areFavouritesEnabled() && stop != null;

		findViewById(R.id.show_on_map).setVisibility(isMapEnabled ? View.VISIBLE : View.GONE);
		findViewById(R.id.share).setVisibility(isShareVisible ? View.VISIBLE : View.GONE);
		findViewById(R.id.favourite).setVisibility(isFavoriteVisible ? View.VISIBLE : View.GONE);

		int headerButtonColour = TourData.tourColorByTour(tour);
		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("stop_detail", "header_subtitle");
		// Icon-only headers use the theme's header_subtitle colour instead of the tour colour.
		if (shouldShowHeaderIconOnly()){
			headerButtonColour = themable.color.get();
		}
		((ThemedImageView) findViewById(R.id.show_on_map_icon)).setColorFilter(headerButtonColour, PorterDuff.Mode.MULTIPLY);
		((ThemedImageView) findViewById(R.id.share_icon)).setColorFilter(headerButtonColour, PorterDuff.Mode.MULTIPLY);
		ThemedImageView favorite = (ThemedImageView) findViewById(R.id.favourite_icon);
		favorite.setColorFilter(headerButtonColour, PorterDuff.Mode.MULTIPLY);
		// The favourite icon's checked state and its label both follow the stored favourite state,
		// so this is re-run after each toggle.
		final boolean isFavorite = stop != null && Favorites.isFavorite(stop);
		favorite.setChecked(isFavorite);
		((TextView)findViewById(R.id.favourite_text)).setText(
			isFavorite ? S.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED() : S.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE());
	}

	private void animateShareMenuCloseAndLaunchActivity() {
		// Starts a new count of three for the share flow; in expanded mode hideButtons is skipped
		// and each increment notifies directly.
		endAnimationCounter = 0;
		if(!AMConfig.isStopNavbarExpandedModeEnabled()) {
			hideButtons();
		}
	}

	@Override
	public void onStopSectionChanged(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	/**
	 * The returned post keeps the stop, section and flags as given, so later calls build links
	 * from these values and not from the view's current state.
	 */
	public static IShareProvider.Post getPost(final Stop stop, final Integer sectionIndex, final Boolean isPhotoShare, final Boolean isScrapbook) {
		return new IShareProvider.Post(){
			@Override
			public String getPostTitle(String provider) {
				String postTitle = AMConfig.getShareTitleForProvider(provider);

				if (postTitle == null) {
					// Falls back to the application title when no per-provider title is
					// configured.
					postTitle = S.APPLICATION_TITLE();
				}
				return postTitle;
			}

			@Override
			public Uri getPostLink(String provider) {
				return getPostLinkByProvider(provider, stop, sectionIndex, isPhotoShare, isScrapbook);
			}

			@Override
			public boolean isPostImageAllowed(String provider) {
				// Post images are allowed only outside enhanced stop sharing and when photo
				// sharing is enabled.
				return AMConfig.getStopShareType() != AMConfig.StopShareType.ENHANCED && AMConfig.isSharePhotoEnabled();
			}

			@Override
			public Uri getPostImage(String provider) {
				AMConfig.isSharePhotoEnabled();
				return null;
			}

			@Override
			public String getPostText(String provider) {
				final String text = getPostTextByProvider(provider, stop);
				final Uri link = getPostLinkByProvider(provider, stop, sectionIndex, isPhotoShare, isScrapbook);
				// The link follows the text after one space; for photo shares or a missing link
				// the text is used alone.
				return (link != null) ?
					Joiner.on(" ").skipNulls().join(text, link) :
					text;
			}
		};

	}

	public void sharePhoto(Uri imageUri) {
		final Stop stop = this.stop;
		final Integer sectionIndex = this.sectionIndex;
		// The "TAKE_PHOTO" provider yields no link, so the post text goes out without a URL
		// alongside the image.
		final String postText = getPost(stop, sectionIndex, false, false).getPostText("TAKE_PHOTO");
		final Intent intentSend = ShareUtil.intentSend(postText, imageUri);
		getContext().startActivity(intentSend);
	}

	private void showShareMenu() {
		Pack currentPack = Pack.activePack();
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share);

		final IShareProvider.Post post = getPost(stop, sectionIndex, false, false);

		// The tour colour tints the share buttons only when a stop is set; otherwise the colour
		// stays 0.
		int tourColor = 0;
		if (stop != null) {
			tourColor = TourData.tourColorByTour(tour);
		}

		dialog.findViewById(R.id.shareCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Any active pack other than "production" shows a warning in the dialog.
		if (currentPack != null && !currentPack.name.equals("production")) {
			dialog.findViewById(R.id.sharingWarningTitle).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.sharingWarningMessage).setVisibility(View.VISIBLE);
		}

		// Add buttons
		LinearLayout actions = (LinearLayout) dialog.findViewById(R.id.actions);
		List<SharingType> supportedServices = getSharingOptions();

		for (final SharingType sharingType : supportedServices) {
			String providerName = sharingType.providerName;
			// Casts the view's context to Activity, so this view must be hosted directly in an
			// Activity; the theming id becomes e.g. "header_button_more" for the system share.
			actions.addView(new ShareButton((Activity)getContext(), "header_button_" + sharingType.providerName.toLowerCase(),
											tourColor, getResources().getString(sharingType.titleStringId),
											providerName, post, new ShareButton.ShareButtonEventListener(){
												// close the dialog
												@Override
												public void onShare() {
													// Dismisses the dialog, closes the slideout without
													// animation and counts one end event toward
													// notifying the listener.
													dialog.dismiss();
													animateShareMenuCloseAndLaunchActivity();
													// notify the animation end listener
													incrementEndAnimationAndNotify();
												}

											}, StopHeaderView.this));
		}

		dialog.show();
	}

}
