/*
 * Bottom-sheet dialog fragment that uses the app's own sheet layout. It gives the positive,
 * negative and neutral buttons rounded backgrounds in the current theme's dialog button colors,
 * switching to the pressed color while touched.
 */
package com.brisalio.soltatix.dialogs;

import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.autour.dialogs.AGBottomSheetDialogFragment;

public class AMBottomSheetDialogFragment extends AGBottomSheetDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Styling happens only after the superclass has built the view.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        Theme.Themable button_theme = AMTheme.getCurrentTheme().getThemable("", "dialog_new_button");
        int color = button_theme.color.get("button_background");
        int pressed_color = button_theme.color.get("button_background_pressed");
        PaintDrawable background = new PaintDrawable(color);
        // The corner radius is given in pixels.
        background.setCornerRadius(16);
        PaintDrawable pressed = new PaintDrawable(pressed_color);
        pressed.setCornerRadius(16);
        StateListDrawable taDrawable = new StateListDrawable();
        // The pressed state goes first because StateListDrawable picks the first matching entry;
        // the empty state list matches anything and would hide the pressed color if it were added
        // earlier.
        taDrawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
        taDrawable.addState(new int[] {}, background);
        positiveButton.setBackgroundDrawable(taDrawable);
        negativeButton.setBackgroundDrawable(taDrawable);
        neutralButton.setBackgroundDrawable(taDrawable);

        return result;
    }

    @Override
    public int getBottomSheetLayout() {
        return R.layout.am_bottom_sheet_dialog_fragment;
    }
}
