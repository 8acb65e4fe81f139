/*
 * Holds a two-level theme table from themable id to screen name to a themable with an optional
 * tablet variant, and resolves lookups through fallback keys. Each resolved themable carries a
 * text style plus colour and image maps keyed by state names such as "default", "on", "disabled"
 * and "background". Static helpers apply a themable to a TextView's typeface, size, padding and
 * state colours, or to a view's background. setThemeScreen walks a view tree and gives a screen
 * name to themed views that have none.
 */
package com.brisalio.soltatix.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.util.Platform;

import java.util.Map;

public class Theme {

    /**
     * Pairs a default themable with an optional tablet one, chosen at read time.
     */
    public static class FlaggedThemable {
        private Themable defaultThemable;
        private Themable tabletThemable;

        public FlaggedThemable(Themable defaultThemable, Themable tabletThemable) {

            this.defaultThemable = defaultThemable;
            this.tabletThemable = tabletThemable;
        }

        public Themable get() {
            // The tablet variant is used only when it exists and the device reports itself as a
            // tablet; otherwise the default is returned, which may itself be null.
            if (null != this.tabletThemable && Platform.isTabletDevice(Autour.getAndroidApplication())) {
                return this.tabletThemable;
            }

            return this.defaultThemable;
        }
    }

    /**
     * Loads one regular typeface and passes the bold, italic, bold-italic and link faces to a rich
     * text styler for HTML rendering.
     */
    public static class Font {
        public final RichTextUtil.FontStyler styler;
        public Typeface normal;

        /**
         * Get a typeface from a path, returns null on failure
         *
         * @param path Path of asset to load typeface from
         * @return Parsed typeface, null on failure
         */
        private static Typeface getTypeface(String path) {
            if (path != null) {
                // Any exception from the asset loader becomes null, so a bad or missing font path
                // leaves that face unset instead of failing the whole Font.
                try {
                    return AssetTypeface.getTypeface(Autour.getAndroidApplication(), path);
                } catch (Exception ex) {
                    return null;
                }
            }
            return null;
        }

        public Font(String normal, String bold, String italic, String boldItalic, String link) {
            this.normal = getTypeface(normal);

            // Each style is loaded on its own, so one null face does not stop the others from
            // loading.
            this.styler = new RichTextUtil.FontStyler(
                    getTypeface(bold),
                    getTypeface(italic),
                    getTypeface(boldItalic))
                    .setTypefaceLink(getTypeface(link));
        }

        public CharSequence html(String text) {
            return styler.fromHTML(text);
        }

        /**
         * Synchronized so that setting the hyperlink colour and rendering happen together on the
         * shared styler when several callers use the same Font.
         */
        public synchronized CharSequence html(String text, int hyperlinkColor, RichTextUtil.HyperlinkClickListener hyperlinkClickListener) {
            return styler
                    .setHyperlinkColor(hyperlinkColor)
                    .fromHTML(text, hyperlinkClickListener);
        }
    }

    /**
     * Text styling: font, size and per-edge padding in dp, where resizable picks sp over dp for
     * the size.
     */
    public static class Text {
        public final Font font;
        public final int size;
        public final boolean resizable;
        public final int topPadDp;
        public final int startPadDp;
        public final int bottomPadDp;
        public final int endPadDp;


        public Text(Font font, int size, boolean resizable, int topPadDp, int startPadDp, int bottomPadDp, int endPadDp) {
            this.font = font;
            this.size = size;
            this.resizable = resizable;
            this.topPadDp = topPadDp;
            this.startPadDp = startPadDp;
            this.bottomPadDp = bottomPadDp;
            this.endPadDp = endPadDp;
        }

        public int getSizeInPx(Context context) {
            // Sp units follow the user's system font scale, dp units do not, so only resizable
            // text grows with accessibility settings.
            if (resizable)
                return Platform.pxFromSp(size, context);
            else
                return Platform.pxFromDp(size, context);
        }
    }

    /**
     * Wraps a state-keyed map; get() with no argument reads the entry stored under "default", and
     * a missing key gives null.
     */
    public static class Field<T> {
        private Map<String, T> value;

