/*
 * Shows a bottom sheet that offers to open PaymentPasswordSettingsActivity. show() looks up the
 * fixed tag and creates and shows a new dialog only when none is found. Either way it returns the
 * dialog, so repeated calls never stack copies. Both buttons dismiss the sheet, and confirm also
 * starts the settings screen. Every dismissal is passed on to the optional listener set through
 * setOnDismissListener.
 */
package com.jalnevik.coincola.view.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.jalnevik.coincola.ui.account.security.PaymentPasswordSettingsActivity
import kotlin.jvm.JvmStatic
import com.jalnevik.coincola.databinding.BiometricPaymentGuideDialogBinding

class BiometricPaymentGuideDialog : BaseBottomSheetDialogFragment() {
    companion object {
        private const val TAG = "BiometricPaymentGuideDialog"

        @JvmStatic
        fun show(fragmentManager: FragmentManager): BiometricPaymentGuideDialog {
            val existingFragment = fragmentManager.findFragmentByTag(TAG)
            var dialog = existingFragment as? BiometricPaymentGuideDialog

            // An existing dialog is reused as it is, not replaced, because it carries no
            // arguments.
            if (dialog == null) {
                dialog = BiometricPaymentGuideDialog()
                dialog.show(fragmentManager, TAG)
            }
            return dialog
        }
    }

    /**
     * Null until onCreateView inflates the layout.
     */
    private var binding: BiometricPaymentGuideDialogBinding? = null
    private var listener: DialogInterface.OnDismissListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BiometricPaymentGuideDialogBinding.inflate(inflater, container, false)
        binding!!.apply {
           cancelButton.setOnClickListener {

                dismiss()
            }
            confirmButton.setOnClickListener {

                dismiss()
                // The settings screen is opened with requireContext() right after dismiss() is
                // called.
                startActivity(Intent(
                    requireContext(),
                    PaymentPasswordSettingsActivity::class.java))
            }
        }

        return binding!!.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires for any dismissal, whether from either button or from the sheet being closed some
        // other way.
        listener?.onDismiss(dialog)
    }
    fun setOnDismissListener(listener: DialogInterface.OnDismissListener){
        this.listener = listener
    }


}
