package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Message
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.core.text.HtmlCompat
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.utils.OtcStageUtils
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import databinding.BottomInputBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import io.reactivex.disposables.c_2
import io.rong.imlib.RongIMClient
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject
import session.UserSession
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), ImCacheListener, ImConnectionListener,
    PaymentPasswordDialog.PasswordInputListener, Injectable {

    private val accountManager: UserSession

    private val viewModel by viewModels<OrderDetailModel>()

    private lateinit var conversation: Conversation
    private var chatId: String? = null
    private var isBuyer = false

    private var countdownTimer: Timer? = null
    private lateinit var handler: ActivityHandler
    private var expireSeconds: Long = 0
    private var countdownSeconds: Long = 0
    private var countdownEndMillis: Long = 0
    private var messageAdapter: OrderPresenter2? = null
    private var messageAdapter2: MessageAdapter? = null
    private var countdownDisposable: c_2? = null
    private var hasLoaded = false
    private var minKeyboardHeight = 0

    private var tradingDetailBinding: OrderDetailContentBinding? = null
    private var footerBinding: BottomInputBinding? = null

    private var appealPanel: OrderPresenter? = null

    private val appealLauncher: ActivityResultLauncher<Intent>

    @SuppressLint("SetTextI18n")
    private fun renderTradeStage(tradeBean: AdvertiseTradeBean) {
        // Maps the raw stage's ordinal through StageSwitchMaps.rawStageMap. A null raw_stage or an
        // unmapped ordinal gives -1, which matches no tip branch below and leaves tvTip unchanged.
        val index = tradeBean.raw_stage?.let { StageSwitchMaps.rawStageMap[it.ordinal] } ?: -1
        val stage = if (isBuyer) {
            when (index) {
                1 -> getString(R.string.otc_trade_raw_stage_complaining_self)
                2 -> getString(R.string.otc_trade_raw_stage_complaining_seller)
                else -> OtcStageUtils.getBuyerStageText(this, tradeBean.raw_stage)
            }
        } else {
            when (index) {
                1 -> getString(R.string.otc_trade_raw_stage_complaining_buyer)
                2 -> getString(R.string.otc_trade_raw_stage_complaining_self)
                else -> OtcStageUtils.getSellerStageText(this, tradeBean.raw_stage)
            }
        }
        tradingDetailBinding?.tvStage?.text = stage

        // Stop any countdown from an earlier render first, so repeated renders never leave two
        // timers running. Clearing queued message 1 also drops ticks that were already posted but
        // not yet handled.
        countdownTimer?.let { timer ->
            countdownTimer = null
            timer.cancel()
            handler.removeMessages(1)
            countdownSeconds = 0
            countdownEndMillis = 0
        }

        // Visibility follows only the PLACED_ORDER stage, apart from the mapped index used for the
        // tip text.
        tradingDetailBinding?.tvCountdown?.visibility = if (tradeBean.stage == Stage.PLACED_ORDER) View.VISIBLE else View.GONE

        val text = tradingDetailBinding?.tvTip
        when (index) {
            1, 2 -> text?.text = getString(R.string.otc_trade_tip_appeal, tradeBean.crypto_currency)
            3 -> {
                // Rounds to the nearest whole second, e.g. 90400 ms gives 90 s and 90500 ms gives
                // 91 s. A result of 0 or less means no live countdown.
                val seconds = (tradeBean.countdownMilliseconds / 1000.0f).roundToInt()
                if (seconds > 0) {
                    // Rounds the hosting window to whole minutes, e.g. 900000 ms gives 15, so
                    // expireSeconds becomes 900.
                    val minutes = (tradeBean.hostingMilliseconds / 60000.0f).roundToInt()
                    if (isBuyer) {
                        text?.text = HtmlCompat.fromHtml(getString(R.string.otc_trade_tip_place_order, tradeBean.crypto_currency, minutes.toString()), 0)
                    } else {
                        text?.text = HtmlCompat.fromHtml(getString(R.string.otc_trade_tip_seller_place_order, minutes.toString()), 0)
                    }
                    expireSeconds = (minutes * 60).toLong()
                    countdownSeconds = seconds.toLong()
                    // An absolute deadline so ticks can work out the time left from the clock
                    // instead of counting ticks. The 1000L keeps the product in Long.
                    countdownEndMillis = System.currentTimeMillis() + seconds * 1000L
                    // Posts a tick to the handler every second to refresh the countdown
                    countdownTimer = Timer().also {
                        // The first tick fires at once, then one every 1000 ms, on the Timer's own
                        // thread.
                        it.schedule(object : TimerTask() {
                            override fun run() {
                                // Tasks run off the main thread, so each tick is posted to the
                                // handler as message 1 instead of touching views here.
                                Message.obtain(handler, 1).sendToTarget()
                            }
                        }, 0, 1000)
                    }
                } else {
                    if (isBuyer) {
                        text?.text = HtmlCompat.fromHtml(getString(R.string.otc_trade_tip_place_order, tradeBean.crypto_currency, "--"), 0)
                    } else {
                        text?.text = HtmlCompat.fromHtml(getString(R.string.otc_trade_tip_seller_place_order, "--"), 0)
                    }
                    // With no time left, no timer is started and the countdown shows "--:--".
                    tradingDetailBinding?.tvCountdown?.text = String.format("%s:%s", "--", "--")
                }
            }
            4 -> text?.text = if (isBuyer) getString(R.string.ad_trade_content2, tradeBean.crypto_currency) else getString(R.string.otc_trade_tip_seller_on_buyer_paid, tradeBean.crypto_currency)
            5 -> text?.text = if (isBuyer) getString(R.string.ad_trade_content3, tradeBean.crypto_currency) else getString(R.string.otc_trade_tip_seller_wait_comment, tradeBean.crypto_currency)
            6 -> text?.text = if (isBuyer) getString(R.string.otc_trade_tip_commented) else getString(R.string.otc_trade_tip_seller_wait_comment, tradeBean.crypto_currency)
            7 -> text?.text = if (isBuyer) getString(R.string.dispute_result_self_lose_buy, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_win_sell, tradeBean.crypto_currency)
            8 -> text?.text = if (tradeBean.dispute == null) {
                if (isBuyer) getString(R.string.ad_trade_content3, tradeBean.crypto_currency) else getString(R.string.otc_trade_tip_commented)
            } else if (isBuyer) {
                getString(R.string.dispute_result_self_lose_buy, tradeBean.crypto_currency)
            } else {
                getString(R.string.dispute_result_self_win_sell_finish, tradeBean.crypto_currency)
            }
            9 -> text?.text = if (isBuyer) getString(R.string.dispute_result_self_win_buy, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_lose_sell, tradeBean.crypto_currency)
            // A null dispute means the order ended without one. Otherwise the text depends on
            // buyer_won and on which side this user is.
            10 -> text?.text = if (tradeBean.dispute == null) {
                getString(R.string.otc_trade_tip_commented)
            } else if (isBuyer) {
                if (tradeBean.dispute!!.buyer_won) getString(R.string.dispute_result_self_win_buy_finish, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_lose_buy, tradeBean.crypto_currency)
            } else if (tradeBean.dispute!!.buyer_won) getString(R.string.dispute_result_self_lose_sell, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_win_sell_finish, tradeBean.crypto_currency)
            11 -> text?.text = if (tradeBean.dispute == null) {
                if ("SELL" == chatId) getString(R.string.otc_trade_stage_content_closed) else getString(R.string.otc_trade_stage_content_buyer_closed)
            } else if (isBuyer) {
                if (tradeBean.dispute!!.buyer_won) getString(R.string.dispute_result_self_win_buy_finish, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_lose_buy, tradeBean.crypto_currency)
            } else if (tradeBean.dispute!!.buyer_won) getString(R.string.dispute_result_self_lose_sell, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_win_sell_finish, tradeBean.crypto_currency)
            12 -> text?.text = getString(R.string.otc_trade_tip_buyer_paid_closed)
            13 -> text?.text = if (isBuyer) getString(R.string.otc_trade_tip_buyer_expired) else getString(R.string.otc_trade_tip_seller_expired)
        }
    }

    /**
     * Checks run in order and each handled case returns. Only codes that match none of the cases
     * below reach the disconnect at the end.
     */
    private fun handleImError(errorCode: Int, errorMsg: String) {
        Logger.e("cc-im", "im error code:$errorCode,$errorMsg")
        // A credential rejection logs out of the IM repository without a toast.
        if (errorCode == RongIMClient.ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR.value) {
            getImRepository().logout()
            return
        }
        if (errorCode == RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST.value) {
            showToast(getString(R.string.rejected_by_blacklist))
            return
        }
        // Network-level failures only show a toast. The connection is left as it is and nothing is
        // reported.
        if (errorCode == RongIMClient.ErrorCode.RC_NET_CHANNEL_INVALID.value ||
            errorCode == RongIMClient.ErrorCode.RC_NET_UNAVAILABLE.value ||
            errorCode == RongIMClient.ErrorCode.RC_MSG_RESP_TIMEOUT.value
        ) {
            showToast(getString(R.string.im_error_network_unavailable))
            return
        }
        // Transient send failures are only reported, without dropping the connection
        if (errorCode == RongIMClient.ErrorCode.RC_PING_SEND_FAIL.value ||
            errorCode == RongIMClient.ErrorCode.RC_MSG_SEND_FAIL.value ||
            errorCode == RongIMClient.ErrorCode.RC_CONN_OVERFREQUENCY.value
        ) {
            ErrorReporter.reportMessage(
                "rong message error_code:" + errorCode +
                    ",status:" + RongIMClient.getInstance().currentConnectionStatus.message +
                    ",account_id:" + accountManager.accountId() +
                    ",errorMsg:" + errorMsg
            )
            ErrorReporter.reportError(Throwable("Rong message send error"))
            return
        }
        // Any other code disconnects both the Rong client and the repository, shows the raw
        // message and code, then reports the failure.
        RongIMClient.getInstance().disconnect()
        getImRepository().disconnect()
        showToast("$errorMsg $errorCode")
        ErrorReporter.reportMessage(
            "rong message error_code:" + errorCode +
                ",status:" + RongIMClient.getInstance().currentConnectionStatus.message +
                ",account_id:" + accountManager.accountId() +
                ",errorMsg:" + errorMsg
        )
        ErrorReporter.reportError(Throwable("Rong message send error"))
    }

    /**
     * Does nothing once the activity is finishing. The window attributes are reassigned only when
     * the mode actually changes.
     */
    private fun applySoftInputMode(softInputMode: Int) {
        if (isFinishing) {
            return
        }
        val attributes = window.attributes
        if (attributes.softInputMode != softInputMode) {
            attributes.softInputMode = softInputMode
            window.attributes = attributes
        }
    }

    /**
     * Adds at most one real-name tip per activity, and only while the order is in a trading stage.
     * tradeBean must be non-null unless the tip was already added.
     */
    private fun sendRealNameTip(tradeBean: AdvertiseTradeBean?) {
        if (hasLoaded || !OtcStageUtils.isTradingStage(tradeBean!!.stage)) {
            return
        }
        val message: String?
        val type: String?
        if (isBuyer && tradeBean.seller.collect_real_name) {
            if (TextUtils.isEmpty(tradeBean.seller.display_real_name)) {
                message = getString(R.string.otc_trade_tip_remind_seller_not_verified, "cc://app.example/collectRealName")
                type = "collect"
            } else {
                message = getString(R.string.otc_trade_tip_ensure_seller_real_name_is_same, "cc://app.example/matchRealName", tradeBean.seller.display_real_name)
                type = MATCH_TYPE
            }
        } else if (isBuyer || !tradeBean.buyer.collect_real_name) {
            return
        } else {
            if (TextUtils.isEmpty(tradeBean.buyer.display_real_name)) {
                message = getString(R.string.otc_trade_tip_remind_buyer_not_verified, "cc://app.example/collectRealName")
                type = "collect"
            } else {
                message = getString(R.string.otc_trade_tip_ensure_buyer_real_name_is_same, "cc://app.example/matchRealName", tradeBean.buyer.display_real_name)
                type = MATCH_TYPE
            }
        }
        try {
            // A random UUID gives each tip a distinct message id within this conversation.
            val messageEntity = MessageEntity.create(UUID.randomUUID().toString(), conversation.chatId)
            messageEntity.sendTime = System.currentTimeMillis()
            messageEntity.sender = "system"
            messageEntity.messageType = "text"
            messageEntity.content = message
            val jSONObject = JSONObject()
            jSONObject.put("type", "MILD")
            jSONObject.put("chat_id", conversation.chatId)
            jSONObject.put("tip_title", getString(R.string.warm_tips))
            jSONObject.put("type_real_name", type)
            messageEntity.extra = jSONObject.toString()
            messageEntity.setSystem(true)
            // hasLoaded is set only once the tip is actually added, so a call after destroy does
            // not mark the tip as shown.
            if (!isDestroyed) {
                messageAdapter2!!.addMessage(messageEntity, true)
                hasLoaded = true
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {
        const val MATCH_TYPE = "match"
        private const val TAKE_PHOTO_PATH = "take_photo_path"
        private const val REQUEST_CODE = 2
    }
}
