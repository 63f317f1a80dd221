// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): the motion flow's last screen.
// The real SDK uploads the video to its identity service here; the stand-in hands it to the flow, which returns it
// to the app.
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.upload

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.ixsafen.android.sdk.capture.IxsafenActivity

internal class MotionUploadFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity() as IxsafenActivity).onFaceCaptured(requireArguments().getString(KEY_FILE_PATH)!!)
    }

    companion object {
        private const val KEY_FILE_PATH = "key_file_path"

        fun createInstance(filePath: String) = MotionUploadFragment().apply {
            arguments = Bundle().apply { putString(KEY_FILE_PATH, filePath) }
        }
    }
}
