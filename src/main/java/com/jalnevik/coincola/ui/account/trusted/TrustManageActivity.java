/*
 * Hosts the three trust lists as swipeable tabs. Tab titles come from the trust_tabs string array
 * and the pages are TrustFragment instances in trusting, trusted, blocking order, so the array
 * must list its titles in that same order. The screen also gives analytics auto-tracking its
 * screen name.
 */
package com.jalnevik.coincola.ui.account.trusted;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalnevik.coincola.R;
import com.google.android.material.tabs.TabLayout;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter;
import com.sensorsdata.analytics.android.sdk.ScreenAutoTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalnevik.coincola.databinding.TrustManageBinding;

public class TrustManageActivity extends BaseBindingActivity<TrustManageBinding> implements ScreenAutoTracker {
    private TrustManageBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();
        initTabs();
    }

    private void initTabs() {
        String[] tabTitles = getResources().getStringArray(R.array.trust_tabs);
        List<String> titleList = new ArrayList<>();
        Collections.addAll(titleList, tabTitles);

        for (String tab : tabTitles) {
            TabLayout mTabs = binding.tabLayout;
            mTabs.addTab(mTabs.newTab().setText(tab));
        }

        List<Fragment> fragmentList = new ArrayList<>();
        // The fragment list and the title list are passed to the adapter together, so index n of
        // one pairs with index n of the other.
        fragmentList.add(TrustFragment.newInstance(TrustFragment.TYPE_TRUSTING));
        fragmentList.add(TrustFragment.newInstance(TrustFragment.TYPE_TRUSTED));
        fragmentList.add(TrustFragment.newInstance(TrustFragment.TYPE_BLOCKING));
        // A limit of 2 keeps both other pages alive around whichever page is selected, so with
        // three pages none is destroyed by swiping.
        binding.viewPager.setOffscreenPageLimit(2);
        binding.viewPager.setAdapter(
                new FragmentTitlePagerAdapter(getSupportFragmentManager(),
                        fragmentList, titleList));
        binding.tabLayout.setupWithViewPager(binding.viewPager);
    }

    @Override
    public String getScreenUrl() {
        // No screen URL is reported; the screen is identified only by the properties below.
        return null;
    }

    @Override
    public JSONObject getTrackProperties() throws JSONException {
        JSONObject properties = new JSONObject();
        properties.put("$screen_name", "otc_trust_manage_screen");
        return properties;
    }
}
