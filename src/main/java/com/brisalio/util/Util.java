package com.brisalio.util;

import android.content.Context;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Small helpers shared across the app.
 */
public abstract class Util {

    /**
     * The entry for the current content language, falling back to "en".
     */
    @Nullable
    public static <T> T byLanguage(Map<String, T> keyedValues) {
        return Datastore.byLanguage(keyedValues, Datastore.get_language());
    }

    /**
     * Parses a decimal int; text that is not a number gives 0.
     */
    public static int parseInt32(String text) {
        try {
            // Whitespace around the number is allowed. Numbers outside the int range also throw
            // NumberFormatException and give 0. Null text is not caught.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Parses a decimal long; text that is not a number gives 0.
     */
    public static long parseInt64(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The name of the locale's language in the app's current language, from its LABEL_LANGUAGE_XX
     * string. The content uses codes that are no ISO codes (hk, tw, zt), so the strings come
     * first; a language without one falls back to its name in its own language.
     */
    public static String getLocalizedLanguage(Locale locale) {
        // The language tag gives the current codes ("he", "id"), where Android's getLanguage()
        // gives the old ones ("iw", "in").
        String code = locale.toLanguageTag().split("-")[0];
        Context context = Autour.getAndroidApplication();
        // Locale.US keeps the upper-casing independent of the default locale, where a Turkish one
        // would turn "id" into "İD". getIdentifier gives 0 when no such string exists.
        int id = context.getResources().getIdentifier("LABEL_LANGUAGE_" + code.toUpperCase(Locale.US), "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id);
        }
        String name = locale.getDisplayLanguage(locale);
        // An unknown code gives an empty name, so the code itself is shown. Names like "français"
        // get a capital first letter.
        return name.isEmpty() ? code : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * Strips diacritics, e.g. "Café Ägypten" gives "Cafe Agypten".
     */
    public static String removeAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }
}
