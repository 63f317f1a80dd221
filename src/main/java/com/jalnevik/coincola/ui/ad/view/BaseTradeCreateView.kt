/*
 * Shared base for the buy and sell trade-creation views. It puts a subclass's binding into a
 * container, observes the activity lifecycle, and keeps the action button, scene-coupon loading
 * and click tracking in step with the bound ad. bindAdDetail stores the ad and trade type, then
 * starts a coupon query that only shows or hides the coupon area. Each ON_RESUME repeats that
 * query while the root is attached. loadCoupons looks up coupons for the current ad, amount and
 * quantity in an in-memory cache, fetching them on a miss, and shows a dialog whose pick goes into
 * selectedCoupon. The coupon and tracking methods dereference adDetail with !!, so they need
 * bindAdDetail first.
 */
package com.jalnevik.coincola.ui.ad.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.collection.SparseArrayCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.coupon.SceneCouponResponse
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.sdk.EventTracker2
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.ad.viewmodel.TradeCreateViewModel
import com.jalnevik.coincola.ui.coupons.CouponSelectDialog
import com.jalnevik.coincola.utils.CouponDialogHelper
import com.jalnevik.coincola.utils.TradeTypeConverter
import java.math.BigDecimal
import kotlinx.coroutines.launch
import session.UserSession

/**
 * 交易创建视图抽象基类
 *
 * 封装 Buy/Sell 视图的公共逻辑：
 * - 优惠券加载、选择与取消
 * - 视图生命周期管理
 * - 埋点事件上报
 *
 * 子类实现差异化方法：确认下单、视图刷新、视图绑定。
 */
