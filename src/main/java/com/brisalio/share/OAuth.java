/*
 * Runs a three-legged OAuth 1.0 client login and signs HTTP requests with HMAC-SHA1 Authorization
 * headers. login() builds a LoginStateMachine that posts a signed request-token request, parses
 * the form-encoded reply, opens a WebView on the authorize page, catches the callback load in
 * OAuthViewClient, posts a signed access-token request and finally reports to the LoginHandler.
 * The outer fields access_token, token_secret and login are shared between the state machine and
 * the public methods and are guarded by the OAuth instance's lock. All signing goes through
 * addOauthQueryParams and then the private signRequest, which builds the signature base string and
 * the header.
 */
package com.brisalio.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * OAuth 1.0 implementation for 3-legged login,
 * using HMAC-SHA1 request signing.
 * 
 * The access_token and token_secret are optionally stored
 * into a SharedPreferences store.  The store must be
 * provided at the time the object is constructed, and cannot
 * be replaced by a different store afterwards.
 * 
 * The user-authorization step is done through a WebView that
 * lives in the same application.  When the WebView starts loading
 * the URL given as oauth_callback, that load is intercepted and
 * the access_token and token_secret are requested.
 * 
 * The WebView is not reused.
 *
 */
public class OAuth {

	/**
	 * Besides identifying the client, consumer_key is part of both preference keys, so instances
	 * with different consumer keys keep separate stored tokens in the same store.
	 */
	private String consumer_key;
	private String consumer_secret;
	private String access_token;
	/**
	 * Holds the request-token secret while a login is between its two token requests, and the
	 * access-token secret once the login succeeds.
	 */
	private String token_secret;
	
	private boolean mustAcceptCookies;
	
	private static void log(String str) {
	}

	/**
	 * Construct an OAuth instance which optionally preservers
	 * the obtained access_token and token_secret over
	 * multiple invocations of an application.
	 * @param consumer_key consumer_key needed for OAuth transactions
	 * @param consumer_secret consumer_secret needed for OAuth transactions
	 * @param pref a possibly null SharedPreferences store in which the access_token and token_secret are saved
	 */
	public OAuth(String consumer_key, String consumer_secret, final SharedPreferences pref) {
		this.consumer_key = consumer_key;
		this.consumer_secret = consumer_secret;
		this.pref = pref;
		this.login = null;
		this.mustAcceptCookies = false;
		
		// load the access_token/token_secret from pref data if possible
		if (pref != null) {
			// Both values must have been stored for areLoginTokensAvailable() to report true; if
			// only one is found, the instance behaves as not logged in.
			access_token = pref.getString(keyAccessToken(), null);
			token_secret = pref.getString(keyTokenSecret(), null);
		} else {
			access_token = null;
			token_secret = null;
		}
	}
	
	/**
	 * The preference data key for the access_token pair
	 * @return the key to save the access_token under
	 */
	private String keyAccessToken() {
		// For example, a consumer_key of "abc" gives "access_token_abc".
		return "access_token_"+consumer_key;
	}

	/**
	 * The preference data key for the token_secret pair
	 * @return the key to save the token_secret under
	 */
	private String keyTokenSecret() {
		return "token_secret_"+consumer_key;
	}
	
	/**
	 * Set whether the login procedure must accept cookies.
	 * @param mustAcceptCookies whether cookies must be accepted for login
	 */
	public void setCookiePolicy(boolean mustAcceptCookies) {
		this.mustAcceptCookies = mustAcceptCookies;
	}
	
	/**
	 * An OAuth parameter response handler for HttpRequestTask
	 */
	public abstract class OAuthParamsResponseHandler implements HttpRequestTask.ResponseHandler<Map<String,String>> {
		@Override
		public Map<String,String> parseResponse(HttpUriRequest request,
				String response) throws Exception {
			// Parses a form-encoded reply. For example, "oauth_token=ab&oauth_token_secret=c%3Dd"
			// becomes {oauth_token=ab, oauth_token_secret=c=d}. A repeated key keeps its last
			// value.
			String[] parameters = response.split("&");
			HashMap<String,String> params = new HashMap<String, String>();
			for (String p:parameters) {
				// Only the first '=' splits key from value, so a decoded value may itself contain
				// '='. A piece with no '=' makes substring throw, and that exception leaves
				// parseResponse through its throws clause. An empty response splits into one empty
				// piece and takes the same path.
				int equal_sign = p.indexOf('=');
				String key = p.substring(0,equal_sign);
				String value = p.substring(equal_sign+1);
				params.put(URLDecoder.decode(key, "UTF-8"),
						   URLDecoder.decode(value,"UTF-8"));
			}
			return params;
		} 
	}
	
