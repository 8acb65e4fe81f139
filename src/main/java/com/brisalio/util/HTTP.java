/*
 * Builds and runs one HTTP request through HttpURLConnection with a fluent builder, and wraps the
 * result in a Response. The static factory formats the URL with encoded arguments, and the chained
 * setters fill fields that call reads when a verb method runs. call opens the connection, applies
 * the settings, headers, TLS socket factory and Configure callbacks in that order, then writes any
 * body. It follows 301/302 redirects by replacing url and calling itself again. Response reads the
 * status code and message lazily, caches them, and logs each exchange when it is built; I/O
 * failures are returned as a Response whose message is the exception text.
 */
package com.brisalio.util;

import android.annotation.TargetApi;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;
import com.brisalio.network.TLSSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

public class HTTP {
	/**
	 * Every new builder starts with this as sendCharset and, through DEFAULT_CHARSET_DECODER, as
	 * receiveCharset, until encode, decode or charset replaces them.
	 */
	private static final Charset DEFAULT_CHARSET_ENCODER = Charsets.UTF_8;
	private static final Charset DEFAULT_CHARSET_DECODER = DEFAULT_CHARSET_ENCODER;
	
	/**
	 * call runs these callbacks on the opened connection after its own settings and headers and
	 * before any body is written, so they can override either; they run in the order config added
	 * them.
	 */
	public interface Configure<C> {
		void configure(C c);
	}
	
	public static class Response {
		
		/**
		 * A status-code predicate: codeRanges is a flat array of inclusive pairs (low, high),
		 * checked two entries at a time, and orFilters are tried after it. For
		 * SUCCESS_OR_NOT_FOUND, 404 matches the pair 404..404, while 204 misses that pair and
		 * matches through the SUCCESS filter.
		 */
		public enum CodeFilter implements Predicate<Integer> {
			SUCCESS(new int[] { 200, 299 }), // 2xx
			CLIENT_ERROR(new int[] { 400, 499 }), // 4xx
			SERVER_ERROR(new int[] { 500, 599 }), // 5xx
			SUCCESS_OR_NOT_FOUND(new int[] { 404, 404 }, SUCCESS); // 2xx, 404
			
			private final int[] codeRanges;
			private final CodeFilter[] orFilters;
			
			CodeFilter(int[] codeRealRanges, CodeFilter ... orFilters) {
				this.codeRanges = codeRealRanges;
				this.orFilters = orFilters;
			}
			
			@Override
			public boolean apply(@Nullable Integer input) {
				// A null code never matches any filter.
				if (input == null) {
					return false;
				}
				for (int i = 0; i < codeRanges.length; i+=2) {
					if (input >= codeRanges[i] && input <= codeRanges[i+1]) {
						return true;
					}
				}
				for (CodeFilter filter : orFilters) {
					if (filter.apply(input)) {
						return true;
					}
				}
				return false;
			}
			
		}
		
		/**
		 * Captures the charset token of a Content-Type header, so "text/html; charset=ISO-8859-1"
		 * yields "ISO-8859-1".
		 */
		private static final Pattern CHARSET_FROM_CONTENT_TYPE = Pattern.compile("charset=([a-zA-Z0-9-]+)");
		
		private final HTTP request;
		private final HttpURLConnection connection;
		private final long bytesSent;
		/**
		 * Both values are cached after the first successful read; after a failure they stay null,
		 * so the next getter call asks the connection again.
		 */
		private @Nullable Integer code;
		private @Nullable String message;
		
		public Response(HTTP request, HttpURLConnection connection, long bytesSent) {
			this.request = request;
			this.connection = connection;
			this.bytesSent = bytesSent;
			
			// isSuccess calls getCode, which makes the connection carry out the exchange if it
			// hasn't yet, so every Response is logged as soon as it is built. Failures log at
			// warning level, and their response headers are dumped only when verbose logging is
			// enabled for the tag.
			if (isSuccess()) {
				Log.i("HTTP", StringUtils.strf("[%s %d]: %s (%s)",
						connection.getRequestMethod() + (bytesSent >= 0 ? " (" + bytesSent + "b)" : ""),
						getCode(), request.url, getMessage()));
				
			} else {
				Log.w("HTTP", StringUtils.strf("[%s %d]: %s (%s)",
						connection.getRequestMethod() + (bytesSent >= 0 ? " (" + bytesSent + "b)" : ""), 
						getCode(), request.url, getMessage()));
				
				if (Log.isLoggable("HTTP", Log.VERBOSE)) {
					for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
						for (String value : entry.getValue()) {
							Log.v("HTTP", StringUtils.strf("%s: %s", entry.getKey(), value));
						}
					}
				}
			}
		}
		
