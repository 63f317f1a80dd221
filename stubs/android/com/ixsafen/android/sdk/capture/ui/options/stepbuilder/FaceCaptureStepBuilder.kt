// Stand-in for the identity-capture SDK's FaceCaptureStepBuilder (the SDK is not served by any registry): the
// liveness step, a short video of the user's face (the SDK's "motion" capture).
package com.ixsafen.android.sdk.capture.ui.options.stepbuilder

import com.ixsafen.android.sdk.capture.ui.options.FlowStep

class FaceCaptureStepBuilder private constructor() {

    fun build(): FlowStep = FlowStep(FlowStep.Kind.FACE_MOTION)

    companion object {
        @JvmStatic
        fun forMotion() = FaceCaptureStepBuilder()
    }
}
