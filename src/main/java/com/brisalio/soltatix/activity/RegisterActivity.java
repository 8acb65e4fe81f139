/*
 * Registration form that checks the email address when its field loses focus and records whether
 * the user has agreed to the terms. The submit button is enabled only while both are true.
 * Submitting shows the success panel and slides out the footer. The footer's dialog buttons either
 * retract it or submit again. Resuming starts a timed analytics event, and pausing ends it.
 */
package com.brisalio.soltatix.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanEditText;
import com.brisalio.widget.TristanImageView;
import com.brisalio.widget.TristanTextView;

public class RegisterActivity extends ActivityBase {
    private TristanImageView invalidEmailView;
    /**
     * Flipped on each tap of the terms image; together with emailValid it decides whether the
     * submit button is enabled.
     */
    private boolean agreeTerms = false;
    /**
     * Only updateEmailTextBoxStatus sets this. It starts false, so submit stays disabled until an
     * address has been checked and accepted.
     */
    private boolean emailValid = false;

    public boolean isEmailValid() {
        return emailValid;
    }

    public void setEmailValid(boolean emailValid) {
        this.emailValid = emailValid;
    }

    private boolean isEmailValid(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);

        TextView navbarText = (TextView) findViewById(R.id.navbar_text);
        navbarText.setText(S.MENU_REGISTER().toUpperCase());

        invalidEmailView = (TristanImageView) findViewById(R.id.register_email_error_icon);

        TristanEditText emailText = (TristanEditText) findViewById(R.id.email_edit_text);
        // Validation runs only when focus leaves the field, so typing alone never changes the
        // submit state; onTermClicked also revalidates.
        emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    updateEmailTextBoxStatus();
                    enableSubmitButtonIfAllDataValid();
                }
            }
        });

        TextView termsText = (TextView) findViewById(R.id.terms_text);
        // The terms string carries HTML markup, and Html.fromHtml turns it into styled text for
        // the TextView.
        termsText.setText(Html.fromHtml(S.REGISTER_TERMS()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The true flag starts a timed event, which endTimedEvent in onPause closes, so each
        // visible stretch of the screen is logged as one start/end pair.
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_REGISTER_VIEWED, true);
    }

    @Override
    protected void onPause() {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_REGISTER_VIEWED);
        super.onPause();
    }

    public void onBack(View view) {
        finish();
    }

    public void updateEmailTextBoxStatus() {
        TristanEditText emailText = (TristanEditText) findViewById(R.id.email_edit_text);
        CharSequence email = emailText.getText();
        // The parent of the edit text is the box whose background switches between the normal and
        // the error drawable, while the error icon is shown or hidden to match.
        if(isEmailValid(email)) {
            invalidEmailView.setVisibility(View.INVISIBLE);
            View emailBox = (View)emailText.getParent();
            emailBox.setBackgroundResource(R.drawable.editable_text_box);
            setEmailValid(true);
        } else {
            invalidEmailView.setVisibility(View.VISIBLE);
            View emailBox = (View)emailText.getParent();
            emailBox.setBackgroundResource(R.drawable.editable_text_box_error);
            setEmailValid(false);
        }
    }

    public void onTermClicked(View view) {
        TristanImageView cb  = (TristanImageView) view;
        if(!agreeTerms) {
            cb.setImageResource(R.drawable.terms_checked);
            agreeTerms = true;
        }
        else {
            cb.setImageResource(R.drawable.terms_empty);
            agreeTerms = false;
        }

        // Revalidating here keeps the submit state in line with the current text even when the
        // email field still has focus and its focus listener has not run.
        updateEmailTextBoxStatus();
        enableSubmitButtonIfAllDataValid();
    }

    private void enableSubmitButtonIfAllDataValid() {
        TristanTextView submitButton = (TristanTextView) findViewById(R.id.register_submit_button);
        // Both conditions are required. setClickable(false) stops taps from triggering the
        // button's click, and the disabled drawable shows that state.
        if(agreeTerms && isEmailValid()) {
            submitButton.setClickable(true);
            submitButton.setBackgroundResource(R.drawable.btn_grey_on);
        }
        else {
            submitButton.setBackgroundResource(R.drawable.btn_grey_disabled);
            submitButton.setClickable(false);
        }
    }

    public void onSubmit(View view) {
        submitRegistrationInfo();
    }

    /**
     * Reached from onSubmit and from the fail dialog's "yes" button. It only switches dialogs and
     * expands the footer.
     */
    private void submitRegistrationInfo() {
        showSubmitSuccessDialog();
        showFooter();
    }

    private void showSubmitSuccessDialog() {
        findViewById(R.id.success_dialog).setVisibility(View.VISIBLE);
        findViewById(R.id.fail_dialog).setVisibility(View.GONE);
    }

    private void showSubmitFailDialog() {
        findViewById(R.id.success_dialog).setVisibility(View.GONE);
        findViewById(R.id.fail_dialog).setVisibility(View.VISIBLE);
    }

    protected void showFooter() {
        SlideoutLayout footer = (SlideoutLayout)findViewById(R.id.footer);
        findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
        // footer_layout is made visible before triggerExpand so the expanding footer has visible
        // content.
        footer.triggerExpand();
    }

    protected void hideFooter() {
        SlideoutLayout footer = (SlideoutLayout)findViewById(R.id.footer);
        // footer_layout is hidden only in the callback passed to triggerRetract, so it stays
        // visible while the footer retracts.
        footer.triggerRetract(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.footer_layout).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Both the fail dialog's "no" and the success dialog's "done" just retract the footer; only
     * "yes" on the fail dialog resubmits.
     */
    public void onRegisterFailedDialogNoButtonPressed(View view) {
        hideFooter();
    }

    public void onRegisterSuccessDialogDoneButtonPressed(View view) {
        hideFooter();
    }

    public void onRegisterFailedDialogYesButtonPressed(View view) {
        submitRegistrationInfo();
    }
}
