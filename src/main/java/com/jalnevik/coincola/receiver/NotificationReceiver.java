/*
 * Deprecated receiver that opens the order chat for the incoming chat_id extra, and starts the
 * main screen first so that Back returns there.
 */
package com.jalnevik.coincola.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnevik.coincola.ui.MainActivity;
import com.jalnevik.coincola.ui.message.OrderDetailActivity;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 通知跳转
 */
@Deprecated
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Extra key read from the incoming intent; if the extra is missing, null is passed on to
     * createChatIntent.
     */
    public static final String CHAT_ID = "chat_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

        Intent homeIntent = new Intent(context, MainActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent orderIntent = OrderDetailActivity.createChatIntent(context, intent.getStringExtra(CHAT_ID));
        orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // startActivities builds a back stack, with MainActivity below and the order screen shown
        // on top of it.
        context.startActivities(new Intent[]{homeIntent, orderIntent});
    }
}
