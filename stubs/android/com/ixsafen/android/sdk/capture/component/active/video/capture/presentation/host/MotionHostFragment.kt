// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): hosts the motion flow for a
// recorded face video, starting at its confirmation screen.
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.viewModels
import com.jalnevik.coincola.R

internal class MotionHostFragment : Fragment() {

    val motionHostComponent: MotionHostComponent by lazy { DaggerMotionHostComponent.create() }

    private val viewModel by viewModels<MotionHostViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentContainerView(requireContext()).apply { id = R.id.ixsafen_motion_host_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.navigator.screen.observe(viewLifecycleOwner) { screen ->
            // A screen restored with the host is already shown.
            if (childFragmentManager.findFragmentByTag(screen.toString()) == null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.ixsafen_motion_host_container, screen.createFragment(), screen.toString()).commit()
            }
        }
        if (savedInstanceState == null) {
            viewModel.navigator.replace(MotionConfirmationScreen(requireArguments().getString(KEY_FILE_PATH)!!))
        }
    }

    companion object {
        private const val KEY_FILE_PATH = "key_file_path"

        fun createInstance(filePath: String) = MotionHostFragment().apply {
            arguments = Bundle().apply { putString(KEY_FILE_PATH, filePath) }
        }
    }
}
