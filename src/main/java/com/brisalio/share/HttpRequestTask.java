package com.brisalio.share;

import android.os.AsyncTask;

import com.brisalio.util.TristanLogger;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHttpResponse;

/**
 * Runs one HTTP request off the UI thread, has the handler parse the response body there, and
 * hands the result to the handler on the UI thread. The request is sent through HttpURLConnection:
 * HttpClient's own client cannot start where the platform's older org.apache.http.conn.ssl
 * classes come first (a device's boot class path, Robolectric's android-all).
 *
 * @param <T> what the handler parses the body into
 */
public class HttpRequestTask<T> extends AsyncTask<Void, Void, T> {

    public interface ResponseHandler<T> {
        /**
         * Called off the UI thread with the body of the response.
         */
        T parseResponse(HttpUriRequest request, String response) throws Exception;

        /**
         * Called on the UI thread. The response is null when the request failed, the result null
         * when there was no body or it could not be parsed.
         */
        void onRequestComplete(HttpUriRequest request, HttpResponse response, T result);
    }

    private final HttpUriRequest request;
    private final ResponseHandler<T> handler;
    /**
     * Set in doInBackground and read in onPostExecute; it stays null when the request fails before
     * a status arrives.
     */
    private HttpResponse response;

    private HttpRequestTask(HttpUriRequest request, ResponseHandler<T> handler) {
        this.request = request;
        this.handler = handler;
    }

    /**
     * Takes a handler of any result type; start names that type so the task can be built for it.
     */
    public static void makeRequest(HttpUriRequest request, ResponseHandler<?> handler) {
        start(request, handler);
    }

    /**
     * The thread pool lets several requests run at once rather than one after another.
     */
    private static <T> void start(HttpUriRequest request, ResponseHandler<T> handler) {
        new HttpRequestTask<T>(request, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True for a 2xx status.
     */
    public static boolean isResponseSuccess(HttpResponse response) {
        // A failed request, with no response, counts as no success.
        if (response == null) {
            return false;
        }
        int code = response.getStatusLine().getStatusCode();
        return code >= 200 && code < 300;
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            // Only the URI, method, headers and entity are carried over from the request.
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getURI().toString()).openConnection();
            connection.setRequestMethod(request.getMethod());
            for (Header header : request.getAllHeaders()) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (entity != null) {
                connection.setDoOutput(true);
                if (entity.getContentType() != null) {
                    // Set after the headers are copied, so the entity's type replaces any
                    // Content-Type header added above.
                    connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                if (entity.getContentLength() >= 0) {
                    // A known length streams exactly that many bytes; -1, unknown, is sent
                    // chunked, and 0 asks for the default chunk size.
                    connection.setFixedLengthStreamingMode((int) entity.getContentLength());
                } else {
                    connection.setChunkedStreamingMode(0);
                }
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            // This sends the request. From 400 up the body is only on the error stream, which is
            // null when there is none.
            int status = connection.getResponseCode();
            response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Decoded as UTF-8 whatever charset the response names.
            String body = in == null ? null : new String(ByteStreams.toByteArray(in), "UTF-8");
            return body == null ? null : handler.parseResponse(request, body);
        } catch (Exception e) {
            TristanLogger.warn(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        // Runs on the UI thread, so the handler may touch views.
        handler.onRequestComplete(request, response, result);
    }
}
