/*
 * Updates the order screen after a message is sent: clears the input footer for text messages,
 * tracks the first message, then appends the message to the adapter.
 */
package com.jalnevik.coincola.ui.message

import android.view.View
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.sdk.EventTracker

class SaveSentMessageCoroutine(
    private val message: MessageEntity,
    private val activity: OrderDetailActivity
) {
    suspend fun run() {
        if (message.type == "text") {
            activity.footerBinding?.etInput?.setText("")
            activity.footerBinding?.tvSend?.setVisibility(View.INVISIBLE)
            activity.footerBinding?.ivMoreFunction?.setVisibility(View.VISIBLE)
        }
        // messageAdapter must be set before run, or !! throws; checking before addMessage means
        // the event fires only while the list is empty.
        if (!activity.messageAdapter!!.hasMessages()) {
            EventTracker.trackFirstMessage(activity.conversation, activity.checkIsSeller())
        }
        activity.messageAdapter!!.addMessage(message, true)
    }
}
