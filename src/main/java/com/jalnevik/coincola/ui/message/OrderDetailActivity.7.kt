package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.chat.ImageMessageContent
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.sdk.ImSdkHub
import com.jalnevik.coincola.sdk.ImSendCallback
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.PaymentProviderHelper
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.di.Injectable
import component.OrderComponent
import javax.inject.Inject
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import databinding.ChatBinding
import databinding.ChatViewBinding
import databinding.AppealBarBinding
import databinding.BottomInputBinding
import databinding.CountdownBinding
import databinding.HostingBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>() , ImCacheListener, ImConnectionListener, PaymentPasswordDialog.PasswordInputListener,
    Injectable {

    private var advertiseDetail: AdvertiseDetailBean? = null
    private var advertiseTrade: AdvertiseTradeBean? = null
    private var messageAdapter2: MessageAdapter? = null
    private var contentBinding: ChatBinding? = null
    /**
     * Must be assigned before any trade binding, title update or send, or access throws.
     */
    private lateinit var conversation: Conversation
    private var actionView: ChatViewBinding? = null
    private var appealBarBinding: AppealBarBinding? = null
    private var footerBinding : BottomInputBinding? = null
    private var isActive = false

    private var connectionStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    private lateinit var rxPermissions: RxPermissions

    private var lastChatTime = 0L

    private lateinit var appealLauncher: ActivityResultLauncher<Intent>
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Uri>
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    private var fixedHeight = 0

    private var appealPanel: OrderPresenter? = null

    private var remindTime = 0L
    private var conversationCreated = false

    private var tradingDetailBinding : OrderDetailContentBinding? = null

    private var accountManager: UserSession? = null
    private var countdownPanel: CountdownBinding? = null
    private var couponEnabled = false
    private var hostingBinding: HostingBinding? = null
    private var isBuyer = false
    private var selectedCoupon: SceneCouponBean? = null
    private val viewModel: TopUpViewModel by viewModels()
    private lateinit var orderComponent: OrderComponent

    @Inject
    lateinit var imRepository: ImRepository

    private fun initFrequentSentences(orderId: String, footerBinding: BottomInputBinding) {
        // A zero height keeps the layout's own panel height; only a measured positive value
        // overrides it.
        if (fixedHeight > 0) {
            footerBinding.llFrequentPanel.layoutParams.height = fixedHeight
        }
        footerBinding.rvFrequentSentences.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(
                this@OrderDetailActivity,
                LinearLayoutManager.VERTICAL,
                false,
            )

            // Created once and reused, so repeated calls keep the same adapter instance and its
            // callbacks.
            if (appealPanel == null) {
                appealPanel = OrderPresenter(
                    { text, position ->
                        if (text.isEmpty()) {
                            dispatchMessage(text, position)
                        } else {
                            onChatMessage(text)
                        }
                    },
                    { text, position ->
                        dispatchMessage(text, position)
                    },
                )
            }

            adapter = appealPanel

            lifecycleScope.launch {
                fetchOrderDetail(orderId)
            }
        }
    }

    private fun showTradeNotice(tradeBean : AdvertiseTradeBean) {
        if (countdownPanel == null) {
            val inflater = layoutInflater
            countdownPanel = CountdownBinding.inflate(inflater, tradingDetailBinding!!.root, false)
        }
        // Rebound on every call so the click uses the latest trade rather than the one captured at
        // first inflation.
        countdownPanel!!.btnAction.setOnClickListener {
            handleCountdownAction(tradeBean)
        }
        // The panel root is reused, so it may already sit in this container; clearing first
        // detaches it before re-adding and also drops any hosting panel, leaving exactly one
        // action panel shown.
        tradingDetailBinding!!.llActionContainer.removeAllViews()
        tradingDetailBinding!!.llActionContainer.addView(countdownPanel!!.root)
    }

    private fun resetTradeState() {
        val title: String
        title = getString(if (isBuyer) R.string.ad_detail_buy else R.string.ad_detail_sell)
        titleView.setTextCenter("$title ${conversation.cryptoCurrency}")
        titleView.getTitleRightText().visibility = View.VISIBLE
        titleView.getTitleRightText().text = "･･･"
        // The role string passed to the popup follows isBuyer, so it must be set before this runs.
        titleView.getTitleRightText().setOnClickListener { v -> showMorePopup(this, v, if (isBuyer) "BUYER" else "SELLER") }
    }

    private fun sendImageMessage(imageUri: Uri) {
        // 构造消息实体
        val messageEntity = buildMessageEntity()
        messageEntity.setMessageType("image")
        // 构造图片消息内容
        val extraContent = ImageMessageContent()
        extraContent.setLocalUri(imageUri)
        messageEntity.setContent(extraContent.toString())
        sendMessage(messageEntity)
    }

    private fun showHostingBanner(tradeBean : AdvertiseTradeBean) {
        if (hostingBinding == null) {
            hostingBinding = HostingBinding.inflate(
                layoutInflater,
                tradingDetailBinding!!.root,
                false
            )
        }
        hostingBinding!!.btnLeft.setOnClickListener {
            handleOrderAction(tradeBean.id)
        }
        hostingBinding!!.btnRight.setOnClickListener {
        }

        // Show the hosting tip and set its text
        binding.tvHostingTip.apply {
            visibility = View.VISIBLE
            text = getString(com.jalnevik.coincola.R.string.crypto_currency_hosting, tradeBean.crypto_currency)
        }

        // Same single-panel rule as the countdown panel: the container is cleared so the reused
        // hosting root can be added without an existing parent.
        tradingDetailBinding!!.llActionContainer.removeAllViews()
        tradingDetailBinding!!.llActionContainer.addView(hostingBinding!!.root)
    }

    private fun hideHostingViews() {
        tradingDetailBinding!!.ivFlex.visibility = View.GONE
        tradingDetailBinding!!.line1.visibility = View.GONE
        tradingDetailBinding!!.llActionContainer.removeAllViews()
    }

    @SuppressLint("SetTextI18n")
    private fun bindTradeDetail(tradeBean: AdvertiseTradeBean?) {
        // Returns without touching views once the activity is torn down; a null trade leaves the
        // screen unchanged.
        if (isDestroyed) {
            return
        }
        if (tradeBean == null) {
            return
        }

        // Tracks once per activity instance; later rebinds of the same order skip this.
        if (!conversationCreated) {
            EventTracker.track(
                conversation,
                null,
                tradeBean.advertisement_type
            )
            conversationCreated = true
        }
        // The adapter must already be created; a null here throws before any view is bound.
        messageAdapter2!!.bind(tradeBean)

        setupChatInputBar()
        // Inflated once and added to the frame; later calls only rebind values and listeners.
        if (tradingDetailBinding == null) {
            tradingDetailBinding = OrderDetailContentBinding.inflate(this.layoutInflater, binding.root, false)
            binding.flTradeDetail.removeAllViews()
            binding.flTradeDetail.addView(tradingDetailBinding!!.root)
        }
        tradingDetailBinding!!.apply {
            ivFlex.setOnClickListener {
                toggleDetailsPanel()
            }
            btnContact.setOnClickListener {
            }
            tvOrderId.setOnClickListener {
            }
            btnCopy.setOnClickListener {
            }
            tvAmount.setOnClickListener {
            }
            btnInfo.setOnClickListener {
            }
            tvTargetName.setOnClickListener {
            }

            // Shows the counterpart's role: a buyer sees the seller label, and the reverse.
            if (isBuyer) {
                tvTargetRole.text = getString(R.string.otc_seller)
            } else {
                tvTargetRole.text = getString(R.string.otc_buyer)
            }

            tvTargetName.text = conversation.targetName
            tvOrderId.text = tradeBean.id

            tvAmount.apply {
                // Amount formatted then suffixed with the fiat code, separated by one space.
                text =
                    AmountFormatter.format(tradeBean.amount.toDouble(), true) + " " + tradeBean.currency
                setOnClickListener {
                }
            }

            // toPlainString keeps small amounts in plain digits, e.g. 0.00000001 rather than 1E-8.
            tvQuantity.text = "${tradeBean.quantity?.toPlainString()} ${tradeBean.crypto_currency}"
            tvPrice.text = "${tradeBean.price?.toPlainString()} ${tradeBean.currency}"

            // Null-safe comparison; only this advertisement type shows the discount and payment
            // rows, and only the first payment provider is shown.
            if (TextUtils.equals(tradeBean.advertisement_type, "GIFT_CARD")) {
                // 雷达广告类型
                tvDiscountRateLabel.visibility = View.VISIBLE
                tvDiscountRate.visibility = View.VISIBLE
                // 雷达卡折扣率
                tvDiscountRate.text = tradeBean.discount_rate?.toPlainString()
                tvPaymentLabel.visibility = View.VISIBLE
                tvPayment.visibility = View.VISIBLE
                // 交易方式
                tvPayment.text = PaymentProviderHelper.Companion.instance.formatProvider(
                    tradeBean.payment_providers?.firstOrNull()?.code
                )
            } else {
                tvDiscountRateLabel.visibility = View.GONE
                tvDiscountRate.visibility = View.GONE
                tvPaymentLabel.visibility = View.GONE
                tvPayment.visibility = View.GONE
            }

            // 手续费
            if (couponEnabled) {
                // The fee row is shown only while the detail group is expanded, but its text is
                // always refreshed so it is current when expanded.
                if (groupDetail.visibility == View.VISIBLE) {
                    tvFeeLabel.visibility = View.VISIBLE
                    tvFee.visibility = View.VISIBLE
                }
                tvFee.text = "${tradeBean.fee?.toPlainString()} ${tradeBean.crypto_currency}"
            } else {
                tvFeeLabel.visibility = View.GONE
                tvFee.visibility = View.GONE
            }
        }
        // Runs after the detail views are bound and reads conversation, which must be initialised
        // by then.
        resetTradeState()

        sendRealNameTip(tradeBean)

        bindTrade(tradeBean)
    }

    private fun sendMessage(messageEntity: MessageEntity) {
        ImSdkHub.getInstance().sendMessage(conversation, messageEntity, object : ImSendCallback {
            override fun onSendSuccess(message: MessageEntity) {
                // Send callbacks are relayed through lifecycleScope, which runs on the main thread
                // and is cancelled when the activity is destroyed; the check skips launching once
                // that scope is no longer active.
                if (lifecycleScope.isActive) {
                    lifecycleScope.launch {
                        sendMessageSuccessCoroutine(message)
                    }
                }
            }

            override fun onSendError(message: MessageEntity, errorCode: Int, errorMsg: String) {
                if (lifecycleScope.isActive) {
                    lifecycleScope.launch {
                        sendMessageErrorCoroutine(message, errorCode, errorMsg)
                    }
                }
            }

            override fun onSaveSent(message: MessageEntity) {
                if (lifecycleScope.isActive) {
                    lifecycleScope.launch {
                        saveSentMessageCoroutine(message)
                    }
                }
            }

        })
    }

    companion object {
        const val COLLECT_TYPE = "collect"
        private const val EXTRA_CHAT_ID = "chat_id"
        private const val HANDLER_MSG = 1
    }
}
