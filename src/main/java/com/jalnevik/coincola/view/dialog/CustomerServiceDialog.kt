package com.jalnevik.coincola.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import com.jalnevik.coincola.databinding.DialogCustomerServiceBinding

/**
 * A title over an editable text with cancel and confirm buttons. The buttons do nothing until the
 * caller sets their listeners.
 */
class CustomerServiceDialog(context: Context) : Dialog(context) {

    private val binding = DialogCustomerServiceBinding.inflate(layoutInflater)

    init {
        setContentView(binding.root)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * The text as the user left it.
     */
    val message: String
        get() = binding.etContent.text.toString()

    override fun setTitle(title: CharSequence?) {
        binding.tvTitle.text = title
    }

    fun setContent(content: String) {
        binding.etContent.setText(content)
        binding.etContent.setSelection(content.length)
    }

    fun getConfirmButton(): View = binding.btnConfirm

    fun getCancelButton(): View = binding.btnCancel
}
