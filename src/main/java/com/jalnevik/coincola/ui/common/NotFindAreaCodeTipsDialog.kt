/*
 * Bottom sheet saying an area code was not found. Its help button opens a help-center article
 * chosen by the app language and then closes the sheet. Its close button only dismisses the sheet.
 * Both buttons report their click to analytics.
 */
package com.jalnevik.coincola.ui.common

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.jalnevik.coincola.databinding.DialogNotFindAreaCodeTipsBinding

class NotFindAreaCodeTipsDialog :
    BaseBottomDialogFragment<DialogNotFindAreaCodeTipsBinding>() {
    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogNotFindAreaCodeTipsBinding {
        return DialogNotFindAreaCodeTipsBinding.inflate(inflater, container, false)
    }

    override fun initView(viewBinding: DialogNotFindAreaCodeTipsBinding) {
        viewBinding.btnHelp.setOnClickListener { view ->
            if (LocaleUtils.getLanguage(requireContext()) == "hk")
                UrlRouter.open(
                    requireContext(),
                    "https://helpcenter.example/hc/zh-tw/articles/16751731519257")
            else
                UrlRouter.open(
                    requireContext(),
                    "https://support.example/hc/en-us/articles/16779607971993"
                )
            // The sheet is dismissed after the article is opened, and the click is reported to
            // analytics after that.
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        viewBinding.btnClose.setOnClickListener { view ->
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }
}
