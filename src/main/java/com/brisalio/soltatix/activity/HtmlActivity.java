/*
 * Shows HTML content in a WebView, either a bundled page or an http, https or file URL, in one of
 * five display styles that set the orientation and which header and footer bars show. A local web
 * server on a fixed loopback port serves bundled files under the static path and, when a stop is
 * known, takes image saves from the page. loadURL starts that server on each resume, and onPause
 * stops it. Pages call into the app through a JavaScript bridge that returns JSON strings and
 * takes short command messages. Link clicks stay in the WebView or go to another app, depending on
 * style, host, scheme and the device's link setting.
 */
package com.brisalio.soltatix.activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.controller.AGMLoaderMediatorDelegate;
import com.brisalio.soltatix.controller.WebViewRequestServerDelegate;
import com.brisalio.soltatix.data.AMAppInfo;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedLinearLayout;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.LinearTourStopNavigatorView;
import com.brisalio.soltatix.views.StopHeaderView;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.FileRequestServerDelegate;
import com.brisalio.network.TristanWebServer;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;

public class HtmlActivity extends ActivityBase implements AGMLoaderMediatorDelegate {
	public static final String EXTRA_LOADURL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_STYLE = "style";
	public static final String EXTRA_TOURID = "tourid";
	public static final String EXTRA_STOPID = "stopid";

	private static final String FILEREQUEST_PREFIX = "static";
	private static final String WEBVIEW_SAVEIMAGE_PREFIX = "saveimage";
    private static final String TALKBACK_SETTING_ACTIVITY_NAME = "com.android.talkback.TalkBackPreferencesActivity";

	/**
	 * Loopback host that the local server answers on; URLs starting with it always stay inside the
	 * WebView.
	 */
	private static final String WEB_HOST = "http://127.0.0.1";
	private static final int WEB_PORT = 19354;

	/**
	 * Maps URI action names to the display style to open this screen with; the returned map is
	 * immutable.
	 */
	public static Map<String, Style> getUriActions() {
		return ImmutableMap.of(
			"html-navigation", Style.FullControls,
			"html", Style.InfoPage,
			"html-fullscreen", Style.FullScreen,
			"html-fullscreen-landscape", Style.FullScreenLandscape,
			"html-fullscreen-rotate", Style.FullScreenRotate
		);
	}

	/**
	 * Clearing loadedURL defeats the equality check in loadURL, so the same URL is loaded again
	 * even if it is already showing.
	 */
	protected void reloadURL(){
		//hack to force the webview to reload
		loadedURL = null;
		loadURL();
	}

	@Override
	public void onBackPressed() {
		// Only the navigable style walks WebView history; every other style, or a page with no
		// history, closes the screen.
		if (style.equals(Style.FullControls) && webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	public enum Style {
		FullControls, InfoPage, FullScreen, FullScreenLandscape, FullScreenRotate
	}

	private Style style;
	private Stop stop;
	private Tour tour;
	private TristanWebServer webServer;

	private String title;
	/**
	 * URL reported by the last finished page load; loadURL compares against it to avoid reloading
	 * the current page on every resume.
	 */
	private String loadedURL;

	private WebView webView;
	private ThemedLinearLayout header;
	private ThemedLinearLayout footer;
	private View headerButtonSpacing;
	private ThemedTextView headerTitle;
    private ThemedImageView refreshButton;

	/**
	 * One bridge instance per activity, holding a reference back to it so bridge calls can reach
	 * its tour, stop and views.
	 */
	private final JS javascriptInterface = new JS(this);

	/**
	 * Tour and stop ids are added only when non-null, so the receiver falls back to its default id
	 * of 0 for whichever is missing.
	 */
	public static void start(Context context, String title, String url, Style style, Long tourId, Long stopId) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_LOADURL, url);
		intent.putExtra(EXTRA_STYLE, style);
		if (tourId != null) {
			intent.putExtra(EXTRA_TOURID, tourId);
		}
		if (stopId != null) {
			intent.putExtra(EXTRA_STOPID, stopId);
		}

		context.startActivity(intent);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_html_info);

