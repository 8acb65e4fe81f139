/*
 * Reads static fields of the app's generated BuildConfig class by reflection, and maps the
 * in_app_product_provider value onto the InAppProductProvider enum through AMConfig.
 */
package com.brisalio.soltatix.data;

import android.content.Context;

import com.brisalio.util.TristanLogger;

import java.lang.reflect.Field;

public class BuildConfigUtil {

    public static final String IN_APP_PRODUCT_PROVIDER = "in_app_product_provider";

    public static final String IN_APP_PRODUCT_PROVIDER_NONE = "none";
    public static final String IN_APP_PRODUCT_PROVIDER_GOOGLE = "google";
    public static final String IN_APP_PRODUCT_PROVIDER_WEB = "web";

    public enum InAppProductProvider implements AMConfig.IAMConfigEnum<InAppProductProvider> {
        NONE(IN_APP_PRODUCT_PROVIDER_NONE),
        GOOGLE(IN_APP_PRODUCT_PROVIDER_GOOGLE),
        WEB(IN_APP_PRODUCT_PROVIDER_WEB);

        private final String name;

        private InAppProductProvider(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InAppProductProvider getDefault() {
            // Every constant reports GOOGLE as the default.
            return GOOGLE;
        }

        public static InAppProductProvider fromString(String value) {
           return AMConfig.<InAppProductProvider>enumFromString(InAppProductProvider.class, value);
        }
    }

    // Utilities for getting properties from BuildConfig

    public static Object getBuildConfigValue(Context context, String name) {
        try {
            // The class name is built from the runtime package name, so the lookup succeeds only
            // if BuildConfig lives in that package.
            Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
            Field buildConfigField = buildConfigClass.getField(name);
            // Passing null reads a static field; a non-static field throws, and that is handled by
            // the catch below.
            return buildConfigField.get(null);
        } catch (Exception e) {
            // A missing class, a missing field or an access error is logged here, and null is
            // returned instead of being thrown.
            TristanLogger.error(e);
        }

        return null;
    }

    public static InAppProductProvider getInAppProductProvider(Context context) {
        // A missing field passes null to fromString; a field that is not a String throws
        // ClassCastException at this cast.
        return InAppProductProvider.fromString((String)getBuildConfigValue(context, IN_APP_PRODUCT_PROVIDER));
    }
}