        public Field(Map<String, T> value) {
            this.value = value;
        }

        public T get() {
            // This throws if the wrapped map is null, so callers must always build a Field from a
            // non-null map.
            return value.get("default");
        }

        public T get(String key) {
            return value.get(key);
        }
    }

    /**
     * A resolved theme entry: text style plus colour and image-resource maps, each keyed by state
     * name.
     */
    public static class Themable {
        public final Text text;
        public final Field<Integer> color;
        public final Field<Integer> image;

        public Themable(Text text, Map<String, Integer> color, Map<String, Integer> image) {
            this.text = text;
            this.color = new Field<>(color);
            this.image = new Field<>(image);
        }

    }

    /**
     * Outer key is the themable id and inner key is the screen name, with "default" as the
     * fallback screen.
     */
    private final Field<Field<FlaggedThemable>> themable_id_to_screen_to_themable;

    public Theme(Field<Field<FlaggedThemable>> themable_id_to_screen_to_themable) {
        this.themable_id_to_screen_to_themable = themable_id_to_screen_to_themable;
    }

    // When localized, this looks for an entry matching the current language first,
    // then the plain entry, then the default one.
    public Themable getThemable(String screen, String id, boolean localized) {
        // For example, screen "home" with the language set to "fr" tries "home_fr", then "home",
        // then the "default" entry. An unknown id returns null.
        Field<FlaggedThemable> screenToThemable = this.themable_id_to_screen_to_themable.get(id);
        FlaggedThemable ftm = null;
        Themable tm = null;

        if (screenToThemable != null) {
            if (localized) {
                ftm = screenToThemable.get(String.format("%s_%s", screen, Datastore.get_language()));
            }
            if (ftm == null) {
                ftm = screenToThemable.get(screen);
            }
            if (ftm == null) {
                ftm = screenToThemable.get();
            }
        }

        if (ftm != null) {
            tm = ftm.get();
        }

        return tm;
    }

    /**
     * Same lookup without the language step: the exact screen first, then "default".
     */
    public Themable getThemable(String screen, String id) {

        Field<FlaggedThemable> screenToThemable = themable_id_to_screen_to_themable.get(id);
        FlaggedThemable ftm = null;
        Themable tm = null;

        if (screenToThemable != null) {
            ftm = screenToThemable.get(screen);
        }

        if (ftm == null && screenToThemable != null) {
            //  This will get the default theme, if we don't find a match.
            ftm = screenToThemable.get();
        }

        if (ftm != null) {
            tm = ftm.get();
        }

        return tm;
    }