		public int getCode() {
			try {
				// An IOException returns -1, which matches none of the CodeFilter ranges.
				return code != null ? code : (code = connection.getResponseCode()); 
			} catch (IOException e) {
				TristanLogger.error(e);
				return -1;
			}
		}
		
		public @Nullable String getMessage() {
			try {
				return message != null ? message : (message = connection.getResponseMessage());
			} catch (IOException e) {
				TristanLogger.error(e);
				return null;
			}
		}
		
		public long getBytesSent() {
			return bytesSent;
		}
		
		public ByteSource getContent() {
			return new ByteSource() {
				@Override
				public InputStream openStream() throws IOException {
					// Each openStream asks the connection for its body stream again.
					// HttpURLConnection throws IOException here for error statuses, and
					// getContentAsString turns that into null.
					return connection.getInputStream();
				}
			};
		}
		
		public Charset getCharset() {
			String contentType = connection.getContentType();
			if (contentType != null) {
				Matcher m = CHARSET_FROM_CONTENT_TYPE.matcher(contentType);
				// Unsupported or malformed charset names throw IllegalArgumentException
				// subclasses, so the request's receiveCharset is used as the fallback.
				if (m.find()) {
					try {
						return Charset.forName(m.group(1));
					} catch (IllegalArgumentException e) {
						TristanLogger.error(e);
					}
				}
			}
			return request.receiveCharset;
			
		}
		
		public CharSource getContentAsChars() {
			return getContent().asCharSource(getCharset());
		}
		
		public @Nullable String getContentAsString() {
			try {
				return getContentAsChars().read();
			} catch (IOException e) {
				TristanLogger.error(e);
				return null;
			}
		}
		
		public boolean is(CodeFilter ... filters) {
			// Arrays are covariant, so a CodeFilter[] can be passed where a Predicate<Integer>[]
			// is expected.
			return is((Predicate<Integer>[]) filters);
		}
		
		@SafeVarargs
		public final boolean is(Predicate<Integer> ... filters) {
			// Returns true on the first matching filter, and false for an empty argument list;
			// repeated getCode calls reuse the cached code.
			for (Predicate<Integer> filter : filters) {
				if (filter.apply(getCode())) {
					return true;
				}
			}
			return false;
		}
		
		public boolean isSuccess() {
			return is(CodeFilter.SUCCESS);
		}
		