	/**
	 * The interface returned when manually canceling an OAuth login
	 */
	public interface LoginObject {
		public void cancel();
	}
	
	/**
	 * A handler interface to processing oauth request results.
	 *
	 */
	public interface LoginHandler {
		/** Give the context required for our login WebView */
		public Context getOAuthWebViewContext();
		/** Show OAuth login WebView; it becomes visible once its page has loaded */
		public void onOAuthShowWebView(OAuth oauth,WebView web_view);
		/** Hide OAuth login WebView */
		public void onOAuthRemoveWebView(OAuth oauth,WebView web_view);
		/** Access Token has been successfully obtained */
		public void onOAuthLoginSucceeded(OAuth oauth, Map<String,String> response);
		/** Failed to login; either user declined to login, or some other error */
		public void onOAuthLoginFailed(OAuth oauth,HttpResponse http_response, Map<String,String> response);
	}
	
	/**
	 * Login using 3-legged OAuth 1.0, using HMAC-SHA1 to sign the requests.
	 * A WebView is shown to the user so they can log in using the API.  We will know
	 * the user has completed logging in when the oauth_callback URLis intercepted.
	 * @param request_token_url URL at which the request token can be obtained
	 * @param user_authorize_url URL which users need to authorize app use by
	 * @param access_token_url URL at which the (permanent) access token can be obtained
	 * @param oauth_callback URL at which a hidden webview is needed to intercept for access token
	 * @param handler the LoginHandler that will receive success/failure/cancellation callbacks
	 * @return a object which can manually interrupt an active login process, or null if seconadry logins aren't allowed at the current time
	 */
	synchronized public LoginObject login(String request_token_url,
								  String user_authorize_url,
								  String access_token_url,
								  String oauth_callback,
								  OAuth.LoginHandler handler) {
		// A second login is refused while one is running or while tokens are already held, so the
		// caller has to call logout() before logging in again.
		if (login != null || areLoginTokensAvailable()) {
			return null;
		}
		login = new LoginStateMachine(request_token_url,
				user_authorize_url,
				access_token_url,
				oauth_callback,
				handler);
		// The machine is stored in login before start() runs, so a failure inside start() still
		// clears the field through onCompletion.
		login.start();
		return login;
	}
	
	/**
	 * Logout; remove current access token and any other information which
	 * is stored on a per login session.  Any instance will be back in the
	 * state after it was first constructed.
	 */
	synchronized public void logout() {
		// Cancelling runs signalFailure, whose onCompletion clears login and the tokens. The
		// explicit clearing below also covers the case where no login was running and the stored
		// preference entries must be removed.
		cancelLogin();
		access_token = token_secret = null;
		if (pref != null) {
			pref.edit()
				.remove(keyAccessToken())
				.remove(keyTokenSecret())
				.commit();
		}
	}
	
	/**
	 * Cancel the login in progress, if any.
	 * @return true if a login was in progress.
	 */
	synchronized public boolean cancelLogin() {
		if (login != null) {
			login.cancel();
			return true;
		}
		return false;
	}
	
	/** Check whether we have an access token, and so this OAuth instance
	 * can now be used for making signed requests.
	 * Note that \e this does not mean that the user can be considered logged
	 * in; they can just as well have logged out after the tokens were obtained. */
	synchronized public boolean areLoginTokensAvailable() {
		return access_token != null && token_secret != null;
	}
	
	/** Return a signed version of the given login request, signed with the
	 * consumer secret and, if one is present, the current token secret. */
	public HttpRequestBase signLoginRequest(HttpRequestBase request,Map<String,String> params) {
		// With no token secret the key is the consumer secret followed by a bare "&", which is
		// what the request-token step uses. During the access-token step token_secret holds the
		// request-token secret. The caller must put oauth_token into params itself.
		String signing_secret = consumer_secret + "&";
		if (token_secret != null) {
			signing_secret += this.token_secret;
		}
		signRequest(request,addOauthQueryParams(params),signing_secret);
		return request;
	}

