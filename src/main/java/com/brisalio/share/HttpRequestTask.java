package com.brisalio.share;

import android.os.AsyncTask;

import com.brisalio.util.TristanLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP request off the UI thread, has the handler parse the response body there, and
 * hands the result to the handler on the UI thread.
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
    private HttpResponse response;

    private HttpRequestTask(HttpUriRequest request, ResponseHandler<T> handler) {
        this.request = request;
        this.handler = handler;
    }

    public static void makeRequest(HttpUriRequest request, ResponseHandler<?> handler) {
        start(request, handler);
    }

    private static <T> void start(HttpUriRequest request, ResponseHandler<T> handler) {
        new HttpRequestTask<T>(request, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True for a 2xx status.
     */
    public static boolean isResponseSuccess(HttpResponse response) {
        if (response == null) {
            return false;
        }
        int code = response.getStatusLine().getStatusCode();
        return code >= 200 && code < 300;
    }

    @Override
    protected T doInBackground(Void... params) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            response = client.execute(request);
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            return body == null ? null : handler.parseResponse(request, body);
        } catch (Exception e) {
            TristanLogger.warn(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        handler.onRequestComplete(request, response, result);
    }
}
