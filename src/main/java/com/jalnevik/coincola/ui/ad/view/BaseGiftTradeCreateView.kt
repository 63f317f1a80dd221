/*
 * Converts an entered fiat amount for a gift advertisement into a quantity, checks both against
 * limits set by subclasses, and shows a confirmation dialog before passing the order to the outer
 * callback. bindAdDetail must run before any non-zero amount is handled, because it creates the
 * price calculator that onAmountChanged uses. submitTrade runs the checks again in a coroutine and
 * checks the selected coupon if there is one. Only after that does refreshView open the dialog.
 * Subclasses supply the limit rules and every widget update through the abstract hooks.
 */
package com.jalnevik.coincola.ui.ad.view

import android.content.DialogInterface
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.ad.dialog.OtcTradeConfirmDialog
import com.jalnevik.coincola.ui.ad.viewmodel.AdPriceCalculator
import com.jalnevik.coincola.ui.ad.viewmodel.AmountLimitProvider
import com.jalnevik.coincola.utils.DecimalUtils
import kotlinx.coroutines.launch
import session.UserSession
import java.math.BigDecimal

/**
 * 赠送广告交易创建视图
 */
abstract class BaseGiftTradeCreateView(activity: BaseActivity) : BaseTradeCreateView(activity) {

    // region 字段

    protected val shakeAnimation: Animation by lazy { 
        // Loaded on first access from the activity's resources, then reused.
        AnimationUtils.loadAnimation(activity, R.anim.shake) 
    }
    /**
     * Stays null until bindAdDetail runs, and onAmountChanged dereferences it with !! for every
     * non-zero amount.
     */
    private var priceCalculator: AmountLimitProvider? = null

    // endregion

    // region 初始化

    init {
        // The activity is the lifecycle owner, so balance updates reach the view only while the
        // activity is active.
        getViewModel().balanceLiveData().observe(activity) { asset ->
            setBalanceText(asset.available)
        }
    }

    // endregion

    // region BaseTradeCreateView 实现


    override fun bindAdDetail(adDetail: AdvertiseDetailBean) {
        super.bindAdDetail(adDetail)
        priceCalculator = AdPriceCalculator(adDetail)
        // Replays an amount entered before the detail arrived, so the quantity and flags are
        // recomputed with the new calculator.
        if (amount > BigDecimal.ZERO) {
            prepareInput()
            onAmountChanged(amount)
        }
    }

    /**
     * Throws if called before an ad detail has been bound.
     */
    override fun getPaymentType(): String = adDetail!!.currency

    /**
     * 提交下单：依次校验数量、金额和优惠券，通过后弹出确认对话框
     */
    override fun submitTrade() {
        // Quantity is checked before amount, so when both fail only the quantity error shows. Here
        // the quantity is checked whether or not the user is logged in. Each failure sets the
        // three flags in a fixed pattern and ends without a dialog.
        activity.lifecycleScope.launch {
            // 1. 本地校验
            if (!isQuantityValid(quantity)) {
                setBalanceAdequate(false)
                setLimitCompliant(false)
                setAmountCompliant(true)
                showQuantityLimitError()
                trackEvent(false, 401003)
                return@launch
            }

            if (!isAmountValid(amount)) {
                setBalanceAdequate(true)
                setLimitCompliant(false)
                setAmountCompliant(false)
                showAmountLimitError()
                trackEvent(false, 401002)
                return@launch
            }

            // 2. 优惠券检查
            if (selectedCoupon == null) {
                refreshView()
                return@launch
            }
            // Reached only when a coupon is selected. A null response drops the coupon and opens
            // no dialog, so the user has to submit again.
            val response = checkOtcSceneCoupon(
                selectedCoupon!!.id,
                amount.toPlainString(),
                quantity.toPlainString()
            )
            if (response != null) refreshView()
            else clearSelectedCoupon()
        }
    }


    override fun refreshView() {
        // Records a success event with code 0 before the dialog is built.
        trackEvent(true, 0)
        val dialog = OtcTradeConfirmDialog.newInstance(
            amount.toDouble(),
            quantity.toPlainString(),
            adDetail!!,
            null,
            null,
            selectedCoupon
        )
        // Amount, quantity and coupon id are read when the button is clicked, not when the dialog
        // was created.
        dialog.positiveClickListener = DialogInterface.OnClickListener { di, _ ->
            di.dismiss()
            // 回调 外层 确认
            callback?.submit(amount.toDouble(), quantity.toDouble(), selectedCoupon?.id)
        }
        // Cancelling only dismisses the dialog and records a failure event, leaving the amount,
        // quantity and coupon unchanged.
        dialog.negativeClickListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            trackEvent(false, 400002)
        }
        dialog.show(activity.supportFragmentManager, "OtcTradeConfirmDialog")
    }

    // endregion

    // region 公共方法（供子类调用）


    /**
     * 金额变化通用处理
     */
    protected fun onAmountChanged(amount: BigDecimal) {
        this.amount = amount

        // A zero amount clears the quantity and sets all three flags to true, so an empty field
        // shows no error.
        if (DecimalUtils.isZero(amount)) {
            // ✅ 清空状态
            quantity = BigDecimal.ZERO
            setQuantityText("")
            // 重置校验状态（不显示错误）
            setAmountCompliant(true)
            setLimitCompliant(true)
            setBalanceAdequate(true)
        } else {
            // 计算数量
            quantity = priceCalculator!!.quantityFromAmount(adDetail!!.currency, amount)
            // For example, a computed quantity of 12.500 is shown as "12.5".
            val usdtText = quantity.stripTrailingZeros().toPlainString()
            setQuantityText(usdtText)

            // 检查限额
            if (UserSession.getInstance().isLoggedIn() && !isQuantityValid(quantity)) {
                // The quantity limit applies here only to logged-in users, and guests go on to the
                // amount check. The first check that fails decides the flags.
                setBalanceAdequate(false)
                setLimitCompliant(false)
                setAmountCompliant(true)
            } else if (!isAmountValid(amount)) {
                setBalanceAdequate(true)
                setLimitCompliant(false)
                setAmountCompliant(false)
            } else {
                setBalanceAdequate(true)
                setLimitCompliant(true)
                setAmountCompliant(true)
            }
        }

        // Runs on every path, after the fields and flags are updated, so subclasses see the final
        // state.
        onAmountUpdated(amount)
    }

    // endregion

    // region 抽象方法（子类必须实现）

    abstract fun isQuantityValid(quantity: BigDecimal): Boolean

    abstract fun setBalanceText(balance: String)

    abstract fun setQuantityText(quantity: String)

    abstract fun setLimitCompliant(compliant: Boolean)

    abstract fun setBalanceAdequate(adequate: Boolean)

    abstract fun setAmountCompliant(compliant: Boolean)

    abstract fun prepareInput()

    abstract fun isAmountValid(amount: BigDecimal): Boolean

    abstract fun onAmountUpdated(amount: BigDecimal)

    abstract fun showQuantityLimitError()

    abstract fun showAmountLimitError()

    // endregion
}
