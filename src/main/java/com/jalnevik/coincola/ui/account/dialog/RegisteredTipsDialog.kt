/*
 * Shows a one-button centred dialog saying the account is already registered. It logs an exposure
 * event when its view is created and a close event when the button dismisses it.
 */
package com.jalnevik.coincola.ui.account.dialog

import android.os.Bundle
import android.view.View
import com.jalnevik.coincola.R
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.view.dialog.BaseCenterDialogFragment

//已注册提示
class RegisteredTipsDialog: BaseCenterDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvTitle.setText(R.string.login_registered_dialog_title)
        binding.tvContent.setText(R.string.login_registered_dialog_content)
        binding.btnPositive.setText(R.string.kyc_okay)
        binding.btnPositive.setOnClickListener {
            EventTracker2.track("close_oauth_failed")
            dismiss()
        }
        // Only the positive button is shown; the negative one is hidden.
        binding.btnNegative.visibility = View.GONE
        EventTracker2.trackExposure("oauth_register_failed")
    }


}
