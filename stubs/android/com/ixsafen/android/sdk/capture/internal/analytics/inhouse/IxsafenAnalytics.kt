// Part of the identity-capture SDK stand-in (the SDK is not served by any registry). The real SDK reports its
// events to the identity service; the stand-in writes them to the log.
package com.ixsafen.android.sdk.capture.internal.analytics.inhouse

import android.util.Log
import com.ixsafen.android.sdk.capture.component.active.video.capture.analytics.AvcAnalyticsEvent
import javax.inject.Inject

internal class IxsafenAnalytics @Inject constructor() {
    fun track(event: AvcAnalyticsEvent) {
        Log.i("Ixsafen", "event ${event.name}")
    }
}