		// The title is upper-cased once here; both the header text and the page-view analytics
		// event use this form.
		title = getIntent().getStringExtra(EXTRA_TITLE).toUpperCase();
		style = (Style) getIntent().getSerializableExtra(EXTRA_STYLE);
		// A missing tour or stop extra is read as id 0; the saveimage endpoint and bridge getters
		// handle a null stop or tour.
		tour = Datastore.getTour(getIntent().getLongExtra(EXTRA_TOURID, 0));
		stop = Datastore.getStopById(getIntent().getLongExtra(EXTRA_STOPID, 0));

		webView = (WebView) findViewById(R.id.web_content);
		header = (ThemedLinearLayout) findViewById(R.id.header);
		footer = (ThemedLinearLayout) findViewById(R.id.footer);
		LinearTourStopNavigatorView navView = (LinearTourStopNavigatorView) findViewById(R.id.stop_navigator);
		navView.setTourAndStop(tour, stop);
		refreshButton = (ThemedImageView) findViewById(R.id.refresh_button);
		headerButtonSpacing = findViewById(R.id.headerButtonSpacing);
		headerTitle = (ThemedTextView) findViewById(R.id.navbar_text);
		// Views must be found before updateUI, because it changes their visibility and text
		// according to the style.
		updateUI();

		webServer = new TristanWebServer(WEB_PORT);
		// Requests whose path matches the static prefix are answered from local files; loadURL
		// rewrites relative URLs to point here.
		webServer.addDelegateWithPathPattern(FILEREQUEST_PREFIX, new FileRequestServerDelegate()); //endpoint for local static files
		//endpoint for saving images from the page
		if (stop != null) {
			webServer.addDelegateWithURIPattern("^/" + WEBVIEW_SAVEIMAGE_PREFIX, new WebViewRequestServerDelegate(stop.uid));
		}

