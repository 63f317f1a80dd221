/*
 * Collects either an email or a phone number with country code, asks the security API whether that
 * account exists, and on success opens NewPasswordActivity. newInstance stores the way and any
 * prefilled values as arguments. onViewCreated reads them in initData and then builds only the
 * matching input in initView. The shared textWatcher enables the next button only while the shown
 * field has text. Picking a country code starts AreaCodeChooseActivity, and onActivityResult
 * writes the new code back into phoneCountryCode and its label.
 */
package com.jalnevik.coincola.ui.account.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer;
import com.jalnevik.coincola.bean.other.LocationBean;
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers;
import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.support.base.BaseBindingFragment;
import com.jalnevik.coincola.ui.common.AreaCodeChooseActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.jalnevik.coincola.utils.UserManager;
import com.jalnevik.coincola.view.ViewUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.trello.rxlifecycle3.android.FragmentEvent;

import com.jalnevik.coincola.databinding.FindPasswordFragmentBinding;

public class FindPasswordFragment extends BaseBindingFragment<FindPasswordFragmentBinding> {
    private static final String EXTRA_WAY_TYPE = "WayType";

    private static final String EXTRA_AREA_CODE = "AreaCode";
    private static final String EXTRA_PHONE = "Phone";
    private static final String EXTRA_EMAIL = "Email";

    public static final int TYPE_PHONE = 1;
    public static final int TYPE_EMAIL = 2;

    /**
     * Request code that identifies the result from the area code picker in onActivityResult.
     */
    private static final int RC_COUNTRY_CODE = 0xc8;

    private FindPasswordFragmentBinding binding;

    private int wayType;

    private String phoneCountryCode;
    private String phone;
    private String email;

    /**
     * Exactly one of phone or email is non-null, depending on the way. On success, an empty phone
     * sends the user to the email variant; otherwise the phone and country code are forwarded.
     */
    private void checkAccount(@Nullable String countryCode, @Nullable String phone, @Nullable String email, String accountType) {
        showLoadingDialog();
        // Bound to DESTROY_VIEW, so a reply that comes after the view is torn down does not reach
        // the callbacks, which use the binding and context.
        RetrofitClient.getInstance().getSecurityApi().checkAccount(countryCode, phone, email, accountType).compose(RxSchedulers.applySingleAsync()).compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW)).subscribe(new ApiCallback<Void, Response<Void>>() {
            @Override
            public void onResult(Void data) {
                dismissLoadingDialog();
                Intent intent;
                if (TextUtils.isEmpty(phone)) {
                    intent = NewPasswordActivity.createIntentWithEmail(getContext(), "RETRIEVING_LOGIN_PASSWORD", accountType, email);
                } else {
                    intent = NewPasswordActivity.createIntentWithPhone(getContext(), "RETRIEVING_LOGIN_PASSWORD", accountType, phone, countryCode);
                }
                ActivityNavigator.start(getContext(), intent);
            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                show(e.getMessage());
            }
        });
    }

    /**
     * The way defaults to TYPE_EMAIL when there are no arguments or no way key.
     */
    private void initData() {
        Bundle args = getArguments();

        wayType = TYPE_EMAIL;
        LocationBean bean = UserManager.INSTANCE.getLocation();
        if (args != null) {
            wayType = args.getInt(EXTRA_WAY_TYPE, TYPE_EMAIL);
            phoneCountryCode = args.getString(EXTRA_AREA_CODE);
            phone = args.getString(EXTRA_PHONE);
            email = args.getString(EXTRA_EMAIL);

        }
        // newInstance omits an empty code, so in that case the code falls back to the location's
        // country phone code.
        if (phoneCountryCode == null) {
            phoneCountryCode = bean.country_phone_code;
        }
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String photoNum = s.toString();
            // The next button follows whichever field this watcher is attached to; only one field
            // gets it, chosen by wayType.
            binding.nextButton.setEnabled(photoNum.length() > 0);
        }
    };

    /**
     * Shows only the layout for the current way and sets the next button's starting state, because
     * the prefilled setText runs before the watcher is attached.
     */
    private void initView() {
        if (wayType == TYPE_EMAIL) {
            binding.emailInput.setText(email);
            ViewUtils.postSetSelection(binding.emailInput, binding.emailInput.length());

            binding.emailLayout.setVisibility(View.VISIBLE);
            binding.phoneLayout.setVisibility(View.GONE);

            binding.emailInput.addTextChangedListener(textWatcher);
            binding.nextButton.setEnabled(binding.emailInput.getText().toString().length() > 0);
        } else {
            binding.emailLayout.setVisibility(View.GONE);
            binding.phoneLayout.setVisibility(View.VISIBLE);
            binding.countryCodeText.setText(getString(R.string.security_country_code, phoneCountryCode));

            binding.phoneInput.setText(phone);
            ViewUtils.postSetSelection(binding.phoneInput, binding.phoneInput.length());

            binding.phoneInput.addTextChangedListener(textWatcher);

            binding.phoneInput.setOnFocusChangeListener((v, hasFocus) -> {
                // Marks the phone row as selected while its input has focus.
                if (binding.phoneLayout != null) {
                    binding.phoneLayout.setSelected(hasFocus);
                }
            });


            binding.countryCodeText.setOnClickListener(v -> {
                ActivityNavigator.startForResultFromFragment(this, AreaCodeChooseActivity.createIntent(requireContext(), "RETRIEVING_PASSWORD", null), RC_COUNTRY_CODE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });

            binding.nextButton.setEnabled(binding.phoneInput.getText().toString().length() > 0);
        }

        // Builds the arguments for checkAccount. Email: ("", "", email, "EMAIL") with the two
        // codes as null. Phone: (code, number, null, "MOBILE").
        binding.nextButton.setOnClickListener(v -> {
            String countryCode = null;
            String number = null;
            String uid = null;
            String accountType = null;
            if (wayType == TYPE_EMAIL) {
                uid = binding.emailInput.getText().toString();
                accountType = "EMAIL";
            } else {
                countryCode = phoneCountryCode;
                number = binding.phoneInput.getText().toString();
                accountType = "MOBILE";
            }
            checkAccount(countryCode, number, uid, accountType);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    /**
     * Empty or null strings are left out of the arguments, so initData reads them back as null.
     */
    public static FindPasswordFragment newInstance(int type, String phoneCountryCode, String phone, String email) {
        FindPasswordFragment fragment = new FindPasswordFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_WAY_TYPE, type);

        if (!TextUtils.isEmpty(phoneCountryCode)) {
            args.putString(EXTRA_AREA_CODE, phoneCountryCode);
        }

        if (!TextUtils.isEmpty(phone)) {
            args.putString(EXTRA_PHONE, phone);
        }

        if (!TextUtils.isEmpty(email)) {
            args.putString(EXTRA_EMAIL, email);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a non-null area code changes the stored code and its label;
        // anything else keeps the previous code.
        if (requestCode == RC_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            CountryContainer countryEntity = data.getExtras().getParcelable("country_area_code");
            if (countryEntity != null && countryEntity.getArea_code() != null) {
                phoneCountryCode = countryEntity.getArea_code();
                binding.countryCodeText.setText(getString(R.string.security_country_code, phoneCountryCode));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding = getBinding();
        // initData must run before initView, which reads wayType and the prefilled values.
        initData();
        initView();
    }
}
