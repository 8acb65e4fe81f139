/*
 * Shows a web page inside the app, with back, forward and refresh buttons and a title bar that
 * follows the page being loaded. Callers open it through start, which passes the URL and an
 * optional tour and stop id as intent extras; onCreate reads them, sets up the WebView and loads
 * the URL. When the URL begins with the configured payment base, the screen switches to a purchase
 * mode: a fixed title, no subtitle, and a path of "/close" closes the screen. The single WebView
 * is shared by the page client and the button handlers, and terminateWebView detaches, destroys
 * and clears it on the way out.
 */
package com.brisalio.soltatix.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.views.LinearTourStopNavigatorView;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.util.Map;

public class InAppBrowser extends ActivityBase {
    public static final String EXTRA_LOADURL = "url";

    public static void start(Context context, String url) {
        start(context, url, null, null);
    }

    /**
     * The tour and stop extras are only added when non-null, so a missing id reaches the stop
     * navigator as the default 0 read in onCreate.
     */
    public static void start(Context context, String url, Long tourId, Long stopId) {
        Intent i = new Intent(context, InAppBrowser.class);
        i.putExtra(EXTRA_LOADURL, url);

        if (tourId != null) {
            i.putExtra("tourid", tourId);
        }
        if (stopId != null) {
            i.putExtra("StopId", stopId);
        }

        context.startActivity(i);
    }

    private WebView webView;
    String loadURL;

    /**
     * Set once in onCreate from the payment URL prefix; the page client reads it on every
     * navigation and page event.
     */
    public boolean isWebIAP = false;

