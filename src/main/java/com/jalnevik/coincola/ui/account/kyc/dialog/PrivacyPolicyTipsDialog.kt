/*
 * Asks the user to agree to the privacy terms in a bottom dialog. initView fills the shared
 * confirm layout with a title, an HTML body carrying three links, and agree and disagree buttons.
 * Agreeing calls positiveClickListener, if set, before dismissing; disagreeing only dismisses.
 */
package com.jalnevik.coincola.ui.account.kyc.dialog

import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.utils.AdPublishNavigator
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import com.jalnevik.coincola.databinding.ConfirmDialogBinding

class PrivacyPolicyTipsDialog : BaseBottomDialogFragment<ConfirmDialogBinding>() {
    var positiveClickListener: ((DialogFragment, View) -> Unit)? = null

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ) = ConfirmDialogBinding.inflate(inflater, container, false)

    override fun initView(viewBinding: ConfirmDialogBinding) {
        viewBinding.tvTitle.text = getString(R.string.warm_tips)
        viewBinding.tvContent.visibility = View.VISIBLE

        // The format string receives three link arguments in this order; HtmlCompat then parses
        // the result, so the links become spans that are handed to applySpannable.
        val content = getString(
            R.string.kyc_privacy_policy, "https://ixsafen.com/terms-of-service/",
            "https://ixsafen.com/privacy/",
            "https://ixsafen.com/facial-scan-policy-and-release/"
        )
        val html = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
        AdPublishNavigator.applySpannable(requireContext(), viewBinding.tvContent, html as Spannable)

        viewBinding.positive.apply {
            visibility = View.VISIBLE
            text = getString(R.string.kyc_privacy_policy_agree_btn_text)
            // The callback runs before dismiss, so it still receives this fragment and the clicked
            // view while the dialog is showing.
            setOnClickListener {
                positiveClickListener?.invoke(this@PrivacyPolicyTipsDialog, it)
                dismiss()
            }
        }
        viewBinding.negative.apply {
            visibility = View.VISIBLE
            text = getString(R.string.kyc_privacy_policy_not_agree_btn_text)
            setOnClickListener { dismiss() }
        }
        // The spacing view is shown here, where both buttons are visible.
        viewBinding.spacingView.visibility = View.VISIBLE
    }
}
