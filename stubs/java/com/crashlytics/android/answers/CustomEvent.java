// Stand-in for Crashlytics / Fabric (com.crashlytics.android, io.fabric.sdk.android), which no
// registry serves any more (see README). Plain: keeps values, and writes logs and events to
// this device's log only.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named event with text attributes. */
public class CustomEvent {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