    @Override
    @TargetApi(14)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_in_app_browser);

        final String initialURL = getIntent().getStringExtra(EXTRA_LOADURL);

        // Both history buttons start disabled; updateFooter enables them once the WebView reports
        // back or forward history.
        findViewById(R.id.previous_button).setEnabled(false);
        findViewById(R.id.next_button).setEnabled(false);

        LinearTourStopNavigatorView navigator = findViewById(R.id.stop_navigator);
        navigator.setTourAndStop(getIntent().getLongExtra("tourid", 0), getIntent().getLongExtra("StopId", 0));

        // Purchase mode keys only on a prefix match, so any URL under the payment base, whatever
        // its path or query, gets the purchase title and hidden subtitle.
        if (initialURL.startsWith(AutourActivityBase.getConfig().getPaymentURLBase())) {
            isWebIAP = true;

            TextView navBarTitle = findViewById(R.id.navbar_title);
            navBarTitle.setText(R.string.PURCHASE_TITLE);

            findViewById(R.id.navbar_subtitle).setVisibility(View.GONE);
        }

        webView = findViewById(R.id.web_content);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 14) {
            // Text zoom is a percentage that follows the system font scale, so a scale of 1.3
            // gives 130.
            webView.getSettings().setTextZoom((int)(100f * getResources().getConfiguration().fontScale));
        } else {
            // Without text zoom only two sizes are chosen: NORMAL at exactly scale 1.0, LARGER for
            // anything else, including scales below 1.
            webView.getSettings().setTextSize(getResources().getConfiguration().fontScale == 1.0f ? WebSettings.TextSize.NORMAL : WebSettings.TextSize.LARGER);
        }
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // DOM database storage lives in an app-private directory named "database".
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        final ImageView refreshButton = findViewById(R.id.refresh_button);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Mail and phone links go to another app through ACTION_VIEW, and only when there
                // is no active device or the active device allows links; otherwise the tap does
                // nothing.
                if (uri.getScheme().equals("mailto") || uri.getScheme().equals("tel")) {
                    Device currentDevice = Datastore.get_active_device();
                    if (currentDevice == null || currentDevice.enabled_links()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } else if (isWebIAP && uri.getPath().equals("/close")) {
                    onClose(null);
                } else {
                    view.loadUrl(url);
                }

                // Always returns true, so the WebView never handles a navigation itself; ordinary
                // links are loaded into the same view by the else branch above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (Build.VERSION.SDK_INT >= 11) {
                    refreshButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                // Spins the refresh icon around a fixed pivot of 31 by 24 dp converted to pixels,
                // once a second, linearly and without end, until onPageFinished clears it.
                RotateAnimation animation = new RotateAnimation(
                        0,
                        360,
                        Animation.ABSOLUTE, Platform.pxFromDp(31.f, InAppBrowser.this),
                        Animation.ABSOLUTE, Platform.pxFromDp(24.f, InAppBrowser.this));
                animation.setDuration(1000);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setInterpolator(new LinearInterpolator());
                refreshButton.startAnimation(animation);

                Uri uri = Uri.parse(url);

                // Outside purchase mode the subtitle shows the host followed by the path of the
                // page that is starting.
                if (!isWebIAP) {
                    ((TextView)findViewById(R.id.navbar_subtitle)).setText(uri.getHost() + uri.getPath());
                }

                updateFooter();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                updateFooter();
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                refreshButton.clearAnimation();

                // Outside purchase mode the title becomes the page title; in purchase mode it
                // keeps the purchase title set in onCreate.
                TextView navBarText = findViewById(R.id.navbar_title);
                if (!isWebIAP) {
                    navBarText.setText(view.getTitle());
                }

                String pageTitle;

                if (isWebIAP) {
                    pageTitle = navBarText.getText().toString();
                } else {
                    // A null page title is logged as an empty string.
                    pageTitle = view.getTitle() == null ? "" : view.getTitle();
                }

                ImmutableMap.Builder<String, String> params = new ImmutableMap.Builder<String, String>();
                params.put(Flurry.FLURRY_EVENT_EXTERNAL_PAGE_PARAM_TITLE, pageTitle);
                params.put(Flurry.FLURRY_EVENT_EXTERNAL_PAGE_PARAM_URL, url);

                final Map<String, String> paramMap = params.build();

                // Starts a timed event for this page view with its title and URL; onStop ends it.
                TristanLogger.logEvent(Flurry.FLURRY_EVENT_EXTERNAL_PAGE_VIEWED, paramMap, true);

                updateFooter();
            }

            private void updateFooter() {
                // The check is needed because terminateWebView may already have set webView to
                // null while page callbacks still arrive.
                if (webView != null) {
                    findViewById(R.id.previous_button).setEnabled(webView.canGoBack());
                    findViewById(R.id.next_button).setEnabled(webView.canGoForward());
                    findViewById(R.id.previous_button).setSelected(webView.canGoBack());
                    findViewById(R.id.next_button).setSelected(webView.canGoForward());
                }
            }
        });

        webView.loadUrl(initialURL);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the screen only when no earlier page is
        // left.
        if(webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            terminateWebView();
            super.onBackPressed();
        }
    }

    /**
     * Removes the WebView from its parent before destroying it, then clears the field so a later
     * call skips it; the back, close and destroy paths all run it, but only the first does the
     * teardown.
     */
    private void terminateWebView()
    {
        if (webView != null) {
            ViewGroup parentView = (ViewGroup) webView.getParent();
            parentView.removeView(webView);

            webView.destroy();
            webView = null;
        }

        // RESULT_OK is set on every call, including when the WebView was already torn down.
        setResult(Activity.RESULT_OK);
    }

    /**
     * Besides any view wiring, the page client calls this with a null sender when a purchase page
     * asks to close.
     */
    public void onClose(View sender) {
        terminateWebView();

        finish();
    }

    @Override
    protected void onDestroy() {
        terminateWebView();
        super.onDestroy();
    }

    public void onRefresh(View sender) {
        webView.reload();
    }

    public void onPrevious(View sender) {
        webView.goBack();
    }

    public void onNext(View sender) {
        webView.goForward();
    }

    @Override
    protected void onStop() {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_EXTERNAL_PAGE_VIEWED);
        super.onStop();
    }
}
