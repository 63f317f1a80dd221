/*
 * After a successful send, calls the adapter's status update with this message's id.
 */
package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.model.db.otc.MessageEntity

class SendMessageSuccessCoroutine(
    private val activity: OrderDetailActivity,
    private val message: MessageEntity
) {
    suspend fun run() {
        activity.messageAdapter!!.updateStatus(message.id)
    }
}
