/*
 * Hosts the two ways of recovering a password, by phone and by email, as tabs over a pager.
 * onCreate reads the requested type, which defaults to "MOBILE", then builds one
 * FindPasswordFragment per way. Any area code, phone or email passed in the intent is handed to
 * both fragments. The email tab is shown first only when the type is "EMAIL".
 */
package com.jalnevik.coincola.ui.account.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter;

import java.util.ArrayList;

import com.jalnevik.coincola.databinding.FindPasswordActivityBinding;

public class FindPasswordActivity extends BaseBindingActivity<FindPasswordActivityBinding> {
    private static final String EXTRA_AREA_CODE = "AreaCode";
    private static final String EXTRA_PHONE = "Phone";
    private static final String EXTRA_EMAIL = "Email";
    private static final String EXTRA_FIND_TYPE = "FindType";

    private FindPasswordActivityBinding binding;

    private String findType;

    /**
     * Defaults to "MOBILE" when there is no intent or no type extra.
     */
    private void readFindType() {
        findType = "MOBILE";
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_FIND_TYPE)) {
            findType = intent.getStringExtra(EXTRA_FIND_TYPE);
        }
    }

    /**
     * Tab order is fixed: index 0 is phone and index 1 is email, matching the fragment list and
     * the titles passed to the adapter.
     */
    private void setupTabs() {
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.security_find_password_for_phone));
        titles.add(getString(R.string.security_find_password_for_email));

        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.security_find_password_for_phone));
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.security_find_password_for_email));


        // Any extra not given by the factory used is null here; newInstance skips empty values, so
        // the fragment then falls back to its own defaults.
        String areaCode = getIntent().getStringExtra("AreaCode");
        String phone = getIntent().getStringExtra("Phone");
        String email = getIntent().getStringExtra("Email");

        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(FindPasswordFragment.newInstance(FindPasswordFragment.TYPE_PHONE, areaCode, phone, email));
        fragments.add(FindPasswordFragment.newInstance(FindPasswordFragment.TYPE_EMAIL, areaCode, phone, email));

        // The adapter gets the fragments and the titles in the same order, so each tab matches its
        // page.
        FragmentTitlePagerAdapter adapter = new FragmentTitlePagerAdapter(getSupportFragmentManager(), fragments, titles);
        binding.viewPager.setAdapter(adapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);

        // Any value other than "EMAIL", including "MOBILE", leaves the pager on the phone page.
        if (TextUtils.equals(findType, "EMAIL")) {
            binding.viewPager.setCurrentItem(1);
        }
    }

    /**
     * Opens on the chosen tab with no prefilled account.
     */
    public static Intent newIntentForType(Context context, String findType) {
        Intent intent = new Intent(context, FindPasswordActivity.class);
        intent.putExtra(EXTRA_FIND_TYPE, findType);
        return intent;
    }

    /**
     * Prefills the email field of the email page.
     */
    public static Intent newIntentWithEmail(Context context, String findType, String email) {
        Intent intent = new Intent(context, FindPasswordActivity.class);
        intent.putExtra(EXTRA_FIND_TYPE, findType);
        intent.putExtra(EXTRA_EMAIL, email);
        return intent;
    }

    /**
     * Prefills the phone page's number and area code.
     */
    public static Intent newIntentWithPhone(Context context, String findType, String phone, String areaCode) {
        Intent intent = new Intent(context, FindPasswordActivity.class);
        intent.putExtra(EXTRA_FIND_TYPE, findType);
        intent.putExtra(EXTRA_PHONE, phone);
        intent.putExtra(EXTRA_AREA_CODE, areaCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();
        readFindType();
        setupTabs();
    }
}
