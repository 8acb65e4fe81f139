/*
 * Builds one vertical menu row from the menu_item layout: a title, a divider, a left slot (image
 * icon, text icon or empty placeholder) and an optional right icon. The title can be set in two
 * ways. The themed path tags the title and divider with a screen name and a selected or unselected
 * theme id, then renders the text as HTML. The plain path sets the raw text and picks its color
 * and weight from the selection flag. The icon setters switch which left-slot view is visible, so
 * the last one called decides what shows.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.util.ViewUtils;

public class MenuItem extends LinearLayout {

    public MenuItem(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.menu_item, this);
    }

    public void setText(CharSequence text, boolean selected, String screenName) {

        ThemedTextView txtMenuItem = (ThemedTextView) findViewById(R.id.title);
        ThemedImageView imgDivider = (ThemedImageView) findViewById(R.id.divider);

        // The screen is set only when none is stored yet, so later calls with another screen name
        // keep the first one.
        if(TextUtils.isEmpty(imgDivider.getThemer().getScreen())) {
            imgDivider.getThemer().setScreen(screenName);
        }
        if(TextUtils.isEmpty(txtMenuItem.getThemer().getScreen())) {
            txtMenuItem.getThemer().setScreen(screenName);
        }

        txtMenuItem.getThemer().setId(selected ? "menu_item_selected" : "menu_item");
        // On the "map" and "stop_detail" screens the title drops its themed background; nothing
        // turns it back on for other screens.
        if (screenName.equals("map") || screenName.equals("stop_detail")) {
            txtMenuItem.getThemer().setIncludeBackground(false);
        }
        txtMenuItem.setHtml(text.toString());
    }

    /**
     * The color is applied after theming, so a non-null textColor takes precedence over the themed
     * title color.
     */
    public void setText(CharSequence text, Integer textColor, boolean selected, String screenName) {
        setText(text, selected, screenName);
        if (textColor != null) {
            ((TextView) findViewById(R.id.title)).setTextColor(textColor);
        }
    }

    public void setText(CharSequence text, int textColor, boolean selected) {
        TextView txtMenuItem = (TextView) findViewById(R.id.title);

        txtMenuItem.setText(text);

        setTextStyle(textColor, selected);
    }

    public void setTextStyle(int textColor, boolean selected) {
        TextView txtMenuItem = (TextView) findViewById(R.id.title);

        // A textColor of 0 with selected true uses the am_grey resource. Any nonzero textColor is
        // used as given, whatever the selection state.
        txtMenuItem.setTextColor(getColor(textColor, selected ? R.color.am_grey : R.color.grey_102));
        txtMenuItem.setTypeface(AMConfig.getFontRegularSemibold(selected ? Typeface.BOLD : Typeface.NORMAL));
    }

    public void setIconLeft(int drawableId, int color) {
        setIcon(R.id.icon_left, drawableId, color);
        // The empty placeholder shows only when drawableId is 0.
        ViewUtils.viewop(this, R.id.text_icon_left).setVisible(false);
        ViewUtils.viewop(this, R.id.icon_left_none).setVisible(drawableId == 0);
    }

    public void setIconRight(int drawableId, int color) {
        setIcon(R.id.icon_right, drawableId, color);
    }

    public void setTextIcon(CharSequence text, String screenName) {
        ThemedTextView textIcon = (ThemedTextView) findViewById(R.id.text_icon_left);
        // Unlike the themed setText, this overwrites the screen on every call.
        textIcon.getThemer().setScreen(screenName);
        setTextIcon(text);
    }

    public void setTextIcon(CharSequence text) {
        ViewUtils.viewop(this, R.id.text_icon_left).setTextOrHide(text);
        ViewUtils.viewop(this, R.id.text_icon_left).setVisible(true);
        // A text icon replaces both the image icon and the placeholder in the left slot.
        ViewUtils.viewop(this, R.id.icon_left).setVisible(false);
        ViewUtils.viewop(this, R.id.icon_left_none).setVisible(false);
    }

    public void setDividerVisible(boolean visible) {
        ViewUtils.viewop(this, R.id.divider).setVisible(visible);
    }

    private void setIcon(int viewId, int drawableId, int color) {
        ImageView view = (ImageView) findViewById(viewId);
        view.setImageResource(drawableId);
        // A color of 0 clears any earlier tint. Otherwise the drawable's pixels are multiplied by
        // the color.
        if (color == 0) {
            view.setColorFilter(null);
        } else {
            view.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        // With drawableId 0 the view is GONE, so it takes no space.
        view.setVisibility(drawableId != 0 ? View.VISIBLE : View.GONE);
    }

    // A color of 0 means "not set": fall back to the given color resource.
    private int getColor(int color, int defaultResId) {
        return color == 0 ? getResources().getColor(defaultResId) : color;
    }

}
