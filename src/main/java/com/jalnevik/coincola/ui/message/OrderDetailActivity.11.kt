package com.jalnevik.coincola.ui.message

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.PopupWindow
import androidx.activity.result.ActivityResultLauncher
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.advertise.AdvertiserBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.help.AdvertiseReportActivity
import com.jalnevik.coincola.ui.help.TradeAppealActivity
import com.jalnevik.coincola.ui.zendesk.HelpCenterActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import config.HelpUrls
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.CommentedBuyerBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import javax.inject.Inject

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), ImCacheListener, ImConnectionListener, PaymentPasswordDialog.PasswordInputListener, Injectable {
    companion object Statics {
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        private const val EXTRA_GUIDED = "guided"

        const val MATCH_TYPE = "match"
        const val COLLECT_TYPE = "collect"

        private const val REQUEST_TAKE_PHOTO = 1

        /**
         * 创建进入Trade的Intent
         */
        @JvmStatic
        fun createTradeIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
            return intent
        }

        /**
         * 创建进入聊天的Intent
         */
        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // TextUtils.isEmpty treats both null and "" as empty, so either throws here.
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            }
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("chat_id", chatId)
            return intent
        }

        @SensorsDataInstrumented
        private fun onPopupItemClick(
            requestType: String,
            context: Context,
            activity: OrderDetailActivity,
            popupMenu: PopupWindow,
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            // Positions map to help (0), report (1) and appeal (2). Any other position only
            // dismisses the popup and is tracked.
            when (position) {
                0 -> {
                    // 帮助
                    val url =
                        if ("BUYER" == requestType) {
                            HelpUrls.BUYER
                        } else {
                            HelpUrls.SELLER
                        }
                    val intent = WebActivity.newIntent(context, context.getString(R.string.help), url)
                    ActivityNavigator.start(context, intent)
                }

                1 -> {
                    // 举报
                    if (activity.mTradeBean != null) {
                        // 交易举报
                        val defendantId = activity.mTradeBean!!.advertiser_id
                        val chatId = activity.mTradeBean!!.chat_id
                        val tradeId = activity.mTradeBean!!.id
                        val intent = AdvertiseReportActivity.newIntent(
                            activity,
                            defendantId,
                            requestType,
                            chatId,
                            tradeId
                        )
                        ActivityNavigator.start(activity, intent)
                    } else if (activity.advertiseDetail != null) {
                        // 广告举报
                        val defendantId = activity.advertiseDetail!!.advertiser!!.id
                        val advertisementId = activity.advertiseDetail!!.id
                        // conversation is lateinit and throws if read before it is assigned.
                        val chatId = activity.conversation.chatId
                        val intent = AdvertiseReportActivity.newIntent(
                            activity,
                            defendantId,
                            requestType,
                            chatId,
                            advertisementId = advertisementId
                        )
                        ActivityNavigator.start(activity, intent)
                    }
                }

                2 -> {
                    // 申诉
                    if (activity.mTradeBean != null) {
                        // An appeal form opens only for a PAID trade. An unpaid order gets a
                        // reminder, and any other stage is pointed to customer service.
                        when (activity.mTradeBean!!.stage) {
                            Stage.PLACED_ORDER -> // 未付款
                                DialogUtils.showMessage(
                                    activity,
                                    activity.getString(R.string.warm_tips),
                                    activity.getString(R.string.appeal_remind_non_payment)
                                )

                            Stage.PAID -> {
                                val intent = TradeAppealActivity.buildIntent(
                                    activity,
                                    requestType,
                                    activity.mTradeBean!!
                                )
                                activity.appealLauncher.launch(intent)
                            }

                            else ->
                                DialogUtils.showDialogWithAction(
                                    activity,
                                    activity.getString(R.string.warm_tips),
                                    activity.getString(R.string.appeal_remind_transaction_finish),
                                    null,
                                    activity.getString(R.string.customer_service),
                                    { dialog: DialogInterface, which: Int -> openHelpCenter(activity, dialog, which) }, Gravity.CENTER
                                )
                        }
                    }
                }
            }
            // The popup is dismissed and the click tracked for every position, matched or not.
            popupMenu.dismiss()
            SensorsDataAutoTrackHelper.trackListView(parent, view, position)
        }

        private fun openHelpCenter(activity: OrderDetailActivity, dialog: DialogInterface, which: Int) {
            // The dialog is closed before the help center opens.
            dialog.dismiss()
            ActivityNavigator.startActivity(activity, HelpCenterActivity::class.java)
        }

        @SensorsDataInstrumented
        private fun onRealNameMatchConfirm(
            activity: OrderDetailActivity,
            message: MessageEntity,
            dialog: DialogInterface,
            which: Int
        ) {
            // true records that the shown real name matches the counterparty.
            activity.matchOppositeName(message, true)
            SensorsDataAutoTrackHelper.trackDialog(dialog, which)
        }

        @SensorsDataInstrumented
        private fun onRealNameMismatch(
            activity: OrderDetailActivity,
            message: MessageEntity,
            dialog: DialogInterface,
            which: Int
        ) {
            // false records that the shown real name does not match.
            activity.matchOppositeName(message, false)
            SensorsDataAutoTrackHelper.trackDialog(dialog, which)
        }

        @SensorsDataInstrumented
        private fun onToSellClick(activity: OrderDetailActivity, view: View) {
            activity.openGiftCardSell()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        private fun handleSystemMessage(
            message: MessageEntity,
            activity: OrderDetailActivity,
            newConversation: Conversation
        ) {
            // Only "system" messages are parsed. Every message, including one whose extra fails to
            // parse, still reaches showMessage below.
            if ("system" == message.type) {
                try {
                    val extraJson = JSONObject(message.extra)
                    // A missing "type" key throws JSONException. It is caught below, so the
                    // message is still shown.
                    val type = extraJson.getString("type")
                    // Only BUY and SELL events change the stage. loadAdvertisement runs for them
                    // even when there is no trade bean.
                    if ("BUY" == type || "SELL" == type) {
                        val tradeBean = activity.mTradeBean
                        if (tradeBean != null) {
                            // 如果是新订单的话，需要重新启动倒计时
                            if (newConversation.stage === Stage.PLACED_ORDER &&
                                tradeBean.stage === Stage.EXPIRED
                            ) {
                                // An order placed again after expiring gets a fresh countdown. The
                                // server timestamp is reset to local now, and expiration is that
                                // plus expireSeconds in milliseconds. For example, expireSeconds
                                // 900 puts expiration 900,000 ms after now.
                                tradeBean.server_timestamp = System.currentTimeMillis()

                                // 重新设置过期时间
                                tradeBean.expiration =
                                    tradeBean.server_timestamp + activity.expireSeconds * 1000
                            }

                            // 更新订单状态
                            tradeBean.stage = newConversation.stage
                            tradeBean.raw_stage = newConversation.rawStage
                            activity.conversation.stage = newConversation.stage
                            activity.conversation.rawStage = newConversation.rawStage
                            // updated uses local device time, not a server value.
                            tradeBean.updated = System.currentTimeMillis()
                            activity.updateStageView(activity.mTradeBean)
                        }
                        activity.loadAdvertisement()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            activity.showMessage(message)
        }
    }

    @Inject
    lateinit var imRepository: ImRepository

    private var lastChatTime: Long = 0
    private var currentInputMode: Int = 0
    private var fixedHeight: Int = 0
    private var expireSeconds: Long = 0

    private var countdownSeconds: Long = 0

    private var commentedBuyerBinding: CommentedBuyerBinding? = null

    private var tradingDetailBinding: databinding.OrderDetailContentBinding? = null


    private lateinit var conversation: Conversation
    private var mTradeBean: AdvertiseTradeBean? = null
    private var isActive: Boolean = false

    private var isBuy: Boolean = false
    private var advertiseDetail: AdvertiseDetailBean? = null

    private var orderPresenter: OrderPresenter2? = null

    private lateinit var appealLauncher: ActivityResultLauncher<Intent>

    private lateinit var takePhotoLauncher: ActivityResultLauncher<Uri>

    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    private var couponEnabled = false

    private lateinit var viewModel: Lazy<ViewModel>

    private lateinit var imCache: ImCache

    private var footerBinding: BottomInputBinding? = null
    private var contentBinding: ChatBinding? = null
    private var pendingTimestamp: Long = 0L


    private fun showConfirmDialog(tradeBean: AdvertiseTradeBean) {
        val activity = this
        DialogUtils.showConfirm(this,
            { dialog, password ->
                dialog.dismiss()
                // The password check runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed. The dialog is dismissed before it starts.
                lifecycleScope.launch {
                    confirmTransfer(activity, tradeBean, password)
                }
            },
            { dialog, which ->
                dialog.dismiss()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            })
    }

    private fun isGiftCardTrade(): Boolean {
        // A gift card trade needs buying, coupons disabled and advertisement type "GIFT_CARD".
        // With no trade bean this is false.
        return (isBuy && !couponEnabled && "GIFT_CARD" == mTradeBean?.advertisement_type)
    }


    private fun matchOppositeName(message: MessageEntity, matched: Boolean) {
        // The buyer confirms the seller's real name and the seller confirms the buyer's. Throws if
        // mTradeBean is null.
        val oppositeAdvertiser: AdvertiserBean = if (isBuy) {
            mTradeBean!!.seller
        } else {
            mTradeBean!!.buyer
        }
        val activity = this
        lifecycleScope.launch {
            // execute returns a nullable result. When it is null, neither the success nor the
            // failure branch runs.
            RetrofitClient.instance.execute {
                imRepository.matchRealName(oppositeAdvertiser.id, matched)
            }?.onSuccess {
                val realName = oppositeAdvertiser.display_real_name
                val content: String
                if (isBuy) {
                    // 询卖的是卖方
                    content =
                        activity.getString(R.string.otc_trade_tip_ensured_seller_real_name, realName)
                } else {
                    // 出售的是买方
                    content =
                        activity.getString(R.string.otc_trade_tip_ensured_buyer_real_name, realName)
                }

                // The same message entity is re-stamped with the current time and the confirmation
                // text. It is shown in the adapter and then persisted through imCache.
                message.timestamp = System.currentTimeMillis()
                message.content = content
                messageAdapter!!.addMessage(message.toDisplayItem())
                imCache.updateMessage(message)
            }?.onFailure { error ->
                activity.showToast(error.message)
            }
        }
    }

    private fun showRealNameMatchDialog(message: MessageEntity) {
        val dialogContent: String
        if (isBuy) {
            dialogContent = getString(
                R.string.otc_trade_tip_ensure_seller_real_name_is_same,
                "cc://app.example/matchRealName",
                mTradeBean!!.seller.display_real_name
            )
        } else {
            dialogContent = getString(
                R.string.otc_trade_tip_ensure_buyer_real_name_is_same,
                "cc://app.example/matchRealName",
                mTradeBean!!.buyer.display_real_name
            )
        }
        val activity = this
        DialogUtils.showRealNameDialog(
            this,
            "",
            HtmlCompat.fromHtml(dialogContent, HtmlCompat.FROM_HTML_MODE_LEGACY),
            getString(R.string.otc_trade_real_name_match),
            { dialog, which ->
                onRealNameMatchConfirm(
                    activity,
                    message,
                    dialog,
                    which
                )
            },
            getString(R.string.otc_trade_real_name_not_match),
            { dialog, which ->
                onRealNameMismatch(
                    activity,
                    message,
                    dialog,
                    which
                )
            }
        )
    }

    private fun setBottomBar(tradeBean: AdvertiseTradeBean) {
        // Inflated once and reused. attachToParent is false because the root is added by hand at
        // the end.
        if (null == commentedBuyerBinding) {
            commentedBuyerBinding =
                CommentedBuyerBinding.inflate(getLayoutInflater(), tradingDetailBinding!!.root, false)
        }

        if ((isGiftCardTrade())) {
            commentedBuyerBinding!!.btnToSell.visibility = View.VISIBLE
            commentedBuyerBinding!!.btnToSell.setText(
                getString(
                    R.string.otc_trade_to_sell,
                    tradeBean.crypto_currency
                )
            )
            val activity = this
            commentedBuyerBinding!!.btnToSell.setOnClickListener { view ->
                onToSellClick(
                    activity,
                    view
                )
            }
        } else {
            // Hidden explicitly because the reused binding would otherwise keep VISIBLE from an
            // earlier gift card trade.
            commentedBuyerBinding!!.btnToSell.visibility = View.GONE
        }

        val activity = this
        // Set on every call so the listener captures the latest trade bean.
        commentedBuyerBinding!!.btnTransfer.setOnClickListener { view ->
            onWalletClick(
                activity,
                tradeBean,
                view
            )
        }

        // The binding is reused across calls, so its root may already sit in this container.
        // Adding a view that still has a parent throws IllegalStateException, so the container is
        // cleared first.
        tradingDetailBinding!!.bottomBarContainer.removeAllViews()
        tradingDetailBinding!!.bottomBarContainer.addView(commentedBuyerBinding!!.root)
    }
}
