/*
 * Drives a phone screen in two modes chosen by securityStatus: "UNBIND" shows a form to bind a
 * number with an SMS code, while "ON" and "OFF" show the bound mobile with a switch for SMS
 * validation. onCreate reads the intent and session through loadInitialData, then
 * setupViewForStatus picks the layout. A successful bind moves the status to "ON" and either
 * finishes with RESULT_OK or redraws the screen as bound. Each network call runs on the async
 * schedulers and is dropped at DESTROY. Its outcome is written into UserSession under "SMS_CODE"
 * and the phone fields.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer;
import com.jalnevik.coincola.bean.security.VerificationBean;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.ui.common.AreaCodeChooseActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.jalnevik.coincola.utils.UserManager;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.util.HashMap;
import java.util.Map;

import com.jalnevik.coincola.databinding.OperationPhoneValidationBinding;
import session.UserSession;

/**
 * 添加手机验证
 * 打开手机验证
 */
public class OperationPhoneValidationActivity extends BaseBindingActivity<OperationPhoneValidationBinding> {
    /**
     * Public intent keys; the change-phone result is read back with the same "PhoneNumber" and
     * "PhoneCountryCode" strings.
     */
    public static final String extraPhoneNumber = "PhoneNumber";
    public static final String extraPhoneCountryCode = "PhoneCountryCode";
    public static final String extraNeedFinish = "NeedFinish";

    /**
     * Private, so callers set it only through createPhoneIntent or createFinishIntent; its value
     * decides which layout setupViewForStatus shows.
     */
    private static final String extraSecurityStatus = "SecurityStatus";
    /**
     * These request codes let onActivityResult tell an area-code pick from a returning
     * change-phone screen.
     */
    private static final int requestCodeArea = 100;
    private static final int requestCodeChangePhone = 101;

    /**
     * One of "UNBIND", "ON" or "OFF"; it comes from the intent and changes after a successful bind
     * or toggle.
     */
    private String securityStatus;
    private String countryCode;
    /**
     * mobile is the text shown in the bound layout, while phoneNumber and countryCode are what
     * gets passed to the change-phone screen.
     */
    private String mobile;
    private String phoneNumber;
    private boolean needFinish;
    /**
     * Last switch state the server accepted; onValidationToggled compares against it so
     * programmatic setChecked calls send no request.
     */
    private boolean validationEnabled;
    private OperationPhoneValidationBinding binding;

    private void loadInitialData() {
        // The location's code is the default, kept for an unbound user or when no status extra is
        // given.
        countryCode = UserManager.getLocation().country_phone_code;
        Intent intent = getIntent();
        if (intent.hasExtra(extraSecurityStatus)) {
            securityStatus = intent.getStringExtra(extraSecurityStatus);

            // Only a bound user has a number to show, so the phone extras are read just for "ON"
            // or "OFF" and then replace the location default.
            if (!TextUtils.equals(securityStatus, "UNBIND")) {
                phoneNumber = intent.getStringExtra(extraPhoneNumber);
                countryCode = intent.getStringExtra(extraPhoneCountryCode);
            }
            needFinish = intent.getBooleanExtra(extraNeedFinish, false);
        } else {
            // Without the status extra the screen always opens in bind mode and never finishes
            // itself after binding.
            securityStatus = "UNBIND";
            needFinish = false;
        }

        // Read from the session, not the intent, so the bound layout shows what the session
        // currently holds.
        mobile = UserSession.getInstance().getMobile();
    }

    private void setLoading(boolean active) {
        if (active) {
            showLoadingDialog();
        } else {
            dismissLoadingDialog();
        }
    }

    private String getPhoneInput() {
        return binding.phoneInput.getText().toString();
    }