	/** Return a signed version of the given request with respect to the
	 * current access token and 3-legged OAuth.  If the OAuth instance isn't
	 * logged in, request signing will fail, and all requests made using the signed
	 * request will respond by failing auth. */
	public HttpRequestBase signRequest(HttpRequestBase request,Map<String,String> params) {
		// The oauth_token is added to the copy made by addOauthQueryParams, so the caller's map is
		// never changed.
		params = addOauthQueryParams(params);
		params.put("oauth_token", this.access_token);
		String signing_secret = consumer_secret + "&" + token_secret;
		signRequest(request, params, signing_secret);
		return request;
	}
	
	/**
	 * Calculate the HMAC-SHA1 digest for a given string and a given key.
	 * @param str the string to hash
	 * @param key the key to use
	 * @return a byte array containing the requested digest
	 */
	public static byte[] hmac_sha1(String str,String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The key and the message are turned into bytes with the platform default charset. Any
			// failure in getting or initialising the Mac makes the method return null.
			SecretKeySpec sks = new SecretKeySpec(key.getBytes(),"HmacSHA1");
			mac.init(sks);
		    return mac.doFinal(str.getBytes());
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Calculate the integral number of seconds since 1970 Jan 1 UTC.
	 * @return the current number of seconds since Jan 1 1970 UTC
	 */
	public static long timestamp() {
		// Integer division truncates, so 1999 ms gives 1.
		return System.currentTimeMillis()/1000;
	}
	
	private static SecureRandom random; // used to generate nonce
	/**
	 * Generate a nonce which can safely be used in a signature for a new request.
	 * @return a string containing a random nonce for signing requests
	 */
	public static String genNonce() {
		if (random == null) {
			// need to create new one, first time
			random = new SecureRandom();
		}
		byte[] rand_data = new byte[42];
		random.nextBytes(rand_data);
		// base64 encoding instead of hex keeps the nonce dense;
		// 42 bytes encode to exactly 56 characters without padding
		return Base64.encodeToString(rand_data,Base64.NO_WRAP);
	}

	/**
	 * The login in progress, or null if there is none.
	 */
	private LoginStateMachine login;

	/**
	 * Normal order is START, WAITING_FOR_REQUEST_TOKEN, WAITING_FOR_USER_AUTH,
	 * WAITING_FOR_ACCESS_TOKEN, LOGGED_IN. Any earlier state can move to FAILED, and LOGGED_IN and
	 * FAILED are never left.
	 */
	private enum LoginState {
		START,
		WAITING_FOR_REQUEST_TOKEN,
		WAITING_FOR_USER_AUTH,
		WAITING_FOR_ACCESS_TOKEN,
		LOGGED_IN,
		FAILED,
	};

	/**
	 * Base implementation for the integrated login step-machine
	 */
	private class LoginStateMachine extends OAuthParamsResponseHandler implements LoginObject {
		public String request_token;
		public String urlRequestToken;
		public String urlUserAuth;
		public String urlAccessToken;
		public String urlRedirect;
		public LoginHandler handler;
		public LoginState state;
		public WebView web_view;
		/**
		 * Records the app-wide cookie acceptance from before the login so hideWebView can restore
		 * it.
		 */
		public boolean wereCookiesEnabled;
		public boolean webViewVisible;
		
		public LoginStateMachine(String urlRequestToken, String urlUserAuth,
				String urlAccessToken, String urlRedirect, LoginHandler handler) {
			this.urlRequestToken = urlRequestToken;
			this.urlUserAuth = urlUserAuth;
			this.urlAccessToken = urlAccessToken;
			this.urlRedirect = urlRedirect;
			this.request_token = null;
			this.handler = handler;
			this.state = LoginState.START;
			this.web_view = null;
		}
		
		synchronized public void cancel() {
			signalFailure();
		}
		
		synchronized public void start() {
			// can start from start state only
			switch (state) {
				case START: {
					HashMap<String,String> params = new HashMap<String,String>();
					params.put("oauth_callback", urlRedirect);
					HttpRequestBase request_token_req = signLoginRequest(new HttpPost(urlRequestToken),params);
					// The state is set before the request is handed off. Because start() holds
					// this object's lock, the synchronized completion callback cannot run until
					// the state is already WAITING_FOR_REQUEST_TOKEN.
					state = LoginState.WAITING_FOR_REQUEST_TOKEN;
					HttpRequestTask.makeRequest(request_token_req,this);
				} break;
			}
		}
		
		/**
		 * Processes a Request Token or Access Token HTTP request result.
		 */
		@Override
		synchronized public void onRequestComplete(HttpUriRequest request,
				HttpResponse response,Map<String,String> params) {
			// A non-success HTTP status or an unparsed (null) body fails the step no matter which
			// state the machine is in.
			boolean should_fail = !HttpRequestTask.isResponseSuccess(response) || params == null;
			log("handler called "+state+" "+request.getMethod()+" "+request.getURI());
			if (!should_fail) {
				// until otherwise stated, it failed
				should_fail = true;
				// States with no case below, such as FAILED after a cancel that raced a pending
				// request, leave should_fail true. signalFailure then does nothing because the
				// state is already FAILED.
				switch (state) {
					case WAITING_FOR_REQUEST_TOKEN: {
						if (!params.containsKey("oauth_token_secret") || !params.containsKey("oauth_token")) {
							should_fail = true;
							break;
						}
						// The request-token secret is kept in the outer token_secret so
						// signLoginRequest signs the later access-token request with it.
						token_secret = params.get("oauth_token_secret");
						request_token = params.get("oauth_token");
						web_view = new WebView(handler.getOAuthWebViewContext()); 
						wereCookiesEnabled = CookieManager.getInstance().acceptCookie();
						// Clears every cookie in the app's WebView cookie store and forces
						// acceptance on, so the authorize page starts without an earlier session.
						// hideWebView puts back only the acceptance flag, not the removed cookies.
						CookieManager.getInstance().removeAllCookie();
						CookieManager.getInstance().setAcceptCookie(true);
						web_view.setWebViewClient(new OAuthViewClient());
						web_view.getSettings().setJavaScriptEnabled(true);
						webViewVisible = false;
						// The authorize URL is built by appending "?oauth_token=" plus the encoded
						// request token, so urlUserAuth must not already carry a query string.
						web_view.loadUrl(urlUserAuth
								+"?oauth_token="+URLEncoder.encode(request_token));
						showWebView();
						// request complete, but wait for user input
						state = LoginState.WAITING_FOR_USER_AUTH;
						should_fail = false;
					} break;
					case WAITING_FOR_ACCESS_TOKEN: {
						if (!params.containsKey("oauth_token")
							|| !params.containsKey("oauth_token_secret")) {
							should_fail = true;
							break;
						}
						// The outer fields are overwritten with the permanent pair before they are
						// persisted and before the handler is told, so the handler can already
						// sign requests.
						token_secret = params.get("oauth_token_secret");
						access_token = params.get("oauth_token");
						// persist the stored tokens, if we have a preferences store
						if (pref != null) {
							pref.edit()
								.putString(keyAccessToken(), access_token)
								.putString(keyTokenSecret(), token_secret)
								.commit();
						}
						state = LoginState.LOGGED_IN;
						handler.onOAuthLoginSucceeded(OAuth.this, params);
						onCompletion(true);
						should_fail = false;
					} break;
				}
			}
			// One report per failure: signalFailure also hides the WebView, notifies the handler
			// and clears the tokens.
			if (should_fail) {
				log("failed handling "+state+" "+request.getMethod()+" "+request.getURI()+params);
				// any progressing state leads to failure
				signalFailure(response,params);
			} else {
				log("succeeded handling "+state+" "+request.getMethod()+" "+request.getURI());
			}
		}
		
		synchronized public void onWebViewLoginComplete(Uri uri) {
			// getting a callback without a proper request_token means
			// the user needs to completely restart the login step
			if (state != LoginState.WAITING_FOR_USER_AUTH) {
				// Any callback outside WAITING_FOR_USER_AUTH ends the login as failed. This
				// includes a repeat load of the callback while the access-token request is
				// pending.
				signalFailure();
				return; // not in the proper state to fulfill the request
			}
			String uri_request_token = uri.getQueryParameter("oauth_token");
			String oauth_verifier = uri.getQueryParameter("oauth_verifier");
			// The callback must echo the same request token that was issued and carry a verifier.
			if (uri_request_token == null
				|| !uri_request_token.equals(request_token)
				|| oauth_verifier == null) {
				log("got invalid result "+uri.getQuery());
				String problem = uri.getQueryParameter("oauth_problem");
				// An explicit oauth_problem wins. Otherwise a "denied" parameter is reported as
				// oauth_problem=permission_denied, and with neither present the handler gets null
				// params.
				if (problem == null && uri.getQueryParameter("denied") != null) {
					problem = "permission_denied";
				}
				Map<String,String> params = null;
				if (problem != null) {
					params = new HashMap<String,String>(1);
					params.put("oauth_problem", problem);
				}
				signalFailure(null,params);
				return;
			}
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("oauth_verifier", oauth_verifier);
			params.put("oauth_token",request_token);
			HttpRequestBase request = signLoginRequest(new HttpPost(urlAccessToken),params);
			// As in start(), the state changes before the request leaves, so the reply is handled
			// in the access-token branch.
			state = LoginState.WAITING_FOR_ACCESS_TOKEN;
			HttpRequestTask.makeRequest(request,this);
			// The WebView is dropped only after the access-token request is sent. This also
			// restores the saved cookie acceptance.
			hideWebView();
		}

		private class OAuthViewClient extends WebViewClient {
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// Every page start is checked against the redirect URL. Host is compared
				// case-insensitively and path exactly, while scheme, port and query are not
				// compared.
				Uri callback_uri = Uri.parse(url);
				Uri our_uri = Uri.parse(urlRedirect);
				// we can assume that the query parameters (except perhaps the oauth_*)
				// are fixed in the site's oauth flow.
				if (callback_uri.getHost() == null
					|| !callback_uri.getHost().equalsIgnoreCase(our_uri.getHost())
					|| !callback_uri.getPath().equals(our_uri.getPath())) {
					return;
				}
				onWebViewLoginComplete(callback_uri);
			}
	
			@Override
			public void onPageFinished(WebView view, String url) {
				// After hideWebView, web_view is null, so late callbacks from a discarded view are
				// ignored. The view was set INVISIBLE in showWebView and only appears once a page
				// has loaded.
				if (web_view == view) {
					view.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error on the current login view fails the whole login.
				if (web_view == view) {
					signalFailure();
				}
			} 
		}
		
		private void signalFailure() {
			signalFailure(null,null);
		}

		private void signalFailure(HttpResponse response,Map<String,String> params) {
			// Makes failure idempotent and leaves a finished login untouched, so cancel(), WebView
			// errors and late HTTP replies can all call this without double reports.
			if (state != LoginState.FAILED
				&& state != LoginState.LOGGED_IN) {
				state = LoginState.FAILED;
				hideWebView();
				handler.onOAuthLoginFailed(OAuth.this,response,params);
				onCompletion(false);
			}
		}

		private void onCompletion(boolean success) {
			// Takes the outer lock because login and the tokens are the state that login(),
			// logout() and areLoginTokensAvailable() read under that lock.
			synchronized (OAuth.this) {
				login = null;
				// if we failed to log in, make sure the tokens are erased
				if (!success) {
					// On failure this also discards the request-token secret left over from an
					// unfinished login.
					access_token = token_secret = null;
				}
			}
		}
		
		private void showWebView() {
			if (web_view != null && !webViewVisible) {
				// The view is handed to the handler hidden and is made visible in onPageFinished.
				// webViewVisible stops it from being added twice.
				web_view.setVisibility(View.INVISIBLE);
				handler.onOAuthShowWebView(OAuth.this,web_view);
				web_view.requestFocus(View.FOCUS_DOWN);
				webViewVisible = true;
			}
		}
		
		private void hideWebView() {
			if (web_view != null) {
				if (webViewVisible) {
					handler.onOAuthRemoveWebView(OAuth.this,web_view);
				}
				// Only the acceptance flag is restored. Nulling web_view means the view is never
				// reused and that later callbacks from it fail the identity checks.
				CookieManager.getInstance().setAcceptCookie(wereCookiesEnabled);
				web_view = null;
				webViewVisible = false;
			}
		}
	}

	private SharedPreferences pref; // may be null
	
	/**
	 * Generate the usual OAuth parameters, and add them to a copy of the argument parameters
	 * @param params parameters that should not be modified
	 * @return a new Map<String,String> instance with all oauth_* parameters and all provided parameters
	 */
	private Map<String, String> addOauthQueryParams(Map<String, String> params) {
		// Works on a copy, so the caller's map is untouched. A caller value for any of these
		// oauth_* names is overwritten.
		params = new HashMap<String, String>(params);
		params.put("oauth_consumer_key",consumer_key);
		// note specifying oauth_token is up to the caller of addOauthQueryParams
		params.put("oauth_nonce", genNonce());
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", timestamp()+"");
		params.put("oauth_version","1.0");
		return params;
	}

	/**
	 * Urlencode a string.  This is different from Java's URI encoding, in that
	 * tilde (~) is left unescaped, and plusses (+) are replaced by their
	 * percent encoding equivalent.
	 * @param str the string to percent-escape
	 * @return the escaped version of the string
	 */
	protected String urlencode(String str) {
		// Uri.encode leaves letters, digits and "_-!.~'()*" as they are, and the replacements then
		// percent-encode the last five of those. Only letters, digits and "-._~" stay literal,
		// with space as "%20", matching OAuth 1.0 percent-encoding.
		return Uri.encode(str).replace("!", "%21").replace("*", "%2A")
				.replace("'", "%27").replace("(", "%28").replace(")", "%29");
	}
	
	/**
	 * Sign a request using OAuth parameters.
	 * This includes adding an Authorization header field.
	 * @param request the request to add an Authorization header to
	 * @param params oauth_* parameters which will be used to sign the request with
	 * @param signing_secret secret key used to sign the request
	 */
	private void signRequest(HttpRequestBase request, Map<String,String> params, String signing_secret) {
		StringBuilder request_params_string = new StringBuilder();
		// The TreeSet sorts parameter names, giving a fixed order. For example, {b="x y", a="1"}
		// becomes "a=1&b=x%20y".
		for (String key : new TreeSet<String>(params.keySet())) {
			if (request_params_string.length() > 0) {
				request_params_string.append("&");
			}
			request_params_string.append(urlencode(key));
			request_params_string.append("=");
			request_params_string.append(urlencode(params.get(key)));
			log(key+" = " + params.get(key));
			if (!key.startsWith("oauth_")) {
				log(key+"="+urlencode(params.get(key)));
			}
		}
		log("signing secret: "+signing_secret);
		// The full URI string is used as is, and the joined parameters are encoded a second time.
		// The example above appears as "a%3D1%26b%3Dx%2520y" in the base string.
		String signature_base_string = request.getMethod()+"&"
				+ urlencode(request.getURI().toString())+"&"
				+ urlencode(request_params_string.toString());
		log("baseString:"+signature_base_string);
		String oauth_signature = Base64.encodeToString(hmac_sha1(signature_base_string,signing_secret), Base64.NO_WRAP);
		log("signature:"+oauth_signature);
		// The signature goes into the same copied map, so it is listed in the header with the
		// other oauth_* fields.
		params.put("oauth_signature", oauth_signature);
		
		StringBuilder authorization = new StringBuilder();
		// Only oauth_* entries go into the header, sorted, as in OAuth oauth_consumer_key="…",
		// oauth_nonce="…". Other parameters are signed but must be sent in the request by the
		// caller.
		for (String key : new TreeSet<String>(params.keySet())) {
			if (!key.startsWith("oauth_")) {
				continue;
			}
			if (authorization.length() > 0) {
				authorization.append(", ");
			} else {
				authorization.append("OAuth ");
			}
	        authorization.append(key);
	        authorization.append("=\"");
	        authorization.append(urlencode(params.get(key)));
	        authorization.append("\"");
		}
		request.addHeader("Authorization",authorization.toString());
	}

}
