package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.util.StringUtils;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * A text view that supports AllCaps, fits text to a single line, and allows ellipsizing multiline text
 * smartly (preferring not to ellipsize in the middle of a word)
 */
public class TristanTextView extends TextView {
    /**
     * Notified in the order they were added. Null is rejected on add.
     */
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
    /**
     * This is the source for every re-ellipsize and refit. The displayed text may be a cut version
     * of it.
     */
    private CharSequence fullText; // the text as last set from outside this class
    private boolean isEllipsized;
    /**
     * While this is true, onTextChanged ignores updates, so the ellipsized text never overwrites
     * fullText.
     */
    private boolean programmaticChange; // true when this class is modifying the text
    /**
     * Checked in onDraw. When true, the text is rebuilt from fullText before drawing.
     */
    private boolean isStale; // true if this widget needs repainting
    private boolean isAllCaps = false;
    private boolean fitsLongestWord = true;
    private boolean fitsTextOnSingleLine = false;
    /**
     * -1 means unlimited. The superclass then gets Integer.MAX_VALUE.
     */
    private int maxLines = -1;
    private MultilineEllipsize ellipsizeMode = MultilineEllipsize.PRESERVE_WORDS;
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;

    private int lastLineWidth;

    /**
     * Pixels taken off the width of the last line when it is ellipsized.
     */
    private int lastLineReservedSpace; //set by custom function to reserve space on the last line

    private static final String ELLIPSIS = "\u2026";

    public enum MultilineEllipsize {
        NONE(0), // Does not ellipsize
        PARTIAL_WORDS(1), // Ellipsizes in the middle of words (the original TextView behavior)
        PRESERVE_WORDS(2); // Does not ellipsize words in the middle (the default)

        int id;

        MultilineEllipsize(int id) {
            this.id = id;
        }

        public static MultilineEllipsize fromId(int id) {
            for (MultilineEllipsize e : values()) {
                if (e.id == id) {
                    return e;
                }
            }
            // Unknown ids fall back to NONE, not to the PRESERVE_WORDS default.
            return NONE;
        }
    }

    public interface EllipsizeListener {
        /**
         * This method is called to notify you that the ellipsized state of the TristanTextView has changed. This will be called initially if we are ellipsized.
         *
         * @param isEllipsized The new state of ellipsized
         */
        void ellipsizeStateChanged(boolean isEllipsized);
    }

    public interface LastLineEllipsizeListener extends EllipsizeListener {
        /**
         * This method is called to notify you that the width of the last line in the widget has changed.
         *
         * @param lastLineWidth The new width of the last line
         */
        void ellipsizeLastLineSizeChanged(int lastLineWidth);
    }

    public TristanTextView(Context context) {
        super(context);
        setDefaultAlignmentForLocale();
    }

