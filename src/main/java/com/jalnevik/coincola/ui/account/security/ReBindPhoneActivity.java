/*
 * Rebinds the account to a new phone number: the user picks a country code, requests an SMS code
 * for the new number, and submits it together with the originalCode passed in the intent. onCreate
 * creates the main Handler, then loadIntentData and initViews wire up the form. One shared watcher
 * keeps the confirm button in step with both fields. On success the session's phone fields are
 * updated, the new number and code are returned as RESULT_OK extras, and the screen finishes after
 * a short delay.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer;
import com.jalnevik.coincola.bean.security.VerificationBean;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.api.SecurityApi;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.ui.common.AreaCodeChooseActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.trello.rxlifecycle3.android.ActivityEvent;

import com.jalnevik.coincola.databinding.ReBindPhoneBinding;
import session.UserSession;

/**
 * 重新绑定手机号的页面
 */
public class ReBindPhoneActivity extends BaseBindingActivity<ReBindPhoneBinding> {
    /**
     * Intent keys set only by createIntent.
     */
    private static final String extraOriginalCode = "OriginalCode";
    private static final String extraCountryCode = "CountryCode";
    /**
     * Created in the constructor before binding exists; it touches binding only once text changes,
     * which happens after onCreate assigns it.
     */
    private final TextWatcher phoneTextWatcher;
    /**
     * Lets onActivityResult pick out the area picker's result.
     */
    private final int requestCodeArea = 200;
    private ReBindPhoneBinding binding;
    /**
     * Verification code from an earlier step, sent unchanged as the last argument of rebindPhone.
     */
    private String originalCode;
    private SecurityApi securityApi;
    /**
     * Runs the delayed finish after a successful rebind; it is created in onCreate, before any
     * request can complete.
     */
    private Handler mainHandler;
    private String countryCode;

