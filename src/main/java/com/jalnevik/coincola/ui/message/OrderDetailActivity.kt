/*
 * Drives the order chat screen for one peer-to-peer trade conversation: it resolves a chat id from
 * the launching intent, loads either an advertisement (chat before ordering) or a trade through
 * imRepository, and rebuilds the header, stage text, countdown and bottom action panel from
 * whichever one arrives. The fields advertiseDetail and tradeBean decide which mode is shown, and
 * each binder clears the other field. bindTrade stores a fresh trade, persists its stage into
 * conversation and re-renders the stage and coupon views. Chat messages flow through
 * MessageAdapter and ImCache and are sent via ImSdkHub, whose callbacks are relaunched on
 * lifecycleScope; incoming messages arrive through ImCacheListener callbacks that may trigger a
 * reload. onCreate must run setupMessageList before initData, because initData dereferences
 * messageAdapter and every later step reads the conversation that initData assigns.
 */
package com.jalnevik.coincola.ui.message

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.SimpleAdapter
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixsafen.android.sdk.capture.utils.isNotNullOrEmpty
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.common.ImageBrowserBean
import com.jalnevik.coincola.bean.common.MaterialBean
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.otc.AdapterConstrain
import com.jalnevik.coincola.bean.otc.FrequentSentenceBean
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.bean.otc.Stage
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.bean.otc.advertise.AdvertiserBean
import com.jalnevik.coincola.bean.otc.chat.ImageMessageContent
import com.jalnevik.coincola.bean.otc.order.AdvertiseTradeBean
import com.jalnevik.coincola.bean.otc.order.OrderCancelReason
import com.jalnevik.coincola.databinding.AppealBarBinding
import com.jalnevik.coincola.databinding.AppealBinding
import com.jalnevik.coincola.databinding.BottomInputBinding
import com.jalnevik.coincola.databinding.ChatBinding
import com.jalnevik.coincola.databinding.ChatViewBinding
import com.jalnevik.coincola.databinding.CommentedBuyerBinding
import com.jalnevik.coincola.databinding.CountdownBinding
import com.jalnevik.coincola.databinding.HostingBinding
import com.jalnevik.coincola.databinding.NoticeBinding
import com.jalnevik.coincola.databinding.OrderActionPanelBinding
import com.jalnevik.coincola.databinding.OrderDetailBinding
import com.jalnevik.coincola.databinding.OrderDetailContentBinding
import com.jalnevik.coincola.databinding.WaitCommentBuyerBinding
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.event.EventBus
import com.jalnevik.coincola.lib.utils.FileUtils
import com.jalnevik.coincola.lib.utils.GalleryUtil
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.ViewUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.lib.utils.rxjava.RxSchedulers
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.lib.widget.highlight.HighLight
import com.jalnevik.coincola.lib.widget.highlight.position.BottomPosition
import com.jalnevik.coincola.lib.widget.highlight.position.TopPosition
import com.jalnevik.coincola.lib.widget.highlight.shape.HighlightShape
import com.jalnevik.coincola.model.cache.im.ImCache
import com.jalnevik.coincola.model.cache.im.ImCacheListener
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.db.otc.Conversation
import com.jalnevik.coincola.model.db.otc.MessageEntity
import com.jalnevik.coincola.model.network.retrofit.ApiCallback
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.otc.ad.AdvertiseTradeResponse
import com.jalnevik.coincola.model.repository.im.ImRepository
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.sdk.GoogleAdsReporter
import com.jalnevik.coincola.sdk.ImConnectionListener
import com.jalnevik.coincola.sdk.ImSdkHub
import com.jalnevik.coincola.sdk.ImSendCallback
import com.jalnevik.coincola.support.BaseObserver
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.ViewAnimUtils
import com.jalnevik.coincola.support.base.Resource
import com.jalnevik.coincola.support.base.TopBackActivity
import com.jalnevik.coincola.support.biometric.BiometricCipher
import com.jalnevik.coincola.support.biometric.BiometricHelper
import com.jalnevik.coincola.support.view.ListDividerDecoration
import com.jalnevik.coincola.ui.ad.AdDetailActivity
import com.jalnevik.coincola.ui.common.ImageBrowseActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.coupons.CouponBinder
import com.jalnevik.coincola.ui.help.AdvertiseReportActivity
import com.jalnevik.coincola.ui.help.TradeAppealActivity
import com.jalnevik.coincola.ui.message.adapter.MessageAdapter
import com.jalnevik.coincola.ui.message.adapter.MessageHolderFactory
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.ui.zendesk.HelpCenterActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.CouponDialogHelper
import com.jalnevik.coincola.utils.GestureUtils
import com.jalnevik.coincola.utils.OtcStageUtils
import com.jalnevik.coincola.utils.PaymentFormatter
import com.jalnevik.coincola.utils.TradeTypeConverter
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.utils.UserProfileNavigator
import com.jalnevik.coincola.view.SpacingItemDecoration
import com.jalnevik.coincola.view.dialog.BiometricPaymentGuideDialog
import com.jalnevik.coincola.view.dialog.CustomerServiceDialog
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.dialog.PaymentPasswordDialog
import com.jalnevik.coincola.view.textChangeWithAfter
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.trello.rxlifecycle3.android.ActivityEvent
import com.jalnevik.coincola.lib.utils.AppUtils
import config.HelpUrls
import device.DeviceUtils
import guide.GuideStore
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.math.RoundingMode
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.inject.Inject
import kotlin.Lazy
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import session.UserSession

/**
 * Implements ImCacheListener (onChatUpdated, onMessageReceived), ImConnectionListener
 * (onConnectionStatusChanged) and PaymentPasswordDialog.PasswordInputListener, whose
 * onPasswordEntered starts releaseCoin once the user has typed a password.
 */
