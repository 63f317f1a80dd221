/*
 * The liveness-check step. Start records the face-capture variant in the shared KycViewModel. It
 * then asks the host activity, which must implement KycActions, to launch the capture SDK with a
 * single motion face step. Back is refused from this step.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.ixsafen.android.sdk.capture.ui.options.stepbuilder.FaceCaptureStepBuilder
import com.ixsafen.android.sdk.capture.upload.FaceCaptureVariant
import com.jalnevik.coincola.databinding.KycLivingDescriptionBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.KycActions
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel

/**
 * KYC level 1: the liveness check, a short video of the face taken by the capture SDK.
 */
class LivingDescriptionFragment : ViewPagerBindingFragment<KycLivingDescriptionBinding>(), BackControl {

    private val kycViewModel: KycViewModel by activityViewModels()

    override fun canBack(): Boolean = false

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.startButton.setOnClickListener {
            // resolveFaceVariant given MOTION always returns MOTION's name, so livenessId matches
            // the motion step built on the next line.
            kycViewModel.livenessId = kycViewModel.resolveFaceVariant(FaceCaptureVariant.MOTION)
            (activity as KycActions).startIxsafenFlow(arrayOf(FaceCaptureStepBuilder.forMotion().build()))
        }
    }
}