abstract class BaseTradeCreateView(
    protected val activity: BaseActivity
) : LifecycleEventObserver {

    // ========== 配置常量 ==========
    companion object {
        /**
         * Only MODE_DEFAULT is ever compared against viewType, so every other value,
         * MODE_ALTERNATE included, gives the "Quantity" label.
         */
        const val MODE_DEFAULT    = 0 // 默认模式
        const val MODE_ALTERNATE  = 1 // 切换模式
    }

    // ========== 优惠券 ==========
    private var couponsKey = 0
    /**
     * Keyed by the Int hash of a string; this class only adds entries and never removes them, so a
     * cached list is reused for this object's lifetime.
     */
    private val couponCache = SparseArrayCompat<List<SceneCouponBean>>()
    /**
     * Holds the last dialog opened, so showCouponDialog can skip opening another while it is still
     * showing.
     */
    private var couponDialog: CouponSelectDialog? = null
    /**
     * Set by the dialog's pick callback and cleared by clearSelectedCoupon; it is passed back into
     * the dialog each time it opens.
     */
    protected var selectedCoupon: SceneCouponBean? = null

    // ========== 共享状态 ==========
    protected var adDetail: AdvertiseDetailBean? = null
    /**
     * Receives onKycRequired or onVerifyRequired when an action-button click is blocked.
     */
    var callback: TradeActionCallback? = null
    /** 交易类型（SELL / BUY） */
    protected var tradeType: String? = null
    /**
     * The plain strings of amount and quantity are used for both the coupon cache key and the
     * query parameters, so scale matters: 100 gives "100" but 100.00 gives "100.00", and the two
     * produce different keys.
     */
    var amount: BigDecimal = BigDecimal.ZERO
    var quantity: BigDecimal = BigDecimal.ZERO

    /** 金额/数量输入模式 */
    protected open var viewType: Int = MODE_DEFAULT

    // ========== 抽象视图引用（子类绑定具体控件） ==========
    /** View Binding 根视图 */
    abstract val binding: ViewBinding
    /** 优惠券区域容器 */
    abstract val couponView: View
    /** 优惠券文案标签 */
    abstract val couponLabel: TextView
    /** 操作按钮 */
    abstract val actionButton: TextView

    // ========== 抽象方法：差异化 ==========
    abstract fun submitTrade()

    abstract fun refreshView()

/**
 * Null unless a subclass overrides it; it is forwarded unchanged to both tracking events.
 */
open val optionalFlag:Boolean?
        get() = null
    // ========== 公共方法 ==========

    protected fun loadCoupons() {
        // Example: id "A1", amount 100, quantity 0.5 gives the key "A11000.5".hashCode(), built
        // the same way as in getOtcSceneCoupon.
        val key = "${adDetail!!.id}${amount.toPlainString()}${quantity.toPlainString()}".hashCode()
        couponsKey = key
        // On a cache hit, the dialog opens on a mutable copy with no network call; on a miss, the
        // fetched list is shown and cached.
        val couponData = couponCache[key]
        if (couponData != null) {
            showCouponDialog(couponData.toMutableList())
        } else {
            getOtcSceneCoupon(
                amount.toPlainString(),
                quantity.toPlainString()
            )
        }
    }

    /**
     * bindCoupon is passed null, so the label is rebound with no coupon.
     */
    protected fun clearSelectedCoupon() {
        selectedCoupon = null
        CouponDialogHelper.bindCoupon(couponLabel, null)
    }

    /**
     * Null unless overridden; its plain string, or null, goes to both tracking events.
     */
    open val secondaryAmount:BigDecimal?
        get() = null
    /**
     * Needs adDetail, its advertiser and tradeType to be non-null, or the !! operators throw.
     * updateActionButton calls it with failure codes when a click is blocked.
     */
    protected fun trackEvent(success: Boolean, errorCode: Int) {
        EventTracker2.trackTradeClick(
            adDetail!!.id,
            tradeType!!,
            adDetail!!.advertisement_type,
            adDetail!!.advertiser!!.name,
            adDetail!!.currency,
            adDetail!!.crypto_currency,
            getPaymentType(),
            adDetail!!.price.toPlainString(),
            quantity.toPlainString(),
            amount.toPlainString(),
            secondaryAmount?.toPlainString(),
            optionalFlag,
            getAmountLabel(),
            success,
            errorCode
        )
    }

    /**
     * Has the same non-null preconditions as trackEvent, but does not need tradeType conversion
     * beyond what bindAdDetail already did.
     */
    protected fun trackOrderCreateEvent(success: Boolean, errorCode: Int) {
        EventTracker2.trackOrderCreate(
            tradeType!!,
            adDetail!!.advertisement_type,
            adDetail!!.advertiser!!.name,
            adDetail!!.currency,
            adDetail!!.crypto_currency,
            adDetail!!.crypto_currency,
            quantity.toPlainString(),
            amount.toPlainString(),
            null,
            secondaryAmount?.toPlainString(),
            optionalFlag,
            getAmountLabel(),
            getPaymentType(),
            success,
            errorCode
        )
    }


    /** 由子类提供支付方式标识 */
    abstract fun getPaymentType(): String

    fun getAmountLabel(): String = if (viewType == MODE_DEFAULT) "Amount" else "Quantity"

    fun currentViewType(): Int = viewType

    /**
     * The order of the checks decides the button. When logged out, the work goes to
     * updateActionButtonCoroutine and nothing else runs. When logged in, currency loading starts
     * for a bound ad, then the identification check runs, then the trade label is set.
     */
    fun updateActionButton() {
        val actionBtn = actionButton
        if (!UserSession.getInstance().isLoggedIn()) {
            activity.lifecycleScope.launch {
                updateActionButtonCoroutine(actionBtn, this@BaseTradeCreateView)
            }
            return
        }

        adDetail?.let {
            getViewModel().loadCurrency(it.crypto_currency)
        }

        // 需要 KYC 且未完成验证
        if (adDetail?.require_identification == true) {
            val kyc =
                UserSession.getInstance().kycVerification
            // Both VERIFIED and PENDING let the user through. Any other stage switches the button
            // to the KYC prompt, and clicks are tracked as failure 401023.
            if ("VERIFIED" != kyc.verification_stage &&
                "PENDING" != kyc.verification_stage
            ) {
                actionBtn.setText(activity.getString(R.string.otc_ad_detail_need_kyc))
                actionBtn.setOnClickListener {
                    trackEvent(false, 401023)
                    callback?.onKycRequired()
                }
                return
            }
        }

        // 已登录且无需 KYC 或已提交验证
        if (tradeType == "SELL") {
            // A tradeType of "SELL" gets the buy-immediately label. Every other value, null
            // included, gets the sell-immediately label.
            actionBtn.setText(R.string.otc_ad_detail_buy_immediately)
        } else {
            actionBtn.setText(R.string.otc_ad_detail_sell_immediately)
        }
        actionBtn.setOnClickListener {
            // The verification method is checked when the button is clicked, not when the button
            // is set up, so it reflects the session state at that moment.
            if (UserSession.getInstance().hasVerificationMethod()) {
                submitTrade()
            } else {
                trackEvent(false, 400003)
                callback?.onVerifyRequired()
            }
        }
    }

    // ========== 生命周期 ==========

    /**
     * 绑定视图到容器
     */
    fun attachView(container: ViewGroup) {
        // Removing the existing children first leaves this binding's root as the container's only
        // child.
        container.removeAllViews()
        container.addView(binding.root)
        activity.lifecycle.addObserver(this)
    }

    /**
     * 绑定广告详情数据
     */
    open fun bindAdDetail(adDetail: AdvertiseDetailBean) {
        this.adDetail = adDetail
        // tradeType is set before initOtcSceneCoupon runs, and that query reads the adDetail
        // stored on the line above.
        this.tradeType = TradeTypeConverter.convert(adDetail.trade_type)
        // 加载场景优惠券
        initOtcSceneCoupon()
    }

    // ========== 优惠券查询 ==========

    /**
     * 场景优惠券检查
     */
    protected suspend fun checkOtcSceneCoupon(couponId: String, amount: String, quantity: String): SceneCouponBean? {
        // The loading dialog is dismissed on both the null-request path and the result path. A
        // failed result is rethrown, so callers must catch it; a null request returns null.
        activity.showLoadingDialog()
        val response: Result<SceneCouponResponse> =
            RetrofitClient.instance.request { jniService ->
                jniService.queryOtcSceneCoupon(
                    adDetail!!.id,
                    tradeQuantity = quantity,
                    tradeAmount = amount,
                    tradeId = null
                )
            } ?: run { activity.dismissLoadingDialog(); return null }
        activity.dismissLoadingDialog()

        // Returns the first coupon that matches couponId and is ACTIVE. For example, [c1 EXPIRED,
        // c1 ACTIVE] with "c1" returns the second entry, and no match returns null.
        return response.fold(
            onSuccess = { data ->
                val filtered = data?.coupons?.filter { coupon ->
                    coupon.id == couponId && coupon.status == "ACTIVE"
                }
                filtered?.firstOrNull()
            },
            onFailure = { error -> throw error }
        )
    }

    // ========== ViewModel ==========

    protected fun getViewModel() = viewModel.value

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // Re-queries on every resume while attached, so coupon visibility is refreshed after
            // returning from another screen. A detached view stops observing until attached again.
            Lifecycle.Event.ON_RESUME -> if (binding.root.parent == null) {
                source.lifecycle.removeObserver(this)
            } else {
                initOtcSceneCoupon()
            }
            else -> {}
        }
    }

    /**
     * Does nothing when logged out or before an ad is bound. Its result only toggles couponView
     * and never opens the dialog.
     */
    private fun initOtcSceneCoupon() {
        if (!UserSession.getInstance().isLoggedIn() || adDetail == null) {
            return
        }

        activity.lifecycleScope.launch {
            val key = adDetail!!.id.hashCode()
            val response: Result<SceneCouponResponse>? =
                RetrofitClient.instance.request { jniService ->
                    jniService.initOtcSceneCoupon(adDetail!!.id)
                }
            // A non-empty list is cached under the ad id's hash and shows the coupon area. An
            // empty or null list hides the area. A null response leaves visibility unchanged.
            response?.onSuccess { data ->
                data.apply {
                    parametersHash = key
                    if (!coupons.isNullOrEmpty()) {
                        couponCache.put(parametersHash, coupons)
                        couponView.visibility = View.VISIBLE
                    } else {
                        couponView.visibility = View.GONE
                    }
                }
            }
            response?.onFailure { t ->
                couponView.visibility = View.GONE
                Logger.w("cc-otc", t.stackTraceToString())
                ErrorReporter.report(t)
            }
        }
    }

    /**
     * The pick callback both stores the coupon and rebinds the label, so the label always shows
     * the latest selection.
     */
    private fun showCouponDialog(sceneCouponList: List<SceneCouponBean>) {
        if (couponDialog?.isShowing == true) return

        couponDialog = CouponDialogHelper.showDialog(
            activity,
            sceneCouponList,
            selectedCoupon
        ) { coupon ->
            selectedCoupon = coupon
            CouponDialogHelper.bindCoupon(couponLabel, coupon)
        }
    }

    /**
     * The loading dialog opens before the request and closes on the null, success and failure
     * paths. An empty result caches nothing and shows no dialog, so the next loadCoupons call
     * queries again.
     */
    private fun getOtcSceneCoupon(offerAmount: String, offerQuantity: String) {
        if (!UserSession.getInstance().isLoggedIn()) {
            return
        }

        activity.lifecycleScope.launch {
            activity.showLoadingDialog()
            // Uses the same composition as loadCoupons's key, so an unchanged id, amount and
            // quantity hit this cache entry next time.
            val key = (adDetail!!.id + offerAmount + offerQuantity).hashCode()
            val response: Result<SceneCouponResponse>? =
                RetrofitClient.instance.request { jniService ->
                    jniService.queryOtcSceneCoupon(
                        adDetail!!.id,
                        tradeQuantity = offerQuantity,
                        tradeAmount = offerAmount,
                        tradeId = null
                    )
                }

            if (response == null) activity.dismissLoadingDialog()
            response?.onSuccess { data ->
                data.apply {
                    parametersHash = key
                    if (!coupons.isNullOrEmpty()) {
                        couponCache.put(parametersHash, coupons)
                        showCouponDialog(coupons)
                    }
                }
                activity.dismissLoadingDialog()
            }
            response?.onFailure { t ->
                Logger.w("cc-otc", "${t.stackTraceToString()}")
                ErrorReporter.report(t)
                activity.dismissLoadingDialog()
            }
        }
    }

    /**
     * Obtained through the activity's viewModels delegate, so it is the activity-scoped instance.
     * The lazy value is read only when getViewModel is called.
     */
    private val viewModel: Lazy<TradeCreateViewModel> = activity.viewModels<TradeCreateViewModel>()
}
