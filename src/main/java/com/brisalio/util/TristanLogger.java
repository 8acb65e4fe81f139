package com.brisalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Deque;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Centralized logging util.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class TristanLogger {

    /////////////////////////////////
    // Static variables

    /** Keep a reference to the Project class so we don't have to load it again. */
    private static final Class<?> projectClass;

    /**
     * Maps each logging target to its Sink, one Sink per target.
     * Call enableLoggerTarget* to add a target.
     */
    private static final Map<Target, Sink> sinks;

    static {
        try {
            // Loading fails fast at class init if the Project class is absent, making every
            // TristanLogger use fail.
            projectClass = Thread.currentThread().getContextClassLoader().loadClass("com.brisalio.autour.Project");
            sinks = Maps.newTreeMap();
        } catch (ClassNotFoundException e) {
            Throwables.propagate(e);
            // Lets the compiler see that the final fields are assigned on every path.
            throw null; // propagate will always throw, but it needs to be explicit
        }
    }

    /**
     * All logging targets implement this.
     * Calls from TristanLogger are synchronized on the sink.
     */
    public interface Sink {

        /**
         * Set a filter value.
         */
        public void set(String key, String value);

        /**
         * Set a boolean filter value.
         */
        public void set(String key, boolean value);

        /**
         * Set a int filter value.
         */
        public void set(String key, int value);

        /**
         * Start a logging session.
         */
        public void startSession();

        /**
         * End the logging session.
         */
        public void endSession();

        /**
         * Log an event.
         */
        public boolean log(TristanLogger.Event event);

        /**
         * Write some information to the log.
         */
        public boolean log(String message);

        /**
         * Record an exception.
         *
         * @param t         throwable to log
         * @param message   optional string to also write to the log
         * @param breakNow  whether this is an error rather than a warning
         * @return {@code true} if successfully logged
         */
        public boolean log(Throwable t, @Nullable String message, boolean breakNow);

        /**
         * Flush the sink, if it caches anything.
         */
        public void flush();

        /**
         * Called when an activity starts.
         */
        public void onStartActivity(Activity activity);

        /**
         * Called when an activity stops.
         */
        public void onEndActivity(Activity activity);
    }

    /////////////////////////////////
    // Types

    /**
     * Each element is a logging target.
     */
    public enum Target {

        Crashlytics("CRASHLYTICS"),
        GoogleAnalytics("GOOGLE_ANALYTICS"),
        Flurry("FLURRY"),
        DeviceLog("DEVICE_LOG") {
            @Override
            public boolean isEnabled(Context context) {
                // Device log (i.e. logcat) is always enabled when debugging.
                // Otherwise fall back to default behavior for enabling.
                return Debug.isDebugBuild(context) || super.isEnabled(context);
            }
        };

        private final String apiKey;
        private final boolean enabled;

        Target(String featureName) {
            // Runs during enum initialization, which needs projectClass already set by the static
            // block above.
            apiKey = projectString(StringUtils.strf("%s_API_KEY", featureName));
            enabled = projectBoolean(StringUtils.strf("ENABLE_%s", featureName));
        }

        /**
         * Get the target's API key.
         */
        public String getAPIKey() {
            return apiKey;
        }

        /**
         * Returns {@code true} if logging to this target is enabled.
         */
        public boolean isEnabled(Context context) {
            return enabled;
        }

        /**
         * Construct a new Sink for this target.
         */
        @Nullable
        public Sink newSink(Context context, @Nullable String apiKey) {

            try {
                // The sink class name comes from the enum constant name, so DeviceLog loads
                // com.brisalio.util.DeviceLogSink; renaming a constant breaks its sink.
                String className = StringUtils.strf("com.brisalio.util.%sSink", name());
                Class<?> sinkClass = Thread.currentThread().getContextClassLoader().loadClass(className);
                Constructor<?> constructor = sinkClass.getConstructor(Context.class, String.class);

                return (Sink) constructor.newInstance(context, apiKey);
            } catch (Exception e) {
                // Failure returns null; enableLoggerTarget then only warns and skips the target.
                TristanLogger.error(e);
                return null;
            }
        }
    }

    /**
     * An event that can be logged to the sinks.
     * Remembers which targets have logged it.
     */
    public abstract static class Event {

        /**
         * A plain HashSet, guarded only by the synchronization in logEvent.
         */
        private final Set<Target> loggedTargets = Sets.newHashSet();

        public boolean isLogged(Target target) {
            return loggedTargets.contains(target);
        }

        void setLogged(Target target) {
            loggedTargets.add(target);
        }

        public abstract Event end(Object... params);

        @Nullable
        public abstract String getName();

        public abstract ImmutableMap<String, String> getParameters();

        public abstract Timing getTiming();
    }

    public enum Timing {
        STARTED("Started"),
        ENDED("Ended"),
        INSTANT("");

        private final String state;

        Timing(String state) {
            this.state = state;
        }

        public String eventSuffix() {
            // For example STARTED gives "-Started" and INSTANT gives "".
            return Strings.isNullOrEmpty(state) ? "" : "-" + state;
        }
    }

    public static class ScreenStack {
        private final Deque<String> screenStack = Lists.newLinkedList();

        /**
         * Perform the specified {@link ScreenEventFeature.ScreenAction} on an internal stack of the current screens,
         * so that the top of the stack represents the best label for the current screen.
         *
         * @return {@code true} if performed an action on the internal stack of screen names,
         *         in which case the current top of the stack ({@link #peek()}) should be the current screen.
         */
        public boolean perform(@Nullable ScreenEventFeature.ScreenAction action) {

            if (action == null) {
                return false;
            }

            String screenName = action.getScreenName();

            switch (action.getType()) {
                case PUSH:
                    // A null name throws and nothing is pushed.
                    screenStack.push(Preconditions.checkNotNull(screenName, "Can't push an empty screen."));
                    if (Debug.DEBUG) {
                        Log.v( ScreenStack.class.getSimpleName(), "Pushed screen ("+ screenName +") to stack: "+ screenStack);
                    }
                    return true;

                case REPLACE:
                    // Replacing on an empty stack just pushes the new screen.
                    String oldScreen = screenStack.isEmpty() ? "<none>" : screenStack.pop();
                    screenStack.push(Preconditions.checkNotNull(screenName, "Can't replace with an empty screen (did you want to pop the current screen?)."));
                    if (Debug.DEBUG) {
                        Log.v( ScreenStack.class.getSimpleName(), "Replaced screen ("+ oldScreen +" -> "+ screenName +") in stack: "+ screenStack);
                    }
                    return true;

                case POP:
                    if (screenStack.isEmpty()) {
                        // Popping an empty stack is logged and still returns true.
                        Log.e( "GoogleAnalyticsSink", "Screen stack is unexpectedly empty when trying to pop");
                    } else {
                        String popped = screenStack.pop();
                        if (Debug.DEBUG) {
                            Log.v( ScreenStack.class.getSimpleName(), "Popped screen ("+ popped +") off stack: "+ screenStack);
                        }
                    }
                    return true;

                case RESET:
                    screenStack.clear();
                    // RESET with no name leaves the stack empty, so peek() returns null.
                    if (screenName != null) {
                        screenStack.push(screenName);
                    }
                    if (Debug.DEBUG) {
                        Log.v( ScreenStack.class.getSimpleName(), "Reset screen stack to: "+ screenStack);
                    }
                    return true;
            }
            return false;
        }

        /** @return The top of the current stack, representing the screen that we believe is currently shown. */
        public String peek() {
            return screenStack.peek();
        }
    }

    /////////////////////////////////
    // Setters

    /**
     * Set a filter value for a specific key on every enabled sink.
     *
     * @param key   of the filter
     * @param value of the filter
     */
    public static void set(String key, String value) {
        // The sinks map lock is taken before each sink lock; keeping this order in every method
        // avoids deadlock between them.
        synchronized (sinks) {
            for (Sink sink : sinks.values()) {
                synchronized (sink) {
                    sink.set(key, value);
                }
            }
        }
    }

    /////////////////////////////////
    // Starting

    /**
     * Enable the sinks from configuration.
     */
    public static void enableLoggerTargets(Context context) {
        for (Target target : Target.values()) {
            if (target.isEnabled(context)) {
                enableLoggerTarget(target, context);
            }
        }
    }

    /**
     * Enable the specified sink using its configured API key.
     */
    public static void enableLoggerTarget(Target target, Context context) {
        enableLoggerTarget(target, context, target.getAPIKey());
    }

    /**
     * Enable the specified sink, overriding its API key.
     */
    public static void enableLoggerTarget(Target target, Context context, @Nullable String apiKey) {

        Sink sink = target.newSink(context, apiKey);

        if (sink == null) {
            Log.w("TristanLogger", "Failed to enable: "+ target);
            return;
        }

        // Specifically apply build data (fields loaded from Project)
        sink.set("TRISTAN_BUILD_REVISION", projectString("BUILD_REVISION"));
        sink.set("TRISTAN_BUILD_HAS_MODIFICATIONS", projectBoolean("BUILD_HAS_MODIFICATIONS") ? "1" : "0");
        sink.set("TRISTAN_KIOSK_MODE", projectBoolean("KIOSK_MODE") ? "1" : "0");
        sink.set("TRISTAN_SITE_IDENTIFIER", projectString("SITE_IDENTIFIER"));
        sink.set("TRISTAN_PLATFORM", "android");

        synchronized (sinks) {
            // Enabling a target again replaces its earlier sink.
            sinks.put(target, sink);
            Log.i("TristanLogger", "Enabled "+ target);
        }
    }

    /////////////////////////////////
    // Logging

    /**
     * Basic message logging.
     *
     * @param message to log
     */
    public static void log(String message) {
        synchronized (sinks) {

            // Make sure every target gets the log
            boolean logged = false;
            for (Map.Entry<Target, Sink> sinkPair : sinks.entrySet()) {
                Target target = sinkPair.getKey();
                Sink sink = sinkPair.getValue();
                synchronized (sink) {
                    // Every sink is asked even after one succeeds, because |= does not
                    // short-circuit.
                    logged |= sink.log(message);
                }
            }

            // Log to debug if no sink logged it
            if (!logged) {
                // Falls back to Debug when no sink is enabled or none accepted the message.
                Debug.print(message);
            }
        }
    }

    /**
     * Log a warning with the specified exception.
     *
     * @param throwable to log
     * @see #warn(Throwable, String)
     * @see #log(Throwable, String, boolean)
     */
    public static void warn(Throwable throwable) {
        log(throwable, false);
    }

    /**
     * Log a warning with the specified exception and additional message.
     *
     * @param throwable to log
     * @param message   optional message to log with it
     * @see #log(Throwable, String, boolean)
     */
    public static void warn(Throwable throwable, @Nullable String message) {
        log(throwable, message, false);
    }

    /**
     * Log an error with the specified exception.
     *
     * @param throwable to log
     * @see #error(Throwable, String)
     * @see #log(Throwable, String, boolean)
     */
    public static void error(Throwable throwable) {
        log(throwable, true);
    }

    /**
     * Log an error with the specified exception and additional message.
     * Debug builds rethrow the exception afterwards.
     *
     * @param throwable to log
     * @param message   optional message to log with it
     * @see #log(Throwable, String, boolean)
     */
    public static void error(Throwable throwable, @Nullable String message) {
        log(throwable, message, true);
    }

    /**
     * Record an exception.
     *
     * @param throwable to log
     * @param breakNow  whether to rethrow in debug builds
     * @see #error(Throwable, String)
     * @see #warn(Throwable, String)
     */
    public static void log(Throwable throwable, boolean breakNow) {
        log(throwable, null, breakNow);
    }

    /**
     * Record an exception.
     *
     * @param throwable to log
     * @param message   optional message to log with it
     * @param breakNow  whether to rethrow in debug builds
     * @see #error(Throwable, String)
     * @see #warn(Throwable, String)
     */
    public static void log(Throwable throwable, @Nullable String message, boolean breakNow) {

        synchronized (sinks) {

            boolean logged = false;
            for (Map.Entry<Target, Sink> pair : sinks.entrySet()) {
                Target target = pair.getKey();
                Sink sink = pair.getValue();

                synchronized (sink) {
                    logged |= sink.log(throwable, message, breakNow);
                }
            }

            // Fall back to the debug log if no sink logged it
            if (!logged) {
                Debug.error(throwable, message);
            }
        }

        // Rethrowing happens after the locks are released so sinks are not held while the
        // exception propagates.
        if (breakNow && Debug.DEBUG) {
            if (Strings.isNullOrEmpty(message)) {
                // With no message the original throwable is rethrown as-is, wrapped only if it is
                // checked.
                Throwables.propagate(throwable);
                throw null; // propagate will always throw, but it needs to be explicit
            } else {
                throw new RuntimeException(message, throwable);
            }
        }
    }

    /////////////////////////////////
    // Event Logging

    /**
     * Log one event.
     *
     * @param event to log
     * @return the event, marked as logged for each target that logged it
     */
    public static <E extends TristanLogger.Event> E log(E event) {
        return logEvent(event);
    }

    /**
     * Log one event.
     *
     * @param event to log
     * @return the event, marked as logged for each target that logged it
     */
    public static <E extends TristanLogger.Event> E logEvent(E event) {

        synchronized (sinks) {
            for (Map.Entry<Target, Sink> pair : sinks.entrySet()) {
                Target target = pair.getKey();
                Sink sink = pair.getValue();

                synchronized (sink) {
                    if (sink.log(event)) {
                        // Targets whose sink returns false stay unmarked on the event.
                        event.setLogged(target);
                    }
                }
            }
        }

        return event;
    }

    /**
     * Logs a basic event.
     *
     * @deprecated Replace with {@link #log(Event)}.
     */
    @Deprecated
    public static void logEvent(String name) {
        logEvent(name, false);
    }

    /**
     * Logs an event with parameters.
     *
     * @deprecated Replace with {@link #log(Event)}.
     */
    @Deprecated
    public static void logEvent(String name, Map<String, String> parameters) {
        logEvent(name, parameters, false);
    }

    /**
     * Log a basic event.
     *
     * @param name     as the key
     * @param timedEvent if true then call {@link #endTimedEvent} before session ends
     * @deprecated Replace with {@link #log(Event)}.
     */
    @Deprecated
    public static void logEvent(String name, boolean timedEvent) {
        logEvent(name, ImmutableMap.<String, String>of(), timedEvent);
    }

    /**
     * Log an event with parameters
     *
     * @param name       as the key
     * @param parameters of the event
     * @param timedEvent if true then call {@link #endTimedEvent} before the session ends
     * @deprecated Replace with {@link #log(Event)}.
     */
    @Deprecated
    public static void logEvent(String name, Map<String, String> parameters, boolean timedEvent) {
        logEvent(new BasicEvent(name, parameters, timedEvent ? Timing.STARTED : Timing.INSTANT));
    }

    /**
     * Logs the end of the timed event with this name
     *
     * @param name ending event name
     * @deprecated Replace with {@link Event#end(Object...)}.
     */
    @Deprecated
    public static void endTimedEvent(String name) {
        endTimedEvent(name, ImmutableMap.<String, String>of());
    }

    /**
     * Logs the end of the timed event with this name
     *
     * @param name       ending event name
     * @param parameters optional parameters specific to ending the event
     * @deprecated Replace with {@link Event#end(Object...)}.
     */
    @Deprecated
    public static void endTimedEvent(String name, Map<String, String> parameters) {
        logEvent(new BasicEvent(name, parameters, Timing.ENDED));
    }

    /////////////////////////////////
    // Reporting

    /**
     * Start a session on every enabled sink.
     */
    public static void startSession() {

        synchronized (sinks) {
            for (Sink sink : sinks.values()) {
                synchronized (sink) {
                    sink.startSession();
                }
            }
        }
    }

    /**
     * End the session on every enabled sink.
     */
    public static void endSession() {

        synchronized (sinks) {
            for (Sink sink : sinks.values()) {
                synchronized (sink) {
                    sink.endSession();
                }
            }
        }
    }

    /**
     * Flush every enabled sink.
     */
    public static void flush() {

        synchronized (sinks) {
            for (Sink sink : sinks.values()) {
                synchronized (sink) {
                    sink.flush();
                }
            }
        }
    }

    /////////////////////////////////
    // Activity tracking

    /**
     * Navigating into an activity.
     */
    public static void onStartActivity(Activity activity) {

        synchronized (sinks) {
            for (Sink sink : sinks.values()) {
                synchronized (sink) {
                    sink.onStartActivity(activity);
                }
            }
        }
    }

    /**
     * Navigating out of an activity.
     */
    public static void onStopActivity(Activity activity) {

        synchronized (sinks) {
            for (Sink sink : sinks.values()) {
                synchronized (sink) {
                    sink.onEndActivity(activity);
                }
            }
        }
    }

    /////////////////////////////////
    // Util.

    /**
     * Constructs an ImmutableMap from either a map, or an alternating list of keys and values.
     */
    @SuppressWarnings("unchecked")
    public static ImmutableMap<String, String> map(Object... params) {
        if (params.length == 1 && params[0] instanceof Map<?, ?>) {
            // A single Map argument is copied; its keys and values must all be Strings.
            return ImmutableMap.copyOf((Map<String, String>) params[0]);
        } else {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

            String key = null;
            for (Object param : params) {
                // Keys and values alternate; an odd trailing key is dropped. A null param becomes
                // the key "null", so pairing never skips.
                if (key == null) {
                    key = String.valueOf(param);
                    continue;
                }

                String value = String.valueOf(param);
                // A repeated key makes build() throw IllegalArgumentException.
                builder.put(key, value);
                key = null;
            }
            return builder.build();
        }
    }

    private static boolean projectBoolean(String constant) {

        Object object;

        try {
            Field field = projectClass.getField(constant);
            object = field.get(null);
            if (object instanceof Number) {
                // Numeric constants count as true when not zero, e.g. 1 → true, 0 → false.
                return ((Number) object).intValue() != 0;
            }
            // Any other object is true only if its text is "true" ignoring case.
            return object != null ? Boolean.valueOf(object.toString()) : false;

        } catch (NoSuchFieldException e) {
            // A missing constant counts as unset
        } catch (IllegalAccessException e) {
            // Returning false after this is the non-debug fallback.
            Debug.throwIfDebug(e);
        }
        return false;
    }

    private static int projectInt(String constant) {

        Object object;

        try {
            Field field = projectClass.getField(constant);
            object = field.get(null);
            if (object instanceof Number) {
                return ((Number) object).intValue();
            }
            // Text constants such as "42" are parsed; other text goes to the NumberFormatException
            // handler.
            return object != null ? Integer.parseInt(object.toString()) : 0;

        } catch (NoSuchFieldException e) {
            // A missing constant counts as unset
        } catch (IllegalAccessException e) {
            Debug.throwIfDebug(e);
        } catch (NumberFormatException e) {
            Debug.throwIfDebug(e); // project file constant is invalid
            return 0;
        }
        return 0;
    }

    private static String projectString(String constant) {

        try {
            Field field = projectClass.getField(constant);
            // A non-String constant throws ClassCastException, which this method does not catch.
            String object = (String) field.get(null);
            // A null constant reads as "", the same as a missing one.
            return object == null ? "" : object;

        } catch (NoSuchFieldException e) {
            // A missing constant counts as unset
        } catch (IllegalAccessException e) {
            Debug.throwIfDebug(e);
        }
        return "";
    }
}
