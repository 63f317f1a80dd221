/*
 * Fetches the active coupon list in the background and publishes it to a shared store, highest
 * coupon id first. doWork starts the request on the io scheduler and hands the result to
 * CouponListCallback, which sorts the list and posts it to CouponStore.coupons; errors are only
 * printed.
 */
package com.jalnevik.coincola.service.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.coupon.CouponListResponse
import com.jalnevik.coincola.ui.coupons.CouponStore
import io.reactivex.schedulers.Schedulers

class GetCouponsWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        RetrofitClient.instance.couponApi.getCouponList("ACTIVE", 0, 100, true)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(CouponListCallback())
        // The request runs asynchronously, so success is reported once the subscription is made,
        // without waiting for coupons or errors.
        return Result.success()
    }


    class CouponListCallback : ApiCallback<CouponListResponse, Response<CouponListResponse>>() {
        override fun onResult(response: CouponListResponse) {
            response.coupons?.let { list ->
                if (list.size > 1) {
                    // Ids are compared as numbers, so "100" sorts before "99"; lists with zero or
                    // one element are left unsorted.
                    list.sortByDescending { it.coupon_id.toLong() }
                }
            }
            // A null coupon list is posted as null.
            CouponStore.coupons.postValue(response.coupons)
        }

        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }
}
