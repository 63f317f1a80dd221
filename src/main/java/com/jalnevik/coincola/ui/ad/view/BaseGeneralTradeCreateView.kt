/*
 * Drives a trade-creation form where the user enters either a coin quantity or a currency amount,
 * and the other side is worked out through a pricing strategy while compliance flags go to hooks
 * the subclass implements. bindAdDetail must run first, because it sets selectedCurrency,
 * priceStrategy and limitQuantity, which every later path dereferences. updateFromQuantity and
 * updateFromAmount keep quantity, amount (in the ad's currency) and currencyAmount (any second
 * currency) in step. submitTrade runs its checks in a fixed order and stops at the first failure,
 * then optionally checks the coupon before refreshView opens the confirm dialog, whose positive
 * button hands the values to callback.
 */
package com.jalnevik.coincola.ui.ad.view

import android.content.DialogInterface
import android.content.Intent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.ad.dialog.BalanceTipsDialog
import com.jalnevik.coincola.ui.ad.dialog.ChooseCurrencyDialog
import com.jalnevik.coincola.ui.ad.dialog.OtcTradeConfirmDialog
import com.jalnevik.coincola.ui.ad.viewmodel.AdPriceCalculator
import com.jalnevik.coincola.ui.ad.viewmodel.AmountLimit
import com.jalnevik.coincola.ui.ad.viewmodel.AmountLimitProvider
import com.jalnevik.coincola.ui.ad.viewmodel.CurrencyAmount
import com.jalnevik.coincola.ui.ad.viewmodel.LimitQuantity
import com.jalnevik.coincola.ui.ad.viewmodel.MarginPriceStrategy
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.DecimalUtils
import kotlinx.coroutines.launch
import session.UserSession
import java.math.BigDecimal

abstract class BaseGeneralTradeCreateView(activity: BaseActivity) : BaseTradeCreateView(activity) {

    abstract fun onQuantityOutOfRange()
    abstract fun onAmountOutOfRange()
    abstract fun setLimitCompliant(compliant: Boolean)
    abstract fun setQuantityCompliant(compliant: Boolean)
    abstract fun setQuoteCompliant(compliant: Boolean)
    abstract fun setAmountCompliant(compliant: Boolean)
    /**
     * setAmountAdequate and onQuantityRejected default to no-ops, so a subclass only overrides
     * them if it shows that state.
     */
    open fun setAmountAdequate(adequate: Boolean) {}
    abstract fun setQuantityText(quantity: String)
    abstract fun setQuoteAmount(quoteAmount: BigDecimal, currency: String)
    abstract fun setAmountText(amount: String)
    abstract fun setLimitAmount(limitAmount: AmountLimit)
    abstract fun prepareAmountInput()
    abstract fun prepareQuantityInput()
    open fun onQuantityRejected() {}

    protected var currencyDialog: ChooseCurrencyDialog? = null
    protected lateinit var limitQuantity: LimitQuantity
    protected var priceStrategy: AmountLimitProvider? = null

    /**
     * Assigned in bindAdDetail; getPaymentType and both update paths throw
     * UninitializedPropertyAccessException if they are called before it.
     */
    protected lateinit var selectedCurrency: String

    // сумма во второй валюте; null, если она совпадает с валютой объявления
    private var currencyAmount: CurrencyAmount? = null

