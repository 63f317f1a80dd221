package com.jalnevik.coincola.ui.ad.view

import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.utils.ActivityNavigator

/**
 * The action button of a trade-create view while nobody is signed in: it asks to sign in and
 * opens the sign-in screen.
 */
@Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
suspend fun updateActionButtonCoroutine(btn: TextView, v: BaseTradeCreateView) {
    btn.setText(R.string.otc_ad_detail_login_to_trade)
    btn.setOnClickListener {
        ActivityNavigator.start(btn.context, LoginRegisterContainer.createIntent(btn.context, "LOGIN", null, null))
    }
}
