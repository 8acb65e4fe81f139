package com.brisalio.util;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import javax.annotation.Nullable;

/**
 * A TristanLogger.Sink that reports events and errors to Flurry.
 */
public class FlurrySink implements TristanLogger.Sink {

    private final String apiKey;

    /**
     * Creates a new FlurrySink instance.
     * @param context A Context instance to be used by the sink.
     * @param apiKey The API key for the Flurry API.
     */
    public FlurrySink(Context context, @Nullable String apiKey) {
        // Fails fast with a NullPointerException when the key is missing, before the agent is
        // initialised.
        Preconditions.checkNotNull(apiKey, "Missing Flurry API key.");
        this.apiKey = apiKey;

        new FlurryAgent.Builder().build(context, apiKey);
    }

    @Override
    public void startSession() {
    }

    @Override
    public void endSession() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void set(String name, boolean value) {
        set(name, Boolean.toString(value));
    }

    @Override
    public void set(String name, int value) {
        set(name, Integer.toString(value));
    }

    @Override
    public void set(String name, String value) {
        // Session values become instant events in a "Global" group, with booleans and ints sent as
        // strings.
        log(BasicEvent.instant("Global", name, value));
    }

    @Override
    public boolean log(TristanLogger.Event event) {
        // Unnamed events are rejected, because Flurry keys events by name.
        if (event.getName() == null) {
            return false;
        }
        switch (event.getTiming()) {
            case STARTED:
                // STARTED opens a timed event that the ENDED event with the same name closes.
                FlurryAgent.logEvent(event.getName(), event.getParameters(), true);
                break;
            case ENDED:
                FlurryAgent.endTimedEvent(event.getName(), event.getParameters());
                break;
            case INSTANT:
                if (event instanceof ErrorEventFeature && ((ErrorEventFeature) event).isError()) {
                    // Error events are reported through Flurry's error channel, without a Throwable.
                    FlurryAgent.onError(event.getName(), event.getParameters().toString(), (Throwable) null);
                } else {
                    FlurryAgent.logEvent(event.getName(), event.getParameters(), false);
                }
                // fall through
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean log(String message) {
        return false; // we only handle tracking Events
    }

    @Override
    public boolean log(Throwable t, @Nullable String message, boolean isError) {
        if (!isError) {
            // Non-errors go to log(String), which returns false here, so they are reported as not
            // handled.
            return log((message == null ? "" : (message + "\n")) + Throwables.getStackTraceAsString(t));
        } else {
            // Build an error id from the message and the root cause's top stack frame, and pass the original throwable along.
            final StringBuilder errorDescBuilder = new StringBuilder();
            if (!Strings.isNullOrEmpty(message)) {
                errorDescBuilder.append(message).append('\n');
            }
            if (!Strings.isNullOrEmpty(t.getMessage())) {
                errorDescBuilder.append(t.getMessage()).append('\n');
            }
            // Walks to the root cause, so the same underlying failure groups under one id even
            // when it is wrapped differently.
            Throwable cause = t;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause.getStackTrace().length > 0) {
                errorDescBuilder.append(cause.getStackTrace()[0]);
            }

            // The hash of the message and top frame becomes a stable error id; the human-readable
            // text is passed separately.
            FlurryAgent.onError(String.valueOf(errorDescBuilder.toString().hashCode()), message == null ? t.getMessage() : message, t);
            return true;
        }
    }

    @Override
    public void onStartActivity(Activity a) {
        FlurryAgent.onStartSession(a);
    }

    @Override
    public void onEndActivity(Activity a) {
        FlurryAgent.onEndSession(a);
    }
}
