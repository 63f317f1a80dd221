/*
 * Shows a non-cancellable bottom dialog with a title, an optional description and an optional
 * action button. create packs the title and description into the arguments, and passes the button
 * text and callback straight to the instance. onCreate reads the arguments back, and initView
 * fills ConfirmDialogBinding from those fields. The back key finishes the host activity instead of
 * closing only the dialog.
 */
package com.jalnevik.coincola.ui.account.kyc.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import com.jalnevik.coincola.databinding.ConfirmDialogBinding

class GuideBindingDialog : BaseBottomDialogFragment<ConfirmDialogBinding>() {
    private lateinit var title: String
    private var description: String? = null
    private var positiveText: String? = null
    /**
     * Kept only on this instance, not in the arguments; while it is null, the positive button is
     * never made visible here.
     */
    private var positiveClickListener: ((DialogFragment, View) -> Unit)? = null

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_DESCRIPTION = "description"

        fun create(
            title: String,
            description: String?,
            positiveText: String? = null,
            listener: ((DialogFragment, View) -> Unit)? = null
        ) = GuideBindingDialog().also { dialog ->
            val bundle = Bundle().apply {
                putString(EXTRA_TITLE, title)
                // A null description is left out of the bundle, so onCreate reads null and
                // initView does not show the content view.
                description?.let { putString(EXTRA_DESCRIPTION, it) }
            }

            dialog.arguments = bundle
            dialog.setPositiveButton(positiveText, listener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            title = bundle.getString(EXTRA_TITLE).toString()
            description = bundle.getString(EXTRA_DESCRIPTION)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Both cancel paths are switched off, so the back-key handler below decides what back
        // does.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // 设置返回键监听
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                activity?.finish()
                true
            } else {
                false
            }
        }

        return dialog
    }

    fun setPositiveButton(text: String?, listener: ((DialogFragment, View) -> Unit)?) {
        positiveText = text
        positiveClickListener = listener
    }

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ) = ConfirmDialogBinding.inflate(inflater, container, false)

    override fun initView(viewBinding: ConfirmDialogBinding) {
        viewBinding.tvTitle.text = title
        if (description != null) {
            viewBinding.tvContent.text = description
            viewBinding.tvContent.visibility = View.VISIBLE
        }
        if (positiveText != null) viewBinding.positive.text = positiveText
        // The listener receives this dialog and the clicked view; the button does not dismiss the
        // dialog by itself.
        positiveClickListener?.run {
            viewBinding.positive.visibility = View.VISIBLE
            viewBinding.positive.setOnClickListener { this@run.invoke(this@GuideBindingDialog, it) }
        }
    }
}
