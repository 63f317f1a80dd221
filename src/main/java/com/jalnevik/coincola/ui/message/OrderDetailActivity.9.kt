package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ImageBrowserBean
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.lib.widget.highlight.HighLight
import com.jalnevik.coincola.lib.widget.highlight.position.BottomPosition
import com.jalnevik.coincola.lib.widget.highlight.position.TopPosition
import com.jalnevik.coincola.lib.widget.highlight.shape.HighlightShape
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.common.ImageBrowseActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.ui.message.adapter.MessageHolderFactory
import com.jalnevik.coincola.utils.UserProfileNavigator
import com.jalnevik.coincola.view.SpacingItemDecoration
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import databinding.BottomInputBinding
import databinding.ChatViewBinding
import databinding.CouponPanelBinding
import databinding.HostingBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import guide.GuideStore
import javax.inject.Inject
import account.UserSession

class OrderDetailActivity : TopBackActivity<OrderDetailBinding?>(), ImCacheListener,
    ImConnectionListener, PaymentPasswordDialog.PasswordInputListener, Injectable {

    private var hostingBinding: HostingBinding? = null
    private var actionView: ChatViewBinding? = null
    private var footerBinding: BottomInputBinding? = null
    private var contentBinding: OrderDetailContentBinding? = null
    private var couponPanel: CouponPanelBinding? = null

    private var couponEnabled = false
    private var isBuyer = false
    private var advertiseDetail: AdvertiseDetailBean? = null
    private var tradeBean: AdvertiseTradeBean? = null

    private var lastChatTime: Long = 0L
    private var lastRequestTime: Long = 0L

    private lateinit var rxPermissions: RxPermissions
    private lateinit var appealLauncher: ActivityResultLauncher<Intent>
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Uri>
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var viewModel: Lazy<FgOnMsgViewModel>
    private lateinit var accountManager: UserSession
    private var highLight: HighLight? = null

    @Inject
    lateinit var imRepository: ImRepository

    private var messageAdapter: OrderPresenter2? = null
    private var messageAdapter2: MessageAdapter? = null
    private lateinit var conversation: Conversation

    companion object IntentFactory {
        const val COLLECT_TYPE: String = "collect"

        private const val REQUEST_TAKE_PHOTO = 1
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        private const val EXTRA_GUIDED = "guided"

        // 交易订单详情 Intent
        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            // The two factories set different extras: a trade intent carries only "trade" and a
            // chat intent carries only "chat_id".
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
            return intent
        }

        // 聊天 Intent
        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // Rejects both null and empty chat ids with IllegalArgumentException, so every chat
            // intent carries a non-empty "chat_id" extra.
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            }
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("chat_id", chatId)
            return intent
        }
    }

    // 关闭对话框并上报取消事件
    private fun onCancelConfirmed(cancelElementId: String, dialog: DialogInterface) {
        dialog.dismiss()
        // Requires tradeBean to be set. If it is null, this throws NullPointerException after the
        // dialog has already been dismissed.
        EventTracker.track(cancelElementId, tradeBean!!.advertisement_type)
    }

    // 复制金额
    private fun copyAmountOnClick(data: AdvertiseTradeBean) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard != null) {
            // toPlainString keeps the copied amount out of exponent form, so a value of 1E+3 is
            // copied as "1000".
            val clip = ClipData.newPlainText(null, data.amount.toPlainString())
            clipboard.setPrimaryClip(clip)
            showToast(
                getString(R.string.copy_succeed)
                        + data.amount.toPlainString()
            )
        }
    }

    // 复制订单编号
    private fun copyTradeId() {
        // Returns without a toast when there is no trade bean, so the user gets no feedback.
        val data = tradeBean ?: return
        // The copied text includes the order-number label as well as the id, unlike the amount
        // copies, which put only the number on the clipboard.
        val message = resources.getString(R.string.otc_trade_head_id) + data.id
        // A null clipboard service means nothing is copied and no toast is shown.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard != null) {
            val clip = ClipData.newPlainText(null, message)
            clipboard.setPrimaryClip(clip)
            showToast(message + resources.getString(R.string.copy_succeed))
        }
    }

    // 复制订单金额
    private fun copyTradeAmount() {
        val data = tradeBean ?: return
        val amount = data.amount.toPlainString()
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard != null) {
            val clip = ClipData.newPlainText(null, amount)
            clipboard.setPrimaryClip(clip)
            showToast(getString(R.string.otc_trade_amount) + amount + getString(R.string.copy_succeed))
        }
    }

    // 显示申诉引导
    private fun showAppealGuideOnce() {
        // The guide is marked shown as soon as it is displayed, not when the user dismisses it, so
        // it appears at most once per GuideTag flag.
        if (GuideStore.isShown(GuideStore.GuideTag.ORDER_HELP_APPEAL)) return
        highLight = HighLight(this)
            .autoRemove(true)
            .addHighLight(
                titleBar.titleRightText,
                R.layout.guide_gift_card_trade_appeal,
                BottomPosition(),
                HighlightShape()
            )
            .show()
        GuideStore.markShown(GuideStore.GuideTag.ORDER_HELP_APPEAL)
    }

    private fun showAppealGuide() {
        // This uses the GuideKey flag, which is separate from the GuideTag flag in
        // showAppealGuideOnce, so each variant tracks "shown" on its own.
        val tag = GuideStore.GuideKey.ORDER_HELP_APPEAL
        if (GuideStore.isKeyShown(tag)) return
        highLight = HighLight(this)
            .autoRemove(true)
            .addHighLight(
                titleBar.titleRightText,
                R.layout.guide_gift_card_trade_appeal,
                BottomPosition(),
                HighlightShape()
            )
            .show()
        GuideStore.markKeyShown(tag)
    }

    // 切换展开/折叠详情
    private fun toggleDetailsPanel() {
        // 金额行隐藏时说明当前处于折叠状态
        val isCollapsed = contentBinding?.amountRow?.visibility == View.GONE
        // Only amountRow decides the state. Any row hidden elsewhere must keep amountRow in step,
        // and INVISIBLE counts as expanded.
        if (isCollapsed) {
            contentBinding?.headerRow?.visibility = View.VISIBLE
            contentBinding?.amountRow?.visibility = View.VISIBLE
            contentBinding?.paymentRow?.visibility = View.VISIBLE
            contentBinding?.priceRow?.visibility = View.VISIBLE
            contentBinding?.sellerRow?.visibility = View.VISIBLE
            // Coupon rows are re-evaluated on every expand, so a change to couponEnabled takes
            // effect the next time the panel opens.
            if (couponEnabled) {
                contentBinding?.couponRow?.visibility = View.VISIBLE
                contentBinding?.couponDivider?.visibility = View.VISIBLE
            } else {
                contentBinding?.couponRow?.visibility = View.GONE
                contentBinding?.couponDivider?.visibility = View.GONE
            }
            // Requires tradeBean to be set. The four gift-card rows appear only when
            // advertisement_type is exactly "GIFT_CARD".
            if (TextUtils.equals(tradeBean!!.advertisement_type, "GIFT_CARD")) {
                contentBinding?.giftCardRow1?.visibility = View.VISIBLE
                contentBinding?.giftCardRow2?.visibility = View.VISIBLE
                contentBinding?.giftCardRow3?.visibility = View.VISIBLE
                contentBinding?.giftCardRow4?.visibility = View.VISIBLE
            } else {
                contentBinding?.giftCardRow1?.visibility = View.GONE
                contentBinding?.giftCardRow2?.visibility = View.GONE
                contentBinding?.giftCardRow3?.visibility = View.GONE
                contentBinding?.giftCardRow4?.visibility = View.GONE
            }
            contentBinding?.notesRow?.visibility = View.VISIBLE
            contentBinding?.notesDivider?.visibility = View.VISIBLE

            contentBinding?.expandArrow?.setImageResource(R.drawable.selector_btn_flex_up)
        } else {
            // Collapsing hides every row regardless of coupon or trade type, so the type checks
            // are needed only on expand.
            contentBinding?.headerRow?.visibility = View.GONE
            contentBinding?.amountRow?.visibility = View.GONE
            contentBinding?.paymentRow?.visibility = View.GONE
            contentBinding?.priceRow?.visibility = View.GONE
            contentBinding?.sellerRow?.visibility = View.GONE
            contentBinding?.giftCardRow1?.visibility = View.GONE
            contentBinding?.giftCardRow2?.visibility = View.GONE
            contentBinding?.giftCardRow3?.visibility = View.GONE
            contentBinding?.giftCardRow4?.visibility = View.GONE
            contentBinding?.couponRow?.visibility = View.GONE
            contentBinding?.couponDivider?.visibility = View.GONE
            contentBinding?.notesRow?.visibility = View.GONE
            contentBinding?.notesDivider?.visibility = View.GONE

            contentBinding?.expandArrow?.setImageResource(R.drawable.selector_btn_flex_down)
        }
    }

    // MESSAGE LIST SETUP
    @SuppressLint("ClickableViewAccessibility")
    private fun setupMessageList() {
        titleBar.setStyle(2)
        titleBar.setOnBackClickListener { view -> onBackClick(this, view) }

        val adapter = MessageAdapter(MessageHolderFactory(this))

        adapter.setChildClickListener(R.id.iv_message_avatar) { view, item, position ->
            onMessageAvatarClick(this, view, item, position)
        }
        adapter.setChildClickListener(R.id.iv_message_image) { view, item, position ->
            onMessageImageClick(adapter, this, view, item, position)
        }
        adapter.setChildClickListener(R.id.iv_message_failed) { view, item, position ->
            onMessageResend(adapter, this, view, item, position)
        }
        adapter.setTypeHandler(1) { item, url, position ->
            handleMessageAction(this, item, url, position)
        }
        adapter.setScrollListener { left, top ->
            onScrolledToEdge(this, adapter, left, top)
        }

        messageAdapter2 = adapter

        // Must run after the layout binding is set. A null binding or messageList throws
        // NullPointerException here.
        with(binding?.messageList!!) {
            setHasFixedSize(true)
            setOnTouchListener { view, event -> onInputTouch(this@OrderDetailActivity, view, event) }
            // Spacing is 10dp converted to pixels for the current screen density.
            addItemDecoration(SpacingItemDecoration(0, SystemUtils.dip2px(10F)))
            setAdapter(messageAdapter2)
        }
    }

    // 显示购买者引导
    private fun showBuyerGuideOnce() {
        val tag = GuideStore.GuideTag.BUYER_CHAT_MESSAGE
        // An already-seen guide still schedules the banner hide, which matches the remove
        // callback, so the banner is hidden on both paths.
        if (GuideStore.isShown(tag)) {
            scheduleBannerHide()
            return
        }
        // Returning here leaves the guide unmarked, so it is tried again on the next call once
        // hostingBinding exists.
        hostingBinding != null || return
        // autoRemove(false) with enableNext steps the user through the input-bar highlight and
        // then the mark-paid highlight before removal.
        highLight = HighLight(this)
            .autoRemove(false)
            .enableNext()
            .addHighLight(
                footerBinding!!.root,
                R.layout.guide_general_trade_buyer,
                TopPosition(),
                HighlightShape()
            )
            .addHighLight(
                hostingBinding!!.markPaidButton,
                R.layout.guide_otc_trade_mark_paid,
                BottomPosition(),
                HighlightShape()
            )
            .setOnRemoveCallback { onMarkPaidGuideShown(this) }
            .show()
        // Marked shown right after display, before the user steps through both highlights.
        GuideStore.markShown(tag)
    }

    private fun showBuyerGuide() {
        val key = GuideStore.GuideKey.BUYER_CHAT_MESSAGE
        if (GuideStore.isKeyShown(key)) {
            scheduleBannerHide()
            return
        }
        hostingBinding != null || return
        // Only hostingBinding is checked, so footerBinding must also be non-null here. On removal
        // this variant refreshes the input state instead of scheduling the banner hide.
        highLight = HighLight(this)
            .autoRemove(false)
            .enableNext()
            .addHighLight(
                footerBinding!!.root,
                R.layout.guide_gift_card_trade_buyer,
                TopPosition(),
                HighlightShape()
            )
            .addHighLight(
                hostingBinding!!.markPaidButton,
                R.layout.guide_otc_trade_mark_paid,
                BottomPosition(),
                HighlightShape()
            )
            .setOnRemoveCallback { refreshInputState(this) }
            .show()
        GuideStore.markKeyShown(key)
    }

    // 点击头像打开用户资料
    private fun onMessageAvatarClick(
        activity: OrderDetailActivity,
        view: View,
        item: MessageEntity,
        position: Int
    ) {
        // Type 1 opens the current user's profile. Any other type opens the peer's profile with
        // the conversation id. Both branches need their fields initialised: accountManager for
        // type 1, conversation otherwise. Otherwise UninitializedPropertyAccessException is
        // thrown.
        if (item.getMessageType() == 1) {
            UserProfileNavigator.navigate(activity, activity.accountManager.getUserId(), null)
        } else {
            val c = activity.conversation
            UserProfileNavigator.navigate(activity, c.userId, c.conversationId)
        }
    }

    private fun onMessageImageClick(
        adapter: MessageAdapter,
        activity: OrderDetailActivity,
        view: View,
        item: MessageEntity,
        itemPosition: Int
    ) {
        val images = adapter.getImages()
        // The loop runs over a copy, so changes to the adapter's list during the loop do not
        // affect it.
        val images2 = ArrayList(images)
        val browserBeans = ArrayList<ImageBrowserBean>()
        var startIndex = 0

        for (i in images2.indices) {
            val imageUri = images2[i]
            // If several entries share the message id, the last match wins. If none match,
            // browsing starts at index 0.
            if (item.getMessageId() == imageUri.message_id) {
                startIndex = i
            }
            val browserBean = ImageBrowserBean()
            browserBean.thumbUri = imageUri.thumbUri
            var originUri = imageUri.localUri
            // A local file is preferred over the remote URI when both exist, which avoids a
            // download for images sent from this device.
            if (originUri == null) {
                originUri = imageUri.remoteUri
            }
            browserBean.originUri = originUri
            browserBeans.add(browserBean)
        }

        ImageBrowseActivity.Companion.startWithTransition(
            activity,
            ImageBrowseActivity.Companion.buildIntent(activity, browserBeans, startIndex)
        )
    }

    private fun onMessageResend(
        adapter: MessageAdapter,
        activity: OrderDetailActivity,
        view: View,
        item: MessageEntity,
        position: Int
    ) {
        // The status is changed and the row redrawn before sending, so the row shows the new
        // status while the send is in progress.
        item.setStatus(1)
        adapter.notifyItemChanged(position)
        activity.sendMessage(item)
    }

    private fun onMarkPaidGuideShown(activity: OrderDetailActivity) {
        activity.scheduleBannerHide()
    }

    // 打开对方的用户资料
    private fun openConversation() {
        // Passes no conversation id, unlike the avatar click for a peer message.
        UserProfileNavigator.navigate(this, conversation.userId, null)
    }
}