    // region 事件响应
    @SensorsDataInstrumented
    private void onCountryCodeClick(View v) {
        // "BIND_MOBILE" is passed as the picker's scene; the chosen code comes back in
        // onActivityResult under requestCodeArea.
        ActivityNavigator.startForResult(this, AreaCodeChooseActivity.createIntent(this, "BIND_MOBILE", null), requestCodeArea);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private boolean isBindInputValid() {
        String code = getPhoneInput();
        String verifyCode = binding.codeView.getValidateCodeText().toString();
        // Bind is enabled only for a non-empty phone and a code of exactly 6 characters; for
        // example, phone "123" with code "12345" stays disabled.
        return !code.isEmpty() && verifyCode.length() == 6;
    }

    private void onPhoneFocusChanged(View v, boolean hasFocus) {
        // Mirrors focus onto the container's selected state, so a selector background can
        // highlight the field.
        binding.phoneInputContainer.setSelected(hasFocus);
    }

    @SensorsDataInstrumented
    private void onBindClick(View v) {
        // 绑定手机号
        Map<String, String> headerMap = new HashMap<>();
        // The SMS code travels in an "X-SMS-CODE" request header, not in the body; countryCode is
        // the current field, possibly changed by the area picker.
        headerMap.put("X-SMS-CODE", binding.codeView.getValidateCodeText().toString());
        bindPhone2(countryCode, binding.phoneInput.getText().toString(), headerMap);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void onCodeButtonClick(int status) {
        switch (status) {
            case 0: // 发送验证码
                sendSmsCode(binding.phoneInput.getText().toString());
                break;
            case 1:// 获取验证码中
                showToast(getResources().getString(R.string.verification_code_phone_sending_toast));
                break;
            case 2:// 手机号为空
                binding.phoneInput.requestFocus();
                showToast(getResources().getString(R.string.phone_empty_alert));
                break;
        }
    }

    /**
     * Asks the server to text a code for the "BINDING_MOBILE" purpose to countryCode plus phone;
     * the code the user then types is sent later by onBindClick.
     */
    private void sendSmsCode(String phone) {
        // 发送短信验证码
        RetrofitClient.getInstance()
                .getLoginRegisterApi()
                .post2faSmsCode(countryCode, phone, "BINDING_MOBILE")
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<Void, Response<Void>>() {
                    @Override
                    public void onResult(Void aVoid) {
                        // The success toast appends the raw number to the message text.
                        showToast(getString(R.string.registered_code) + phone);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        showToast(throwable.getMessage());
                        // Puts codeView back in send state 0, so the next tap on the code button
                        // requests a new code instead of reporting that one is sending.
                        binding.codeView.setSendState(0);
                    }
                });
    }

    @SensorsDataInstrumented
    private void onChangePhoneClick(View v) {
        // Passes the currently bound code and number; the reply arrives in onActivityResult under
        // requestCodeChangePhone.
        ActivityNavigator.startForResult(this, ChangePhoneBindActivity.newIntent(this, countryCode, phoneNumber), requestCodeChangePhone);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onValidationToggled(CompoundButton buttonView, boolean isChecked) {
        // Reverting the switch in onError calls setChecked and re-enters here; the checked value
        // then equals validationEnabled, so no second request is sent.
        if (this.validationEnabled != isChecked) {
            switchPhoneValidation(isChecked);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
    }

    // endregion

    private void switchPhoneValidation(final boolean enabled) {
        setLoading(true);
        // The API gets the "SMS_CODE" method and a string id for the open or close wording, chosen
        // by the requested state.
        int action_name_id = enabled ? R.string.security_open_phone_validation : R.string.security_close_phone_validation;
        RetrofitClient.getInstance()
                .getSecurityApi()
                .switchValidationStatus(enabled, "SMS_CODE", action_name_id)
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<Void, Response<Void>>() {
                    @Override
                    public void onResult(Void aVoid) {
                        setLoading(false);
                        // validationEnabled changes only on success, so it always tracks the last
                        // state the server accepted.
                        validationEnabled = enabled;
                        if (enabled) {
                            securityStatus = "ON";
                            showToast(getString(R.string.security_validation_open_succeed));
                        } else {
                            securityStatus = "OFF";
                            showToast(getString(R.string.security_validation_close_succeed));
                        }
                        // Persisting "ON" or "OFF" under "SMS_CODE" keeps the session's copy in
                        // line with the switch.
                        UserSession.getInstance().saveValue("SMS_CODE", securityStatus);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        setLoading(false);
                        showToast(throwable.getMessage());
                        // Restores the switch to the last accepted state after a failed request;
                        // for example, a failed attempt to turn it on flips it back to off.
                        binding.validationSwitch.setChecked(validationEnabled);
                    }
                });
    }

    // region 页面跳转的辅助
    public static Intent createPhoneIntent(Context context, String securityStatus, @Nullable String phoneNumber, @Nullable String phoneCountryCode) {
        // Opens with a known status; the phone extras are read back only when that status is not
        // "UNBIND".
        Intent intent = new Intent(context, OperationPhoneValidationActivity.class);
        intent.putExtra(OperationPhoneValidationActivity.extraSecurityStatus, securityStatus);
        intent.putExtra(OperationPhoneValidationActivity.extraPhoneNumber, phoneNumber);
        intent.putExtra(OperationPhoneValidationActivity.extraPhoneCountryCode, phoneCountryCode);
        return intent;
    }

    public static Intent createFinishIntent(Context context, String securityStatus, boolean needFinish) {
        // Opens without phone extras; with needFinish true, a successful bind closes the screen
        // with RESULT_OK instead of showing the bound layout.
        Intent intent = new Intent(context, OperationPhoneValidationActivity.class);
        intent.putExtra(OperationPhoneValidationActivity.extraSecurityStatus, securityStatus);
        intent.putExtra(OperationPhoneValidationActivity.extraNeedFinish, needFinish);
        return intent;
    }
    // endregion

    private void bindPhone2(String countryCode, String phoneNumber, Map<String, String> headerMap) {
        // The loading dialog is dismissed in both callbacks, and on success that happens before
        // any finish.
        setLoading(true);

        RetrofitClient.getInstance()
                .getSecurityApi()
                .bindPhone(countryCode, phoneNumber, headerMap, R.string.bind_phone_verification_code_tip)
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<VerificationBean, Response<VerificationBean>>() {

                    @Override
                    public void onResult(VerificationBean verificationBean) {
                        setLoading(false);
                        // A new binding starts with SMS validation on, and that status is saved to
                        // the session below.
                        securityStatus = "ON";
                        mobile = verificationBean.mobile;
                        // The parameter shadows the field, so the qualified name is needed to
                        // store the bound code on the activity.
                        OperationPhoneValidationActivity.this.countryCode = countryCode;
                        OperationPhoneValidationActivity.this.phoneNumber = phoneNumber;

                        UserSession userSession = UserSession.getInstance();
                        userSession.setCountryCode(countryCode);
                        userSession.setPhoneNumber(phoneNumber);
                        userSession.setPhoneBound(true);
                        userSession.setMobile(verificationBean.mobile);
                        userSession.saveValue("SMS_CODE", securityStatus);

                        // needFinish callers get RESULT_OK and the screen closes; for everyone
                        // else it redraws through setupViewForStatus, now in the "ON" branch.
                        if (OperationPhoneValidationActivity.this.needFinish) {
                            OperationPhoneValidationActivity.this.setResult(RESULT_OK);
                            OperationPhoneValidationActivity.this.finish();
                        } else {
                            setupViewForStatus();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        setLoading(false);
                        showToast(throwable.getMessage());
                    }
                });
    }

    private void showUnboundState() {
        binding.boundLayout.setVisibility(View.GONE);
        binding.unboundLayout.setVisibility(View.VISIBLE);
        binding.titleBar.setTextCenter(getString(R.string.security_bind_phone));

        // The code is formatted into a resource string, so a later pick in onActivityResult only
        // resets this text.
        binding.countryCodeText.setText(getString(R.string.security_country_code, countryCode));

        binding.countryCodeText.setOnClickListener(this::onCountryCodeClick);
        binding.bindButton.setOnClickListener(this::onBindClick);

        binding.codeView.setValidateCodeHint(getResources().getString(R.string.account_register_phone_code_hint));
        binding.codeView.setCodeClickListener(this::onCodeButtonClick);
        binding.codeView.setPhoneNumberProvider(this::getPhoneInput);
        // One watcher serves both fields, so a change to either the phone or the code re-runs
        // isBindInputValid.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                binding.bindButton.setEnabled(isBindInputValid());
            }
        };
        binding.codeView.addValidateCodeWatcher(textWatcher);
        binding.phoneInput.addTextChangedListener(textWatcher);
        binding.phoneInput.setOnFocusChangeListener(this::onPhoneFocusChanged);
    }

