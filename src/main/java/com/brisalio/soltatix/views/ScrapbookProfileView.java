/*
 * Shows a scrapbook profile (visiting-name prefix, user name, location and image) and lets the
 * user edit the name and location in place. A ViewAnimator switches between a read-only child
 * (index 0) and an edit child (index 1), and setEditing copies the edited text back into the
 * labels when leaving edit mode. Editor actions on the two fields check for non-blank text and
 * mark a failure with an error icon and a themed stroke. When both fields pass, the keyboard is
 * hidden and the values go to the ProfileEditDelegate. The view expects its Context to be an
 * Activity, for the camera launch and keyboard hiding.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.CameraActivity;
import com.brisalio.soltatix.data.AMAppInfo;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedButton;
import com.brisalio.soltatix.theme.ThemedEditText;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

import javax.annotation.Nullable;

public class ScrapbookProfileView extends FrameLayout implements TextView.OnEditorActionListener{

    /**
     * Child 0 holds the read-only labels and child 1 holds the edit fields, as setEditing selects
     * them.
     */
    private ViewAnimator profileContainer;
    private ThemedTextView scrapbookName;
    private ThemedTextView scrapbookLocation;
    private ThemedTextView scrapbookVisitingName;
    private ThemedEditText scrapbookNameEditText;
    private ThemedEditText scrapbookLocationEditText;
    private ThemedImageView scrapbookNameErrorIcon;
    private ThemedImageView scrapbookLocationErrorIcon;
    private ThemedButton scrapbookAddPhoto;
    private FileImageView scrapbookProfileImage;

    /**
     * May be null; onEditorAction checks it, but doneEditing calls it directly, so it must be set
     * before doneEditing runs.
     */
    private ProfileEditDelegate delegate;

    /**
     * Looked up again from the current theme on every applyEditTextBackground call, so a theme
     * change shows the next time a background is applied.
     */
    private Theme.Themable editTextThemable;

    public ScrapbookProfileView(Context context) {
        this(context, null);
    }

    public ScrapbookProfileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.scrapbook_profile_view, this);

        // Each cast assumes the inflated layout holds a view of that type under that id.
        profileContainer = (ViewAnimator) this.findViewById(R.id.profileContainer);
        scrapbookName = (ThemedTextView) this.findViewById(R.id.scrapbookName);
        scrapbookLocation = (ThemedTextView) this.findViewById(R.id.scrapbookLocation);
        scrapbookVisitingName = (ThemedTextView) this.findViewById(R.id.scrapbookVisitingName);
        scrapbookNameEditText = (ThemedEditText) this.findViewById(R.id.scrapbookNameEditText);
        scrapbookLocationEditText = (ThemedEditText) this.findViewById(R.id.scrapbookLocationEditText);
        scrapbookNameErrorIcon = (ThemedImageView) this.findViewById(R.id.scrapbookNameErrorIcon);
        scrapbookLocationErrorIcon = (ThemedImageView) this.findViewById(R.id.scrapbookLocationErrorIcon);
        scrapbookAddPhoto = (ThemedButton) this.findViewById(R.id.scrapbookAddPhoto);
        scrapbookProfileImage = (FileImageView) this.findViewById(R.id.scrapbookProfileImage);

        // Name shows Next and location shows Done; both actions route to onEditorAction, which
        // uses the action id to decide whether to validate.
        scrapbookNameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        scrapbookNameEditText.setOnEditorActionListener(this);
        scrapbookLocationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        scrapbookLocationEditText.setOnEditorActionListener(this);

        scrapbookAddPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the view to be inflated with an Activity context.
                CameraActivity.startProfileImage((Activity) getContext());
            }
        });

        loadContent();
        // Starts both fields with the plain, no-error stroke.
        applyEditTextBackground(scrapbookNameEditText, false);
        applyEditTextBackground(scrapbookLocationEditText, false);
    }

    public void setDelegate(ProfileEditDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Leaving edit mode copies whatever the fields hold into the labels without validating and
     * resets the strokes; the error icons keep their current visibility.
     */
    public void setEditing(boolean isEditing) {
        if (isEditing) {
            profileContainer.setDisplayedChild(1);
            scrapbookNameEditText.requestFocus();
        } else {
            scrapbookName.setText(scrapbookNameEditText.getText());
            scrapbookLocation.setText(scrapbookLocationEditText.getText());
            profileContainer.setDisplayedChild(0);
            applyEditTextBackground(scrapbookNameEditText, false);
            applyEditTextBackground(scrapbookLocationEditText, false);
        }
    }

    /**
     * Reports the current field text with no validation, unlike the Done path in onEditorAction.
     */
    public void doneEditing() {
        delegate.onEditDone(scrapbookNameEditText.getText().toString(),
                scrapbookLocationEditText.getText().toString());
    }

    public void loadContent() {
        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        String appPrefix, appName;
        // labelRes is 0 when the label is a literal string, which is then read from
        // nonLocalizedLabel instead of resources.
        int stringResId = getContext().getApplicationInfo().labelRes;
        if (stringResId == 0) {
            appName = getContext().getApplicationInfo().nonLocalizedLabel.toString();
        } else {
            appName = getContext().getResources().getString(stringResId);
        }
        AMAppInfo appInfo = AMAppInfo.get();
        // The localized visitingName from AMAppInfo is preferred; the app name is only the
        // fallback when no app info is loaded.
        if (appInfo != null) {
            appPrefix = Util.byLanguage(appInfo.i18n).visitingName;
        } else {
            appPrefix = appName;
        }
        scrapbookVisitingName.setText(appPrefix);
        scrapbookName.setText(scrapbook.getProfileUser());
        // Labels and edit fields get the same values, so entering edit mode starts from what is
        // displayed.
        scrapbookNameEditText.setText(scrapbook.getProfileUser());
        scrapbookLocation.setText(scrapbook.getProfileLocation());
        scrapbookLocationEditText.setText(scrapbook.getProfileLocation());
        // Without a profile image file, the empty-profile placeholder drawable is shown.
        if (scrapbook.getProfileImageFile() != null) {
            scrapbookProfileImage.setFile(scrapbook.getProfileImageFile());
        } else {
            scrapbookProfileImage.setImageResource(R.drawable.profile_bg_empty);
        }
    }

    /**
     * The field's parent must have a LayerDrawable background with a GradientDrawable layer under
     * edit_text_box. The fill is the theme's "background" color, and the stroke is always 2dp
     * wide: the theme "error" color in error state, otherwise color 0, which is fully transparent.
     */
    private void applyEditTextBackground(ThemedEditText editText, boolean errorState) {
        editTextThemable = AMTheme.getCurrentTheme().getThemable("scrapbook", "scrapbook_edit_text");
        // container
        View parent = (View) editText.getParent();
        // background
        LayerDrawable pushedHighlight = (LayerDrawable) parent.getBackground();
        GradientDrawable box = (GradientDrawable) pushedHighlight.findDrawableByLayerId(R.id.edit_text_box);

        box.setColor(editTextThemable.color.get("background"));
        if (errorState) {
            box.setStroke(Platform.pxFromDp(2, getContext()), editTextThemable.color.get("error"));
        } else {
            box.setStroke(Platform.pxFromDp(2, getContext()), 0);
        }
    }

    /**
     * Trims first, so "   " is rejected while " a " passes.
     */
    private boolean isValid(CharSequence text) {
        String textStr = text.toString().trim();
        return !TextUtils.isEmpty(textStr);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = ((Activity) getContext()).getCurrentFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // A null event (a soft-keyboard action) passes through; a key event counts only on
        // ACTION_DOWN, so a hardware Enter press is not handled twice.
        if(event != null? (event.getAction() != KeyEvent.ACTION_DOWN) : false)
            return false;

        // Set to false only when the current field fails; the method returns its negation.
        boolean hasMoveFocus = true;
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            // Fields are told apart by view id, which needs the two edit texts to have distinct
            // ids.
            if (textView.getId() == scrapbookNameEditText.getId()) {
                if(!isValid(textView.getText())) {
                    scrapbookNameErrorIcon.setVisibility(View.VISIBLE);
                    applyEditTextBackground(scrapbookNameEditText, true);
                    // Returning true consumes the action, so focus stays on the blank name field.
                    hasMoveFocus = false;
                }
                else {
                    scrapbookNameErrorIcon.setVisibility(View.INVISIBLE);
                    //Remove error mode
                    applyEditTextBackground(scrapbookNameEditText, false);
                }
            }
            else if (textView.getId() == scrapbookLocationEditText.getId()) {
                if(!isValid(textView.getText())) {
                    scrapbookLocationErrorIcon.setVisibility(View.VISIBLE);
                    applyEditTextBackground(scrapbookLocationEditText, true);
                    hasMoveFocus = false;
                }
                else {
                    // Only when both are valid, we end the editing
                    if(isValid(scrapbookNameEditText.getText())) {
                        scrapbookLocationErrorIcon.setVisibility(View.INVISIBLE);
                        //Remove error mode
                        applyEditTextBackground(scrapbookLocationEditText, false);
                        hideKeyboard();
                        if (delegate != null) {
                            delegate.onEditDone(scrapbookNameEditText.getText().toString(),
                                    scrapbookLocationEditText.getText().toString());
                        }
                    }
                    else {
                        scrapbookNameEditText.requestFocus();
                    }
                }
            }
        }

        return !hasMoveFocus;
    }

    /**
     * Receives the name and location as plain strings, untrimmed.
     */
    public interface ProfileEditDelegate {
        public void onEditDone(String user, String location);
    }
}
