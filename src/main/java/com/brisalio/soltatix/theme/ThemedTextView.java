package com.brisalio.soltatix.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brisalio.component.RichTextUtil;
import com.brisalio.soltatix.R;
import com.brisalio.widget.TristanTextView;

/**
 * Text view whose font, size, padding, text colours and background come from its themable.
 */
public class ThemedTextView extends TristanTextView implements IThemedView {

    /**
     * Text themer: the background first, as the base themer does, then the text, whose padding is
     * taken relative to the previous themable's.
     */
    public static class TextThemer<T extends TextView> extends ViewThemer<T> {

        public TextThemer(T view, boolean propagateBackground) {
            super(view, propagateBackground);
        }

        public TextThemer(T view, boolean propagateBackground, boolean includeCurrentLanguage) {
            // This constructor always passes false for ViewThemer's third flag; only the language
            // flag is taken from the caller.
            super(view, propagateBackground, false, includeCurrentLanguage);
        }

        @Override
        protected void updateView(Theme.Themable old_theme) {
            super.updateView(old_theme);
            // Runs after super, so the text settings land on top of the background the base themer
            // has just applied.
            Theme.setText(this.theme, view, old_theme);
        }
    }

    /**
     * Set once in each constructor and not replaced afterwards.
     */
    private ViewThemer<TextView> themer;

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    /**
     * Both colour getters return null until a themable has been found.
     */
    public Integer getThemeColor() {
        return this.themer.getThemable() != null
                ? this.themer.getThemable().color.get()
                : null;
    }

    public Integer getThemeOnColor() {
        return this.themer.getThemable() != null
                ? this.themer.getThemable().color.get("on")
                : null;
    }

    public ThemedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedTextView);
        // Defaults: the background is themed, and the lookup ignores the current language.
        themer = new TextThemer<TextView>(this,
                a.getBoolean(R.styleable.ThemedTextView_themable_background, true),
                a.getBoolean(R.styleable.ThemedTextView_themable_include_current_language, false)
        ).setThemable(
                a.getString(R.styleable.ThemedTextView_themable_screen),
                a.getString(R.styleable.ThemedTextView_themable_id)
        );
        // Recycled only after every attribute has been read; the TypedArray must not be touched
        // after this.
        a.recycle();
    }

    /**
     * @param includeCurrentLanguage looks for a "screen_language" themable first (as the
     *                               per-language stop text states in AMTheme are named).
     */
    public ThemedTextView(Context context, String theme_screen, String theme_id, boolean propagateBackground, boolean includeCurrentLanguage) {
        super(context);
        themer = new TextThemer<TextView>(this, propagateBackground, includeCurrentLanguage).setThemable(theme_screen, theme_id);
    }

    /**
     * Renders the HTML with the themable's font (bold, italic and link faces); links stay plain
     * text.
     */
    public void setHtml(String html) {
        Theme.Font font = getThemeFont();
        // Without a themable font the HTML is still rendered, by a styler given no fonts.
        setText(font != null ? font.html(html) : new RichTextUtil.FontStyler(null, null).fromHTML(html));
    }

    /**
     * Renders the HTML with the themable's font; links take the hyperlink colour and call the
     * listener when tapped.
     */
    public void setHtml(String html, int hyperlinkColor, RichTextUtil.HyperlinkClickListener hyperlinkClickListener) {
        Theme.Font font = getThemeFont();
        setText(font != null
                ? font.html(html, hyperlinkColor, hyperlinkClickListener)
                : new RichTextUtil.FontStyler(null, null).setHyperlinkColor(hyperlinkColor).fromHTML(html, hyperlinkClickListener));
        // Without the link movement method, taps on the link spans are never delivered and the
        // listener would not be called.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private Theme.Font getThemeFont() {
        Theme.Themable themable = this.themer.getThemable();
        // Null until a themable is found, or when it has no text settings; callers then fall back
        // to the font-less styler.
        return themable != null && themable.text != null ? themable.text.font : null;
    }
}
