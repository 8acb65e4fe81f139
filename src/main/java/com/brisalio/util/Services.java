/*
 * Synchronous HTTP helpers. Each get, post, put or delete overload fills a format-string URL
 * template with URI-encoded arguments through getServiceURL. It optionally attaches a body (JSON,
 * form-encoded, or raw text with a content type) and hands everything to call. call opens an
 * HttpURLConnection, writes the body as UTF-8, reads the whole response body into a Response and
 * disconnects in its finally block. It blocks the calling thread, and an IOException is logged and
 * rethrown unchecked.
 */
package com.brisalio.util;

import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

@Deprecated
public abstract class Services {
    /**
     * CharsetEncoder and CharsetDecoder hold state and must not be shared between threads, so each
     * thread gets its own, reset at the start of every call.
     */
    private static final ThreadLocal<CharsetEncoder> CHARSET_ENCODER = new ThreadLocal<CharsetEncoder>() {
        @Override
        protected CharsetEncoder initialValue() {
            return Charsets.UTF_8.newEncoder();
        }
    };

    private static final ThreadLocal<CharsetDecoder> CHARSET_DECODER = new ThreadLocal<CharsetDecoder>() {
        @Override
        protected CharsetDecoder initialValue() {
            return Charsets.UTF_8.newDecoder();
        }
    };

    /**
     * Sends no body; args fill the placeholders of relativeURL.
     */
    public static Response get(String relativeURL, Object... args) {
        return call("GET", getServiceURL(relativeURL, args), null, null);
    }

    public static Response post(String relativeURL, Object... args) {
        return call("POST", getServiceURL(relativeURL, args), null, null);
    }

    public static Response put(String relativeURL, Object... args) {
        return call("PUT", getServiceURL(relativeURL, args), null, null);
    }

    public static Response delete(String relativeURL, Object... args) {
        return call("DELETE", getServiceURL(relativeURL, args), null, null);
    }

    public static Response get(JSONObject json, String relativeURL, Object... args) {
        return get("application/json", json.toString(), relativeURL, args);
    }

    public static Response post(JSONObject json, String relativeURL, Object... args) {
        return post("application/json", json.toString(), relativeURL, args);
    }

    /**
     * Builds a form body of key=value pairs joined by &, with both sides Uri.encode'd, in the
     * map's iteration order: {q=a b} becomes q=a%20b.
     */
    public static Response post(Map<String, Object> formValues, String relativeURL, Object... args) {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, Object> formValue : formValues.entrySet()) {
            if (encoded.length() > 0)
                encoded.append("&");

            encoded.append(Uri.encode(formValue.getKey()));
            encoded.append("=");
            encoded.append(Uri.encode(formValue.getValue().toString()));
        }

        return post("application/x-www-form-urlencoded", encoded.toString(), relativeURL, args);
    }

    public static Response put(JSONObject json, String relativeURL, Object... args) {
        return put("application/json", json.toString(), relativeURL, args);
    }

    public static Response delete(JSONObject json, String relativeURL, Object... args) {
        return delete("application/json", json.toString(), relativeURL, args);
    }

    public static Response get(String contentType, @Nullable String content, String relativeURL, Object... args) {
        return call("GET", getServiceURL(relativeURL, args), contentType, content);
    }

    public static Response post(String contentType, @Nullable String content, String relativeURL, Object... args) {
        return call("POST", getServiceURL(relativeURL, args), contentType, content);
    }

    public static Response put(String contentType, @Nullable String content, String relativeURL, Object... args) {
        return call("PUT", getServiceURL(relativeURL, args), contentType, content);
    }

    public static Response delete(String contentType, @Nullable String content, String relativeURL, Object... args) {
        return call("DELETE", getServiceURL(relativeURL, args), contentType, content);
    }

    /**
     * Every argument reaches the template as a string: null becomes empty, and others are
     * Uri.encode'd, so a slash in a value becomes %2F. Templates therefore use %s, as in users/%s
     * filled with a b giving users/a%20b. Lists.transform is lazy, and toArray applies it.
     */
    private static String getServiceURL(String relative, Object[] args) {
        List<Object> escapedArgs = Lists.transform(Arrays.asList(args), new Function<Object, Object>() {
            @Override
            @Nullable
            public String apply(@Nullable Object o) {
                if (o == null)
                    return "";

                return Uri.encode(o.toString());
            }
        });
        return StringUtils.strf(relative, escapedArgs.toArray());
    }

    public static Response call(String method, String url, @Nullable String contentType, @Nullable String content) {
        HttpURLConnection conn = null;
        try {
            CharsetEncoder encoder = CHARSET_ENCODER.get().reset();
            CharsetDecoder decoder = CHARSET_DECODER.get().reset();

            // openConnection does not connect yet, so every request setting below must come before
            // the first call that sends the request.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);

            conn.setRequestProperty("User-Agent", "Tristan Android");

            if (content != null) {
                // The body is encoded once up front so its exact byte length is known.
                // setFixedLengthStreamingMode needs that length before getOutputStream is called.
                ByteBuffer buf = encoder.encode(CharBuffer.wrap(content));
                int byteCount = buf.remaining();

                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(byteCount);
                conn.setRequestProperty("Charset", encoder.charset().name());
                if (contentType != null)
                    conn.setRequestProperty("Content-Type", contentType);

                WritableByteChannel bodyChannel = Channels.newChannel(conn.getOutputStream());
                bodyChannel.write(buf);
                // getResponseCode completes the request and waits for the server's answer, so this
                // log line follows the actual exchange.
                Debug.print("Called: " + method + " on " + url + " with " + byteCount + "b of " + contentType + " => " + conn.getResponseCode() + ": " + conn.getResponseMessage());
            } else {
                Debug.print("Called: " + method + " on " + url + " without content => " + conn.getResponseCode() + ": " + conn.getResponseMessage());
            }

            // The body is read completely with this thread's UTF-8 decoder before the finally
            // block disconnects, so Response holds its own string.
            return new Response(conn.getResponseCode(), conn.getResponseMessage(), CharStreams.toString(new InputStreamReader(conn.getInputStream(), decoder)));
        } catch (IOException e) {
            TristanLogger.error(e, "Called: " + method + " on " + url);
            // Throwables.propagate wraps the checked IOException in a RuntimeException, so callers
            // see an unchecked exception after it is logged.
            throw Throwables.propagate(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Result holder with the status code, status message and the response body as text.
     */
    public static class Response {
        private int code;
        private String message;
        private String body;

        public Response(int code, String message, @Nullable String body) {
            this.code = code;
            this.message = message;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getBody() {
            return body;
        }

        /**
         * Status ranges: 200 to 299 is success, 400 to 499 is a client error and 500 to 599 is a
         * server error. Other codes, such as 3xx, match none of these.
         */
        public boolean isSuccess() {
            return code >= 200 && code <= 299;
        }

        public boolean isClientError() {
            return code >= HttpURLConnection.HTTP_BAD_REQUEST && code <= 499;
        }

        public boolean isServerError() {
            return code >= 500 && code <= 599;
        }

        @Override
        public String toString() {
            return StringUtils.strf("{Response: %d, message='%s', body='%s'}", code, message, body);
        }
    }
}
