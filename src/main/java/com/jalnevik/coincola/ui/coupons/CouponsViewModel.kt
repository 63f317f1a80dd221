package com.jalnevik.coincola.ui.coupons

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.coupon.CouponListResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The user's coupons of one stage (ACTIVE, INACTIVE, USED), a page at a time. Each page arrives
 * keyed by the offset it was asked from, so the screen applies only the page it waits for.
 */
class CouponsViewModel : ViewModel() {

    private val pages = HashMap<Int, CouponListResponse>()
    private val _coupons = MutableLiveData<Map<Int, CouponListResponse>>()
    private val _error = MutableLiveData<Throwable>()

    val coupons: LiveData<Map<Int, CouponListResponse>> = _coupons
    val error: LiveData<Throwable> = _error

    fun fetchCoupons(stage: String, limit: Int, offset: Int = 0) {
        RetrofitClient.instance.couponApi.getCouponList(stage, offset, limit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<CouponListResponse, Response<CouponListResponse>>() {
                override fun onResult(response: CouponListResponse) {
                    pages[offset] = response
                    _coupons.value = HashMap(pages)
                }

                override fun onError(e: Throwable) {
                    _error.value = e
                }
            })
    }
}
