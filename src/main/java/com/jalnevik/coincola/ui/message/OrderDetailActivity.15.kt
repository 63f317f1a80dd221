package com.jalnevik.coincola.ui.message

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import androidx.core.text.HtmlCompat
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.utils.TradeTypeConverter
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.ChatViewBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import session.UserSession
import java.io.File
import javax.inject.Inject

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(),
        ImCacheListener, ImConnectionListener, PaymentPasswordDialog.PasswordInputListener, Injectable {
    companion object IntentFactory {
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        private const val REQUEST_TAKE_PHOTO = 1

        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
            return intent
        }

        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // Null and empty chat ids are both rejected here, so the activity is never started
            // without one.
            if (TextUtils.isEmpty(chatId)) throw IllegalArgumentException("Chat id can't be empty!")
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("chat_id", chatId)
            return intent
        }
    }

    private var tradeBean: AdvertiseTradeBean? = null
    private var lastLoadTime = 0L
    private var hasLoaded = false
    private var photoFile: File? = null

    @Inject
    lateinit var imRepository: ImRepository

    private var chatBinding: ChatBinding? = null
    private var orderDetailDelegate: OrderDetailDelegate? = null
    private var contentBinding: OrderDetailContentBinding? = null
    private var chatViewBinding: ChatViewBinding? = null
    private var bottomInputBinding: BottomInputBinding? = null
    private var needReload = false
    private lateinit var conversation: Conversation

    private lateinit var accountManager: UserSession

    /**
     * Reads tradeBean without a null check, so it may only be called after a trade has loaded. The
     * positive button goes to confirmRelease and the negative one only dismisses.
     */
    private fun showReleaseDialog(id: String) {
        val title = getString(R.string.otc_trade_title_release_dialog, tradeBean!!.crypto_currency)
        val tip = getString(R.string.otc_trade_tip_release_coin, tradeBean!!.buyer.name,
                tradeBean!!.amount.toPlainString(), tradeBean!!.currency)
        val message = HtmlCompat.fromHtml(tip, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val alert = getString(R.string.ad_trade_dialog_alert2)
        val hint = getString(R.string.trade_release_sell_tip)
        DialogUtils.showConfirmDialog(this, title, message, alert, hint, null,
                DialogInterface.OnClickListener { dialog, which -> confirmRelease(id, dialog, which) }, null,
                DialogInterface.OnClickListener { dialog, which -> dismissDialog(dialog, which) })
    }

    private fun toggleLayoutState(active: Boolean) {
        if (active) {
            expandChat()
        } else {
            collapseChat()
        }
    }

    private fun loadOrderDetail() {
        // elapsedRealtime is monotonic, so the tracked load time is not affected by wall-clock
        // changes.
        val startTime = SystemClock.elapsedRealtime()
        imRepository.fetchAdOrTrade(conversation.ownerId, conversation.id)
                .flatMap {
                    // Both are cleared first, so onError's "nothing loaded" check reflects only
                    // this response.
                    advertiseDetail = null
                    tradeBean = null
                    if (it.advertisement != null) {
                        // 1. 广告详情接口，存储广告相关信息
                        advertiseDetail = it.advertisement
                        conversation.advertisementId = it.advertisement!!.id
                        conversation.sellerId = it.advertisement!!.advertiser!!.id
                        isSellerSide = TextUtils.equals(conversation.sellerId, accountManager.userId)
                        // For ONLINE_BUY ads the sides are reversed: the seller side records BUY,
                        // while for other types the seller records SELL.
                        if (it.advertisement!!.trade_type == "ONLINE_BUY") {
                            conversation.side = if (checkIsSeller()) "BUY" else "SELL"
                        } else {
                            conversation.side = if (checkIsSeller()) "SELL" else "BUY"
                        }
                        isBuySide = TextUtils.equals(conversation.side, "BUY")
                        chatId = TradeTypeConverter.fromTradeType(advertiseDetail!!.trade_type)
                        // 不是卖家，更新对手方参数
                        if (!checkIsSeller()) {
                            conversation.advertiserId = it.advertisement!!.advertiser!!.id
                            conversation.advertiserName = it.advertisement!!.advertiser!!.name
                            conversation.advertiserAvatar = it.advertisement!!.advertiser!!.avatar
                        }

                        conversation.cryptoCurrency = it.advertisement!!.crypto_currency
                        // Stage and rawStage start as NONE until trade data says otherwise.
                        conversation.stage = Stage.NONE  // 开始不知道订单状态
                        conversation.rawStage = RawStage.NONE  // 开始不知道订单状态
                        conversation.advertisementType = it.advertisement!!.advertisement_type
                        conversation.paymentProviders = it.advertisement!!.payment_providers
                        // An explicit fromUserId extra overrides the stored counterparty IM id.
                        if (intent.hasExtra("fromUserId")) {
                            conversation.opposite_im_id = intent.getStringExtra("fromUserId")
                        }

                        imCache.updateConversation(conversation, null)
                        // The UI update is posted to the main thread and skipped once the activity
                        // is destroyed.
                        runOnUiThread {
                            if (!isDestroyed) {
                                updateAdvertiseDetail(advertiseDetail!!)
                            }
                        }

                        // An empty counterparty IM id fails the whole load, even though the ad
                        // details were already stored and shown. When the advertiser id is still
                        // unknown, the user is looked up by IM id to fill it in.
                        if (TextUtils.isEmpty(conversation.opposite_im_id)) {
                            Single.error<String>(Throwable("Error chat!"))
                        } else if (TextUtils.isEmpty(conversation.advertiserId)) {
                            // 对手方 id 为空时，按 IM id 查询用户并存储对手方信息
                            imRepository.getUserByImIdRx(conversation.opposite_im_id)
                                    .flatMap { user ->
                                        conversation.advertiserId = user.id
                                        conversation.advertiserName = user.name
                                        conversation.advertiserAvatar = user.avatar
                                        Single.just(conversation.opposite_im_id)
                                    }
                        } else {
                            Single.just(conversation.opposite_im_id)
                        }
                    } else if (it.trade != null) {
                        // 2. 交易详情接口，存储交易相关信息
                        tradeBean = it.trade
                        onTradeBeanUpdated(tradeBean)
                        runOnUiThread { refreshTradeBean(tradeBean) }
                        Single.just(conversation.opposite_im_id)
                    } else Single.error<String>(Throwable("Response error!"))
                }
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindToLifecycle())
                .subscribe(object : SingleObserver<String> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onSuccess(oppositeImId: String) {
                        // refreshOrder runs only when the trade branch produced a tradeBean.
                        tradeBean?.let { refreshOrder() }
                        statefulLayout.showContent()
                        EventTracker2.trackLoadTime("load_order_detail_rx", SystemClock.elapsedRealtime() - startTime, true)
                    }

                    override fun onError(e: Throwable) {
                        // The full-page error with tap-to-retry appears only when nothing was
                        // loaded. Otherwise the shown content stays and only a message appears.
                        // After the advertisement branch has set advertiseDetail, a later failure
                        // lands here as a message.
                        if (advertiseDetail == null && tradeBean == null) {
                            statefulLayout.setError(e).showError()
                            statefulLayout.setClickListener { reloadOrderInfo() }
                        } else {
                            showMessage(e.message)
                        }
                        EventTracker2.trackLoadTime("load_order_detail_rx", SystemClock.elapsedRealtime() - startTime, false, e.message)
                        if (e is ApiResponseException) {
                            // For these two response codes, the cached conversation is removed and
                            // the screen closes after a 1000 ms delay.
                            if (e.responseCode == 5001 || e.responseCode == 4001) {
                                imCache.removeConversation(conversation)
                                handler.postDelayed({ finish() }, 1000)
                            }
                        }
                    }
                })
    }
}
