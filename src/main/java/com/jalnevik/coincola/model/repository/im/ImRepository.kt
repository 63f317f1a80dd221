package com.jalnevik.coincola.model.repository.im

import com.jalnevik.coincola.bean.user.ChatUserBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.otc.trade.AdOrTradeResponse
import com.jalnevik.coincola.model.repository.require
import com.jalnevik.coincola.model.repository.unwrap
import io.reactivex.Single
import io.rong.imlib.RongIMClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import session.UserSession
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The signed-in user's IM: the connection to the IM service, made with a token the backend issues
 * (the connection's course reaches the IM status listener), and the chat details the backend
 * keeps. A failed request throws.
 */
@Singleton
class ImRepository @Inject constructor() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val api get() = RetrofitClient.instance.apiService

    @Volatile
    private var connecting: Job? = null

    /**
     * Gets a new token for the signed-in user and connects with it.
     */
    fun refreshToken() {
        reset()
        connecting = scope.launch {
            try {
                val token = api.getImToken(UserSession.getInstance().userId).require()["token"]
                    ?: throw IOException("No IM token")
                RongIMClient.connect(token, object : RongIMClient.ConnectCallback() {
                    override fun onSuccess(userId: String) {
                        Logger.i(TAG, "connected as %s", userId)
                    }

                    override fun onError(code: RongIMClient.ErrorCode) {
                        Logger.e(TAG, "connect failed: %s", code.name)
                    }
                })
            } catch (e: Exception) {
                Logger.e(TAG, "IM token failed: %s", e.message)
            }
        }
    }

    /**
     * Drops a token request still under way.
     */
    fun reset() {
        connecting?.cancel()
    }

    fun disconnect() {
        RongIMClient.getInstance().disconnect()
    }

    /**
     * Leaves the IM service, e.g. when it refuses the user.
     */
    fun logout() {
        disconnect()
        reset()
    }

    /**
     * The ad of an ad chat or the trade of an order chat.
     */
    suspend fun getAdOrTrade(chatKey: String?, conversationId: String): AdOrTradeResponse =
        api.getAdOrTrade(chatKey, conversationId).require()

    suspend fun getUserByImId(imId: String): ChatUserBean = api.getChatUser(imId).require()

    /** The Rx forms of getAdOrTrade and getUserByImId, run on subscription. */
    fun fetchAdOrTrade(chatKey: String?, conversationId: String): Single<AdOrTradeResponse> =
        Single.fromCallable { runBlocking { getAdOrTrade(chatKey, conversationId) } }

    fun getUserByImIdRx(imId: String): Single<ChatUserBean> = Single.fromCallable { runBlocking { getUserByImId(imId) } }

    suspend fun getImIdByUserId(userId: String): String =
        api.getImId(userId).require()["im_id"] ?: throw IOException("No IM id for $userId")

    /**
     * The signed-in user's chat with the advertiser of an ad.
     */
    suspend fun getChatIdByAdId(adId: String): String =
        api.getAdChatId(adId).require()["chat_id"] ?: throw IOException("No chat for ad $adId")

    /**
     * Tells the backend whether the other side's real name matched the payment.
     */
    suspend fun matchRealName(userId: String, matched: Boolean) {
        api.matchRealName(userId, matched).unwrap()
    }

    companion object {
        private const val TAG = "cc-im"
    }
}
