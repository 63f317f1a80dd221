// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): the motion flow's Dagger
// component.
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host

import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.confirm.MotionConfirmationFragment
import dagger.Component

@Component
internal interface MotionHostComponent {
    fun inject(fragment: MotionConfirmationFragment)
}
