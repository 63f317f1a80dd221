// Part of the identity-capture SDK stand-in (the SDK is not served by any registry).
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host

import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.upload.MotionUploadFragment
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class MotionUploadScreen(private val filePath: String) : AvcScreen {
    override fun createFragment(): MotionUploadFragment = MotionUploadFragment.createInstance(filePath)
}
