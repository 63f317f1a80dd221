/*
 * Opens the chat screen for an ad's advertiser, reusing the cached conversation for the chat ID or
 * creating and saving a new one first. It takes a ChatPair holding the chat ID and the
 * advertiser's IM ID, and needs adDetailBean and its advertiser to be set. In both branches the
 * loading dialog is dismissed right after navigation starts.
 */
package com.jalnevik.coincola.ui.ad

import android.content.Intent
import android.text.TextUtils
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.model.cache.im.ImCache

internal suspend fun ChatEntryOpener(activity: AdDetailActivity, it: ChatPair) {
    val advertiser = activity.adDetailBean!!.advertiser
    val conversation = ImCache.instance.getConversation(it.chatId)
    // A missing conversation is built from the ad details; the chat ID doubles as the conversation
    // id, and the advertiser's id fills both advertiserId and userId.
    if (conversation == null) {
        val newConversation = Conversation().also { c ->
            c.id = it.chatId
            c.chatId = it.chatId
            c.adId = activity.adDetailBean!!.id
            c.advertiserId = advertiser!!.id
            c.userId = advertiser.id
            c.userImId = it.imId
            c.userName = advertiser.name
            c.userAvatar = advertiser.avatar
            c.side = activity.tradeType
            c.cryptoCurrency = activity.cryptoCurrency
            c.stage = Stage.NONE
            c.rawStage = RawStage.NONE
            c.currency = activity.adDetailBean!!.currency
            c.advertisementType = activity.adDetailBean!!.advertisement_type
            c.paymentProviders = activity.adDetailBean!!.payment_providers
            c.created = System.currentTimeMillis()
        }
        // Navigation waits for the save callback, so the chat opens only once the new conversation
        // has been stored.
        ImCache.instance.saveConversation(newConversation) { savedConversation ->
            OrderDetailActivity.createChatIntent(activity, it.chatId)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .let {
                    ActivityNavigator.start(activity, it)
                    activity.dismissLoadingDialog()
                }
        }
    } else {
        // Only the avatar is refreshed from the ad here; the other cached fields stay as stored.
        if (!TextUtils.equals(conversation.userAvatar, advertiser!!.avatar))
            conversation.userAvatar = advertiser.avatar
        OrderDetailActivity.createChatIntent(activity, conversation.id)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .let {
                ActivityNavigator.start(activity, it)
                activity.dismissLoadingDialog()
            }
    }
}
