/*
 * Adapts OAuth login callbacks to the share-operation protocol. startWithDelegate stores the
 * delegate before calling the subclass's startLogin, because every callback reports through it.
 * Web view show and hide requests go to the delegate. A failure's OAuth problem fields become a
 * message or a cancelled status.
 */
package com.brisalio.share;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * This share operation shows a webview and simply reports success
 * whenever the user has logged in.  The webview is immediately removed
 * once login is complete.
 *
 */
public abstract class OAuthLoginOperation implements IShareOperation, OAuth.LoginHandler {
	protected IShareOperation.Delegate delegate;
	protected OAuth oauth;
	protected Context context;
	protected String resultString;
	
	public OAuthLoginOperation(Context context, OAuth oauth) {
		this.context = context;
		this.oauth = oauth;
	}
	
	@Override
	public Context getOAuthWebViewContext() {
		return context;
	}

	@Override
	public void onOAuthShowWebView(OAuth oauth, WebView web_view) {
		delegate.showViewForShareOperation(this,web_view);
	}

	@Override
	public void onOAuthRemoveWebView(OAuth oauth, WebView web_view) {
		delegate.hideViewForShareOperation(this,web_view);
	}

	@Override
	public void onOAuthLoginSucceeded(OAuth oauth, Map<String, String> response) {
		delegate.onShareOperationComplete(this, Status.SUCCESS);
	}

	@Override
	public void onOAuthLoginFailed(OAuth oauth, HttpResponse http_response,
			Map<String, String> response) {
		// FAILURE is the default. Only "permission_denied" with no problem advice gives CANCELLED.
		// For example, {"oauth_problem":"timestamp_refused"} gives FAILURE with the clock message.
		Status status = Status.FAILURE;
		if (response != null) {
			resultString = response.get("oauth_problem_advice");
			if (resultString == null) {
				String problem = response.get("oauth_problem");
				if ("timestamp_refused".equals(problem)) {
					resultString = context.getResources().getString(R.string.SHARE_OAUTH_CLOCK);
				} else if ("consumer_key_refused".equals(problem)
						|| "user_refused".equals(problem)) {
					resultString = context.getResources().getString(R.string.SHARE_OAUTH_TOO_MANY_REQUESTS);
				} else if ("permission_denied".equals(problem)) {
					status = Status.CANCELLED;
				}
			}
		}
		delegate.onShareOperationComplete(this, status);
	}

	@Override
	public void startWithDelegate(Delegate delegate) {
		// Set before startLogin so that callbacks fired during login find a delegate instead of
		// null.
		this.delegate = delegate;
		startLogin();
	}

	@Override
	public Type getType() {
		return Type.LOGIN;
	}

	@Override
	public String getResultDescription() {
		// Null unless a failed login set a message.
		return resultString;
	}

	@Override
	public void requestCancel() {
		oauth.cancelLogin();
	}
	
	/**
	 * Must start login
	 */
	public abstract void startLogin();

}
