/*
 * Sends the app logger's output to Crashlytics: the constructor builds the core, Answers and Beta
 * kits with this object as crash listener and starts them through Fabric. Named events become
 * Answers custom events tagged with the current screen, and every event is also written as a text
 * line to the core log. Non-fatal throwables go to that log as text, fatal ones are reported as
 * exceptions, and activity start and end calls set Fabric's current activity.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.google.common.base.Throwables;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import javax.annotation.Nullable;

public class CrashlyticsSink implements TristanLogger.Sink, CrashlyticsListener {

    private final Fabric fabric;
    private final Crashlytics crashlytics;
    /**
     * Fed by screen events; its top is the screen name attached to each event logged afterwards.
     */
    private final TristanLogger.ScreenStack screenStack = new TristanLogger.ScreenStack();

    public CrashlyticsSink(Context context, @Nullable String screenName) {
        crashlytics = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .listener(this)
                        .disabled(false)
                        .build())
                .answers(new Answers())
                .beta(new Beta())
                .build();
        fabric = Fabric.with(context, crashlytics);
    }

    @Override
    public void crashlyticsDidDetectCrashDuringPreviousExecution() {

    }

    @Override
    public void set(String key, boolean val) {
        crashlytics.core.setBool(key, val);
    }

    @Override
    public void set(String key, int val) {
        crashlytics.core.setInt(key, val);
    }

    @Override
    public void set(String key, String val) {
        crashlytics.core.setString(key, val);
    }

    @Override
    public boolean log(TristanLogger.Event event) {
        // The stack is updated before it is read, so a screen event is tagged with the screen on
        // top after its own action.
        if (event instanceof ScreenEventFeature) {
            screenStack.perform(((ScreenEventFeature) event).getScreenAction());
        }
        @Nullable String screenName = screenStack.peek();
        if (event.getName() != null) {
            CustomEvent customEvent = new CustomEvent(event.getName());
            if (screenName != null) {
                customEvent.putCustomAttribute("Screen", screenName);
            }
            for (Map.Entry<String, String> parameter : event.getParameters().entrySet()) {
                // Pairs with a null key or value are skipped rather than passed to Answers.
                if (parameter.getKey() == null || parameter.getValue() == null) {
                    continue;
                }
                customEvent = customEvent.putCustomAttribute(parameter.getKey(), parameter.getValue());
            }
            crashlytics.answers.logCustom(customEvent);
        }
        if (screenName == null) {
            log(StringUtils.strf("%s%s (%s)", event.getName(), event.getTiming().eventSuffix(), event.getParameters()));
        } else {
            // Example: an event "Login" on screen "Home" with parameters {method=email} logs
            // "[Home] Login" followed by the timing suffix and "({method=email})".
            log(StringUtils.strf("[%s] %s%s (%s)", screenName, event.getName(), event.getTiming().eventSuffix(), event.getParameters()));
        }
        return true;
    }

    @Override
    public boolean log(String msg) {
        crashlytics.core.log(msg);
        return true;
    }

    @Override
    public boolean log(Throwable t, @Nullable String msg, boolean fatal) {
        if (!fatal) {
            // The message, if any, precedes the stack trace on its own line; with no message only
            // the trace is logged.
            return log((msg == null ? "" : msg + "\n") + Throwables.getStackTraceAsString(t));
        } else {
            // A message is kept by wrapping the throwable as the cause of a new RuntimeException.
            crashlytics.core.logException(msg == null ? t : new RuntimeException(msg, t));
            return true;
        }
    }

    @Override
    public void startSession() {

    }

    @Override
    public void onStartActivity(Activity a) {
        fabric.setCurrentActivity(a);
    }

    @Override
    public void endSession() {

    }

    @Override
    public void onEndActivity(Activity a) {
        // Only detach this activity if it's the one that we've attached
        if (fabric.getCurrentActivity() == a) {
            fabric.setCurrentActivity(null);
        }
    }

    @Override
    public void flush() {

    }
}
