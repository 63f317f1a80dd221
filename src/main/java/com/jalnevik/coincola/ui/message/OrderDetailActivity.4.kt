package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import com.google.firebase.analytics.FirebaseAnalytics
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.bean.otc.AdapterConstrain
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.utils.PaymentFormatter
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import databinding.ChatBinding
import databinding.OrderActionPanelBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener
import java.math.RoundingMode
import javax.inject.Inject

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), ImCacheListener, ImConnectionListener, Injectable, PaymentPasswordDialog.PasswordInputListener {

    @Inject
    lateinit var imRepository: ImRepository
    private val imCache: ImCache
    private lateinit var conversation: Conversation
    private lateinit var rxPermissions: RxPermissions
    private val viewModel: OrderViewModel by viewModels()
    private lateinit var handler: OrderHandler
    private var advertiseDetail: AdvertiseDetailBean? = null
    private var conversationListener: OrderPresenter? = null
    private var tradePresenter: TradePresenter? = null
    private var contentBinding: ChatBinding? = null
    private var tradingDetailBinding: OrderDetailContentBinding? = null
    private var tradeBean: AdvertiseTradeBean? = null
    private var countdownSeconds = 0L
    private var paymentDialog: PaymentPasswordDialog? = null
    private var chatStartTime = 0L
    private var isBuyer = false
    private var conversationCreated = false
    private var couponEnabled = false
    private var couponPanel: OrderActionPanelBinding? = null

    private var messageAdapter: MessageAdapter? = null

    private val pickPhotoLauncher: ActivityResultLauncher<Intent>
    private val takePhotoLauncher: ActivityResultLauncher<Uri>
    private val adDetailLauncher: ActivityResultLauncher<Intent>

    // 连接状态接收器
    private lateinit var connectionStatusReceiver: BroadcastReceiver

    // 关闭对话框
    @SensorsDataInstrumented
    private fun dismissDialog2(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        SensorsDataAutoTrackHelper.trackDialog(dialogInterface, which)
    }

    /**
     * Every status is logged first. Statuses without a branch of their own are also sent to
     * Firebase as an "im_connection" event carrying the status name.
     */
    private fun handleConnectionStatus(connectionStatus: ConnectionStatusListener.ConnectionStatus) {
        Logger.i("cc-im","im connection status:$connectionStatus")
        when (connectionStatus) {
            ConnectionStatusListener.ConnectionStatus.CONNECTED -> {
                // 连接成功，隐藏连接状态提示
                binding().tvConnectionStatus.visibility = GONE
            }
            ConnectionStatusListener.ConnectionStatus.CONNECTING -> {
                // 连接中，显示连接状态提示
                binding().tvConnectionStatus.visibility = VISIBLE
                binding().tvConnectionStatus.setText(getString(R.string.im_status_connecting))
            }
            // Only the repository is reset here; the status hint keeps whatever the last branch
            // set.
            ConnectionStatusListener.ConnectionStatus.UNCONNECTED -> {
                // 未连接
                imRepository.reset()
            }

            // The client is disconnected before the repository is reset, so the reset does not run
            // against a live connection.
            ConnectionStatusListener.ConnectionStatus.SIGN_OUT,
            ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT -> {
                // 被踢下线或登出，断开连接
                RongIMClient.getInstance().disconnect()
                imRepository.reset()  // 重置状态
            }

            ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED -> {
                // 用户被封禁，显示错误信息
                binding().tvConnectionStatus.visibility = VISIBLE
                binding().tvConnectionStatus.setText(getString(R.string.im_status_user_blocked))
            }

            // The hint stays visible after the token refresh is requested; only a later CONNECTED
            // status hides it.
            ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT -> {
                // token无效，可能需要重新获取token
                binding().tvConnectionStatus.visibility = VISIBLE
                binding().tvConnectionStatus.setText(getString(R.string.im_status_token_incorrect))
                imRepository.refreshToken()
            }

            // The network hint is shown only while the application is not initialized; otherwise
            // this status changes nothing on screen.
            ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE -> {
                // 网络不可用
                if (!ColaApplication.getInstance().isInitialized){
                    binding().tvConnectionStatus.visibility = VISIBLE
                    binding().tvConnectionStatus.setText(getString(R.string.im_status_network_error))
                }
            }

            else -> {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                val bundle = Bundle()
                bundle.putString("status",connectionStatus.name)
                firebaseAnalytics.logEvent("im_connection", bundle)
            }
        }
    }

    // 根据交易阶段更新界面
    private fun updateStageView(tradeBean: AdvertiseTradeBean?) {
        // Returns until the trade detail layout has been inflated, and a null trade also does
        // nothing, so stage changes before then are not drawn.
        if (tradingDetailBinding?.layoutTradeStatus == null) return

        tradeBean?.let { it ->

            renderTradeStage(it)

            // Buyer and seller map the same stage to different views, for example COMPLETING shows
            // the waiting bar for a buyer but the bottom bar for a seller. Stages without a branch
            // leave the current views unchanged.
            if (isBuyer) {
                when (it.stage) {
                    Stage.PAID -> {
                        showHostingBanner(it)
                        addLayoutListener(it.advertisement_type)
                        setSendButtonEnabled(true)
                    }

                    Stage.APPEALING -> {
                        showAppealCard(it)
                        // Gift card appeals show the guide once; other types show it on every
                        // appeal update.
                        if (it.advertisement_type == "GIFT_CARD") {
                            showAppealGuideOnce()
                        } else {
                            showAppealGuide()
                        }
                        setSendButtonEnabled(false)
                    }

                    Stage.RELEASING,
                    Stage.COMPLETING -> {
                        showWaitCommentBar(it)
                        onGoogleChannelSelected(it.id)
                    }

                    Stage.RELEASED,
                    Stage.COMMENTED -> {
                        setupBottomBar(it)
                    }

                    Stage.APPEALED -> {
                        hideTradingDetailExtras()
                    }

                    Stage.COMPLETED -> {
                        hideTradingViews()
                    }
                    Stage.ACTIVE -> {
                        hideHostingViews()
                    }

                    else -> {
                    }
                }
            } else {
                when (it.stage) {
                    Stage.PAID -> {
                        showReleaseCard(it)
                        setSendButtonEnabled(true)
                    }

                    Stage.APPEALING -> {
                        bindTradeBanner(it)
                    }

                    Stage.RELEASING,
                    Stage.RELEASED -> {
                        showTradeNotice(it)
                        onGoogleChannelSelected(it.id)
                    }

                    Stage.COMPLETING,
                    Stage.COMMENTED -> {
                        setupBottomBar(it)
                    }

                    Stage.APPEALED -> {
                        showGiftCardTip(it)
                    }

                    Stage.COMPLETED -> {
                        hideFlexViews()
                    }

                    Stage.ACTIVE -> {
                        clearTradingDetailViews()
                    }

                    else -> {
                    }
                }
            }
        }
    }

    /**
     * The message is marked read and saved before it is shown. Any exception is reported and
     * swallowed, so one failing message does not stop the caller.
     */
    private fun showMessage(message: MessageEntity){
        try {
            if (!message.isRead) {
                message.isRead = true
                imCache.save(message)
            }
            // After destroy the message is still saved as read but is not added to the adapter.
            if (!isDestroyed) {
                messageAdapter!!.addMessage(message, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorReporter.report(e)
        }
    }

    private fun scheduleBannerHide() {
        // The banner slides out 5 s after this call and becomes GONE about 0.5 s later.
        handler.postDelayed({ animateBanner(this) }, 5000L)
    }

    /**
     * A trade and an advertisement detail are never held together: binding one clears the other.
     */
    private fun bindTrade(tradeBean: AdvertiseTradeBean) {
        this.tradeBean = tradeBean
        advertiseDetail = null

        with(conversation) {
            stage = tradeBean.stage
            rawStage = tradeBean.raw_stage
            // The conversation's stage is written to the cache before the views are redrawn.
            imCache.update(this, null)
        }

        updateStageView(tradeBean)
        bindCouponSection(tradeBean)
    }

    /**
     * The dialog arguments carry the trade id and the guided flag, which defaults to true.
     */
    private fun showPaymentPassword(id: String, guided: Boolean = true) {
        val bundle = Bundle()
        bundle.putString(EXTRA_TRADE_ID, id)
        bundle.putBoolean(EXTRA_GUIDED, guided)
        paymentDialog = PaymentPasswordDialog.findOrCreate(supportFragmentManager, bundle)
    }

    private fun hideFlexViews() {
        tradingDetailBinding!!.ivFlex.visibility = GONE
        tradingDetailBinding!!.line1.visibility = GONE
        tradingDetailBinding!!.layoutFlexContent.removeAllViews()
    }

    private fun showGiftCardTip(tradeBean: AdvertiseTradeBean?) {
        // The panel is inflated once without attaching and reused. The container is cleared first
        // so the panel is its only child. The click listener is set again on each call so it uses
        // the latest trade.
        if (couponPanel == null) {
            couponPanel = OrderActionPanelBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }
        couponPanel!!.btnAction.setOnClickListener { view -> onTradeClick(this, tradeBean, view) }
        tradingDetailBinding!!.layoutFlexContent.removeAllViews()
        tradingDetailBinding!!.layoutFlexContent.addView(couponPanel!!.root)
    }

    @SuppressLint("SetTextI18n")
    private fun bindAdvertise(adBean: AdvertiseDetailBean) {
        advertiseDetail = adBean
        tradeBean = null

        // The advertisement is tracked only once per activity instance, however often it is
        // rebound.
        if (!conversationCreated) {
            EventTracker.trackAdvertise(
                conversation,
                adBean.id,
                advertiseDetail!!.advertisement_type
            )
            conversationCreated = true
        }

        // The chat content is inflated once and reused on later binds.
        if (contentBinding == null) {
            contentBinding = ChatBinding.inflate(layoutInflater, binding().root, false)
            binding().layoutAdContainer.removeAllViews()
            binding().layoutAdContainer.addView(contentBinding!!.root)
        }

        contentBinding!!.apply {
            if (TextUtils.equals(adBean.advertisement_type, "GIFT_CARD")) {
                laGiftCard.visibility = VISIBLE
                laGeneral.visibility = GONE

                tvDiscountRate.text =
                    "${adBean.discount_rate} ${getString(R.string.otc_trade_before_rate)}"

                // Exact amounts are joined with "/" after truncation to whole numbers, so [50.0,
                // 100.5] gives "50/100".
                if (!adBean.exact_amounts.isNullOrEmpty()) {
                    val sb = StringBuilder()
                    for (i in 0 until adBean.exact_amounts.size) {
                        sb.append(adBean.exact_amounts[i].toInt())
                        if (i < adBean.exact_amounts.size - 1) sb.append("/")
                    }
                    tvGiftCardLimit.text =
                        "${getString(R.string.ad_price_limit_tip)}${sb} ${adBean.currency}"
                } else {
                    // min_amount and max_amount must be non-null here; `!!` throws otherwise.
                    tvGiftCardLimit.text =
                        "${getString(R.string.ad_price_limit_tip)}${adBean.min_amount!!.toPlainString()} - ${adBean.max_amount!!.toPlainString()} ${adBean.currency}"
                }

                // Only the first payment provider is shown.
                if (!adBean.payment_providers.isNullOrEmpty()) {
                    tvPaymentName.visibility = VISIBLE
                    val constrain: AdapterConstrain = adBean.payment_providers.first()
                    tvPaymentName.text =
                        "${getString(R.string.ad_payment_type)}${PaymentFormatter.getInstance().format(constrain.code)}"
                } else {
                    tvPaymentName.visibility = GONE
                }

            } else {
                laGeneral.visibility = VISIBLE
                laGiftCard.visibility = GONE
                // The price is rounded half-up to two places, so 6.785 shows as "6.79".
                tvPrice.text =
                    "${adBean.price.setScale(2, RoundingMode.HALF_UP).toPlainString()} ${adBean.currency}"
                tvLimit.text =
                    "${getString(R.string.ad_price_limit_tip)}${adBean.min_amount!!.toPlainString()} - ${adBean.max_amount!!.toPlainString()} ${adBean.currency}"
            }

            // When coupons are enabled the button is hidden for both roles; otherwise its text
            // follows the role.
            if (couponEnabled) {
                tvOperatorBeforeOrder.visibility = GONE
            } else if (isBuyer) {
                tvOperatorBeforeOrder.visibility = VISIBLE
                tvOperatorBeforeOrder.text = resources.getString(R.string.ad_detail_buy)
            } else {
                tvOperatorBeforeOrder.visibility = VISIBLE
                tvOperatorBeforeOrder.text = resources.getString(R.string.ad_detail_sell)
            }

            tvOperatorBeforeOrder.setOnClickListener { view ->
                openAdDetail(this@OrderDetailActivity, adBean, view)
            }
        }

        showChatBeforeOrderBottom(adBean)
        resetTradeState()
    }

    companion object {
        private const val EXTRA_CHAT_ID = "chat_id"
        private const val EXTRA_TRADE_ID = "trade_id"
        private const val EXTRA_GUIDED = "guided"
        private const val EXTRA_TRADE = "trade"
        private const val FORMAT_KEY_VALUE = "%s:%s"

        /**
         * The advertisement is reloaded only when the opened screen returns RESULT_OK.
         */
        private fun onReloadResult(activity: OrderDetailActivity, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                activity.loadAdvertisement()
            }
        }

        private const val REQUEST_TAKE_PHOTO = 1
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"

        @SensorsDataInstrumented
        private fun onTradeClick(activity: OrderDetailActivity, tradeBean: AdvertiseTradeBean?, view: View) {
            // tradeBean must be non-null when clicked; `!!` throws otherwise.
            activity.showConfirmDialog(tradeBean!!.id)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        private fun onPhotosPicked(
            activity: OrderDetailActivity,
            result: ActivityResult
        ) {
            // A cancelled pick sends nothing. Selected items are sent one message each, in list
            // order.
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getParcelableArrayListExtra<MaterialBean>("selected_photos")
                    ?.let { selectedPhotos ->
                        for (material in selectedPhotos) {
                            // 只发送图片类型的素材
                            if (material.fileType == 0) {
                                activity.sendImageMessage(material.fileUri)
                            }
                        }
                    }
            }
        }

        /**
         * Slides the banner up by its own height over 500 ms. The animation does not change the
         * view's visibility, so it is set to GONE after the same 500 ms. Without that, the banner
         * would reappear in place. Failures are ignored.
         */
        private fun animateBanner(activity: OrderDetailActivity) {
            try {
                val animation = TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f
                )
                animation.duration = 500L
                activity.binding().layoutTopBanner.startAnimation(animation)
                activity.handler.postDelayed(
                    { hideBanner(activity) },
                    500L
                )
            } catch (e: Exception) {
            }
        }

        private fun hideBanner(activity: OrderDetailActivity) {
            activity.binding().layoutTopBanner.visibility = GONE
        }
    }
}