    public static void setText(Themable themable, TextView view, Themable defaultThemable) {
        // The default themable's padding is removed first and the chosen one's added after, so the
        // padding is swapped rather than stacked. For example, with density 2, view start padding
        // 20px, default 4dp (8px) and chosen 6dp (12px), the result is 20 - 8 + 12 = 24px.
        Text text = defaultThemable != null ? defaultThemable.text : null;

        if (text == null) {
            // With no default style, a zero-padding Text stands in so the subtraction below
            // removes nothing.
            text = new Text(null, 0, true, 0, 0,
                    0, 0);
        }

        //  These numbers get the padding based off the default theme.
        int startPad = view.getPaddingStart() - Platform.pxFromDp(text.startPadDp, view.getContext());
        int endPad = view.getPaddingEnd() - Platform.pxFromDp(text.endPadDp, view.getContext());
        int topPad = view.getPaddingTop() - Platform.pxFromDp(text.topPadDp, view.getContext());
        int bottomPad = view.getPaddingBottom() - Platform.pxFromDp(text.bottomPadDp, view.getContext());
        //  These numbers get the padding based off the chosen theme.
        if (themable != null) {
            if (themable.text != null) {
                if (themable.text.font != null) {
                    if (themable.text.font.normal != null) {
                        view.setTypeface(themable.text.font.normal);
                    }
                }
                // A size of zero or below keeps the size the view already has.
                if (themable.text.size > 0) {
                    view.setTextSize(themable.text.resizable ? android.util.TypedValue.COMPLEX_UNIT_SP : android.util.TypedValue.COMPLEX_UNIT_DIP, themable.text.size);
                }
                startPad += Platform.pxFromDp(themable.text.startPadDp, view.getContext());
                bottomPad += Platform.pxFromDp(themable.text.bottomPadDp, view.getContext());
                endPad += Platform.pxFromDp(themable.text.endPadDp, view.getContext());
                topPad += Platform.pxFromDp(themable.text.topPadDp, view.getContext());

                // Padding is written only when the chosen themable has a Text; otherwise the
                // computed values are discarded.
                view.setPaddingRelative(startPad, topPad, endPad, bottomPad);
            }

            // The "on" colour is used for the pressed state, "disabled" for the not-enabled state,
            // and "default" for everything else. Nothing is set without a default colour.
            Integer defaultColor = themable.color.get();
            Integer selectedColor = themable.color.get("on");
            Integer disabledColor = themable.color.get("disabled");

            if (defaultColor != null) {
                if (selectedColor != null && disabledColor != null) {
                    // A ColorStateList takes the first matching row, so pressed beats disabled,
                    // and the empty state array, which matches everything, must come last.
                    view.setTextColor(new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{-android.R.attr.state_enabled},
                                    new int[]{},
                            },
                            new int[]{
                                    selectedColor,
                                    disabledColor,
                                    defaultColor,
                            }
                    ));
                } else if (selectedColor != null) {
                    view.setTextColor(new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{},
                            },
                            new int[]{
                                    selectedColor,
                                    defaultColor,
                            }
                    ));
                } else if (disabledColor != null) {
                    view.setTextColor(new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_enabled},
                                    new int[]{},
                            },
                            new int[]{
                                    disabledColor,
                                    defaultColor,
                            }
                    ));
                } else {
                    view.setTextColor(defaultColor);
                }
            }
        }
    }

    /**
     * An image resource under "background" wins over a colour under "background"; with
     * "background_on" as well, the pressed state shows that image.
     */
    public static void setBackground(Themable themable, View view) {
        if (themable != null) {

            Integer backgroundId = themable.image.get("background");
            Integer backgroundOnId = themable.image.get("background_on");

            StateListDrawable stateList;

            if (backgroundId != null) {
                stateList = new StateListDrawable();

                if (backgroundOnId != null) {
                    // The pressed drawable is added before the catch-all empty state, because the
                    // first matching state is the one drawn.
                    stateList.addState(
                            new int[]{
                                    android.R.attr.state_pressed,
                            },
                            view.getResources().getDrawable(backgroundOnId)
                    );

                    stateList.addState(
                            new int[]{},
                            view.getResources().getDrawable(backgroundId)
                    );
                    view.setBackgroundDrawable(stateList);
                } else {
                    view.setBackgroundResource(backgroundId);
                }
            } else {
                Integer backgroundColor = themable.color.get("background");
                if (backgroundColor != null) {
                    view.setBackgroundColor(backgroundColor);
                }
            }
        }
    }

    public static void setThemeScreen(Context context, String screen) {
        // The context must be an Activity, or the cast throws. The whole window's decor view is
        // walked.
        setThemeScreen((ViewGroup) ((Activity) context).getWindow().getDecorView(), screen);
    }

    /**
     * Walks the tree depth-first and sets the screen only on themers whose screen is empty, so
     * screens set in layout XML or earlier calls are kept.
     */
    public static void setThemeScreen(ViewGroup v, String screen) {
        int c = v.getChildCount();
        for (int i = 0; i < c; i++) {
            View child = v.getChildAt(i);
            if (child instanceof IThemedView) {
                ViewThemer<?> vt = ((IThemedView) child).getThemer();
                if (TextUtils.isEmpty(vt.getScreen()))
                    vt.setScreen(screen);
            }
            if (child instanceof ViewGroup)
                setThemeScreen((ViewGroup) child, screen);
        }
    }

}
