/*
 * Verifies the code sent to the account's current phone before the user may bind a new number. The
 * code widget reports its send-button state to onCodeButtonStateChanged, which asks the security
 * API for a code. The next button unlocks at six characters and submits the code for verification.
 * On success the country code and verified code go to ReBindPhoneActivity, started for a result;
 * an OK result from it is passed back to the caller and this screen finishes. Both network calls
 * run through RxSchedulers, are bound to the DESTROY event, and show a loading dialog that each
 * callback dismisses.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.jalnevik.coincola.view.dialog.DialogUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.trello.rxlifecycle3.android.ActivityEvent;

import com.jalnevik.coincola.databinding.VerifyOldPhoneBinding;
import session.UserSession;

/**
 * 修改手机号时，输入旧手机号验证码的地方
 */
public class VerifyOldPhoneActivity extends BaseBindingActivity<VerifyOldPhoneBinding> {
    /**
     * Extra keys shared by createIntent and onCreate; both must use the same strings or the values
     * read back in onCreate are null.
     */
    private static final String EXTRA_OLD_PHONE_NUMBER = "OldPhoneNumber";
    private static final String EXTRA_COUNTRY_CODE = "CountryCode";

    /**
     * Matched in onActivityResult to pick out the result coming back from ReBindPhoneActivity.
     */
    private static final int REQUEST_CODE_REBIND_PHONE = 218;

    private VerifyOldPhoneBinding binding;

    private String oldPhoneNumber;
    private String countryCode;
    /**
     * Read from UserSession rather than from the intent, and shown in phoneText.
     */
    private String currentPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();

        oldPhoneNumber = getIntent().getStringExtra(EXTRA_OLD_PHONE_NUMBER);
        countryCode = getIntent().getStringExtra(EXTRA_COUNTRY_CODE);
        currentPhoneNumber = UserSession.getInstance().getMobile();

        initView();
    }

    private void initView() {
        binding.phoneText.setText(currentPhoneNumber);

        // The widget's phone number source always returns the same fixed non-empty string.
        binding.codeInput.setPhoneNumberProvider(VerifyOldPhoneActivity::getNotEmptyHint);
        // The widget passes its button state here: 0 asks for a new code, 1 means one is still
        // being sent, and any other value is ignored.
        binding.codeInput.setCodeClickListener(this::onCodeButtonStateChanged);
        binding.codeInput.addValidateCodeWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                // Enabled only at exactly six characters, so five or seven characters both leave
                // the button disabled.
                binding.nextButton.setEnabled(code.length() == 6);
            }
        });

        binding.nextButton.setOnClickListener(this::onNextClick);

        binding.warmTips.setOnClickListener(this::onWarmTipsClick);
    }

    private static String getNotEmptyHint() {
        return "Not Empty";
    }

    private void onCodeButtonStateChanged(int state) {
        switch (state) {
            // 请求验证码的状态
            case 0:
                requestOldPhoneCode();
                break;
            // 正在发送验证码的状态
            case 1:
                showToast(getString(R.string.verification_code_phone_sending_toast));
            default:
                break;
        }
    }

    @SensorsDataInstrumented
    private void onNextClick(View view) {
        verifyOldPhoneCode();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onWarmTipsClick(View view) {
        DialogUtils.showMessageDialog(this, getString(R.string.warm_tips), getString(R.string.warm_tips_content));
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public static Intent createIntent(Context context, String countryCode,
                                      String oldPhoneNumber) {
        Intent intent = new Intent(context, VerifyOldPhoneActivity.class);
        intent.putExtra(EXTRA_OLD_PHONE_NUMBER, oldPhoneNumber);
        intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        return intent;
    }

    /**
     * The request takes no arguments, so the number that receives the code is not sent from this
     * screen.
     */
    private void requestOldPhoneCode() {
        showLoadingDialog();
        RetrofitClient.getInstance().getSecurityApi()
                .requestOldPhoneVerificationCode()
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<String, Response<String>>() {
                    @Override
                    public void onResult(String response) {
                        dismissLoadingDialog();
                        // The response body is appended to the code-sent message.
                        showToast(getString(R.string.registered_code) + response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        // Puts the widget back to state 0 so the user can ask for a code again
                        // after a failed send.
                        binding.codeInput.setSendState(0);
                        showToast(e.getMessage());
                    }
                });
    }

    private void verifyOldPhoneCode() {
        // Read when the button is clicked, which is only possible once the input holds six
        // characters.
        String code = binding.codeInput.getValidateCodeText();
        showLoadingDialog();
        RetrofitClient.getInstance().getSecurityApi()
                .verifyOldPhoneVerifyCode(code)
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new ApiCallback<Void, Response<Void>>() {
                    @Override
                    public void onResult(Void response) {
                        dismissLoadingDialog();
                        // Passes the country code and the code that was just verified on to the
                        // rebind screen.
                        Intent intent = ReBindPhoneActivity.createIntent(VerifyOldPhoneActivity.this,
                                countryCode, code);
                        ActivityNavigator.startForResult(VerifyOldPhoneActivity.this,
                                intent, REQUEST_CODE_REBIND_PHONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        showToast(e.getMessage());
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 重新绑定手机号成功时，把结果返回到上一个界面，同时结束当前界面
        if (requestCode == REQUEST_CODE_REBIND_PHONE && resultCode == RESULT_OK) {
            // The rebind screen's result intent is forwarded unchanged to whoever started this
            // screen.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the widget's countdown whenever the screen stops, so a running resend timer does
        // not carry on after onStop.
        binding.codeInput.resetCountdown();
    }
}
