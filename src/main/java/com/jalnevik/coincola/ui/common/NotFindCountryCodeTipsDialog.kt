/*
 * A bottom dialog with three buttons: one opens a help article whose link depends on the app
 * language, one routes to the customer service page, and one only closes. Every button dismisses
 * the dialog after acting.
 */
package com.jalnevik.coincola.ui.common

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import com.jalnevik.coincola.databinding.CountryCodeTipsBinding

class NotFindCountryCodeTipsDialog: BaseBottomDialogFragment<CountryCodeTipsBinding>() {

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): CountryCodeTipsBinding = CountryCodeTipsBinding.inflate(inflater,container,false)

    override fun initView(viewBinding: CountryCodeTipsBinding) {
        viewBinding.btnViewArticle.setOnClickListener {
            // Only the exact language code "hk" gets the first article; every other code,
            // including unknown ones, falls through to the second.
            if (LocaleUtils.getLanguage(requireContext()) == "hk"){
                UrlRouter.open(requireContext(),"https://coincolahelp.zendesk.com/hc/zh-tw/articles/16752844089753")
            }else {
                UrlRouter.open(requireContext(),"https://support.coincola.com/hc/en-us/articles/16778911242137")
            }
            dismiss()
        }
        viewBinding.btnContactService.setOnClickListener {
            UrlRouter.open(requireContext(),"cc://coincola.com/customerService")
            dismiss()
        }
        viewBinding.btnCancel.setOnClickListener {
            dismiss()
        }
    }
}
