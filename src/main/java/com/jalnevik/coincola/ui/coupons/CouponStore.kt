package com.jalnevik.coincola.ui.coupons

import androidx.lifecycle.MutableLiveData
import com.jalnevik.coincola.bean.coupons.CouponBean

/**
 * The user's active coupons, newest first, as GetCouponsWorker last fetched them; the main tabs
 * and the Mine page watch it for the "new coupon" tip.
 */
object CouponStore {

    val coupons = MutableLiveData<List<CouponBean>?>()
}
