package com.jalnevik.coincola.ui.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.utils.TradeTypeConverter
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.ChatViewBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import kotlinx.coroutines.launch
import javax.inject.Inject

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), ImCacheListener, ImConnectionListener,
    PaymentPasswordDialog.PasswordInputListener, Injectable {

    @Inject
    lateinit var imRepository: ImRepository
    private var orderDetailContentBinding: OrderDetailContentBinding? = null
    private var chatBinding: BottomInputBinding? = null
    private var modeChooseLayout: ChatViewBinding? = null
    private var chatLayoutBinding: ChatBinding? = null
    private lateinit var appealLauncher: ActivityResultLauncher<Intent>

    private var connectionStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    private val viewModel: OrderDetailViewModel by viewModels()

    private lateinit var takePhotoLauncher: ActivityResultLauncher<Uri>
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    companion object IntentFactory {
        private const val EXTRA_CHAT_ID = "chat_id"

        const val COLLECT_TYPE = "collect"

        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        private const val MODE_KEYBOARD = 2

        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
            return intent
        }

        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // A null chat id also fails here, because isEmpty treats null as empty.
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            }
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra(EXTRA_CHAT_ID, chatId)
            return intent
        }
    }

    private fun loadAdvertisement() {
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the duration. For
        // example, 10,000 ms at start and 10,350 ms at the end tracks 350 ms.
        val startTime = SystemClock.elapsedRealtime()
        lifecycleScope.launch {
            runCatching {
                val chatKey = conversation.chat_key
                val conversationId = conversation.id
                val result = imRepository.getAdOrTrade(chatKey, conversationId)
                // Both fields are cleared before the request result is used, so onFailure can tell
                // whether any detail loaded. If both stay null, the full error screen with retry
                // is shown instead of a toast.
                detailBean = null
                tradeBean = null
                val advertiseDetail = result.advertisement
                if (advertiseDetail == null) {
                    // A response with neither advertisement nor trade leaves both beans null,
                    // which leads to the error screen.
                    val tradeBean = result.trade ?: throw Throwable("Response error!")
                    this@OrderDetailActivity.tradeBean = tradeBean
                    onTradeBeanUpdated(this@OrderDetailActivity.tradeBean)
                    refreshTradeBean(this@OrderDetailActivity.tradeBean)
                    // The trade branch returns early, without saving the conversation or looking
                    // up the opposite user.
                    return@runCatching conversation.opposite_im_id
                }
                detailBean = advertiseDetail
                conversation.advertisement_id = advertiseDetail.id
                // A null advertiser throws here after detailBean is set, so the failure surfaces
                // as a toast rather than the error screen.
                conversation.advertiser_id = advertiseDetail.advertiser!!.id
                isSeller = TextUtils.equals(
                    conversation.advertiser_id,
                    userSession.getUserId()
                )
                // The side mapping flips with trade_type. For ONLINE_BUY, checkIsSeller() true
                // gives BUY; for any other type it gives SELL.
                if (advertiseDetail.trade_type == "ONLINE_BUY") {
                    conversation.setTradeSide(if (checkIsSeller()) "BUY" else "SELL")
                } else {
                    conversation.setTradeSide(if (checkIsSeller()) "SELL" else "BUY")
                }
                isBuyerSide =
                    TextUtils.equals(
                        conversation.getTradeSide(),
                        "BUY"
                    )
                chatId = TradeTypeConverter.convertTradeType(detailBean!!.trade_type)
                // The opposite party is taken from the advertiser only when checkIsSeller() is
                // false. Otherwise it comes from the IM user lookup below.
                if (!checkIsSeller()) {
                    conversation.opposite_user_id = advertiseDetail.advertiser!!.id
                    conversation.opposite_name = advertiseDetail.advertiser!!.name
                    conversation.opposite_avatar = advertiseDetail.advertiser!!.avatar
                }
                conversation.crypto_currency = advertiseDetail.crypto_currency
                conversation.stage = Stage.NONE
                conversation.raw_stage = RawStage.NONE
                conversation.advertisement_type = advertiseDetail.advertisement_type
                conversation.payment_providers = advertiseDetail.payment_providers
                // The sender id from the intent extra overrides the stored opposite_im_id.
                if (intent.hasExtra("fromUserId")) {
                    conversation.opposite_im_id = intent.getStringExtra("fromUserId")
                }
                // The conversation is saved before the opposite_im_id check. An empty id still
                // leaves it saved, and because detailBean is already set, the failure only shows a
                // toast.
                imCache.saveConversation(conversation, null)
                updateAdvertiseDetail(advertiseDetail)
                if (TextUtils.isEmpty(conversation.opposite_im_id)) {
                    throw Throwable("Error chat!")
                }
                // The user lookup is skipped when the opposite user is already known, which saves
                // a network call.
                if (!TextUtils.isEmpty(conversation.opposite_user_id)) {
                    return@runCatching conversation.opposite_im_id
                }
                val imId = conversation.opposite_im_id
                val chatUser = imRepository.getUserByImId(imId)
                conversation.opposite_user_id = chatUser.id
                conversation.opposite_name = chatUser.name
                conversation.opposite_avatar = chatUser.avatar
                // The conversation is saved again so the looked-up name and avatar persist.
                imCache.saveConversation(conversation, null)
                return@runCatching conversation.opposite_im_id
            }.onSuccess {
                // Only a trade result needs the order refresh; an advertisement result is already
                // shown by updateAdvertiseDetail.
                if (tradeBean != null) {
                    refreshOrder()
                }
                statefulLayout.showContent()
                EventTracker2.trackDuration("load_order_detail", SystemClock.elapsedRealtime() - startTime, true)
            }.onFailure {
                if (detailBean == null && tradeBean == null) {
                    statefulLayout.setError(it).showError()
                    statefulLayout.setOnRetryClickListener { reloadOrderInfo() }
                } else {
                    this@OrderDetailActivity.showToast(it.message)
                }
                EventTracker2.trackDuration("load_order_detail", SystemClock.elapsedRealtime() - startTime, false, it.message)
                FirebaseCrashlytics.getInstance().recordException(it)
                if (it is ApiResponseException) {
                    // For these codes the conversation is dropped and the screen closes shortly after
                    if (it.responseCode == 5001 || it.responseCode == 4001) {
                        imCache.removeConversation(conversation)
                        handler.postDelayed({ finish() }, 1000L)
                    }
                }
            }
        }
    }

}
