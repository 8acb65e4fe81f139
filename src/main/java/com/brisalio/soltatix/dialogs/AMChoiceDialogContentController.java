/*
 * Supplies the buttons for a choice dialog: a themed button whose labels keep their given case,
 * with a rounded background that switches to the theme's pressed color while touched.
 */
package com.brisalio.soltatix.dialogs;

import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedButton;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGChoiceDialogContentController;
import com.brisalio.autour.dialogs.AGDialogController;

public class AMChoiceDialogContentController extends AGChoiceDialogContentController {

    public AMChoiceDialogContentController(AGChoiceDialog dialog, AGDialogController controller) {
        super(dialog, controller);
    }

    @Override
    protected TextView buttonForChoice(AGChoiceDialog.Choice choice, View reusableView, ViewGroup parent) {
        // A recycled TextView is returned without restyling; only views created below get the
        // themed background.
        if (reusableView instanceof TextView) {
            return (TextView) reusableView;
        }

        Button button = new ThemedButton(parent.getContext(), "", "dialog_new_button", false);
        // Turns off all-caps so labels show as written.
        button.setAllCaps(false);
        Theme.Themable button_theme = AMTheme.getCurrentTheme().getThemable("", "dialog_new_button");
        int color = button_theme.color.get("button_background");
        int pressed_color = button_theme.color.get("button_background_pressed");
        PaintDrawable background = new PaintDrawable(color);
        background.setCornerRadius(16);
        PaintDrawable pressed = new PaintDrawable(pressed_color);
        pressed.setCornerRadius(16);
        StateListDrawable taDrawable = new StateListDrawable();
        // The pressed state is added before the empty catch-all state, because the first matching
        // entry wins.
        taDrawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
        taDrawable.addState(new int[] {}, background);
        button.setBackgroundDrawable(taDrawable);

        return button;
    }
}
