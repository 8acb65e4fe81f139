/*
 * Builds themed views directly, with no activity, and checks three things: a text view takes its
 * size and colours from its screen, an image view switches its current picture when checked, and
 * HTML text has a link that reaches a listener.
 */
package com.brisalio.soltatix.theme;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.brisalio.component.RichTextUtil;
import com.brisalio.soltatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemedViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void textViewTakesTheScreensFontSizeAndColours() {
        FrameLayout screen = new FrameLayout(context);
        // The view is added to the container before setThemeScreen, so the call on the container
        // reaches it under its "tour_title" key.
        ThemedTextView title = new ThemedTextView(context, null, "tour_title", false, false);
        screen.addView(title);

        Theme.setThemeScreen(screen, "manage_tours");

        // The theme's size is in scaled pixels, so the expected value is 16 sp converted with the
        // test display's metrics rather than a raw 16.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        assertEquals(px, title.getTextSize(), 0.01f);
        assertEquals(Color.DKGRAY, title.getTextColors().getDefaultColor());
        // The pressed state has its own colour, so the view holds a state list of colours rather
        // than a single colour.
        assertEquals(0xFF999999, title.getTextColors().getColorForState(new int[]{android.R.attr.state_pressed}, 0));
    }

    /**
     * Native graphics mode makes bitmap decoding produce real pixels, which the pixel comparisons
     * below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkedImageViewShowsTheOnImage() {
        ThemedImageView flash = new ThemedImageView(context, "camera", "camera_button_flash", false);
        // The test compares a single pixel, at (4, 20), of each decoded resource with the same
        // pixel of the drawable the view currently shows.
        int off = BitmapFactory.decodeResource(context.getResources(), R.drawable.amtheme_icon_flash_off).getPixel(4, 20);
        int on = BitmapFactory.decodeResource(context.getResources(), R.drawable.amtheme_icon_flash_on).getPixel(4, 20);
        // Unchecked, the view starts on the off image.
        assertEquals(off, ((BitmapDrawable) flash.getDrawable().getCurrent()).getBitmap().getPixel(4, 20));

        flash.setChecked(true);

        assertEquals(on, ((BitmapDrawable) flash.getDrawable().getCurrent()).getBitmap().getPixel(4, 20));
    }

    @Test
    public void htmlLinkCallsItsListener() {
        ThemedTextView text = new ThemedTextView(context, "stop_detail", "stop_text", false, false);
        final List<String> clicked = new ArrayList<>();

        text.setHtml("See <a href=\"https://example.org/more\">more</a>", Color.RED, new RichTextUtil.HyperlinkClickListener() {
            @Override
            public void onHyperlinkClicked(String url) {
                clicked.add(url);
            }
        });

        // The anchor markup is dropped, leaving "See more" with the link span starting at index 4,
        // just after "See ".
        Spanned shown = (Spanned) text.getText();
        assertEquals("See more", shown.toString());
        ClickableSpan[] links = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertEquals(4, shown.getSpanStart(links[0]));
        // Invoking the span's onClick does what a tap would do, and the listener receives the
        // href.
        links[0].onClick(text);
        assertEquals("[https://example.org/more]", clicked.toString());
    }
}
