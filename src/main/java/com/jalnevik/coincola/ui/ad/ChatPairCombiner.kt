/*
 * Pairs a chat ID with an IM ID into a ChatPair.
 */
package com.jalnevik.coincola.ui.ad

internal fun ChatPairCombiner(
    chatId: String,
    imId: String
): ChatPair {
    return ChatPair(chatId, imId)
}
