package com.jalnevik.coincola.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.DialogLoadingBinding

/**
 * A spinner with an optional line of text under it. Touches outside do not close it.
 */
class LoadingDialog(context: Context) : Dialog(context, R.style.AppTheme_Dialog_Loading) {

    private val binding = DialogLoadingBinding.inflate(layoutInflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setCanceledOnTouchOutside(false)
    }

    /**
     * The text stays until another one is set.
     */
    fun setMessage(@StringRes messageId: Int) {
        binding.tvMessage.setText(messageId)
        binding.tvMessage.visibility = View.VISIBLE
    }
}
