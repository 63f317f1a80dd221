package com.jalnevik.coincola.ui.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.lifecycleScope
import binding.AppealBarBinding
import binding.AppealBinding
import binding.BottomInputBinding
import binding.ChatBinding
import binding.ChatViewBinding
import binding.CommentedBuyerBinding
import binding.CountdownPanelBinding
import binding.CouponPanelBinding
import binding.HostingBinding
import binding.NoticePanelBinding
import binding.OrderDetailBinding
import binding.OrderDetailContentBinding
import binding.PayPanelBinding
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.lib.utils.FileUtils
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.lib.widget.highlight.HighLight
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.sdk.GoogleAdsReporter
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.ui.coupons.CouponBinder
import com.jalnevik.coincola.ui.coupons.CouponSelectDialog
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.utils.CouponDialogHelper
import com.jalnevik.coincola.view.dialog.BiometricPaymentGuideDialog
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.view.dialog.CustomerServiceDialog
import config.ChannelConfig
import io.reactivex.disposables.Disposable
import io.rong.imlib.RongIMClient
import java.io.File
import java.util.Timer
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import session.UserSession

class OrderDetailActivity :
        TopBackActivity<OrderDetailBinding>(),
        ImCacheListener,
        ImConnectionListener,
        PaymentPasswordDialog.PasswordInputListener, Injectable {


    @Inject
    lateinit var imRepository: ImRepository

    private val imCache: ImCache = ImCache.getInstance()
    private val accountManager: UserSession = UserSession.getInstance()

    private lateinit var rxPermissions: RxPermissions

    private var labels: List<String>? = null
    private var countdownTimer: Timer? = null

    private var countdownBase: Long = 0
    private var countdownSeconds: Long = 0
    private var lastWindowHeight: Int = 0
    private var expireSeconds: Long = 0
    private var minKeyboardHeight: Int = 0
    private var fixedHeight: Int = 0
    private var isBuyer = false
    private var tradeBean: AdvertiseTradeBean? = null

    // Content panel (header/status/footer)
    private var tradingDetailBinding: OrderDetailContentBinding? = null

    private var contentBinding: ChatBinding? = null
    private var footerBinding: BottomInputBinding? = null

    private var highLight: HighLight? = null

    private var hostingBinding: HostingBinding? = null
    private var messageAdapter2: MessageAdapter? = null

    private var inputVisible = false

    private var appealBinding: AppealBinding? = null

    private var presenter2: OrderPresenter2? = null
    private var appealPanel: OrderPresenter? = null

    // Action container
    private var actionView: ChatViewBinding? = null
    private var payPanel: PayPanelBinding? = null

    private var commentedBuyerBinding: CommentedBuyerBinding? = null

    private var appealBarBinding: AppealBarBinding? = null

    private var couponDialog: CouponSelectDialog? = null

    private var paymentDialog: PaymentPasswordDialog? = null

    private var couponEnabled: Boolean = false
    private var couponPanel: CouponPanelBinding? = null
    private var lastCoupon: SceneCouponBean? = null
    private var selectedCoupon: SceneCouponBean? = null
    private var couponList: List<SceneCouponBean>? = null

    private var photoFile: File? = null
    private var hasLoaded: Boolean = false

    private lateinit var gestureDetector: GestureDetectorCompat
    private lateinit var handler: ActivityHandler
    private var countdownPanel: CountdownPanelBinding? = null

    private var currentInputMode: Int = 0

    private var advertiseDetail: AdvertiseDetailBean? = null

    private var countdownDisposable: Disposable? = null

    private lateinit var conversation: Conversation
    private var conversationCreated: Boolean = false

    private var lastChatTime = 0L

    private var noticePanel: NoticePanelBinding? = null

    private var isActive = false
    private var chatId: String? = null

    /**
     * Any result from the launched screen is forwarded to onReloadResult without checking its
     * result code.
     */
    private val appealLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onReloadResult(
            result
        )
    }
    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                // On success the file created before launch holds the photo; it is sent as a
                // message and also added to the gallery.
                photoFile?.let { file ->
                    val imageUri = FileUtils.fileToUri(this, file)
                    sendImageMessage(imageUri)
                    insertImageToGallery(file)
                }
            } else {
                // On a cancelled or failed capture the placeholder file is deleted and the
                // reference cleared, so it is not reused later.
                photoFile?.delete()
                photoFile = null
            }
        }
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onPhotosPicked(
            it
        )
    }
    private var connectionStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extra must be a ConnectionStatus ordinal; a missing extra reads as 0, the first
            // constant, and any index outside values() throws here.
            val status = RongIMClient.ConnectionStatusListener.ConnectionStatus.values()[
                intent.getIntExtra("connection_status", 0)
            ]
            onConnectionStatusChanged(status)
        }
    }
    /**
     * Scoped to this activity, so the coupon state survives configuration changes.
     */
    private val viewModel by viewModels<CouponBinder>()

    /**
     * Lazy, so BiometricHelper is built only on the first biometric use; the getter below always
     * returns the same instance.
     */
    private val biometricHelperLazy = lazy { BiometricHelper(this) }
    private val biometricHelper get() = biometricHelperLazy.value

    /**
     * Elapsed time comes from the monotonic clock, so wall-clock changes cannot skew the
     * "order_confirm" timing.
     */
    private fun releaseCoin(orderId: String, password: String, isCheck: Boolean) {
        val start = SystemClock.elapsedRealtime()
        lifecycleScope.launch {
            updateActive(true)
            val result = RetrofitClient.getInstance().execute {
                RetrofitClient.getInstance().otcService.releaseCoin(orderId, password)
            } ?: return@launch
            if (result.isSuccess) {
                val data = result.getOrThrow()
                updateActive(false)
                paymentDialog?.setSuccess()
                showToast(getString(R.string.otc_trade_release_icon_successfully))
                updateTradeBean(data)
                // The duration covers the whole request, from before the coroutine started until
                // the response was handled.
                EventTracker2.trackTiming(
                    "order_confirm",
                    SystemClock.elapsedRealtime() - start,
                    true
                )
                // The biometric guide is only offered after a successful release with isCheck set
                // and on devices that report biometric support.
                if (isCheck) {
                    val biometricHelper = biometricHelper
                    if (biometricHelper.checkBiometricSupport()) {
                        // showIfAbsent keeps repeated releases from stacking several guide
                        // dialogs.
                        BiometricPaymentGuideDialog.showIfAbsent(supportFragmentManager)
                    }
                }
            } else {
                result.exceptionOrNull()?.let { error ->
                    updateActive(false)
                    paymentDialog?.setError(error.message)
                    EventTracker2.trackTiming(
                        "order_confirm", SystemClock.elapsedRealtime() - start, false, error.message
                    )
                }
            }
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    // Only reported for the Google Play channel
    private fun reportGoogleOrder(id: String) {
        // Comparison ignores case, so "Google" and "GOOGLE" also match.
        if (ChannelConfig.getChannel().equals("google", true)) {
            // Runs on the IO dispatcher to keep the report off the main thread; it is cancelled
            // with the activity's lifecycle.
            lifecycleScope.launch(Dispatchers.IO) {
                GoogleAdsReporter.reportOrder(this@OrderDetailActivity, id)
            }
        }
    }

    private fun releaseCoinFromBiometric(password: String, bioData: String, businessId: String) {
        lifecycleScope.launch {
            updateActive(true)
            val apiResult = RetrofitClient.getInstance().execute {
                RetrofitClient.getInstance().otcService.releaseCoinByBiometric(
                    password,
                    bioData,
                    businessId
                )
            }
            if (apiResult != null) {
                if (apiResult.isSuccess) {
                    val data = apiResult.getOrThrow()
                    showToast(getString(R.string.otc_trade_release_icon_successfully))
                    updateTradeBean(data)
                }
                // Errors are handled whether or not a success was also reported;
                // ApiResponseException shows the server message, anything else shows its own
                // message.
                apiResult.exceptionOrNull()?.let { error ->
                    if (error is ApiResponseException) {
                        showToast(error.version.message)
                        // Codes are acted on as the server returns them: 1206 disables biometrics
                        // for this bioData and updates the state through setBiometricDisabled;
                        // 1207 to 1209 remove the stored key and remember the credential again for
                        // "PAYMENT".
                        when (error.responseCode) {
                            1206 -> {
                                biometricHelper.disableBiometric(bioData)
                                setBiometricDisabled(password, false)
                            }

                            1207, 1208, 1209 -> {
                                biometricHelper.removeBiometricKey(bioData)
                                biometricHelper.rememberCredentialForTrade(bioData, "PAYMENT")
                            }
                        }
                    } else {
                        showToast(error.message)
                    }
                }
            }
            // Reached on every path, including a null result, so the busy state is always cleared.
            updateActive(false)
        }
    }


    /**
     * 绑定优惠券区域：
     * - 若允许优惠券且当前状态是“已下单/买家已付款”，
     *   则按买方或卖方已使用的优惠券填充文案并展示该区域
     * - 未使用优惠券时隐藏该区域并重新查询优惠券
     * - 否则隐藏该区域
     *
     * @param tradeBean 最新交易数据
     */
    private fun bindCouponSection(tradeBean: AdvertiseTradeBean) {
        // The coupon area only applies while the order is placed or paid by the buyer; any other
        // stage, or coupons switched off, hides it.
        if (!couponEnabled || (tradeBean.stage != Stage.PLACED_ORDER && tradeBean.stage != Stage.BUYER_PAID)) {
            tradingDetailBinding?.layoutCoupon?.visibility = View.GONE
            return
        }

        // 买方优先读取买方使用的优惠券，否则读取卖方的
        val buyer = tradeBean.buyer
        // The buyer's coupon is used only when this user is the buyer and the buyer object exists;
        // otherwise the seller's coupon is read, which may be null.
        val usedCoupon = if (isBuyer && buyer != null) {
            buyer.coupon
        } else {
            tradeBean.seller?.coupon
        }
        if (usedCoupon != null) {
            // Stored in lastCoupon so later coupon handling can refer to the coupon already
            // applied.
            lastCoupon = SceneCouponBean.conversion(usedCoupon)
            tradingDetailBinding?.let {
                CouponDialogHelper.bind(it.tvCoupon, lastCoupon)
                it.layoutCoupon.visibility = View.VISIBLE
            }
            return
        }
        // With no coupon used yet, the area stays hidden until the query for this trade returns.
        tradingDetailBinding?.layoutCoupon?.visibility = View.GONE
        viewModel.querySceneCoupons(
                null, null, null, tradeBean.id, 0, true
        )
    }

    private fun showPhraseDialog(phrase: String, id: Int) {
        val customerServiceDialog = CustomerServiceDialog(this)
        customerServiceDialog.setTitle(resources.getString(R.string.add_phrase))
        customerServiceDialog.setContent(phrase)
        customerServiceDialog.setOwnerActivity(this)
        customerServiceDialog.show()

        // Listeners are attached after show(); the confirm button forwards the dialog, id and
        // clicked view to onCustomerSentenceClick.
        customerServiceDialog.getConfirmButton().setOnClickListener {
            onCustomerSentenceClick(
                customerServiceDialog,
                id,
                this,
                it
            )
        }

        customerServiceDialog.getCancelButton().setOnClickListener {
            dismissDialogOnClick(
                customerServiceDialog,
                it
            )
        }

    }

    companion object Companion {
        private const val EXTRA_TRADE_ID = "trade_id"
        const val MATCH_TYPE = "match"
        const val COLLECT_TYPE = "collect"
        private const val EXTRA_TRADE = "trade"
        private const val EXTRA_GUIDED = "guided"
        private const val EXTRA_CHAT_ID = "chat_id"
        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"
        /**
         * For example, "a" and "b" are formatted as "a:b".
         */
        private const val FORMAT_KEY_VALUE = "%s:%s"
        private const val REQUEST_TAKE_PHOTO = 1
        private const val MODE_NONE = 0
        private const val OPTION_ONE_ALT = 1
        private const val MODE_KEYBOARD = 2
        private const val OPTION_THREE = 3

        /**
         * Create the intent with the given trade.
         */
        @JvmStatic
        fun createIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            // The trade is passed whole in the intent, so it must be serializable as an extra and
            // stay within the Binder transaction size limit.
            intent.putExtra(EXTRA_TRADE, tradeBean)
            return intent
        }

        /**
         * Create the intent with the given chat id.
         */
        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // isEmpty treats null and "" alike, so both are rejected.
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            } else {
                val intent = Intent(context, OrderDetailActivity::class.java)
                intent.putExtra(EXTRA_CHAT_ID, chatId)
                return intent
            }
        }
    }
}
