package com.brisalio.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisalio.autour.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Shares on Facebook: logs in through the service's OAuth 2.0 dialog in a web view (the access
 * token comes back in the redirect's fragment) and posts to the user's feed, or the image to
 * their photos. The token is kept in the app's preferences until logout or until the service
 * refuses it. The service lies under the sign-in setting (Project.SIGNIN_URL_BASE) at
 * "/facebook".
 */
public class FacebookProvider implements IShareProvider {
    public static final String NAME = "Facebook";

    /**
     * Kept in a preferences file per app id, so the tokens of different app ids never mix.
     */
    private static final String KEY_TOKEN = "access_token";
    // The service's error code for a token it no longer takes.
    private static final int ERROR_TOKEN = 190;

    private final Activity activity;
    private final String appId;
    private final SharedPreferences pref;

    public FacebookProvider(Activity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
        this.pref = activity.getSharedPreferences("share_facebook_" + appId, Context.MODE_PRIVATE);
    }

    private static String url(String path) {
        return Project.SIGNIN_URL_BASE + "/facebook" + path;
    }

    @Override
    public void logout() {
        pref.edit().remove(KEY_TOKEN).apply();
    }

    @Override
    public IShareOperation operationLogin() {
        return new LoginOperation();
    }

    /**
     * Posts the link text (which holds the link) as the message, with the link and the extra
     * text as its title; or the image with the link text as its caption.
     */
    @Override
    public IShareOperation operationPost(final String extraText, final String linkText, final Uri link, final Uri media) {
        // Read when the operation is made, not when it runs; a login done after this point does
        // not reach this post.
        final String token = pref.getString(KEY_TOKEN, null);
        return new ServicePostOperation(activity) {
            @Override
            protected HttpUriRequest buildRequest() throws IOException {
                HttpPost post;
                if (media == null) {
                    post = new HttpPost(url("/me/feed"));
                    List<NameValuePair> form = new ArrayList<NameValuePair>();
                    form.add(new BasicNameValuePair("message", linkText));
                    if (link != null) form.add(new BasicNameValuePair("link", link.toString()));
                    if (extraText != null) form.add(new BasicNameValuePair("name", extraText));
                    form.add(new BasicNameValuePair("access_token", token));
                    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                } else {
                    post = new HttpPost(url("/me/photos"));
                    MultipartEntity parts = new MultipartEntity();
                    if (linkText != null) parts.putEntity("caption", new StringEntity(linkText, "UTF-8"));
                    parts.putEntity("access_token", new StringEntity(String.valueOf(token), "UTF-8"));
                    // The image is sent as the "source" part under the file name photo.jpg.
                    parts.putEntity("source", imageEntity(media), "photo.jpg");
                    post.setEntity(parts);
                }
                return post;
            }

            @Override
            protected void onFailure(HttpResponse response, JSONObject result) {
                // result may be null; the service's error message becomes the result description.
                JSONObject error = result == null ? null : result.optJSONObject("error");
                if (error != null) {
                    resultDescription = error.optString("message", null);
                    if (error.optInt("code") == ERROR_TOKEN) {
                        // The next post logs in again.
                        logout();
                    }
                }
            }
        };
    }

    @Override
    public IShareOperation operationPostWithEditor(String extraText, String linkText, Uri link, Uri media) {
        // Facebook has no editor here
        return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
    }

    @Override
    public boolean isPostingSupported(boolean withEditor) {
        // Only direct posts are supported.
        return !withEditor;
    }

    @Override
    public boolean isLoginRequired(boolean direct) {
        // direct is ignored. A stored token counts as logged in until logout or until the service
        // refuses it.
        return pref.getString(KEY_TOKEN, null) == null;
    }

    /**
     * Shows the login dialog in a web view and ends when the dialog redirects: with the token,
     * with the user's refusal (cancelled) or with an error.
     */
    private class LoginOperation extends WebViewClient implements IShareOperation {
        /**
         * Any page under this address ends the login.
         */
        private final String redirect = url("/login_success.html");
        private Delegate delegate;
        private WebView webView;
        private String resultDescription;

        @Override
        public void startWithDelegate(Delegate delegate) {
            this.delegate = delegate;
            webView = new WebView(activity);
            webView.setWebViewClient(this);
            webView.getSettings().setJavaScriptEnabled(true);
            // Shown once its page has loaded.
            webView.setVisibility(View.INVISIBLE);
            // response_type=token makes the token come back directly in the redirect. appId and
            // the redirect are encoded as query values.
            webView.loadUrl(url("/dialog/oauth") + "?client_id=" + Uri.encode(appId) + "&redirect_uri=" + Uri.encode(redirect)
                    + "&response_type=token&scope=publish_actions");
            delegate.showViewForShareOperation(this, webView);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs as the redirect starts loading, so the login ends before that page is shown;
            // other pages load normally.
            if (!url.startsWith(redirect)) {
                return;
            }
            Uri uri = Uri.parse(url);
            // The token comes in the fragment, an error in the query.
            String answer = uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery();
            // Parses the fragment as a query so its fields can be read. Example:
            // "access_token=abc&expires_in=3600" gives "abc".
            Uri fields = new Uri.Builder().encodedQuery(answer).build();
            String token = fields.getQueryParameter("access_token");
            if (token != null) {
                pref.edit().putString(KEY_TOKEN, token).apply();
                complete(Status.SUCCESS);
            } else {
                resultDescription = fields.getQueryParameter("error_description");
                // "access_denied" means the user refused, which ends as CANCELLED; any other error
                // ends as FAILURE.
                complete("access_denied".equals(fields.getQueryParameter("error")) ? Status.CANCELLED : Status.FAILURE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The view is shown as soon as any page has finished, including the first dialog page.
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            resultDescription = description;
            complete(Status.FAILURE);
        }

        private void complete(Status status) {
            // A null webView marks a login that has ended. The redirect, an error and a cancel can
            // each arrive, but only the first one tells the delegate.
            if (webView == null) {
                return; // ended already
            }
            WebView view = webView;
            webView = null;
            // Stops loading so that the redirect page is not loaded.
            view.stopLoading();
            delegate.hideViewForShareOperation(this, view);
            delegate.onShareOperationComplete(this, status);
        }

        @Override
        public Type getType() {
            return Type.LOGIN;
        }

        @Override
        public String getResultDescription() {
            return resultDescription;
        }

        @Override
        public void requestCancel() {
            // Before start, or after the login has ended, this does nothing.
            complete(Status.CANCELLED);
        }
    }
}
