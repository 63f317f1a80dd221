// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): the motion flow's analytics
// events.
package com.ixsafen.android.sdk.capture.component.active.video.capture.analytics

internal enum class AvcAnalyticsEvent {
    /** The confirmation screen was shown. */
    Outro,

    /** The user confirmed the video for upload. */
    OutroUploadStarted,
}
