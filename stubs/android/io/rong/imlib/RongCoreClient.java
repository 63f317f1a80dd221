// Stand-in for RongCloud's RongCoreClient (the RongCloud SDK is not served by any registry): sets up the IM client,
// RongIMClient, which the rest of the stand-in goes through.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.InitOption;

public final class RongCoreClient {
    private RongCoreClient() {
    }

    public static void init(Context context, String appKey, InitOption option) {
        RongIMClient.init(context, appKey);
    }
}
