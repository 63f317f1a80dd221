package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.ui.ad.AdDetailActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import databinding.AppealBarBinding
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import kotlinx.coroutines.launch
import session.UserSession

class OrderDetailActivity : TopBackActivity<OrderDetailBinding>(), ImCacheListener,
    ImConnectionListener, PaymentPasswordDialog.PasswordInputListener, Injectable {

    companion object {
        private const val EXTRA_CHAT_ID = "chat_id"
        private const val MODE_KEYBOARD = 2
        const val COLLECT_TYPE = "collect"

        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent =
            Intent(context, OrderDetailActivity::class.java)
                .putExtra("trade", tradeBean)

        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // require throws IllegalArgumentException for a null or empty chat id, so no intent is
            // ever built without one.
            require(!chatId.isNullOrEmpty()) { "Chat id can't be empty!" }
            return Intent(context, OrderDetailActivity::class.java)
                .putExtra(EXTRA_CHAT_ID, chatId)
        }
    }

    private var tradeBean: AdvertiseTradeBean? = null

    private var couponEnabled: Boolean = false
    private var isBuyer: Boolean = false
    private var chatId: String? = null

    @Inject
    lateinit var imRepository: ImRepository
    private var tradingDetailBinding: OrderDetailContentBinding? = null
    private var contentBinding: ChatBinding? = null
    private var footerBinding: BottomInputBinding? = null
    private var messageAdapter2: MessageAdapter? = null

    private var messageAdapter: OrderPresenter2? = null
    private lateinit var conversation: Conversation
    private val takePictureLauncher: ActivityResultLauncher<Uri>
    private val intentLauncher: ActivityResultLauncher<Intent>
    private val viewModel: Lazy<ViewModel>
    private val imCache: ImCache
    private val accountManager: UserSession
    private var countdownDisposable: Disposable? = null
    private var lastTimestamp: Long = 0L
    private var appealBarBinding: AppealBarBinding? = null
    private var hasLoaded: Boolean = false


    @SuppressLint("SetTextI18n")
    private fun setTradeDataToView(bean: AdvertiseTradeBean?) {

        // The appeal bar is inflated once and reused on later refreshes. It is not attached here
        // because it is added to flActionContainer below.
        if (appealBarBinding == null) {
            appealBarBinding = AppealBarBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }
        // bean must be non-null; every later use of bean in this method relies on this assertion.
        val releaseText = getString(R.string.otc_trade_release_icon) + " " + bean!!.crypto_currency
        appealBarBinding!!.tvRelease.apply {
            text = releaseText
            setOnClickListener {
                showReleaseDialog(bean.id)
            }
        }

        // The complaint deadline is compared with currentTimeMillis, so it is epoch milliseconds.
        val complaintLimitTimestamp = bean.complaint_limit_timestamp
        val now = System.currentTimeMillis()
        val diff = complaintLimitTimestamp - now
        // The countdown starts only while the deadline is ahead and none is running, so repeated
        // refreshes never stack countdowns.
        if (diff > 0 && countdownDisposable == null) {
            appealBarBinding!!.tvAppeal.text = getString(R.string.common_appeal) + " " + TimeUtil.format(diff, "mm:ss")
            // Integer division drops the remainder, so a diff of 90500 ms starts a 90 second
            // countdown, while the label above shows 01:30.
            val secs = diff / 1000
            startAppealCountdown(secs)
        } else {
            appealBarBinding!!.tvAppeal.text = getString(R.string.common_appeal)
        }
        appealBarBinding!!.tvAppeal.setOnClickListener {
            onAppealButtonClick(bean, it)
        }

        // Clearing first detaches the reused bar, so adding its root again does not fail because
        // it already has this parent.
        tradingDetailBinding!!.flActionContainer.apply {
            removeAllViews()
            addView(appealBarBinding!!.root)
        }

    }

    private fun openAdDetail(adBean: AdvertiseDetailBean) {
        ActivityNavigator.start(this, AdDetailActivity.createIntent(this, adBean.id))
    }

    // Pays with biometrics when they are enabled for this account, otherwise falls back
    private fun authenticatePayment(id: String) {
        lifecycleScope.launch {
            val accountId = UserSession.getInstance().userId
            val identifier = biometricHelper.getIdentifier(accountId)
            val isEnabled = biometricHelper.checkEnable(identifier, "PAYMENT")
            if (isEnabled) {
                fetchChat(id, identifier)
            } else {
                handleGuidedId(id, biometricHelper.checkBiometricSupport())
            }
        }
    }

    private fun setCouponView(couponBean: SceneCouponBean?) {
        val couponId: String?
        val action: String
        // A null coupon means the current coupon is unbound, and no coupon id is sent.
        if (couponBean != null) {
            couponId = couponBean.id
            action = "BIND"
        } else {
            couponId = null
            action = "UNBIND"
        }
        showLoadingDialog()
        // tradeBean must already be set, or this throws.
        getCouponViewModel().setCouponBinding(action, tradeBean!!.id, couponId)
    }

    /**
     * bean must be non-null, and conversation must be initialized before this runs.
     */
    private fun fillConversation(bean: AdvertiseTradeBean?) {
        conversation.advertiserId = bean!!.advertiser_id
        conversation.apply {
            // When the current user is the buyer, the seller is the counterparty; otherwise the
            // buyer is.
            if (bean.buyer.id == accountManager.userId) {
                setType("BUY")
                counterpartyId = bean.seller.id
                counterpartyImId = bean.seller.im_id
                counterpartyName = bean.seller.name
                counterpartyAvatar = bean.seller.avatar
            } else {
                setType("SELL")
                counterpartyId = bean.buyer.id
                counterpartyImId = bean.buyer.im_id
                counterpartyName = bean.buyer.name
                counterpartyAvatar = bean.buyer.avatar
            }
            tradeId = bean.id
            groupId = bean.group_id
            stage = bean.stage
            rawStage = bean.raw_stage
            cryptoCurrency = bean.crypto_currency
            currency = bean.currency
            paymentProviders = bean.payment_providers
            // toPlainString keeps decimal values out of exponent notation. Null values stay null.
            amount = bean.amount?.toPlainString()
            quantity = bean.quantity?.toPlainString()
            price = bean.price?.toPlainString()
            updatedAt = System.currentTimeMillis()
        }
        imCache.saveConversation(conversation, null)
        // This reads the type set above, so it must follow the apply block.
        isBuyer = TextUtils.equals(conversation.type, "BUY")
        // Coupons are enabled only when the current user is the advertiser of this trade.
        couponEnabled = TextUtils.equals(conversation.advertiserId, accountManager.userId)

        // Trade side of the advertiser
        chatId = if (bean.advertiser_id == bean.buyer.id) "BUY" else "SELL"
    }

    private fun hideTradingViews() {
        tradingDetailBinding!!.ivFlex.visibility = View.GONE
        tradingDetailBinding!!.line1.visibility = View.GONE
        tradingDetailBinding!!.flActionContainer.removeAllViews()
    }

}
