/*
 * Gives the rest of the app its user-facing text through static methods, each returning one string
 * resource read with getString on the object that Autour.getAndroidApplication() returns. Every
 * method has the same two-way shape: with no arguments it asks for the raw stored string, and with
 * arguments it asks Android to format that string with them. No state is kept and nothing is
 * cached, so each call does a fresh lookup. The one ordering need is that
 * Autour.getAndroidApplication() yields a usable object before any method here runs, since every
 * method dereferences that result at once.
 */
package com.brisalio.autour;

/**
 * Holds only static methods and no fields, and each method name matches the id it reads. Adding a
 * string means adding a method of the same shape, with both branches pointing at the same id.
 */
public class S {

	/**
	 * Chooses between the plain and formatting getString overloads by args.length. A call like
	 * S.CANCEL() takes the first branch and returns the resource text exactly as stored, with no
	 * format processing.
	 */
	public static String CANCEL(Object... args) {
        // The zero-length test keeps unformatted text intact. Sending an empty array to the
        // formatting overload would still run the text through String.format, where a trailing
        // lone percent sign, as in "50%", throws UnknownFormatConversionException.
        if(args.length == 0) {
            // No formatting happens on this path, so an escaped "%%" in the resource comes back as
            // two percent signs. The formatting branch would collapse it to one, so the same
            // resource can read differently depending on which branch runs.
            return Autour.getAndroidApplication().getString( R.string.CANCEL );
        } else {
            // With arguments present, the text is formatted with String.format rules. Too few
            // arguments for the specifiers throws MissingFormatArgumentException, and a String
            // given for %d throws IllegalFormatConversionException.
            return Autour.getAndroidApplication().getString( R.string.CANCEL, args );
		}
	}

