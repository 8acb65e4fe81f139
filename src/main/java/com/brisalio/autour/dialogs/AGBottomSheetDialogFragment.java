/*
 * Shows a bottom-sheet dialog built from one layout with a title, a message, a footer, three
 * buttons and a content container, which callers fill in through setters. onCreateView stores
 * those views in fields and hides the buttons and the container, so every setter here depends on
 * onCreateView having run first. Registered listeners hear when the view is created, when the
 * fragment starts and when the sheet is canceled. setTitle, setMessage and setContentView each
 * recompute the container's top padding from whether the title and message are showing.
 */
package com.brisalio.autour.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.autour.R;
import com.brisalio.util.Platform;
import com.brisalio.util.ViewUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AGBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * setButton matches only these three ids; any other int passed to it changes nothing.
     */
    protected static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE, BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

    /**
     * An override must return a layout that has every id looked up in onCreateView, because the
     * buttons and the content container are dereferenced there straight away.
     */
    public int getBottomSheetLayout() {
        return R.layout.bottom_sheet_dialog_fragment;
    }

    public interface Listener {
        void onViewCreated();
        void onSheetPresented();
        void onSheetCanceled();
    }
    /**
     * Being a CopyOnWriteArraySet, adding a listener twice keeps one copy, and each loop walks a
     * snapshot, so a listener may add or remove listeners during a callback.
     */
    protected final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    protected LinearLayout bottomSheetContainer;
    protected TextView titleTextView, messageTextView, footerTextView;
    protected Button   positiveButton, negativeButton, neutralButton;
    protected FrameLayout contentViewContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle only affects the dialog if it runs before onCreateDialog, which is why it is
        // called in onCreate.
        setStyle(STYLE_NORMAL, R.style.TransparentBottomSheetDialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // When the sheet appears, its behavior is forced to STATE_EXPANDED so it opens at full
        // height rather than at the peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getBottomSheetLayout(), container, false);
        bottomSheetContainer = (LinearLayout) view.findViewById(R.id.bottom_sheet_dialog_container);
        titleTextView = (TextView) view.findViewById(R.id.bottom_sheet_dialog_title);
        messageTextView = (TextView) view.findViewById(R.id.bottom_sheet_dialog_message);
        footerTextView = (TextView) view.findViewById(R.id.bottom_sheet_dialog_footer);
        positiveButton = (Button) view.findViewById(R.id.bottom_sheet_dialog_button_positive);
        negativeButton = (Button) view.findViewById(R.id.bottom_sheet_dialog_button_negative);
        neutralButton  = (Button) view.findViewById(R.id.bottom_sheet_dialog_button_neutral);
        contentViewContainer = (FrameLayout) view.findViewById(R.id.bottom_sheet_dialog_content_view_container);

        // initially hide the buttons and content container
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        contentViewContainer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        for (Listener l: listeners)
            l.onViewCreated();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the fragment starts again, so onSheetPresented can fire more than
        // once for one sheet.
        for (Listener l: listeners)
            l.onSheetPresented();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // onCancel runs for a cancel, such as a back press or a touch outside, and not for a plain
        // dismiss, so onSheetCanceled does not mean every way the sheet can close.
        for (Listener l: listeners)
            l.onSheetCanceled();
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        // getDialog() is null until the fragment's dialog exists, so call this only after
        // onCreateDialog.
        getDialog().setCanceledOnTouchOutside(cancel);
    }

    public boolean addListener(Listener l) {
        return listeners.add(l);
    }
    public boolean removeListener(Listener l) {
        return listeners.remove(l);
    }

    public void setTitle(CharSequence title) {
        ViewUtils.viewop(titleTextView).setTextOrHide(title);

        // The padding is recomputed after the text update so that it reads the visibility the
        // update left behind.
        updateContentViewPadding();
    }

    public void setMessage(CharSequence message) {
        ViewUtils.viewop(messageTextView).setTextOrHide(message);

        updateContentViewPadding();
    }

    public void setFooter(CharSequence footer) {
        // The footer is not part of the padding check, so no padding update is needed here.
        ViewUtils.viewop(footerTextView).setTextOrHide(footer);
    }

    public void hasTransparentBackground(boolean hasTransparentBackground) {
        // Only the true case does anything; false leaves whatever background the layout gives.
        if (hasTransparentBackground)
            bottomSheetContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Calling again with the same id replaces the text and listener. Nothing in this class hides a
     * button again once it is shown.
     */
    public void setButton(int button, CharSequence text, View.OnClickListener clickListener) {
        switch (button) {
            case BUTTON_POSITIVE:
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(text);
                positiveButton.setOnClickListener(clickListener);
                break;
            case BUTTON_NEGATIVE:
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(text);
                negativeButton.setOnClickListener(clickListener);
                break;
            case BUTTON_NEUTRAL:
                neutralButton.setVisibility(View.VISIBLE);
                neutralButton.setText(text);
                neutralButton.setOnClickListener(clickListener);
                break;
        }
    }

    public void setContentView(View view) {
        // Clearing first keeps exactly one child, so a second call replaces the earlier content.
        contentViewContainer.removeAllViews();
        contentViewContainer.addView(view);
        contentViewContainer.setVisibility(View.VISIBLE);

        updateContentViewPadding();
    }

    /**
     * Example: title set and message hidden means the title is visible, so the top padding is 16
     * dp put through Platform.pxFromDp; with both hidden the padding is 0.
     */
    private void updateContentViewPadding() {
        // adjust content view padding if neither the title nor message are present to compensate
        // for the extra content layout padding
        if (titleTextView.getVisibility() == View.GONE &&
                messageTextView.getVisibility() == View.GONE) {
            contentViewContainer.setPadding(0, 0, 0, 0);
        } else {
            contentViewContainer.setPadding(0, Platform.pxFromDp(16.0F, getContext()), 0, 0);
        }
    }
}
