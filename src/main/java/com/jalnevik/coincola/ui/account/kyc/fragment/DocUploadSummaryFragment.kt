/*
 * Summary step before the upload. Next advances the step counter in the shared KycViewModel. The
 * questions button hands off to the host activity, which must implement KycActions or the cast
 * throws ClassCastException.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.jalnevik.coincola.databinding.KycDocUploadSummaryBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.KycActions
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel

/**
 * KYC level 1: what the upload takes. Next moves on; coming back from the questions page stays
 * here.
 */
class DocUploadSummaryFragment : ViewPagerBindingFragment<KycDocUploadSummaryBinding>(), BackControl {

    private val kycViewModel: KycViewModel by activityViewModels()

    override fun canBack(): Boolean = true

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Example: if currentStep is 2, it becomes 3. No upper bound is checked here.
        binding.nextButton.setOnClickListener { kycViewModel.nextStep() }
        binding.questionsButton.setOnClickListener { (activity as KycActions).openHybridQuestions() }
    }
}
