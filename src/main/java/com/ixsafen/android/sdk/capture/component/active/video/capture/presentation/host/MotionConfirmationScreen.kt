/*
 * Parcelable screen value holding one file path, from which it builds the matching confirmation
 * fragment on demand.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host

import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.confirm.MotionConfirmationFragment
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class MotionConfirmationScreen(
    private val filePath: String,
) : AvcScreen {

    /**
     * Delegates to the fragment's factory with the stored path; the screen keeps no fragment
     * reference itself.
     */
    override fun createFragment(): MotionConfirmationFragment =
        MotionConfirmationFragment.createInstance(filePath)
}
