/*
 * First document-learning step. Start advances the step counter in the KycViewModel shared with
 * the other steps. The questions button hands off to the host activity, which must implement
 * KycActions or the cast throws ClassCastException.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.jalnevik.coincola.databinding.KycDocLearningStartBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.KycActions
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel

/**
 * KYC level 1: how to capture the document. Start moves on; the questions page, once answered,
 * moves on too.
 */
class DocLearningStartFragment : ViewPagerBindingFragment<KycDocLearningStartBinding>(), BackControl {

    private val kycViewModel: KycViewModel by activityViewModels()

    override fun canBack(): Boolean = true

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // nextStep adds one to currentStep and relies on that value never being null.
        binding.startButton.setOnClickListener { kycViewModel.nextStep() }
        binding.questionsButton.setOnClickListener { (activity as KycActions).openHybridQuestions() }
    }
}
