package com.jalnevik.coincola.ui.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.bean.otc.order.OrderCancelReason
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.ViewAnimUtils
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.support.view.ListDividerDecoration
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.ChatViewBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import databinding.WaitCommentBuyerBinding
import javax.inject.Inject
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(),
    Injectable, ImCacheListener, ImConnectionListener, PaymentPasswordDialog.PasswordInputListener {

    companion object {

        /**
         * Joins two values with a colon, e.g. "price" and "10" become "price:10".
         */
        private const val FORMAT_KEY_VALUE = "%s:%s"
        const val COLLECT_TYPE = "collect"
        const val MATCH_TYPE = "match"

        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            return Intent(context, OrderDetailActivity::class.java).apply {
                putExtra("trade", tradeBean)
            }
        }


        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // Null and empty ids both throw here, so callers must check the chat id before
            // building this intent.
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            }
            return Intent(context, OrderDetailActivity::class.java).putExtra("chat_id", chatId)
        }
    }

    private var tradeBean: AdvertiseTradeBean? = null
    private var isBuyer = false

    private var chatId: String? = null

    private var lastChatTime: Long = 0
    private var labels: List<String>? = null
    private var lastSeenTime: Long = 0

    private lateinit var rxPermissions: RxPermissions
    @Inject
    lateinit var imRepository: ImRepository

    //Binding
    private var contentBinding: ChatBinding? = null
    private var messageAdapter: MessageTemplateAdapter? = null
    private var tradingDetailBinding: OrderDetailContentBinding? = null
    private var footerBinding: BottomInputBinding? = null
    private var actionView: ChatViewBinding? = null
    private var messageAdapter2: MessageAdapter? = null
    private var payPanel: WaitCommentBuyerBinding? = null


    //变量
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Uri>
    private lateinit var connectionStatusReceiver: BroadcastReceiver
    private val viewModel: OrderDetailViewModel by viewModels()


    private fun sendText(text: String) {
        // This trim drops every char up to the space char, which covers control chars too, so
        // whitespace-only input is rejected. The text is still sent untrimmed.
        if (text.trim { it <= ' ' }.isEmpty()) {
            showToast(resources.getString(R.string.message_cannot_be_empty))
            return
        }
        val messageEntity = buildMessageEntity()
        messageEntity.messageType = "text"
        messageEntity.content = text
        sendMessage(messageEntity)
    }

    private fun onTradeIdClick(tradeBean: AdvertiseTradeBean) {
        showPaidConfirm(tradeBean.id)
    }

    private fun onSendClick() {
        loadCouponsOrShow()
    }

    private fun setSendButtonEnabled(isEnabled: Boolean) {
        tradingDetailBinding?.btnSend?.isEnabled = isEnabled
        if (isEnabled) {
            tradingDetailBinding?.ivSend?.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift when
            // sending is toggled.
            tradingDetailBinding?.ivSend?.visibility = View.INVISIBLE
        }
    }

    private fun showWaitCommentBar(tradeBean: AdvertiseTradeBean) {
        // The panel is inflated once and reused. The listeners below are rebound on every call so
        // they act on the latest trade. Requires tradingDetailBinding to be set.
        if (payPanel == null) {
            payPanel = WaitCommentBuyerBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }

        if (isGiftCardTrade()) {
            payPanel!!.btnToSell.visibility = View.VISIBLE
            payPanel!!.btnToSell.text = getString(R.string.otc_trade_to_sell, tradeBean.crypto_currency)
            payPanel!!.btnToSell.setOnClickListener { openGiftCardSell() }
        } else {
            payPanel!!.btnToSell.visibility = View.GONE
        }


        payPanel!!.btnConfirm.setOnClickListener {
            showConfirmDialog(tradeBean)
        }

        // The container is cleared before adding, so a repeat call re-attaches the panel here
        // instead of adding it a second time.
        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(payPanel!!.root)
    }

    private fun onFooterClick() {
        copyTradeId()
    }

    private fun onOpenPaymentClick() {
        copyTradeId()
    }

    private fun showChatBeforeOrderBottom(adBean: AdvertiseDetailBean) {

        binding.tvChatBeforeOrderRemind.visibility = View.VISIBLE

        // The view is inflated and attached once, but the setup in apply below runs on every call.
        if (actionView == null) {
            actionView = ChatViewBinding.inflate(layoutInflater, binding.root, false)
            binding.bottomContainer.removeAllViews()
            binding.bottomContainer.addView(actionView!!.root)
        }

        actionView!!.apply {

            // Templates load asynchronously. Until they arrive, labels stays null and the toggle
            // below changes nothing in the list.
            lifecycleScope.launch {
                labels = AppConfig2.getMessageTemplates(
                    adBean.advertisement_type,
                    LocaleUtils.getLocale(this@OrderDetailActivity),
                    adBean.trade_type,
                    checkIsSeller(this@OrderDetailActivity),
                    adBean.currency
                )
                // The collapsed state shows only the first template.
                labels?.firstOrNull()?.let {
                    messageAdapter?.setSingleItem(it)
                }
            }

            rvTemplates.layoutManager = LinearLayoutManager(this@OrderDetailActivity, RecyclerView.VERTICAL, false)
            rvTemplates.addItemDecoration(ListDividerDecoration(SystemUtils.dip2px(1f), ContextCompat.getColor(this@OrderDetailActivity, R.color.new_divider_color2)).apply {
                setMargin(SystemUtils.dip2px(16f), SystemUtils.dip2px(16f))
            })
            if (messageAdapter == null) {
                messageAdapter = MessageTemplateAdapter { onChatMessage(this@OrderDetailActivity, it) }
            }
            rvTemplates.adapter = messageAdapter
            root.setOnClickListener {
                // More than one item means the list is expanded, so this tap collapses it back to
                // the first template and turns the arrow back.
                if (rvTemplates.adapter!!.itemCount > 1) {
                    labels?.firstOrNull()?.let {
                        (rvTemplates.adapter as MessageTemplateAdapter).setSingleItem(it)
                    }
                    ViewAnimUtils.rotate(ivArrow, 180f, 0f)

                    tvMore.text = getString(R.string.more)
                    return@setOnClickListener
                }
                // Otherwise the list is expanded to all templates and the arrow is flipped 180
                // degrees.
                ViewAnimUtils.rotate(ivArrow, 0f, 180f)
                labels?.let {
                    (rvTemplates.adapter as MessageTemplateAdapter).setItems(it)
                }
                tvMore.text = getString(R.string.less)
            }
        }
    }

    private fun onCancelOrderClick() {
        copyTradeAmount()
    }

    private fun showCancelOrderDialog(id: String) {
        val reasonList: ArrayList<OrderCancelReason> = arrayListOf()
        // Throws if no trade has been set yet. Stages other than PLACED_ORDER and BUYER_PAID fall
        // through to the empty branch, so no cancel dialog appears for them.
        when (this.tradeBean!!.stage) {
            // The reasons are added in display order, because the position picked in the dialog
            // indexes straight back into reasonList.
            Stage.PLACED_ORDER -> {
                reasonList.add(OrderCancelReason.UNSUITABLE_PRICE)
                reasonList.add(OrderCancelReason.UN_RESPONSIVE)
                reasonList.add(OrderCancelReason.HOW_TO_PAY)
                reasonList.add(OrderCancelReason.PAYMENT_PROBLEM)
                reasonList.add(OrderCancelReason.WRONG_ORDER)
                reasonList.add(OrderCancelReason.HOW_TO_TRADE)
                EventTracker.track("otc_cancel_no_paid", tradeBean!!.advertisement_type)

                DialogUtils.showCancelReasonDialog(
                    this@OrderDetailActivity,
                    reasonList,
                    { dialog, selectPositions ->
                        if (selectPositions.isNullOrEmpty()) {
                            showToast(getString(R.string.order_cancel_unselected_reason))
                            return@showCancelReasonDialog
                        }
                        dialog.dismiss()
                        // Only the first selected position is used, so one reason is sent even if
                        // several are ticked.
                        val position = selectPositions.iterator().next()
                        // The cancel runs in lifecycleScope and is dropped if the activity is
                        // destroyed first. The stage string matches this branch.
                        lifecycleScope.launch { cancelTrade(id, reasonList[position], Stage.PLACED_ORDER.toString()) }
                    },
                    { dialog, which ->
                        dialog.dismiss()
                        EventTracker.track("otc_cancel_think_no_paid", tradeBean!!.advertisement_type)
                    })
            }

            Stage.BUYER_PAID -> {
                reasonList.add(OrderCancelReason.PAYMENT_PROBLEM)
                reasonList.add(OrderCancelReason.UN_WILLING_TRADE)
                reasonList.add(OrderCancelReason.HOW_TO_PAY)
                reasonList.add(OrderCancelReason.HOW_TO_OPERATE)
                reasonList.add(OrderCancelReason.UNSUITABLE_PRICE)
                reasonList.add(OrderCancelReason.OTHERS_ENDS_TRADE)

                EventTracker.track("otc_cancel_paid", tradeBean!!.advertisement_type)
                DialogUtils.showCancelReasonDialog(
                    this@OrderDetailActivity,
                    reasonList,
                    { dialog, selectPositions ->
                        if (selectPositions.isNullOrEmpty()) {
                            showToast(getString(R.string.order_cancel_unselected_reason))
                            return@showCancelReasonDialog
                        }
                        dialog.dismiss()
                        // Only the first selected position is used, so one reason is sent even if
                        // several are ticked.
                        val position = selectPositions.iterator().next()
                        lifecycleScope.launch { cancelTrade(id, reasonList[position], Stage.BUYER_PAID.toString()) }
                    },
                    { dialog, which ->
                        dialog.dismiss()
                        EventTracker.track("otc_cancel_think_paid", tradeBean!!.advertisement_type)
                    })
            }

            else -> {
            }
        }
    }

    private fun onCancelOrderTextClick() {
        copyTradeAmount()
    }

    /**real-name-begin 实名认证 **/
    private fun showInputRealNameDialog(message: MessageEntity) {
        val tip: String
        val hint: String
        // Each side is asked for the other party's real name: a buyer enters the seller's name,
        // and a seller enters the buyer's.
        if (isBuyer) {
            tip = getString(R.string.tip_ensure_seller_real_name)
            hint = getString(R.string.hint_input_seller_real_name)
        } else {
            tip = getString(R.string.tip_ensure_buyer_real_name)
            hint = getString(R.string.hint_input_buyer_real_name)
        }
        DialogUtils.showInputDialog(this, tip, hint,
            { dialog, name ->
                run {
                    dialog.dismiss()
                    commitCollectName(message, name)
                }
            }, null)
    }

    private fun onConfirmClick() {
        openConversation()
    }
}
