package com.brisalio.component;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Loads typefaces from font files in the app's assets (e.g. "fonts/Proxima Nova Reg.otf") and keeps
 * each one, so a font file is read once.
 */
public class AssetTypeface {
    /** Loaded typefaces by asset path; a path that could not be loaded maps to null. */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * @param assetPath the font file's path inside the assets.
     * @return the typeface, or null if the path is null or names no loadable font.
     */
    @Nullable
    public static Typeface getTypeface(Context context, @Nullable String assetPath) {
        if (assetPath == null) {
            return null;
        }

        // HashMap is not thread-safe. The check, load and put share one lock, so two threads never
        // load the same file twice.
        synchronized (typefaces) {
            // containsKey is used rather than get, so a path stored as null is not retried on
            // every call.
            if (!typefaces.containsKey(assetPath)) {
                Typeface typeface;
                try {
                    // The load runs under the lock, so a slow font file holds up every other
                    // caller.
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    // No such asset, or not a font (e.g. a system family name from android:fontFamily).
                    typeface = null;
                }
                typefaces.put(assetPath, typeface);
            }
            return typefaces.get(assetPath);
        }
    }

    /**
     * @param assetPathResId a string resource holding the font file's asset path.
     */
    @Nullable
    public static Typeface getTypeface(Context context, int assetPathResId) {
        // getString throws Resources.NotFoundException when the id names no string resource.
        return getTypeface(context, context.getString(assetPathResId));
    }
}
