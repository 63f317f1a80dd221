package com.jalnevik.coincola.ui.coupons

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.coupon.SceneCouponResponse
import com.jalnevik.coincola.support.base.Resource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The coupons a trade may use, and binding one to a trade. Each query's answer carries the hash of the inputs it was
 * asked for; a first check (init) answers in couponCheckResult, a query for the picker in sceneCouponResult.
 */
class CouponBinder : ViewModel() {

    private val sceneCoupons = MutableLiveData<Resource<SceneCouponResponse>>()
    private val couponCheck = MutableLiveData<Resource<SceneCouponResponse>>()
    private val binding = MutableLiveData<Resource<Unit>>()

    fun sceneCouponResult(): LiveData<Resource<SceneCouponResponse>> = sceneCoupons

    fun couponCheckResult(): LiveData<Resource<SceneCouponResponse>> = couponCheck

    fun bindCouponResult(): LiveData<Resource<Unit>> = binding

    /** The OTC coupons for an ad and the quantity or amount to trade, or for a trade. */
    fun querySceneCoupons(adId: String?, quantity: String?, amount: String?, tradeId: String?, hash: Int, init: Boolean) {
        load(RetrofitClient.instance.couponApi.queryOtcSceneCoupon(adId, quantity, amount, tradeId), hash, init)
    }

    /** The exchange coupons for an order on a symbol (side BUY/SELL, type MARKET/LIMIT). */
    fun requestSceneCoupons(
        symbol: String, side: String?, type: String?, amount: String?, quantity: String?, price: String?,
        hash: Int, init: Boolean
    ) {
        load(RetrofitClient.instance.couponApi.queryExchangeSceneCoupon(symbol, side.orEmpty(), type.orEmpty(), amount, quantity, price),
            hash, init)
    }

    /** action is BIND (with the coupon) or UNBIND (the trade's coupon). */
    fun setCouponBinding(action: String, tradeId: String, couponId: String?) {
        RetrofitClient.instance.couponApi.tradeCouponOperation(action, tradeId, couponId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Unit, Response<Unit>>() {
                override fun onResult(data: Unit?) {
                    binding.value = Resource.Success(Unit)
                }

                override fun onError(e: Throwable) {
                    binding.value = Resource.Error(e.message)
                }
            })
    }

    private fun load(request: Single<Response<SceneCouponResponse>>, hash: Int, init: Boolean) {
        val target = if (init) couponCheck else sceneCoupons
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<SceneCouponResponse, Response<SceneCouponResponse>>() {
                override fun onResult(data: SceneCouponResponse?) {
                    val response = data ?: SceneCouponResponse()
                    response.parametersHash = hash
                    target.value = Resource.Success(response)
                }

                override fun onError(e: Throwable) {
                    target.value = Resource.Error(e.message)
                }
            })
    }
}
