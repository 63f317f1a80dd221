/*
 * Copies the edited note text into the publish view model through setMessage, then rechecks
 * whether the ad can be submitted.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.text.Editable

/**
 * 广告附言变更处理器
 */
class NoteChangeHandler(private val activity: AdEditActivity) {
    public suspend operator fun invoke(editable: Editable?) {
        editable?.toString()?.let { content ->
            activity.getPublishViewModel().setMessage(content)
            // This runs after setMessage, so the submit check sees the new text.
            activity.updateSubmitState()
        }
    }
}
