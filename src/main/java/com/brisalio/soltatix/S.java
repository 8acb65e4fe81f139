/*
 * Turns each R.string resource id into its text by calling getString on the object returned by
 * Autour.getAndroidApplication(), with one static method per id. Each method looks at the length
 * of its varargs array to pick one of the two getString overloads. An empty array reads the text
 * as stored. Any other length formats the text with the values in the order given. If the values
 * are too few or of the wrong type for the text's format specifiers, the formatter throws, and
 * values left over are ignored.
 */
package com.brisalio.soltatix;

import com.brisalio.autour.Autour;

/**
 * Accessors for the application's R.string resources; the arguments,
 * if any, are used as format arguments.
 */
public class S {
    /**
     * Called as ABOUT_MORE_BUTTON_LABEL(), Java passes a zero-length array, so the first branch
     * returns the resource text with no formatting at all.
     */
    public static String ABOUT_MORE_BUTTON_LABEL(Object... args) {
        // The length test keeps an empty array away from the formatting overload. With that
        // overload, any % specifier in the text would need a value and would throw without one. On
        // this branch such a % is returned literally instead.
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ABOUT_MORE_BUTTON_LABEL);
        } else {
            // Reached with one or more values, for example (7), which fills the first placeholder
            // of the text; values beyond the placeholders are ignored by the formatter.
            return Autour.getAndroidApplication().getString(R.string.ABOUT_MORE_BUTTON_LABEL, args);
        }
    }
    /**
     * A literal %% in R.string.ABOUT_TEXT1 comes back as %% from the no-argument call but as a
     * single % once any argument is given, because only the second branch formats.
     */
    public static String ABOUT_TEXT1(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ABOUT_TEXT1);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ABOUT_TEXT1, args);
        }
    }
    /**
     * ABOUT_TEXT2() with no values and ABOUT_TEXT2("x") read the same id; they return the same
     * characters whenever the stored text contains no % sign.
     */
    public static String ABOUT_TEXT2(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ABOUT_TEXT2);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ABOUT_TEXT2, args);
        }
    }
    /**
     * ABOUT_TITLE((Object) null) builds a one-element array holding null, so it takes the
     * formatting branch, where a %s placeholder would render as the word null.
     */
    public static String ABOUT_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ABOUT_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ABOUT_TITLE, args);
        }
    }
    /**
     * ACCESSIBILITY_IMAGE(null) without a cast passes a null array, and args.length then throws
     * NullPointerException before any resource is read.
     */
    public static String ACCESSIBILITY_IMAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_IMAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_IMAGE, args);
        }
    }
    /**
     * ACCESSIBILITY_OF(2, 9) builds args {2, 9} with autoboxed Integers and formats
     * R.string.ACCESSIBILITY_OF with them in that order; a positional specifier such as %2$d would
     * pick 9.
     */
    public static String ACCESSIBILITY_OF(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_OF);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_OF, args);
        }
    }
    /**
     * ACCESSIBILITY_X_MINUTES(5) gives args of length 1, so the else branch formats the resource
     * with the Integer 5; if the text has no placeholder the 5 is simply dropped.
     */
    public static String ACCESSIBILITY_X_MINUTES(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_X_MINUTES);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_X_MINUTES, args);
        }
    }
    /**
     * If R.string.ACCESSIBILITY_X_SECONDS holds a %d placeholder, a call with a String such as
     * ("5") throws IllegalFormatConversionException from the formatter rather than returning text.
     */
    public static String ACCESSIBILITY_X_SECONDS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_X_SECONDS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_X_SECONDS, args);
        }
    }
    /**
     * An existing Object[] can be passed straight through: APPLICATION_TITLE(new Object[0]) takes
     * the unformatted branch, just like a call with no arguments.
     */
    public static String APPLICATION_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.APPLICATION_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.APPLICATION_TITLE, args);
        }
    }
    /**
     * APP_INFO(new Object[]{"a", 1}) spreads into two format values, whereas an int[] such as new
     * int[]{1, 2} is not spread and arrives as a single value.
     */
    public static String APP_INFO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.APP_INFO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.APP_INFO, args);
        }
    }
    /**
     * AUTOTRIGGER_POPUP_KILOMETERS(1.5) autoboxes to a Double; under a %.1f placeholder the
     * decimal separator depends on the locale used for formatting, so it may print 1,5 rather than
     * 1.5.
     */
    public static String AUTOTRIGGER_POPUP_KILOMETERS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.AUTOTRIGGER_POPUP_KILOMETERS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.AUTOTRIGGER_POPUP_KILOMETERS, args);
        }
    }
    /**
     * If the text of R.string.AUTOTRIGGER_POPUP_METERS expects one number and the call passes
     * none, the first branch returns the placeholder unformatted instead of throwing.
     */
    public static String AUTOTRIGGER_POPUP_METERS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.AUTOTRIGGER_POPUP_METERS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.AUTOTRIGGER_POPUP_METERS, args);
        }
    }
    /**
     * BASIC_MODE_DESCRIPTION() returns whatever getString(int) returns for
     * R.string.BASIC_MODE_DESCRIPTION, with no trimming or other change applied here.
     */
    public static String BASIC_MODE_DESCRIPTION(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BASIC_MODE_DESCRIPTION);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BASIC_MODE_DESCRIPTION, args);
        }
    }
    /**
     * With three values, as in BASIC_MODE_ENTER("a", "b", "c"), args has length 3 and all three go
     * to the formatter in order.
     */
    public static String BASIC_MODE_ENTER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BASIC_MODE_ENTER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BASIC_MODE_ENTER, args);
        }
    }
    /**
     * The two branches differ only in the getString overload; the resource id
     * R.string.BASIC_MODE_HEADING is the same in both, so renaming it means changing both lines.
     */
    public static String BASIC_MODE_HEADING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BASIC_MODE_HEADING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BASIC_MODE_HEADING, args);
        }
    }
    /**
     * BASIC_MODE_SUBTITLE(0) has length 1 even though the value is zero, so the formatting branch
     * runs; the test looks at the count of values, never their content.
     */
    public static String BASIC_MODE_SUBTITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BASIC_MODE_SUBTITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BASIC_MODE_SUBTITLE, args);
        }
    }
    /**
     * Callers that build the argument array at run time get the unformatted text whenever their
     * array ends up empty, and formatted text otherwise.
     */
    public static String BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TEXT, args);
        }
    }
    /**
     * BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TITLE("x") formats even when the title has no
     * placeholders; the formatter then returns the text with any %% reduced to %.
     */
    public static String BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_AND_LOCATION_SERVICES_DISABLED_TITLE, args);
        }
    }
    /**
     * Every call allocates a varargs array, including the empty one for a plain call, before the
     * length test chooses the overload.
     */
    public static String BLUETOOTH_DISABLED_TEXT_ANDROID(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TEXT_ANDROID);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TEXT_ANDROID, args);
        }
    }
    /**
     * The method reads R.string.BLUETOOTH_DISABLED_TEXT_IOS through the same Android lookup as
     * every other accessor; nothing here checks the platform.
     */
    public static String BLUETOOTH_DISABLED_TEXT_IOS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TEXT_IOS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TEXT_IOS, args);
        }
    }
    /**
     * Mixed types are allowed: BLUETOOTH_DISABLED_TITLE("x", 3, true) passes a String, an Integer
     * and a Boolean, each matched to placeholders by position.
     */
    public static String BLUETOOTH_DISABLED_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_DISABLED_TITLE, args);
        }
    }
    /**
     * A %s placeholder accepts any value; for most objects the formatter prints toString(), and
     * for null it prints null.
     */
    public static String BLUETOOTH_UNSUPPORTED_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_UNSUPPORTED_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_UNSUPPORTED_TEXT, args);
        }
    }
    /**
     * BLUETOOTH_UNSUPPORTED_TITLE('c') autoboxes to a Character, which suits a %c or %s
     * placeholder but makes a %d placeholder throw.
     */
    public static String BLUETOOTH_UNSUPPORTED_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_UNSUPPORTED_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_UNSUPPORTED_TITLE, args);
        }
    }
    /**
     * BUTTON_SETTINGS() and BUTTON_SETTINGS(new Object[]{}) give the same result, since both reach
     * the first branch with length 0.
     */
    public static String BUTTON_SETTINGS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.BUTTON_SETTINGS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.BUTTON_SETTINGS, args);
        }
    }
    /**
     * Exceptions from the lookup or the formatter are not caught here; they reach the caller of
     * CAMERA_DISABLED_TEXT unchanged.
     */
    public static String CAMERA_DISABLED_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_DISABLED_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_DISABLED_TEXT, args);
        }
    }
    /**
     * CAMERA_FILTER(10L) passes a Long; %d accepts Long as well as Integer, so either boxed type
     * formats the same digits.
     */
    public static String CAMERA_FILTER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_FILTER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_FILTER, args);
        }
    }
    /**
     * Callers that keep the returned String keep that text; a later call is needed to read
     * R.string.CAMERA_FILTER_NONE again.
     */
    public static String CAMERA_FILTER_NONE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_FILTER_NONE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_FILTER_NONE, args);
        }
    }
    /**
     * CAMERA_FRAMES(3, 12) formats with two values; if the text has only one placeholder the 12 is
     * ignored, and if it has three the formatter throws MissingFormatArgumentException.
     */
    public static String CAMERA_FRAMES(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_FRAMES);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_FRAMES, args);
        }
    }
    /**
     * An argument list of length 1 or more is passed on as the same array; this method does not
     * copy, filter or reorder it.
     */
    public static String CAMERA_QR_NOT_RECOGNIZED_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_QR_NOT_RECOGNIZED_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_QR_NOT_RECOGNIZED_TEXT, args);
        }
    }
    /**
     * If CAMERA_QR_TEXT is called with a value but its text holds a % followed by a letter that is
     * no conversion, the formatter throws UnknownFormatConversionException; the no-argument call
     * returns that text as stored.
     */
    public static String CAMERA_QR_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_QR_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_QR_TEXT, args);
        }
    }
    /**
     * CAMERA_SAVE() performs one lookup of R.string.CAMERA_SAVE and returns it; this method has no
     * fallback text.
     */
    public static String CAMERA_SAVE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_SAVE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_SAVE, args);
        }
    }
    /**
     * CAMERA_SAVED("a.jpg") takes the second branch and gives that string to the formatter as the
     * only value.
     */
    public static String CAMERA_SAVED(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_SAVED);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_SAVED, args);
        }
    }
    /**
     * Width and flags in the resource text, such as %3d, apply only on the formatting branch; with
     * CAMERA_STICKERS(7) that specifier would yield two spaces then 7.
     */
    public static String CAMERA_STICKERS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_STICKERS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_STICKERS, args);
        }
    }
    /**
     * CAMERA_TITLE(1, 2) and CAMERA_TITLE(2, 1) can return different strings, since values are
     * matched to placeholders by position, not by type.
     */
    public static String CAMERA_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CAMERA_TITLE, args);
        }
    }
    /**
     * CANCEL() reads R.string.CANCEL; it is a separate resource from R.string.LABEL_CANCEL read by
     * LABEL_CANCEL, so the two can hold different text.
     */
    public static String CANCEL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CANCEL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CANCEL, args);
        }
    }
    /**
     * A hexadecimal %x placeholder would show CHOOSE_LANGUAGE(255) as ff; the resource text
     * chooses the conversion, never this method.
     */
    public static String CHOOSE_LANGUAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CHOOSE_LANGUAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CHOOSE_LANGUAGE, args);
        }
    }
    /**
     * CONTENT_UNLOCK_BADGE(-4) keeps the sign: the boxed Integer -4 reaches the formatter
     * unchanged, and %d would print -4.
     */
    public static String CONTENT_UNLOCK_BADGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_BADGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_BADGE, args);
        }
    }
    /**
     * With a %s placeholder, CONTENT_UNLOCK_DESCRIPTION(new StringBuilder("x")) prints x, because
     * the formatter calls toString() on the value.
     */
    public static String CONTENT_UNLOCK_DESCRIPTION(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_DESCRIPTION);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_DESCRIPTION, args);
        }
    }
    /**
     * CONTENT_UNLOCK_HINT("ab") with a %.1s placeholder prints a, since precision on %s cuts the
     * value to that many characters.
     */
    public static String CONTENT_UNLOCK_HINT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_HINT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_HINT, args);
        }
    }
    /**
     * CONTENT_UNLOCK_TITLE(3.0f) boxes a Float, which %f accepts; 3.0f through %.2f would print
     * 3.00, with the separator of the formatting locale.
     */
    public static String CONTENT_UNLOCK_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_TITLE, args);
        }
    }
    /**
     * CONTENT_UNLOCK_WRONG(2, 3) with a text using %1$d twice and no %2$d prints 2 twice and
     * ignores 3, since indexed specifiers may reuse or skip values.
     */
    public static String CONTENT_UNLOCK_WRONG(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_WRONG);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CONTENT_UNLOCK_WRONG, args);
        }
    }
    /**
     * Passing list.toArray() spreads a list's elements as separate values; passing the List itself
     * sends one value whose %s output is the list's toString().
     */
    public static String CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE, args);
        }
    }
    /**
     * CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE() returns the stored text verbatim; any %1$s
     * in it stays visible because the no-argument path skips formatting.
     */
    public static String CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE, args);
        }
    }
    /**
     * DELETE_DOWNLOAD_DIALOG("tour", 12) would fill, in order, a first %s and a second %d;
     * swapping the values makes %d meet a String and throw IllegalFormatConversionException.
     */
    public static String DELETE_DOWNLOAD_DIALOG(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DELETE_DOWNLOAD_DIALOG);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DELETE_DOWNLOAD_DIALOG, args);
        }
    }
    /**
     * Both branches go through the object returned by Autour.getAndroidApplication(), which is
     * fetched again on every call rather than stored in a field.
     */
    public static String DELETE_DOWNLOAD_DIALOG_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DELETE_DOWNLOAD_DIALOG_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DELETE_DOWNLOAD_DIALOG_TITLE, args);
        }
    }
    /**
     * DIALOG_ADMIN_TITLE(Integer.MAX_VALUE) formats 2147483647 under %d; no value can overflow
     * here because nothing is computed from it.
     */
    public static String DIALOG_ADMIN_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_ADMIN_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_ADMIN_TITLE, args);
        }
    }
    /**
     * The formatting path builds a new String even if no placeholder is present; the plain path
     * returns what getString(int) gives back.
     */
    public static String DIALOG_BLUETOOTH_MESSAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_MESSAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_MESSAGE, args);
        }
    }
    /**
     * A %n in the resource becomes the platform line separator on the formatting path only;
     * DIALOG_BLUETOOTH_TITLE() leaves it as the two characters %n.
     */
    public static String DIALOG_BLUETOOTH_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_TITLE, args);
        }
    }
    /**
     * DIALOG_QUIZ_REGION_HINT("eu") is formatted; %S in the text would print the value upper-cased
     * as EU, and %s as given.
     */
    public static String DIALOG_QUIZ_REGION_HINT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_QUIZ_REGION_HINT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_QUIZ_REGION_HINT, args);
        }
    }
    /**
     * A value containing %, such as DIALOG_QUIZ_SCREEN_NAME_HINT("50%"), is printed as given; the
     * formatter parses % signs only in the resource text, never in the values.
     */
    public static String DIALOG_QUIZ_SCREEN_NAME_HINT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_QUIZ_SCREEN_NAME_HINT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_QUIZ_SCREEN_NAME_HINT, args);
        }
    }
    /**
     * DIALOG_TEXT_DOWNLOADING(45) with a %d%% pattern would give 45%; with no argument the same
     * text would come back as the raw %d%% pattern.
     */
    public static String DIALOG_TEXT_DOWNLOADING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TEXT_DOWNLOADING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TEXT_DOWNLOADING, args);
        }
    }
    /**
     * DIALOG_TEXT_LANGUAGE(LABEL_LANGUAGE_FR()) nests accessors: the inner call resolves first
     * with no values, then its String becomes the one value for the outer format.
     */
    public static String DIALOG_TEXT_LANGUAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TEXT_LANGUAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TEXT_LANGUAGE, args);
        }
    }
    /**
     * DIALOG_TITLE_DOWNLOAD(1, 2, 3, 4) compiles for any count of values; whether the count fits
     * the text is only checked by the formatter at run time.
     */
    public static String DIALOG_TITLE_DOWNLOAD(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_DOWNLOAD);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_DOWNLOAD, args);
        }
    }
    /**
     * DIALOG_TITLE_FAILED(e.getMessage()) may pass a null message; that still counts as one value
     * and prints null under %s.
     */
    public static String DIALOG_TITLE_FAILED(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_FAILED);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_FAILED, args);
        }
    }
    /**
     * DIALOG_TITLE_LANGUAGE() returns one lookup of R.string.DIALOG_TITLE_LANGUAGE, separate from
     * the ids read by the two DIALOG_TITLE_LANGUAGE_CHANGE_ methods below.
     */
    public static String DIALOG_TITLE_LANGUAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE, args);
        }
    }
    /**
     * DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY and its _OPTIONAL sibling read different ids; callers
     * pick between them, as this class holds no flag to choose one.
     */
    public static String DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY, args);
        }
    }
    /**
     * DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL("de") would format with that string as the single
     * value; this method does not check what the value names.
     */
    public static String DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL, args);
        }
    }
    /**
     * R.string.DIALOG_TITLE_PLEASE_WAIT is distinct from R.string.PLEASE_WAIT read by PLEASE_WAIT,
     * so each can be translated or changed on its own.
     */
    public static String DIALOG_TITLE_PLEASE_WAIT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_PLEASE_WAIT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_PLEASE_WAIT, args);
        }
    }
    /**
     * DIALOG_TITLE_SELECT_PACK(2) under %-4d left-justifies 2 in four columns, giving 2 followed
     * by three spaces.
     */
    public static String DIALOG_TITLE_SELECT_PACK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_SELECT_PACK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_SELECT_PACK, args);
        }
    }
    /**
     * DIALOG_TOUR_DOWNLOAD("A", 25.5) boxes the second value as a Double, so a %d for it would
     * throw IllegalFormatConversionException while %s or %f would not.
     */
    public static String DIALOG_TOUR_DOWNLOAD(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_DOWNLOAD);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_DOWNLOAD, args);
        }
    }
    /**
     * With a %,d placeholder, DIALOG_TOUR_DOWNLOADING(12000) groups digits according to the
     * formatting locale, for example 12,000 or 12.000.
     */
    public static String DIALOG_TOUR_DOWNLOADING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_DOWNLOADING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_DOWNLOADING, args);
        }
    }
    /**
     * DIALOG_TOUR_NOT_DOWNLOADED() formats nothing, so it can be called for any text, even one
     * whose placeholders the caller has no values for.
     */
    public static String DIALOG_TOUR_NOT_DOWNLOADED(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_NOT_DOWNLOADED);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_NOT_DOWNLOADED, args);
        }
    }
    /**
     * DOWNLOADING_DOTS(3) sends 3 to the formatter; if the text has no placeholder, the result is
     * the formatted text alone and the 3 is unused.
     */
    public static String DOWNLOADING_DOTS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS, args);
        }
    }
    /**
     * DOWNLOAD_CONFIRM("12", MEGABYTES()) mixes a literal with another accessor's result; both are
     * plain Strings to the formatter, filled left to right.
     */
    public static String DOWNLOAD_CONFIRM(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_CONFIRM);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_CONFIRM, args);
        }
    }
    /**
     * DOWNLOAD_FAILED(404) boxes 404 as an Integer; under %d it prints 404, under %x it prints
     * 194.
     */
    public static String DOWNLOAD_FAILED(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED, args);
        }
    }
    /**
     * DOWNLOAD_FAILED_FATAL() cannot fail on formatting, since it never formats; only the lookup
     * itself can throw.
     */
    public static String DOWNLOAD_FAILED_FATAL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_FATAL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_FATAL, args);
        }
    }
    /**
     * With a Locale as the value, DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE(Locale.FRANCE)
     * prints fr_FR under %s, the Locale's toString().
     */
    public static String DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE, args);
        }
    }
    /**
     * DOWNLOAD_FAILED_MANDATORY(x, y) evaluates x and y before the method body runs, so any
     * exception they throw happens before R.string.DOWNLOAD_FAILED_MANDATORY is read.
     */
    public static String DOWNLOAD_FAILED_MANDATORY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_MANDATORY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_MANDATORY, args);
        }
    }
    /**
     * DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE(true) boxes a Boolean; %b prints true, and %b with a
     * null value prints false.
     */
    public static String DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE, args);
        }
    }
    /**
     * DOWNLOAD_FAILED_NO_CONNECTION_TITLE("x") with %b prints true, since %b yields true for any
     * non-null value that is not a Boolean.
     */
    public static String DOWNLOAD_FAILED_NO_CONNECTION_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONNECTION_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONNECTION_TITLE, args);
        }
    }
    /**
     * DOWNLOAD_FAILED_NO_CONTENT(0.5) under %.0f rounds half up and prints 1; under %s it prints
     * 0.5.
     */
    public static String DOWNLOAD_FAILED_NO_CONTENT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONTENT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONTENT, args);
        }
    }
    /**
     * DOWNLOAD_FAILED_NO_LANGUAGE("en", "de") passes two values; only as many are used as the text
     * has specifiers for.
     */
    public static String DOWNLOAD_FAILED_NO_LANGUAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_LANGUAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_LANGUAGE, args);
        }
    }
    /**
     * DOWNLOAD_FAILED_VERSION_DEPRECATED("x") sends a String, so a %d in the text would throw; a
     * numeric placeholder needs a boxed number such as (2).
     */
    public static String DOWNLOAD_FAILED_VERSION_DEPRECATED(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED, args);
        }
    }
    /**
     * DOWNLOAD_IS_NEEDED(150L) boxes a Long; %d prints 150, and %,d prints 150 too, as grouping
     * only appears from four digits up.
     */
    public static String DOWNLOAD_IS_NEEDED(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_NEEDED);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_NEEDED, args);
        }
    }
    /**
     * DOWNLOAD_IS_OPTIONAL(KILOBYTES(512)) formats R.string.KILOBYTES with 512 first, then passes
     * that String as the single value here.
     */
    public static String DOWNLOAD_IS_OPTIONAL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_OPTIONAL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_OPTIONAL, args);
        }
    }
    /**
     * DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY(300, 120) keeps order: 300 fills the first plain
     * placeholder or %1$, and 120 fills the second or %2$.
     */
    public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY, args);
        }
    }
    /**
     * DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL(Long.MAX_VALUE) prints 9223372036854775807 under %d;
     * the value is passed through, so no arithmetic here can overflow.
     */
    public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL, args);
        }
    }
    /**
     * DOWNLOAD_REMAINING(7) with %02d prints 07, as the zero flag pads to a width of two.
     */
    public static String DOWNLOAD_REMAINING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_REMAINING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_REMAINING, args);
        }
    }
    /**
     * DOWNLOAD_RETRY(2, 5) fills placeholders with 2 then 5; the method inspects neither value, it
     * only checks that there is at least one.
     */
    public static String DOWNLOAD_RETRY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY, args);
        }
    }
    /**
     * DOWNLOAD_RETRY_TITLE(null, null) passes two nulls as values, which print as null under %s
     * and as false under %b.
     */
    public static String DOWNLOAD_RETRY_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY_TITLE, args);
        }
    }
    /**
     * DOWNLOAD_TITLE("a") with a text holding %2$s throws MissingFormatArgumentException, since
     * index 2 asks for a second value that was not given.
     */
    public static String DOWNLOAD_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_TITLE, args);
        }
    }
    /**
     * DOWNLOAD_WAITING(1) and DOWNLOAD_WAITING(1, 1) give the same result when the text has one
     * placeholder, the second 1 being ignored.
     */
    public static String DOWNLOAD_WAITING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_WAITING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_WAITING, args);
        }
    }
    /**
     * ERROR_HOME_LINK_NOT_SET(uri) with an android.net.Uri value prints the Uri's toString() under
     * %s.
     */
    public static String ERROR_HOME_LINK_NOT_SET(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ERROR_HOME_LINK_NOT_SET);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ERROR_HOME_LINK_NOT_SET, args);
        }
    }
    /**
     * ERR_ASSET_DOWNLOAD_FAILED("id", exception) would print the exception's toString() under %s,
     * which is its class name followed by its message when it has one.
     */
    public static String ERR_ASSET_DOWNLOAD_FAILED(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_DOWNLOAD_FAILED);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_DOWNLOAD_FAILED, args);
        }
    }
    /**
     * ERR_ASSET_WITH_ID_DOESNT_EXIST(42) and ERR_ASSET_WITH_ID_DOESNT_EXIST("42") print the same
     * under %s, but only the Integer works under %d.
     */
    public static String ERR_ASSET_WITH_ID_DOESNT_EXIST(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST, args);
        }
    }
    /**
     * ERR_INVALID_URL("a b") prints the value as given under %s; the formatter does not escape or
     * encode anything it inserts.
     */
    public static String ERR_INVALID_URL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ERR_INVALID_URL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ERR_INVALID_URL, args);
        }
    }
    /**
     * ERR_MAP_IMAGE_IS_NULL() is the only form that needs no values; any value given, even an
     * unused one, sends the text through the formatter.
     */
    public static String ERR_MAP_IMAGE_IS_NULL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IMAGE_IS_NULL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IMAGE_IS_NULL, args);
        }
    }
    /**
     * ERR_MAP_IS_NULL(x) with an Object variable x holding null is still one value, so %s prints
     * null. An uncast null literal instead becomes the array itself and throws before the lookup.
     */
    public static String ERR_MAP_IS_NULL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IS_NULL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IS_NULL, args);
        }
    }
    /**
     * FAVOURITES_TEXT_EMPTY(0L, 0) passes a Long and an Integer; both print 0 under %d, but %c
     * would throw for the Long.
     */
    public static String FAVOURITES_TEXT_EMPTY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.FAVOURITES_TEXT_EMPTY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.FAVOURITES_TEXT_EMPTY, args);
        }
    }
    /**
     * FAVOURITES_TITLE(1234.5) under %e prints 1.234500e+03 in scientific notation, with the
     * separator of the formatting locale.
     */
    public static String FAVOURITES_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.FAVOURITES_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.FAVOURITES_TITLE, args);
        }
    }
    /**
     * FOOT(3) formats once with 3; it does not pick a singular or plural form, since getString,
     * unlike getQuantityString, has no quantity input.
     */
    public static String FOOT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.FOOT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.FOOT, args);
        }
    }
    /**
     * HEAD(1) and HEAD(2) use the same text from R.string.HEAD; any difference between them comes
     * only from the value placed in a placeholder.
     */
    public static String HEAD(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.HEAD);
        } else {
            return Autour.getAndroidApplication().getString(R.string.HEAD, args);
        }
    }
    /**
     * IAP_BUTTON_DOWNLOAD(new BigDecimal("1.995")) under %.2f prints 2.00, since the formatter
     * rounds BigDecimal values half up; the String "1.995" under %s prints unchanged.
     */
    public static String IAP_BUTTON_DOWNLOAD(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_DOWNLOAD);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_DOWNLOAD, args);
        }
    }
    /**
     * IAP_BUTTON_RESTORE("a") under %h prints 61, the hex form of "a".hashCode(), which is 97.
     */
    public static String IAP_BUTTON_RESTORE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_RESTORE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_RESTORE, args);
        }
    }
    /**
     * IAP_BUTTON_UNAVAILABLE(someList.toArray()) takes the first branch when the list is empty and
     * the second when it is not.
     */
    public static String IAP_BUTTON_UNAVAILABLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_UNAVAILABLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_UNAVAILABLE, args);
        }
    }
    /**
     * IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE(2048, 1024) puts 2048 first; reversing the values
     * reverses what a %1$d and %2$d pair would show.
     */
    public static String IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE, args);
        }
    }
    /**
     * IAP_DOWNLOAD_RETRY(8) under %o prints 10, the octal form, while under %d it prints 8.
     */
    public static String IAP_DOWNLOAD_RETRY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_RETRY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_RETRY, args);
        }
    }
    /**
     * IAP_PRICE_FREE(0.0) under %.2f prints 0.00 with the locale's separator; under %s it prints
     * 0.0 from Double.toString().
     */
    public static String IAP_PRICE_FREE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_PRICE_FREE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_PRICE_FREE, args);
        }
    }
    /**
     * IAP_UNAVAILABLE(code) with an Integer variable code holding null prints null even under %d,
     * since the formatter prints null for a null value with every conversion except %b.
     */
    public static String IAP_UNAVAILABLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE, args);
        }
    }
    /**
     * IAP_UNAVAILABLE_ERROR(-1) under %d prints -1; with the ( flag, as in %(d, it prints (1).
     */
    public static String IAP_UNAVAILABLE_ERROR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_ERROR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_ERROR, args);
        }
    }
    /**
     * IAP_UNAVAILABLE_GOOGLE_PLAY() reads the id once per call; keeping the returned String avoids
     * a repeat lookup when the same text is shown many times.
     */
    public static String IAP_UNAVAILABLE_GOOGLE_PLAY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_GOOGLE_PLAY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_GOOGLE_PLAY, args);
        }
    }
    /**
     * IAP_UNAVAILABLE_IOS(1, "x") and IAP_UNAVAILABLE_IOS("x", 1) can both succeed under %s %s,
     * yet show the values in swapped places.
     */
    public static String IAP_UNAVAILABLE_IOS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_IOS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_IOS, args);
        }
    }
    /**
     * IAP_UNAVAILABLE_NO_GOOGLE_PLAY(new Object[]{null}) is a one-element array, so it formats,
     * while IAP_UNAVAILABLE_NO_GOOGLE_PLAY((Object[]) null) throws at args.length.
     */
    public static String IAP_UNAVAILABLE_NO_GOOGLE_PLAY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_NO_GOOGLE_PLAY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_NO_GOOGLE_PLAY, args);
        }
    }
    /**
     * KEYPAD_TEXT_PROMPT(4) with %+d prints +4, as the plus flag always shows the sign.
     */
    public static String KEYPAD_TEXT_PROMPT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.KEYPAD_TEXT_PROMPT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.KEYPAD_TEXT_PROMPT, args);
        }
    }
    /**
     * KEYPAD_TEXT_TRY_AGAIN("1234") under %-6s prints 1234 followed by two spaces, since the -
     * flag left-justifies within the width.
     */
    public static String KEYPAD_TEXT_TRY_AGAIN(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.KEYPAD_TEXT_TRY_AGAIN);
        } else {
            return Autour.getAndroidApplication().getString(R.string.KEYPAD_TEXT_TRY_AGAIN, args);
        }
    }
    /**
     * KEYPAD_TITLE('#') boxes a Character; %c prints #, and %d would throw because the formatter
     * does not treat Character as an integral type.
     */
    public static String KEYPAD_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.KEYPAD_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.KEYPAD_TITLE, args);
        }
    }
    /**
     * KILOBYTES(1536 / 1024) passes 1 because integer division runs before the call; pass 1536 /
     * 1024.0 to send 1.5 as a Double.
     */
    public static String KILOBYTES(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.KILOBYTES);
        } else {
            return Autour.getAndroidApplication().getString(R.string.KILOBYTES, args);
        }
    }
    /**
     * KILOMETER(3) and KILOMETER(3.0) differ: the first boxes an Integer, which %f rejects, and
     * the second a Double, which %d rejects.
     */
    public static String KILOMETER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.KILOMETER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.KILOMETER, args);
        }
    }
    /**
     * LABEL_A("b", "c") fills up to two placeholders in order; with one placeholder in the text,
     * only b appears.
     */
    public static String LABEL_A(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_A);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_A, args);
        }
    }
    /**
     * LABEL_ABOUT() and ABOUT_TITLE() read different ids, R.string.LABEL_ABOUT and
     * R.string.ABOUT_TITLE, so their texts are kept apart.
     */
    public static String LABEL_ABOUT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ABOUT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ABOUT, args);
        }
    }
    /**
     * LABEL_ADVERTISEMENT(obj) uses obj.toString() under %s; an object whose toString() throws
     * makes this method throw from inside the formatter.
     */
    public static String LABEL_ADVERTISEMENT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ADVERTISEMENT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ADVERTISEMENT, args);
        }
    }
    /**
     * LABEL_ALERT(1, 2, 3) with a text of %3$d %1$d prints 3 1, leaving 2 unused.
     */
    public static String LABEL_ALERT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ALERT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ALERT, args);
        }
    }
    /**
     * LABEL_ALL(new String[]{"a", "b"}) is spread into two values, because a String[] is
     * assignable to the Object[] parameter.
     */
    public static String LABEL_ALL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ALL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ALL, args);
        }
    }
    /**
     * LABEL_ALREADY_PURCHASED_THIS(new int[]{1, 2}) sends one value, the int[] itself, which %s
     * prints as its type-and-hash string rather than 1 and 2.
     */
    public static String LABEL_ALREADY_PURCHASED_THIS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ALREADY_PURCHASED_THIS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ALREADY_PURCHASED_THIS, args);
        }
    }
    /**
     * LABEL_ANSWER_MORE_QUICKLY(10, 20) with a text of %2$d-%1$d prints 20-10.
     */
    public static String LABEL_ANSWER_MORE_QUICKLY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ANSWER_MORE_QUICKLY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ANSWER_MORE_QUICKLY, args);
        }
    }
    /**
     * LABEL_BACK() is the no-value form; because nothing is formatted, a % in the text that was
     * not meant as a specifier is returned as it is.
     */
    public static String LABEL_BACK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_BACK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_BACK, args);
        }
    }
    /**
     * LABEL_BEGIN("x") sends the text through the formatter even if it holds no placeholder,
     * costing a parse of the text for the same result.
     */
    public static String LABEL_BEGIN(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_BEGIN);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_BEGIN, args);
        }
    }
    /**
     * LABEL_CANCEL(1.0e10) under %s prints 1.0E10 from Double.toString(), while %.0f prints
     * 10000000000.
     */
    public static String LABEL_CANCEL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_CANCEL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_CANCEL, args);
        }
    }
    /**
     * LABEL_CANCEL aside, LABEL_CLEAR((Object) "a") is the same call as LABEL_CLEAR("a"); the cast
     * matters only for null or array values.
     */
    public static String LABEL_CLEAR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_CLEAR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_CLEAR, args);
        }
    }
    /**
     * LABEL_CLOSE(new Object[]{new Object[]{1}}) passes one value, an Object[], which %s prints as
     * its type-and-hash string rather than 1.
     */
    public static String LABEL_CLOSE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_CLOSE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_CLOSE, args);
        }
    }
    /**
     * LABEL_CREDIT("x") with %10s right-justifies x after nine spaces, as width pads on the left
     * by default.
     */
    public static String LABEL_CREDIT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_CREDIT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_CREDIT, args);
        }
    }
    /**
     * LABEL_DELETE and LABEL_DELETE_THIS_TOUR read separate ids; neither calls the other.
     */
    public static String LABEL_DELETE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_DELETE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_DELETE, args);
        }
    }
    /**
     * LABEL_DELETE_THIS_TOUR(a, b) evaluates a then b, left to right, before the array is built
     * and the lookup runs.
     */
    public static String LABEL_DELETE_THIS_TOUR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_DELETE_THIS_TOUR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_DELETE_THIS_TOUR, args);
        }
    }
    /**
     * LABEL_DONE(100) with a text of %d%% prints 100%; the %% gives a single percent sign only on
     * this formatting path.
     */
    public static String LABEL_DONE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_DONE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_DONE, args);
        }
    }
    /**
     * LABEL_DOWNLOAD_THIS_TOUR(MEGABYTES(5)) nests two lookups: R.string.MEGABYTES is formatted
     * with 5 first, then its result fills this text.
     */
    public static String LABEL_DOWNLOAD_THIS_TOUR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_DOWNLOAD_THIS_TOUR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_DOWNLOAD_THIS_TOUR, args);
        }
    }
    /**
     * LABEL_EDIT(3) under %08.3f would throw, since %f needs a floating value and 3 is an Integer;
     * LABEL_EDIT(3.0) would print 0003.000.
     */
    public static String LABEL_EDIT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_EDIT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_EDIT, args);
        }
    }
    /**
     * LABEL_ENABLE(Boolean.FALSE) under %b prints false, and under %B prints FALSE.
     */
    public static String LABEL_ENABLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ENABLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ENABLE, args);
        }
    }
    /**
     * LABEL_FILTER_NEAR_ME(500) under %d prints 500; this method converts nothing, it only passes
     * the number through.
     */
    public static String LABEL_FILTER_NEAR_ME(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_NEAR_ME);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_NEAR_ME, args);
        }
    }
    /**
     * LABEL_FILTER_SHOW_ALL() and LABEL_ALL() read separate ids; changing one text leaves the
     * other unchanged.
     */
    public static String LABEL_FILTER_SHOW_ALL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_SHOW_ALL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_SHOW_ALL, args);
        }
    }
    /**
     * LABEL_FULLSCREEN("a") with a text holding %<s before any ordinary specifier throws
     * MissingFormatArgumentException, as %< refers back to a previous value.
     */
    public static String LABEL_FULLSCREEN(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_FULLSCREEN);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_FULLSCREEN, args);
        }
    }
    /**
     * LABEL_GAME(5) with %d and then %<d prints 5 twice, since %< reuses the value of the previous
     * specifier.
     */
    public static String LABEL_GAME(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_GAME);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_GAME, args);
        }
    }
    /**
     * LABEL_GET_READY(3, 2, 1) sends three values; ordinary specifiers take them in order, giving
     * 3, 2 and 1.
     */
    public static String LABEL_GET_READY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_GET_READY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_GET_READY, args);
        }
    }
    /**
     * LABEL_GOOD_JOB("x") with a text of %s and %s throws MissingFormatArgumentException at the
     * second %s, as only one value exists.
     */
    public static String LABEL_GOOD_JOB(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_GOOD_JOB);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_GOOD_JOB, args);
        }
    }
    /**
     * LABEL_IMAGE_SOURCE_CAMERA() shares no resource with SHARE_PHOTO_SOURCE_CAMERA(); each reads
     * its own id.
     */
    public static String LABEL_IMAGE_SOURCE_CAMERA(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_CAMERA);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_CAMERA, args);
        }
    }
    /**
     * LABEL_IMAGE_SOURCE_LIBRARY() returns the stored text; the varargs signature lets callers add
     * values later without changing this method.
     */
    public static String LABEL_IMAGE_SOURCE_LIBRARY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_LIBRARY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_LIBRARY, args);
        }
    }
    /**
     * LABEL_KEYCODE(66) under %d prints 66 and under %c prints B, as %c treats an Integer as a
     * code point.
     */
    public static String LABEL_KEYCODE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_KEYCODE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_KEYCODE, args);
        }
    }
    /**
     * LABEL_LANGUAGE_AR(1234) under %d may print digits other than 0 to 9 if the formatting locale
     * has its own digits, since the formatter localizes %d output.
     */
    public static String LABEL_LANGUAGE_AR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_AR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_AR, args);
        }
    }
    /**
     * LABEL_LANGUAGE_CA() reads R.string.LABEL_LANGUAGE_CA; every LABEL_LANGUAGE_ accessor here
     * has this same shape and differs only in the id.
     */
    public static String LABEL_LANGUAGE_CA(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CA);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CA, args);
        }
    }
    /**
     * LABEL_LANGUAGE_CS("x") sends the text through the formatter; a text with no % comes back the
     * same as from LABEL_LANGUAGE_CS().
     */
    public static String LABEL_LANGUAGE_CS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CS, args);
        }
    }
    /**
     * LABEL_LANGUAGE_CY is read through the Android resource lookup, so its text can come from a
     * locale-qualified values folder like any string resource.
     */
    public static String LABEL_LANGUAGE_CY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CY, args);
        }
    }
    /**
     * LABEL_LANGUAGE_DE(1.5) under %s prints 1.5, since %s uses Double.toString() and ignores the
     * locale, unlike %f.
     */
    public static String LABEL_LANGUAGE_DE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_DE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_DE, args);
        }
    }
    /**
     * LABEL_LANGUAGE_EN() takes the first branch; the result is the text for
     * R.string.LABEL_LANGUAGE_EN under the lookup's current configuration.
     */
    public static String LABEL_LANGUAGE_EN(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_EN);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_EN, args);
        }
    }
    /**
     * LABEL_LANGUAGE_ES("a", "b") fills placeholders in order; only the text decides how many of
     * the two appear.
     */
    public static String LABEL_LANGUAGE_ES(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ES);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ES, args);
        }
    }
    /**
     * LABEL_LANGUAGE_FI(1000000) under %,d groups digits by the locale, so the separator may be a
     * space or a dot rather than a comma.
     */
    public static String LABEL_LANGUAGE_FI(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FI);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FI, args);
        }
    }
    /**
     * LABEL_LANGUAGE_FR("é") under %S prints É, as %S upper-cases the value.
     */
    public static String LABEL_LANGUAGE_FR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FR, args);
        }
    }
    /**
     * LABEL_LANGUAGE_GA("x") with a text of %1$s%1$s prints xx from the one value.
     */
    public static String LABEL_LANGUAGE_GA(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_GA);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_GA, args);
        }
    }
    /**
     * LABEL_LANGUAGE_HE("abc") under %s inserts abc as given; the formatter adds no direction
     * marks around values.
     */
    public static String LABEL_LANGUAGE_HE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HE, args);
        }
    }
    /**
     * LABEL_LANGUAGE_HI(7, 8) passes two values; a text using only %2$d prints 8 and skips 7
     * without error.
     */
    public static String LABEL_LANGUAGE_HI(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HI);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HI, args);
        }
    }
    /**
     * LABEL_LANGUAGE_HK() reads R.string.LABEL_LANGUAGE_HK; this method does nothing specific to
     * the suffix.
     */
    public static String LABEL_LANGUAGE_HK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HK, args);
        }
    }
    /**
     * LABEL_LANGUAGE_HU(-0.0) under %f prints -0.000000, keeping the sign of negative zero.
     */
    public static String LABEL_LANGUAGE_HU(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HU);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HU, args);
        }
    }
    /**
     * LABEL_LANGUAGE_ID(Double.NaN) under %f prints NaN rather than throwing.
     */
    public static String LABEL_LANGUAGE_ID(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ID);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ID, args);
        }
    }
    /**
     * LABEL_LANGUAGE_IT(Double.POSITIVE_INFINITY) under %f prints Infinity.
     */
    public static String LABEL_LANGUAGE_IT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_IT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_IT, args);
        }
    }
    /**
     * LABEL_LANGUAGE_JA("x") with %5s pads to five characters; the width counts chars, not display
     * columns, so wide characters in a value can look wider.
     */
    public static String LABEL_LANGUAGE_JA(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_JA);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_JA, args);
        }
    }
    /**
     * LABEL_LANGUAGE_KO(1, 2, 3, 4, 5) is legal; the text may use any subset of the five values by
     * index, and %5$d alone would print 5.
     */
    public static String LABEL_LANGUAGE_KO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_KO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_KO, args);
        }
    }
    /**
     * LABEL_LANGUAGE_NL(0.125) under %.2f prints 0.13 under half-up rounding, with the locale's
     * decimal separator.
     */
    public static String LABEL_LANGUAGE_NL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_NL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_NL, args);
        }
    }
    /**
     * LABEL_LANGUAGE_PL(1L << 40) prints 1099511627776 under %d; the shift is done by the caller
     * before the call.
     */
    public static String LABEL_LANGUAGE_PL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PL, args);
        }
    }
    /**
     * LABEL_LANGUAGE_PT(12.5f) boxes a Float; %s prints 12.5 and %.0f prints 13 by half-up
     * rounding.
     */
    public static String LABEL_LANGUAGE_PT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PT, args);
        }
    }
    /**
     * LABEL_LANGUAGE_RU((byte) 65) boxes a Byte, which %c prints as A and %d as 65.
     */
    public static String LABEL_LANGUAGE_RU(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_RU);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_RU, args);
        }
    }
    /**
     * LABEL_LANGUAGE_SV((short) -1) under %x prints ffff, since the formatter uses the Short's
     * 16-bit width for hex.
     */
    public static String LABEL_LANGUAGE_SV(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_SV);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_SV, args);
        }
    }
    /**
     * LABEL_LANGUAGE_TH(-1) under %x prints ffffffff, the 32-bit two's complement form of an
     * Integer.
     */
    public static String LABEL_LANGUAGE_TH(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_TH);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_TH, args);
        }
    }
    /**
     * LABEL_LANGUAGE_TW() reads its own id, distinct from R.string.LABEL_LANGUAGE_ZH and
     * R.string.LABEL_LANGUAGE_ZT, which the two methods below read.
     */
    public static String LABEL_LANGUAGE_TW(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_TW);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_TW, args);
        }
    }
    /**
     * LABEL_LANGUAGE_ZH("a") sends one value; a text without specifiers returns unchanged apart
     * from the handling of %% and %n.
     */
    public static String LABEL_LANGUAGE_ZH(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZH);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZH, args);
        }
    }
    /**
     * LABEL_LANGUAGE_ZT((Object[]) new String[0]) takes the first branch, because the array it
     * passes is empty.
     */
    public static String LABEL_LANGUAGE_ZT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZT, args);
        }
    }
    /**
     * LABEL_LARGE(18) fills a placeholder with 18; this method applies no size to any view, it
     * only returns text.
     */
    public static String LABEL_LARGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LARGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LARGE, args);
        }
    }
    /**
     * LABEL_LAUNCH_CAMERA() only reads text; it starts nothing and has no effect beyond the
     * lookup.
     */
    public static String LABEL_LAUNCH_CAMERA(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LAUNCH_CAMERA);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LAUNCH_CAMERA, args);
        }
    }
    /**
     * LABEL_LIST(Arrays.asList(1, 2)) sends one value, the List, which %s prints as [1, 2].
     */
    public static String LABEL_LIST(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LIST);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_LIST, args);
        }
    }
    /**
     * LABEL_MAP(map) with a java.util.Map value prints its toString() under %s, such as {a=1} for
     * a one-entry HashMap.
     */
    public static String LABEL_MAP(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MAP);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MAP, args);
        }
    }
    /**
     * LABEL_MAP_OFFLINE("a", null) counts two values; a %s for the second prints null.
     */
    public static String LABEL_MAP_OFFLINE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MAP_OFFLINE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MAP_OFFLINE, args);
        }
    }
    /**
     * LABEL_MAYBE_NEXT_TIME() cannot throw a formatting exception, whatever % signs the stored
     * text holds.
     */
    public static String LABEL_MAYBE_NEXT_TIME(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MAYBE_NEXT_TIME);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MAYBE_NEXT_TIME, args);
        }
    }
    /**
     * LABEL_MEDIUM(16) returns text only, like LABEL_SMALL and LABEL_LARGE, with 16 placed where
     * the text asks for it.
     */
    public static String LABEL_MEDIUM(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MEDIUM);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MEDIUM, args);
        }
    }
    /**
     * LABEL_MENU("x") under %.0s prints nothing for the value, as precision zero cuts it to no
     * characters.
     */
    public static String LABEL_MENU(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MENU);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MENU, args);
        }
    }
    /**
     * LABEL_MORE(3) with a text of %d+ would print 3+, the + being literal outside the specifier.
     */
    public static String LABEL_MORE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MORE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MORE, args);
        }
    }
    /**
     * LABEL_MULTIMEDIA_MENU(0x1F) passes the Integer 31; writing the literal in hex makes no
     * difference to the boxed value.
     */
    public static String LABEL_MULTIMEDIA_MENU(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MULTIMEDIA_MENU);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_MULTIMEDIA_MENU, args);
        }
    }
    /**
     * LABEL_NAVIGATE(LABEL_MAP()) places the text of R.string.LABEL_MAP into this one; each lookup
     * runs separately, the inner one first.
     */
    public static String LABEL_NAVIGATE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NAVIGATE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NAVIGATE, args);
        }
    }
    /**
     * LABEL_NEAR() and LABEL_NEAR_ME() differ only in id; neither adds a distance, which a caller
     * must pass as a value if the text expects one.
     */
    public static String LABEL_NEAR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NEAR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NEAR, args);
        }
    }
    /**
     * LABEL_NEAR_ME(2.5, KILOMETER()) gives a Double and a String, matched to placeholders in that
     * order.
     */
    public static String LABEL_NEAR_ME(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NEAR_ME);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NEAR_ME, args);
        }
    }
    /**
     * LABEL_NEXT(2, 10) with a text of %d/%d prints 2/10.
     */
    public static String LABEL_NEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NEXT, args);
        }
    }
    /**
     * LABEL_NO() reads R.string.LABEL_NO, a different id from R.string.NO read by NO(), so the two
     * results need not match.
     */
    public static String LABEL_NO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NO, args);
        }
    }
    /**
     * LABEL_NOT_APPLICABLE("x") returns the stored text when it has no specifiers, so passing an
     * unused value changes nothing but the path taken.
     */
    public static String LABEL_NOT_APPLICABLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NOT_APPLICABLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_NOT_APPLICABLE, args);
        }
    }
    /**
     * LABEL_OK(), OK() and SHARE_OK() read three different ids; each returns only its own text.
     */
    public static String LABEL_OK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_OK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_OK, args);
        }
    }
    /**
     * LABEL_PAUSE(90) against a text of %d:%02d needs two values; with one, the formatter throws
     * MissingFormatArgumentException at the second specifier.
     */
    public static String LABEL_PAUSE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_PAUSE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_PAUSE, args);
        }
    }
    /**
     * LABEL_PHOTO_POINT(3) fills %d with 3; the number has no meaning to this method, which only
     * passes it on.
     */
    public static String LABEL_PHOTO_POINT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_PHOTO_POINT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_PHOTO_POINT, args);
        }
    }
    /**
     * LABEL_PLAY(1, 30) under %d:%02d prints 1:30; the zero flag pads the second value only when
     * it has a single digit.
     */
    public static String LABEL_PLAY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_PLAY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_PLAY, args);
        }
    }
    /**
     * LABEL_PREVIOUS(4, 5) under %d:%02d prints 4:05, as the second value is padded to two digits.
     */
    public static String LABEL_PREVIOUS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_PREVIOUS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_PREVIOUS, args);
        }
    }
    /**
     * LABEL_QUESTION(2, 8) under %d/%d prints 2/8; the method does not check that the first value
     * is at most the second.
     */
    public static String LABEL_QUESTION(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUESTION);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUESTION, args);
        }
    }
    /**
     * LABEL_QUIZ() reads R.string.LABEL_QUIZ, a different id from R.string.MENU_QUIZ, so the two
     * texts can differ.
     */
    public static String LABEL_QUIZ(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ, args);
        }
    }
    /**
     * LABEL_QUIZ_PROGRESS(3, 10) sends both values; a text of %1$d%% would print 3% and leave 10
     * unused.
     */
    public static String LABEL_QUIZ_PROGRESS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_PROGRESS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_PROGRESS, args);
        }
    }
    /**
     * LABEL_QUIZ_PTS(250) under %,d prints 250 without a separator; 2500 would print with one,
     * such as 2,500.
     */
    public static String LABEL_QUIZ_PTS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_PTS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_PTS, args);
        }
    }
    /**
     * LABEL_QUIZ_RESULTS() returns the stored text; any numbers that should appear in it must be
     * passed as values.
     */
    public static String LABEL_QUIZ_RESULTS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_RESULTS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_RESULTS, args);
        }
    }
    /**
     * LABEL_QUIZ_SCORE(7.5) boxes a Double, so a %d in the text throws; rounding first, as with
     * Math.round(7.5), gives the Long 8, which %d accepts.
     */
    public static String LABEL_QUIZ_SCORE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_SCORE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_SCORE, args);
        }
    }
    /**
     * LABEL_QUIZ_X_OF_Y(3, 5) fills placeholders with 3 then 5; a text written %2$d %1$d would
     * print 5 3.
     */
    public static String LABEL_QUIZ_X_OF_Y(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_X_OF_Y);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_X_OF_Y, args);
        }
    }
    /**
     * LABEL_QUIZ_YOUR_SCORE(80, 100) with %d/%d prints 80/100; with %d%% and both values it prints
     * 80% and ignores 100.
     */
    public static String LABEL_QUIZ_YOUR_SCORE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_YOUR_SCORE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_QUIZ_YOUR_SCORE, args);
        }
    }
    /**
     * LABEL_RETRY() reads R.string.LABEL_RETRY, distinct from R.string.DOWNLOAD_RETRY and
     * R.string.IAP_DOWNLOAD_RETRY.
     */
    public static String LABEL_RETRY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_RETRY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_RETRY, args);
        }
    }
    /**
     * LABEL_SALON() returns the text for R.string.LABEL_SALON; nothing in this method depends on
     * the name.
     */
    public static String LABEL_SALON(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SALON);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SALON, args);
        }
    }
    /**
     * LABEL_SCRAPBOOK_SHARE(SHARE_SERVICE_EMAIL()) inserts the text of another resource; both
     * lookups go through the same application call.
     */
    public static String LABEL_SCRAPBOOK_SHARE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SCRAPBOOK_SHARE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SCRAPBOOK_SHARE, args);
        }
    }
    /**
     * LABEL_SECTION_X_OF_Y(0, 0) is accepted and prints 0 and 0 in place; nothing here rejects a
     * zero total.
     */
    public static String LABEL_SECTION_X_OF_Y(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SECTION_X_OF_Y);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SECTION_X_OF_Y, args);
        }
    }
    /**
     * LABEL_SELECT_IMAGE_SOURCE("x", "y") with a text of %2$s then %1$s prints y then x.
     */
    public static String LABEL_SELECT_IMAGE_SOURCE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SELECT_IMAGE_SOURCE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SELECT_IMAGE_SOURCE, args);
        }
    }
    /**
     * LABEL_SHARE(), SHARE_TITLE() and LABEL_SHARING_THIS() read three separate ids.
     */
    public static String LABEL_SHARE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARE, args);
        }
    }
    /**
     * LABEL_SHARING_ADD_PHOTO(1) under %d prints 1; passing "1" instead would throw under %d but
     * print 1 under %s.
     */
    public static String LABEL_SHARING_ADD_PHOTO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_ADD_PHOTO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_ADD_PHOTO, args);
        }
    }
    /**
     * LABEL_SHARING_DIALOG_ERROR(e) with an exception e prints e.toString() under %s; passing
     * e.getMessage() inserts the message alone.
     */
    public static String LABEL_SHARING_DIALOG_ERROR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_DIALOG_ERROR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_DIALOG_ERROR, args);
        }
    }
    /**
     * LABEL_SHARING_DIALOG_SUCCESS() returns text only; it reports nothing about whether any share
     * took place.
     */
    public static String LABEL_SHARING_DIALOG_SUCCESS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_DIALOG_SUCCESS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_DIALOG_SUCCESS, args);
        }
    }
    /**
     * LABEL_SHARING_TAKE_A_PHOTO("x") cuts nothing: %s has no length limit unless the text gives
     * one, as in %.3s.
     */
    public static String LABEL_SHARING_TAKE_A_PHOTO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_TAKE_A_PHOTO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_TAKE_A_PHOTO, args);
        }
    }
    /**
     * LABEL_SHARING_THIS(title) inserts title under %s; a title of "A%dB" prints as A%dB, since
     * values are not parsed as patterns.
     */
    public static String LABEL_SHARING_THIS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_THIS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_THIS, args);
        }
    }
    /**
     * LABEL_SMALL(12) places 12 as text; the method sizes nothing.
     */
    public static String LABEL_SMALL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SMALL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SMALL, args);
        }
    }
    /**
     * LABEL_SORRY_TIME_OUT(30) with %d prints 30; a value in milliseconds must be converted by the
     * caller first, as 30000 / 1000 gives 30.
     */
    public static String LABEL_SORRY_TIME_OUT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORRY_TIME_OUT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORRY_TIME_OUT, args);
        }
    }
    /**
     * LABEL_SORRY_WRONG_ANSWER("B") places B where the text has %s; with no %s the B is dropped
     * without error.
     */
    public static String LABEL_SORRY_WRONG_ANSWER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORRY_WRONG_ANSWER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORRY_WRONG_ANSWER, args);
        }
    }
    /**
     * LABEL_SORT() and its two LABEL_SORT_BY_ siblings read separate ids; this method does not
     * sort anything.
     */
    public static String LABEL_SORT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORT, args);
        }
    }
    /**
     * LABEL_SORT_BY_DISTANCE(1.0) under %s prints 1.0 and under %d throws, since the value is a
     * Double.
     */
    public static String LABEL_SORT_BY_DISTANCE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_DISTANCE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_DISTANCE, args);
        }
    }
    /**
     * LABEL_SORT_BY_STOP(12) prints 12 under %d and c under %x.
     */
    public static String LABEL_SORT_BY_STOP(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_STOP);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_STOP, args);
        }
    }
    /**
     * LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE() and its _SELECTED sibling read two ids; a caller
     * chooses which one to show.
     */
    public static String LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE, args);
        }
    }
    /**
     * LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED(true) under %b prints true; this method
     * keeps no selection state of its own.
     */
    public static String LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED, args);
        }
    }
    /**
     * LABEL_STOP_DETAIL_HEADER_BUTTON_LOCATE(51.5, -0.1) sends two Doubles, which %.1f prints as
     * 51.5 and -0.1, with the locale's separator.
     */
    public static String LABEL_STOP_DETAIL_HEADER_BUTTON_LOCATE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_LOCATE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_LOCATE, args);
        }
    }
    /**
     * LABEL_STOP_DETAIL_HEADER_BUTTON_SHARE() reads its own id, separate from LABEL_SHARE().
     */
    public static String LABEL_STOP_DETAIL_HEADER_BUTTON_SHARE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_SHARE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_SHARE, args);
        }
    }
    /**
     * LABEL_TAKE_THE_TOUR("x") runs the formatter and LABEL_TAKE_THE_TOUR() does not; the two
     * agree whenever the text has no % sign.
     */
    public static String LABEL_TAKE_THE_TOUR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_TAKE_THE_TOUR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_TAKE_THE_TOUR, args);
        }
    }
    /**
     * LABEL_TRANSCRIPT_HIDE() and LABEL_TRANSCRIPT_SHOW() read two ids; code that switches between
     * them must call the one matching its own state.
     */
    public static String LABEL_TRANSCRIPT_HIDE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_TRANSCRIPT_HIDE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_TRANSCRIPT_HIDE, args);
        }
    }
    /**
     * LABEL_TRANSCRIPT_SHOW(n), with n an Integer variable holding null, prints null under %d, as
     * the formatter prints null for every conversion except %b.
     */
    public static String LABEL_TRANSCRIPT_SHOW(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_TRANSCRIPT_SHOW);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_TRANSCRIPT_SHOW, args);
        }
    }
    /**
     * LABEL_UNLOCK_ALL_TOURS("9.99") places the String as given; no currency formatting is done
     * here.
     */
    public static String LABEL_UNLOCK_ALL_TOURS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_UNLOCK_ALL_TOURS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_UNLOCK_ALL_TOURS, args);
        }
    }
    /**
     * LABEL_UNLOCK_THIS_TOUR() reads its own id, distinct from UNLOCK_TITLE() and
     * CONTENT_UNLOCK_TITLE().
     */
    public static String LABEL_UNLOCK_THIS_TOUR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_UNLOCK_THIS_TOUR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_UNLOCK_THIS_TOUR, args);
        }
    }
    /**
     * LABEL_X_OF_Y(4, 9) fills placeholders in order; it reads R.string.LABEL_X_OF_Y, not the ids
     * of LABEL_QUIZ_X_OF_Y or LABEL_SECTION_X_OF_Y.
     */
    public static String LABEL_X_OF_Y(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_X_OF_Y);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_X_OF_Y, args);
        }
    }
    /**
     * LABEL_YES() reads R.string.LABEL_YES, a different id from R.string.YES read by YES().
     */
    public static String LABEL_YES(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_YES);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_YES, args);
        }
    }
    /**
     * LABEL_YOU_CHOSE_CORRECTLY(10) fills %d with 10; the method knows nothing of any answer.
     */
    public static String LABEL_YOU_CHOSE_CORRECTLY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_YOU_CHOSE_CORRECTLY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_YOU_CHOSE_CORRECTLY, args);
        }
    }
    /**
     * LABEL_ZOOM(1.5) under %.0f prints 2 by half-up rounding, and under %.1f prints 1.5.
     */
    public static String LABEL_ZOOM(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ZOOM);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LABEL_ZOOM, args);
        }
    }
    /**
     * LOCATION_SERVICES_DISABLED_TEXT_IOS("a") gives the same text as the no-value call when the
     * stored text has no % at all.
     */
    public static String LOCATION_SERVICES_DISABLED_TEXT_IOS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LOCATION_SERVICES_DISABLED_TEXT_IOS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LOCATION_SERVICES_DISABLED_TEXT_IOS, args);
        }
    }
    /**
     * LOCATION_SERVICES_DISABLED_TITLE_IOS(null, "b") counts two values; only a null array, not a
     * null element, stops the method before the lookup.
     */
    public static String LOCATION_SERVICES_DISABLED_TITLE_IOS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.LOCATION_SERVICES_DISABLED_TITLE_IOS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.LOCATION_SERVICES_DISABLED_TITLE_IOS, args);
        }
    }
    /**
     * MANAGE_DOWNLOADS_TITLE() reads R.string.MANAGE_DOWNLOADS_TITLE, separate from
     * R.string.MENU_MANAGE_DOWNLOADS read by MENU_MANAGE_DOWNLOADS().
     */
    public static String MANAGE_DOWNLOADS_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MANAGE_DOWNLOADS_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MANAGE_DOWNLOADS_TITLE, args);
        }
    }
    /**
     * MAP_ERROR_DIALOG_TEXT(ERR_MAP_IS_NULL()) puts one resource's text into another; the inner
     * lookup runs first.
     */
    public static String MAP_ERROR_DIALOG_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MAP_ERROR_DIALOG_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MAP_ERROR_DIALOG_TEXT, args);
        }
    }
    /**
     * MAP_ERROR_DIALOG_TITLE() is not tied to MAP_ERROR_DIALOG_TEXT(); the two are independent
     * lookups.
     */
    public static String MAP_ERROR_DIALOG_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MAP_ERROR_DIALOG_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MAP_ERROR_DIALOG_TITLE, args);
        }
    }
    /**
     * MAP_LABEL_SELECT_MAP(2) under %d prints 2; selecting a map is left to the caller.
     */
    public static String MAP_LABEL_SELECT_MAP(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MAP_LABEL_SELECT_MAP);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MAP_LABEL_SELECT_MAP, args);
        }
    }
    /**
     * MAP_TITLE() reads R.string.MAP_TITLE, separate from R.string.LABEL_MAP read by LABEL_MAP().
     */
    public static String MAP_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MAP_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MAP_TITLE, args);
        }
    }
    /**
     * MEGABYTES(5242880 / 1048576) passes 5, computed by integer division before the call; 5767168
     * / 1048576 also gives 5, dropping the half.
     */
    public static String MEGABYTES(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MEGABYTES);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MEGABYTES, args);
        }
    }
    /**
     * MENU_ABOUT_APP(APPLICATION_TITLE()) places the text of R.string.APPLICATION_TITLE into this
     * one, if the text has a %s for it.
     */
    public static String MENU_ABOUT_APP(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MENU_ABOUT_APP);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MENU_ABOUT_APP, args);
        }
    }
    /**
     * MENU_CHANGE_LANGUAGE() reads one id; the language labels come from the LABEL_LANGUAGE_
     * accessors, each a separate lookup.
     */
    public static String MENU_CHANGE_LANGUAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MENU_CHANGE_LANGUAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MENU_CHANGE_LANGUAGE, args);
        }
    }
    /**
     * MENU_MANAGE_DOWNLOADS(3) fills %d with 3; no count is computed here.
     */
    public static String MENU_MANAGE_DOWNLOADS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MENU_MANAGE_DOWNLOADS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MENU_MANAGE_DOWNLOADS, args);
        }
    }
    /**
     * MENU_QUIZ("a", "b", "c") with a text of %3$s prints c only.
     */
    public static String MENU_QUIZ(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MENU_QUIZ);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MENU_QUIZ, args);
        }
    }
    /**
     * MENU_REGISTER() reads R.string.MENU_REGISTER, apart from REGISTER_TITLE() and
     * REGISTER_SUBMIT_LABEL().
     */
    public static String MENU_REGISTER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MENU_REGISTER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MENU_REGISTER, args);
        }
    }
    /**
     * MENU_TEXT_SIZE(LABEL_MEDIUM()) inserts the text of R.string.LABEL_MEDIUM into this one,
     * inner lookup first.
     */
    public static String MENU_TEXT_SIZE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MENU_TEXT_SIZE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MENU_TEXT_SIZE, args);
        }
    }
    /**
     * METER(100) under %d prints 100; any change of unit, as 1500 / 1000.0 gives 1.5 for
     * KILOMETER, is up to the caller.
     */
    public static String METER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.METER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.METER, args);
        }
    }
    /**
     * MILE(0.62) under %.1f prints 0.6 and under %.2f prints 0.62; no arithmetic is done on the
     * value here.
     */
    public static String MILE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.MILE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.MILE, args);
        }
    }
    /**
     * Calling NEAR_ME_SEARCHING() ten times performs ten lookups of R.string.NEAR_ME_SEARCHING, as
     * nothing is kept between calls.
     */
    public static String NEAR_ME_SEARCHING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.NEAR_ME_SEARCHING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.NEAR_ME_SEARCHING, args);
        }
    }
    /**
     * NEAR_ME_UNAVAILABLE_TEXT("x") with a text that has %s and %s throws at the second; give as
     * many values as the text has plain specifiers.
     */
    public static String NEAR_ME_UNAVAILABLE_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.NEAR_ME_UNAVAILABLE_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.NEAR_ME_UNAVAILABLE_TEXT, args);
        }
    }
    /**
     * NEAR_ME_UNAVAILABLE_TITLE() reads its own id; pairing it with NEAR_ME_UNAVAILABLE_TEXT() is
     * left to callers.
     */
    public static String NEAR_ME_UNAVAILABLE_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.NEAR_ME_UNAVAILABLE_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.NEAR_ME_UNAVAILABLE_TITLE, args);
        }
    }
    /**
     * NO(Boolean.TRUE) under %b prints true; NO() reads R.string.NO, separate from LABEL_NO().
     */
    public static String NO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.NO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.NO, args);
        }
    }
    /**
     * NO_CONNECTION_LABEL() does not test connectivity; it only reads
     * R.string.NO_CONNECTION_LABEL.
     */
    public static String NO_CONNECTION_LABEL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.NO_CONNECTION_LABEL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.NO_CONNECTION_LABEL, args);
        }
    }
    /**
     * OK(1) formats once and OK() does not; the two match whenever the stored text holds no %.
     */
    public static String OK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.OK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.OK, args);
        }
    }
    /**
     * PLEASE_WAIT(5) fills %d with 5; nothing here waits or counts down.
     */
    public static String PLEASE_WAIT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.PLEASE_WAIT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.PLEASE_WAIT, args);
        }
    }
    /**
     * PRODUCTION() and STAGING() read two separate ids; neither changes any setting, both only
     * return text.
     */
    public static String PRODUCTION(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.PRODUCTION);
        } else {
            return Autour.getAndroidApplication().getString(R.string.PRODUCTION, args);
        }
    }
    /**
     * PURCHASE_TITLE("x") inserts x as given; it starts no purchase.
     */
    public static String PURCHASE_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.PURCHASE_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.PURCHASE_TITLE, args);
        }
    }
    /**
     * QUESTION_RETAKE_BUTTON_LABEL() reads a different id from QUIZ_RETAKE_BUTTON_LABEL(), so the
     * two can carry different text.
     */
    public static String QUESTION_RETAKE_BUTTON_LABEL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.QUESTION_RETAKE_BUTTON_LABEL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.QUESTION_RETAKE_BUTTON_LABEL, args);
        }
    }
    /**
     * QUESTION_RETAKE_DIALOG_MESSAGE(1, 3) fills two placeholders; with a text using only %1$d,
     * the 3 is ignored.
     */
    public static String QUESTION_RETAKE_DIALOG_MESSAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.QUESTION_RETAKE_DIALOG_MESSAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.QUESTION_RETAKE_DIALOG_MESSAGE, args);
        }
    }
    /**
     * Android's resource compiling removes backslash escapes such as \' from the text before
     * getString returns it, so both branches see the unescaped characters.
     */
    public static String QUIZ_LABEL_LETS_GO_BUTTON(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_LABEL_LETS_GO_BUTTON);
        } else {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_LABEL_LETS_GO_BUTTON, args);
        }
    }
    /**
     * QUIZ_LABEL_SKIP_BUTTON(2) under %d prints 2; the method itself skips nothing.
     */
    public static String QUIZ_LABEL_SKIP_BUTTON(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_LABEL_SKIP_BUTTON);
        } else {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_LABEL_SKIP_BUTTON, args);
        }
    }
    /**
     * QUIZ_REGISTER_TEXT() returns a plain String; any <b> or <i> styling in the resource is
     * dropped, since getString, unlike getText, keeps no spans.
     */
    public static String QUIZ_REGISTER_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_REGISTER_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_REGISTER_TEXT, args);
        }
    }
    /**
     * QUIZ_RETAKE_BUTTON_LABEL("x") formats; with a text free of %, the output equals
     * QUIZ_RETAKE_BUTTON_LABEL().
     */
    public static String QUIZ_RETAKE_BUTTON_LABEL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_RETAKE_BUTTON_LABEL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_RETAKE_BUTTON_LABEL, args);
        }
    }
    /**
     * QUIZ_RETAKE_DIALOG_MESSAGE(40, 100) fills placeholders in order, 40 then 100.
     */
    public static String QUIZ_RETAKE_DIALOG_MESSAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_RETAKE_DIALOG_MESSAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_RETAKE_DIALOG_MESSAGE, args);
        }
    }
    /**
     * QUIZ_VIEW_RESULT_BUTTON_LABEL() reads one id; showing any result is left to callers.
     */
    public static String QUIZ_VIEW_RESULT_BUTTON_LABEL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_VIEW_RESULT_BUTTON_LABEL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.QUIZ_VIEW_RESULT_BUTTON_LABEL, args);
        }
    }
    /**
     * REGISTER_DIALOG_ERROR_TEXT(code, msg) passes both values in order; a null msg prints null
     * under %s.
     */
    public static String REGISTER_DIALOG_ERROR_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_ERROR_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_ERROR_TEXT, args);
        }
    }
    /**
     * REGISTER_DIALOG_ERROR_TITLE() reads its own id, separate from
     * REGISTER_DIALOG_SUCCESS_TITLE().
     */
    public static String REGISTER_DIALOG_ERROR_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_ERROR_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_ERROR_TITLE, args);
        }
    }
    /**
     * REGISTER_DIALOG_SUCCESS_DONE() reads R.string.REGISTER_DIALOG_SUCCESS_DONE, apart from
     * LABEL_DONE() and SCRAPBOOK_DONE().
     */
    public static String REGISTER_DIALOG_SUCCESS_DONE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_DONE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_DONE, args);
        }
    }
    /**
     * REGISTER_DIALOG_SUCCESS_TEXT("x") under %s prints x; a value holding @ or spaces is inserted
     * as it is, with no check.
     */
    public static String REGISTER_DIALOG_SUCCESS_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_TEXT, args);
        }
    }
    /**
     * REGISTER_DIALOG_SUCCESS_TITLE(LABEL_OK()) places another resource's text; both reads happen
     * on each call.
     */
    public static String REGISTER_DIALOG_SUCCESS_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_TITLE, args);
        }
    }
    /**
     * REGISTER_INFO() returns the text as a String; if the resource holds escaped HTML, the tags
     * come back as characters for a caller to parse.
     */
    public static String REGISTER_INFO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_INFO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_INFO, args);
        }
    }
    /**
     * REGISTER_PLACEHOLDER_COUNTRY(Locale.UK) under %s prints en_GB, the Locale's toString().
     */
    public static String REGISTER_PLACEHOLDER_COUNTRY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_COUNTRY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_COUNTRY, args);
        }
    }
    /**
     * REGISTER_PLACEHOLDER_EMAIL() reads one id; no address is checked here.
     */
    public static String REGISTER_PLACEHOLDER_EMAIL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_EMAIL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_EMAIL, args);
        }
    }
    /**
     * REGISTER_PLACEHOLDER_NAME("x") formats with x; a value the text does not need only changes
     * which branch runs.
     */
    public static String REGISTER_PLACEHOLDER_NAME(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_NAME);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_NAME, args);
        }
    }
    /**
     * REGISTER_SUBMIT_LABEL() submits nothing; it returns the text of
     * R.string.REGISTER_SUBMIT_LABEL.
     */
    public static String REGISTER_SUBMIT_LABEL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_SUBMIT_LABEL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_SUBMIT_LABEL, args);
        }
    }
    /**
     * REGISTER_TERMS(url) under %s prints the value as given; escaping for any markup around it is
     * left to the caller.
     */
    public static String REGISTER_TERMS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_TERMS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_TERMS, args);
        }
    }
    /**
     * REGISTER_TEXT1() and REGISTER_TEXT2() read two ids; the order they appear in is up to
     * callers.
     */
    public static String REGISTER_TEXT1(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_TEXT1);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_TEXT1, args);
        }
    }
    /**
     * REGISTER_TEXT2(1, 2) fills placeholders with 1 then 2; with none in the text, both are
     * dropped.
     */
    public static String REGISTER_TEXT2(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_TEXT2);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_TEXT2, args);
        }
    }
    /**
     * REGISTER_TITLE(APPLICATION_TITLE()) runs a lookup of R.string.APPLICATION_TITLE before this
     * one.
     */
    public static String REGISTER_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.REGISTER_TITLE, args);
        }
    }
    /**
     * RENTAL_RESET_DIALOG() resets nothing; it returns the stored text only.
     */
    public static String RENTAL_RESET_DIALOG(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.RENTAL_RESET_DIALOG);
        } else {
            return Autour.getAndroidApplication().getString(R.string.RENTAL_RESET_DIALOG, args);
        }
    }
    /**
     * RENTAL_RESET_DIALOG_TITLE("x", "y") with a single %s in the text prints x only.
     */
    public static String RENTAL_RESET_DIALOG_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.RENTAL_RESET_DIALOG_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.RENTAL_RESET_DIALOG_TITLE, args);
        }
    }
    /**
     * SCRAPBOOK_ADD_PHOTO() reads its own id, separate from LABEL_SHARING_ADD_PHOTO().
     */
    public static String SCRAPBOOK_ADD_PHOTO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_ADD_PHOTO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_ADD_PHOTO, args);
        }
    }
    /**
     * SCRAPBOOK_DONE(12) under %d prints 12; under %05d it prints 00012.
     */
    public static String SCRAPBOOK_DONE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_DONE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_DONE, args);
        }
    }
    /**
     * SCRAPBOOK_EMAIL_PLACEHOLDER() reads R.string.SCRAPBOOK_EMAIL_PLACEHOLDER, apart from
     * REGISTER_PLACEHOLDER_EMAIL().
     */
    public static String SCRAPBOOK_EMAIL_PLACEHOLDER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_EMAIL_PLACEHOLDER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_EMAIL_PLACEHOLDER, args);
        }
    }
    /**
     * SCRAPBOOK_LOCATION_PLACEHOLDER(51.5) under %.3f prints 51.500, with the locale's separator.
     */
    public static String SCRAPBOOK_LOCATION_PLACEHOLDER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_LOCATION_PLACEHOLDER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_LOCATION_PLACEHOLDER, args);
        }
    }
    /**
     * SCRAPBOOK_NAME_PLACEHOLDER() reads its own id, apart from REGISTER_PLACEHOLDER_NAME().
     */
    public static String SCRAPBOOK_NAME_PLACEHOLDER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_NAME_PLACEHOLDER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_NAME_PLACEHOLDER, args);
        }
    }
    /**
     * SCRAPBOOK_SEND() sends nothing; it only reads R.string.SCRAPBOOK_SEND.
     */
    public static String SCRAPBOOK_SEND(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SEND);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SEND, args);
        }
    }
    /**
     * SCRAPBOOK_SHARE_DIALOG_TEXT("a", 2) fills a %s with a and a %d with 2, in that order.
     */
    public static String SCRAPBOOK_SHARE_DIALOG_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SHARE_DIALOG_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SHARE_DIALOG_TEXT, args);
        }
    }
    /**
     * SCRAPBOOK_SHARE_DIALOG_TITLE() and SCRAPBOOK_SHARE_DIALOG_TEXT() are independent lookups of
     * two ids.
     */
    public static String SCRAPBOOK_SHARE_DIALOG_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SHARE_DIALOG_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_SHARE_DIALOG_TITLE, args);
        }
    }
    /**
     * SCRAPBOOK_TEXT_EMPTY() reads its own id, separate from FAVOURITES_TEXT_EMPTY().
     */
    public static String SCRAPBOOK_TEXT_EMPTY(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_TEXT_EMPTY);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_TEXT_EMPTY, args);
        }
    }
    /**
     * SCRAPBOOK_TITLE(3) fills %d with 3; under %s it prints 3 as well.
     */
    public static String SCRAPBOOK_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_TITLE, args);
        }
    }
    /**
     * SCRAPBOOK_VISITING(name) places name under %s; a name variable holding null prints null.
     */
    public static String SCRAPBOOK_VISITING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_VISITING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SCRAPBOOK_VISITING, args);
        }
    }
    /**
     * SEARCH_ENTER_TEXT() reads its own id, apart from SEARCH_TYPE_HERE().
     */
    public static String SEARCH_ENTER_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_ENTER_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_ENTER_TEXT, args);
        }
    }
    /**
     * SEARCH_LOADING_RESULTS("q") puts q under %s; no search is run here.
     */
    public static String SEARCH_LOADING_RESULTS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_LOADING_RESULTS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_LOADING_RESULTS, args);
        }
    }
    /**
     * SEARCH_SORRY_NO_RESULTS_TITLE(query) places the query unparsed, so a value such as 50%
     * prints as 50%.
     */
    public static String SEARCH_SORRY_NO_RESULTS_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_SORRY_NO_RESULTS_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_SORRY_NO_RESULTS_TITLE, args);
        }
    }
    /**
     * SEARCH_TITLE() returns the stored text; calling it again reads the id again.
     */
    public static String SEARCH_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_TITLE, args);
        }
    }
    /**
     * SEARCH_TYPE_HERE("x") formats even with no placeholder, returning the same characters when
     * the text has no %.
     */
    public static String SEARCH_TYPE_HERE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_TYPE_HERE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SEARCH_TYPE_HERE, args);
        }
    }
    /**
     * SHARE_CANCEL() reads R.string.SHARE_CANCEL, separate from CANCEL() and LABEL_CANCEL().
     */
    public static String SHARE_CANCEL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_CANCEL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_CANCEL, args);
        }
    }
    /**
     * SHARE_CLOSE() reads its own id, separate from LABEL_CLOSE().
     */
    public static String SHARE_CLOSE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_CLOSE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_CLOSE, args);
        }
    }
    /**
     * SHARE_COULD_NOT_LOGIN(SHARE_SERVICE_TWITTER()) places a service label from another resource
     * into this text.
     */
    public static String SHARE_COULD_NOT_LOGIN(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_LOGIN);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_LOGIN, args);
        }
    }
    /**
     * SHARE_COULD_NOT_POST("a", "b") fills two %s in order; with one %s, b is dropped.
     */
    public static String SHARE_COULD_NOT_POST(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_POST);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_POST, args);
        }
    }
    /**
     * SHARE_DEFAULT_LINK() returns the stored text as is; the link is neither checked nor opened
     * here.
     */
    public static String SHARE_DEFAULT_LINK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_DEFAULT_LINK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_DEFAULT_LINK, args);
        }
    }
    /**
     * SHARE_ERROR_TIMEOUT(30L) boxes a Long, which %d prints as 30 and %s prints as 30 too.
     */
    public static String SHARE_ERROR_TIMEOUT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TIMEOUT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TIMEOUT, args);
        }
    }
    /**
     * SHARE_ERROR_TITLE() reads its own id, separate from LABEL_SHARING_DIALOG_ERROR().
     */
    public static String SHARE_ERROR_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TITLE, args);
        }
    }
    /**
     * SHARE_ERROR_TWITTER_DUPLICATE_POST() reads one id; it detects nothing.
     */
    public static String SHARE_ERROR_TWITTER_DUPLICATE_POST(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_DUPLICATE_POST);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_DUPLICATE_POST, args);
        }
    }
    /**
     * SHARE_ERROR_TWITTER_TOO_LONG(300, 280) fills placeholders with 300 then 280; no length is
     * measured here.
     */
    public static String SHARE_ERROR_TWITTER_TOO_LONG(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_TOO_LONG);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_TOO_LONG, args);
        }
    }
    /**
     * SHARE_FLICKR_NO_PHOTO() returns the stored text only; it checks for no photo.
     */
    public static String SHARE_FLICKR_NO_PHOTO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_PHOTO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_PHOTO, args);
        }
    }
    /**
     * SHARE_FLICKR_NO_TITLE("x") formats with x; an x the text does not use leaves the output as
     * the formatted text.
     */
    public static String SHARE_FLICKR_NO_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_TITLE, args);
        }
    }
    /**
     * SHARE_LOGIN_ERROR_X("y") fills the first %s with y; the same call without a value leaves any
     * %s in place.
     */
    public static String SHARE_LOGIN_ERROR_X(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_LOGIN_ERROR_X);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_LOGIN_ERROR_X, args);
        }
    }
    /**
     * SHARE_LOGOUT() logs nothing out; it reads R.string.SHARE_LOGOUT.
     */
    public static String SHARE_LOGOUT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_LOGOUT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_LOGOUT, args);
        }
    }
    /**
     * SHARE_OAUTH_CLOCK(300) under %d prints 300; the method reads no time itself.
     */
    public static String SHARE_OAUTH_CLOCK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_CLOCK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_CLOCK, args);
        }
    }
    /**
     * SHARE_OAUTH_TOO_MANY_REQUESTS(429) under %d prints 429; the number is not checked.
     */
    public static String SHARE_OAUTH_TOO_MANY_REQUESTS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_TOO_MANY_REQUESTS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_TOO_MANY_REQUESTS, args);
        }
    }
    /**
     * SHARE_OK() reads R.string.SHARE_OK, separate from OK() and LABEL_OK().
     */
    public static String SHARE_OK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_OK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_OK, args);
        }
    }
    /**
     * SHARE_PHOTO(2) under %d prints 2; no photo is handled here.
     */
    public static String SHARE_PHOTO(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO, args);
        }
    }
    /**
     * SHARE_PHOTO_SOURCE_CAMERA() reads its own id, separate from LABEL_IMAGE_SOURCE_CAMERA().
     */
    public static String SHARE_PHOTO_SOURCE_CAMERA(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA, args);
        }
    }
    /**
     * SHARE_PHOTO_SOURCE_CAMERA_ROLL() and SHARE_PHOTO_SOURCE_CAMERA() differ only in id.
     */
    public static String SHARE_PHOTO_SOURCE_CAMERA_ROLL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA_ROLL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA_ROLL, args);
        }
    }
    /**
     * SHARE_PHOTO_SOURCE_NONE("x") under %s prints x; called with no value it returns the text as
     * stored.
     */
    public static String SHARE_PHOTO_SOURCE_NONE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_NONE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_NONE, args);
        }
    }
    /**
     * SHARE_PHOTO_SOURCE_TITLE() reads one id; the source choices are separate accessors.
     */
    public static String SHARE_PHOTO_SOURCE_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_TITLE, args);
        }
    }
    /**
     * SHARE_POST() posts nothing; it reads R.string.SHARE_POST.
     */
    public static String SHARE_POST(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_POST);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_POST, args);
        }
    }
    /**
     * SHARE_POST_ERROR_X(e.getMessage()) inserts the message; a null message is still one value
     * and prints null.
     */
    public static String SHARE_POST_ERROR_X(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_POST_ERROR_X);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_POST_ERROR_X, args);
        }
    }
    /**
     * SHARE_POST_SUCCESS(SHARE_SERVICE_FACEBOOK()) places another resource's text into this one.
     */
    public static String SHARE_POST_SUCCESS(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_POST_SUCCESS);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_POST_SUCCESS, args);
        }
    }
    /**
     * SHARE_SERVICE_EMAIL() and the other SHARE_SERVICE_ accessors each read one id with the same
     * two-branch shape.
     */
    public static String SHARE_SERVICE_EMAIL(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_EMAIL);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_EMAIL, args);
        }
    }
    /**
     * SHARE_SERVICE_FACEBOOK() returns stored text; no service is contacted.
     */
    public static String SHARE_SERVICE_FACEBOOK(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FACEBOOK);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FACEBOOK, args);
        }
    }
    /**
     * SHARE_SERVICE_FLICKR("x") formats with x; a text without % returns unchanged.
     */
    public static String SHARE_SERVICE_FLICKR(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FLICKR);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FLICKR, args);
        }
    }
    /**
     * SHARE_SERVICE_INSTAGRAM(1, 2) passes both values even if the text uses neither; they are
     * simply not printed.
     */
    public static String SHARE_SERVICE_INSTAGRAM(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_INSTAGRAM);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_INSTAGRAM, args);
        }
    }
    /**
     * SHARE_SERVICE_MORE() reads its own id, separate from LABEL_MORE().
     */
    public static String SHARE_SERVICE_MORE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_MORE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_MORE, args);
        }
    }
    /**
     * SHARE_SERVICE_TWITTER(1) under %d prints 1; with no value, the %d stays in the output.
     */
    public static String SHARE_SERVICE_TWITTER(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_TWITTER);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_TWITTER, args);
        }
    }
    /**
     * SHARE_TITLE() reads its own id, separate from LABEL_SHARE().
     */
    public static String SHARE_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_TITLE, args);
        }
    }
    /**
     * SHARE_WARNING_MESSAGE("a", "b") with a text of %2$s %1$s prints b a.
     */
    public static String SHARE_WARNING_MESSAGE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_WARNING_MESSAGE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_WARNING_MESSAGE, args);
        }
    }
    /**
     * SHARE_WARNING_TITLE() and SHARE_WARNING_MESSAGE() are independent lookups.
     */
    public static String SHARE_WARNING_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARE_WARNING_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARE_WARNING_TITLE, args);
        }
    }
    /**
     * SHARING_DEFAULT_TEXT(APPLICATION_TITLE()) fills this text with the application title text
     * when a %s asks for it.
     */
    public static String SHARING_DEFAULT_TEXT(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.SHARING_DEFAULT_TEXT);
        } else {
            return Autour.getAndroidApplication().getString(R.string.SHARING_DEFAULT_TEXT, args);
        }
    }
    /**
     * STAGING() reads R.string.STAGING and returns it; the method changes no setting.
     */
    public static String STAGING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.STAGING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.STAGING, args);
        }
    }
    /**
     * TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART() restarts nothing; it only returns text.
     */
    public static String TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART);
        } else {
            return Autour.getAndroidApplication().getString(R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART, args);
        }
    }
    /**
     * TOUR_DOWNLOADING("x", 50) fills %s with x and %d with 50.
     */
    public static String TOUR_DOWNLOADING(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.TOUR_DOWNLOADING);
        } else {
            return Autour.getAndroidApplication().getString(R.string.TOUR_DOWNLOADING, args);
        }
    }
    /**
     * UNLOCK_TITLE() reads its own id, separate from CONTENT_UNLOCK_TITLE().
     */
    public static String UNLOCK_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.UNLOCK_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.UNLOCK_TITLE, args);
        }
    }
    /**
     * VIDEO_SUBTITLE_OFF() returns text only; it changes no subtitle setting.
     */
    public static String VIDEO_SUBTITLE_OFF(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.VIDEO_SUBTITLE_OFF);
        } else {
            return Autour.getAndroidApplication().getString(R.string.VIDEO_SUBTITLE_OFF, args);
        }
    }
    /**
     * VIDEO_SUBTITLE_TITLE(Locale.GERMAN) under %s prints de, the Locale's toString().
     */
    public static String VIDEO_SUBTITLE_TITLE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.VIDEO_SUBTITLE_TITLE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.VIDEO_SUBTITLE_TITLE, args);
        }
    }
    /**
     * VIEW_PROFILE("x") formats with x; with no value the text is returned as stored.
     */
    public static String VIEW_PROFILE(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.VIEW_PROFILE);
        } else {
            return Autour.getAndroidApplication().getString(R.string.VIEW_PROFILE, args);
        }
    }
    /**
     * YES() reads R.string.YES, separate from LABEL_YES(); YES(true) under %b prints true.
     */
    public static String YES(Object... args) {
        if (args.length == 0) {
            return Autour.getAndroidApplication().getString(R.string.YES);
        } else {
            return Autour.getAndroidApplication().getString(R.string.YES, args);
        }
    }
}