    public ReBindPhoneActivity() {
        phoneTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                binding.confirmButton.setEnabled(isInputValid());
            }
        };
    }

    private void loadIntentData() {
        securityApi = RetrofitClient.getInstance().getSecurityApi();
        // "86" is the fallback when the intent carries no country code extra.
        countryCode = "86";

        Intent intent = getIntent();
        // Each extra is read only if present, so a missing one keeps its default; in that case
        // originalCode stays null.
        if (intent != null) {
            if (intent.hasExtra(extraCountryCode)) {
                countryCode = intent.getStringExtra(extraCountryCode);
            }
            if (intent.hasExtra(extraOriginalCode)) {
                originalCode = intent.getStringExtra(extraOriginalCode);
            }
        }
    }

    private void initViews() {
        binding.phoneInput.addTextChangedListener(phoneTextWatcher);
        binding.phoneInput.setOnFocusChangeListener(this::onPhoneFocusChanged);
        binding.countryCodeText.setText(getString(R.string.security_country_code, countryCode));

        binding.codeView.setValidateCodeHint(getString(R.string.verification_code_phone_hint));
        binding.codeView.setCodeClickListener(this::onCodeButtonClick);
        binding.codeView.setPhoneNumberProvider(this::getPhoneInput);
        // The same watcher is registered on the code field, so typing in either field re-checks
        // isInputValid.
        binding.codeView.addValidateCodeWatcher(phoneTextWatcher);

        binding.countryCodeText.setOnClickListener(this::onCountryCodeClick);
        binding.confirmButton.setOnClickListener(this::onRebindClick);
    }

    private boolean isInputValid() {
        CharSequence phoneCharSequence = binding.phoneInput.getText();
        String code = binding.codeView.getValidateCodeText();
        // Needs a non-empty phone and a code of at least 6 characters; for example, phone "123"
        // with code "123456" enables confirm.
        return phoneCharSequence.length() > 0 && code.length() >= 6;
    }

    private void onPhoneFocusChanged(View v, boolean hasFocus) {
        binding.phoneInputContainer.setSelected(hasFocus);
    }

    /**
     * Status values come from codeView: 0 sends a code for the typed number, 1 means a send is
     * already underway, and 2 means the phone field is empty.
     */
    private void onCodeButtonClick(int status) {
        switch (status) {
            case 0:
                sendRebindCode(binding.phoneInput.getText().toString());
                break;
            case 1:
                showToast(getString(R.string.verification_code_phone_sending_toast));
                break;
            case 2:
                showToast(getString(R.string.phone_empty_alert));
                break;
        }
    }

    private String getPhoneInput() {
        return binding.phoneInput.getText().toString();
    }

    @SensorsDataInstrumented
    private void onCountryCodeClick(View v) {
        // "REBIND_MOBILE" marks the picker's scene; the chosen code arrives back in
        // onActivityResult.
        ActivityNavigator.startForResult(this, AreaCodeChooseActivity.createIntent(this, "REBIND_MOBILE", null), requestCodeArea);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onRebindClick(View v) {
        // countryCode is read at click time, so a code picked after the SMS was sent is the one
        // submitted.
        rebindPhone(countryCode, binding.phoneInput.getText().toString(), binding.codeView.getValidateCodeText().toString(), originalCode);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * countryCode preselects the area, and originalCode is forwarded to the rebind request.
     */
    public static Intent createIntent(Context context, String countryCode, String originalCode) {
        Intent intent = new Intent(context, ReBindPhoneActivity.class);
        intent.putExtra(ReBindPhoneActivity.extraOriginalCode, originalCode);
        intent.putExtra(ReBindPhoneActivity.extraCountryCode, countryCode);
        return intent;
    }

    private void rebindPhone(String countryCode, final String phoneNumber, String verifyCode, String originalVerifyCode) {
        showLoadingDialog();
        securityApi
                .rebindPhone(countryCode, phoneNumber, verifyCode, originalVerifyCode)
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<VerificationBean, Response<VerificationBean>>() {
                    @Override
                    public void onResult(VerificationBean verificationBean) {
                        dismissLoadingDialog();
                        showToast(getString(R.string.bundle_succeed));
                        // The session is updated before the result is set, so the caller can read
                        // the new mobile from UserSession as soon as this screen returns.
                        UserSession.getInstance().setPhoneNumber(phoneNumber);
                        UserSession.getInstance().setCountryCode(countryCode);
                        UserSession.getInstance().setMobile(verificationBean.mobile);
                        Intent data = new Intent();
                        // Same key strings as OperationPhoneValidationActivity's extraPhoneNumber
                        // and extraPhoneCountryCode.
                        data.putExtra("PhoneNumber", phoneNumber);
                        data.putExtra("PhoneCountryCode", countryCode);

                        setResult(RESULT_OK, data);
                        // Finishing 800 ms later keeps the screen up briefly with the success
                        // toast; setResult has already run, so the result holds through the delay.
                        mainHandler.postDelayed(this::finishActivity, 800);
                    }

                    // A named helper, so postDelayed can take a method reference to it.
                    private void finishActivity() {
                        ReBindPhoneActivity.this.finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissLoadingDialog();
                        showToast(throwable.getMessage());
                    }
                });
    }

    /**
     * Sends a code to the new number under countryCode with type "MOBILE"; the loading dialog
     * covers the request and is dismissed in either callback.
     */
    private void sendRebindCode(final String phoneNumber) {
        showLoadingDialog();
        securityApi
                .sendReBindingPhoneNumberVerificationCode(countryCode, phoneNumber, "MOBILE")
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<Void, Response<Void>>() {
                    @Override
                    public void onResult(Void aVoid) {
                        dismissLoadingDialog();
                        showToast(getString(R.string.registered_code) + phoneNumber);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dismissLoadingDialog();
                        showToast(throwable.getMessage());

                        // State 0 returns codeView to the send state, so the next tap in
                        // onCodeButtonClick requests a new code.
                        binding.codeView.setSendState(0);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful area pick is handled here; every result still passes on to super.
        if (requestCode == requestCodeArea && resultCode == RESULT_OK) { // 接收 选择区号
            CountryContainer countryContainer = data.getExtras()
                    .getParcelable("country_area_code");
            // A null container or area code keeps the previous countryCode.
            if (countryContainer != null && countryContainer.getArea_code() != null) {
                countryCode = countryContainer.getArea_code();
                binding.countryCodeText.setText(getString(R.string.security_country_code, countryCode));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so the delayed finish runs on the UI thread.
        mainHandler = new Handler(getMainLooper());
        binding = getBinding();

        loadIntentData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops the code view's countdown before the activity is torn down.
        binding.codeView.resetCountdown();
        super.onDestroy();
    }
}
