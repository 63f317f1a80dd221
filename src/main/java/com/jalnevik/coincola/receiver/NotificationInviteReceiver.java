/*
 * Broadcast receiver that records the delivery with the analytics push helper and then opens the
 * web screen on the affiliate page, built from the base web URL.
 */
package com.jalnevik.coincola.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnevik.coincola.ActivityContentHelper;
import com.jalnevik.coincola.ui.common.WebActivity;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 接收邀请通知
 */
public class NotificationInviteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

        Intent i = WebActivity.newIntent(context, "",
                ActivityContentHelper.getWebBaseUrl() + "w/affiliate?utm_source=cc&utm_medium=app_mine");
        // NEW_TASK is needed to start an activity from a receiver context, and
        // EXCLUDE_FROM_RECENTS keeps this page out of the recent-apps list.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(i);
    }

}
