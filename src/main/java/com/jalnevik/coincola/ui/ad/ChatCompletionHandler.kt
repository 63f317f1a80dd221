/*
 * Ends the chat-opening flow by dismissing the activity's loading dialog.
 */
package com.jalnevik.coincola.ui.ad

internal suspend fun ChatCompletionHandler(activity: AdDetailActivity) {
    activity.dismissLoadingDialog()
}
