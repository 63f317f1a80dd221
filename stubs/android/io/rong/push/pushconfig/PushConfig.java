// Stand-in for RongCloud push's PushConfig (the RongCloud SDK is not served by any registry): which push channels
// the app takes pushes from.
package io.rong.push.pushconfig;

public final class PushConfig {
    final boolean fcmEnabled;

    private PushConfig(boolean fcmEnabled) {
        this.fcmEnabled = fcmEnabled;
    }

    public boolean isFcmEnabled() {
        return fcmEnabled;
    }

    public static final class Builder {
        private boolean fcm;

        public Builder enableFCM(boolean enable) {
            fcm = enable;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(fcm);
        }
    }
}
