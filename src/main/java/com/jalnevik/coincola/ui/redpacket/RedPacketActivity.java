/*
 * Entry screen for red packets. It draws under the status bar, offers an invite entry only when
 * the home configuration supplies its text, and sends three taps to creating a packet, inviting,
 * and the user's own packets. Each click handler first opens its target, then records its own
 * analytics event where it has one, and finally records the view click. A timed event is started
 * when the screen is created, under the same name that the create tap tracks later.
 */
package com.jalnevik.coincola.ui.redpacket;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.model.network.retrofit.response.others.HomeConfigResponse;
import com.jalnevik.coincola.sdk.EventTracker;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.support.hybird.HybridModuleManager;
import com.jalnevik.coincola.utils.ActivityNavigator;
import com.jalnevik.coincola.utils.UrlRouter;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX;

import device.DeviceUtils;

import com.jalnevik.coincola.databinding.ActivityRedPacketBinding;

public class RedPacketActivity extends BaseBindingActivity<ActivityRedPacketBinding> {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRedPacketBinding binding = getBinding();

        // With fitWindow(false) the content starts under the status bar. The next three lines push
        // the title bar down by the status bar's height so it is not covered.
        UltimateBarX.statusBarOnly(this)
                .fitWindow(false)
                .light(true)
                .apply();
        // The cast requires the title bar's parent to be a LinearLayout. Any other parent type
        // throws ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) binding.titleBar.getLayoutParams();
        params.topMargin = UltimateBarX.getStatusBarHeight();
        binding.titleBar.setLayoutParams(params);

        binding.titleBar.getTitleRightText().setOnClickListener(this::onMineClick);

        // Timed analytics event. onCreateClick tracks the same event name.
        EventTracker.trackTimerStart("redpacket_begin");

        // Any missing level hides the invite entry: no config, no translations, or empty
        // red-packet text. Otherwise the entry shows the configured text.
        HomeConfigResponse configResponse = DeviceUtils.getHomeConfig();
        if (configResponse == null ||
                configResponse.translations == null ||
                TextUtils.isEmpty(configResponse.translations.redPacket)) {
            binding.inviteView.setVisibility(View.GONE);
        } else {
            binding.inviteView.setVisibility(View.VISIBLE);
            binding.redPacketText.setText(configResponse.translations.redPacket);
        }

        binding.createView.setOnClickListener(this::onCreateClick);
        binding.inviteView.setOnClickListener(this::onInviteClick);
    }

    @SensorsDataInstrumented
    private void onInviteClick(View v) {
        // Goes through the URL router with a fixed in-app route instead of starting an activity
        // directly. The route is opened first and the event is tracked after.
        UrlRouter.open(this, "cc://wallet.example/inviteRedPacket");
        EventTracker.track("redpacket_act");
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onCreateClick(View v) {
        // Opens the creation screen, then tracks the same event name that onCreate started as a
        // timer.
        ActivityNavigator.start(this, CreateRedPacketActivity.class);
        EventTracker.track("redpacket_begin");
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onMineClick(View v) {
        // Opens the "/red-packet/mine" page of the "hybrid" module through the shared
        // HybridModuleManager instance.
        HybridModuleManager.getInstance().openPage(
                this,
                "hybrid",
                "/red-packet/mine",
                1
        );
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
