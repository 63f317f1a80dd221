package com.jalnevik.coincola.sdk

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Order conversions for Google Ads, for installs from Google Play: an order is logged to Firebase
 * Analytics as a purchase, from which the conversion is taken.
 */
object GoogleAdsReporter {

    @JvmStatic
    fun reportOrder(activity: Activity, orderId: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId)
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.PURCHASE, params)
    }
}
