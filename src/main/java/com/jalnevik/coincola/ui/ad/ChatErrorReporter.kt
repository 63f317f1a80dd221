/*
 * Shows the throwable's message as a toast on the ad detail screen.
 */
package com.jalnevik.coincola.ui.ad

internal fun ChatErrorReporter(
    activity: AdDetailActivity,
    it: Throwable
) {
    activity.showToast(it.message)
}