		@Override
		public String toString() {
			// Reads the whole body stream, so calling this consumes the content.
			return StringUtils.strf("{Response: %d, message=%s, body=%s}", getCode(), getMessage(), getContentAsString());
		}
		
	}
	
	/**
	 * Not final because call overwrites it with a redirect target, so later calls on the same
	 * builder go to the redirected address.
	 */
	private URL url;
	private final List<Configure<HttpURLConnection>> configs = Lists.newLinkedList();
	private final Map<String, String> headers = Maps.newHashMap();
	private Charset sendCharset = DEFAULT_CHARSET_ENCODER;
	private Charset receiveCharset = DEFAULT_CHARSET_DECODER;
	private boolean doInput = true;
	private boolean useCaches = true;
	private boolean followRedirects = true;
	/**
	 * Only controls the manual 301/302 handling in call; followRedirects also disables that
	 * handling and turns off the connection's own redirect following.
	 */
	private boolean followUnsafeRedirects = true;
	private @Nullable String contentType;
	private @Nullable ByteSource contentSource;
	private String userAgent = "Tristan Android";
	
	private HTTP(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			TristanLogger.error(e);
			// propagate always throws, wrapping the checked exception in a RuntimeException, so a
			// malformed URL aborts construction.
			Throwables.propagate(e);
		}
	}
	
	public static HTTP to(String format, Object ... args) {
		// Encode so that the arguments don't contain invalid characters (like &)
		return new HTTP(StringUtils.strf(format, FluentIterable.from(Arrays.asList(args)).transform(new Function<Object,Object>() {
			@Override
			public @Nullable String apply(@Nullable Object input) {
				return input == null ? "" : Uri.encode(input.toString());
			}
		}).toArray(Object.class)));
	}
	
	public HTTP sendForm(Map<String, Object> fields) {
		StringBuilder formData = new StringBuilder();
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			if (formData.length() > 0) {
				formData.append("&");
			}
			formData.append(Uri.encode(field.getKey()));
			formData.append('=');
			// Pairs are joined in map iteration order, with key and value encoded: {q: "a b"}
			// gives "q=a%20b". A null value throws NullPointerException.
			formData.append(Uri.encode(field.getValue().toString()));
		}
		return sendAs("application/x-www-form-urlencoded", formData.toString());
	}
	
	@TargetApi(9)
	public HTTP sendAs(String contentType, final String contentString) {
		if (Log.isLoggable("HTTP", Log.VERBOSE)) {
			Log.v("HTTP", StringUtils.strf("Sending %d characters as %s:\n%s", contentString.length(), sendCharset.name(), contentString));
		}
		return sendAs(contentType, new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				// The bytes are produced each time the stream opens, using the sendCharset current
				// at that moment. A later encode call still applies, and a redirect can re-send
				// the body.
				return new ByteArrayInputStream(contentString.getBytes(sendCharset));
			}
		});
	}
	
	public HTTP sendAs(String contentType, ByteSource source) {
		// A later send call replaces the earlier body and type; only one body is kept.
		this.contentType = contentType;
		this.contentSource = source;
		return this;
	}
	
	public HTTP noInput() {
		this.doInput = false;
		return this;
	}
	
	public HTTP noCache() {
		this.useCaches = false;
		return this;
	}
	
	public HTTP noRedirects() {
		this.followRedirects = false;
		return this;
	}
	
	public HTTP noUnsafeRedirects() {
		this.followUnsafeRedirects = false;
		return this;
	}
	
	public HTTP userAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}
	
	public HTTP encode(Charset charset) {
		sendCharset = charset;
		return this;
	}
	
	public HTTP decode(Charset charset) {
		receiveCharset = charset;
		return this;
	}
	
	public HTTP charset(Charset charset) {
		return encode(charset).decode(charset);
	}
	
	public HTTP header(String header, String value) {
		// Setting the same header again replaces it. These headers are applied after User-Agent,
		// so a "User-Agent" entry here overrides userAgent.
		headers.put(header, value);
		return this;
	}
	
	public HTTP config(Configure<HttpURLConnection> configure) {
		configs.add(configure);
		return this;
	}
	
	public Response options() {
		return call("OPTIONS");
	}
	
	public Response get() {
		return call("GET");
	}
	
	public Response head() {
		return call("HEAD");
	}
	
	public Response post() {
		return call("POST");
	}
	
	public Response put() {
		return call("PUT");
	}
	
	public Response delete() {
		return call("DELETE");
	}
	
	public Response trace() {
		return call("TRACE");
	}
	
	private Response call(String method) {
		try {
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setDoInput(doInput);
				connection.setUseCaches(useCaches);
				// Built-in settings come before the headers and the Configure callbacks, so each
				// later step can override an earlier one.
				connection.setRequestMethod(method);
				connection.setInstanceFollowRedirects(followRedirects);
				connection.setRequestProperty("User-Agent", userAgent);
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
				
				if (connection instanceof HttpsURLConnection) {
					// If the custom factory can't be created, the warning is logged and the
					// connection keeps its default factory.
					try {
						((HttpsURLConnection) connection).setSSLSocketFactory(TLSSocketFactory.getInstance());
					} catch (Exception e) {
						Log.w(getClass().getSimpleName(), "TLS unsupported", e);
					}
				}
				
				for (Configure<HttpURLConnection> config : configs) {
					config.configure(connection);
				}
				
				// -1 means no body was sent; Response prints the byte count only when it is 0 or
				// more.
				long sentBytes = -1;
				if (contentSource != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Charset", sendCharset.name());
					if (contentType != null) {
						connection.setRequestProperty("Content-Type", contentType);
					}
					// copyTo returns the number of bytes written, which is reported through
					// getBytesSent.
					sentBytes = contentSource.copyTo(connection.getOutputStream());
				} else {
					connection.setDoOutput(false);
				}
				
				// Redirects across protocols are not followed by HttpURLConnection, so they are followed here
				if (!followRedirects || !followUnsafeRedirects || Strings.isNullOrEmpty(connection.getHeaderField("Location"))
						|| connection.getResponseCode() != 301 && connection.getResponseCode() != 302) {
					return new Response(this, connection, sentBytes);
				} else {
					// The builder itself is changed, and the recursive call repeats the same
					// method with the same headers, configs and body.
					url = new URL(connection.getHeaderField("Location"));
					connection.disconnect();
					return call(method);
				}
			} catch (final IOException e) {
				// An I/O failure after opening still returns the real connection, but getMessage
				// reports the exception text.
				return new Response(this, connection, -1) {
					@Override
					public @Nullable String getMessage() {
						return e.toString();
					}
				};
			}
		} catch (final IOException e) {
			// When openConnection itself fails there is no connection, so a do-nothing
			// HttpURLConnection for the same URL gives Response an object to query.
			return new Response(this, new HttpURLConnection(url) {
				@Override public void connect() throws IOException {}
				@Override public void disconnect() {}
				@Override public boolean usingProxy() { return false; }
			}, -1) {
				@Override
				public @Nullable String getMessage() {
					return e.toString();
				}
			};
		}
	}
	
}
