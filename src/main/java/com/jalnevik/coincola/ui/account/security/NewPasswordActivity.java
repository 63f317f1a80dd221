/*
 * Lets the user set a new login or payment password, with the flow chosen by the action type in
 * the launching Intent. onCreate reads the extras first; they pick the repository, title, tip and
 * verification description, and then the inputs are wired. Every edit to either field revalidates
 * both fields and turns the submit button on or off. A tap reruns the checks, adds a minimum
 * length, and sends the encrypted password with all stored extras through the chosen repository.
 * On success, login-password actions clear the session and restart at login, and the screen
 * finishes with RESULT_OK.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent;
import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.ViewUtils;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.model.repository.security.LoginPasswordRepository;
import com.jalnevik.coincola.model.repository.security.PasswordVerifier;
import com.jalnevik.coincola.model.repository.security.PaymentPasswordRepository;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.support.BaseObserver;
import com.jalnevik.coincola.support.PasswordEncryptor;
import com.jalnevik.coincola.ui.MainActivity;
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer;
import com.jalnevik.coincola.utils.PasswordInputFilter;
import com.jalnevik.coincola.utils.InputValidator;
import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observable;

import com.jalnevik.coincola.databinding.ActivityNewPasswordBinding;

import session.UserSession;

public class NewPasswordActivity extends BaseBindingActivity<ActivityNewPasswordBinding> {
    /**
     * Extra keys shared by the createIntent factories below and by readIntentExtras; a key changed
     * in one place must change in the other.
     */
    private static final String EXTRA_SECURITY_ACTION_TYPE = "SecurityActionType";
    private static final String EXTRA_OLD_PASSWORD = "OldPassword";
    private static final String EXTRA_VERIFY_TYPE = "VerifyType";
    private static final String EXTRA_EMAIL_ADDRESS = "EmailAddress";
    private static final String EXTRA_PHONE_NUMBER = "PhoneNumber";
    private static final String EXTRA_COUNTRY_CODE = "CountryCode";

    private ActivityNewPasswordBinding binding;
    /**
     * Login or payment repository, picked in readIntentExtras from the action type; submitPassword
     * depends on it being set.
     */
    private PasswordVerifier repository;
    private String securityActionType;
    private String emailAddress;
    private String oldPassword;
    private String verifyType;
    /**
     * String resource id passed to the repository. Only the two retrieving actions set it, so the
     * modify actions pass the int default 0.
     */
    private int verificationDescriptionId;
    /**
     * Set only when the Intent carries a phone extra, otherwise null; countryCode is read together
     * with it.
     */
    @Nullable
    private String phoneNumber;
    private String countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binding must be assigned before readIntentExtras, which writes the title and tip text
        // through it.
        binding = getBinding();
        readIntentExtras();
        setupViews();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            oldPassword = intent.getStringExtra(EXTRA_OLD_PASSWORD);
            securityActionType = intent.getStringExtra(EXTRA_SECURITY_ACTION_TYPE);
            verifyType = intent.getStringExtra(EXTRA_VERIFY_TYPE);
            // Phone extras win over email: if both are present, only phone number and country code
            // are read and emailAddress stays null.
            if (intent.hasExtra(EXTRA_PHONE_NUMBER)) {
                phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
                countryCode = intent.getStringExtra(EXTRA_COUNTRY_CODE);
            } else if (intent.hasExtra(EXTRA_EMAIL_ADDRESS)) {
                emailAddress = intent.getStringExtra(EXTRA_EMAIL_ADDRESS);
            }
        }
        // The tip is hidden by default, and only the two payment-password cases show it again.
        binding.tipText.setVisibility(View.GONE);
        // An action type outside these four cases leaves repository null and the title unset.
        switch (securityActionType) {
            case "RETRIEVING_LOGIN_PASSWORD":
                repository = new LoginPasswordRepository();
                binding.titleBar.setTextCenter(getString(R.string.security_reset_login_password));
                verificationDescriptionId = R.string.security_reset_login_password_verification_description;
                break;
            case "MODIFY_LOGIN_PASSWORD":
                repository = new LoginPasswordRepository();
                binding.titleBar.setTextCenter(getString(R.string.modify_login_password));
                break;
            case "MODIFY_PAYMENT_PASSWORD":
                repository = new PaymentPasswordRepository();
                binding.titleBar.setTextCenter(getString(R.string.user_set_reset_asserts_password));
                binding.tipText.setText(R.string.security_modify_payment_password_tip);
                binding.tipText.setVisibility(View.VISIBLE);
                break;
            case "RETRIEVING_PAYMENT_PASSWORD":
                repository = new PaymentPasswordRepository();
                binding.titleBar.setTextCenter(getString(R.string.security_reset_payment_password));
                binding.tipText.setText(R.string.security_reset_payment_password_tip);
                verificationDescriptionId = R.string.security_reset_payment_password_verification_description;
                binding.tipText.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setupViews() {
        binding.newPasswordInput.setHint(Html.fromHtml(getString(R.string.register_password_hint)));
        binding.newPasswordInput.setFilters(new InputFilter[]{new PasswordInputFilter()});
        binding.confirmPasswordInput.setFilters(new InputFilter[]{new PasswordInputFilter()});
        // Both fields feed one stream, so editing either field revalidates both. For example,
        // changing the first field after the second raises or clears the mismatch error.
        Observable.merge(RxTextView.afterTextChangeEvents(binding.newPasswordInput), RxTextView.afterTextChangeEvents(binding.confirmPasswordInput))
                .compose(ViewUtils.applyTextWatcher())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onNext(TextViewAfterTextChangeEvent event) {
                        if (event.editable() == null) {
                            return;
                        }
                        validatePasswords();
                    }
                });
        binding.submitButton.setOnClickListener(v -> onSubmit(v));
    }

    /**
     * Recomputes both field errors and the submit button from the current text. It checks format
     * and match but not the minimum length, which only onSubmit enforces.
     */
    private void validatePasswords() {
        String password = binding.newPasswordInput.getText().toString();
        String confirmPassword = binding.confirmPasswordInput.getText().toString();

        // An empty field shows no error, so a fresh screen is not flagged before the user types.
        if (password.length() > 0 && InputValidator.isInvalidPassword(password)) {
            binding.newPasswordLayout.setErrorEnabled(true);
            binding.newPasswordLayout.setError(getString(R.string.register_password_not_matches));
        } else {
            binding.newPasswordLayout.setErrorEnabled(false);
        }
        // A mismatch is reported only once both fields have text. For example, "abc123" against
        // "abc12" sets the confirm error and disables submit.
        if (password.length() > 0 && confirmPassword.length() > 0
                && !TextUtils.equals(password, confirmPassword)) {
            binding.confirmPasswordLayout.setErrorEnabled(true);
            binding.confirmPasswordLayout.setError(getString(R.string.register_password_inconformity_toast));
        } else {
            binding.confirmPasswordLayout.setErrorEnabled(false);
        }

        // Must run after both error flags above are set, because it reads them back; the button
        // stays disabled while either field is empty.
        binding.submitButton.setEnabled(password.length() > 0 && confirmPassword.length() > 0
                && !binding.newPasswordLayout.isErrorEnabled()
                && !binding.confirmPasswordLayout.isErrorEnabled());
    }

    @SensorsDataInstrumented
    private void onSubmit(View v) {
        String password = binding.newPasswordInput.getText().toString();
        String confirmPassword = binding.confirmPasswordInput.getText().toString();
        if (!TextUtils.equals(password, confirmPassword)) {
            binding.newPasswordInput.requestFocus();
            showToast(getString(R.string.register_password_inconformity_toast));
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }

        // A matching "abc12" passes the match check and stops here, because five characters is
        // below six.
        if (password.length() < 6) {
            binding.newPasswordInput.requestFocus();
            showToast(getResources().getString(R.string.password_min_length));
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }

        if (InputValidator.isInvalidPassword(password)) {
            binding.newPasswordInput.requestFocus();
            showToast(getString(R.string.register_password_not_matches));
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }
        submitPassword(password);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Carries only the action type, so verify type, contact details and old password all arrive as
     * null.
     */
    public static Intent createIntent(Context context, String securityActionType) {
        Intent intent = new Intent(context, NewPasswordActivity.class);
        intent.putExtra(EXTRA_SECURITY_ACTION_TYPE, securityActionType);
        return intent;
    }

    /**
     * Adds the old password, which submitPassword forwards unchanged to the repository.
     */
    public static Intent createIntentWithOldPassword(Context context, String securityActionType, String oldPassword) {
        Intent intent = new Intent(context, NewPasswordActivity.class);
        intent.putExtra(EXTRA_SECURITY_ACTION_TYPE, securityActionType);
        intent.putExtra(EXTRA_OLD_PASSWORD, oldPassword);
        return intent;
    }

    /**
     * Email variant; readIntentExtras reads emailAddress only because no phone extra is present.
     */
    public static Intent createIntentWithEmail(Context context, String securityActionType,
                                               String verifyType, String emailAddress) {
        Intent intent = new Intent(context, NewPasswordActivity.class);
        intent.putExtra(EXTRA_SECURITY_ACTION_TYPE, securityActionType);
        intent.putExtra(EXTRA_VERIFY_TYPE, verifyType);
        intent.putExtra(EXTRA_EMAIL_ADDRESS, emailAddress);
        return intent;
    }

    /**
     * The country code travels with the phone number and is read only together with it.
     */
    public static Intent createIntentWithPhone(Context context, String securityActionType,
                                               String verifyType, String phoneNumber, String countryCode) {
        Intent intent = new Intent(context, NewPasswordActivity.class);
        intent.putExtra(EXTRA_SECURITY_ACTION_TYPE, securityActionType);
        intent.putExtra(EXTRA_VERIFY_TYPE, verifyType);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        return intent;
    }

    /**
     * Sends the password after PasswordEncryptor turns it into a string. Extras that were never
     * set reach the repository as null. The subscription is dropped when the activity is
     * destroyed.
     */
    private void submitPassword(String password) {
        showLoading(true);
        String encryptedPassword = PasswordEncryptor.encrypt(password.toCharArray());
        repository
                .submit(securityActionType, verifyType, phoneNumber, countryCode,
                        emailAddress, oldPassword, encryptedPassword, verificationDescriptionId)
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(com.trello.rxlifecycle3.android.ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<Void, Response<Void>>() {
                    @Override
                    public void onResult(Void response) {
                        showLoading(false);
                        // A changed login password ends the session and sends the user back to login
                        if ("MODIFY_LOGIN_PASSWORD".equals(securityActionType)
                                || "RETRIEVING_LOGIN_PASSWORD".equals(securityActionType)) {
                            // The session is cleared before the new activities start, so the login
                            // screen opens logged out.
                            UserSession.getInstance().clearSession();
                            Intent dashboardIntent = new Intent(NewPasswordActivity.this, MainActivity.class);
                            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Intent loginIntent = LoginRegisterContainer.createIntent(NewPasswordActivity.this, "LOGIN", null, null);
                            // startActivities puts the login screen on top of the main screen,
                            // which the CLEAR_TOP flag brings forward, so leaving login lands on
                            // main.
                            startActivities(new Intent[]{dashboardIntent, loginIntent});
                        }
                        // Every action, login or payment, returns RESULT_OK and closes this
                        // screen.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On failure the loading dialog closes and the throwable's message is
                        // shown. The fields keep their text, so the user can submit again.
                        showLoading(false);
                        showToast(throwable.getMessage());
                    }
                });
    }

    private void showLoading(boolean isLoading) {
        if (isLoading) {
            showLoadingDialog();
        } else {
            dismissLoadingDialog();
        }
    }
}
