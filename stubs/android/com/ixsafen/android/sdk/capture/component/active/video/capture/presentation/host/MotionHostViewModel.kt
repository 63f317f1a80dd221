// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): the motion flow's state, shared
// by its host and the host's screens.
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host

import androidx.lifecycle.ViewModel

internal class MotionHostViewModel : ViewModel() {
    val navigator = AvcNavigator()
}
