package com.brisalio.component;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A text span that draws and measures its text in the given typeface (e.g. a bold font file in
 * place of a StyleSpan's synthetic bold).
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    /**
     * The typeface is set for measuring too, so widths and line breaks follow the font, not only
     * the drawing.
     */
    @Override public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
