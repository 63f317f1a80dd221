package com.jalnevik.coincola.ui.ad

/**
 * The chat of an ad and its advertiser's IM id, fetched together before the chat opens.
 */
data class ChatPair(val chatId: String, val imId: String)
