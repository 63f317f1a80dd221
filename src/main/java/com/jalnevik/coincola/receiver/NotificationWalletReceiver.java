/*
 * Receiver that records the push with the analytics helper and then opens the wallet operator
 * screen, fixed to BTC and OTC.
 */
package com.jalnevik.coincola.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 接收资产通知
 */
public class NotificationWalletReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

        Intent i = WalletOperatorActivity.Companion.newIntentWithSymbol(context, "BTC", "OTC", 0);
        // This flag is needed because the start comes from a receiver context, outside any
        // activity task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

}