	/**
	 * A literal null, as in CHOOSE_LANGUAGE(null), binds to the whole args array rather than being
	 * wrapped, so args.length throws NullPointerException before any lookup. Passing (Object) null
	 * instead makes a one-element array, and a %s specifier then prints "null".
	 */
	public static String CHOOSE_LANGUAGE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.CHOOSE_LANGUAGE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.CHOOSE_LANGUAGE, args );
		}
	}

	/**
	 * Each call performs its own lookup and keeps nothing. A caller that needs the text several
	 * times, for instance while rebuilding a dialog, repeats the resource read unless it keeps the
	 * returned String itself.
	 */
	public static String CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE, args );
		}
	}

	/**
	 * The message and its title are read through separate ids and separate methods. Arguments
	 * passed to one call are not seen by the other, so a caller filling placeholders in both must
	 * pass them to each.
	 */
	public static String CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE, args );
		}
	}

	/**
	 * Both branches name the id directly, so deleting or renaming it in the resources stops this
	 * line from compiling. That keeps this class and the resource set in step.
	 */
	public static String DIALOG_ADMIN_TITLE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_ADMIN_TITLE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_ADMIN_TITLE, args );
		}
	}

	/**
	 * One argument, as in DIALOG_TITLE_DOWNLOAD("pack"), arrives as a one-element array and takes
	 * the else branch. If the resource has no specifier, String.format drops the unused argument
	 * and the text comes back unchanged.
	 */
	public static String DIALOG_TITLE_DOWNLOAD(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_DOWNLOAD );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_DOWNLOAD, args );
		}
	}

	/**
	 * If Autour.getAndroidApplication() yields null at the moment of the call, either branch fails
	 * with NullPointerException. No fallback title exists in this method.
	 */
	public static String DIALOG_TITLE_FAILED(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_FAILED );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_FAILED, args );
		}
	}

	/**
	 * Arguments are typed Object, so primitives are boxed: an int 3 becomes an Integer.
	 * String.format accepts that for %d but throws IllegalFormatConversionException for %f.
	 */
	public static String DIALOG_TITLE_LANGUAGE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_LANGUAGE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_LANGUAGE, args );
		}
	}

	/**
	 * Mandatory and optional variants read distinct ids through identical logic. Picking the wrong
	 * method changes only which stored text is returned, never how it is fetched or formatted.
	 */
	public static String DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY, args );
		}
	}

	/**
	 * Positional specifiers such as %2$s take arguments by index, not by order of appearance. With
	 * the text "%2$s of %1$s" and the arguments ("a", "b"), the result is "b of a". A %2$s with
	 * only one argument throws MissingFormatArgumentException.
	 */
	public static String DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL, args );
		}
	}

	/**
	 * Reads a different id from PLEASE_WAIT further down. Changing either resource leaves the
	 * other method's text as it was.
	 */
	public static String DIALOG_TITLE_PLEASE_WAIT(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_PLEASE_WAIT );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_PLEASE_WAIT, args );
		}
	}

	/**
	 * An explicit empty array, as in DIALOG_TITLE_SELECT_PACK(new Object[0]), behaves exactly like
	 * a call with no arguments. The branch tests the length, not whether an array was supplied.
	 */
	public static String DIALOG_TITLE_SELECT_PACK(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_SELECT_PACK );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DIALOG_TITLE_SELECT_PACK, args );
		}
	}

	/**
	 * Each call hands back a String, and Java strings are immutable. A caller appending characters
	 * to the result for display builds a new string and leaves later results from this method
	 * unaffected.
	 */
	public static String DOWNLOADING_DOTS(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOADING_DOTS );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOADING_DOTS, args );
		}
	}

	/**
	 * Width and flag rules from the specifier apply on the formatting path. A hypothetical %05d
	 * given 42 yields "00042", so any padding comes from the resource text, not from this method.
	 */
	public static String DOWNLOAD_FAILED(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED, args );
		}
	}

	/**
	 * Nothing here catches exceptions from either getString call. A format error raised while
	 * building this failure text propagates to whoever asked for it.
	 */
	public static String DOWNLOAD_FAILED_FATAL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_FATAL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_FATAL, args );
		}
	}

	/**
	 * An Object[] variable passed alone becomes the argument list itself, not a single value. With
	 * Object[] a = {"x", "y"}, the call INVALID_APPLICATION_LANGUAGE(a) fills the first two
	 * specifiers with "x" and "y".
	 */
	public static String DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE, args );
		}
	}

	/**
	 * The only difference from DOWNLOAD_FAILED and its other variants is the id read. Callers
	 * decide which variant applies, and this method performs no check of its own.
	 */
	public static String DOWNLOAD_FAILED_MANDATORY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_MANDATORY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_MANDATORY, args );
		}
	}

	/**
	 * On the formatting path, %n becomes the platform line separator. On the no-argument path, the
	 * same two characters stay literal, because that text is never parsed.
	 */
	public static String DOWNLOAD_FAILED_NO_CONTENT(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_NO_CONTENT );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_NO_CONTENT, args );
		}
	}

	/**
	 * Argument strings are inserted verbatim and not parsed again. Passing "%d" for a %s specifier
	 * puts the characters %d into the result rather than raising a format error.
	 */
	public static String DOWNLOAD_FAILED_NO_LANGUAGE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_NO_LANGUAGE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_NO_LANGUAGE, args );
		}
	}

	/**
	 * A %s specifier turns any object into text through String.valueOf, so a Long 2048 prints as
	 * "2048". The object's state is read when this call formats, not later.
	 */
	public static String DOWNLOAD_FAILED_VERSION_DEPRECATED(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED, args );
		}
	}

	/**
	 * The formatting branch allocates the result on every call. Code that shows this text
	 * repeatedly can keep the returned String, because the method holds no reference to it
	 * afterwards.
	 */
	public static String DOWNLOAD_IS_NEEDED(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_IS_NEEDED );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_IS_NEEDED, args );
		}
	}

	/**
	 * Even a call with no arguments goes through varargs, which in Java passes a freshly created
	 * empty array. That is why args is never null here unless null is passed explicitly.
	 */
	public static String DOWNLOAD_IS_OPTIONAL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_IS_OPTIONAL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_IS_OPTIONAL, args );
		}
	}

	/**
	 * Grouping flags are honoured when formatting. A hypothetical %,d given 1234567 prints
	 * "1,234,567" under an English locale, and the separator character depends on the locale the
	 * formatter is given.
	 */
	public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY, args );
		}
	}

	public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL, args );
		}
	}

	/**
	 * Numeric precision follows Formatter rounding, which is half-up. A hypothetical %.1f given
	 * 1.25 prints "1.3", and 1.24 prints "1.2".
	 */
	public static String DOWNLOAD_REMAINING(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_REMAINING );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_REMAINING, args );
		}
	}

	/**
	 * The retry text and its title below come from two separate lookups. A caller building one
	 * prompt calls both, and each call can fail independently on the formatting path.
	 */
	public static String DOWNLOAD_RETRY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_RETRY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_RETRY, args );
		}
	}

	public static String DOWNLOAD_RETRY_TITLE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_RETRY_TITLE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.DOWNLOAD_RETRY_TITLE, args );
		}
	}

	/**
	 * The resource is read fresh on every call, so this message reflects whatever the resources
	 * hold at call time, not at class load.
	 */
	public static String ERROR_HOME_LINK_NOT_SET(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.ERROR_HOME_LINK_NOT_SET );
        } else {
            return Autour.getAndroidApplication().getString( R.string.ERROR_HOME_LINK_NOT_SET, args );
		}
	}

	/**
	 * An unknown conversion in the stored text, such as "%q", throws
	 * UnknownFormatConversionException only when arguments are given. The no-argument call returns
	 * it untouched.
	 */
	public static String ERR_ASSET_DOWNLOAD_FAILED(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.ERR_ASSET_DOWNLOAD_FAILED );
        } else {
            return Autour.getAndroidApplication().getString( R.string.ERR_ASSET_DOWNLOAD_FAILED, args );
		}
	}

	public static String ERR_ASSET_WITH_ID_DOESNT_EXIST(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST );
        } else {
            return Autour.getAndroidApplication().getString( R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST, args );
		}
	}

	/**
	 * Passing a URL string for %s inserts it literally, including any percent-encoded sequences
	 * like "%20". Those characters sit in an argument, so they are not treated as specifiers.
	 */
	public static String ERR_INVALID_URL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.ERR_INVALID_URL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.ERR_INVALID_URL, args );
		}
	}

	public static String ERR_MAP_IMAGE_IS_NULL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.ERR_MAP_IMAGE_IS_NULL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.ERR_MAP_IMAGE_IS_NULL, args );
		}
	}

	public static String ERR_MAP_IS_NULL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.ERR_MAP_IS_NULL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.ERR_MAP_IS_NULL, args );
		}
	}

	/**
	 * Behaves the same as every other accessor: with args.length zero, the stored text is returned
	 * with no processing, and otherwise it is formatted with the given values.
	 */
	public static String HEAD(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.HEAD );
        } else {
            return Autour.getAndroidApplication().getString( R.string.HEAD, args );
		}
	}

	public static String IAP_BUTTON_DOWNLOAD(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_BUTTON_DOWNLOAD );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_BUTTON_DOWNLOAD, args );
		}
	}

	public static String IAP_BUTTON_RESTORE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_BUTTON_RESTORE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_BUTTON_RESTORE, args );
		}
	}

	public static String IAP_BUTTON_UNAVAILABLE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_BUTTON_UNAVAILABLE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_BUTTON_UNAVAILABLE, args );
		}
	}

	public static String IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE, args );
		}
	}

	public static String IAP_DOWNLOAD_RETRY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_DOWNLOAD_RETRY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_DOWNLOAD_RETRY, args );
		}
	}

	/**
	 * An uppercase %S converts the argument text to upper case. Passing "free" to a hypothetical
	 * %S yields "FREE", so case changes can come from the resource as well as the caller.
	 */
	public static String IAP_PRICE_FREE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_PRICE_FREE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_PRICE_FREE, args );
		}
	}

	public static String IAP_UNAVAILABLE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE, args );
		}
	}

	public static String IAP_UNAVAILABLE_ERROR(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE_ERROR );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE_ERROR, args );
		}
	}

	public static String IAP_UNAVAILABLE_GOOGLE_PLAY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE_GOOGLE_PLAY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE_GOOGLE_PLAY, args );
		}
	}

	public static String IAP_UNAVAILABLE_IOS(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE_IOS );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE_IOS, args );
		}
	}

	public static String IAP_UNAVAILABLE_NO_GOOGLE_PLAY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE_NO_GOOGLE_PLAY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.IAP_UNAVAILABLE_NO_GOOGLE_PLAY, args );
		}
	}

	/**
	 * A decimal value formatted with %f follows the formatter's locale, so 1.5 may appear as "1,5"
	 * under a locale that uses a comma. The choice of locale is not made in this method.
	 */
	public static String KILOBYTES(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.KILOBYTES );
        } else {
            return Autour.getAndroidApplication().getString( R.string.KILOBYTES, args );
		}
	}

	public static String LABEL_IMAGE_SOURCE_CAMERA(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_IMAGE_SOURCE_CAMERA );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_IMAGE_SOURCE_CAMERA, args );
		}
	}

	public static String LABEL_IMAGE_SOURCE_LIBRARY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_IMAGE_SOURCE_LIBRARY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_IMAGE_SOURCE_LIBRARY, args );
		}
	}

	/**
	 * Each language label has its own id and its own method. Building a list of labels therefore
	 * means one lookup per language, each returning an independent String.
	 */
	public static String LABEL_LANGUAGE_AR(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_AR );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_AR, args );
		}
	}

	public static String LABEL_LANGUAGE_CA(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_CA );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_CA, args );
		}
	}

	public static String LABEL_LANGUAGE_CS(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_CS );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_CS, args );
		}
	}

	public static String LABEL_LANGUAGE_CY(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_CY );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_CY, args );
		}
	}

	public static String LABEL_LANGUAGE_DE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_DE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_DE, args );
		}
	}

	public static String LABEL_LANGUAGE_EN(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_EN );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_EN, args );
		}
	}

	public static String LABEL_LANGUAGE_ES(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_ES );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_ES, args );
		}
	}

	public static String LABEL_LANGUAGE_FI(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_FI );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_FI, args );
		}
	}

	public static String LABEL_LANGUAGE_FR(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_FR );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_FR, args );
		}
	}

	public static String LABEL_LANGUAGE_GA(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_GA );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_GA, args );
		}
	}

	public static String LABEL_LANGUAGE_HE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_HE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_HE, args );
		}
	}

	public static String LABEL_LANGUAGE_HI(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_HI );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_HI, args );
		}
	}

	/**
	 * Reads its own id like its neighbours. Adding or removing a language label means adding or
	 * deleting one method of this shape together with its id.
	 */
	public static String LABEL_LANGUAGE_HK(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_HK );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_HK, args );
		}
	}

	public static String LABEL_LANGUAGE_HU(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_HU );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_HU, args );
		}
	}

	public static String LABEL_LANGUAGE_ID(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_ID );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_ID, args );
		}
	}

	public static String LABEL_LANGUAGE_IT(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_IT );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_IT, args );
		}
	}

	public static String LABEL_LANGUAGE_JA(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_JA );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_JA, args );
		}
	}

	public static String LABEL_LANGUAGE_KO(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_KO );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_KO, args );
		}
	}

	public static String LABEL_LANGUAGE_NL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_NL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_NL, args );
		}
	}

	public static String LABEL_LANGUAGE_PL(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_PL );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_PL, args );
		}
	}

	public static String LABEL_LANGUAGE_PT(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_PT );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_PT, args );
		}
	}

	public static String LABEL_LANGUAGE_RU(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_RU );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_RU, args );
		}
	}

	public static String LABEL_LANGUAGE_SV(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_SV );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_SV, args );
		}
	}

	public static String LABEL_LANGUAGE_TH(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_TH );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_TH, args );
		}
	}

	public static String LABEL_LANGUAGE_TW(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_TW );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_TW, args );
		}
	}

	public static String LABEL_LANGUAGE_ZH(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_ZH );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_ZH, args );
		}
	}

	public static String LABEL_LANGUAGE_ZT(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_ZT );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_LANGUAGE_ZT, args );
		}
	}

	public static String LABEL_SELECT_IMAGE_SOURCE(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.LABEL_SELECT_IMAGE_SOURCE );
        } else {
            return Autour.getAndroidApplication().getString( R.string.LABEL_SELECT_IMAGE_SOURCE, args );
		}
	}

	/**
	 * Pairs with KILOBYTES above, and each reads its own id. Any unit choice between them belongs
	 * to the caller, since neither method inspects the values it formats.
	 */
	public static String MEGABYTES(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.MEGABYTES );
        } else {
            return Autour.getAndroidApplication().getString( R.string.MEGABYTES, args );
		}
	}

	/**
	 * A %b specifier prints "false" for a null argument, the value itself for a Boolean, and
	 * "true" for any other non-null object. Passing the string "no" to %b therefore yields "true".
	 */
	public static String NO(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.NO );
        } else {
            return Autour.getAndroidApplication().getString( R.string.NO, args );
		}
	}

	public static String OK(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.OK );
        } else {
            return Autour.getAndroidApplication().getString( R.string.OK, args );
		}
	}

	public static String PLEASE_WAIT(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.PLEASE_WAIT );
        } else {
            return Autour.getAndroidApplication().getString( R.string.PLEASE_WAIT, args );
		}
	}

	/**
	 * The text is looked up at call time from the id alone. This method does not inspect or switch
	 * any environment setting and returns only the stored string.
	 */
	public static String PRODUCTION(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.PRODUCTION );
        } else {
            return Autour.getAndroidApplication().getString( R.string.PRODUCTION, args );
		}
	}

	public static String STAGING(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.STAGING );
        } else {
            return Autour.getAndroidApplication().getString( R.string.STAGING, args );
		}
	}

	/**
	 * Returns only text. Any behaviour tied to that text, such as acting on the user's answer,
	 * must be done by the caller, because this method starts nothing.
	 */
	public static String TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART );
        } else {
            return Autour.getAndroidApplication().getString( R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART, args );
		}
	}

	/**
	 * The last accessor follows the same pattern. A no-argument call returns the raw text, while
	 * supplying arguments routes it through formatting with all the exception cases described
	 * above.
	 */
	public static String YES(Object... args) {
        if(args.length == 0) {
            return Autour.getAndroidApplication().getString( R.string.YES );
        } else {
            return Autour.getAndroidApplication().getString( R.string.YES, args );
		}
	}

}
