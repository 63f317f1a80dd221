package com.jalnevik.coincola.ui.account.kyc

import android.app.Activity

/**
 * Opens identity verification: the overview of both levels, from which each is started.
 */
object KycNavigator {

    fun start(activity: Activity?) {
        activity ?: return
        activity.startActivity(KycContainerActivity.createIntent(activity, null))
    }

    fun startKycVerification(activity: Activity?) = start(activity)
}
