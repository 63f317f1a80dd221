/*
 * Shows a confirmation dialog before an advertisement is deleted. The factory stores the item in
 * the fragment arguments, and onViewCreated reads it back, sets the title, content and
 * positive-button texts, and wires both buttons. The positive button dismisses the dialog and then
 * passes the item to the hosting activity if that activity implements OnDeleteConfirmListener. The
 * negative button only dismisses.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.view.View
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.view.dialog.BaseCenterDialogFragment
import kotlin.jvm.JvmStatic

/**
 * 删除广告确认弹窗
 * Features:
 * - 确认按钮
 * - 取消按钮
 */
class AdDeleteConfirmDialog : BaseCenterDialogFragment() {
    
    companion object {
        private const val EXTRA_ADVERTISEMENT = "advertisement"
        
        @JvmStatic
        fun newInstance(advertisementItem: MyAdvertisementItemBean): AdDeleteConfirmDialog {
            return AdDeleteConfirmDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_ADVERTISEMENT, advertisementItem)
                }
            }
        }
    }

    private lateinit var advertisement: MyAdvertisementItemBean

    /**
     * The host activity implements this to receive the confirmed item; the dialog performs no
     * deletion itself.
     */
    interface OnDeleteConfirmListener {
        fun onDeleteConfirmed(advertisementItem: MyAdvertisementItemBean)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the dialog was created without newInstance, because the argument would
        // then be missing.
        advertisement = requireArguments().getParcelable(EXTRA_ADVERTISEMENT)!!
        
        // 初始化界面
        binding.tvTitle.setText(R.string.otc_ad_delete_dialog_title)
        binding.tvContent.setText(R.string.otc_ad_delete_dialog_content)
        binding.btnPositive.setText(R.string.otc_ad_delete_dialog_positive)

        binding.btnPositive.setOnClickListener {
            dismiss()
            // If the activity does not implement the listener, the click only closes the dialog.
            when(activity) {
                is OnDeleteConfirmListener -> {
                    (activity as OnDeleteConfirmListener).onDeleteConfirmed(advertisement)
                }
            }
        }
        
        binding.btnNegative.setOnClickListener {
            dismiss()
        }
    }
}
