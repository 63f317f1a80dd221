/*
 * A bottom sheet that shows a title, an optional description and a single positive button.
 * newInstance places the title and description in the arguments bundle, and onCreate reads them
 * back. The button text and click callback come later through setPositiveButton. They are applied
 * in onViewCreated, or straight to the view if it already exists.
 */
package com.jalnevik.coincola.view.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.PromptBottomSheetBinding

/**
 * 通用提示弹窗（BottomSheet）。
 * 支持自定义标题、描述和单个确认按钮。
 * 点击确认按钮时通过回调通知宿主，支持自定义按钮文本。
 */
class PromptBottomSheet : BaseBottomSheetDialogFragment() {

    private var binding: PromptBottomSheetBinding? = null
    /**
     * Assigned in onCreate from the arguments bundle, which newInstance always fills with the
     * title key.
     */
    private lateinit var title: String
    private var description: String? = null
    private var positiveText: String? = null
    /**
     * Receives the sheet and the clicked view. The sheet does not dismiss itself on click, so
     * closing it is up to this callback.
     */
    private var positiveClickListener: ((DialogFragment, View) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // When the key is absent, getString gives null and toString turns it into the text
            // "null".
            title = getString(EXTRA_TITLE).toString()
            description = getString(EXTRA_DESCRIPTION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PromptBottomSheetBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ui = binding!!

        ui.tvTitle.text = title
        // Without a description, the content view keeps its layout visibility.
        description?.let {
            ui.tvContent.text = it
            ui.tvContent.visibility = View.VISIBLE
        }

        // Falls back to the i_know string when setPositiveButton has not been called.
        ui.tvPositive.text = positiveText ?: getString(R.string.i_know)
        ui.tvPositive.setOnClickListener {
            positiveClickListener?.invoke(this, it)
        }
    }

    /**
     * 设置确认按钮文本和点击回调。
     * @param text 按钮文案
     * @param listener 点击回调，接收 DialogFragment 和原生 View
     */
    fun setPositiveButton(text: String, listener: (DialogFragment, View) -> Unit) {
        positiveText = text
        positiveClickListener = listener
        // Before the view exists, binding is null, and onViewCreated applies the stored
        // positiveText instead.
        binding?.tvPositive?.text = text
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_DESCRIPTION = "description"

        /**
         * 创建提示弹窗实例。
         * @param title 标题
         * @param description 可选描述
         */
        @JvmStatic
        fun newInstance(title: String, description: String?): PromptBottomSheet {
            val bundle = Bundle()
            bundle.putString(EXTRA_TITLE, title)
            // Leaving the key out makes description null in onCreate, so the content view is never
            // filled.
            if (description != null) {
                bundle.putString(EXTRA_DESCRIPTION, description)
            }
            val sheet = PromptBottomSheet()
            sheet.arguments = bundle
            return sheet
        }
    }
}
