// Stand-in for RongCloud push's PushNotificationMessage (the RongCloud SDK is not served by any registry): one push
// notification: its id, text, the sender's data (pushData) and extra.
package io.rong.push.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one push's id, text, sender data and extra; writeToParcel writes the four strings in
 * constructor order, and createFromParcel reads them back by Java's left-to-right argument
 * evaluation.
 */
public class PushNotificationMessage implements Parcelable {
    private final String pushId;
    private final String pushContent;
    private final String pushData;
    private final String extra;

    public PushNotificationMessage(String pushId, String pushContent, String pushData, String extra) {
        this.pushId = pushId;
        this.pushContent = pushContent;
        this.pushData = pushData;
        this.extra = extra;
    }

    public String getPushId() {
        return pushId;
    }

    public String getPushContent() {
        return pushContent;
    }

    public String getPushData() {
        return pushData;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pushId);
        dest.writeString(pushContent);
        dest.writeString(pushData);
        dest.writeString(extra);
    }

    public static final Creator<PushNotificationMessage> CREATOR = new Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel in) {
            return new PushNotificationMessage(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };
}
