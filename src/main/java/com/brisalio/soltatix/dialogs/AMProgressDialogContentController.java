/*
 * Progress dialog content in the app's layout, with the determinate bar tinted from the theme. On
 * each update it switches between the determinate and indeterminate bars and writes a caption of
 * completed against total size.
 */
package com.brisalio.soltatix.dialogs;

import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.autour.Autour;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGProgressDialog;
import com.brisalio.autour.dialogs.AGProgressDialogContentController;
import com.brisalio.util.StringUtils;

public class AMProgressDialogContentController extends AGProgressDialogContentController {

    protected AMProgressDialogContentController(AGProgressDialog dialog, AGDialogController controller) {
        super(dialog, controller);
    }

    @Override
    public void configure(AGDialogController.Interface dialogInterface) {
        super.configure(dialogInterface);
        Theme.Themable theme = AMTheme.getCurrentTheme().getThemable("", "download_progress");
        // Skipped when the theme has no download_progress entry or the layout has no determinate
        // bar; SRC_IN replaces the drawable's colors with the theme color while keeping its shape.
        if (theme != null && getDeterminateProgressBar() != null) {
            getDeterminateProgressBar().getProgressDrawable().setColorFilter(theme.color.get(), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected int getProgressLayout() {
        return R.layout.am_layout_progress_dialog;
    }

    @Override
    protected void updateProgress() {
        // Posted to the bar container so the view changes run on the UI thread, whatever thread
        // reported progress.
        progressBars.post(new Runnable() {
            @Override
            public void run() {
                boolean determinate = !getDialog().getProgress().isIndeterminate();
                determinateProgressBar.setVisibility(determinate ? View.VISIBLE : View.GONE);
                determinateProgressBarText.setVisibility(determinate ? View.VISIBLE : View.GONE);
                indeterminateProgressBar.setVisibility(!determinate ? View.VISIBLE : View.GONE);

                if (determinate) {
                    double progressScaling = 1.0;
                    // ProgressBar takes int values, so a larger total is scaled into int range.
                    // With a total of 4,294,967,294 (twice Integer.MAX_VALUE) the factor is 0.5,
                    // and 1,000,000,000 completed bytes shows as 500,000,000 of Integer.MAX_VALUE.
                    if (getDialog().getProgress().getTotal() > Integer.MAX_VALUE) {
                        progressScaling = ((double)Integer.MAX_VALUE) / getDialog().getProgress().getTotal();
                        determinateProgressBar.setMax(Integer.MAX_VALUE);
                    } else {
                        determinateProgressBar.setMax((int) getDialog().getProgress().getTotal());
                    }

                    // The two-argument setProgress exists only from Android N; passing false turns
                    // off its animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        determinateProgressBar.setProgress((int) (getDialog().getProgress().getCompleted() * progressScaling), false);
                    } else {
                        determinateProgressBar.setProgress((int) (getDialog().getProgress().getCompleted() * progressScaling));
                    }
                    // Two lines: the DOWNLOADING_DOTS label, then the completed and total byte
                    // sizes joined by the ACCESSIBILITY_OF string.
                    determinateProgressBarText.setText(StringUtils.strf("%s\n%s %s %s", Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS), StringUtils.byteSize(getDialog().getProgress().getCompleted()), Autour.getAndroidApplication().getString(R.string.ACCESSIBILITY_OF), StringUtils.byteSize(getDialog().getProgress().getTotal())));
                }
            }
        });
    }
}
