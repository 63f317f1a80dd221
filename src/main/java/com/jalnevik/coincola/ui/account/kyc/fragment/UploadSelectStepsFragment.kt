package com.jalnevik.coincola.ui.account.kyc.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.jalnevik.coincola.databinding.KycUploadSelectStepsBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.KycActions
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycViewModel

/**
 * KYC level 1: the document is scanned with the capture SDK or uploaded as photos, as the
 * document type allows (SDK, PHOTO_ALBUM; both when the server names none).
 */
class UploadSelectStepsFragment : ViewPagerBindingFragment<KycUploadSelectStepsBinding>(), BackControl {

    private val kycViewModel: KycViewModel by activityViewModels()

    override fun canBack(): Boolean = true

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.scanButton.setOnClickListener { (activity as KycActions).startDocumentScan() }
        binding.uploadButton.setOnClickListener { (activity as KycActions).launchDocumentUpload() }
        kycViewModel.certTypeRequired.observe(this) { required ->
            val methods = required?.methods
            binding.scanButton.visibility = if (methods == null || "SDK" in methods) View.VISIBLE else View.GONE
            binding.uploadButton.visibility = if (methods == null || "PHOTO_ALBUM" in methods) View.VISIBLE else View.GONE
        }
    }
}
