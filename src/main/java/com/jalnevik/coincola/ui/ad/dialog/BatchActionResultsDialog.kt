/*
 * Shows a centred message summarising a batch action on ads: the total, the number that succeeded
 * and the number that failed, taken from a parcelable BatchResponse in the arguments. It fills the
 * base dialog's title, content and buttons and hides the negative button, so the only action is an
 * OK that dismisses.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.view.View
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.BatchResponse
import com.jalnevik.coincola.view.dialog.BaseCenterDialogFragment

class BatchActionResultsDialog : BaseCenterDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needs the arguments that newInstance sets; if the response is missing, the non-null
        // assertion throws.
        val batchResponse: BatchResponse = requireArguments().getParcelable(EXTRA_BATCH_RESPONSE)!!

        binding.tvTitle.setText(R.string.otc_ad_batch_response_dialog_title)
        binding.btnPositive.setText(R.string.kyc_okay)
        binding.btnPositive.setOnClickListener {
            dismiss()
        }
        binding.btnNegative.visibility = View.GONE
        // A null id list counts as 0; for example, a total of 5 with 3 success ids and null failed
        // ids fills the string with 5, 3 and 0.
        binding.tvContent.text = getString(
            R.string.otc_ad_batch_response_dialog_content,
            batchResponse.total,
            batchResponse.success_ids?.size ?: 0,
            batchResponse.failed_ids?.size ?: 0
        )
    }

    companion object {
        private const val EXTRA_BATCH_RESPONSE = "batchResponse"

        @JvmStatic
        fun newInstance(batchResponse: BatchResponse): BatchActionResultsDialog {
            val dialog = BatchActionResultsDialog()
            val args = Bundle()
            args.putParcelable(EXTRA_BATCH_RESPONSE, batchResponse)
            dialog.arguments = args
            return dialog
        }
    }
}
