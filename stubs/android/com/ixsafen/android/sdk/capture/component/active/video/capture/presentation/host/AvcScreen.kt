// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): a screen of the motion
// (active video capture) flow.
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host

import android.os.Parcelable
import androidx.fragment.app.Fragment

internal interface AvcScreen : Parcelable {
    fun createFragment(): Fragment
}