		// Exposes the bridge to page scripts as the global object "soltatix".
		webView.addJavascriptInterface(javascriptInterface, "soltatix");

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 14) {
			// Text zoom follows the system font scale as a percentage, e.g. fontScale 1.15 gives
			// 115.
			webView.getSettings().setTextZoom((int)(getResources().getConfiguration().fontScale * 100));
		} else {
			// Older APIs only offer fixed steps: exactly 1.0 maps to NORMAL, any other scale to
			// LARGER.
			webView.getSettings().setTextSize(getResources().getConfiguration().fontScale == 1f ? WebSettings.TextSize.NORMAL : WebSettings.TextSize.LARGER);
		}
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// With overview mode and a wide viewport, the smallest initial scale lets the WebView fit
		// the page to the screen width.
		webView.setInitialScale(1);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String dbFolder = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(dbFolder);

		// Remote WebView debugging is switched on only for debuggable builds on KitKat or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The spinner and footer only exist in the navigable style, so the other styles
				// skip all of this.
				if (style.equals(Style.FullControls)) {
					if (Build.VERSION.SDK_INT >= 11) {
						refreshButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}
					final RotateAnimation anim = new RotateAnimation(
							0, 360,
							Platform.pxFromDp(31, HtmlActivity.this),
							Platform.pxFromDp(24, HtmlActivity.this));
					anim.setDuration(1000);
					// The refresh icon spins endlessly until onPageFinished clears the animation.
					anim.setRepeatCount(Animation.INFINITE);
					anim.setInterpolator(new LinearInterpolator());
					refreshButton.startAnimation(anim);

					updateFooter();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (style.equals(Style.FullControls)) {
					refreshButton.clearAnimation();
					headerTitle.setText(view.getTitle());
					updateFooter();
				}
				// Recorded for every style, because loadURL relies on it to skip loading the same
				// URL twice.
				loadedURL = url;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				if (style.equals(Style.FullControls)) {
					updateFooter();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Stays in the WebView when the style is navigable, the URL is local, or the
				// scheme is not http/https, except for mailto and tel. For example, in InfoPage
				// style an https link to another host goes to the else branch, while a mailto link
				// always does.
				if ((style.equals(Style.FullControls) || url.startsWith(WEB_HOST) || (!uri.getScheme().equals("http") && !uri.getScheme().equals("https"))) && !uri.getScheme().equals("mailto") && !uri.getScheme().equals("tel")) {
					view.loadUrl(url);
				} else {
					Device currentDevice = Datastore.get_active_device();
					// With no active device record, external links are allowed; otherwise the
					// device's link flag decides, and a blocked link just does nothing.
					if(currentDevice == null || currentDevice.enabled_links()){
						Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						HtmlActivity.this.startActivity(webIntent);
					}
				}
				// Always true, because every URL was either loaded here explicitly or handed off
				// or dropped.
				return true;
			}

			private void updateFooter() {
				if (style.equals(Style.FullControls) && webView != null) {
					// Enabled and selected both mirror WebView history, so the arrows are active
					// only when there is somewhere to go.
					findViewById(R.id.previous_button).setEnabled(webView.canGoBack());
					findViewById(R.id.next_button).setEnabled(webView.canGoForward());
					findViewById(R.id.previous_button).setSelected(webView.canGoBack());
					findViewById(R.id.next_button).setSelected(webView.canGoForward());
				}
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	public void onBack(View target) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Starts a timed page-view event keyed by title; onPause ends it, so each visible span is
        // timed once.
        Map<String, String> parameters = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_PAGE_VIEWED_PARAM_TITLE, title != null ? title : "")
                .build();
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_PAGE_VIEWED, parameters, true);
		// Runs on every resume, which also restarts the web server stopped in onPause.
		loadURL();
	}

	@Override
	protected void onPause() {
		// The server runs only while the screen is in front; loadURL starts it again on resume.
		webServer.stop();
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_PAGE_VIEWED);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Delegates are dropped before the reference is released; loadedURL is reset so a new
		// instance loads fresh.
		webServer.clearDelegatesFromHandler();
		webServer = null;
		loadedURL = null;
		super.onDestroy();
	}

	public void onRefresh(View target) {
		webView.reload();
	}

	public void onPrevious(View target) {
		webView.goBack();
	}

	public void onNext(View target) {
		webView.goForward();
	}

	private void updateUI() {
		// FullControls shows the spacing and centers the title with no side padding, and its title
		// comes from the page; InfoPage keeps the bars and shows the intent title; the full-screen
		// styles hide both bars and differ only in orientation.
		switch (style) {
			case FullControls: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				headerButtonSpacing.setVisibility(View.VISIBLE);
				headerTitle.setGravity(Gravity.CENTER);
				headerTitle.setPaddingRelative(0, headerTitle.getPaddingTop(), 0, headerTitle.getPaddingBottom());
				footer.setVisibility(View.VISIBLE);
				break;
			}
			case FullScreen: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				header.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				break;
			}
			case FullScreenLandscape:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				header.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				break;
			case FullScreenRotate:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				header.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				break;
			case InfoPage:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				headerTitle.setText(title);
				break;
		}
	}

	String loadURL;

	private void loadURL() {
		// Reread from the intent each time; without a URL extra nothing loads and the server is
		// not started.
		loadURL = getIntent().getStringExtra(EXTRA_LOADURL);
		if (loadURL == null) {
			return;
		}

		// The server must be running before the WebView requests a rewritten local URL.
		if (!webServer.isRunning()) {
			webServer.start();
		}

		// Anything not already http, https or file is taken as a path under the static endpoint,
		// e.g. "page.html" becomes WEB_HOST + ":" + WEB_PORT + "/static/page.html".
		if (!loadURL.matches("(https?|file):.*")) {
			loadURL = String.format(Locale.US, "%s:%d/%s/%s", WEB_HOST, WEB_PORT, FILEREQUEST_PREFIX, loadURL);
		}

		if (!loadURL.equals(loadedURL)) {
			webView.loadUrl(loadURL);
		}
	}

    /**
     * Bridge calls arrive off the UI thread, so the view change is posted to it.
     */
    private void hideStopNavigator(final boolean shouldHide){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearTourStopNavigatorView stopNav = (LinearTourStopNavigatorView)findViewById(R.id.stop_navigator);
                stopNav.setNavigationBarHidden(shouldHide);
            }
        });
    }

    @Override
	public void applicationRecordWasUpdated() {

	}

	/**
	 * Methods marked JavascriptInterface are what page scripts can call on the "soltatix" object;
	 * each getter returns JSON text, or an empty object when data is missing or serialization
	 * fails.
	 */
	@SuppressWarnings("unused") // used in JS
	private static class JS {
		HtmlActivity context;

		ObjectMapper objectmapper = new ObjectMapper();

		private JS(HtmlActivity context) {
			this.context = context;
		}

		@JavascriptInterface
		public void postMessage(String message) {
			// "viewprofile" opens the scrapbook and closes this screen; "share" only does
			// something if a photo has been saved.
			if (message.equals("close")) {
				context.finish();
			}
            else if (message.equals("viewprofile")) {
				ScrapbookActivity.start(context);
				context.finish();
			}
			else if (message.equals("share")) {
				File lastSavedPhoto = AMScrapbook.currentScrapbook().lastSavedPhoto();
				if (lastSavedPhoto != null) {
					Intent newIntent = ShareUtil.intentSend(StopHeaderView.getPost(null, null, true, false).getPostText("TAKE_PHOTO"), Uri.fromFile(lastSavedPhoto));
					context.startActivity(newIntent);
				}
			}
            else if(message.equals("finalpage")){
                context.hideStopNavigator(false);
            }
            else if(message.equals("reload")){
                context.hideStopNavigator(true);
            }
		}

		@JavascriptInterface
		public String getLanguage() {
			return Datastore.get_language();
		}

		@JavascriptInterface
		public String getPlatform() {
			ObjectNode result = objectmapper.createObjectNode();
			try {
				result.put("platform", "android");
				result.put("type", Platform.isTabletDevice(context) ? "tablet" : "handset"); //Two possible values: `tablet` or `handset`
				return objectmapper.writeValueAsString(result);
			} catch (Exception e) {
                TristanLogger.error(e);
				return new JSONObject().toString();
			}
		}

		@JavascriptInterface
		public String getAccessibility() {
			ObjectNode result = objectmapper.createObjectNode();
			try {
				float size = context.getResources().getConfiguration().fontScale;
				boolean isScreenReaderActive = isScreenReaderActive();

				result.put("screen_reader", isScreenReaderActive);
				// Exact float comparison against the configured scales: a fontScale equal to
				// LARGE's scale gives "large", equal to MEDIUM's gives "medium", and any other
				// value, such as a custom scale, gives "small".
				result.put("text_size", size == AMConfig.FontSizes.LARGE.getScale() ? "large" : size == AMConfig.FontSizes.MEDIUM.getScale() ? "medium" : "small");
				return objectmapper.writeValueAsString(result);
			} catch (Exception e) {
                TristanLogger.error(e);
				return new JSONObject().toString();
			}
		}

		@JavascriptInterface
		public String getTour() {
			try {
				if (context.tour != null) {
					Tour.TourByLanguage byLanguage = context.tour.byLanguage();
					ObjectNode result = objectmapper.convertValue(byLanguage, ObjectNode.class);
					// Only the low 24 bits are kept, as six uppercase hex digits, e.g. 0xFF336699
					// becomes "336699".
					result.put("color", String.format("%06X", TourData.tourColorByTour(context.tour) & 0xFFFFFF));
					return objectmapper.writeValueAsString(result);
				}
			} catch (Exception e) {
                TristanLogger.error(e);
			}
			return new JSONObject().toString();
		}

		@JavascriptInterface
		public String getStop() {
			try {
				if (context.stop != null) {
					Stop.StopByLanguage byLanguage = context.stop.byLanguage();
					return objectmapper.writeValueAsString(byLanguage);
				}
			} catch (Exception e) {
                TristanLogger.error(e);
			}
			return new JSONObject().toString();
		}

		@JavascriptInterface
		public String getNetworkStatus() {
			// Three possible values: "wifi", "unknown" for any connection that is not Wi-Fi, and
			// "unreachable" with no connection.
			return WebConnectionManager.hasNetworkConnection() ? (WebConnectionManager.isWiFi() ? "wifi" : "unknown") : "unreachable";
		}

		@JavascriptInterface
		public String getAppInfo() {
			ObjectNode result = objectmapper.createObjectNode();

			try {
				AMAppInfo appInfo = AMAppInfo.get();
				if (appInfo != null) {
					// When app info exists, its language-specific fields become the base object
					// and the app name, icon and URL are added on top.
					AMAppInfo.AMAppInfoByLanguage byLanguage = Util.byLanguage(appInfo.i18n);
					result = objectmapper.convertValue(byLanguage, ObjectNode.class);
					result.put("application", appInfo.application);
					result.put("application_icon", appInfo.applicationIcon);
					result.put("application_url", appInfo.applicationURL);
				}

				// Kept if the package lookup fails; that failure is swallowed so the rest of the
				// info is still returned.
				String versionName = "1.0";
				try {
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					versionName = packageInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
				result.put("version", versionName);
				result.put("revision", AutourActivityBase.getConfig().getApplicationRevision());
				result.put("git_tag", AutourActivityBase.getConfig().getBuildTag());
				Pack activePack = Pack.activePack();
				// Written as changeID:name of the active pack, or an empty string when there is
				// none.
				result.put("snapshot", activePack != null ? String.format("%s:%s", activePack.getChangeID(), activePack.name) : "");
				result.put("version", AutourActivityBase.getConfig().getSiteIdentifier());

				return objectmapper.writeValueAsString(result);
			} catch (Exception e) {
                TristanLogger.error(e);
				return new JSONObject().toString();
			}
		}

		@JavascriptInterface
		public String getUserProfile() {
			ObjectNode result = objectmapper.createObjectNode();
			try {
				//TODO: Don't hardcode
				result.put("name", "Jane Sample");
				result.put("location", "Barcelona, Spain");
				return objectmapper.writeValueAsString(result);
			} catch (Exception e) {
                TristanLogger.error(e);
				return new JSONObject().toString();
			}
		}

		@JavascriptInterface
		public String getDeviceTags() {
			ObjectNode result = objectmapper.createObjectNode();
			try {
				// If there is no active device, the first field access throws and the catch
				// returns an empty JSON object.
				Device device = Datastore.get_active_device();
				result.put("rental", device.is_rental());
				result.put("links", device.enabled_links());
				result.put("sharing", device.enabled_sharing());
				result.put("zoom", device.enabled_zoom());
				// Ads count as enabled when there is no current application record.
				result.put("ads",Application.getCurrent() == null || Application.getCurrent().enableAds());
				result.put("dev_flag", device.get_dev_flag());
				result.put("gps_center_on", device.custom_gps_center());
				return objectmapper.writeValueAsString(result);
			} catch (Exception e) {
                TristanLogger.error(e);
				return new JSONObject().toString();
			}
		}

		private boolean isScreenReaderActive() {
			boolean isScreenReaderActive = false;

			AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			// Returns false at once when accessibility is off; below Ice Cream Sandwich the list
			// stays empty, so the result is also false there.
			if (accessibilityManager.isEnabled()) {
				List<AccessibilityServiceInfo> accessibilityServices = new ArrayList<>();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
				}

				for (AccessibilityServiceInfo accessibilityService : accessibilityServices) {
					String settingActivity = accessibilityService.getSettingsActivityName();
					// Only a spoken-feedback service whose settings activity matches the TalkBack
					// name counts; other screen readers leave the result false.
					if (TALKBACK_SETTING_ACTIVITY_NAME.equals(settingActivity)) {
						isScreenReaderActive = true;
					}
				}
			}

			return isScreenReaderActive;
		}
	}
}