class OrderDetailActivity :
        TopBackActivity<OrderDetailBinding>(),
        ImCacheListener,
        ImConnectionListener,
        PaymentPasswordDialog.PasswordInputListener, Injectable {
    /**
     * Injected repository used by loadAdvertisement for getAdOrTrade and getUserByImId, and by the
     * IM error and status handlers to log out, reset, disconnect or refresh the token.
     */
    @Inject
    lateinit var imRepository: ImRepository

    /**
     * Shared cache for conversations and messages; stage changes, read flags, sent and edited tip
     * messages and message pages all go through it.
     */
    private val imCache: ImCache = ImCache.instance

    /**
     * Session of the signed-in user; its userId decides the side in fillConversation and whether
     * the user is the advertiser (couponEnabled).
     */
    private val accountManager: UserSession = UserSession.getInstance()

    /**
     * Created in onCreate; requestImagePermission and requestCameraPermission use it, so neither
     * may run before onCreate.
     */
    private lateinit var rxPermissions: RxPermissions

    /**
     * Message templates fetched in showChatBeforeOrderBottom; the collapsed panel shows only the
     * first entry and the expanded panel shows all of them.
     */
    private var labels: List<String>? = null

    /**
     * Timer that posts what=1 ticks to handler once a second while a placed order counts down;
     * renderTradeStage cancels and nulls it before it may start a new one, and onDestroy cancels
     * it too.
     */
    private var countdownTimer: Timer? = null

    private var countdownBase: Long = 0

    /**
     * Seconds left on the placed-order countdown; ActivityHandler reads and decrements it on every
     * tick and treats zero or less as expiry, and onStart recomputes it from countdownEndMillis.
     */
    private var countdownSeconds: Long = 0

    /**
     * Last visible window height seen by onGlobalLayoutChanged; 0 means no measurement yet, so the
     * first layout pass only records it.
     */
    private var lastWindowHeight: Int = 0

    /**
     * Hosting window in seconds, derived in renderTradeStage from hostingMilliseconds;
     * handleSystemMessage uses it to rebuild an expiration when an expired trade comes back as a
     * placed order.
     */
    private var expireSeconds: Long = 0

    /**
     * Set in onCreate to a third of SystemUtils.getScreenDisplay(this)[1]; a change in visible
     * height at least this large counts as the keyboard opening or closing.
     */
    private var minKeyboardHeight: Int = 0

    /**
     * Last measured keyboard height in pixels, read from DeviceUtils in onCreate and saved back
     * when onGlobalLayoutChanged measures a new value; the frequent-sentence panel takes this
     * height so it fills the keyboard's space.
     */
    private var fixedHeight: Int = 0

    /**
     * True when the conversation side is BUY. It picks the buyer or seller texts, panels, sentence
     * source and role strings, and it is recomputed wherever the side is set.
     */
    internal var isBuyer = false

    /**
     * Current trade, or null while the screen shows an advertisement; many handlers dereference it
     * with !! and so only work in trade mode.
     */
    internal var tradeBean: AdvertiseTradeBean? = null

    // Content panel (header/status/footer)
    private var tradingDetailBinding: OrderDetailContentBinding? = null

    /**
     * Advertisement card, inflated once in bindAdvertise into layoutAdContainer.
     */
    private var contentBinding: ChatBinding? = null

    /**
     * Chat input bar, inflated once by setupChatInputBar; it replaces the template panel in
     * bottomContainer.
     */
    internal var footerBinding: BottomInputBinding? = null

    /**
     * Guide overlay currently shown, if any; onNextClick advances it or removes it.
     */
    private var highLight: HighLight? = null

    /**
     * Buyer panel for PLACED_ORDER with the cancel and mark-paid buttons; the buyer guides return
     * early while it is null, because their second step highlights its right button.
     */
    private var hostingBinding: HostingBinding? = null

    /**
     * Created in setupMessageList; initData and several senders use it with !!, so
     * setupMessageList must run first.
     */
    internal var messageAdapter: MessageAdapter? = null

    /**
     * Set by switchInputMode and cleared when the keyboard opens; if the keyboard then closes
     * while it is false, onGlobalLayoutChanged restores the detail panel and resets the mode to 0.
     */
    private var inputVisible = false

    /**
     * Buyer panel for BUYER_PAID; startAppealCountdown writes to its tvAppeal first and falls back
     * to appealBarBinding when it is null.
     */
    private var appealBinding: AppealBinding? = null

    private var presenter2: OrderPresenter2? = null

    /**
     * Adapter of the four frequent sentences; created once in initFrequentSentences and refilled
     * by updateSentencesUi.
     */
    private var appealPanel: OrderPresenter? = null

    // Action container
    private var actionView: ChatViewBinding? = null

    /**
     * Buyer panel shown for SELLER_CONFIRMED and SELLER_COMMENTED.
     */
    private var payPanel: WaitCommentBuyerBinding? = null

    /**
     * Panel shown by setBottomBar for the comment and finished stages.
     */
    private var commentedBuyerBinding: CommentedBuyerBinding? = null

    /**
     * Seller panel for BUYER_PAID, holding the release and appeal buttons.
     */
    private var appealBarBinding: AppealBarBinding? = null

    /**
     * Kept so that showCouponDialog can skip opening a second dialog while one is still showing.
     */
    private var couponDialog: Dialog? = null

    /**
     * Last password dialog opened; releaseCoin reports success or the error message into it.
     */
    private var paymentDialog: PaymentPasswordDialog? = null

    /**
     * True when the signed-in user is the advertiser of this chat; it gates the coupon area and
     * the fee row, and checkIsSeller returns it.
     */
    private var couponEnabled: Boolean = false

    /**
     * Seller panel for CLOSED trades; its button opens the restart-trade confirmation.
     */
    private var couponPanel: OrderActionPanelBinding? = null

    /**
     * Coupon currently bound to the trade; the coupon dialog preselects it and tvCoupon shows it.
     */
    private var lastCoupon: SceneCouponBean? = null

    /**
     * Coupon picked in the dialog but not yet confirmed; bindCouponResult copies it into
     * lastCoupon only when the bind request succeeds.
     */
    private var selectedCoupon: SceneCouponBean? = null

    /**
     * Coupons from the last non-empty query; loadCouponsOrShow reuses them instead of querying
     * again.
     */
    private var couponList: List<SceneCouponBean>? = null

    /**
     * Target file of a pending camera capture; saved across recreation under take_photo_path so
     * the capture result can still find it.
     */
    private var photoFile: File? = null

    /**
     * Set once the real-name tip has been added, so sendRealNameTip adds it at most once per
     * activity instance.
     */
    private var hasLoaded: Boolean = false

    /**
     * Created in onCreate; the message list forwards its touches here so that a tap or fling
     * collapses the input.
     */
    private lateinit var gestureDetector: GestureDetectorCompat

    /**
     * Main-looper handler created in onCreate; it receives countdown ticks and the delayed banner,
     * finish and reload tasks, all of which onDestroy clears.
     */
    internal lateinit var handler: ActivityHandler

    /**
     * Seller panel for SELLER_CONFIRMED and BUYER_COMMENTED, whose button posts feedback.
     */
    private var countdownPanel: CountdownBinding? = null

    /**
     * Active input mode, one of MODE_NONE, MODE_FREQUENT_SENTENCES, MODE_KEYBOARD or 3 for the
     * more panel; switchInputMode ignores a request equal to it, and back press returns to 0
     * before the screen closes.
     */
    private var currentInputMode: Int = 0

    /**
     * Advertisement shown in the mode before ordering; bindTrade and both loaders clear it, so
     * after a load at most one of it and tradeBean is set.
     */
    private var advertiseDetail: AdvertiseDetailBean? = null

    /**
     * Subscription of the appeal countdown; while it is non-null the appeal panels start no second
     * countdown, and onDestroy disposes it. It is not cleared on completion, so later panels in
     * the same instance show the plain appeal label.
     */
    private var countdownDisposable: Disposable? = null

    /**
     * Conversation row for this chat, assigned in initData either from the cache or as a new row
     * keyed by the chat id; almost every method reads it.
     */
    internal lateinit var conversation: Conversation

    /**
     * Makes EventTracker.trackAdvertise run once per instance, whichever of bindAdvertise or
     * bindTradeDetail runs first.
     */
    private var conversationCreated: Boolean = false

    private var lastChatTime = 0L

    private var noticePanel: NoticeBinding? = null

    /**
     * Set when a loaded message page is empty or holds fewer than 20 messages; onNewIntent clears
     * it.
     */
    private var isActive = false

    /**
     * Trade side string: fillConversation sets it to BUY or SELL from the advertiser's side in the
     * trade, and loadAdvertisement sets it from the ad's trade type; renderTradeStage and the
     * tracking calls read it.
     */
    private var chatId: String? = null

    /**
     * Launches the appeal screen; an OK result reloads the order through onReloadResult.
     */
    private val appealLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onReloadResult(this, result)
    }

    /**
     * On success sends the captured file as an image message and copies it to the gallery; on
     * cancel or failure deletes the empty file created before launching and forgets it.
     */
    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                photoFile?.let { file ->
                    val imageUri = FileUtils.fileToUri(this, file)
                    sendImageMessage(imageUri)
                    insertImageToGallery(file)
                }
            } else {
                photoFile?.delete()
                photoFile = null
            }
        }

    /**
     * Handled like imagePickerLauncher: onPhotosPicked sends the picked images.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onPhotosPicked(this, it)
    }

    /**
     * Receives broadcast IM connection changes. The int extra is used as an index into
     * ConnectionStatus.values(), defaulting to 0 when it is absent, so the sender must put an
     * ordinal of this same enum.
     */
    private var connectionStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = RongIMClient.ConnectionStatusListener.ConnectionStatus.values()[
                intent.getIntExtra("connection_status", 0)
            ]
            onConnectionStatusChanged(status)
        }
    }

    /**
     * Coupon view model used by bindCouponSection for the availability check.
     */
    private val viewModel by viewModels<CouponBinder>()

    /**
     * Built on first use, so the helper only exists once a payment or release path needs it.
     */
    private val biometricHelperLazy = lazy { BiometricHelper(this) }

    private val biometricHelper get() = biometricHelperLazy.value

    /**
     * Releases the coin for orderId with the typed password through ReleaseCoinCoroutine. On
     * success the dialog is marked done, the returned trade is rebound and, if isCheck holds and
     * the device supports biometrics, the biometric payment guide is offered. On failure the error
     * text goes into the password dialog. The time since start is tracked as order_confirm in both
     * outcomes.
     */
    private fun releaseCoin(orderId: String, password: String, isCheck: Boolean) {
        val start = SystemClock.elapsedRealtime()
        lifecycleScope.launch {
            toggleLayoutState(true)
            // A null from request ends the coroutine after hiding the loading dialog, leaving the
            // password dialog as it was.
            val result = RetrofitClient.instance.request {
                ReleaseCoinCoroutine.run(it, orderId, password)
            } ?: run { toggleLayoutState(false); return@launch }
            if (result.isSuccess) {
                val data = result.getOrThrow()
                toggleLayoutState(false)
                paymentDialog?.setSuccess()
                showToast(getString(R.string.otc_trade_release_icon_successfully))
                bindTrade(data)
                EventTracker2.trackEvent(
                    "order_confirm",
                    SystemClock.elapsedRealtime() - start,
                    true
                )
                // isCheck is the guided flag the password dialog was opened with:
                // authenticatePayment sets it from checkBiometricSupport, and the biometric error
                // path for code 1206 sets it to false.
                if (isCheck) {
                    val biometricHelper = biometricHelper
                    if (biometricHelper.checkBiometricSupport()) {
                        BiometricPaymentGuideDialog.show(supportFragmentManager)
                    }
                }
            } else {
                result.exceptionOrNull()?.let { error ->
                    toggleLayoutState(false)
                    paymentDialog?.setError(error.message)
                    EventTracker2.trackEvent(
                        "order_confirm", SystemClock.elapsedRealtime() - start, false, error.message
                    )
                }
            }
        }
    }

    /**
     * Negative-button handler of the release confirmation; it only dismisses.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    // Only reported for the Google Play channel
    private fun reportGoogleOrder(id: String) {
        // The channel comparison ignores case. The report runs on Dispatchers.IO inside
        // lifecycleScope, so it is cancelled if the activity is destroyed first.
        if (AppUtils.getChannel().equals("google", true)) {
            lifecycleScope.launch(Dispatchers.IO) {
                GoogleAdsReporter.reportOrder(this@OrderDetailActivity, id)
            }
        }
    }

    /**
     * Confirms the release with biometric data instead of a typed password. On success the new
     * trade is rebound. On an ApiResponseException the message is shown; code 1206 disables
     * biometrics for bioData and reopens the password dialog with guided false, while 1207, 1208
     * and 1209 delete the stored key and mark biometric payment disabled. The loading dialog is
     * dismissed at the end in every outcome, a null result included.
     */
    internal fun releaseCoinFromBiometric(password: String, bioData: String, businessId: String) {
        lifecycleScope.launch {
            toggleLayoutState(true)
            val apiResult = RetrofitClient.instance.request {
                ConfirmTradeFromBioRequest(
                    password,
                    bioData,
                    businessId
                )(it)
            }
            if (apiResult != null) {
                if (apiResult.isSuccess) {
                    val data = apiResult.getOrThrow()
                    showToast(getString(R.string.otc_trade_release_icon_successfully))
                    bindTrade(data)
                }
                apiResult.exceptionOrNull()?.let { error ->
                    if (error is ApiResponseException) {
                        showToast(error.message)
                        when (error.getResponseCode()) {
                            1206 -> {
                                biometricHelper.disableBiometric(bioData)
                                showPaymentPassword(password, false)
                            }

                            1207, 1208, 1209 -> {
                                BiometricCipher.deleteKey(bioData)
                                biometricHelper.setBiometricDisabled(bioData, "PAYMENT")
                            }
                        }
                    } else {
                        showToast(error.message)
                    }
                }
            }
            toggleLayoutState(false)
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
        // Example: an advertiser (couponEnabled) viewing a BUYER_PAID trade passes this check,
        // while the same user at SELLER_CONFIRMED gets the area hidden.
        if (!couponEnabled || (tradeBean.stage != Stage.PLACED_ORDER && tradeBean.stage != Stage.BUYER_PAID)) {
            tradingDetailBinding?.layoutCoupon?.visibility = View.GONE
            return
        }

        // 买方优先读取买方使用的优惠券，否则读取卖方的
        val buyer = tradeBean.buyer
        val usedCoupon = if (isBuyer && buyer != null) {
            buyer.coupon
        } else {
            tradeBean.seller?.coupon
        }
        if (usedCoupon != null) {
            lastCoupon = SceneCouponBean.conversion(usedCoupon)
            tradingDetailBinding?.let {
                CouponDialogHelper.bindCoupon(it.tvCoupon, lastCoupon)
                it.layoutCoupon.visibility = View.VISIBLE
            }
            return
        }
        tradingDetailBinding?.layoutCoupon?.visibility = View.GONE
        // The final flag is true here, while loadCouponsOrShow passes false before opening the
        // selection dialog; the couponCheckResult observer in initData shows the area only when
        // coupons exist.
        viewModel.querySceneCoupons(
                null, null, null, tradeBean.id, 0, true
        )
    }

    /**
     * Opens the editor for frequent-sentence slot id, prefilled with phrase; confirm saves through
     * onCustomerSentenceClick, which stores the text under key sentence{id+1}.
     */
    private fun showPhraseDialog(phrase: String, id: Int) {
        val customerServiceDialog = CustomerServiceDialog(this)
        customerServiceDialog.setTitle(resources.getString(R.string.add_phrase))
        customerServiceDialog.setContent(phrase)
        customerServiceDialog.setOwnerActivity(this)
        customerServiceDialog.show()

        customerServiceDialog.getConfirmButton().setOnClickListener {
            onCustomerSentenceClick(
                customerServiceDialog,
                id,
                this,
                it
            )
        }

        customerServiceDialog.getCancelButton().setOnClickListener {
            customerServiceDialog.dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

    }

    /**
     * Adapter of the template list shown before ordering, created once in
     * showChatBeforeOrderBottom; tapping an item sends its text as a chat message.
     */
    private var orderPresenter: OrderPresenter2? = null

    private var lastSyncTime = 0L

    /**
     * RxJava form of release confirmation. The password is encrypted from a char array before it
     * is sent, the Single runs on the async schedulers and is cut off at DESTROY, and a result
     * rebinds the trade. The time since t is tracked as order_confirm_rx.
     */
    private fun confirmTradeWithPassword(id: String, password : String) {
        // 记录确认请求耗时用于打点
        val t = SystemClock.elapsedRealtime()
        toggleLayoutState(true)
        RetrofitClient.instance
            .tradeKTApi
            .confirmTrade(id, PasswordEncryptor.encrypt(password.toCharArray()), R.string.otc_order_verification_code_tip, true, R.string.auth_face_challenge_before_operator_release)
            .compose(RxSchedulers.applySingleAsync())
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(object : ApiCallback<AdvertiseTradeResponse, Response<AdvertiseTradeResponse>>(){
                override fun onResult(response: AdvertiseTradeResponse) {
                    // toggleLayoutState(false) is called on both the success and error paths, so the
                    // active state is reset however the call ends.
                    toggleLayoutState(false)
                    showToast(getString(R.string.otc_trade_release_icon_successfully))
                    bindTrade(response)
                    EventTracker2.trackEvent("order_confirm_rx", SystemClock.elapsedRealtime() - t,true)
                }

                override fun onError(e: Throwable) {
                    toggleLayoutState(false)
                    showToast(e.message)
                    EventTracker2.trackEvent("order_confirm_rx", SystemClock.elapsedRealtime() - t,false,e.message)
                }
            })
    }

    /**
     * Reads the saved sentences on the IO dispatcher, from local storage for a buyer and from the
     * remote store for a seller, then fills the adapter on the main thread.
     */
    internal suspend fun updateFrequentSentences(source: String) {
        val values = withContext(Dispatchers.IO) {
            if (isBuyer) {
                UserDataStore.fetchSentencesLocal()
            } else {
                UserDataStore.fetchSentencesRemote()
            }
        }

        withContext(Dispatchers.Main) {
            updateSentencesUi(values)
        }
    }

    private fun updateSentencesUi(values: FrequentSentenceBean?) {
        // Always hands four rows to the adapter: a null bean or a missing sentence becomes an
        // empty string, and tapping an empty row opens the editor instead of sending.
        appealPanel?.setItems(listOf(values?.sentence1, values?.sentence2, values?.sentence3, values?.sentence4).map { it.orEmpty() })
    }

    /**
     * Asks before restarting a closed trade; the positive button launches RestartTradeCoroutine
     * for id, which must not be null, and the negative one goes through dismissDialog2.
     */
    private fun showConfirmDialog(id: String?) {
        DialogUtils.showConfirmDialog(this, getString(R.string.operator_remind), getString(R.string.ad_trade_dialog_tip5), null, null, null,
            DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> lifecycleScope.launch { RestartTradeCoroutine(this@OrderDetailActivity, id!!).run() } }, null
        ) { dialog: DialogInterface, which: Int -> dismissDialog2(dialog, which) }
    }

    /**
     * Wall-clock time at which the placed-order countdown reaches zero; onStart recomputes
     * countdownSeconds from it.
     */
    private var countdownEndMillis: Long = 0

    @SuppressLint("SetTextI18n")
    private fun renderTradeStage(tradeBean: AdvertiseTradeBean) {
        // The raw stage's ordinal is mapped through StageSwitchMaps.rawStageMap to a small index;
        // a null or unmapped stage gives -1, which falls to the default stage text and sets no
        // tip. Indices 1 and 2 are the two appeal states, worded from the viewer's side.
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

        // Any running countdown is stopped and pending ticks removed before rendering, so a rebind
        // never leaves two timers posting to the handler.
        countdownTimer?.let { timer ->
            countdownTimer = null
            timer.cancel()
            handler.removeMessages(1)
            countdownSeconds = 0
            countdownEndMillis = 0
        }

        // The countdown text is visible only while the order is placed and unpaid.
        tradingDetailBinding?.tvCountdown?.visibility = if (tradeBean.stage == Stage.PLACED_ORDER) View.VISIBLE else View.GONE

        val text = tradingDetailBinding?.tvTip
        when (index) {
            1, 2 -> text?.text = getString(R.string.otc_trade_tip_appeal, tradeBean.crypto_currency)
            3 -> {
                // Example: countdownMilliseconds 899600 rounds to 900 seconds and
                // hostingMilliseconds 900000 rounds to 15 minutes, so expireSeconds becomes 900
                // and countdownEndMillis becomes now plus 900000.
                val seconds = (tradeBean.countdownMilliseconds / 1000.0f).roundToInt()
                if (seconds > 0) {
                    val minutes = (tradeBean.hostingMilliseconds / 60000.0f).roundToInt()
                    if (isBuyer) {
                        text?.text = HtmlCompat.fromHtml(getString(R.string.otc_trade_tip_place_order, tradeBean.crypto_currency, minutes.toString()), 0)
                    } else {
                        text?.text = HtmlCompat.fromHtml(getString(R.string.otc_trade_tip_seller_place_order, minutes.toString()), 0)
                    }
                    expireSeconds = (minutes * 60).toLong()
                    countdownSeconds = seconds.toLong()
                    countdownEndMillis = System.currentTimeMillis() + seconds * 1000L
                    // Posts a tick to the handler every second to refresh the countdown
                    countdownTimer = Timer().also {
                        // A first delay of 0 makes the first tick render at once; each tick is a
                        // what=1 message handled on the main looper by ActivityHandler, so the
                        // Timer thread never touches views.
                        it.schedule(object : TimerTask() {
                            override fun run() {
                                Message.obtain(handler, 1).sendToTarget()
                            }
                        }, 0, 1000)
                    }
                } else {
                    // The time already ran out: placeholders replace the minutes and the countdown
                    // text, and no timer starts.
                    if (isBuyer) {
                        text?.text = HtmlCompat.fromHtml(getString(R.string.otc_trade_tip_place_order, tradeBean.crypto_currency, "--"), 0)
                    } else {
                        text?.text = HtmlCompat.fromHtml(getString(R.string.otc_trade_tip_seller_place_order, "--"), 0)
                    }
                    tradingDetailBinding?.tvCountdown?.text = String.format("%s:%s", "--", "--")
                }
            }
            4 -> text?.text = if (isBuyer) getString(R.string.ad_trade_content2, tradeBean.crypto_currency) else getString(R.string.otc_trade_tip_seller_on_buyer_paid, tradeBean.crypto_currency)
            5 -> text?.text = if (isBuyer) getString(R.string.ad_trade_content3, tradeBean.crypto_currency) else getString(R.string.otc_trade_tip_seller_wait_comment, tradeBean.crypto_currency)
            6 -> text?.text = if (isBuyer) getString(R.string.otc_trade_tip_commented) else getString(R.string.otc_trade_tip_seller_wait_comment, tradeBean.crypto_currency)
            7 -> text?.text = if (isBuyer) getString(R.string.dispute_result_self_lose_buy, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_win_sell, tradeBean.crypto_currency)
            // Index 8 chooses by whether a dispute exists; with one, the buyer reads the lost
            // wording and the seller the won wording.
            8 -> text?.text = if (tradeBean.dispute == null) {
                if (isBuyer) getString(R.string.ad_trade_content3, tradeBean.crypto_currency) else getString(R.string.otc_trade_tip_commented)
            } else if (isBuyer) {
                getString(R.string.dispute_result_self_lose_buy, tradeBean.crypto_currency)
            } else {
                getString(R.string.dispute_result_self_win_sell_finish, tradeBean.crypto_currency)
            }
            9 -> text?.text = if (isBuyer) getString(R.string.dispute_result_self_win_buy, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_lose_sell, tradeBean.crypto_currency)
            // Indices 10 and 11 read dispute.buyer_won to pick the win or lose wording for each
            // side.
            10 -> text?.text = if (tradeBean.dispute == null) {
                getString(R.string.otc_trade_tip_commented)
            } else if (isBuyer) {
                if (tradeBean.dispute!!.buyer_won) getString(R.string.dispute_result_self_win_buy_finish, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_lose_buy, tradeBean.crypto_currency)
            } else if (tradeBean.dispute!!.buyer_won) getString(R.string.dispute_result_self_lose_sell, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_win_sell_finish, tradeBean.crypto_currency)
            11 -> text?.text = if (tradeBean.dispute == null) {
                // With no dispute, index 11 picks one of two closed texts by the advertiser's side
                // stored in chatId.
                if ("SELL" == chatId) getString(R.string.otc_trade_stage_content_closed) else getString(R.string.otc_trade_stage_content_buyer_closed)
            } else if (isBuyer) {
                if (tradeBean.dispute!!.buyer_won) getString(R.string.dispute_result_self_win_buy_finish, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_lose_buy, tradeBean.crypto_currency)
            } else if (tradeBean.dispute!!.buyer_won) getString(R.string.dispute_result_self_lose_sell, tradeBean.crypto_currency) else getString(R.string.dispute_result_self_win_sell_finish, tradeBean.crypto_currency)
            12 -> text?.text = getString(R.string.otc_trade_tip_buyer_paid_closed)
            13 -> text?.text = if (isBuyer) getString(R.string.otc_trade_tip_buyer_expired) else getString(R.string.otc_trade_tip_seller_expired)
        }
    }

    /**
     * Maps an IM error code to one reaction, checked in order: a credential error logs out, a
     * blacklist rejection or a network error shows a toast, transient send errors are logged and
     * reported, and any other code disconnects both the client and the repository, shows the raw
     * message with the code, and reports it. Each branch returns after its action, so only one
     * applies.
     */
    internal fun handleImError(errorCode: Int, errorMsg: String) {
        Logger.e("cc-im", "im error code:$errorCode,$errorMsg")
        if (errorCode == RongIMClient.ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR.value) {
            imRepository.logout()
            return
        }
        if (errorCode == RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST.value) {
            showToast(getString(R.string.rejected_by_blacklist))
            return
        }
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
            ErrorReporter.log(
                "rong message error_code:" + errorCode +
                    ",status:" + RongIMClient.getInstance().currentConnectionStatus.message +
                    ",account_id:" + accountManager.userId +
                    ",errorMsg:" + errorMsg
            )
            ErrorReporter.report(Throwable("Rong message send error"))
            return
        }
        // Reached only for codes not listed above.
        RongIMClient.getInstance().disconnect()
        imRepository.disconnect()
        showToast("$errorMsg $errorCode")
        ErrorReporter.log(
            "rong message error_code:" + errorCode +
                ",status:" + RongIMClient.getInstance().currentConnectionStatus.message +
                ",account_id:" + accountManager.userId +
                ",errorMsg:" + errorMsg
        )
        ErrorReporter.report(Throwable("Rong message send error"))
    }

    /**
     * Writes the window's soft input mode only when it differs from the current one, so no
     * redundant attribute update is made; nothing happens while the activity is finishing.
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
     * Adds a local system message asking to collect or confirm the counterparty's real name, at
     * most once per instance and only in a trading stage. A buyer is prompted about the seller
     * when the seller collects real names, and a seller about the buyer likewise; an empty display
     * name yields a collect prompt, otherwise a match prompt. The extra JSON carries the tip title
     * and the type that the message routes act on. tradeBean must not be null.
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
            val messageEntity = MessageEntity()
            messageEntity.uid = UUID.randomUUID().toString()
            messageEntity.conversationId = conversation.id
            messageEntity.sentTime = System.currentTimeMillis()
            messageEntity.roleType = "system"
            messageEntity.type = "system"
            messageEntity.contentType = "text"
            messageEntity.content = message
            val jSONObject = JSONObject()
            jSONObject.put("type", "MILD")
            jSONObject.put("chat_id", conversation.chatId)
            jSONObject.put("tip_title", getString(R.string.warm_tips))
            jSONObject.put("type_real_name", type)
            messageEntity.extra = jSONObject.toString()
            // hasLoaded is set only when the message was actually added, so a later call can still
            // add it if this one found the activity destroyed.
            if (!isDestroyed) {
                messageAdapter!!.addMessage(messageEntity, true)
                hasLoaded = true
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private var conversationListener: OrderPresenter? = null


    private var chatStartTime = 0L



    // 关闭对话框
    @SensorsDataInstrumented
    private fun dismissDialog2(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        SensorsDataAutoTrackHelper.trackDialog(dialogInterface, which)
    }

    /**
     * Reflects the IM connection state in tvConnectionStatus: connected hides it; connecting,
     * blocked and wrong token show a message, and a wrong token also asks for a new one.
     * Unconnected resets the repository, sign-out or being kicked also disconnects the client, and
     * network loss shows text only while the application reports it is not initialized. Any other
     * status is logged to Firebase Analytics as im_connection.
     */
    private fun handleConnectionStatus(connectionStatus: ConnectionStatusListener.ConnectionStatus) {
        Logger.i("cc-im","im connection status:$connectionStatus")
        when (connectionStatus) {
            ConnectionStatusListener.ConnectionStatus.CONNECTED -> {
                // 连接成功，隐藏连接状态提示
                binding.tvConnectionStatus.visibility = GONE
            }
            ConnectionStatusListener.ConnectionStatus.CONNECTING -> {
                // 连接中，显示连接状态提示
                binding.tvConnectionStatus.visibility = VISIBLE
                binding.tvConnectionStatus.setText(getString(R.string.im_status_connecting))
            }
            ConnectionStatusListener.ConnectionStatus.UNCONNECTED -> {
                // 未连接
                imRepository.reset()
            }

            ConnectionStatusListener.ConnectionStatus.SIGN_OUT,
            ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT -> {
                // 被踢下线或登出，断开连接
                RongIMClient.getInstance().disconnect()
                imRepository.reset()  // 重置状态
            }

            ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED -> {
                // 用户被封禁，显示错误信息
                binding.tvConnectionStatus.visibility = VISIBLE
                binding.tvConnectionStatus.setText(getString(R.string.im_status_user_blocked))
            }

            ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT -> {
                // token无效，可能需要重新获取token
                binding.tvConnectionStatus.visibility = VISIBLE
                binding.tvConnectionStatus.setText(getString(R.string.im_status_token_incorrect))
                imRepository.refreshToken()
            }

            ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE -> {
                // 网络不可用
                if (!ColaApplication.getApplication().isInitialized()){
                    binding.tvConnectionStatus.visibility = VISIBLE
                    binding.tvConnectionStatus.setText(getString(R.string.im_status_network_error))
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
        // Every panel is inflated into tradingDetailBinding, so nothing is drawn until
        // bindTradeDetail has created it.
        if (tradingDetailBinding?.layoutTradeStatus == null) return

        // Renders the stage text, then picks the action panel for stage and role. Each panel
        // method empties actionContainer first, so only one panel is visible. The same stage can
        // map differently per role, e.g. SELLER_COMMENTED shows the wait-comment bar to a buyer
        // and the bottom bar to a seller.
        tradeBean?.let { it ->

            renderTradeStage(it)

            if (isBuyer) {
                when (it.stage) {
                    Stage.PLACED_ORDER -> {
                        showHostingBanner(it)
                        // The guide waits for the input field's next layout, because it highlights
                        // the input bar, which may not be measured yet.
                        showGuideAfterLayout(it.advertisement_type)
                        setSendButtonEnabled(true)
                    }

                    Stage.BUYER_PAID -> {
                        showAppealCard(it)
                        // Gift-card and other trades use separately tagged guides, so each kind is
                        // shown once under its own tag.
                        if (it.advertisement_type == "GIFT_CARD") {
                            showAppealGuideOnce()
                        } else {
                            showAppealGuide()
                        }
                        setSendButtonEnabled(false)
                    }

                    Stage.SELLER_CONFIRMED,
                    Stage.SELLER_COMMENTED -> {
                        showWaitCommentBar(it)
                        // The report runs on every rebind in these stages; reportGoogleOrder
                        // filters only by channel.
                        reportGoogleOrder(it.id)
                    }

                    Stage.BUYER_COMMENTED,
                    Stage.FINISHED -> {
                        setBottomBar(it)
                    }

                    Stage.CLOSED -> {
                        hideTradeActions()
                    }

                    Stage.PAID_CLOSED -> {
                        hideTradingViews()
                    }
                    Stage.EXPIRED -> {
                        hideHostingViews()
                    }

                    else -> {
                    }
                }
            } else {
                when (it.stage) {
                    Stage.PLACED_ORDER -> {
                        showReleaseCard(it)
                        setSendButtonEnabled(true)
                    }

                    Stage.BUYER_PAID -> {
                        setTradeDataToView(it)
                    }

                    Stage.SELLER_CONFIRMED,
                    Stage.BUYER_COMMENTED -> {
                        showTradeNotice(it)
                        reportGoogleOrder(it.id)
                    }

                    Stage.SELLER_COMMENTED,
                    Stage.FINISHED -> {
                        setBottomBar(it)
                    }

                    Stage.CLOSED -> {
                        showGiftCardTip(it)
                    }

                    Stage.PAID_CLOSED -> {
                        hideFlexViews()
                    }

                    Stage.EXPIRED -> {
                        clearTradeActions()
                    }

                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Marks an incoming message read and saves that before adding it to the list, so the cache's
     * unread state matches what is shown; any failure is printed and reported instead of escaping
     * into the UI callback.
     */
    private fun showMessage(message: MessageEntity){
        try {
            if (!message.read) {
                message.read = true
                imCache.save(message)
            }
            if (!isDestroyed) {
                messageAdapter!!.addMessage(message, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorReporter.report(e)
        }
    }

    private fun scheduleBannerHide() {
        // After 5 seconds animateBanner slides the top banner out and then hides it.
        handler.postDelayed({ animateBanner(this) }, 5000L)
    }

    /**
     * Shows the loading dialog and reloads; used as the retry of the error screen and after a
     * countdown expires.
     */
    internal fun reloadOrderInfo() {
        showLoadingDialog()
        loadAdvertisement()
    }

    /**
     * Returns couponEnabled, i.e. whether the signed-in user is the advertiser; loadAdvertisement
     * combines it with the ad's trade type to set the side.
     */
    internal fun checkIsSeller(): Boolean = couponEnabled

    override fun onConnectionStatusChanged(status: ConnectionStatusListener.ConnectionStatus) = handleConnectionStatus(status)

    /**
     * Stores a fresh trade, drops any advertisement, writes stage and raw stage into the
     * conversation and saves it, then re-renders the stage views and the coupon area. The network
     * success paths in this class that return a trade call it with that trade.
     */
    internal fun bindTrade(tradeBean: AdvertiseTradeBean) {
        this.tradeBean = tradeBean
        advertiseDetail = null

        with(conversation) {
            stage = tradeBean.stage
            rawStage = tradeBean.raw_stage
            imCache.saveConversation(this, null)
        }

        updateStageView(tradeBean)
        bindCouponSection(tradeBean)
    }

    /**
     * Opens the password dialog with id and guided in its arguments; onPasswordEntered reads them
     * back as trade_id and guided.
     */
    internal fun showPaymentPassword(id: String, guided: Boolean = true) {
        val bundle = Bundle()
        bundle.putString(EXTRA_TRADE_ID, id)
        bundle.putBoolean(EXTRA_GUIDED, guided)
        paymentDialog = PaymentPasswordDialog.show(supportFragmentManager, bundle)
    }

    /**
     * Seller view for PAID_CLOSED: hides the expand arrow and divider and empties the action area.
     */
    private fun hideFlexViews() {
        tradingDetailBinding!!.ivFlex.visibility = GONE
        tradingDetailBinding!!.line1.visibility = GONE
        tradingDetailBinding!!.actionContainer.removeAllViews()
    }

    /**
     * Seller panel for a CLOSED trade; the panel is inflated once, and the listener is rebound on
     * each call so it captures the current trade before onTradeClick opens the restart
     * confirmation.
     */
    private fun showGiftCardTip(tradeBean: AdvertiseTradeBean?) {
        if (couponPanel == null) {
            couponPanel = OrderActionPanelBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }
        couponPanel!!.btnAction.setOnClickListener { view -> onTradeClick(this, tradeBean, view) }
        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(couponPanel!!.root)
    }

    @SuppressLint("SetTextI18n")
    private fun bindAdvertise(adBean: AdvertiseDetailBean) {
        advertiseDetail = adBean
        tradeBean = null

        if (!conversationCreated) {
            EventTracker.trackAdvertise(
                conversation,
                adBean.id,
                advertiseDetail!!.advertisement_type
            )
            conversationCreated = true
        }

        if (contentBinding == null) {
            contentBinding = ChatBinding.inflate(layoutInflater, binding.root, false)
            binding.layoutAdContainer.removeAllViews()
            binding.layoutAdContainer.addView(contentBinding!!.root)
        }

        contentBinding!!.apply {
            if (TextUtils.equals(adBean.advertisement_type, "GIFT_CARD")) {
                laGiftCard.visibility = VISIBLE
                laGeneral.visibility = GONE

                tvDiscountRate.text =
                    "${adBean.discount_rate} ${getString(R.string.otc_trade_before_rate)}"

                // Fixed amounts are shown as whole numbers joined by slashes, e.g. [50.0, 100.0]
                // gives 50/100 followed by the currency; without them the min-max range is shown,
                // and both bounds must then be non-null.
                if (!adBean.exact_amounts.isNullOrEmpty()) {
                    val sb = StringBuilder()
                    for (i in 0 until adBean.exact_amounts.size) {
                        sb.append(adBean.exact_amounts[i].toInt())
                        if (i < adBean.exact_amounts.size - 1) sb.append("/")
                    }
                    tvGiftCardLimit.text =
                        "${getString(R.string.ad_price_limit_tip)}${sb} ${adBean.currency}"
                } else {
                    tvGiftCardLimit.text =
                        "${getString(R.string.ad_price_limit_tip)}${adBean.min_amount!!.toPlainString()} - ${adBean.max_amount!!.toPlainString()} ${adBean.currency}"
                }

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
                // The price is rounded half-up to two places, e.g. 6.845 shows as 6.85.
                tvPrice.text =
                    "${adBean.price.setScale(2, RoundingMode.HALF_UP).toPlainString()} ${adBean.currency}"
                tvLimit.text =
                    "${getString(R.string.ad_price_limit_tip)}${adBean.min_amount!!.toPlainString()} - ${adBean.max_amount!!.toPlainString()} ${adBean.currency}"
            }

            // The advertiser sees no trade link on their own ad; anyone else sees buy or sell
            // according to the side.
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
                openAdDetail(adBean)
            }
        }

        showChatBeforeOrderBottom(adBean)
        resetTradeState()
    }



    private var lastTimestamp: Long = 0L

    @SuppressLint("SetTextI18n")
    private fun setTradeDataToView(bean: AdvertiseTradeBean?) {

        if (appealBarBinding == null) {
            appealBarBinding = AppealBarBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }
        val releaseText = getString(R.string.otc_trade_release_icon) + " " + bean!!.crypto_currency
        appealBarBinding!!.tvRelease.apply {
            text = releaseText
            setOnClickListener {
                showReleaseDialog(bean.id)
            }
        }

        val complaintLimitTimestamp = bean.complaint_limit_timestamp
        val now = System.currentTimeMillis()
        val diff = complaintLimitTimestamp - now
        // Example: a limit 90000 ms ahead shows 90 seconds as mm:ss and starts a 90-second
        // countdown; if a countdown is already running it is not restarted and keeps writing to
        // the appeal label.
        if (diff > 0 && countdownDisposable == null) {
            appealBarBinding!!.tvAppeal.text = getString(R.string.common_appeal) + " " + TimeUtil.format(diff, "mm:ss")
            val secs = diff / 1000
            startAppealCountdown(secs)
        } else {
            appealBarBinding!!.tvAppeal.text = getString(R.string.common_appeal)
        }
        appealBarBinding!!.tvAppeal.setOnClickListener {
            openTradeAppeal(bean)
        }

        tradingDetailBinding!!.actionContainer.apply {
            removeAllViews()
            addView(appealBarBinding!!.root)
        }

    }

    /**
     * Opens the advertisement's detail screen.
     */
    private fun openAdDetail(adBean: AdvertiseDetailBean) {
        ActivityNavigator.start(this, AdDetailActivity.createIntent(this, adBean.id))
    }

    // Pays with biometrics when they are enabled for this account, otherwise falls back
    private fun authenticatePayment(id: String) {
        // Biometrics are looked up per account identifier under the PAYMENT scope; when they are
        // off, the password dialog is guided only if the device supports biometrics, so that its
        // guide can offer turning them on.
        lifecycleScope.launch {
            val accountId = UserSession.getInstance().userId
            val identifier = biometricHelper.getIdentifier(accountId)
            val isEnabled = biometricHelper.checkEnable(identifier, "PAYMENT")
            if (isEnabled) {
                openAuthenticate(id, identifier)
            } else {
                showPaymentPassword(id, biometricHelper.checkBiometricSupport())
            }
        }
    }

    /**
     * Binds the chosen coupon to the trade, or unbinds when couponBean is null; the
     * bindCouponResult observer in initData then commits selectedCoupon into lastCoupon. tradeBean
     * must be set.
     */
    private fun setCouponView(couponBean: SceneCouponBean?) {
        val couponId: String?
        val action: String
        if (couponBean != null) {
            couponId = couponBean.id
            action = "BIND"
        } else {
            couponId = null
            action = "UNBIND"
        }
        showLoadingDialog()
        couponViewModel.setCouponBinding(action, tradeBean!!.id, couponId)
    }

    /**
     * Copies a trade into conversation. The side is BUY when the signed-in user is the trade's
     * buyer, and the counterparty fields come from the other party. It then saves the row,
     * recomputes isBuyer and couponEnabled, and sets chatId to the advertiser's side. The bean,
     * its buyer and its seller must all be non-null.
     */
    private fun fillConversation(bean: AdvertiseTradeBean?) {
        conversation.advertiserId = bean!!.advertiser_id
        conversation.apply {
            if (bean.buyer.id == accountManager.userId) {
                setSide("BUY")
                userId = bean.seller.id
                userImId = bean.seller.im_id
                userName = bean.seller.name
                userAvatar = bean.seller.avatar
            } else {
                setSide("SELL")
                userId = bean.buyer.id
                userImId = bean.buyer.im_id
                userName = bean.buyer.name
                userAvatar = bean.buyer.avatar
            }
            id = bean.id
            groupId = bean.group_id
            stage = bean.stage
            rawStage = bean.raw_stage
            cryptoCurrency = bean.crypto_currency
            currency = bean.currency
            paymentProviders = bean.payment_providers
            amount = bean.amount?.toPlainString()
            quantity = bean.quantity?.toPlainString()
            price = bean.price?.toPlainString()
        }
        imCache.saveConversation(conversation, null)
        isBuyer = TextUtils.equals(conversation.side, "BUY")
        couponEnabled = TextUtils.equals(conversation.advertiserId, accountManager.userId)

        // Trade side of the advertiser
        chatId = if (bean.advertiser_id == bean.buyer.id) "BUY" else "SELL"
    }

    /**
     * Buyer view for PAID_CLOSED: hides the expand arrow and divider and empties the action area.
     */
    private fun hideTradingViews() {
        tradingDetailBinding!!.ivFlex.visibility = View.GONE
        tradingDetailBinding!!.line1.visibility = View.GONE
        tradingDetailBinding!!.actionContainer.removeAllViews()
    }

    private var chatBinding: ChatBinding? = null



    private var appealRemainingMillis: Long = 0

    /**
     * Resolved through viewModels for the same class and default key as viewModel, so both names
     * refer to one instance.
     */
    private val couponViewModel: CouponBinder by viewModels()

    private val pickImageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Next page to read from the cache; 0 loads the newest page and each successful load moves it
     * on.
     */
    private var messagePage = 0

    /**
     * initData runs again on onNewIntent, so this guard keeps each LiveData observer from being
     * added twice.
     */
    private var couponObserversRegistered = false

    /**
     * Resolves the chat from a chat_id or trade extra, opens the cached conversation or creates
     * one, loads the first message page for a cached one, then loads the ad or trade. With a trade
     * extra the trade is bound from the intent at once and reloaded afterwards. A missing extra
     * stops with a toast and a report, leaving conversation unassigned.
     */
    private fun initData() {
        val chatId: String
        if (intent.hasExtra("chat_id")) {
            chatId = intent.getStringExtra("chat_id")!!
        } else if (intent.hasExtra("trade")) {
            tradeBean = intent.getParcelableExtra("trade")
            chatId = tradeBean!!.chat_id
        } else {
            Logger.e("cc-im", "Intent data error!")
            ErrorReporter.report(IllegalArgumentException("Intent data error!"))
            showToast("Intent data error!")
            return
        }

        // 从本地数据库获取聊天数据
        val cached: Conversation? = runBlocking { imCache.getConversation(chatId) }
        if (cached == null) {
            conversation = Conversation().also { it.id = chatId; it.chatId = chatId }
            conversation.created = System.currentTimeMillis()
            messageAdapter!!.setConversation(conversation)
        } else {
            conversation = cached
            messageAdapter!!.setConversation(conversation)
            this.couponEnabled = TextUtils.equals(conversation.advertiserId, accountManager.userId)
            this.isBuyer = TextUtils.equals(conversation.side, "BUY")
            resetTradeState()

            messagePage = 0
            lifecycleScope.launch {
                runCatching {
                    imCache.loadMessages(conversation.id, messagePage)
                }.onSuccess { messageList ->
                    conversation.unreadCount = 0
                    val ss = arrayOf(conversation.id)
                    imCache.clearUnread(*ss)
                    if (messageList.isNotEmpty()) {
                        // Fewer than 20 messages means no older page exists; e.g. 12 messages set
                        // isActive and leave messagePage at 1.
                        if (messageList.size < 20) {
                            this@OrderDetailActivity.isActive = true
                        }
                        messageAdapter!!.addMessages(messageList)
                        messagePage = 1
                    } else {
                        this@OrderDetailActivity.isActive = true
                    }
                }.onFailure { e ->
                    ErrorReporter.report(e)
                    Logger.w("cc-im", e.message)
                    showToast(e.message)
                }
            }
        }
        val bean = tradeBean
        if (bean == null) {
            loadAdvertisement()
        } else {
            fillConversation(bean)
            bindTradeDetail(tradeBean)
            showLoadingDialog()
            loadAdvertisement()
        }

        if (couponObserversRegistered) return
        couponObserversRegistered = true
        // A non-empty coupon list is cached and opens the selection dialog; an empty list only
        // dismisses the loading dialog.
        couponViewModel.sceneCouponResult().observe(this, androidx.lifecycle.Observer { resource ->
            dismissLoadingDialog()
            if (resource is Resource.Success) {
                val sceneList = resource.data
                if (sceneList.coupons?.isNotEmpty() == true) {
                    couponList = sceneList.coupons!!
                    showCouponDialog(sceneList.coupons!!)
                }
            } else if (resource is Resource.Error) {
                showToast(resource.message)
            }
        })
        // Availability check: shows the coupon area only when coupons exist and caches them for
        // the dialog; errors are ignored.
        couponViewModel.couponCheckResult().observe(this, androidx.lifecycle.Observer { resource ->
            if (resource is Resource.Success) {
                val sceneList = resource.data
                if (sceneList.coupons?.isNotEmpty() == true) {
                    couponList = sceneList.coupons!!
                    tradingDetailBinding?.layoutCoupon?.visibility = View.VISIBLE
                } else {
                    tradingDetailBinding?.layoutCoupon?.visibility = View.GONE
                }
            }
            // 不用处理错误信息
        })
        // Reply to a bind or unbind: on success the pending selection becomes the bound coupon and
        // tvCoupon is redrawn; errors are shown as a toast.
        couponViewModel.bindCouponResult().observe(this, androidx.lifecycle.Observer { resource ->
            dismissLoadingDialog()
            if (resource is Resource.Success) {
                lastCoupon = selectedCoupon
                tradingDetailBinding?.let { binding ->
                    CouponDialogHelper.bindCoupon(binding.tvCoupon, lastCoupon)
                }
            } else if (resource is Resource.Error) {
                showToast(resource.message)
            }
        })
    }

    /**
     * Opens the appeal screen with the viewer's role; an OK result reloads the order.
     */
    private fun openTradeAppeal(bean: AdvertiseTradeBean) {
        appealLauncher.launch(TradeAppealActivity.buildIntent(this, if (isBuyer) "BUYER" else "SELLER", bean))
    }

    /**
     * Seller view for EXPIRED: hides the expand arrow and divider and empties the action area.
     */
    private fun clearTradeActions() {
        tradingDetailBinding!!.ivFlex.visibility = View.GONE
        tradingDetailBinding!!.line1.visibility = View.GONE
        tradingDetailBinding!!.actionContainer.removeAllViews()
    }

    /**
     * Buyer view for CLOSED: hides the expand arrow and divider and empties the action area.
     */
    private fun hideTradeActions() {
        tradingDetailBinding!!.ivFlex.visibility = View.GONE
        tradingDetailBinding!!.line1.visibility = View.GONE
        tradingDetailBinding!!.actionContainer.removeAllViews()
    }

    @SuppressLint("SetTextI18n")
    private fun showAppealCard(tradeBean: AdvertiseTradeBean) {
        if (appealBinding == null) {
            appealBinding = AppealBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }
        appealBinding!!.tvContact.setOnClickListener { view: View ->
            switchInputMode(MODE_KEYBOARD)
        }
        appealBinding!!.tvRemindPaid.setOnClickListener { view: View ->
            sendText(getString(R.string.otc_trade_remind_release))
        }

        val remainingMillis: Long = tradeBean.complaint_limit_timestamp - System.currentTimeMillis()
        if (remainingMillis > 0 && countdownDisposable == null) {
            appealBinding!!.tvAppeal.text =  getString(R.string.common_appeal) + " "+ TimeUtil.format(remainingMillis, "mm:ss")
            startAppealCountdown(remainingMillis / 1000)
        } else {
            appealBinding!!.tvAppeal.setText(R.string.common_appeal)
        }
        appealBinding!!.tvAppeal.setOnClickListener { view: View ->
            openTradeAppeal(tradeBean)
        }

        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(appealBinding!!.root)
    }

    @SuppressLint("SetTextI18n")
    private fun showReleaseCard(tradeBean: AdvertiseTradeBean) {
        if (noticePanel == null) {
            noticePanel = NoticeBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }
        noticePanel!!.tvRelease.text = (resources.getString(R.string.otc_trade_release_icon) + " "
                + tradeBean.crypto_currency)
        noticePanel!!.tvRelease.setOnClickListener { view: View ->
            showReleaseDialog(tradeBean.id)
        }
        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(noticePanel!!.root)
    }

    private var advertiseTrade: AdvertiseTradeBean? = null

    private var remindTime = 0L


    /**
     * Sizes the sentence panel to the last keyboard height, sets up the list, creates its adapter
     * once and loads the sentences. The first callback opens the editor for an empty slot and
     * sends a filled one; the second callback always opens the editor.
     */
    private fun initFrequentSentences(orderId: String, footerBinding: BottomInputBinding) {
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

            if (appealPanel == null) {
                appealPanel = OrderPresenter(
                    { text, position ->
                        if (text.isEmpty()) {
                            showPhraseDialog(text, position)
                        } else {
                            sendText(text)
                        }
                    },
                    { text, position ->
                        showPhraseDialog(text, position)
                    },
                )
            }

            adapter = appealPanel

            lifecycleScope.launch {
                updateFrequentSentences(orderId)
            }
        }
    }

    /**
     * Seller panel for SELLER_CONFIRMED and BUYER_COMMENTED; its button posts feedback for the
     * trade.
     */
    private fun showTradeNotice(tradeBean : AdvertiseTradeBean) {
        if (countdownPanel == null) {
            val inflater = layoutInflater
            countdownPanel = CountdownBinding.inflate(inflater, tradingDetailBinding!!.root, false)
        }
        countdownPanel!!.btnAction.setOnClickListener {
            lifecycleScope.launch { leaveFeedback(tradeBean) }
        }
        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(countdownPanel!!.root)
    }

    /**
     * Sets the title to buy or sell plus the currency, and the right-hand button opens the more
     * menu with the role taken from isBuyer when the listener is set.
     */
    private fun resetTradeState() {
        val title: String
        title = getString(if (isBuyer) R.string.ad_detail_buy else R.string.ad_detail_sell)
        titleView.setTextCenter("$title ${conversation.cryptoCurrency}")
        titleView.getTitleRightText().visibility = View.VISIBLE
        titleView.getTitleRightText().text = "･･･"
        titleView.getTitleRightText().setOnClickListener { v -> showMoreMenu(this, v, if (isBuyer) "BUYER" else "SELLER") }
    }

    /**
     * Builds an image message whose content is the serialized ImageMessageContent holding the
     * local uri, then sends it.
     */
    private fun sendImageMessage(imageUri: Uri) {
        // 构造消息实体
        val messageEntity = buildMessageEntity()
        messageEntity.contentType = "image"
        // 构造图片消息内容
        val extraContent = ImageMessageContent()
        extraContent.setLocalUri(imageUri)
        messageEntity.content = extraContent.toString()
        sendMessage(messageEntity)
    }

    /**
     * Buyer panel for PLACED_ORDER: the left button cancels with a reason, the right one marks the
     * order paid after a confirmation, and the hosting tip above names the currency.
     */
    private fun showHostingBanner(tradeBean : AdvertiseTradeBean) {
        if (hostingBinding == null) {
            hostingBinding = HostingBinding.inflate(
                layoutInflater,
                tradingDetailBinding!!.root,
                false
            )
        }
        hostingBinding!!.btnLeft.setOnClickListener {
            showCancelOrderDialog(tradeBean.id)
        }
        hostingBinding!!.btnRight.setOnClickListener {
            onTradeIdClick(tradeBean)
        }

        // Show the hosting tip and set its text
        binding.tvHostingTip.apply {
            visibility = View.VISIBLE
            text = getString(com.jalnevik.coincola.R.string.crypto_currency_hosting, tradeBean.crypto_currency)
        }

        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(hostingBinding!!.root)
    }

    /**
     * Buyer view for EXPIRED: hides the expand arrow and divider and empties the action area.
     */
    private fun hideHostingViews() {
        tradingDetailBinding!!.ivFlex.visibility = View.GONE
        tradingDetailBinding!!.line1.visibility = View.GONE
        tradingDetailBinding!!.actionContainer.removeAllViews()
    }

    @SuppressLint("SetTextI18n")
    private fun bindTradeDetail(tradeBean: AdvertiseTradeBean?) {
        if (isDestroyed) {
            return
        }
        if (tradeBean == null) {
            return
        }

        if (!conversationCreated) {
            EventTracker.trackAdvertise(
                conversation,
                null,
                tradeBean.advertisement_type
            )
            conversationCreated = true
        }
        messageAdapter!!.bind(tradeBean)

        // setupChatInputBar reads tradeBean with !!, so the field must already hold a trade, as
        // both callers arrange before calling.
        setupChatInputBar()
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
            // tvOrderId and btnCopy copy the order id, and tvAmount copies the amount.
            tvOrderId.setOnClickListener {
                onFooterClick()
            }
            btnCopy.setOnClickListener {
                onOpenPaymentClick()
            }
            tvAmount.setOnClickListener {
                onCancelOrderClick()
            }
            btnInfo.setOnClickListener {
            }
            tvTargetName.setOnClickListener {
            }

            if (isBuyer) {
                tvTargetRole.text = getString(R.string.otc_seller)
            } else {
                tvTargetRole.text = getString(R.string.otc_buyer)
            }

            tvTargetName.text = conversation.userName
            tvOrderId.text = tradeBean.id

            tvAmount.apply {
                text =
                    AmountFormatter.format(tradeBean.amount.toDouble(), true) + " " + tradeBean.currency
            }

            tvQuantity.text = "${tradeBean.quantity?.toPlainString()} ${tradeBean.crypto_currency}"
            tvPrice.text = "${tradeBean.price?.toPlainString()} ${tradeBean.currency}"

            if (TextUtils.equals(tradeBean.advertisement_type, "GIFT_CARD")) {
                // 雷达广告类型
                tvDiscountRateLabel.visibility = View.VISIBLE
                tvDiscountRate.visibility = View.VISIBLE
                // 雷达卡折扣率
                tvDiscountRate.text = tradeBean.discount_rate?.toPlainString()
                tvPaymentLabel.visibility = View.VISIBLE
                tvPayment.visibility = View.VISIBLE
                // 交易方式
                tvPayment.text = PaymentFormatter.getInstance().format(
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
                // The fee row is shown only to the advertiser and only while the detail group is
                // expanded; its text is set in both cases, so expanding later shows it filled.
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
        resetTradeState()

        sendRealNameTip(tradeBean)

        bindTrade(tradeBean)
    }

    /**
     * Sends through the IM hub; each callback relaunches on lifecycleScope, so its handling runs
     * on the main dispatcher and is skipped once that scope is no longer active.
     */
    private fun sendMessage(messageEntity: MessageEntity) {
        ImSdkHub.getInstance().sendMessage(conversation, messageEntity, object : ImSendCallback {
            override fun onSendSuccess(message: MessageEntity) {
                if (lifecycleScope.isActive) {
                    lifecycleScope.launch {
                        SendMessageSuccessCoroutine(this@OrderDetailActivity, message).run()
                    }
                }
            }

            override fun onSendError(message: MessageEntity, errorCode: Int, errorMsg: String) {
                if (lifecycleScope.isActive) {
                    lifecycleScope.launch {
                        SendMessageErrorCoroutine(this@OrderDetailActivity, message, errorCode, errorMsg).run()
                    }
                }
            }

            override fun onSaveSent(message: MessageEntity) {
                if (lifecycleScope.isActive) {
                    lifecycleScope.launch {
                        SaveSentMessageCoroutine(message, this@OrderDetailActivity).run()
                    }
                }
            }

        })
    }

    private var lastSeenTime: Long = 0

    /**
     * Text that is empty after trimming spaces and control characters is rejected; e.g. three
     * spaces give the empty-message toast.
     */
    private fun sendText(text: String) {
        if (text.trim { it <= ' ' }.isEmpty()) {
            showToast(resources.getString(R.string.message_cannot_be_empty))
            return
        }
        val messageEntity = buildMessageEntity()
        messageEntity.type = "text"
        messageEntity.content = text
        sendMessage(messageEntity)
    }

    /**
     * Mark-paid button handler; it asks for confirmation before any request.
     */
    private fun onTradeIdClick(tradeBean: AdvertiseTradeBean) {
        showPaidConfirm(tradeBean.id)
    }

    /**
     * Opens the coupon dialog, querying coupons first if none are cached.
     */
    private fun onSendClick() {
        loadCouponsOrShow()
    }

    /**
     * The icon becomes INVISIBLE rather than GONE, so the layout keeps its space.
     */
    private fun setSendButtonEnabled(isEnabled: Boolean) {
        tradingDetailBinding?.btnSend?.isEnabled = isEnabled
        if (isEnabled) {
            tradingDetailBinding?.ivSend?.visibility = View.VISIBLE
        } else {
            tradingDetailBinding?.ivSend?.visibility = View.INVISIBLE
        }
    }

    /**
     * Buyer panel once the seller has confirmed: a sell shortcut for gift-card buyers who are not
     * the advertiser, and a confirm button that leaves feedback after the password dialog.
     */
    private fun showWaitCommentBar(tradeBean: AdvertiseTradeBean) {
        if (payPanel == null) {
            payPanel = WaitCommentBuyerBinding.inflate(layoutInflater, tradingDetailBinding!!.root, false)
        }

        if (isGiftCardTrade()) {
            payPanel!!.btnToSell.visibility = View.VISIBLE
            payPanel!!.btnToSell.text = getString(R.string.otc_trade_to_sell, tradeBean.crypto_currency)
            payPanel!!.btnToSell.setOnClickListener { goToSell() }
        } else {
            payPanel!!.btnToSell.visibility = View.GONE
        }


        payPanel!!.btnConfirm.setOnClickListener {
            showConfirmDialog(tradeBean)
        }

        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(payPanel!!.root)
    }

    private fun onFooterClick() {
        copyTradeId()
    }

    private fun onOpenPaymentClick() {
        copyTradeId()
    }

    /**
     * Bottom panel of message templates before ordering, loaded for the ad's type, locale, trade
     * type, role and currency. Collapsed, it shows only the first template; a tap on the panel
     * switches between one item and all of them, rotating the arrow and swapping the more or less
     * label.
     */
    private fun showChatBeforeOrderBottom(adBean: AdvertiseDetailBean) {

        binding.tvChatBeforeOrderRemind.visibility = View.VISIBLE

        if (actionView == null) {
            actionView = ChatViewBinding.inflate(layoutInflater, binding.root, false)
            binding.bottomContainer.removeAllViews()
            binding.bottomContainer.addView(actionView!!.root)
        }

        actionView!!.apply {
            if (orderPresenter == null) {
                orderPresenter = OrderPresenter2 { sendText(it) }
            }

            lifecycleScope.launch {
                labels = AppConfig2.getMessageTemplates(
                    adBean.advertisement_type,
                    LocaleUtils.getLocale(this@OrderDetailActivity),
                    adBean.trade_type,
                    !isBuyer,
                    adBean.currency
                )
                labels?.firstOrNull()?.let {
                    orderPresenter?.setSingleItem(it)
                }
            }

            rvTemplates.layoutManager = LinearLayoutManager(this@OrderDetailActivity, RecyclerView.VERTICAL, false)
            // Guarded by the decoration count because this runs on every bindAdvertise and would
            // otherwise stack one more divider each time.
            if (rvTemplates.itemDecorationCount == 0) rvTemplates.addItemDecoration(ListDividerDecoration(SystemUtils.dip2px(1f), ContextCompat.getColor(this@OrderDetailActivity, R.color.new_divider_color2)).apply {
                setSpacing(SystemUtils.dip2px(16f), SystemUtils.dip2px(16f))
            })
            rvTemplates.adapter = orderPresenter
            root.setOnClickListener {
                // More than one row means the list is expanded, so this tap collapses it back to
                // the first template.
                if (rvTemplates.adapter!!.itemCount > 1) {
                    labels?.firstOrNull()?.let {
                        (rvTemplates.adapter as OrderPresenter2).setSingleItem(it)
                    }
                    ViewAnimUtils.rotate(ivArrow, 180f, 0f)

                    tvMore.text = getString(R.string.more)
                    return@setOnClickListener
                }
                ViewAnimUtils.rotate(ivArrow, 0f, 180f)
                labels?.let {
                    (rvTemplates.adapter as OrderPresenter2).setItems(it)
                }
                tvMore.text = getString(R.string.less)
            }
        }
    }

    private fun onCancelOrderClick() {
        copyTradeAmount()
    }

    /**
     * Offers cancel reasons that depend on the stage, six for PLACED_ORDER and six for BUYER_PAID,
     * and tracks both the opening and the back-out. Only the first selected position is used, and
     * no selection keeps the dialog open with a toast. Other stages show nothing. tradeBean must
     * be set.
     */
    private fun showCancelOrderDialog(id: String) {
        val reasonList: ArrayList<OrderCancelReason> = arrayListOf()
        when (this.tradeBean!!.stage) {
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
                        val position = selectPositions.iterator().next()
                        lifecycleScope.launch { CancelTradeCoroutine(this@OrderDetailActivity, id, reasonList[position], Stage.PLACED_ORDER.toString()).run() }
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
                        val position = selectPositions.iterator().next()
                        lifecycleScope.launch { CancelTradeCoroutine(this@OrderDetailActivity, id, reasonList[position], Stage.BUYER_PAID.toString()).run() }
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

    private var lastRequestTime: Long = 0L

    // 关闭对话框并上报取消事件
    private fun onCancelConfirmed(cancelElementId: String, dialog: DialogInterface) {
        dialog.dismiss()
        EventTracker.track(cancelElementId, tradeBean!!.advertisement_type)
    }

    // 复制金额
    private fun copyAmountOnClick(data: AdvertiseTradeBean) {
        // Copies the plain amount string, so a BigDecimal of 100.50 is copied as 100.50 and never
        // in exponent form.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard != null) {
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
        // Nothing is copied before a trade is bound; the copied text includes the order-id label
        // before the id.
        val data = tradeBean ?: return
        val message = resources.getString(R.string.otc_trade_head_id) + data.id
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
        // Highlights the title menu button under the ORDER_HELP_APPEAL tag and marks it shown
        // right after showing, so it appears at most once.
        if (GuideStore.isShown(GuideStore.GuideTag.ORDER_HELP_APPEAL)) return
        highLight = HighLight(this)
            .autoRemove(true)
            .addHighLight(
                titleView.titleRightText,
                R.layout.guide_gift_card_trade_appeal,
                BottomPosition(),
                HighlightShape()
            )
            .show()
        GuideStore.markShown(GuideStore.GuideTag.ORDER_HELP_APPEAL)
    }

    /**
     * Same overlay as showAppealGuideOnce but tracked under KEY_ORDER_HELP_APPEAL, so the two
     * trade kinds keep separate shown flags.
     */
    private fun showAppealGuide() {
        val tag = GuideStore.GuideTag.KEY_ORDER_HELP_APPEAL
        if (GuideStore.isShown(tag)) return
        highLight = HighLight(this)
            .autoRemove(true)
            .addHighLight(
                titleView.titleRightText,
                R.layout.guide_gift_card_trade_appeal,
                BottomPosition(),
                HighlightShape()
            )
            .show()
        GuideStore.markShown(tag)
    }

    // 切换展开/折叠详情
    private fun toggleDetailsPanel() {
        // 金额行隐藏时说明当前处于折叠状态
        val isCollapsed = tradingDetailBinding?.amountRow?.visibility == View.GONE
        // Expanding restores rows by context, coupon rows only for the advertiser and gift-card
        // rows only for gift-card trades, and needs a non-null tradeBean; collapsing hides all of
        // them.
        if (isCollapsed) {
            tradingDetailBinding?.headerRow?.visibility = View.VISIBLE
            tradingDetailBinding?.amountRow?.visibility = View.VISIBLE
            tradingDetailBinding?.paymentRow?.visibility = View.VISIBLE
            tradingDetailBinding?.priceRow?.visibility = View.VISIBLE
            tradingDetailBinding?.sellerRow?.visibility = View.VISIBLE
            if (couponEnabled) {
                tradingDetailBinding?.layoutCoupon?.visibility = View.VISIBLE
                tradingDetailBinding?.couponDivider?.visibility = View.VISIBLE
            } else {
                tradingDetailBinding?.layoutCoupon?.visibility = View.GONE
                tradingDetailBinding?.couponDivider?.visibility = View.GONE
            }
            if (TextUtils.equals(tradeBean!!.advertisement_type, "GIFT_CARD")) {
                tradingDetailBinding?.giftCardRow1?.visibility = View.VISIBLE
                tradingDetailBinding?.giftCardRow2?.visibility = View.VISIBLE
                tradingDetailBinding?.giftCardRow3?.visibility = View.VISIBLE
                tradingDetailBinding?.giftCardRow4?.visibility = View.VISIBLE
            } else {
                tradingDetailBinding?.giftCardRow1?.visibility = View.GONE
                tradingDetailBinding?.giftCardRow2?.visibility = View.GONE
                tradingDetailBinding?.giftCardRow3?.visibility = View.GONE
                tradingDetailBinding?.giftCardRow4?.visibility = View.GONE
            }
            tradingDetailBinding?.notesRow?.visibility = View.VISIBLE
            tradingDetailBinding?.notesDivider?.visibility = View.VISIBLE

            tradingDetailBinding?.ivFlex?.setImageResource(R.drawable.selector_btn_flex_up)
        } else {
            tradingDetailBinding?.headerRow?.visibility = View.GONE
            tradingDetailBinding?.amountRow?.visibility = View.GONE
            tradingDetailBinding?.paymentRow?.visibility = View.GONE
            tradingDetailBinding?.priceRow?.visibility = View.GONE
            tradingDetailBinding?.sellerRow?.visibility = View.GONE
            tradingDetailBinding?.giftCardRow1?.visibility = View.GONE
            tradingDetailBinding?.giftCardRow2?.visibility = View.GONE
            tradingDetailBinding?.giftCardRow3?.visibility = View.GONE
            tradingDetailBinding?.giftCardRow4?.visibility = View.GONE
            tradingDetailBinding?.layoutCoupon?.visibility = View.GONE
            tradingDetailBinding?.couponDivider?.visibility = View.GONE
            tradingDetailBinding?.notesRow?.visibility = View.GONE
            tradingDetailBinding?.notesDivider?.visibility = View.GONE

            tradingDetailBinding?.ivFlex?.setImageResource(R.drawable.selector_btn_flex_down)
        }
    }

    // MESSAGE LIST SETUP
    @SuppressLint("ClickableViewAccessibility")
    private fun setupMessageList() {
        // Creates the adapter and its child click handlers: the avatar opens a profile, an image
        // opens the browser, the failed icon resends, type-1 links are routed, and reaching the
        // top loads older messages. It must run before initData.
        titleView.setStyle(2)
        titleView.setOnBackClickListener { view -> onBackClick(view) }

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
            onMessageAction(item, url)
        }
        // Only the top flag triggers paging, and onLoadMore ignores calls while a load is running.
        adapter.setScrollListener { left, top ->
            if (top == true) onLoadMore(adapter)
        }

        messageAdapter = adapter

        with(binding.messageList) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@OrderDetailActivity)
            setOnTouchListener { view, event -> onTouchGesture(view, event) }
            addItemDecoration(SpacingItemDecoration(0, SystemUtils.dip2px(10F)))
            setAdapter(messageAdapter)
        }
    }

    // 显示购买者引导
    private fun showBuyerGuideOnce() {
        // Two-step guide for a buyer outside gift cards: the input bar, then the mark-paid button.
        // If it was already shown only the banner hide is scheduled; otherwise the hide is
        // scheduled when the guide is removed.
        val tag = GuideStore.GuideTag.BUYER_CHAT_MESSAGE
        if (GuideStore.isShown(tag)) {
            scheduleBannerHide()
            return
        }
        // Returns when the hosting panel is missing, because the second step highlights its
        // button.
        hostingBinding != null || return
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
                hostingBinding!!.btnRight,
                R.layout.guide_otc_trade_mark_paid,
                BottomPosition(),
                HighlightShape()
            )
            .setOnRemoveCallback { onMarkPaidGuideShown(this) }
            .show()
        GuideStore.markShown(tag)
    }

    private fun showBuyerGuide() {
        // Gift-card form of showBuyerGuideOnce with its own layout and tag.
        val key = GuideStore.GuideTag.KEY_BUYER_CHAT_MESSAGE
        if (GuideStore.isShown(key)) {
            scheduleBannerHide()
            return
        }
        hostingBinding != null || return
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
                hostingBinding!!.btnRight,
                R.layout.guide_otc_trade_mark_paid,
                BottomPosition(),
                HighlightShape()
            )
            .setOnRemoveCallback { scheduleBannerHide() }
            .show()
        GuideStore.markShown(key)
    }

    // 点击头像打开用户资料
    private fun onMessageAvatarClick(
        activity: OrderDetailActivity,
        view: View,
        item: MessageEntity,
        position: Int
    ) {
        // Direction 1 is what buildMessageEntity sets on this user's own messages, so it opens the
        // user's own profile; otherwise the counterparty's profile opens with the conversation id.
        if (item.direction == 1) {
            UserProfileNavigator.instance.openUserProfile(activity, activity.accountManager.getUserId(), null)
        } else {
            val c = activity.conversation
            UserProfileNavigator.instance.openUserProfile(activity, c.userId, c.id)
        }
    }

    private fun onMessageImageClick(
        adapter: MessageAdapter,
        activity: OrderDetailActivity,
        view: View,
        item: MessageEntity,
        itemPosition: Int
    ) {
        // Opens every image of the conversation in the browser, starting at the tapped one; each
        // entry prefers the local uri and falls back to the remote one. If the tapped message is
        // not found, the browser starts at index 0.
        val images = adapter.getImages()
        val images2 = ArrayList(images)
        val browserBeans = ArrayList<ImageBrowserBean>()
        var startIndex = 0

        for (i in images2.indices) {
            val imageUri = images2[i]
            if (item.id == imageUri.message_id) {
                startIndex = i
            }
            val browserBean = ImageBrowserBean()
            browserBean.thumbUri = imageUri.thumbUri
            var originUri = imageUri.localUri
            if (originUri == null) {
                originUri = imageUri.remoteUri
            }
            browserBean.originUri = originUri
            browserBeans.add(browserBean)
        }

        ImageBrowseActivity.launch(
            activity,
            ImageBrowseActivity.newIntent(activity, browserBeans, startIndex)
        )
    }

    private fun onMessageResend(
        adapter: MessageAdapter,
        activity: OrderDetailActivity,
        view: View,
        item: MessageEntity,
        position: Int
    ) {
        // Sets sendState to 1 and redraws the row before resending the same entity.
        item.sendState = 1
        adapter.notifyItemChanged(position)
        activity.sendMessage(item)
    }

    private fun onMarkPaidGuideShown(activity: OrderDetailActivity) {
        activity.scheduleBannerHide()
    }

    // 打开对方的用户资料
    private fun openConversation() {
        // Opens the counterparty's profile without a conversation id.
        UserProfileNavigator.instance.openUserProfile(this, conversation.userId, null)
    }

    private var keyboardHeight = 0

    private var isLoadingMore = false

    /**
     * Result of SelectMaterialActivity, handled by onPhotosPicked.
     */
    private val imagePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onPhotosPicked(this, it)
        }

    @SuppressLint("CheckResult")
    private fun requestImagePermission() {

        // READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE below it; granted opens the
        // picker and collapses the input, denied explains the need, and errors are ignored.
        val permissionName: String =
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE

        rxPermissions.request(permissionName).subscribe({ granted ->
            if (granted) {
                imagePickerLauncher.launch(
                    Intent(
                        this@OrderDetailActivity,
                        SelectMaterialActivity::class.java
                    )
                )
                switchInputMode(MODE_NONE)
            } else {
                DialogUtils.showMessageDialog(
                    this@OrderDetailActivity, getString(R.string.need_permission_sdcard)
                )
            }
        }, { throwable: Throwable? ->

        })
    }

    private fun onMessageAction(message: MessageEntity, action: String) {
        // Routes a link tapped in a message. Three paths are handled: /complain opens the appeal
        // and needs a trade, /collectRealName asks for the name, and /matchRealName asks for
        // confirmation.
        UrlRouter.open(this@OrderDetailActivity, action) { route ->
            if (route == "/complain") {
                val role = if (isBuyer) "BUYER" else "SELLER"
                appealLauncher.launch(
                    TradeAppealActivity.buildIntent(
                        this@OrderDetailActivity, role, tradeBean!!
                    )
                )
            } else if (route == "/collectRealName") {
                showInputRealNameDialog(message)
            } else if (route == "/matchRealName") {
                showRealNameMatchDialog(message)
            }
        }
    }

    // Waits for the input field to be laid out before showing the guide for the given trade type
    private fun showGuideAfterLayout(tradeType: String) {
        footerBinding?.etInput?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Removed on the first call, so each showGuideAfterLayout shows its guide once.
                footerBinding!!.etInput.removeOnLayoutChangeListener(this)
                if (tradeType == "GIFT_CARD") {
                    showBuyerGuide()
                } else {
                    showBuyerGuideOnce()
                }
            }
        })
    }

    private suspend fun loadMoreMessages(adapter: MessageAdapter) {
        // isLoadingMore stays set across the suspension, so onLoadMore skips overlapping requests
        // until this load ends.
        isLoadingMore = true
        runCatching { imCache.loadMessages(conversation.id, messagePage) }
            .onSuccess { older ->
                // A page of fewer than 20 messages is the last one.
                if (older.size < 20) this@OrderDetailActivity.isActive = true
                adapter.addMessages(older)
                messagePage++
            }
            .onFailure { showToast(it.message) }
        isLoadingMore = false
    }

    private fun onLoadMore(adapter: MessageAdapter) {
        if (isLoadingMore) {
            return
        }
        lifecycleScope.launch {
            loadMoreMessages(adapter)
        }
    }

    private fun switchInputMode(type: Int) {
        // Switches among none, frequent sentences, keyboard and the more panel (3), keeping the
        // detail panel hidden while a panel is showing. The panels use ADJUST_NOTHING once a
        // keyboard height is known, so the window does not resize under them.
        if (type == currentInputMode) {
            return
        }
        messageAdapter?.clearSelection()
        inputVisible = true
        when (type) {
            MODE_NONE -> {
                hideKeyboard()
                footerBinding?.ivFrequentSentence?.setImageResource(R.drawable.selector_btn_frequent_sentence)
                footerBinding?.llFrequentPanel?.visibility = View.GONE
                tradingDetailBinding?.root?.visibility = View.VISIBLE
                applySoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }
            MODE_KEYBOARD -> {
                // Coming from mode 0 nothing else is showing, so only the keyboard needs opening.
                if (currentInputMode != MODE_NONE) {
                    // With a known keyboard height the panel stays INVISIBLE for 500 ms while the
                    // keyboard rises, then the resize mode returns and the panel is removed, so
                    // the input bar does not jump.
                    if (keyboardHeight > 0) {
                        footerBinding?.llFrequentPanel?.visibility = View.INVISIBLE
                        handler.postDelayed({
                            applySoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                            footerBinding?.llFrequentPanel?.visibility = View.GONE
                        }, 500L)
                    } else {
                        footerBinding?.llFrequentPanel?.visibility = View.GONE
                    }
                    footerBinding?.ivFrequentSentence?.setImageResource(R.drawable.selector_btn_frequent_sentence)
                }
                SystemUtils.showSoftKeyBoard(this, footerBinding!!.etInput)
            }
            MODE_FREQUENT_SENTENCES -> {
                footerBinding!!.llFrequentPanel.visibility = View.VISIBLE
                footerBinding!!.rvFrequentSentences.visibility = View.VISIBLE
                footerBinding!!.inputMore.root.visibility = View.GONE
                tradingDetailBinding?.root?.visibility = View.GONE
                footerBinding!!.ivFrequentSentence.setImageResource(R.drawable.selector_btn_keyboard)
                hideKeyboard()
                if (keyboardHeight > 0) {
                    applySoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }
            }
            // more panel
            3 -> {
                footerBinding!!.llFrequentPanel.visibility = View.VISIBLE
                footerBinding!!.rvFrequentSentences.visibility = View.GONE
                footerBinding!!.inputMore.root.visibility = View.VISIBLE
                tradingDetailBinding?.root?.visibility = View.GONE
                footerBinding!!.ivFrequentSentence.setImageResource(R.drawable.selector_btn_frequent_sentence)
                hideKeyboard()
                if (keyboardHeight > 0) {
                    applySoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }
            }
        }
        currentInputMode = type
    }

    private fun requestCameraPermission() {

        // The camera alone from API 33, plus write storage below it.
        val cameraPermissions = if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.CAMERA)
            else arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        rxPermissions.request(*cameraPermissions)
            .subscribe(object : BaseObserver<Boolean>() {
                override fun onNext(granted: Boolean) {
                    if (granted) {
                        // Creates an empty file named chat_ plus the current milliseconds under
                        // the photos path; a failure to create its folder or the file ends with a
                        // toast or a printed stack trace and no capture.
                        photoFile = File(
                            PathManager.getExternalPathPhotos(this@OrderDetailActivity),
                            "chat_" + System.currentTimeMillis() + ".jpg"
                        )

                        if (photoFile?.parentFile?.exists() != true) {
                            if (!photoFile!!.parentFile!!.mkdirs()) {
                                showToast("Create image folder failed!")
                                return
                            }
                        }
                        try {
                            if (!photoFile!!.createNewFile()) {
                                showToast("Create image file failed!")
                                return
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            return
                        }
                        // The file stays in photoFile so the result callback can send it and copy it
                        // to the gallery.
                        takePhotoLauncher.launch(FileUtils.fileToUri(this@OrderDetailActivity, photoFile!!))
                        switchInputMode(MODE_NONE)
                    } else {
                        DialogUtils.showMessageDialog(
                            this@OrderDetailActivity, getString(R.string.need_permission_camera_sdcard)
                        )
                    }
                }
            })
    }

    private fun onTouchGesture(view: View, event: MotionEvent): Boolean {
        // Returns the detector's result; the listener built in onCreate returns false from both of
        // its callbacks, leaving the list free to scroll.
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * Opens the OTC list for the trade's currency with ad_type BUY, then tracks the click.
     */
    private fun goToSell() {
        UrlRouter.open(
            this,
            UrlRouter.Builder().path("/otc")
                .param("crypto_currency", tradeBean!!.crypto_currency)
                .param("ad_type", "BUY")
                .build().toString()
        )
        EventTracker.track("giftcard_trade_gotosell_click")
    }

    @SensorsDataInstrumented
    private fun onBackClick(view: View) {
        // Collapses input first so the keyboard closes before the screen finishes.
        switchInputMode(MODE_NONE)
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Builds a popup with help and report, plus appeal when a trade exists; positions 0, 1 and 2
     * match those cases in onPopupItemClick. The list is measured at its computed width and the
     * popup takes that width, with a fully transparent background.
     */
    private fun showMoreMenu(context: Context, targetView: View, type: String) {
        val contentView = View.inflate(context, R.layout.popwindow_otc_more_list, null)
        val listView = contentView.findViewById<ListView>(R.id.list_view)
        listView.setBackgroundResource(R.drawable.bg_pop_triangle_right)
        val items = ArrayList<Map<String, String>>()
        val helpItem = HashMap<String, String>()
        helpItem["name"] = context.getString(R.string.help)
        items.add(helpItem)
        val complaintsItem = HashMap<String, String>()
        complaintsItem["name"] = context.getString(R.string.complaints_title)
        items.add(complaintsItem)
        if (tradeBean != null) {
            val appealItem = HashMap<String, String>()
            appealItem["name"] = context.getString(R.string.common_appeal)
            items.add(appealItem)
        }
        listView.adapter = SimpleAdapter(
            context, items, R.layout.item_order_drop_down,
            arrayOf("name"), intArrayOf(R.id.text)
        )
        listView.measure(
            View.MeasureSpec.makeMeasureSpec(ViewUtils.calcListViewWidth(listView), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.UNSPECIFIED
        )
        val popupWindow = PopupWindow(contentView, -2, -2, true)
        popupWindow.width = listView.measuredWidth
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00FFFFFF))
        listView.setOnItemClickListener { parent, view, position, id ->
            onPopupItemClick(type, context, this, popupWindow, parent, view, position, id)
        }
        popupWindow.showAsDropDown(targetView, 0, 0)
    }

    private fun hideKeyboard() {
        // The decor view may be null before the window is attached; then nothing happens.
        val view = window.peekDecorView()
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun insertImageToGallery(file: File) {
        // Copies the captured file into the gallery on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            GalleryUtil.insertImageToGallery(
                this@OrderDetailActivity, file.name, file
            )
        }
    }

    private var pendingTimestamp: Long = 0L

    private fun showConfirmDialog(tradeBean: AdvertiseTradeBean) {
        // Buyer confirmation after the seller has released: the password dialog's OK dismisses it
        // and leaves feedback for the trade.
        val activity = this
        DialogUtils.showPasswordDialog(this, null, null,
            { dialog, password ->
                dialog.dismiss()
                lifecycleScope.launch {
                    activity.leaveFeedback(tradeBean)
                }
            },
            { dialog, which ->
                dialog.dismiss()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            })
    }

    /** Either party's comment once the coin is released; the trade is finished when both have commented. */
    private suspend fun leaveFeedback(tradeBean: AdvertiseTradeBean) {
        // A null from request does nothing; success rebinds the returned trade and failure shows
        // its message.
        RetrofitClient.instance.request { leaveFeedbackToTrade(tradeBean.id, true, "") }
            ?.onSuccess { bindTrade(it) }?.onFailure { showToast(it.message) }
    }

    private fun isGiftCardTrade(): Boolean {
        // True only for a buyer who is not the advertiser on a gift-card trade; it gates the sell
        // shortcut.
        return (isBuyer && !couponEnabled && "GIFT_CARD" == tradeBean?.advertisement_type)
    }

    private fun matchOppositeName(message: MessageEntity, matched: Boolean) {
        // The buyer confirms the seller's real name and the seller confirms the buyer's. Throws if
        // tradeBean is null.
        val oppositeAdvertiser: AdvertiserBean = if (isBuyer) {
            tradeBean!!.seller
        } else {
            tradeBean!!.buyer
        }
        val activity = this
        // Sends the counterparty's displayed name with matched; on success the tip message is
        // rewritten to the confirmed text, added to the list again and updated in the cache.
        lifecycleScope.launch {
            RetrofitClient.instance.request {
                confirmRealName(tradeBean!!.id, oppositeAdvertiser.display_real_name, matched)
            }?.onSuccess {
                val realName = oppositeAdvertiser.display_real_name
                val content: String
                if (isBuyer) {
                    // 询卖的是卖方
                    content =
                        activity.getString(R.string.otc_trade_tip_ensured_seller_real_name, realName)
                } else {
                    // 出售的是买方
                    content =
                        activity.getString(R.string.otc_trade_tip_ensured_buyer_real_name, realName)
                }

                message.createdAt = System.currentTimeMillis()
                message.content = content
                messageAdapter!!.addMessage(message)
                imCache.updateMessage(message)
            }?.onFailure { error ->
                activity.showToast(error.message)
            }
        }
    }

    /**
     * Shows the counterparty's name with match and mismatch buttons; both go through
     * matchOppositeName, with true or false.
     */
    private fun showRealNameMatchDialog(message: MessageEntity) {
        val dialogContent: String
        if (isBuyer) {
            dialogContent = getString(
                R.string.otc_trade_tip_ensure_seller_real_name_is_same,
                "cc://app.example/matchRealName",
                tradeBean!!.seller.display_real_name
            )
        } else {
            dialogContent = getString(
                R.string.otc_trade_tip_ensure_buyer_real_name_is_same,
                "cc://app.example/matchRealName",
                tradeBean!!.buyer.display_real_name
            )
        }
        val activity = this
        DialogUtils.showConfirmDialog(
            this,
            "",
            HtmlCompat.fromHtml(dialogContent, HtmlCompat.FROM_HTML_MODE_LEGACY),
            null,
            null,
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

    /**
     * Panel for the comment and finished stages: the gift-card sell shortcut as in
     * showWaitCommentBar, and a transfer button opening the wallet for the trade's currency.
     */
    private fun setBottomBar(tradeBean: AdvertiseTradeBean) {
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
            commentedBuyerBinding!!.btnToSell.visibility = View.GONE
        }

        val activity = this
        commentedBuyerBinding!!.btnTransfer.setOnClickListener { view ->
            openWalletOperator(tradeBean)
        }

        tradingDetailBinding!!.actionContainer.removeAllViews()
        tradingDetailBinding!!.actionContainer.addView(commentedBuyerBinding!!.root)
    }



    private fun showCouponDialog(sceneCouponList: List<SceneCouponBean>) {
        // 防重复弹出：如果对话框已经存在且处于显示状态，直接返回
        if (couponDialog?.isShowing == true) return
        couponDialog = CouponDialogHelper.showDialog(
            this,
            sceneCouponList.toMutableList(),
            lastCoupon
        ) { selectedCouponBean ->
            // 选择了某个优惠券后的回调
            if (selectedCouponBean != null && selectedCoupon != selectedCouponBean && selectedCoupon?.id != selectedCouponBean.id) {
                selectedCoupon = selectedCouponBean
                setCouponView(selectedCouponBean)
            }
        }
    }

    private fun openWalletOperator(tradeBean: AdvertiseTradeBean) {
        ActivityNavigator.start(this, WalletOperatorActivity.newIntentWithSymbol(this, tradeBean.crypto_currency, "OTC", 0))
    }

    /**
     * Reuses the cached coupons; otherwise shows the loading dialog and queries for this trade
     * with the final flag false, leaving the observer to open the dialog. tradeBean must be set.
     */
    private fun loadCouponsOrShow() {
        if (!couponList.isNullOrEmpty()) {
            showCouponDialog(couponList!!)
            return
        }
        showLoadingDialog()
        couponViewModel.querySceneCoupons(null, null, null, tradeBean!!.id, 0, false)
    }

    /**
     * Replaces the template panel with the input bar once and registers the global layout
     * listener. The click listeners are reattached on every call: ivMoreFunction toggles between
     * the keyboard and mode 1, ivQuickReply between the more panel (3) and mode 1, and send is
     * enabled only for text that is not blank.
     */
    private fun setupChatInputBar() {
        if (footerBinding == null) {
            binding.bottomContainer.removeAllViews()
            binding.tvChatBeforeOrderRemind.visibility = View.GONE
            val titleWidget = BottomInputBinding.inflate(this.layoutInflater, binding.root, false)
            binding.bottomContainer.addView(titleWidget.root)
            footerBinding = titleWidget
            // The listener stays for the activity's lifetime; onGlobalLayoutChanged returns early
            // while tradeBean is null.
            binding.root.viewTreeObserver.addOnGlobalLayoutListener { onGlobalLayoutChanged(titleWidget) }
        }
        val inputWidget = footerBinding!!
        inputWidget.ivMoreFunction.setOnClickListener {
            if (currentInputMode == MODE_KEYBOARD) {
                switchInputMode(1)
            } else {
                switchInputMode(MODE_KEYBOARD)
            }
        }
        inputWidget.ivQuickReply.setOnClickListener {
            if (currentInputMode == 3) {
                switchInputMode(1)
            } else {
                switchInputMode(3)
            }
        }
        //当文本改变时调用
        inputWidget.etInput.textChangeWithAfter(lifecycleScope) { editable ->
            inputWidget.tvSend.isEnabled = !editable.isNullOrBlank()
        }
        inputWidget.etInput.setOnClickListener {
            switchInputMode(MODE_KEYBOARD)
        }
        inputWidget.tvSend.setOnClickListener { onSendClick(this, inputWidget, it) }
        inputWidget.inputMore.itemCollectName.setOnClickListener {
            sendRealNameTip(tradeBean)
        }
        inputWidget.inputMore.itemCoupon.setOnClickListener {
            loadCouponsOrShow()
        }
        inputWidget.inputMore.itemAlbum.setOnClickListener { onActionButtonClick(it) }
        inputWidget.inputMore.itemCamera.setOnClickListener { requestCameraPermission() }
        // Needs tradeBean set; its crypto currency is passed as the source argument.
        initFrequentSentences(tradeBean!!.crypto_currency, inputWidget)
        inputWidget.tvQuickAnswer.setOnClickListener {
            switchInputMode(MODE_FREQUENT_SENTENCES)
        }
    }

    /**
     * 提交收款人信息
     *
     * @param d 消息实体
     * @param c 输入文本
     */
    private fun commitCollectName(d: MessageEntity, c: String?) {
        // An empty name only repeats the input hint. Otherwise the name is posted; on success the
        // tip message is rewritten to the collected text, added to the list and saved, and a
        // failure shows its message.
        if (c.isNullOrEmpty()) {
            showToast(if (isBuyer) getString(R.string.hint_input_seller_real_name) else getString(R.string.hint_input_buyer_real_name))
            return
        }
        lifecycleScope.launch {
            val result = RetrofitClient.instance.request { collectRealName(tradeBean!!.id, c) }
            result?.onSuccess {
                val resId = if (isBuyer) {
                    R.string.otc_trade_tip_remind_seller_not_verified_collected
                } else {
                    R.string.otc_trade_tip_remind_buyer_not_verified_collected
                }
                d.createdAt = System.currentTimeMillis()
                d.content = getString(resId, c)
                messageAdapter!!.addMessage(d)
                imCache.save(d)
            }
            result?.exceptionOrNull()?.let {
                showToast(it.message)
            }
        }
    }

    /**
     * 获取生物识别 nonce 后弹出生物识别验证
     */
    private suspend fun openAuthenticate(id: String, identifier: String?) {
        // Fetches a nonce for identifier on the IO dispatcher, then shows the biometric prompt
        // with a callback holding the trade id, identifier and nonce, its fallback button labelled
        // to use the password. The loading dialog is dismissed after either outcome. identifier
        // must not be null.
        showLoadingDialog()
        val result = withContext(Dispatchers.IO) {
            runCatching {
                BiometricNonceFetcher.fetch(identifier!!).getOrThrow()
            }
        }
        result.onSuccess { data ->
            biometricHelper.showBiometricPrompt(
                getString(R.string.biometric_payment_title),
                getString(R.string.biometric_payment_desc),
                getString(R.string.bio_dialog_use_password),
                BiometricAuthCallback(this, id, identifier!!, data)
            )
        }
        result.exceptionOrNull()?.let {
            showToast(it.message)
        }
        dismissLoadingDialog()
    }

    /**
     * 已付款确认弹窗
     */
    private fun showPaidConfirm(id: String) {
        // Confirms marking the order paid; the positive button goes through onPaidConfirmClick to
        // requestPaidTrade.
        var mTitle = getString(R.string.paid_sure)
        var mMsg = getString(R.string.ad_trade_dialog_tip4)
        var mNotice = getString(R.string.ad_trade_dialog_alert1)
        var mButton = getString(R.string.trade_release_buy_tip)
        DialogUtils.showConfirmDialog(this, mTitle, mMsg, mNotice, mButton, null, { d: DialogInterface, i: Int ->
            onPaidConfirmClick(id, d, i)
        }, null, { d: DialogInterface, i: Int ->
            onDismissDialogClick(d, i)
        })
    }

    /**
     * 倒计时
     */
    private fun startAppealCountdown(time: Long) {
        // Emits time+1 values, 0 to time, one per second from now, and shows time minus each value
        // as mm:ss; on completion the plain appeal label returns. E.g. time 3 shows 3, 2, 1 and 0
        // seconds, then the label.
        Observable.intervalRange(0, time + 1, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                @SuppressLint("SetTextI18n")
                override fun onNext(t: Long) {
                    val textView = appealBinding?.tvAppeal ?: appealBarBinding?.tvAppeal
                    textView?.text =
                        getString(R.string.common_appeal) + " " + TimeUtil.format((time - t) * 1000, "mm:ss")
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                    (appealBinding?.tvAppeal ?: appealBarBinding?.tvAppeal)?.setText(R.string.common_appeal)
                }

                override fun onSubscribe(d: Disposable) {
                    // The handle is held in countdownDisposable so the running countdown can be disposed
                    // from outside this observer.
                    countdownDisposable = d
                }
            })
    }

    private var lastRefreshTime: Long = 0

    // 额外一些信息
    private fun buildExtraJson(): String {
        // Metadata for outgoing messages: chat id, sender name and the trade type derived from the
        // side. crypto_currency comes from the ad in upper case, or from the trade, which
        // overwrites it when both exist.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("chat_id", conversation.chatId)
            jsonObject.put("sender_name", accountManager.username)
            jsonObject.put("type", TradeTypeConverter.advertisementType2TradeType(conversation.side))
            if (advertiseDetail != null) {
                jsonObject.put("crypto_currency", advertiseDetail!!.crypto_currency.uppercase(Locale.getDefault()))
            }
            if (tradeBean != null) {
                jsonObject.put("crypto_currency", tradeBean!!.crypto_currency)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject.toString()
    }

    /**
     * 构建消息实体
     */
    private fun buildMessageEntity(): MessageEntity {
        // direction 1 and read true mark it as this user's own message, and roleType follows
        // isBuyer.
        val messageEntity = MessageEntity()
        messageEntity.conversationId = conversation.id
        messageEntity.extra = buildExtraJson()
        messageEntity.roleType = if (isBuyer) "BUYER" else "SELLER"
        messageEntity.createdAt = System.currentTimeMillis()
        messageEntity.read = true
        messageEntity.direction = 1
        return messageEntity
    }

    private fun onGlobalLayoutChanged(footerBinding: BottomInputBinding) {
        // Infers the keyboard from changes in the visible frame. A shrink of at least
        // minKeyboardHeight is the keyboard opening: its height is stored and saved, panels hide
        // and the mode becomes keyboard. A growth of that size is the keyboard closing, which
        // restores the detail panel unless a panel was opened on purpose. Smaller changes leave
        // lastWindowHeight as it is. Example: 2000 to 1200 with a threshold of 800 stores
        // fixedHeight 800.
        if (tradeBean == null) return

        // 视图可以展示的高度
        val rect = Rect()
        binding.root.getWindowVisibleDisplayFrame(rect)
        val visibleHeight = rect.height()
        // 首次监听键盘高度，并获取preHeight数据
        if (lastWindowHeight == 0) {
            lastWindowHeight = visibleHeight
        } else if (lastWindowHeight != visibleHeight) {
            if (lastWindowHeight - visibleHeight >= minKeyboardHeight) {
                // 显示键盘时的高度
                if (lastWindowHeight - visibleHeight != fixedHeight) {
                    fixedHeight = lastWindowHeight - visibleHeight
                    // 更新快捷语界面高度
                    footerBinding.rvFrequentSentences.layoutParams.height = fixedHeight
                    DeviceUtils.saveHeight(fixedHeight)
                }

                if (footerBinding.rvFrequentSentences.visibility == View.VISIBLE) footerBinding.rvFrequentSentences.visibility = View.GONE
                footerBinding.ivFrequentSentence.setImageResource(R.drawable.selector_btn_frequent_sentence)
                // 隐藏底部栏
                tradingDetailBinding?.root?.apply {
                    if (visibility == View.VISIBLE) visibility = View.GONE
                }
                lastWindowHeight = visibleHeight
                inputVisible = false
                currentInputMode = MODE_KEYBOARD
            } else if (visibleHeight - lastWindowHeight >= minKeyboardHeight) {
                if (!inputVisible) {
                    tradingDetailBinding?.root?.visibility = View.VISIBLE
                    footerBinding.rvFrequentSentences.visibility = View.GONE
                    currentInputMode = 0
                }
                lastWindowHeight = visibleHeight
            }
        }
    }

    @SensorsDataInstrumented
    private fun onDismissDialogClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        SensorsDataAutoTrackHelper.trackDialog(dialog, which)
    }

    private fun doNothing() {
    }

    /**
     * Album button: asks for image permission before opening the picker.
     */
    @SensorsDataInstrumented
    private fun onActionButtonClick(view: View) {
        requestImagePermission()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onPhotoClick(view: View) {
        switchInputMode(1)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onPaidConfirmClick(id: String, dialog: DialogInterface, which: Int) {
        requestPaidTrade(id)
        SensorsDataAutoTrackHelper.trackDialog(dialog, which)
    }

    // 请求已支付接口
    private fun requestPaidTrade(id: String) {
        // Marks the order paid through PaidTradeCoroutine, tracking the start, the elapsed time
        // and a result code. A failure's code comes from the API error, else the HTTP status, else
        // 400000. A null result only dismisses the loading dialog. tradeBean must be set both
        // before and after the call.
        val measuringStartTime = SystemClock.elapsedRealtime()

        lifecycleScope.launch {
            showLoadingDialog()

            EventTracker.trackPaidStart(tradeBean!!.id, chatId, tradeBean!!.crypto_currency, tradeBean!!.advertisement_type)

            RetrofitClient.instance.request {
                PaidTradeCoroutine.run(it, id)
            }?.onSuccess { bean ->
                dismissLoadingDialog()

                bindTrade(bean)

                EventTracker2.trackEvent("order_paid", SystemClock.elapsedRealtime() - measuringStartTime, true)

                // chatId must be non-null on both outcomes, or the tracking call throws
                // after the loading view is hidden.
                EventTracker2.trackResult(tradeBean!!.id, chatId!!, tradeBean!!.crypto_currency, tradeBean!!.advertisement_type, 0)
            }?.onFailure { e ->
                dismissLoadingDialog()

                showToast(e.message)

                val resultCode = when (e) {
                    is ApiResponseException -> e.getResponseCode()
                    is HttpException -> e.code()
                    else -> 400000
                }

                EventTracker2.trackEvent("order_paid", SystemClock.elapsedRealtime() - measuringStartTime, false, e.message)

                EventTracker2.trackResult(tradeBean!!.id, chatId!!, tradeBean!!.crypto_currency, tradeBean!!.advertisement_type, resultCode)
            } ?: dismissLoadingDialog()
        }
    }

    private var orderDetailContentBinding: OrderDetailContentBinding? = null

    private var modeChooseLayout: ChatViewBinding? = null

    private var chatLayoutBinding: ChatBinding? = null

    /**
     * Fetches either the ad or the trade for this chat. A trade is filled into the conversation
     * and bound at once. An ad sets advertiser, coupon flag, side, counterparty and stage NONE, is
     * saved and drawn, and then the counterparty is looked up by IM id if its user id is still
     * empty. A failure shows the error screen only when nothing was loaded, otherwise a toast;
     * codes 5001 and 4001 also remove the conversation and close the screen after one second.
     */
    private fun loadAdvertisement() {
        val startTime = SystemClock.elapsedRealtime()
        lifecycleScope.launch {
            runCatching {
                val chatKey = conversation.chatId
                val conversationId = conversation.id
                val result = imRepository.getAdOrTrade(chatKey, conversationId)
                // Both are cleared before choosing, so a reload that switches between ad and trade
                // leaves no stale object behind.
                advertiseDetail = null
                tradeBean = null
                val advertiseDetail = result.advertisement
                if (advertiseDetail == null) {
                    val tradeBean = result.trade ?: throw Throwable("Response error!")
                    this@OrderDetailActivity.tradeBean = tradeBean
                    fillConversation(this@OrderDetailActivity.tradeBean)
                    bindTradeDetail(this@OrderDetailActivity.tradeBean)
                    return@runCatching conversation.userImId
                }
                this@OrderDetailActivity.advertiseDetail = advertiseDetail
                conversation.adId = advertiseDetail.id
                // A null advertiser throws here after advertiseDetail is set, so the failure surfaces
                // as a toast rather than the error screen.
                conversation.advertiserId = advertiseDetail.advertiser!!.id
                couponEnabled = TextUtils.equals(
                    conversation.advertiserId,
                    accountManager.userId
                )
                // The side mapping flips with trade_type. For a BUY ad (BUY or ONLINE_BUY),
                // checkIsSeller() true gives BUY; for a SELL ad it gives SELL.
                if (TradeTypeConverter.convert(advertiseDetail.trade_type) == "BUY") {
                    conversation.setSide(if (checkIsSeller()) "BUY" else "SELL")
                } else {
                    conversation.setSide(if (checkIsSeller()) "SELL" else "BUY")
                }
                isBuyer =
                    TextUtils.equals(
                        conversation.side,
                        "BUY"
                    )
                // chatId takes the ad-type string derived from the ad's trade type.
                chatId = TradeTypeConverter.tradeType2AdvertisementType(advertiseDetail!!.trade_type)
                if (!checkIsSeller()) {
                    conversation.userId = advertiseDetail.advertiser!!.id
                    conversation.userName = advertiseDetail.advertiser!!.name
                    conversation.userAvatar = advertiseDetail.advertiser!!.avatar
                }
                conversation.cryptoCurrency = advertiseDetail.crypto_currency
                conversation.stage = Stage.NONE
                conversation.rawStage = RawStage.NONE
                conversation.advertisementType = advertiseDetail.advertisement_type
                conversation.paymentProviders = advertiseDetail.payment_providers
                // The sender id from the intent extra overrides the stored userImId.
                if (intent.hasExtra("fromUserId")) {
                    conversation.userImId = intent.getStringExtra("fromUserId")
                }
                // The conversation is saved before the userImId check. An empty id still
                // leaves it saved, and because advertiseDetail is already set, the failure only shows a
                // toast.
                imCache.saveConversation(conversation, null)
                bindAdvertise(advertiseDetail)
                if (TextUtils.isEmpty(conversation.userImId)) {
                    throw Throwable("Error chat!")
                }
                if (!TextUtils.isEmpty(conversation.userId)) {
                    return@runCatching conversation.userImId
                }
                val imId = conversation.userImId
                val chatUser = imRepository.getUserByImId(imId)
                conversation.userId = chatUser.id
                conversation.userName = chatUser.name
                conversation.userAvatar = chatUser.avatar
                imCache.saveConversation(conversation, null)
                return@runCatching conversation.userImId
            }.onSuccess {
                // The trade branch already bound the trade; this binds it once more after the
                // block completes.
                if (tradeBean != null) {
                    bindTrade(tradeBean!!)
                }
                statefulWrapper.showContent()
                EventTracker2.trackEvent("load_order_detail", SystemClock.elapsedRealtime() - startTime, true)
            }.onFailure {
                if (advertiseDetail == null && tradeBean == null) {
                    statefulWrapper.setError(it).showError()
                    statefulWrapper.setClickListener { reloadOrderInfo() }
                } else {
                    this@OrderDetailActivity.showToast(it.message)
                }
                EventTracker2.trackEvent("load_order_detail", SystemClock.elapsedRealtime() - startTime, false, it.message)
                FirebaseCrashlytics.getInstance().recordException(it)
                if (it is ApiResponseException) {
                    // For these codes the conversation is dropped and the screen closes shortly after
                    if (it.getResponseCode() == 5001 || it.getResponseCode() == 4001) {
                        imCache.removeConversation(conversation)
                        handler.postDelayed({ finish() }, 1000L)
                    }
                }
            }
        }
    }

    private var lastLoadTime = 0L


    private var chatViewBinding: ChatViewBinding? = null

    private var bottomInputBinding: BottomInputBinding? = null

    private var needReload = false

    /**
     * Confirms releasing coin to the buyer, showing buyer name, amount and currency; OK tracks the
     * step and starts payment authentication through onConfirmPayment.
     */
    private fun showReleaseDialog(id: String) {
        val title = getString(R.string.otc_trade_title_release_dialog, tradeBean!!.crypto_currency)
        val tip = getString(R.string.otc_trade_tip_release_coin, tradeBean!!.buyer.name,
                tradeBean!!.amount.toPlainString(), tradeBean!!.currency)
        val message = HtmlCompat.fromHtml(tip, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val alert = getString(R.string.ad_trade_dialog_alert2)
        val hint = getString(R.string.trade_release_sell_tip)
        DialogUtils.showConfirmDialog(this, title, message, alert, hint, null,
                DialogInterface.OnClickListener { dialog, which -> onConfirmPayment(this, id, dialog, which) }, null,
                DialogInterface.OnClickListener { dialog, which -> dismissDialog(dialog, which) })
    }

    /**
     * Shows the loading dialog for true and hides it for false.
     */
    private fun toggleLayoutState(active: Boolean) {
        if (active) {
            showLoadingDialog()
        } else {
            dismissLoadingDialog()
        }
    }

    /**
     * RxJava form of loadAdvertisement with the same outcome rules, tracked as
     * load_order_detail_rx. In its ad branch the side depends on trade_type being exactly
     * ONLINE_BUY, and the IM lookup runs when advertiserId is empty.
     */
    private fun loadOrderDetail() {
        val startTime = SystemClock.elapsedRealtime()
        imRepository.fetchAdOrTrade(conversation.chatId, conversation.id)
                .flatMap {
                    advertiseDetail = null
                    tradeBean = null
                    if (it.advertisement != null) {
                        // 1. 广告详情接口，存储广告相关信息
                        advertiseDetail = it.advertisement
                        conversation.adId = it.advertisement!!.id
                        conversation.advertiserId = it.advertisement!!.advertiser!!.id
                        couponEnabled = TextUtils.equals(conversation.advertiserId, accountManager.userId)
                        if (it.advertisement!!.trade_type == "ONLINE_BUY") {
                            conversation.side = if (checkIsSeller()) "BUY" else "SELL"
                        } else {
                            conversation.side = if (checkIsSeller()) "SELL" else "BUY"
                        }
                        isBuyer = TextUtils.equals(conversation.side, "BUY")
                        chatId = TradeTypeConverter.tradeType2AdvertisementType(advertiseDetail!!.trade_type)
                        // 不是卖家，更新对手方参数
                        if (!checkIsSeller()) {
                            conversation.advertiserId = it.advertisement!!.advertiser!!.id
                            conversation.userName = it.advertisement!!.advertiser!!.name
                            conversation.userAvatar = it.advertisement!!.advertiser!!.avatar
                        }

                        conversation.cryptoCurrency = it.advertisement!!.crypto_currency
                        conversation.stage = Stage.NONE  // 开始不知道订单状态
                        conversation.rawStage = RawStage.NONE  // 开始不知道订单状态
                        conversation.advertisementType = it.advertisement!!.advertisement_type
                        conversation.paymentProviders = it.advertisement!!.payment_providers
                        if (intent.hasExtra("fromUserId")) {
                            conversation.userImId = intent.getStringExtra("fromUserId")
                        }

                        imCache.saveConversation(conversation, null)
                        // bindAdvertise touches views and flatMap may run on a background
                        // scheduler, so it is posted to the main thread.
                        runOnUiThread {
                            if (!isDestroyed) {
                                bindAdvertise(advertiseDetail!!)
                            }
                        }

                        if (TextUtils.isEmpty(conversation.userImId)) {
                            Single.error<String>(Throwable("Error chat!"))
                        } else if (TextUtils.isEmpty(conversation.advertiserId)) {
                            // 对手方 id 为空时，按 IM id 查询用户并存储对手方信息
                            imRepository.getUserByImIdRx(conversation.userImId)
                                    .flatMap { user ->
                                        conversation.advertiserId = user.id
                                        conversation.userName = user.name
                                        conversation.userAvatar = user.avatar
                                        Single.just(conversation.userImId)
                                    }
                        } else {
                            Single.just(conversation.userImId)
                        }
                    } else if (it.trade != null) {
                        // 2. 交易详情接口，存储交易相关信息
                        tradeBean = it.trade
                        fillConversation(tradeBean)
                        runOnUiThread { bindTradeDetail(tradeBean) }
                        Single.just(conversation.userImId)
                    } else Single.error<String>(Throwable("Response error!"))
                }
                .compose(RxSchedulers.applySingleAsync())
                .compose(bindToLifecycle())
                .subscribe(object : SingleObserver<String> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onSuccess(oppositeImId: String) {
                        // The trade is bound again only when the trade branch produced a tradeBean.
                        tradeBean?.let { bindTrade(it) }
                        statefulWrapper.showContent()
                        EventTracker2.trackEvent("load_order_detail_rx", SystemClock.elapsedRealtime() - startTime, true)
                    }

                    override fun onError(e: Throwable) {
                        if (advertiseDetail == null && tradeBean == null) {
                            statefulWrapper.setError(e).showError()
                            statefulWrapper.setClickListener { reloadOrderInfo() }
                        } else {
                            showToast(e.message)
                        }
                        EventTracker2.trackEvent("load_order_detail_rx", SystemClock.elapsedRealtime() - startTime, false, e.message)
                        if (e is ApiResponseException) {
                            if (e.getResponseCode() == 5001 || e.getResponseCode() == 4001) {
                                imCache.removeConversation(conversation)
                                handler.postDelayed({ finish() }, 1000)
                            }
                        }
                    }
                })
    }

    @Inject
    lateinit var imDataSource: ImRepository

    private var countdownEndTime: Long = 0 // 倒计时结束时间戳

    /**
     * Reloads when the cache reports a change to this chat.
     */
    override fun onChatUpdated(chatId: String) {
        if (TextUtils.equals(conversation.chatId, chatId)) {
            loadAdvertisement()
        }
    }

    fun enableSwipeBack(): Boolean {
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first collapses any input mode and closes the screen only from mode 0.
        if (currentInputMode == 0) {
            super.onBackPressed()
        } else {
            switchInputMode(0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 创建手势检测器
        gestureDetector = GestureUtils.createDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Any fling or tap calls switchInputMode(0) and returns false, so the gesture is not
            // consumed and other handlers still see it.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                switchInputMode(0)
                return false
            }
            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                switchInputMode(0)
                return false
            }
        })
        fixedHeight = DeviceUtils.getFixedHeight()
        minKeyboardHeight = SystemUtils.getScreenDisplay(this)[1] / 3
        handler = ActivityHandler(this, this.getMainLooper())
        rxPermissions = RxPermissions(this)
        // Restores a pending capture path, so a capture started before recreation can still be
        // sent.
        if (savedInstanceState != null) {
            val path = savedInstanceState.getString("take_photo_path")
            if (!TextUtils.isEmpty(path)) {
                photoFile = path?.let { File(it) }
            }
        }
        setupMessageList()
        initData()

        // Registers for the event bus and IM status, then applies the current status at once so
        // the banner is right before any change arrives.
        val eventBus = EventBus.instance
        eventBus.register(this)
        ImSdkHub.getInstance().setConnectionListener(this)
        val connectionStatus = ImSdkHub.getInstance().connectionStatus
        handleConnectionStatus(connectionStatus)
        BroadcastUtils.register(this, connectionStatusReceiver, "broadcast_im_connection_status_changed")
    }

    override fun onDestroy() {
        // Undoes the registrations from onCreate, stops the timer, clears every handler task so no
        // delayed finish or reload reaches a destroyed activity, broadcasts an order change and
        // disposes the appeal countdown.
        EventBus.instance.unregister(this)
        ImSdkHub.getInstance().setConnectionListener(null)
        BroadcastUtils.unregister(this, connectionStatusReceiver)

        countdownTimer?.let { timer ->
            timer.cancel()
            countdownTimer = null
        }
        handler.removeCallbacksAndMessages(null)

        // 发送广播通知订单状态已更改
        BroadcastUtils.send(this, Intent("broadcast_otc_order_change"))

        countdownDisposable?.let{
            it.dispose()
        }
        super.onDestroy()
    }

    /**
     * Holds the activity weakly so queued ticks do not keep it alive. Each what=1 tick shows
     * countdownSeconds as mm:ss and decrements it; at zero or below it marks the trade expired,
     * rebinds it, and reloads from the server after 2 seconds. Example: 125 seconds shows 02:05.
     */
    internal class ActivityHandler(activity: OrderDetailActivity,
                                  looper: Looper) : Handler(looper) {
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                val activity = activityRef.get()
                if (activity != null && !activity.isDestroyed) {
                    if (activity.countdownSeconds > 0) {
                        val minutesValue = activity.countdownSeconds / 60
                        val secondsValue = activity.countdownSeconds % 60
                        val binding = activity.tradingDetailBinding
                        binding?.tvCountdown?.let { textView ->
                            val minutes = String.format(Locale.getDefault(), "%02d", minutesValue)
                            val seconds = String.format(Locale.getDefault(), "%02d", secondsValue)
                            textView.setText(String.format("%s:%s", minutes, seconds))
                        }
                    } else {
                        // Expires the trade locally so the view reacts at once; bindTrade stops
                        // this timer through renderTradeStage, and the reload two seconds later
                        // brings the server state.
                        activity.tradeBean!!.stage = Stage.EXPIRED
                        activity.tradeBean!!.raw_stage = RawStage.EXPIRED
                        activity.bindTrade(activity.tradeBean!!)
                        postDelayed({ activity.reloadOrderInfo() }, 2000L)
                    }

                    activity.countdownSeconds--
                }
            }
        }
    }

    override fun onMessageReceived(conversation: Conversation, message: MessageEntity) {
        // Messages from other chats are ignored; handling is posted to the main thread because it
        // touches views.
        if (TextUtils.equals(this.conversation.chatId, conversation.chatId)) {
            runOnUiThread {
                handleSystemMessage(message,this,conversation)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Reuses the instance for a new chat: clears isActive and both loaded objects, then runs
        // initData again, whose guard keeps the coupon observers registered once.
        super.onNewIntent(intent)
        setIntent(intent)
        isActive = false

        tradeBean = null
        advertiseDetail = null
        initData()
    }

    /**
     * Click handler that steps the guide overlay to its next highlight, or removes it after the
     * last one.
     */
    fun onNextClick(view: View) {
        highLight?.let { hl ->
            if (hl.isShowing() && hl.hasNext()) {
                hl.next()
            } else {
                hl.remove()
            }
        }
    }

    override fun onPasswordEntered(password: String, extra: Bundle?) {
        // 密码输入完成，可以在这里进行加密货币释放操作
        EventTracker.trackPayment(tradeBean!!.id,chatId,tradeBean!!.crypto_currency,tradeBean!!.advertisement_type)
        val tradeId = extra?.getString("trade_id")
        if (password.isEmpty()) {
            paymentDialog?.setError(getString(R.string.account_assert_password_btc))
            return
        }

        if (tradeId.isNotNullOrEmpty()) {
            val guided = extra?.getBoolean("guided", true) ?: true

            releaseCoin(tradeId!!, password, guided)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        // Redraws every message row on each resume.
        super.onResume()
        messageAdapter?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the pending capture path so takePhotoLauncher can still find the file after
        // recreation.
        photoFile?.let {
            outState.putString("take_photo_path", it.absolutePath)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // While a countdown runs, remaining seconds are recomputed from the stored end time, so
        // the count stays in line with the wall clock; e.g. an end 180000 ms ahead gives 180.
        if (countdownSeconds > 0) {
            // 计算剩余时间
            val currentTime = System.currentTimeMillis()
            countdownSeconds = (countdownEndMillis - currentTime) / 1000 // 转换为秒
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Holds the intent factories, keys and click helpers, which take the activity as an explicit
     * argument.
     */
    companion object Companion {
        private const val EXTRA_TRADE_ID = "trade_id"

        const val MATCH_TYPE = "match"

        const val COLLECT_TYPE = "collect"

        private const val EXTRA_TRADE = "trade"

        private const val EXTRA_GUIDED = "guided"

        private const val EXTRA_CHAT_ID = "chat_id"

        private const val TAKE_PHOTO_PATH_KEY = "take_photo_path"

        private const val FORMAT_KEY_VALUE = "%s:%s"

        private const val REQUEST_TAKE_PHOTO = 1

        /**
         * Input modes for switchInputMode; MODE_FREQUENT_SENTENCES is declared further down with
         * value 1, and the more panel uses the literal 3.
         */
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
            intent.putExtra(EXTRA_TRADE, tradeBean)
            return intent
        }

        /**
         * Create the intent with the given chat id.
         */
        @JvmStatic
        fun createChatIntent(context: Context, chatId: String?): Intent {
            // Null or empty chat ids throw, so the screen is never started without a chat key.
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            } else {
                val intent = Intent(context, OrderDetailActivity::class.java)
                intent.putExtra(EXTRA_CHAT_ID, chatId)
                return intent
            }
        }

        @SensorsDataInstrumented
        private fun onCustomerSentenceClick(customerDialog: CustomerServiceDialog, index: Int, activity: OrderDetailActivity, view: View?) {
            val content = customerDialog.message
            val sentences = LinkedHashMap<String, String>().apply {
                put("sentence${index + 1}", content)
            }
            val tradeRole = if (activity.isBuyer) {
                "BUYER"
            } else {
                "SELLER"
            }

            activity.lifecycleScope.launch {
                AddFrequentSentenceCoroutine.run(activity, index, content, tradeRole, sentences)
            }

            customerDialog.dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        private fun noOp() = Unit

        private const val TAKE_PHOTO_PATH = "take_photo_path"

        private const val REQUEST_CODE = 2

        private fun onReloadResult(activity: OrderDetailActivity, result: ActivityResult) {
            // Reloads only when the launched screen returns RESULT_OK.
            if (result.resultCode == Activity.RESULT_OK) {
                activity.loadAdvertisement()
            }
        }

        @SensorsDataInstrumented
        private fun onTradeClick(activity: OrderDetailActivity, tradeBean: AdvertiseTradeBean?, view: View) {
            activity.showConfirmDialog(tradeBean!!.id)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        private fun onPhotosPicked(
            activity: OrderDetailActivity,
            result: ActivityResult
        ) {
            // Each picked item with fileType 0 is sent as its own message, in list order; a
            // cancelled result or a missing list sends nothing.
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
         * Slides the banner up by its own height over 500 ms and hides it once the animation has
         * run; exceptions are swallowed.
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
                activity.binding.layoutTopBanner.startAnimation(animation)
                activity.handler.postDelayed(
                    { hideBanner(activity) },
                    500L
                )
            } catch (e: Exception) {
            }
        }

        private fun hideBanner(activity: OrderDetailActivity) {
            activity.binding.layoutTopBanner.visibility = GONE
        }

        const val COLLECT = "collect"

        private const val MSG_WHAT = 2

        @JvmStatic
        fun intentForTrade(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
            return intent
        }

        @JvmStatic
        fun intentForChat(context: Context, chatId: String?): Intent {
            if (TextUtils.isEmpty(chatId)) {
                throw IllegalArgumentException("Chat id can't be empty!")
            }
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("chat_id", chatId)
            return intent
        }

        private const val HANDLER_MSG = 1

        private const val MODE_FREQUENT_SENTENCES = 1

        /**
         * 创建进入Trade的Intent
         */
        @JvmStatic
        fun createTradeIntent(context: Context, tradeBean: AdvertiseTradeBean): Intent {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("trade", tradeBean)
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
                    if (activity.tradeBean != null) {
                        // 交易举报
                        val defendantId = activity.tradeBean!!.advertiser_id
                        val chatId = activity.tradeBean!!.chat_id
                        val tradeId = activity.tradeBean!!.id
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
                        val chatId = activity.conversation.chatId
                        val intent = AdvertiseReportActivity.newIntent(
                            activity,
                            defendantId,
                            requestType,
                            chatId,
                            adId = advertisementId
                        )
                        ActivityNavigator.start(activity, intent)
                    }
                }

                2 -> {
                    // 申诉
                    if (activity.tradeBean != null) {
                        when (activity.tradeBean!!.stage) {
                            Stage.PLACED_ORDER -> // 未付款
                                DialogUtils.showMessageDialog(
                                    activity,
                                    activity.getString(R.string.warm_tips),
                                    activity.getString(R.string.appeal_remind_non_payment)
                                )

                            Stage.BUYER_PAID -> {
                                val intent = TradeAppealActivity.buildIntent(
                                    activity,
                                    requestType,
                                    activity.tradeBean!!
                                )
                                activity.appealLauncher.launch(intent)
                            }

                            else ->
                                DialogUtils.showConfirmDialog(
                                    activity,
                                    activity.getString(R.string.warm_tips),
                                    activity.getString(R.string.appeal_remind_transaction_finish),
                                    null,
                                    null,
                                    activity.getString(R.string.customer_service),
                                    { dialog: DialogInterface, which: Int -> openHelpCenter(activity, dialog, which) }, null, null
                                )
                        }
                    }
                }
            }
            popupMenu.dismiss()
            SensorsDataAutoTrackHelper.trackListView(parent, view, position)
        }

        /**
         * Dismisses the dialog and opens the help center.
         */
        private fun openHelpCenter(activity: OrderDetailActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            ActivityNavigator.start(activity, Intent(activity, HelpCenterActivity::class.java))
        }

        @SensorsDataInstrumented
        private fun onRealNameMatchConfirm(
            activity: OrderDetailActivity,
            message: MessageEntity,
            dialog: DialogInterface,
            which: Int
        ) {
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
            activity.matchOppositeName(message, false)
            SensorsDataAutoTrackHelper.trackDialog(dialog, which)
        }

        @SensorsDataInstrumented
        private fun onToSellClick(activity: OrderDetailActivity, view: View) {
            activity.goToSell()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        private fun handleSystemMessage(
            message: MessageEntity,
            activity: OrderDetailActivity,
            newConversation: Conversation
        ) {
            if ("system" == message.type) {
                try {
                    val extraJson = JSONObject(message.extra)
                    val type = extraJson.getString("type")
                    if ("BUY" == type || "SELL" == type) {
                        val tradeBean = activity.tradeBean
                        if (tradeBean != null) {
                            // 如果是新订单的话，需要重新启动倒计时
                            if (newConversation.stage === Stage.PLACED_ORDER &&
                                tradeBean.stage === Stage.EXPIRED
                            ) {
                                // Example: with expireSeconds 900, an expired trade that is placed
                                // again gets an expiration of now plus 900000 ms.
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
                            tradeBean.updated = System.currentTimeMillis()
                            activity.updateStageView(activity.tradeBean)
                        }
                        activity.loadAdvertisement()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            activity.showMessage(message)
        }

        @SensorsDataInstrumented
        private fun onSendClick(activity: OrderDetailActivity, binding: BottomInputBinding, view: View) {
            activity.sendText(binding.etInput.text.toString())
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @SensorsDataInstrumented
        private fun onConfirmPayment(activity: OrderDetailActivity, orderId: String, dialog: DialogInterface, which: Int) {
            // 埋点
            EventTracker.trackCancel(activity.tradeBean!!.id,activity.chatId,activity.tradeBean!!.crypto_currency,activity.tradeBean!!.advertisement_type)
            activity.authenticatePayment(orderId)
            SensorsDataAutoTrackHelper.trackDialog(dialog, which)
        }
    }
}
