package com.brisalio.share;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.json.JSONObject;

/**
 * Posts to a sharing service with one request, and ends with SUCCESS when the service answers
 * 2xx. Otherwise the provider reads the service's error into the text for the user; without an
 * answer it is a time-out.
 */
abstract class ServicePostOperation implements IShareOperation, HttpRequestTask.ResponseHandler<JSONObject> {
    protected final Context context;
    protected String resultDescription;
    private Delegate delegate;
    /**
     * Once set, the operation ends as CANCELLED whatever the answer.
     */
    private boolean cancelled;

    ServicePostOperation(Context context) {
        this.context = context;
    }

    /**
     * The request, signed as the service wants it.
     */
    protected abstract HttpUriRequest buildRequest() throws IOException;

    /**
     * Reads a failed answer (its body parsed, or null) into resultDescription.
     */
    protected abstract void onFailure(HttpResponse response, JSONObject result);

    /**
     * The image to upload, read when the request is sent.
     */
    protected HttpEntity imageEntity(Uri media) throws IOException {
        // Opened when the request is built but read only when it is sent. The -1 length makes it
        // go chunked, and the type is image/jpeg whatever the media.
        InputStreamEntity entity = new InputStreamEntity(context.getContentResolver().openInputStream(media), -1);
        entity.setContentType("image/jpeg");
        return entity;
    }

    @Override
    public void startWithDelegate(Delegate delegate) {
        this.delegate = delegate;
        HttpUriRequest request;
        try {
            request = buildRequest();
        } catch (IOException e) {
            // The image cannot be read.
            resultDescription = e.getMessage();
            // Ends inside startWithDelegate, before any request is made.
            delegate.onShareOperationComplete(this, Status.FAILURE);
            return;
        }
        HttpRequestTask.makeRequest(request, this);
    }

    @Override
    public JSONObject parseResponse(HttpUriRequest request, String response) throws Exception {
        // A body that is not a JSON object throws, and the handler then gets a null result.
        return new JSONObject(response);
    }

    @Override
    public void onRequestComplete(HttpUriRequest request, HttpResponse response, JSONObject result) {
        Status status = Status.SUCCESS;
        if (cancelled) {
            status = Status.CANCELLED;
        } else if (!HttpRequestTask.isResponseSuccess(response)) {
            status = Status.FAILURE;
            // No response means no status came back, which is reported as a time-out.
            if (response == null) {
                resultDescription = context.getResources().getString(R.string.SHARE_ERROR_TIMEOUT);
            } else {
                // The result is null when the body was missing or not JSON.
                onFailure(response, result);
            }
        }
        delegate.onShareOperationComplete(this, status);
    }

    @Override
    public Type getType() {
        return Type.POST;
    }

    @Override
    public String getResultDescription() {
        return resultDescription;
    }

    @Override
    public void requestCancel() {
        // The request is sent already: its answer is reported as cancelled.
        cancelled = true;
    }
}