    /**
     * Loaded on first access, so no animation is created unless a subclass uses it.
     */
    protected val shakeAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(activity, R.anim.shake)
    }

    /**
     * With the default false, submitTrade skips both balance-tip branches; the default
     * isQuantityValid below likewise accepts any quantity.
     */
    open fun isLimitCheckEnabled(): Boolean = false

    open fun isQuantityValid(quantity: BigDecimal): Boolean = true

    override fun getPaymentType(): String = selectedCurrency

    /**
     * Restores the form from the stored values: amount-driven when view type 0 has a positive
     * amount, otherwise quantity-driven if quantity is positive; with neither, nothing is
     * recomputed.
     */
    override fun bindAdDetail(adDetail: AdvertiseDetailBean) {
        super.bindAdDetail(adDetail)
        selectedCurrency = adDetail.currency
        updatePriceStrategy(adDetail)
        // The !! relies on updatePriceStrategy, which assigns a non-null strategy in every branch.
        limitQuantity = priceStrategy!!.limitQuantity()
        if (currentViewType() == 0 && amount > BigDecimal.ZERO) {
            prepareAmountInput()
            updateFromAmount(amount)
        } else if (quantity > BigDecimal.ZERO) {
            prepareQuantityInput()
            updateFromQuantity(quantity)
        }
    }

    /**
     * Branches are checked in order: a first bind picks MarginPriceStrategy when the margin price
     * is present, otherwise AdPriceCalculator; a newly present margin price switches to
     * MarginPriceStrategy; an existing AdPriceCalculator is updated in place; anything else gets a
     * new AdPriceCalculator.
     */
    private fun updatePriceStrategy(data: AdvertiseDetailBean) {
        priceStrategy = when {
            priceStrategy == null -> {
                if (data.currency_to_usd_margin_price != null) MarginPriceStrategy(data)
                else AdPriceCalculator(data)
            }
            data.currency_to_usd_margin_price != null && priceStrategy !is MarginPriceStrategy ->
                MarginPriceStrategy(data)
            priceStrategy is AdPriceCalculator ->
                (priceStrategy as AdPriceCalculator).also { it.update(data) }
            else -> AdPriceCalculator(data)
        }
    }

    /**
     * Amount and quantity flags are reset first, so only the quote, limit and adequacy flags
     * depend on the checks below.
     */
    protected fun updateFromQuantity(quantity: BigDecimal) {
        setAmountCompliant(true)
        setQuantityCompliant(true)
        if (DecimalUtils.isZero(quantity)) {
            this.quantity = BigDecimal.ZERO
            amount = BigDecimal.ZERO
            setAmountText("")
            setQuoteAmount(BigDecimal.ZERO, adDetail!!.currency)
            setQuoteCompliant(true)
            setLimitCompliant(true)
            setAmountAdequate(true)
        } else {
            this.quantity = quantity
            val result = priceStrategy!!.quoteFromQuantity(selectedCurrency, quantity)
            // stripTrailingZeros plus toPlainString turns 100.00 into "100" rather than "1E+2",
            // and 12.500 into "12.5".
            val stripped = result.amount.stripTrailingZeros().toPlainString()
            setAmountText(stripped)
            val altResult = priceStrategy!!.altQuoteFromQuantity(selectedCurrency, quantity)
            // currencyAmount хранится только для валюты, отличной от валюты объявления
            if (result.currency == adDetail!!.currency) {
                amount = result.amount
                currencyAmount = if (altResult.currency == adDetail!!.currency) null else altResult
            } else {
                amount = altResult.amount
                currencyAmount = result
                setQuoteAmount(altResult.amount, altResult.currency)
            }
            // The validity check only applies to logged-in users; guests fall through to the limit
            // check alone.
            if (UserSession.getInstance().isLoggedIn() && !isQuantityValid(quantity)) {
                setAmountAdequate(false)
                setLimitCompliant(false)
                setQuoteCompliant(true)
            } else if (!isQuantityInLimit(quantity)) {
                setQuoteCompliant(false)
                setLimitCompliant(false)
                setAmountAdequate(true)
            } else {
                setQuoteCompliant(true)
                setAmountAdequate(true)
                setLimitCompliant(true)
            }
        }
    }

    /**
     * The typed amount is in selectedCurrency; if that differs from the ad currency, the converted
     * result becomes amount and the typed value is kept as currencyAmount.
     */
    protected fun updateFromAmount(amount: BigDecimal) {
        setQuoteCompliant(true)
        setLimitCompliant(true)
        if (DecimalUtils.isZero(amount)) {
            quantity = BigDecimal.ZERO
            this.amount = BigDecimal.ZERO
            setQuantityText("")
            setQuoteAmount(BigDecimal.ZERO, adDetail!!.currency)
            setAmountCompliant(true)
            setQuantityCompliant(true)
        } else {
            val result = priceStrategy!!.quoteFromAmount(selectedCurrency, amount)
            quantity = priceStrategy!!.quantityFromAmount(selectedCurrency, amount)
            setQuantityText(quantity.stripTrailingZeros().toPlainString())
            if (selectedCurrency == adDetail!!.currency) {
                this.amount = amount
                currencyAmount = if (result.currency == adDetail!!.currency) null else result
            } else {
                this.amount = result.amount
                currencyAmount = CurrencyAmount(amount, selectedCurrency)
                setQuoteAmount(result.amount, result.currency)
            }
            if (UserSession.getInstance().isLoggedIn() && !isQuantityValid(quantity)) {
                setAmountAdequate(false)
                setLimitCompliant(false)
                setAmountCompliant(true)
                setQuantityCompliant(true)
            } else if (!isAmountInRange(this.amount)) {
                setAmountAdequate(true)
                setAmountCompliant(false)
                setQuantityCompliant(false)
            } else {
                setAmountAdequate(true)
                setAmountCompliant(true)
                setQuantityCompliant(true)
            }
        }
    }

    /**
     * Both bounds are inclusive: with min 10 and max 500, both 10 and 500 pass while 500.01 fails.
     */
    protected fun isQuantityInLimit(quantity: BigDecimal): Boolean =
        quantity >= limitQuantity.minQuantity && quantity <= limitQuantity.maxQuantity

    /**
     * Asserts that min_amount and max_amount are non-null, and throws if either is missing.
     */
    protected fun isAmountInRange(amount: BigDecimal): Boolean =
        amount >= adDetail!!.min_amount!! && amount <= adDetail!!.max_amount!!

    override val secondaryAmount: BigDecimal?
        get() = if (currencyAmount?.currency != adDetail!!.currency) currencyAmount?.amount else null

    override fun submitTrade() {
        // Launched in the activity's lifecycleScope, so the suspending coupon check is cancelled
        // when the activity is destroyed.
        activity.lifecycleScope.launch {
            // количество ниже минимального лимита
            if (isLimitCheckEnabled() && quantity > BigDecimal.ZERO && quantity < limitQuantity.minQuantity) {
                showBalanceTipsDialog(0)
                setAmountAdequate(true)
                setLimitCompliant(false)
                setQuoteCompliant(false)
                setQuantityCompliant(true)
                setAmountCompliant(true)
                return@launch
            }
            // количество выше максимального лимита
            if (isLimitCheckEnabled() && quantity > limitQuantity.maxQuantity) {
                showBalanceTipsDialog(1)
                setAmountAdequate(true)
                setLimitCompliant(false)
                setQuoteCompliant(false)
                setQuantityCompliant(true)
                setAmountCompliant(true)
                return@launch
            }
            // Unlike the update methods, this check ignores login state.
            if (!isQuantityValid(quantity)) {
                setAmountAdequate(false)
                setLimitCompliant(false)
                setQuoteCompliant(true)
                setQuantityCompliant(true)
                setAmountCompliant(true)
                trackEvent(false, 401003)
                onQuantityRejected()
                return@launch
            }
            // The quantity-limit check applies only to view type 1, while the amount range below
            // applies to every view type.
            if (currentViewType() == 1 && !isQuantityInLimit(quantity)) {
                setAmountAdequate(true)
                setLimitCompliant(false)
                setQuoteCompliant(false)
                setQuantityCompliant(true)
                setAmountCompliant(true)
                onQuantityOutOfRange()
                trackEvent(false, 401002)
                return@launch
            }

            if (!isAmountInRange(amount)) {
                setAmountAdequate(true)
                setLimitCompliant(true)
                setQuoteCompliant(true)
                setQuantityCompliant(false)
                setAmountCompliant(false)
                onAmountOutOfRange()
                trackEvent(false, 401002)
                return@launch
            }

            if (selectedCoupon == null) {
                // купона нет — сразу диалог подтверждения
                refreshView()
                return@launch
            }

            // A non-null bind result opens the confirm dialog; null clears the coupon and shows
            // nothing, so the user must submit again.
            val couponBindInfo = checkOtcSceneCoupon(
                selectedCoupon!!.id,
                amount.toPlainString(),
                quantity.toPlainString()
            )
            if (couponBindInfo != null) {
                refreshView()
            } else {
                clearSelectedCoupon()
            }
        }
    }

    /** показать диалог подтверждения сделки */
    override fun refreshView() {
        trackEvent(true, 0)

        val dialog = OtcTradeConfirmDialog.newInstance(
            amount.toDouble(),
            quantity.toPlainString(),
            adDetail!!,
            if (currencyAmount?.amount != null) AmountFormatter.format(currencyAmount?.amount, false) else null,
            currencyAmount?.currency,
            selectedCoupon
        )
        dialog.positiveClickListener = DialogInterface.OnClickListener { da, _ ->
            da.dismiss()
            // Reads amount, quantity and coupon when the button is clicked, not when the dialog
            // was built.
            callback?.submit(amount.toDouble(), quantity.toDouble(), selectedCoupon?.id)
        }
        dialog.negativeClickListener = DialogInterface.OnClickListener { da, _ ->
            da.dismiss()
            // Cancelling only dismisses the dialog and logs the event; the form keeps its values.
            trackEvent(false, 400002)
        }
        dialog.show(
            activity.supportFragmentManager,
            "OtcTradeConfirmDialog"
        )
    }

    /** показать диалог о выходе количества за лимит */
    private fun showBalanceTipsDialog(type: Int) {
        BalanceTipsDialog.newInstance(
            type,
            {
                // The text is set before recomputing, so the input shows the maximum;
                // updateFromQuantity then derives amount and flags from it.
                setQuantityText(limitQuantity.maxQuantity.toPlainString())
                updateFromQuantity(limitQuantity.maxQuantity)
            },
            {
                val intent = Intent(activity, MainActivity::class.java).apply {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and
                    // finishes the activities above it instead of stacking a new copy.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("page_index", 2)
                    putExtra("ad_payment_type", "GENERAL")
                    putExtra("crypto_currency", adDetail!!.crypto_currency)
                    putExtra("currency", adDetail!!.currency)
                    putExtra("ad_type", tradeType)
                    putExtra("ad_quantity", quantity.toPlainString())
                }
                activity.startActivity(intent)
            }
        ).show(activity.supportFragmentManager, "showBalanceTipsDialog")
    }
}
