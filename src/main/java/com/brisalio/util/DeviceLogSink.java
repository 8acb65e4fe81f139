/*
 * Writes logger output to the Android LogCat console under one fixed tag. Plain messages go out at
 * info level, throwables at error or warning level depending on the flag, and activity start/stop
 * are logged as plain messages. Values given to the set overloads are kept as session parameters
 * and appended to every event line. A ScreenStack that screen events act on supplies the screen
 * shown with each event. Session start, end and flush do nothing.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A TristanLogger.Sink that logs events to the Android LogCat device console.
 * This can be used during development to see how events from an application come in.
 */
public class DeviceLogSink implements TristanLogger.Sink {

    private final static String TAG = "TristanLogger";

    /**
     * Insertion order is kept, so the session list prints names in the order first set; setting a
     * name again replaces its value in place.
     */
    private final Map<String, Object> sessionParameters = Maps.newLinkedHashMap();
    private final TristanLogger.ScreenStack screenStack = new TristanLogger.ScreenStack();

    /**
     * Creates a new DeviceLogSink instance.
     * 
     * @param context A Context instance to be used by the sink.
     * @param trackingId Unused parameter.
     */
    public DeviceLogSink(Context context, @Nullable String trackingId) {
        // Context is part of the TristanLogger.Sink creation contract, but unused in this implementation.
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
        sessionParameters.put(name, value);
    }

    @Override
    public void set(String name, int value) {
        sessionParameters.put(name, value);
    }

    @Override
    public void set(String name, String value) {
        sessionParameters.put(name, value);
    }

    @Override
    public boolean log(TristanLogger.Event event) {
        // When info logging is off, this returns false before the screen stack is touched, so
        // screen actions from such events are never applied.
        if (Log.isLoggable(TAG, Log.INFO)) {
            final StringBuilder builder = new StringBuilder();
            if (event instanceof ErrorEventFeature && ((ErrorEventFeature) event).isError()) {
                builder.append(" - IS AN ERROR");
            }

            builder.append("\n- screen: ");
            if (event instanceof ScreenEventFeature) {
                final ScreenEventFeature screenEvent = (ScreenEventFeature) event;
                // The action is printed only when perform reports true, but the current top of the
                // stack is printed either way.
                if (screenStack.perform(screenEvent.getScreenAction())) {
                    builder.append(screenEvent.getScreenAction()).append(" -> ");
                }
            }
            builder.append(screenStack.peek());

            if (!sessionParameters.isEmpty()) {
                builder.append(StringUtils.strf("\n- session: %s", sessionParameters));
            }
            // An event named "load" with an empty parameter map comes out as "load" plus its
            // timing suffix, then ": {}", then the error, screen and session parts. It goes
            // through log(String), so a formatted event always returns true.
            return log(StringUtils.strf("%s%s: %s%s", event.getName(), event.getTiming().eventSuffix(), event.getParameters(), builder));
        }
        return false;
    }

    @Override
    public boolean log(String message) {
        Log.i(TAG, message);
        return true;
    }

    @Override
    public boolean log(Throwable t, @Nullable String message, boolean isError) {
        if (isError) {
            // A null message is replaced by "Unexpected error:" for both levels.
            Log.e(TAG, message == null ? "Unexpected error:" : message, t);
        }
        else {
            Log.w(TAG, message == null ? "Unexpected error:" : message, t);
        }
        return true;
    }

    @Override
    public void onStartActivity(Activity a) {
        log("Start: " + a.getLocalClassName());
    }

    @Override
    public void onEndActivity(Activity a) {
        log("Stop: " + a.getLocalClassName());
    }
}
