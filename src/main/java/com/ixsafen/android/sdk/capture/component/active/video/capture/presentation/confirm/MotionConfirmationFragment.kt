/*
 * Shows the screen that confirms a recorded motion video, keeping the path of the recorded file
 * from its arguments. The fragment must be a child of MotionHostFragment. It injects itself from
 * the host's component and shares the host's view model. Tapping the upload button replaces this
 * screen with an upload screen for the same path, using the host's navigator, and records an
 * analytics event. The lifecycle overrides pass visibility and pause/resume changes to the Sensors
 * Data tracker.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.confirm

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.component.active.video.capture.analytics.AvcAnalyticsEvent
import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host.MotionHostFragment
import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host.MotionHostViewModel
import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host.MotionUploadScreen
import com.ixsafen.android.sdk.capture.databinding.IxsafenFragmentMotionConfirmationBinding
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.IxsafenAnalytics
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import javax.inject.Inject

internal class MotionConfirmationFragment : Fragment(R.layout.ixsafen_fragment_motion_confirmation) {

    @Inject
    lateinit var analytics: IxsafenAnalytics

    /**
     * The view model is scoped to the parent fragment, so this screen navigates through the same
     * navigator instance as the host.
     */
    private val motionHostViewModel by viewModels<MotionHostViewModel>({
        requireParentFragment()
    })

    /**
     * The path is read on the first click. It throws if the fragment was built without
     * createInstance, because the argument would then be missing.
     */
    private val filePath by lazy { requireArguments().getString(KEY_FILE_PATH)!! }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (parentFragment as MotionHostFragment).motionHostComponent.inject(this)
        // Injection runs first, so analytics is set before it is used below. The cast throws if
        // the parent is not a MotionHostFragment.
        super.onViewCreated(view, savedInstanceState)

        val binding = IxsafenFragmentMotionConfirmationBinding.bind(view)

        attachListeners(binding)

        // This event is tracked every time the view is created, including when the view is
        // recreated.
        analytics.track(AvcAnalyticsEvent.Outro)
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    private fun attachListeners(binding: IxsafenFragmentMotionConfirmationBinding) {
        with(binding) {
            motionConfirmationUploadButton.setOnClickListener { view ->
                motionHostViewModel.navigator.replace(MotionUploadScreen(filePath))
                // The upload event is recorded after the screen replacement has been requested.
                analytics.track(AvcAnalyticsEvent.OutroUploadStarted)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }
    }

    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    @SensorsDataInstrumented
    override fun onPause() {
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        FragmentTrackHelper.trackFragmentResume(this)
    }

    @Suppress("DEPRECATION")
    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

    companion object {

        private const val KEY_FILE_PATH = "key_file_path"

        /**
         * This is the only shown way to supply the file path that filePath requires.
         */
        internal fun createInstance(filePath: String): MotionConfirmationFragment {
            return MotionConfirmationFragment().apply {
                arguments = Bundle().apply { putString(KEY_FILE_PATH, filePath) }
            }
        }
    }
}
