/*
 * Shows the user's current bound phone number and starts the verification of the old number when
 * they choose to change it. The country code and number come from the launch intent when present,
 * otherwise from UserSession. After a successful verification, onActivityResult stores the
 * returned values and passes the result on to the caller. Because the label is refreshed in
 * onResume, the updated number appears as soon as the screen comes back.
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import session.UserSession;

import com.jalnevik.coincola.databinding.ChangePhoneBindActivityBinding;

public class ChangePhoneBindActivity extends BaseBindingActivity<ChangePhoneBindActivityBinding> {
    private static final String EXTRA_PHONE_NUMBER = "PhoneNumber";
    private static final String EXTRA_PHONE_COUNTRY_CODE = "PhoneCountryCode";

    /**
     * Request code that marks the result coming back from VerifyOldPhoneActivity.
     */
    private static final int REQUEST_VERIFY_OLD_PHONE = 101;

    private ChangePhoneBindActivityBinding binding;

    /**
     * Passed on to VerifyOldPhoneActivity; they may differ from currentPhone, which is the label
     * shown and always comes from the session.
     */
    private String phoneNumber;
    private String countryCode;
    private String currentPhone;

    private void loadPhoneInfo() {
        Intent intent = getIntent();
        // The number extra decides the source: if it is present, both values come from the intent,
        // even when the country code extra is missing.
        if (intent != null && intent.hasExtra(EXTRA_PHONE_NUMBER)) {
            phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
            countryCode = intent.getStringExtra(EXTRA_PHONE_COUNTRY_CODE);
        } else {
            phoneNumber = UserSession.getInstance().getPhoneNumber();
            countryCode = UserSession.getInstance().getCountryCode();
        }
        currentPhone = UserSession.getInstance().getMobile();
    }

    private void showCurrentPhone() {
        // Runs from onResume, so it also runs after onActivityResult and shows any number changed
        // by the verification flow.
        binding.currentPhoneText.setText(getString(R.string.current_phone_number, currentPhone));
        binding.changeButton.setOnClickListener(this::onChangeClick);
    }

    @SensorsDataInstrumented
    private void onChangeClick(View view) {
        ActivityNavigator.startForResult(this, VerifyOldPhoneActivity.createIntent(this, countryCode, phoneNumber),
                REQUEST_VERIFY_OLD_PHONE);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Builds the launch intent that loadPhoneInfo reads.
     */
    public static Intent newIntent(Context context, String countryCode, String phoneNumber) {
        Intent intent = new Intent(context, ChangePhoneBindActivity.class);
        intent.putExtra(EXTRA_PHONE_COUNTRY_CODE, countryCode);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();
        loadPhoneInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCurrentPhone();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful verification counts; a cancel leaves both the fields and this
        // activity's result unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_VERIFY_OLD_PHONE) {
            // Passes the verification result on unchanged, so this screen's caller gets the same
            // data.
            setResult(RESULT_OK, data);
            phoneNumber = data.getStringExtra(EXTRA_PHONE_NUMBER);
            countryCode = data.getStringExtra(EXTRA_PHONE_COUNTRY_CODE);
            currentPhone = UserSession.getInstance().getMobile();
        }
    }
}
