/*
 * Shown inside the chat screen while no agent is online. Its one button opens CreateTicketActivity
 * and finishes the hosting activity, moving the user from the chat to the ticket form.
 */
package com.jalnevik.coincola.ui.zendesk.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.support.base.BaseBindingFragment;
import com.jalnevik.coincola.ui.zendesk.CreateTicketActivity;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import com.jalnevik.coincola.databinding.AgentOfflineFragmentBinding;

public class AgentOfflineFragment extends BaseBindingFragment<AgentOfflineFragmentBinding> {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AgentOfflineFragmentBinding offlineViewBinding = getBinding();

        offlineViewBinding.createTicketButton.setOnClickListener(clickView -> {
            // 提交Ticket
            ActivityNavigator.start(requireContext(), new Intent(requireContext(), CreateTicketActivity.class));
            // The hosting activity is finished right after the ticket form is started, so pressing
            // back on that form does not return to the offline chat.
            requireActivity().finish();
            SensorsDataAutoTrackHelper.trackViewOnClick(clickView);
        });
    }
}
