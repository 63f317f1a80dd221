/*
 * Fills a centered dialog, whose binding comes from BaseCenterDialogFragment, with the
 * otc_ad_forbidden_dialog title, content and button strings. The positive button opens the
 * customer service deep link through UrlRouter without closing the dialog, and the close button
 * dismisses it.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.os.Bundle
import android.view.View
import com.jalnevik.coincola.R
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.BaseCenterDialogFragment

class ForbiddenTipsDialog : BaseCenterDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 设置标题
        binding.tvTitle.setText(R.string.otc_ad_forbidden_dialog_title)
        // 设置内容
        binding.tvContent.setText(R.string.otc_ad_forbidden_dialog_content)
        // 设置确认按钮文字
        binding.tvPositive.setText(R.string.otc_ad_forbidden_dialog_positive)
        // 设置确认按钮事件
        binding.tvPositive.setOnClickListener {
            // 打开联系客服页面
            val deepLinkUrl = "cc://app.example/customerService"
            UrlRouter.open(requireContext(), deepLinkUrl)
        }
        // 设置关闭事件
        binding.btnClose.setOnClickListener {
            dismiss()
        }
    }
}
