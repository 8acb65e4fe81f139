/*
 * Dialog-sized screen that collects an email address to share the scrapbook from a kiosk. Pressing
 * Done validates the address. A failure marks the field and disables send, and a success clears
 * the mark, re-enables send and hides the keyboard. Send puts the typed text into the result
 * intent and finishes. The result is set once in onCreate as OK with a shared intent, so leaving
 * by a background tap returns that intent without an email.
 */
package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedButton;
import com.brisalio.soltatix.theme.ThemedEditText;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.util.Platform;

public class ScrapbookKioskShareActivity extends ActivityBase implements TextView.OnEditorActionListener, View.OnClickListener {
    /**
     * Differs from ScrapbookActivity's code of 10, so ScrapbookActivity.onActivityResult can tell
     * the two results apart.
     */
    public static final int REQUEST_CODE = 11;
    public static final String KIOSK_SHARE_EMAIL = "kioskShareEmail";

    private ThemedEditText shareEmail;
    private ThemedImageView shareEmailErrorIcon;
    private ThemedButton sendButton;
    private Theme.Themable themable;
    /**
     * setResult receives this object once in onCreate; onClick later adds the email to this same
     * object before finish.
     */
    private final Intent returnIntent = new Intent();

    public static void start(Activity activity) {
        // Launch a modal dialog
        Intent intent = new Intent(activity, ScrapbookKioskShareActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.setContentView(R.layout.layout_scrapbook_kiosk_share);
        // Sizing the window to its content makes the screen appear as a dialog rather than filling
        // the display.
        this.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        this.shareEmail = (ThemedEditText)this.findViewById(R.id.shareEmail);
        shareEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.shareEmail.setOnEditorActionListener(this);

        this.shareEmailErrorIcon = (ThemedImageView)this.findViewById(R.id.shareEmailErrorIcon);

        this.sendButton = (ThemedButton)this.findViewById(R.id.sendButton);
        // Captured once so ensureBackground can read the disabled background colour.
        this.themable = this.sendButton.getThemer().getThemable();
        this.sendButton.setOnClickListener(this);

        ensureBackground();

        // Setting the result up front means every way of finishing returns OK with returnIntent,
        // with or without an email.
        this.setResult(Activity.RESULT_OK, this.returnIntent);

        // Dismiss on background tap
        this.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrapbookKioskShareActivity.this.finish();
            }
        });
    }
    
    /**
     * When enabled, the theme's colours are reapplied; when disabled, the themable's
     * "background_disabled" colour is used if present, and otherwise the background is left as it
     * is.
     */
    public void ensureBackground(){
        if (sendButton.isEnabled()) {
            sendButton.getThemer().updateTheme();
        } else {
            if((themable != null) && (themable.color.get("background_disabled") != null)){
                sendButton.setBackgroundColor(themable.color.get("background_disabled"));
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // The text is sent as typed; validity is checked only in onEditorAction.
        returnIntent.putExtra(KIOSK_SHARE_EMAIL, shareEmail.getText().toString());
        this.finish();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The edit text's parent has a LayerDrawable background. Its edit_text_box layer is a
     * GradientDrawable whose fill comes from the scrapbook edit-text theme. Its 2dp stroke uses
     * the theme's error colour on error, otherwise a transparent colour at the same width.
     */
    private void applyEditTextBackground(ThemedEditText et, boolean isError) {
        Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("scrapbook", "scrapbook_edit_text");
        LayerDrawable editTextContainer = (LayerDrawable)((View)et.getParent()).getBackground();
        GradientDrawable background = (GradientDrawable) editTextContainer.findDrawableByLayerId(R.id.edit_text_box);
        background.setColor(themable.color.get("background"));
        if(isError){
            background.setStroke(Platform.pxFromDp(2.0f, this), themable.color.get("error"));
        } else {
            background.setStroke(Platform.pxFromDp(2.0f, this), Color.TRANSPARENT);
        }
    }

    // This handles the ENTER key
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event is null for soft-keyboard actions; for a hardware Enter key only ACTION_DOWN is
        // handled, so the key-up does not run validation a second time.
        if(event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                String email = v.getText().toString();
                if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    shareEmailErrorIcon.setVisibility(View.VISIBLE);
                    applyEditTextBackground(shareEmail, true);
                    sendButton.setEnabled(false);
                    // Returning true consumes the action, so the keyboard stays up for correction;
                    // the valid path hides the keyboard itself and returns false.
                    return true;
                } else {
                    shareEmailErrorIcon.setVisibility(View.INVISIBLE);
                    applyEditTextBackground(shareEmail, false);
                    sendButton.setEnabled(true);
                    ensureBackground();
                    hideKeyboard();
                }
            }
        }
        return false;
    }
}
