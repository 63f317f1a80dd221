/*
 * Restarts an order's trade from the order detail screen by showing a loading dialog and sending
 * the restart request. On success it binds the returned trade; on failure it dismisses the dialog
 * and shows the error message as a toast.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.model.network.retrofit.RetrofitClient

class RestartTradeCoroutine(
    private val activity: OrderDetailActivity,
    private val orderId: String
) {
    suspend fun run() {
        activity.showLoadingDialog()
        RetrofitClient.instance.request { RestartTradeRequest(orderId)(it) }?.apply {
            onSuccess {
                activity.dismissLoadingDialog()
                activity.bindTrade(it)
                // The order info is reloaded 3000 ms after the bind, through the activity's
                // handler.
                activity.handler.postDelayed({
                    activity.reloadOrderInfo()
                }, 3000)
            }
            onFailure {
                activity.apply {
                    dismissLoadingDialog()
                    showToast(it.message)
                }
            }
        }
    }

}
