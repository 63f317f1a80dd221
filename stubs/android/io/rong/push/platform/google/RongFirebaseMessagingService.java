// Stand-in for RongCloud push's RongFirebaseMessagingService (the RongCloud SDK is not served by any registry): takes
// the RongCloud pushes that come through Firebase Cloud Messaging (data keys rc, content, appData, extra) and hands
// each to the app's PushMessageReceiver as an arrived push, when FCM is enabled in the PushConfig.
package io.rong.push.platform.google;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.rong.common.rlog.RLog;
import io.rong.push.PushType;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class RongFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!RongPushClient.getPushConfig().isFcmEnabled() || !data.containsKey("rc")) return;
        String id;
        try {
            id = new JSONObject(data.get("rc")).optString("id");
        } catch (JSONException e) {
            RLog.e("RongFirebase", "malformed push " + data);
            return;
        }
        PushNotificationMessage push = new PushNotificationMessage(id, data.get("content"), data.get("appData"), data.get("extra"));
        sendBroadcast(new Intent(PushMessageReceiver.ACTION_ARRIVED).setPackage(getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, push)
                .putExtra(PushMessageReceiver.EXTRA_PUSH_TYPE, PushType.GOOGLE.name()));
    }

    /** RongCloud's push service, which would send to this token, cannot be reached here: the token is only logged. */
    @Override
    public void onNewToken(@NonNull String token) {
        RLog.i("RongFirebase", "FCM token " + token);
    }
}