    private void showBoundState() {
        binding.boundLayout.setVisibility(View.VISIBLE);
        binding.unboundLayout.setVisibility(View.GONE);

        binding.titleBar.setTextCenter(getString(R.string.security_phone_validation));
        binding.mobileText.setText(mobile);

        binding.changePhoneButton.setOnClickListener(this::onChangePhoneClick);
        binding.validationSwitch.setOnCheckedChangeListener(this::onValidationToggled);
    }

    private void setupViewForStatus() {
        // securityStatus must not be null, since a switch on a null String throws
        // NullPointerException; any value other than the three cases leaves both layouts as
        // inflated.
        switch (securityStatus) {
            case "UNBIND":
                showUnboundState();
                break;
            case "ON":
                // setChecked runs before showBoundState attaches the change listener, so on first
                // display it starts no request; validationEnabled is then set to match.
                binding.validationSwitch.setChecked(true);
                showBoundState();
                this.validationEnabled = true;
                break;
            case "OFF":
                binding.validationSwitch.setChecked(false);
                showBoundState();
                this.validationEnabled = false;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, leaving the current code and number as they were.
        if (resultCode == RESULT_OK) {

            if (requestCode == requestCodeArea) { // 接收 选择区号
                CountryContainer countryContainer = data.getExtras()
                        .getParcelable("country_area_code");
                // A missing container or area code keeps the previous countryCode.
                if (countryContainer != null && countryContainer.getArea_code() != null) {
                    countryCode = countryContainer.getArea_code();
                    binding.countryCodeText.setText(getString(R.string.security_country_code, countryCode));
                }
            } else if (requestCode == requestCodeChangePhone) {
                // 修改手机号的界面 返回，更改已经绑定的手机号的显示
                phoneNumber = data.getStringExtra("PhoneNumber");
                // Same key strings as the public extraPhoneNumber and extraPhoneCountryCode
                // constants.
                countryCode = data.getStringExtra("PhoneCountryCode");
                // mobile is re-read from UserSession, not taken from the result data, before the
                // bound layout is redrawn.
                mobile = UserSession.getInstance().getMobile();

                showBoundState();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViewForStatus and every listener reach the views through this field, so it is
        // assigned first.
        binding = getBinding();

        loadInitialData();
        setupViewForStatus();
    }
}
