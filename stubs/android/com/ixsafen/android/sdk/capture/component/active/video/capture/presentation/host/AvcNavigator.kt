// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): which screen the motion flow
// shows; MotionHostFragment shows each one it is given.
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

internal class AvcNavigator {
    private val current = MutableLiveData<AvcScreen>()
    val screen: LiveData<AvcScreen> = current

    fun replace(screen: AvcScreen) {
        current.value = screen
    }
}
