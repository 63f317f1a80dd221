/*
 * Shows a bottom sheet that sends the user either to identity verification or to customer service,
 * and dismisses itself before either action.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import com.jalnevik.coincola.ui.account.kyc.KycContainerActivity
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.BaseBottomSheetDialogFragment
import com.jalnevik.coincola.databinding.DialogTradeKycGuideBinding

class TradeKycGuideDialog : BaseBottomSheetDialogFragment() {
    private lateinit var binding: DialogTradeKycGuideBinding
    /**
     * The caller sets this before showing the sheet. When it is null, the verification button only
     * dismisses the sheet and starts nothing.
     */
    var kycLauncher: ActivityResultLauncher<Intent>? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogTradeKycGuideBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnKyc.setOnClickListener {
            dismiss()
            kycLauncher?.let { launcher ->
                launcher.launch(
                    KycContainerActivity.createIntent(requireContext(), null)
                )
            }
        }
        binding.btnCustomerService.setOnClickListener {
            dismiss()

            // Customer service is reached by handing a fixed in-app route string to UrlRouter
            // along with the current context.
            UrlRouter.open(requireContext(), "cc://router.example/customerService")
        }
    }
}
