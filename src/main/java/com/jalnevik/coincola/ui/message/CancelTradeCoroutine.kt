/*
 * Cancels an order with a reason and refreshes the order screen. run shows a loading dialog, sends
 * the cancel through requestWithTip, and on either outcome dismisses the dialog first. Success
 * shows any server tip in a warning dialog, rebinds the trade and tracks code 0. Failure shows a
 * toast and tracks the API response code, or 400000 for any other exception. The companion run is
 * the bare service call used as the request.
 */
package com.jalnevik.coincola.ui.message

import android.content.DialogInterface
import android.text.TextUtils
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.bean.otc.order.OrderCancelReason
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.TipApiResponse
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class CancelTradeCoroutine(
    private val activity: OrderDetailActivity,
    private val orderId: String,
    private val reason: OrderCancelReason,
    private val source: String
) {
    suspend fun run() {
        activity.showLoadingDialog()
        // The request lambda sends the cancel through the ApiService it receives. If
        // requestWithTip returns null, neither callback runs.
        RetrofitClient.instance.requestWithTip { Companion.run(it, orderId, reason) }?.apply {
            onSuccess {
                activity.dismissLoadingDialog()
                if (!TextUtils.isEmpty(it.tip)) {
                    DialogUtils.showMessageDialog(activity, activity.getString(R.string.warn_tip), it.tip, null, { dialog: DialogInterface, which: Int -> SensorsDataAutoTrackHelper.trackDialog(dialog, which) }, null, null)
                }
                activity.bindTrade(it.data!!)
                EventTracker.trackCancelTrade(0, source, activity.tradeBean!!.advertisement_type)
            }
            onFailure {
                activity.dismissLoadingDialog()
                activity.showToast(it.message)
                if (it is ApiResponseException) {
                    EventTracker.trackCancelTrade(it.getResponseCode(), source, activity.tradeBean!!.advertisement_type)
                } else {
                    // Any exception that is not an API response is tracked with the fixed code
                    // 400000, so every failure reports some code.
                    EventTracker.trackCancelTrade(400000, source, activity.tradeBean!!.advertisement_type)
                }
            }
        }
    }

    companion object {
        /**
         * Takes the service as a parameter so it can be passed to requestWithTip without an
         * instance; it adds no handling of its own.
         */
        suspend fun run(
            service: ApiService,
            orderId: String,
            orderCancelReason: OrderCancelReason
        ): TipApiResponse<AdvertiseTradeBean> {
            return service.cancelTrade(orderId, orderCancelReason)
        }
    }
}
