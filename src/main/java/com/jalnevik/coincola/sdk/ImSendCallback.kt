package com.jalnevik.coincola.sdk

import com.jalnevik.coincola.model.db.otc.MessageEntity

/**
 * Told, on the main thread, how a message given to ImSdkHub.sendMessage goes: first that it is
 * stored (it has its id then), then that it was sent or why it was not.
 */
interface ImSendCallback {

    fun onSaveSent(message: MessageEntity)

    fun onSendSuccess(message: MessageEntity)

    /**
     * errorCode is the IM client's error code value, errorMsg its name.
     */
    fun onSendError(message: MessageEntity, errorCode: Int, errorMsg: String)
}
