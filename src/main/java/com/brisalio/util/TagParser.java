package com.brisalio.util;

import java.util.HashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Parses a comma-separated list of tags, each optionally followed by "=value",
 * into a map that provides quick value lookups.
 * Example: "foo, bar=baz"
 * <p/>
 * Keys are trimmed and lower-cased; a tag without a value maps to "".
 */
public class TagParser {

    /**
     * Only the last rawTags string is parsed; a call with the same string reuses tag_to_value
     * instead of splitting again.
     */
    private String tags = null;
    private HashMap<String, String> tag_to_value = new HashMap<String, String>();

    /**
     * Returns the tag's value or defaultValue as a String
     */
    @Nullable
    public String valueForTag(String rawTags, String tag, @Nullable String defaultValue) {
        return valueForTag(rawTags, tag, defaultValue, defaultValue, null);
    }

    /**
     * Returns the tag's value as a lower case String that matched expected or invalidValue
     * if it failed to match or didn't exist returns defaultValue
     */
    @Nullable
    public String valueForTag(String rawTags, String tag, @Nullable String  invalidValue,
                              @Nullable String defaultValue, @Nullable String  expected) {
        // rawTags must be non-null. Changing the string clears and rebuilds the whole map, so
        // lookups across alternating tag strings reparse every time.
        if (!rawTags.equals(tags)) {
            tags = rawTags;
            tag_to_value.clear();
            String[] tag_to_value_array = tags.split(",");
            for (String tag_value : tag_to_value_array) {
                // Only the text between the first and second "=" is kept, so "a=b=c" maps "a" to
                // "b".
                String[] key_value = tag_value.split("=");
                String value = "";
                if (key_value.length > 1) {
                    value = key_value[1].trim();
                }
                if (key_value.length > 0) {
                    // Keys are lower-cased but the looked-up tag is not, so callers must pass tag
                    // in lower case. An empty segment such as from "a,,b" adds the key "".
                    String key = key_value[0].trim().toLowerCase();
                    tag_to_value.put(key, value);
                }
            }
        }

        String result = tag_to_value.get(tag);
        if (result == null) {
            return defaultValue;
        }
        if (expected == null) {
            return result;
        }
        // Values are lower-cased only when a pattern is given, so "TRUE" matches "(true|false)"
        // but an unchecked value keeps its case.
        result = result.toLowerCase();
        // Pattern.matches requires the whole value to match, so "12x" fails "[0123456789]+".
        if (!Pattern.matches(expected, result)) {
            return invalidValue;
        }
        return result;
    }

    /**
     * Returns whether a boolean tag is true;
     * an invalid value counts as true and a missing tag as false
     */
    public boolean boolValueForTag(String rawTags, String tag) {
        // A tag with no value maps to "", which fails the pattern and yields "true", so a bare
        // "flag" reads as true.
        return Boolean.parseBoolean(valueForTag(rawTags, tag, "true", "false", "(true|false)"));
    }

    /**
     * Returns the value of a boolValueForTag where invalidValue is returned for an invalid value
     * and If the tag isn't found defaultValue is returned
     */
    public boolean boolValueForTag(String rawTags, String tag, boolean invalidValue, boolean defaultValue) {
        return Boolean.parseBoolean(valueForTag(rawTags, tag, invalidValue ? "true" : "false", defaultValue ? "true" : "false", "(true|false)"));
    }

    /**
     * Returns an integer result or 0 if the tag wasn't found or isn't an integer
     */
    public int intValueForTag(String rawTags, String tag) {
        // A value of all digits that exceeds int range still passes the pattern, so parseInt
        // throws NumberFormatException.
        return Integer.parseInt(valueForTag(rawTags, tag, "0", "0", "[0123456789]+"));
    }

    /**
     * Returns the tag's integer value, invalidValue if it isn't an integer,
     * or defaultValue if the tag isn't found
     */
    public int intValueForTag(String rawTags, String tag, int invalidValue, int defaultValue) {
        // Negative numbers fail the digit-only pattern and return invalidValue.
        return Integer.parseInt(valueForTag(rawTags, tag, "" + invalidValue, "" + defaultValue, "[0123456789]+"));
    }
}
