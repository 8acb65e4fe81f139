/*
 * Fills a dialog interface with a progress layout and keeps its bars in step with the dialog's
 * Progress. configure inflates the layout, keeps references to its bars, listens to the Progress
 * and links interface cancellation to Progress.cancel(). Every change notice then redraws the bars
 * through updateProgress.
 */
package com.brisalio.autour.dialogs;

import android.os.Build;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisalio.autour.R;
import com.brisalio.autour.S;
import com.brisalio.util.ViewUtils;

/**
 * Implementation of the scaffolding of the progress dialog content.
 */
public class AGProgressDialogContentController extends AGDialogContentController<AGProgressDialog> implements
        AGProgressDialog.Progress.Listener {
    protected AGProgressDialogContentController(AGProgressDialog dialog, AGDialogController dialogController) {
        super(dialog, dialogController);
    }

    protected @LayoutRes int getProgressLayout() {
        return R.layout.layout_progress_dialog;
    }

    // Hierarchy
    protected FrameLayout progressBars;

    // Bars
    protected ProgressBar determinateProgressBar;
    protected TextView determinateProgressBarText;
    protected ProgressBar indeterminateProgressBar;

    protected ProgressBar getDeterminateProgressBar() {
        return determinateProgressBar;
    }

    public TextView getDeterminateProgressBarText() {
        return determinateProgressBarText;
    }

    protected ProgressBar getIndeterminateProgressBar() {
        return indeterminateProgressBar;
    }

    @Override
    public void configure(AGDialogController.Interface dialogInterface) {
        super.configure(dialogInterface);
        // A new view is inflated on each configure call, and the bar fields are re-pointed to it,
        // so only the latest view is updated.
        View contentView = View.inflate(dialogInterface.getContext(), getProgressLayout(), null);

        this.progressBars = (FrameLayout) ViewUtils.viewop(contentView, R.id.progressBars).get();
        this.determinateProgressBar = (ProgressBar) ViewUtils.viewop(contentView, R.id.determinateProgressBar).get();
        this.determinateProgressBarText = (TextView) ViewUtils.viewop(contentView, R.id.determinateProgressBarText).get();
        this.indeterminateProgressBar = (ProgressBar) ViewUtils.viewop(contentView, R.id.indeterminateProgressBar).get();

        // The Progress stores listeners in a set, so repeat configure calls do not register this
        // controller twice; the reference is weak.
        getDialog().getProgress().addListener(this);

        dialogInterface.setContentView(contentView);

        // Cancelling the UI also cancels the Progress, which runs its cancel handler if one is
        // set.
        dialogInterface.addListener(new AGDialogController.Interface.Listener() {
            @Override
            public void onDialogInterfaceCancelled() {
                getDialog().getProgress().cancel();
            }
        });

        updateProgress();
    }

    protected void updateProgress() {
        // View.post runs the update on the view's UI thread, so Progress changes may come from any
        // thread.
        this.progressBars.post(new Runnable() {
            @Override
            public void run() {
                boolean showProgress = !getDialog().getProgress().isIndeterminate();
                determinateProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                determinateProgressBarText.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                indeterminateProgressBar.setVisibility(showProgress ? View.GONE : View.VISIBLE);

                if (showProgress) {
                    double scale = 1.0;
                    // ProgressBar takes int values, so totals above Integer.MAX_VALUE are scaled
                    // down. For example, with a total of 4294967296 the scale is about 0.5, so a
                    // completed count of 2147483648 is drawn as 1073741823 out of
                    // Integer.MAX_VALUE.
                    if (getDialog().getProgress().getTotal() > Integer.MAX_VALUE) {
                        scale = Integer.MAX_VALUE / (double) getDialog().getProgress().getTotal();
                        determinateProgressBar.setMax(Integer.MAX_VALUE);
                    } else {
                        determinateProgressBar.setMax((int) getDialog().getProgress().getTotal());
                    }
                    // From API 24 the two-argument setProgress is used with animation turned off;
                    // older versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        determinateProgressBar.setProgress((int) (getDialog().getProgress().getCompleted() * scale), false);
                    } else {
                        determinateProgressBar.setProgress((int) (getDialog().getProgress().getCompleted() * scale));
                    }
                    determinateProgressBarText.setText(S.DOWNLOADING_DOTS());
                }
            }
        });
    }

    @Override
    public void progressChanged(AGProgressDialog.Progress progress) {
        // Notices from a Progress that is no longer the dialog's, after setProgress replaced it,
        // are ignored. Pause and cancel notices below only trigger a redraw.
        if (getDialog().getProgress() != progress) {
            return;
        }
        updateProgress();
    }

    @Override
    public void progressPaused(AGProgressDialog.Progress progress) {
        if (getDialog().getProgress() != progress) {
            return;
        }
        updateProgress();
    }

    @Override
    public void progressCancelled(AGProgressDialog.Progress progress) {
        if (getDialog().getProgress() != progress) {
            return;
        }
        updateProgress();
    }
}
