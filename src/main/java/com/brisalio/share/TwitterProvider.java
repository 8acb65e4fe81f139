package com.brisalio.share;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.brisalio.autour.Project;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares on Twitter: logs in with 3-legged OAuth 1.0 (the user authorizes the app in a web view)
 * and posts a status, with the image as a multipart upload. The access token is kept in the
 * app's preferences until logout. The service lies under the sign-in setting
 * (Project.SIGNIN_URL_BASE) at "/twitter".
 */
public class TwitterProvider implements IShareProvider {
    public static final String NAME = "Twitter";

    // The service's error codes for a post that is too long, and for one posted before.
    private static final int ERROR_TOO_LONG = 186;
    private static final int ERROR_DUPLICATE = 187;

    private final Activity activity;
    private final OAuth oauth;

    public TwitterProvider(Activity activity, String consumerKey, String consumerSecret) {
        this.activity = activity;
        // The tokens live in the private "share_twitter" preferences, so a new provider finds
        // them.
        this.oauth = new OAuth(consumerKey, consumerSecret, activity.getSharedPreferences("share_twitter", Context.MODE_PRIVATE));
    }

    private static String url(String path) {
        // For example url("/oauth/authorize") is Project.SIGNIN_URL_BASE +
        // "/twitter/oauth/authorize".
        return Project.SIGNIN_URL_BASE + "/twitter" + path;
    }

    @Override
    public void logout() {
        oauth.logout();
    }

    @Override
    public IShareOperation operationLogin() {
        return new OAuthLoginOperation(activity, oauth) {
            @Override
            public void startLogin() {
                if (oauth.login(url("/oauth/request_token"), url("/oauth/authorize"), url("/oauth/access_token"),
                        url("/oauth/callback"), this) == null) {
                    // Logged in already, or another login is running.
                    delegate.onShareOperationComplete(this, oauth.areLoginTokensAvailable() ? Status.SUCCESS : Status.FAILURE);
                }
            }
        };
    }

    /**
     * Posts the link text (which holds the link) as the status, or the extra text when there is
     * none.
     */
    @Override
    public IShareOperation operationPost(String extraText, String linkText, Uri link, final Uri media) {
        // The link itself is never sent, so the link text should hold it. From the share screen
        // this is the post text, with the title as the fallback.
        final String status = linkText != null ? linkText : extraText;
        return new ServicePostOperation(activity) {
            @Override
            protected HttpUriRequest buildRequest() throws IOException {
                // Holds the fields entered in the OAuth signature. Only form-encoded fields are
                // signed, so the multipart post leaves it empty.
                Map<String, String> params = new HashMap<String, String>();
                HttpPost post;
                if (media == null) {
                    post = new HttpPost(url("/1.1/statuses/update.json"));
                    // The form's fields are signed with the request.
                    params.put("status", status);
                    // The body must carry the same status that was signed.
                    post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("status", status)), "UTF-8"));
                } else {
                    post = new HttpPost(url("/1.1/statuses/update_with_media.json"));
                    MultipartEntity parts = new MultipartEntity();
                    parts.putEntity("status", new StringEntity(status, "UTF-8"));
                    // The file name is fixed; the type comes from imageEntity.
                    parts.putEntity("media[]", imageEntity(media), "photo.jpg");
                    post.setEntity(parts);
                }
                return oauth.signRequest(post, params);
            }

            @Override
            protected void onFailure(HttpResponse response, JSONObject result) {
                JSONArray errors = result == null ? null : result.optJSONArray("errors");
                JSONObject error = errors == null ? null : errors.optJSONObject(0);
                // Code 0 when the body has no errors array.
                int code = error == null ? 0 : error.optInt("code");
                if (code == ERROR_TOO_LONG) {
                    resultDescription = context.getResources().getString(R.string.SHARE_ERROR_TWITTER_TOO_LONG);
                } else if (code == ERROR_DUPLICATE) {
                    resultDescription = context.getResources().getString(R.string.SHARE_ERROR_TWITTER_DUPLICATE_POST);
                } else if (error != null) {
                    // Other errors show the service's message; without one the description stays
                    // null and the screen uses its default text.
                    resultDescription = error.optString("message", null);
                }
                if (response.getStatusLine().getStatusCode() == 401) {
                    // The tokens are refused: the next post logs in again.
                    oauth.logout();
                }
            }
        };
    }

    @Override
    public IShareOperation operationPostWithEditor(String extraText, String linkText, Uri link, Uri media) {
        // Twitter has no editor here
        return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
    }

    @Override
    public boolean isPostingSupported(boolean withEditor) {
        // Only direct posting, never with the editor.
        return !withEditor;
    }

    @Override
    public boolean isLoginRequired(boolean direct) {
        // Ignores the flag: required whenever there are no tokens.
        return !oauth.areLoginTokensAvailable();
    }
}
