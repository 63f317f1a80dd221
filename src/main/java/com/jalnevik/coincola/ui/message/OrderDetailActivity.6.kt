package com.jalnevik.coincola.ui.message

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.Resource
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.ui.coupons.CouponBinder
import com.jalnevik.coincola.ui.help.TradeAppealActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.utils.CouponDialogHelper
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import databinding.AppealBinding
import databinding.BottomInputBinding
import databinding.ChatBinding
import databinding.NoticeBinding
import databinding.OrderDetailBinding
import databinding.OrderDetailContentBinding
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.regex.Pattern
import javax.inject.Inject
import kotlinx.coroutines.launch
import session.UserSession

class OrderDetailActivity: TopBackActivity<OrderDetailBinding>(), ImCacheListener, ImConnectionListener,
    PaymentPasswordDialog.PasswordInputListener, Injectable {
    @Inject
    lateinit var imRepository: ImRepository
    private lateinit var conversation: Conversation
    private val accountManager: UserSession = UserSession.getInstance()
    private var messageAdapter: MessageAdapter? = null
    private var isActive = false
    private var tradingDetailBinding: OrderDetailContentBinding? = null
    private var chatBinding: ChatBinding? = null
    private var footerBinding: BottomInputBinding? = null
    private var noticePanel: NoticeBinding? = null
    private var appealPanel: AppealBinding? = null
    private var tradePopup: TradePopup? = null
    private var tradeDialog: TradeDialog? = null
    private var couponEnabled = false
    private var tradeBean: AdvertiseTradeBean? = null
    private var isBuyer = false
    private val imCache: ImCache = ImCache.getInstance()
    private var countdownDisposable: Disposable? = null
    private var appealRemainingMillis: Long = 0
    private var photoFile: File? = null
    private val couponViewModel: CouponBinder by viewModels()
    private val appealLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private val takePhotoLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { }
    private val pickImageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    private fun initData() {
        val chatId: String
        // A chat id takes precedence over a trade bean. When neither extra is present, the method
        // returns before any coupon observers are registered.
        if (intent.hasExtra("chat_id")) {
            chatId = intent.getStringExtra("chat_id")!!
        } else if (intent.hasExtra("trade")) {
            tradeBean = intent.getParcelableExtra("trade")
            chatId = tradeBean!!.chat_id
        } else {
            Logger.e("cc-im", "Intent data error!")
            ErrorReporter.report(IllegalArgumentException("Intent data error!"))
            tipHelper.text("Intent data error!").show()
            return
        }

        // 从本地数据库获取聊天数据
        val cached: Conversation? = imCache.getConversation(chatId)
        // A chat that is not in the local cache starts empty, stamped with the current time. No
        // history is loaded for it, and couponEnabled and isBuyer keep their false defaults.
        if (cached == null) {
            conversation = Conversation(chatId)
            conversation.timestamp = System.currentTimeMillis()
            // The adapter must already exist before this method runs.
            messageAdapter!!.setConversation(conversation)
        } else {
            conversation = cached
            messageAdapter!!.setConversation(conversation)
            // A stored pay time that is not all digits is dropped
            if (!TextUtils.isEmpty(conversation.payTime)) {
                // The empty case is handled above, so this pattern only decides whether a
                // non-empty pay time is made up entirely of digits.
                val p = Pattern.compile("\\d*")
                val m = p.matcher(conversation.payTime)
                if (!m.matches()) {
                    conversation.payTime = null
                }
            }
            // Coupons apply only when the current user is the seller of this conversation.
            this.couponEnabled = TextUtils.equals(conversation.sellerId, accountManager.getUserId())
            this.isBuyer = TextUtils.equals(conversation.getTradeType(), "BUY")
            resetTradeState()

            conversation.page = 0
            lifecycleScope.launch {
                runCatching {
                    imCache.loadMessages(conversation.id, conversation.page)
                }.onSuccess { messageList ->
                    conversation.unreadCount = 0
                    // The id is spread into the vararg parameter of clearUnread.
                    val ss = arrayOf(conversation.id)
                    imCache.clearUnread(*ss)
                    if (messageList.isNotEmpty()) {
                        // A first page holding fewer than 20 messages, or none at all, means the
                        // history is fully loaded, so the chat is marked active straight away.
                        if (messageList.size < 20) {
                            setActive(true)
                        }
                        messageAdapter!!.addMessages(messageList)
                        // The next load continues from page 1. If the load fails, the page stays
                        // at 0 and the unread count is left untouched.
                        conversation.page = 1
                    } else {
                        setActive(true)
                    }
                }.onFailure { e ->
                    ErrorReporter.report(e)
                    Logger.w("cc-im", e.message)
                    showToast(e.message)
                }
            }
        }
        // With a trade bean, the detail view is filled from the bean first and then refreshed by
        // the advertisement load. Without one, only the load runs.
        val bean = tradeBean
        if (bean == null) {
            loadAdvertisement()
        } else {
            fillConversation(bean)
            bindTradeDetail(tradeBean)
            tipHelper.showProgress()
            loadAdvertisement()
        }

        // The loading dialog is dismissed for every result, whether it succeeded or failed.
        couponViewModel.sceneCouponResult().observe(this, androidx.lifecycle.Observer { resource ->
            dismissLoadingDialog()
            if (resource is Resource.Success) {
                val sceneList = resource.data
                if (sceneList.coupons?.isNotEmpty() == true) {
                    applyCoupons(sceneList.coupons!!)
                    setTradeList(sceneList.coupons!!)
                }
            } else if (resource is Resource.Error) {
                showToast(resource.throwable.message)
            }
        })
        couponViewModel.couponCheckResult().observe(this, androidx.lifecycle.Observer { resource ->
            if (resource is Resource.Success) {
                val sceneList = resource.data
                if (sceneList.coupons?.isNotEmpty() == true) {
                    applyCoupons(sceneList.coupons!!)
                    tradingDetailBinding?.couponLayout?.visibility = View.VISIBLE
                } else {
                    tradingDetailBinding?.couponLayout?.visibility = View.GONE
                }
            }
            // 不用处理错误信息
        })
        couponViewModel.bindCouponResult().observe(this, androidx.lifecycle.Observer { resource ->
            dismissLoadingDialog()
            if (resource is Resource.Success) {
                setSceneCoupon(getSceneCoupon())
                tradingDetailBinding?.let { binding ->
                    CouponDialogHelper.bindCouponText(binding.tvCoupon, getCouponBean())
                }
            } else if (resource is Resource.Error) {
                showToast(resource.throwable.message)
            }
        })
    }

    private fun openTradeAppeal(bean: AdvertiseTradeBean) {
        // The counterpart role is passed as "BUYER" or "SELLER", based on isBuyer.
        appealLauncher.launch(TradeAppealActivity.newIntent(this, if (isBuyer) "BUYER" else "SELLER", bean))
    }

    private fun clearTradeActions() {
        tradingDetailBinding!!.ivFlex.visibility = View.GONE
        tradingDetailBinding!!.line1.visibility = View.GONE
        tradingDetailBinding!!.actionContainer.removeAllViews()
    }

    private fun hideTradeActions() {
        tradingDetailBinding!!.ivFlex.visibility = View.GONE
        tradingDetailBinding!!.line1.visibility = View.GONE
        tradingDetailBinding!!.actionContainer.removeAllViews()
    }

    @SuppressLint("SetTextI18n")
    private fun showAppealCard(tradeBean: AdvertiseTradeBean) {
        // The panel is inflated once and reused. Its click listeners are rebound on each call so
        // they act on the latest trade bean.
        if (appealPanel == null) {
            appealPanel = AppealBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }
        appealPanel!!.tvContact.setOnClickListener { view: View ->
            onTradeChatClick(tradeBean, view)
        }
        appealPanel!!.tvRemindPaid.setOnClickListener { view: View ->
            onRemindPaidClick(tradeBean, view)
        }

        // A negative value means the appeal window has already closed. For example, a limit 90 000
        // ms away shows "01:30" and starts a 90-second countdown.
        val remainingMillis: Long = tradeBean.complaint_limit_timestamp - System.currentTimeMillis()
        // A countdown that is already running is never restarted, so repeated calls only refresh
        // the listeners and fall back to the plain label.
        if (remainingMillis > 0 && countdownDisposable == null) {
            appealPanel!!.tvAppeal.text =  getString(R.string.common_appeal) + " "+ TimeUtil.format(remainingMillis, "mm:ss")
            startAppealCountdown(remainingMillis / 1000)
        } else {
            appealPanel!!.tvAppeal.setText(R.string.common_appeal)
        }
        appealPanel!!.tvAppeal.setOnClickListener { view: View ->
            onAppealClick(tradeBean, view)
        }

        // The container holds a single card at a time. Clearing it first also detaches the reused
        // panel, because a view cannot be added to a second parent.
        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(appealPanel!!.root)
    }

    @SuppressLint("SetTextI18n")
    private fun showReleaseCard(tradeBean: AdvertiseTradeBean) {
        if (noticePanel == null) {
            noticePanel = NoticeBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }
        noticePanel!!.tvRelease.text = (resources.getString(R.string.otc_trade_release_icon) + " "
                + tradeBean.crypto_currency)
        noticePanel!!.tvRelease.setOnClickListener { view: View ->
            onCancelOrderClick(tradeBean, view)
        }
        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(noticePanel!!.root)
    }

    companion object {
        const val COLLECT = "collect"
        private const val TAKE_PHOTO_PATH = "take_photo_path"
        private const val MSG_WHAT = 2

        @JvmStatic
        fun intentForTrade(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
            return intent
        }

        @JvmStatic
        fun intentForChat(context: Context, chatId: String?): Intent {
            // Null and empty ids are both rejected here, so initData never receives an empty
            // chat_id through this factory.
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            }
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("chat_id", chatId)
            return intent
        }
    }

}