    public TristanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromXml(context, attrs);
    }

    public TristanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromXml(context, attrs);
    }

    private void initFromXml(Context context, AttributeSet attrs) {
        // Recycled only after the maxLines, gravity and spacing attributes are read, because it is
        // still used up to then.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanTextView);
        String typefaceFilename = a.getString(R.styleable.TristanTextView_typeface_filename);

        // on jellybean and later, if there's no typeface_filename in the R attrs, check the font family
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && typefaceFilename == null) {
            TypedArray fontFamilyAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.fontFamily});
            typefaceFilename = fontFamilyAttrs.getString(0);
            fontFamilyAttrs.recycle();
        }

        if (typefaceFilename != null) {
            final Typeface typeface = AssetTypeface.getTypeface(context, typefaceFilename);
            if (typeface != null) {
                this.setTypeface(typeface);
            }
        }

        this.isAllCaps = a.getBoolean(R.styleable.TristanTextView_text_all_caps, false);
        // Rerunning setText sends the text from XML through the uppercase path in setText, now
        // that isAllCaps is set.
        if (this.isAllCaps) {
            // this call will initialize the text value
            this.setText(this.getText());
        }

        this.fitsLongestWord = a.getBoolean(R.styleable.TristanTextView_fits_longest_word, true);
        this.fitsTextOnSingleLine = a.getBoolean(R.styleable.TristanTextView_fits_text_on_single_line, false);
        this.ellipsizeMode = MultilineEllipsize.fromId(a.getInt(R.styleable.TristanTextView_multiline_ellipsize, MultilineEllipsize.PRESERVE_WORDS.id));
        a.recycle();

        final TypedArray maxLinesAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
        if (maxLinesAttrs.hasValue(0)) {
            // Goes through the override so that maxLines is also tracked here. The default 2 is
            // not used because hasValue has been checked.
            this.setMaxLines(maxLinesAttrs.getInt(0, 2));
        }
        maxLinesAttrs.recycle();

        final TypedArray gravityAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.gravity});
        // No gravity in XML, so the locale alignment is used.
        if (gravityAttrs.getIndexCount() == 0) {
            setDefaultAlignmentForLocale();
        }
        gravityAttrs.recycle();

        final TypedArray lineSpacingAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.lineSpacingExtra, android.R.attr.lineSpacingMultiplier});
        float lineSpacingExtra = lineSpacingAttrs.getDimension(0, 0);
        float lineSpacingMultiplier = lineSpacingAttrs.getFloat(1, 1.0f);
        // Sent through the override so that the values are stored here for the StaticLayouts built
        // in this class.
        this.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        lineSpacingAttrs.recycle();
    }

    private void setDefaultAlignmentForLocale() {
        // only needed before JB MR1; later platforms handle RTL alignment themselves
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        // right align for right-to-left locales
        if (StringUtils.isLocaleRightToLeft()) {
            this.setGravity(Gravity.RIGHT);
        }
    }

    /**
     * Ignored on purpose. Truncation is done in resetText, which calls super.setEllipsize(null) to
     * turn off the built-in ellipsizing.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // do nothing.  this class always ellipsizes at the end
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        this.ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        this.ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return this.isEllipsized;
    }

    public MultilineEllipsize getMultilineEllipsize() {
        return this.ellipsizeMode;
    }

    public void setMultilineEllipsize(MultilineEllipsize ellipsizeMode) {
        if (ellipsizeMode != this.ellipsizeMode) {
            this.ellipsizeMode = ellipsizeMode;
            this.isStale = true;
            this.invalidate();
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Any negative value means unlimited, both here and in the superclass.
        super.setMaxLines(maxLines >= 0 ? maxLines : Integer.MAX_VALUE);

        this.maxLines = Math.max(maxLines, -1);
        this.isStale = true;
    }

    /**
     * Returns the maximum number of lines set on this view.
     *
     * @return The maximum number of lines, or -1 if unlimited.
     */
    public int getMaxLinez() {
        return this.maxLines;
    }

    @Override
    public void setLineSpacing(float spacingAdd, float spacingMult) {
        this.lineAdditionalVerticalPadding = spacingAdd;
        this.lineSpacingMultiplier = spacingMult;

        super.setLineSpacing(spacingAdd, spacingMult);
    }

    /*
     * These are overriden so we can store the full text the user set. This
     * text gets modified during painting, but we should keep a reference to the
     * unmodified text when the measurements change.
     */

    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            // Uppercasing is done here, so text from every caller, including ellipsized text, is
            // shown in caps.
            super.setText(isAllCaps && text != null ? RichTextUtil.toUppercase(text) : text, type);
        } catch (IndexOutOfBoundsException exception) {
            // Retries with the text already held, not the new argument, after the span layout has
            // thrown.
            this.setText(RichTextUtil.workaroundSpanLayoutBug(this.getText()));
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!this.programmaticChange) {
            // Only changes made from outside replace fullText and start a re-ellipsize.
            this.fullText = text;
            this.isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.isStale) {
            super.setEllipsize(null);
            // Ellipsizing is redone before the superclass draws, so this frame draws the text
            // already cut.
            this.resetText();
        }
        super.onDraw(canvas);

        // always call these after the fact so that the effects work together
        if (this.fitsLongestWord) {
            this.setTextToFitLongestWord();
        }
        if (this.fitsTextOnSingleLine) {
            this.setTextToFitOnSingleLine();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.isStale = true;
        this.invalidate();
    }

    public StaticLayout getTextLayout(CharSequence text, int width) {
        return new StaticLayout(text, this.getPaint(), width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, true);
    }

    public void setLastLineReservedSpace (int lastLineReservedSpace) {
        this.lastLineReservedSpace = lastLineReservedSpace;
    }

    public int getLastLineReservedSpace () {
        return lastLineReservedSpace;
    }

    private void resetText() {
        Layout layout = this.getLayout();
        if (layout == null) {
            return;
        }

        boolean notifyLastLineChangedListeners = false;
        boolean notifyEllipsizeChangedListeners = false;

        // maxLines is -1 for unlimited, so the check below skips ellipsizing.
        final int maxLines = this.getMaxLinez();
        CharSequence workingText = this.fullText;
        boolean ellipsized = false;
        if (maxLines > 0 && this.ellipsizeMode != MultilineEllipsize.NONE) {

            // The content width excludes compound padding, so the test layout wraps just as the
            // view does.
            int workingWidth = this.getWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
            final Layout workingLayout = new StaticLayout(workingText, getPaint(), workingWidth, layout.getAlignment(), lineSpacingMultiplier, lineAdditionalVerticalPadding, this.getIncludeFontPadding());

            if (workingLayout.getLineCount() > maxLines) {
                // The characters of the last allowed line in the full text.
                final int lineStart = workingLayout.getLineStart(maxLines - 1);
                final int lineEnd = workingLayout.getLineStart(maxLines);
                final CharSequence lineText = addEllipsis(workingText.subSequence(lineStart, lineEnd), false);

                workingWidth -= lastLineReservedSpace;

                // A single-line layout of unlimited width is ellipsized at END to workingWidth. It
                // finds how much of the last line fits with room for the ellipsis and the reserved
                // space.
                Layout ellipsizeLayout = new StaticLayout(
                        lineText, 0, lineText.length(), getPaint(), Integer.MAX_VALUE,
                        Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                        lineAdditionalVerticalPadding, this.getIncludeFontPadding(),
                        TextUtils.TruncateAt.END, workingWidth);

                int lastLineEnd = lineEnd;
                if (ellipsizeLayout.getEllipsisCount(0) > 0) {
                    lastLineEnd = lineStart + ellipsizeLayout.getEllipsisStart(0);
                }

                // Steps back from the fitting end until the shortened text plus ellipsis fits in
                // maxLines. It breaks at the first fit.
                for (int i = lastLineEnd; i >= lineStart; --i) {
                    // if necessary, tack on a newline character so that the ellipsis doesn't run on
                    boolean prependNewline = false;

                    // only ellipsize whole words: move back to the previous whitespace in the last line
                    if (this.ellipsizeMode == MultilineEllipsize.PRESERVE_WORDS && i < lineStart + lineText.length() - 1
                            && !Character.isWhitespace(Character.codePointAt(lineText, i - lineStart))) {
                        int chunkStart = i - lineStart;
                        while (chunkStart > 0) {
                            --chunkStart;
                            if (Character.isWhitespace(Character.codePointAt(lineText, chunkStart))) {
                                break;
                            }
                        }
                        i = lineStart + chunkStart;

                        // When the whole last line would be dropped, a newline is added unless one
                        // already ends the previous line. This keeps the ellipsis on its own line
                        // and stops it joining the line above.
                        if (chunkStart == 0 && lineStart > 0 && workingText.charAt(lineStart - 1) != '\n') {
                            prependNewline = true;
                        }
                    }

                    setTextForLayout(addEllipsis(workingText.subSequence(0, i), prependNewline));

                    // if the last line size has changed, notify any interested listeners
                    int newLastLineWidth = (int) StaticLayout.getDesiredWidth(this.getText().subSequence(lineStart, i), this.getPaint());
                    if (newLastLineWidth != this.lastLineWidth) {
                        notifyLastLineChangedListeners = true;
                    }
                    lastLineWidth = newLastLineWidth;

                    // A null layout cannot be checked, so the loop stops rather than cutting
                    // further.
                    if (this.getLayout() == null || this.getLayout().getLineCount() <= maxLines) {
                        break;
                    }
                }

                ellipsized = true;
            }
        }

        // Cleared before listeners run, so a listener that changes the text marks the view stale
        // again.
        this.isStale = false;

        if (ellipsized != this.isEllipsized) {
            this.isEllipsized = ellipsized;
            notifyEllipsizeChangedListeners = true;
        }

        if (notifyEllipsizeChangedListeners) {
            for (EllipsizeListener listener : this.ellipsizeListeners) {
                listener.ellipsizeStateChanged(this.isEllipsized);
            }
        }

        if (notifyLastLineChangedListeners) {
            for (EllipsizeListener listener : this.ellipsizeListeners) {
                if (listener instanceof LastLineEllipsizeListener) {
                    ((LastLineEllipsizeListener) listener).ellipsizeLastLineSizeChanged(this.lastLineWidth);
                }
            }
        }
    }

    private void setTextForLayout(CharSequence text) {
        // The finally block always resets the flag, even if setText throws.
        this.programmaticChange = true;
        try {
            this.setText(text);
        } finally {
            this.programmaticChange = false;
        }
    }

    private static CharSequence addEllipsis(CharSequence text, boolean prependNewline) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (prependNewline) {
            ssb.append("\n");
        }
        ssb.append(ELLIPSIS);
        return ssb;
    }

    private void setTextToFitOnSingleLine() {
        if (this.fullText.length() == 0) {
            return;
        }

        String workingText = this.fullText.toString();
        final TextPaint textPaint = this.getPaint();
        float textSize = textPaint.getTextSize();
        int textWidth = (int) StaticLayout.getDesiredWidth(workingText, textPaint);
        int viewWidth = this.getWidth() - (this.getCompoundPaddingLeft() + this.getCompoundPaddingRight());

        // This also overwrites the stale flag left by resetText or the longest-word fit.
        this.isStale = (viewWidth < textWidth);

        // shrink the text until it fits
        while ((viewWidth < textWidth)) {
            textSize -= 1.0f;
            textPaint.setTextSize(textSize);
            textWidth = (int) StaticLayout.getDesiredWidth(workingText, textPaint);
        }

        if (this.isStale) {
            // Setting the text again makes the text view measure it with the smaller paint.
            this.setText(this.fullText);
            this.forceLayout();
            this.invalidate();
        }
    }

    /**
     * Changes the font size so that the longest word will be the same width as
     * the text view. Use after calling setText or it will be ignored. Use only
     * where one line of text is expected.
     */
    private void setTextToFitLongestWord() {
        // Assumes fullText has been set. An empty string causes no resize.
        if (this.fullText.length() == 0) {
            return;
        }

        String workingText = this.getLongestWord();
        final TextPaint textPaint = this.getPaint();
        float textSize = textPaint.getTextSize();
        // Measures only the longest word, so text can still wrap between words.
        int textWidth = (int) StaticLayout.getDesiredWidth(workingText, textPaint);
        int viewWidth = this.getWidth() - (this.getCompoundPaddingLeft() + this.getCompoundPaddingRight());

        this.isStale = (viewWidth < textWidth);

        // shrink the text until the longest word fits
        while ((viewWidth < textWidth)) {
            textSize -= 1.0f;
            textPaint.setTextSize(textSize);
            textWidth = (int) StaticLayout.getDesiredWidth(workingText, textPaint);
        }

        if (this.isStale) {
            this.setText(this.fullText);
            this.forceLayout();
            this.invalidate();
        }
    }

    private String getLongestWord() {
        if (this.fullText.length() == 0) {
            return "";
        }

        String longestWord = "";

        BreakIterator breaker = BreakIterator.getWordInstance();
        breaker.setText(this.fullText.toString());
        // Word segments include spaces and punctuation. The longest one by character count, not by
        // width, is chosen.
        for (int start = breaker.first(), end = breaker.next(); end != BreakIterator.DONE; start = end, end = breaker.next()) {
            String word = this.fullText.subSequence(start, end).toString();
            if (word.length() > longestWord.length()) {
                longestWord = word;
            }
        }
        return longestWord;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // New bounds mean the ellipsis has to be worked out again on the next draw.
        if (changed) {
            this.isStale = true;
            this.invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException exception) {
            // The retry measures once more after the text is rebuilt. A second exception is not
            // caught.
            this.setText(RichTextUtil.workaroundSpanLayoutBug(this.getText()));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (IndexOutOfBoundsException exception) {
            this.setText(RichTextUtil.workaroundSpanLayoutBug(this.getText()));
            super.setGravity(gravity);
        }
    }

}
