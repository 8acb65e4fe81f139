/*
 * Static helpers for building and reshaping Android styled text. They widen metric-affecting spans
 * to whole words, turn a small set of flat tags into spans, join sequences, and put one span over
 * a whole text. They also uppercase text while keeping its spans and normalize HTML-style newlines
 * to "<br/>". FontStyler wraps Html.fromHtml: it swaps bold and italic StyleSpans for
 * CustomTypefaceSpan instances built from its typefaces, and either replaces each URLSpan with a
 * ClickableSpan that reports to a HyperlinkClickListener or removes it. Its setters return the
 * styler so options can be chained, and fromHTML reads them on each call.
 */
package com.brisalio.component;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public abstract class RichTextUtil {

    /**
     * Workaround for a layout bug with MetricAffectingSpans: each span is extended
     * so that it covers complete words.
     *
     * @param spanned text whose spans should be adjusted
     * @return spanned with text surrounding each span extended to include complete words
     */
    @Nullable
    public static CharSequence workaroundSpanLayoutBug(@Nullable CharSequence spanned) {
        // Anything that is not Spanned, including null, has no spans to move and is returned
        // unchanged.
        if (!(spanned instanceof Spanned)) {
            return spanned;
        }

        // Span ranges are changed on this new SpannableString, not on the caller's sequence.
        SpannableString spannable = new SpannableString(spanned);
        int spanEnd;

        int textLength = spannable.length();

        // Worked example: in "foo barbaz qux" with a span on "baz" (7..10), the backward scan from
        // 6 stops at the space at 3, so the start becomes 4. The forward scan from 10 hits the
        // space at once, so the span ends up on "barbaz" (4..10).
        for (MetricAffectingSpan ms : spannable.getSpans(0, textLength, MetricAffectingSpan.class)) {
            int spanStart = spannable.getSpanStart(ms);

            spanEnd = spannable.getSpanEnd(ms);

            // Find without-span start and end
            spanStart = findLinebreakPoint(spannable, spanStart - 1, -1) + 1;
            // If no whitespace lies before the span, the backward scan returns -1, so the start
            // becomes 0. If none lies after it, the end becomes the text length.
            spanEnd = findLinebreakPoint(spannable, spanEnd, 1);

            // spanStart and spanEnd were overwritten above, so the span's current range is read
            // again to tell whether it moved.
            int thisSpanStart = spannable.getSpanStart(ms);
            int thisSpanEnd = spannable.getSpanEnd(ms);

            // Only moved spans are reset, and a reset span gets SPAN_EXCLUSIVE_EXCLUSIVE in place
            // of its old flags.
            if (thisSpanStart != spanStart || thisSpanEnd != spanEnd) {
                spannable.removeSpan(ms);
                spannable.setSpan(ms, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }

    /**
     * Locate the next whitespace character, optionally in a particular direction
     *
     * @param dir > 0 for forward, < 0 for backward
     */
    private static int findLinebreakPoint(SpannableString spannable, int position, int dir) {
        // Checks the starting position itself first, then steps by dir. With no space, newline or
        // tab found, it walks off the text and returns -1 going backward or the length going
        // forward, which is why callers add 1 to a backward result.
        while (position >= 0 && position < spannable.length()) {
            char c = spannable.charAt(position);

            if (c == ' ' || c == '\n' || c == '\t') {
                return position;
            }
            position += dir;
        }
        return position;
    }

    /**
     * Default lowercase tag names mapped to shared style instances. They are filled once in the
     * static block, and fromStringWithTags wraps them before use.
     */
    private static final HashMap<String, CharacterStyle> TAG_NAME_TO_SPAN = new HashMap<>();
    /**
     * Matches lowercase <br>, <br/>, </br>, <p>, </p>, <p/> and CRLF only. Uppercase tags or "<br
     * />" with a space are left as they are.
     */
    private static final Pattern patternToNewline = Pattern.compile("(</?(br|p)/?>|\r\n)");
    /**
     * Needs at least three newlines, with optional whitespace between them. "\n\n\n" and "\n \n\n"
     * both match, while a plain "\n\n" is left alone.
     */
    private static final Pattern patternReduceNewlines = Pattern.compile("\n\\s*\n(\\s*\n)+");

    static {
        TAG_NAME_TO_SPAN.put("i", new StyleSpan(Typeface.ITALIC));
        TAG_NAME_TO_SPAN.put("b", new StyleSpan(Typeface.BOLD));
        TAG_NAME_TO_SPAN.put("u", new UnderlineSpan());
        TAG_NAME_TO_SPAN.put("sup", new SuperscriptSpan());
        TAG_NAME_TO_SPAN.put("sub", new SubscriptSpan());
    }

    public static CharSequence fromStringWithTags(String text) {
        return fromStringWithTags(text, TAG_NAME_TO_SPAN);
    }

    /**
     * Handles flat, non-nested tags only: the text between '<' and '>' is the whole tag name. An
     * exact "</name>" must follow, and the name is lowercased only for the map lookup. Example:
     * "a<b>x</b>c" gives "axc" with bold on 1..2. Tags with attributes or nesting are not split
     * apart: "<b><i>x</i></b>" gives "<i>x</i>" in bold.
     */
    public static CharSequence fromStringWithTags(String text, Map<String, CharacterStyle> tagNameToSpanMap) {
        SpannableStringBuilder outputSpannable = new SpannableStringBuilder();

        int startIndex = 0;
        int tagStart = -1;
        String tagName;
        while ((tagStart = text.indexOf('<', startIndex)) != -1) {
            int tagEnd = text.indexOf('>', tagStart);
            if (tagEnd == -1) {
                // Not actually a tag
                break;
            }
            tagName = text.substring(tagStart + 1, tagEnd);
            String closeTag = "</" + tagName + ">";

            int closeTagStart = text.indexOf(closeTag, tagEnd + 1);
            if (closeTagStart == -1) {
                // Did not find matching close tag
                break;
            }

            outputSpannable.append(text.substring(startIndex, tagStart));
            // The span start is taken from the output length, not from text, because earlier tags
            // were dropped and the two offsets differ.
            int spanStart = outputSpannable.length();
            CharSequence subSequence = text.substring(tagEnd + 1, closeTagStart);
            outputSpannable.append(subSequence);
            // Content of a tag with no entry in the map is kept as plain text without its tags.
            CharacterStyle style = tagNameToSpanMap.get(tagName.toLowerCase());

            if (style != null) {
                // CharacterStyle.wrap gives each region its own span object, so one shared style
                // instance can cover many regions.
                outputSpannable.setSpan(CharacterStyle.wrap(style), spanStart, spanStart + subSequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Scanning resumes after the close tag, so anything between the open and close tags is
            // never scanned for tags.
            startIndex = closeTagStart + closeTag.length();
        }

        outputSpannable.append(text.substring(startIndex));

        return outputSpannable;
    }

    public static SpannableStringBuilder join(
            @Nullable CharSequence prefix,
            @Nullable CharSequence delimiter,
            @Nullable CharSequence postfix,
            CharSequence... strings) {
        // A SpannableStringBuilder is used so spans in the parts are kept in the result.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendJoined(builder, prefix, delimiter, postfix, strings);
        return builder;
    }

    public static Appendable appendJoined(
            Appendable appendable,
            @Nullable CharSequence prefix,
            @Nullable CharSequence delimiter,
            @Nullable CharSequence postfix,
            CharSequence... strings) {
        try {
            boolean appendedAny = false;
            // Null and empty entries are skipped, so they never cause doubled delimiters. Example:
            // prefix "[", delimiter ", ", postfix "]" over ("a", "", null, "b") gives "[a, b]".
            for (CharSequence next : strings) {
                if (next == null || next.length() == 0) {
                    continue; // Skip empty strings
                }
                // With a null delimiter the prefix is written before every entry instead: prefix
                // "-" over ("a", "b") gives "-a-b".
                if (!appendedAny || delimiter == null) {
                    if (prefix != null) {
                        appendable.append(prefix);
                    }
                    appendedAny = true;
                } else {
                    appendable.append(delimiter);
                }
                appendable.append(next);
            }

            // The postfix, like the prefix, is written only if at least one entry was appended, so
            // all-empty input appends nothing.
            if (appendedAny && postfix != null) {
                appendable.append(postfix);
            }
        } catch (IOException e) {
            // On an IOException the error is logged and the partly written appendable is still
            // returned.
            TristanLogger.error(e);
        }
        return appendable;
    }

    /** Callback interface for url-click behavior. */
    public interface HyperlinkClickListener {
        void onHyperlinkClicked(String url);
    }

    @Nullable
    public static SpannableString spanned(@Nullable CharSequence text, Object span) {
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the span.
        spannable.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Nullable
    public static CharSequence toUppercase(@Nullable CharSequence sequence) {
        if (sequence == null) {
            return null;
        }

        // Uppercasing can change length, e.g. "ß" becomes "SS", so span offsets cannot be reused
        // directly.
        String uppercase = sequence.toString().toUpperCase();
        if (!(sequence instanceof Spanned)) {
            // Input without spans comes back as a plain String.
            return uppercase;
        }

        // Copy all spans into a new spannable string.
        Spanned sourceSpannable = (Spanned)sequence;
        SpannableString uppercaseSequence = new SpannableString(uppercase);
        // Spans are copied at the matching offsets of the uppercased text, with their original
        // flags.
        for (Object span : sourceSpannable.getSpans(0, sourceSpannable.length(), Object.class)) {
            uppercaseSequence.setSpan(span,
                    uppercaseOffset(sequence, sourceSpannable.getSpanStart(span)),
                    uppercaseOffset(sequence, sourceSpannable.getSpanEnd(span)),
                    sourceSpannable.getSpanFlags(span));
        }
        return uppercaseSequence;
    }

    private static int uppercaseOffset(CharSequence sequence, int offset) {
        // Maps an offset by uppercasing the prefix before it and taking its length. For "ßa" with
        // a span on "a" (1..2), the prefixes "ß" and "ßa" give 2 and 3, so the span moves to 2..3.
        return sequence.subSequence(0, offset).toString().toUpperCase().length();
    }

    public static class FontStyler {
        @Nullable
        protected Typeface typefaceBold;
        @Nullable
        protected Typeface typefaceItalic;
        /**
         * Used first by spanBoldItalic. When null, that method falls back to the italic and then
         * the bold typeface.
         */
        protected Typeface typefaceBoldItalic;
        protected Typeface typefaceHyperlink;
        /**
         * Zero means no color override: the link keeps the color ClickableSpan gives it.
         */
        protected int hyperlinkColor = 0;
        // When set, RelativeSizeSpans produced by the HTML parser are removed
        private boolean disableRelativeSizes = false;
        // When set, plain newlines are turned into <br> tags before parsing
        private boolean lineBreakNewlines = false;

        private static final Pattern newlinesPattern = Pattern.compile("\r\n|\n");

        public FontStyler(@Nullable Typeface typefaceBold, @Nullable Typeface typefaceItalic) {
            this(typefaceBold, typefaceItalic, null);
        }

        public FontStyler(@Nullable Typeface typefaceBold, @Nullable Typeface typefaceItalic, @Nullable Typeface typefaceBoldItalic) {
            this.typefaceBold = typefaceBold;
            this.typefaceItalic = typefaceItalic;
            this.typefaceBoldItalic = typefaceBoldItalic;
        }

        public FontStyler setTypefaceLink(Typeface typefaceLink) {
            this.typefaceHyperlink = typefaceLink;
            return this;
        }

        public FontStyler setHyperlinkColor(int hyperColor) {
            this.hyperlinkColor = hyperColor;
            return this;
        }

        public FontStyler setDisableRelativeSizes(boolean disableRelativeSizes) {
            this.disableRelativeSizes = disableRelativeSizes;
            return this;
        }

        public FontStyler setLineBreakNewlines(boolean lineBreakNewlines) {
            this.lineBreakNewlines = lineBreakNewlines;
            return this;
        }

        @Nullable
        public Typeface getTypefaceBold() {
            return typefaceBold;
        }

        @Nullable
        public Typeface getTypefaceItalic() {
            return typefaceItalic;
        }

        @Nullable
        public Typeface getTypefaceHyperlink() {
            return typefaceHyperlink;
        }

        @Nullable
        public Typeface getTypefaceBoldItalic() {
            return typefaceBoldItalic;
        }

        /**
         * Returns a new span on each call because a span object can cover only one range. A null
         * result makes fromHTML keep the original StyleSpan.
         */
        public CustomTypefaceSpan spanBold() {
            if (typefaceBold != null) {
                return new CustomTypefaceSpan(typefaceBold);
            }
            return null;
        }

        @Nullable
        public CustomTypefaceSpan spanItalic() {
            if (typefaceItalic != null) {
                return new CustomTypefaceSpan(typefaceItalic);
            }
            return null;
        }

        @Nullable
        public CustomTypefaceSpan spanBoldItalic() {
            if (typefaceBoldItalic != null) {
                return new CustomTypefaceSpan(typefaceBoldItalic);
            }
            else if (typefaceItalic != null) {
                return new CustomTypefaceSpan(typefaceItalic);
            }
            else if (typefaceBold != null) {
                return new CustomTypefaceSpan(typefaceBold);
            }
            return null;
        }

        @Nullable
        public CustomTypefaceSpan spanHyperlink() {
            if (typefaceHyperlink != null) {
                return new CustomTypefaceSpan(typefaceHyperlink);
            }
            return null;
        }

        @Nullable
        public CharSequence fromHTML(@Nullable String htmlLine) {
            // Without a listener, fromHTML removes links rather than making them clickable.
            return fromHTML(htmlLine, null, null, null);
        }

        @Nullable
        public CharSequence fromHTML(@Nullable String htmlLine, @Nullable HyperlinkClickListener clickListener) {
            return fromHTML(htmlLine, null, null, clickListener);
        }

        @Nullable
        public CharSequence fromHTML(@Nullable String htmlLine, @Nullable Html.ImageGetter imageGetter, @Nullable Html.TagHandler tagHandler) {
            return fromHTML(htmlLine, imageGetter, tagHandler, null);
        }

        @Nullable
        public CharSequence fromHTML(
                @Nullable String htmlLine,
                @Nullable Html.ImageGetter imageGetter,
                @Nullable Html.TagHandler tagHandler,
                @Nullable final HyperlinkClickListener clickListener) {

            if (htmlLine == null) {
                return null;
            }

            // Html.fromHtml treats raw newlines as whitespace, so they become <br> first. The \r\n
            // alternative comes first so that CRLF gives one <br>, not two, and a lone \r is left
            // as is.
            if (lineBreakNewlines) {
                htmlLine = newlinesPattern.matcher(htmlLine).replaceAll("<br>");
            }

            // The parser result is copied into a SpannableString so spans can be removed and
            // replaced.
            SpannableString formattedText = new SpannableString(Html.fromHtml(htmlLine, imageGetter, tagHandler));
            if (disableRelativeSizes) {
                RelativeSizeSpan[] prevRelativeSpans = formattedText.getSpans(0, formattedText.length(), RelativeSizeSpan.class);
                for (RelativeSizeSpan span : prevRelativeSpans) {
                    formattedText.removeSpan(span);
                }
            }

            StyleSpan[] prevStyleSpans = formattedText.getSpans(0, formattedText.length(), StyleSpan.class);
            if (clickListener != null) {
                URLSpan[] prevURLSpans = formattedText.getSpans(0, formattedText.length(), URLSpan.class);
                // Each URLSpan is replaced by a ClickableSpan with the same range and flags. The
                // ClickableSpan holds the old span so its URL can be read when clicked.
                for (final URLSpan span : prevURLSpans) {
                    int start = formattedText.getSpanStart(span);
                    int end = formattedText.getSpanEnd(span);
                    int flags = formattedText.getSpanFlags(span);

                    // Wrap clicks and color using the span's URL
                    final int linkColor = this.hyperlinkColor;
                    final Typeface linkTypeface = this.typefaceHyperlink;

                    ClickableSpan clickable = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Provide the clicked URL to the callback
                            clickListener.onHyperlinkClicked(span.getURL());
                        }

                        /**
                         * Overriding this method allows us to match the styling of our span with the old span
                         */
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // The super call applies ClickableSpan's default link color and
                            // underline, and the styler's settings override them only when set.
                            super.updateDrawState(ds);
                            if (linkColor != 0) {
                                ds.setColor(linkColor);
                            }
                            if (linkTypeface != null) {
                                ds.setTypeface(linkTypeface);
                            }
                        }
                    };
                    formattedText.removeSpan(span);
                    formattedText.setSpan(clickable, start, end, flags);
                }
            }
            else {
                // Without a listener the URL spans are removed, so link text shows as plain text
                // and does nothing when clicked.
                URLSpan[] prevURLSpans = formattedText.getSpans(0, formattedText.length(), URLSpan.class);
                for (URLSpan span : prevURLSpans) {
                    formattedText.removeSpan(span);
                }
            }

            // Reset StyleSpans
            for (StyleSpan span : prevStyleSpans) {
                CustomTypefaceSpan replaceSpan;
                // StyleSpans of any other style, such as NORMAL, get no replacement and stay in
                // place.
                switch (span.getStyle()) {
                    case Typeface.BOLD:
                        replaceSpan = spanBold();
                        break;
                    case Typeface.ITALIC:
                        replaceSpan = spanItalic();
                        break;
                    case Typeface.BOLD_ITALIC:
                        replaceSpan = spanBoldItalic();
                        break;
                    default:
                        replaceSpan = null;
                }

                // With no typeface set for a style, the original StyleSpan stays. A replacement
                // gets SPAN_EXCLUSIVE_EXCLUSIVE, not the old flags.
                if (replaceSpan != null) {
                    int start = formattedText.getSpanStart(span);
                    int end = formattedText.getSpanEnd(span);
                    formattedText.removeSpan(span);
                    formattedText.setSpan(replaceSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            return formattedText;
        }
    }

    /**
     * Prepares a string with HTML/SSML tags by normalizing its newlines to "<br/>".
     */
    @Nullable
    public static String convertHtmlNewlines(@Nullable String orig) {
        if (orig == null) {
            return null;
        }

        // Convert all known versions of HTML newlines to "\n".
        orig = patternToNewline.matcher(orig).replaceAll("\n");

        // Remove all leading and trailing newlines
        int start = 0;
        int end = orig.length();
        // These loops strip only '\n' characters, so in " \nx" the newline survives here and is
        // removed by the later trim.
        while (start < end && orig.charAt(start) == '\n') {
            ++start;
        }
        while (start < end && orig.charAt(end-1) == '\n') {
            --end;
        }
        orig = orig.substring(start, end);

        // Reduce multiple contiguous newlines to a maximum of two newlines
        orig = patternReduceNewlines.matcher(orig).replaceAll("\n\n");

        // Normalize by cutting any whitespace before or after the newlines, in case it is only whitespace.
        orig = orig.trim();

        // Normalize newlines to "<br/>"
        orig = orig.replace("\n", "<br/>");
        // Worked example: "<p>Hi</p>\r\n\r\n<br>there<br/>" becomes "\nHi\n\n\n\nthere\n".
        // Stripping the edges leaves "Hi\n\n\n\nthere", the run shrinks to "\n\n", and the result
        // is "Hi<br/><br/>there".
        return orig;
    }

    /**
     * Prepares a string with HTML/SSML tags.  Also inserts directional marks
     * for each paragraph such that the text will be correctly directed.
     */
    public static String convertHtmlNewlinesWithDirectionalMarks(String orig) {
        // Null input returns null, as in convertHtmlNewlines.
        if (orig == null) {
            return null;
        }

        // Convert all known versions of HTML newlines to "\n".
        orig = patternToNewline.matcher(orig).replaceAll("\n");

        // Remove all leading and trailing newlines
        int start = 0;
        int end = orig.length();
        while (start < end && orig.charAt(start) == '\n') {
            ++start;
        }
        while (start < end && orig.charAt(end - 1) == '\n') {
            --end;
        }
        orig = orig.substring(start, end);

        // Reduce multiple contiguous newlines to a maximum of two newlines
        orig = patternReduceNewlines.matcher(orig).replaceAll("\n\n");

        // Insert LTR/RTL directional marks
        CharSequence origWithDirectionalMarks = StringUtils.stringWithParagraphDirectionalMarks(orig);

        // If the helper returns null or an empty result, the normalized text is used as it is.
        // Unlike convertHtmlNewlines, no trim is done, so edge whitespace is kept.
        orig = !TextUtils.isEmpty(origWithDirectionalMarks) ? origWithDirectionalMarks.toString() : orig;

        // Append the locale's directional mark (RLM or LRM) after every new line
        char endDirectionMark = (StringUtils.isLocaleRightToLeft()) ? (char) 0x200F : (char) 0x200E;

        // Normalize newlines to "<br/>" followed by the current locale's direction marker
        orig = orig.replace("\n", String.format("<br/>%s", endDirectionMark));
        return orig;
    }
}
