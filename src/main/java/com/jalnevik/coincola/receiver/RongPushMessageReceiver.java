/*
 * Push receiver for the Rong SDK that records every arrival and click, and on a click turns the
 * message's JSON into a deep-link URI for MainActivity. The extra string is tried first, and the
 * push data only when extra is empty. Either one may carry redirect, and push data may carry
 * chat_id instead. A parse failure or a payload with no matching key is reported, and the click
 * then falls back to the home link.
 */
package com.jalnevik.coincola.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalnevik.coincola.ColaApplication;
import com.jalnevik.coincola.sdk.ErrorReporter;
import com.jalnevik.coincola.ui.MainActivity;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 融云的推送接收处理类
 */
public class RongPushMessageReceiver extends PushMessageReceiver {
    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        RongPushClient.recordNotificationEvent(pushNotificationMessage, pushType);
        // Returning false leaves the arrival to the SDK's default handling.
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        RongPushClient.recordNotificationEvent(pushNotificationMessage, pushType);
        Uri uri = null;
        try {
            // When extra is non-empty, push data is never read, even if extra has no redirect, so
            // uri can stay null here.
            if (!TextUtils.isEmpty(pushNotificationMessage.getExtra())) {
                JSONObject json = new JSONObject(pushNotificationMessage.getExtra());
                if (json.has("redirect")) {
                    uri = Uri.parse(json.getString("redirect"));
                }
            } else if (!TextUtils.isEmpty(pushNotificationMessage.getPushData())) {
                JSONObject json = new JSONObject(pushNotificationMessage.getPushData());
                if (json.has("redirect")) {
                    uri = Uri.parse(json.getString("redirect"));
                } else if (json.has("chat_id")) {
                    String chatId = json.getString("chat_id");
                    uri = new Uri.Builder().scheme("cc").authority("app.example")
                            .path("/otc/order")
                            .appendQueryParameter("chat_id", chatId)
                            .build();
                }
            }
        } catch (JSONException e) {
            // A malformed JSON string ends up here with uri still null, so the fallback below runs
            // as well and reports a second time.
            ErrorReporter.log("push type:" + pushType + ",content:" + pushNotificationMessage.getPushContent()+ ",data:" + pushNotificationMessage.getPushData()+ ",extra:" + pushNotificationMessage.getExtra());
            ErrorReporter.report(e);
        }
        // This covers both a payload with no matching key and a JSON failure; the home link makes
        // sure the click still opens the app.
        if (uri == null) {
            ErrorReporter.log("push type:" + pushType + ",content:" + pushNotificationMessage.getPushContent()+ ",data:" + pushNotificationMessage.getPushData()+ ",extra:" + pushNotificationMessage.getExtra());
            ErrorReporter.report(new Throwable("Undefined RongPush"));
            uri = new Uri.Builder().scheme("cc").authority("app.example")
                    .path("home")
                    .build();
        }
        Intent i = new Intent(context, MainActivity.class);
        i.setAction("android.intent.action.VIEW");
        i.setData(uri);
        // Both branches set the same flags: NEW_TASK together with CLEAR_TASK clears the existing
        // task, so MainActivity becomes its only activity.
        Activity a = ColaApplication.getApplication().getCurrentActivity();
        if (a != null) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            a.startActivity(i);
        }else{
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
        // Returning true marks the click as handled here.
        return true;
    }

}
