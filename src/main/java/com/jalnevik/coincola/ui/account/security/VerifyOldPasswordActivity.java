/*
 * Checks the user's current login or payment password before letting them set a new one; the
 * "SecurityActionType" extra picks the titles, hints and the PasswordVerifier used. On Next the
 * typed password is encrypted and verified through an async call that is dropped at DESTROY.
 * PasswordVerifyCallback then moves on to NewPasswordActivity with that encrypted value. The
 * forgot-password link instead sends the user to a retrieval flow and closes this screen.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.repository.security.LoginPasswordRepository;
import com.jalnevik.coincola.model.repository.security.PasswordVerifier;
import com.jalnevik.coincola.model.repository.security.PaymentPasswordRepository;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.support.PasswordEncryptor;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.trello.rxlifecycle3.android.ActivityEvent;

import com.jalnevik.coincola.databinding.VerifyOldPasswordBinding;
import session.UserSession;

/**
 * 通过旧密码修改登录密码/支付密码
 */
public class VerifyOldPasswordActivity extends BaseBindingActivity<VerifyOldPasswordBinding> {
    private static final String extraActionType = "SecurityActionType";
    private VerifyOldPasswordBinding binding;
    private PasswordVerifier passwordVerifier;
    /**
     * Package-private so PasswordVerifyCallback can forward it to NewPasswordActivity.
     */
    String actionType;

    private void configureByActionType() {
        Intent intent = getIntent();
        // Without an intent, actionType and passwordVerifier stay null and the titles keep their
        // layout defaults.
        if (intent == null) return;
        actionType = intent.getStringExtra(extraActionType);

        // Only "MODIFY_LOGIN_PASSWORD" and "MODIFY_PAYMENT_PASSWORD" are accepted; any other value
        // throws IllegalArgumentException during onCreate, and a null extra fails with
        // NullPointerException from the String switch.
        switch (actionType) {
            case "MODIFY_LOGIN_PASSWORD":
                binding.titleBar.setTextCenter(getString(R.string.modify_login_password));
                binding.tipText.setVisibility(View.GONE);
                binding.passwordInput.setHint(R.string.account_reset_login_pw_hint);
                // Copies the input's hint to its layout, so the floating label shows the same
                // text.
                binding.passwordLayout.setHint(binding.passwordInput.getHint());

                passwordVerifier = new LoginPasswordRepository();
                break;
            case "MODIFY_PAYMENT_PASSWORD":
                binding.titleBar.setTextCenter(getString(R.string.user_set_reset_asserts_password));
                binding.tipText.setVisibility(View.VISIBLE);
                binding.tipText.setText(R.string.security_modify_payment_password_tip);
                binding.passwordInput.setHint(R.string.user_set_reset_asserts_password_hint);
                binding.passwordLayout.setHint(binding.passwordInput.getHint());

                passwordVerifier = new PaymentPasswordRepository();
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void initListeners() {
        binding.passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next is enabled for any non-empty input; this screen checks no length or format,
                // leaving that to the verifier call.
                binding.nextButton.setEnabled(s.toString().length() > 0);
            }
        });

        binding.forgetPasswordText.setOnClickListener(this::onFindPasswordClick);
        binding.nextButton.setOnClickListener(this::onNextClick);
    }

    @SensorsDataInstrumented
    private void onFindPasswordClick(View v) {
        Intent intent;
        // Login-password users with a verification method go to NewPasswordActivity in retrieval
        // mode and others to FindPasswordActivity; payment-password users always get the payment
        // retrieval mode.
        if (TextUtils.equals(actionType, "MODIFY_LOGIN_PASSWORD")) {
            if (UserSession.getInstance().hasVerificationMethod()) {
                intent = NewPasswordActivity.createIntent(this, "RETRIEVING_LOGIN_PASSWORD");
            } else {
                intent = new Intent(this, FindPasswordActivity.class);
            }
        } else {
            intent = NewPasswordActivity.createIntent(this, "RETRIEVING_PAYMENT_PASSWORD");
        }

        ActivityNavigator.start(this, intent);
        // This screen closes, so backing out of the retrieval flow does not return here.
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onNextClick(View v) {
        // The password is encrypted once, and the same ciphertext is both verified and handed to
        // the callback to pass on.
        String password = PasswordEncryptor.encrypt(binding.passwordInput.getText().toString().toCharArray());
        showLoadingDialog();
        // The loading dialog shown here is dismissed by PasswordVerifyCallback in both outcomes.
        passwordVerifier.verify(password)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .compose(RxSchedulers.applySingleAsync())
                .subscribe(new PasswordVerifyCallback(this, password));
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * actionType must be one of the two values configureByActionType accepts.
     */
    public static Intent createIntent(Context context, String actionType) {
        Intent intent = new Intent(context, VerifyOldPasswordActivity.class);
        intent.putExtra(VerifyOldPasswordActivity.extraActionType, actionType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before configureByActionType, which sets the views through it.
        binding = getBinding();

        configureByActionType();
        initListeners();
    }
}
