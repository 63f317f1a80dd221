/*
 * Shows the user's support tickets in two swipeable tabs, each a TicketListFragment: unsolved
 * tickets (statuses new, hold, open and pending) and resolved ones (solved). The title bar's right
 * text opens CreateTicketActivity for a result. When a create or ticket-update request comes back
 * with RESULT_OK, the activity hands the result to the fragments its manager holds, and those
 * lists reload from page 1.
 */
package com.jalnevik.coincola.ui.zendesk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnevik.coincola.R;
import com.google.android.material.tabs.TabLayout;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.ui.common.adapter.FragmentTitlePagerAdapter;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

import com.jalnevik.coincola.databinding.TicketListActivityBinding;

public class TicketListActivity extends BaseBindingActivity<TicketListActivityBinding> {

    public static final int REQUEST_TICKET_UPDATE = 100;
    public static final int REQUEST_CREATE_TICKET = 101;

    /**
     * Taken from getBinding in onCreate, and setupViews reads it, so it must be assigned before
     * setupViews runs.
     */
    private TicketListActivityBinding binding;

    private void setupViews() {

        binding.titleBar.getTitleRightText().setOnClickListener(this::onCreateTicketClicked);

        // These titles go to the pager adapter and must stay in the same order as the fragments
        // list below: index 0 is unsolved and index 1 is resolved.
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.help_ticket_unsolved));
        titles.add(getString(R.string.help_ticket_resolved));

        TabLayout tabLayout = binding.tabLayout;
        // setupWithViewPager at the end of this method rebuilds the tabs from the adapter's
        // titles, so these two tabs are replaced once the pager is attached.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.help_ticket_unsolved));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.help_ticket_resolved));

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(TicketListFragment.newInstance("new", "hold", "open", "pending"));
        fragments.add(TicketListFragment.newInstance("solved"));

        FragmentTitlePagerAdapter fragmentPagerAdapter =
                new FragmentTitlePagerAdapter(getSupportFragmentManager(), fragments, titles);
        binding.viewPager.setAdapter(fragmentPagerAdapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
    }

    @SensorsDataInstrumented
    private void onCreateTicketClicked(View v) {
        // 创建Ticket
        ActivityNavigator.startForResult(this, new Intent(this, CreateTicketActivity.class), REQUEST_CREATE_TICKET);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only these two request codes are forwarded; any other code, or a result that is not
            // RESULT_OK, is handled by the base class alone.
            if (requestCode == REQUEST_TICKET_UPDATE || requestCode == REQUEST_CREATE_TICKET) {
                // Each fragment decides what to do with the result; TicketListFragment resets to
                // page 1 and reloads for these two codes.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();

        setupViews();
    }
}
