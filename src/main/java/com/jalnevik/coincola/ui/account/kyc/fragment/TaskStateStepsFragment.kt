/*
 * Result screen of the level-1 flow. On each resume it reads taskState from the shared
 * KycViewModel, shows the status with any failure reason, and decides which single button is
 * visible. Retry and restart need the host to be a KycLevel1Activity. Done returns RESULT_OK and
 * closes the activity.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.KycTaskStateStepsBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.KycLevel1Activity
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel

/**
 * KYC level 1: the review task's state. A failed liveness check is tried again; another failure
 * starts the flow over; otherwise Done closes the flow.
 */
class TaskStateStepsFragment : ViewPagerBindingFragment<KycTaskStateStepsBinding>(), BackControl {

    private val kycViewModel: KycViewModel by activityViewModels()

    override fun canBack(): Boolean = false

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.restartButton.setOnClickListener { (activity as KycLevel1Activity).resetFlow() }
        binding.retryButton.setOnClickListener { (activity as KycLevel1Activity).switchToAdditionalSteps() }
        binding.doneButton.setOnClickListener {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }

    /**
     * Runs in onResume rather than initView, so a task state that changed while the screen was
     * away is shown on return.
     */
    override fun onResume() {
        super.onResume()
        val state = kycViewModel.taskState
        // A missing task reads as an empty status. That matches neither failed case, so Done
        // shows.
        val status = state?.task_status ?: ""
        // The face check's reason wins over the task's own reason. With neither, only the status
        // line is shown.
        val reason = state?.face_verify_result?.fail_reason_message ?: state?.fail_reason_message
        binding.stateText.text = listOfNotNull(getString(R.string.kyc_task_state, status), reason).joinToString("\n")
        // Example: LIVENESS_VERIFY_FAILED shows only Retry. Any other status ending in FAILED
        // shows only Restart. Anything else shows only Done.
        val livenessFailed = status == "LIVENESS_VERIFY_FAILED"
        val failed = status.endsWith("FAILED") && !livenessFailed
        binding.retryButton.visibility = if (livenessFailed) View.VISIBLE else View.GONE
        binding.restartButton.visibility = if (failed) View.VISIBLE else View.GONE
        binding.doneButton.visibility = if (livenessFailed || failed) View.GONE else View.VISIBLE
    }
}
