/*
 * Shows a KYC error page inside a view pager: newInstance stores the message in the fragment
 * arguments, initView reads it back into the text view, back navigation is refused, and the retry
 * button hands control to the hosting activity.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.os.Bundle
import android.view.View
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.KycLevel
import com.jalnevik.coincola.databinding.FragmentErrorBinding

class ErrorFragment : ViewPagerBindingFragment<FragmentErrorBinding>(), BackControl {
    companion object {
        private const val EXTRA_MESSAGE = "message"

        fun newInstance(message: String): ErrorFragment {
            return ErrorFragment().apply {
                arguments = Bundle().apply {
                    putString("message", message)
                }
            }
        }
    }
    override fun canBack(): Boolean {
        return false
    }
    override fun onResume() {
        super.onResume()
        activity?.setTitle(getString(R.string.personal_real_name_authentication))
    }
    override fun initView(view: View, savedInstanceState: Bundle?) {
        // The host activity must implement KycLevel; any other host makes this click throw
        // ClassCastException.
        binding.retryButton.setOnClickListener {
            (activity as KycLevel).retry()
        }

        // Falls back to an empty string when no message argument was stored.
        binding.messageText.text = requireArguments().getString(EXTRA_MESSAGE, "")
    }

}
