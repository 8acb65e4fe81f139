/*
 * Display helpers for text. They format byte sizes in whole KB or MB and swap a-z for entries of a
 * small-caps table. They style spans through Html.fromHtml and detect right-to-left locales to
 * insert Unicode directional marks (U+200E left-to-right, U+200F right-to-left). They also extract
 * filename extensions, and strf formats with Locale.US so numbers do not follow the device locale.
 */
package com.brisalio.util;

import android.os.Build;
import android.text.Html;

import com.google.common.base.Strings;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public abstract class StringUtils {
    private static final int MB = 1048576;
    private static final int kB = 1024;
    private static final char[] smallCaps = {'\u1d00','\u0299','\u1d04','\u1d05','\u1d07','\ua730','\u0262','\u029c','\u026a','\u1d0a','\u1d0b','\u029f','\u1d0d','\u0274','\u1d0f','\u1d18','\uef0c','\u0280','\ua731','\u1d1b','\u1d1c','\u1d20','\u1d21','\uef11','\u028f','\u1d22'};
    private static final Pattern FILENAME_EXTENSION = Pattern.compile("^(?:.*/)?[^/]*\\.([^/\\.]*)$");

    /**
     * Integer division truncates: 5000 bytes gives 4KB, 3000000 gives 2MB, 0 gives 0MB, and
     * anything from 1 to 1023 gives 0KB.
     */
    public static String byteSize(long bytes) {
        if (bytes == 0 || bytes >= MB)
            return String.format(getNumberDisplayLocale(), "%dMB", bytes / MB);
        else
            return String.format(getNumberDisplayLocale(), "%dKB", bytes / kB);
    }

    public static String smallCaps(String str) {
        //Convert lowercase a-z to small caps
        char[] charArr = str.toCharArray();
        for (int i=0; i < charArr.length; i++) {
            // Only ASCII a to z is replaced, by position c - 'a' in the 26-entry table; other
            // characters stay unchanged.
            if (charArr[i] >= 'a' && charArr[i] <= 'z')
                charArr[i] = smallCaps[charArr[i] - 'a'];
        }
        return String.valueOf(charArr);
    }

    /**
     * Wraps a CharSequence in a styled Span described by a valid CSS string
     *
     * @param charSequence The CharSequence to wrap
     * @param cssString The inline style declaration
     *
     * @return A Spannable containing the styled charSequence
     */
    public static CharSequence spanCSS(CharSequence charSequence, String cssString) {
        // charSequence is inserted as text into the markup, so any HTML it contains is parsed as
        // well.
        return Html.fromHtml(String.format(Locale.US, "<span style='%s'>%s</span>", cssString, charSequence));
    }

    /**
     * Languages match by prefix of the language code. Both old and new codes are listed because
     * Java may report he as iw and yi as ji.
     */
    private static String[] RIGHT_TO_LEFT_LANGUAGES = {"he", "iw", "yi", "ji", "ar", "fa", "ur"};
    public static boolean isLocaleRightToLeft() {
        return isLocaleRightToLeft(Locale.getDefault());
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean isLocaleRightToLeft(Locale locale) {
        //noinspection AndroidLintDefaultLocale
        String language = locale.getLanguage();
        for (int i=0; i < RIGHT_TO_LEFT_LANGUAGES.length; i++) {
            if (language.startsWith(RIGHT_TO_LEFT_LANGUAGES[i]))
                return true;
        }
        return false;
    }

    public static Locale getNumberDisplayLocale() {
        //For Arabic, display Western numbers by using the US locale.

        Locale currentLocale = Locale.getDefault();
        // Only the exact language ar switches to US number formatting.
        if ("ar".equals(currentLocale.getLanguage()))
            return Locale.US;

        return currentLocale;
    }

    public static CharSequence stringWithDirectionalMark(CharSequence charSequence) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return charSequence.toString();
        if (charSequence == null)
            return null;
        if (charSequence.length() == 0)
            return "";

        char firstChar = charSequence.charAt(0);
        if (firstChar == '\u200e' || firstChar == '\u200f')
            return charSequence.toString();

        // No mark is added when the text already starts with one. Otherwise abc in a right-to-left
        // locale becomes U+200F followed by abc.
        return isLocaleRightToLeft() ? "\u200f"+charSequence : "\u200e"+charSequence;
    }

    public static CharSequence stringWithParagraphDirectionalMarks(CharSequence charSequence) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return charSequence.toString();
        if (charSequence == null)
            return null;
        if (charSequence.length() == 0)
            return "";

        char directionalMark = isLocaleRightToLeft() ? '\u200F' : '\u200E';
        StringBuilder inputBuilder = new StringBuilder(charSequence);
        int i = 0;
        // Puts a mark at the start and after every pair of newlines, unless a mark is already
        // there. For example, a, two newlines, b becomes mark, a, two newlines, mark, b. indexOf
        // returning -1 ends the loop, and text ending in two newlines gets no trailing mark.
        while (i >= 0 && i < inputBuilder.length()) {
            char currentChar = inputBuilder.charAt(i);
            if (currentChar != '\u200E' && currentChar != '\u200F') {
                inputBuilder.insert(i++, directionalMark);
            }
            i = inputBuilder.indexOf("\n\n", i);
            if (i >= 0)
                i += 2;//Start looking after the two newlines
        }
        return inputBuilder.toString();
    }

    @Nullable
    public static String getExtension(String filename) {
        // The extension is the text after the last dot of the last path segment. a/b.tar.gz gives
        // gz, and file. gives an empty string, which getExtensionString turns into "". Both file
        // and dir.v2/file give null, because their last segment has no dot.
        Matcher name = FILENAME_EXTENSION.matcher(filename);
        if (!name.matches())
            return null;

        return name.group(1);
    }

    public static String getExtensionString(String filename) {
        String extension = getExtension(filename);
        if (Strings.isNullOrEmpty(extension))
            return "";

        return "."+extension;
    }

    /**
     * This single-argument overload is chosen over the varargs one, so strf("%s", null) formats
     * one null argument and prints null.
     */
    public static String strf(String format, @Nullable Object arg) {
        return String.format(Locale.US, format, arg);
    }

    public static String strf(String format, @Nullable Object... args) {
        return String.format(Locale.US, format, args);
    }

}
