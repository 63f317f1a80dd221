/*
 * After a failed send, updates the message's status in the adapter and hands the code and the text
 * (null becomes empty) to the activity.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.model.db.otc.MessageEntity

class SendMessageErrorCoroutine(
    private val activity: OrderDetailActivity,
    private val message: MessageEntity,
    private val code: Int,
    private val text: String?
) {
    suspend fun run() {
        activity.messageAdapter!!.updateStatus(message.id)
        activity.handleImError(code, text ?: "")
    }
}
