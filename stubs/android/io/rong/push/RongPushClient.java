// Stand-in for RongCloud push's RongPushClient (the RongCloud SDK is not served by any registry): the push
// configuration, and the record of what happened to each push. RongCloud's push statistics cannot be reached here,
// so the records go to the SDK's log.
package io.rong.push;

import io.rong.common.rlog.RLog;
import io.rong.push.notification.PushNotificationMessage;
import io.rong.push.pushconfig.PushConfig;

public final class RongPushClient {
    private static volatile PushConfig config = new PushConfig.Builder().build();

    private RongPushClient() {
    }

    public static void setPushConfig(PushConfig pushConfig) {
        config = pushConfig;
    }

    public static PushConfig getPushConfig() {
        return config;
    }

    public static void recordNotificationEvent(PushNotificationMessage message, PushType pushType) {
        RLog.i("RongPushClient", "notification event " + message.getPushId() + " via " + pushType);
    }

    /** Records a click on the push with this id. */
    public static void recordNotificationEvent(String pushId) {
        RLog.i("RongPushClient", "notification clicked " + pushId);
    }
}
