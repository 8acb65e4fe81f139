/*
 * Holds one analytics event for the logger. The static factories set the timing (instant or
 * started) and turn the vararg arguments into a string map. Name, parameters and timing are fixed
 * when the event is built, while the screen action and error flag are set through chained setters
 * that return this. end() builds a separate ENDED event with the same name and only the new
 * parameters.
 */
package com.brisalio.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Analytics event that supports and stores contextual information.
 */
public class BasicEvent extends TristanLogger.Event implements ScreenEventFeature, ErrorEventFeature {

    /**
     * Builds an event with a null name that still carries parameters.
     */
    public static BasicEvent noEvent(Object... args) {
        return new BasicEvent(null, TristanLogger.map(args), TristanLogger.Timing.INSTANT);
    }

    public static BasicEvent instant(String name, Object... args) {
        return new BasicEvent(name, TristanLogger.map(args), TristanLogger.Timing.INSTANT);
    }

    public static BasicEvent error(String name, Object... args) {
        // The same as instant(), with the error flag already set.
        return new BasicEvent(name, TristanLogger.map(args), TristanLogger.Timing.INSTANT).error();
    }

    public static BasicEvent start(String name, Object... args) {
        return new BasicEvent(name, TristanLogger.map(args), TristanLogger.Timing.STARTED);
    }

    @Nullable private final String name;
    private final ImmutableMap<String, String> parameters;
    private final TristanLogger.Timing timing;
    @Nullable private ScreenAction screenAction;
    private boolean error;

    BasicEvent(@Nullable String name, Map<String, String> parameters, TristanLogger.Timing timing) {
        this.name = name;
        // Copied into an immutable map, which Guava rejects if it holds null keys or values.
        this.parameters = ImmutableMap.copyOf(parameters);
        this.timing = timing;
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public ImmutableMap<String, String> getParameters() {
        return parameters;
    }

    @Override
    public TristanLogger.Timing getTiming() {
        return timing;
    }

    @Override
    public TristanLogger.Event end(Object... args) {
        // The parameters of the start event are not merged in, and the screen action and error
        // flag go back to their defaults.
        return new BasicEvent(name, TristanLogger.map(args), TristanLogger.Timing.ENDED);
    }

    @Override
    @Nullable public ScreenAction getScreenAction() {
        return screenAction;
    }

    public BasicEvent screen(@Nullable ScreenAction screenAction) {
        this.screenAction = screenAction;
        return this;
    }

    @Override
    public boolean isError() {
        return error;
    }

    public BasicEvent error() {
        return error(true);
    }

    /**
     * Returns this so calls can be chained, for example instant("x").screen(action).error(false).
     */
    public BasicEvent error(boolean error) {
        this.error = error;
        return this;
    }

}
