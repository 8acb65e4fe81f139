package com.brisalio.autour;

/**
 * The site's theme values, read by name through AutourConfig.getThemeStringValue and
 * getThemeIntValue (an upper-case public static field per key). This site sets none: its look
 * comes from the app's resources and the theme content file.
 */
public class Theme {
}
