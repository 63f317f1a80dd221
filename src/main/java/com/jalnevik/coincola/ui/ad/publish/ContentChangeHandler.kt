/*
 * Saves the edited ad content text into the publish view model as the message, then refreshes the
 * submit state.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.text.Editable

/**
 * 广告内容变更处理器
 */
class ContentChangeHandler(private val activity: AdEditActivity) {
    public suspend operator fun invoke(editable: Editable?) {
        // A null Editable is ignored, so nothing changes.
        editable?.toString()?.let { content ->
            activity.getPublishViewModel().setMessage(content)
            activity.updateSubmitState()
        }
    }
}
