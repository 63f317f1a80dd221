package com.jalnevik.coincola.ui.ad.view

/**
 * What a trade-create view asks of the screen that hosts it (the ad detail screen): the KYC or
 * verification a trade needs first, and placing the order for the fiat amount and coin quantity
 * entered, with the coupon picked (if any).
 */
interface TradeActionCallback {
    fun onKycRequired()
    fun onVerifyRequired()
    fun submit(amount: Double, quantity: Double, couponId: String?)
}
