/*
 * Drives the sell-order form. It watches the view model's balance LiveData and re-checks that the
 * entered quantity fits within the available balance, colouring the balance, amount-limit and
 * quantity-limit labels to match. bindAdDetail connects the two inputs so that whichever one has
 * focus feeds updateFromAmount or updateFromQuantity and sets viewType to 0 or 1. A currency
 * dialog is built once and reused; it switches between the ad's currency and USD, clears both
 * inputs and reloads the amount limit. Balance rendering does nothing until bindAdDetail has
 * supplied adDetail.
 */
package com.jalnevik.coincola.ui.ad.view

import android.annotation.SuppressLint
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.load
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.ad.dialog.ChooseCurrencyDialog
import com.jalnevik.coincola.ui.ad.viewmodel.AmountLimit
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.DecimalUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.view.textChangeWithAfter
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.jalnevik.coincola.databinding.SellTradeCreateBinding
import java.math.BigDecimal

/**
 * 卖币下单界面视图，负责展示和管理卖币交易的 UI 状态。
 *
 * 与买币不同，卖币额外展示用户当前可用余额，并校验交易数量不超过可用余额。
 * 用户可以点击 "all" 一次性把全部可用余额填入交易数量。
 *
 * 输入模式（resolveViewType）：
 * - 0：金额输入模式（交易金额输入框获取焦点）
 * - 1：数量输入模式（交易数量输入框获取焦点，默认）
 */
class SellTradeCreateView(activity: BaseActivity) : BaseGeneralTradeCreateView(activity){
    override val binding: SellTradeCreateBinding = SellTradeCreateBinding.inflate(activity.layoutInflater)
    /**
     * Starts as MODE_ALTERNATE until one of the focus listeners in bindAdDetail overwrites it with
     * 0 (amount) or 1 (quantity).
     */
    override var viewType = MODE_ALTERNATE
    /**
     * The activity is the lifecycle owner, so every balance emission re-renders the label only
     * while the activity is alive.
     */
    init {
        // 监听用户可用余额变更
        getViewModel().balanceLiveData().observe(activity) { balance ->
            showAvailableBalance(binding.tvAvailableBalance,balance.available)
            binding.groupSellAll.isVisible = true
        }
    }
    @SuppressLint("SetTextI18n")
    private fun showAvailableBalance(view: TextView, balanceStr: String?){
        // The label ends with the ad's crypto currency, so nothing is drawn before bindAdDetail;
        // e.g. balance "0.5" on a BTC ad renders as prefix + "0.5 BTC".
        if(adDetail == null) return
        view.visibility = View.VISIBLE
        val prefix = activity.getString(R.string.otc_ad_detail_balance)
        view.text = prefix+balanceStr+" "+adDetail!!.crypto_currency
        val currentAmount = amount
        val currentQuantity = quantity
        // Validation runs only when both values are positive, so empty or zero inputs leave the
        // label colours unchanged.
        if (currentAmount > BigDecimal.ZERO && currentQuantity > BigDecimal.ZERO) {
            // 校验余额是否充足（余额不足时显示错误状态）
            if (isQuantityValid(currentQuantity)) {
                setAmountAdequate(true)
                // 按当前输入模式校验数量限额或金额限额
                if (currentViewType() == 1) {
                    setQuoteCompliant(isQuantityInLimit(currentQuantity))
                    setAmountCompliant(true)
                } else {
                    setAmountCompliant(isAmountInRange(currentAmount))
                    setQuoteCompliant(true)
                }
            } else {
                setAmountAdequate(false)
                setAmountCompliant(true)
                setQuoteCompliant(true)
            }
        }
    }

    override fun onAmountOutOfRange() {
        binding.layoutAmount.startAnimation(shakeAnimation)
        binding.tvLimitAmount.startAnimation(shakeAnimation)
    }

    override fun onQuantityRejected() {
        binding.layoutQuantity.startAnimation(shakeAnimation)
        // The quantity input shakes together with the balance label, since this rejection means
        // the quantity exceeds the balance.
        binding.tvAvailableBalance.startAnimation(shakeAnimation)
    }

    override fun onQuantityOutOfRange() {
        binding.layoutQuantity.startAnimation(shakeAnimation)
        binding.tvLimitQuantity.startAnimation(shakeAnimation)
    }

    override fun setQuantityCompliant(isCompliant: Boolean) {
        binding.etAmount.setBackgroundResource(
            if (isCompliant) R.drawable.selector_otc_trade_create_et_background
            else R.drawable.shape_otc_trade_create_et_error_background
        )
    }

    /**
     * Reading this delegates to isLimitCheckEnabled, so it may also trigger a balance reload.
     */
    override val optionalFlag: Boolean
        get() = isLimitCheckEnabled()

    override fun setAmountAdequate(isCompliant: Boolean) {
        val color = if (isCompliant) ContextCompat.getColor(activity, R.color.dark_18) else ContextCompat.getColor(activity, R.color.red_primary)
        binding.tvAvailableBalance.setTextColor(color)
    }

    @SuppressLint("SetTextI18n")
    override fun setLimitAmount(limitAmount: AmountLimit) {
        val minFormatted = AmountFormatter.format(limitAmount.minAmount, false)
        val maxFormatted = AmountFormatter.format(limitAmount.maxAmount, true)
        // The colour is reset to normal, so an error colour left from the previous currency's
        // limit does not carry over.
        binding.tvLimitAmount.text = activity.getString(R.string.otc_ad_detail_limit) + minFormatted + "-" + maxFormatted + " " + limitAmount.currency
        binding.tvLimitAmount.setTextColor(ContextCompat.getColor(activity, R.color.dark_18))
        binding.etAmount.hint = "$minFormatted-$maxFormatted"
    }

    override fun setAmountCompliant(isCompliant: Boolean) {
        val color =
            if (isCompliant) ContextCompat.getColor(activity, R.color.dark_18) else ContextCompat.getColor(activity, R.color.red_primary)
        binding.tvLimitAmount.setTextColor(color)
    }

    override fun setQuoteCompliant(isCompliant: Boolean) {
        val color =
            if (isCompliant) ContextCompat.getColor(activity, R.color.dark_18) else ContextCompat.getColor(activity, R.color.red_primary)
        binding.tvLimitQuantity.setTextColor(color)
    }

    override fun setLimitCompliant(isCompliant: Boolean) {
        binding.etQuantity.setBackgroundResource(
            if (isCompliant) R.drawable.selector_otc_trade_create_et_background else R.drawable.shape_otc_trade_create_et_error_background
        )
    }

    override val couponView: TextView
        get() = binding.tvCoupon

    override val actionButton: Button
        get() = binding.btnCreate

    override fun prepareAmountInput() {
        binding.etAmount.requestFocus()
    }

    override fun prepareQuantityInput() {
        binding.etQuantity.requestFocus()
    }

    override fun setAmountText(amountText: String) {
        binding.etAmount.setText(amountText)
        // The selection is posted so the cursor lands at the end after the new text is laid out.
        binding.etAmount.postSetSelection(amountText.length)
    }

    @SuppressLint("SetTextI18n")
    override fun setQuoteAmount(quoteAmount: BigDecimal, currency: String) {
        binding.tvConvert.text = "≈ ${AmountFormatter.format(quoteAmount, false)} $currency"
    }

    override val couponLabel: TextView
        get() = binding.tvCoupon

    override fun setQuantityText(quantityText: String) {
        binding.etQuantity.setText(quantityText)
        binding.etQuantity.postSetSelection(quantityText.length)
    }

    override fun isQuantityValid(quantity: BigDecimal): Boolean {
        // 卖出校验：交易数量不能超过用户可用余额
        val balance = getViewModel().balanceLiveData().value?.available?.toBigDecimalOrNull()?.stripTrailingZeros() ?: BigDecimal.ZERO
        // The reload needs adDetail, so this path requires bindAdDetail to have run.
        if (DecimalUtils.isZero(balance)) {
            // 余额为 0 时重新加载余额
            getViewModel().loadBalance(adDetail!!.crypto_currency)
        }
        return balance >= quantity
    }
    @SuppressLint("SetTextI18n")
    override fun bindAdDetail(adDetail: AdvertiseDetailBean){
        // The base class binds first; listeners and labels are installed only after it.
        super.bindAdDetail(adDetail)
        val minFormatted = AmountFormatter.format(adDetail.min_amount, false)
        val maxFormatted = AmountFormatter.format(adDetail.max_amount, true)
        binding.etAmount.hint = "$minFormatted-$maxFormatted"
        // 交易金额输入框：限制小数位
        binding.etAmount.filters = arrayOf<InputFilter>(
            NumberValueFilter().setScale(2)
        )
        // 监听交易金额输入，重新计算对应数量
        binding.etAmount.textChangeWithAfter(activity.lifecycleScope) { text ->
            if (binding.etAmount.hasFocus()) {
                val amount = text.toBigDecimalOrNull() ?: BigDecimal.ZERO
                updateFromAmount(amount)
            }
        }
        // 交易金额输入框获取焦点时，切换为金额输入模式
        binding.etAmount.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.tvLimitAmount.isVisible = true
                binding.tvLimitQuantity.isInvisible = true
                // Empty or non-numeric text is treated as zero, so focusing an empty field still
                // resets the derived value.
                val inputAmount = binding.etAmount.text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO
                updateFromAmount(inputAmount)
                viewType = 0
            }else{
                binding.tvLimitAmount.isInvisible = true
            }
        }
        // 交易数量输入框：限制小数位
        binding.etQuantity.filters = arrayOf<InputFilter>(
            NumberValueFilter().setScale(CryptoUtils.getScale(adDetail.crypto_currency))
        )
        // 监听交易数量输入，重新计算对应金额
        binding.etQuantity.textChangeWithAfter(activity.lifecycleScope) { text ->
            if (binding.etQuantity.hasFocus()) {
                val quantity = text.toBigDecimalOrNull() ?: BigDecimal.ZERO
                updateFromQuantity(quantity)
            }
        }
        // 交易数量输入框获取焦点时，切换为数量输入模式
        binding.etQuantity.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.tvLimitQuantity.isVisible = true
                binding.tvLimitAmount.isInvisible = true
                val inputQuantity = binding.etQuantity.text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO
                // The mode is recorded after recalculating from the field's current content.
                updateFromQuantity(inputQuantity)
                viewType = 1
            }else{
                binding.tvLimitQuantity.isInvisible = true
            }
        }
        // 数量限额文本
        binding.tvLimitQuantity.text  =activity.getString(R.string.otc_ad_detail_limit)  + limitQuantity.minQuantity.stripTrailingZeros().toPlainString()+ "-" +
                limitQuantity.maxQuantity.stripTrailingZeros().toPlainString() + " " + limitQuantity.currency
        binding.tvLimitAmount.text  =activity.getString(R.string.otc_ad_detail_limit)  + minFormatted+ "-" + maxFormatted + " " + adDetail.currency
        // 数字货币名称文本
        binding.tvCryptocurrency.text  = adDetail.crypto_currency
        // 数字货币图标加载
        binding.ivCryptocurrencyIcon.load(CryptoUtils.getIconUrl(adDetail.crypto_currency))
        // 法币单位按钮：支持切换广告原始币种 / USD
        binding.tvCurrency.text = adDetail.currency
        // The currency is switchable only when a USD margin price exists; otherwise the arrow and
        // click handler are removed.
        if(adDetail.currency_to_usd_margin_price != null) {
            binding.tvCurrency.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.vector_triangle_down_dark,
                0
            )
            binding.tvCurrency.setOnClickListener { view ->
                if (currencyDialog == null) {
                    val dialog = ChooseCurrencyDialog.newInstance(
                        arrayListOf(adDetail.currency, "USD")
                    )
                    dialog.onItemSelectedListener = { selectedCurrency ->
                        dialog.dismiss()
                        if (this@SellTradeCreateView.selectedCurrency != selectedCurrency) {
                            this@SellTradeCreateView.selectedCurrency = selectedCurrency
                            binding.tvCurrency.text = selectedCurrency
                            binding.etAmount.setText("")
                            binding.etQuantity.setText("")
                            quantity = BigDecimal.ZERO
                            amount = BigDecimal.ZERO
                            // 切换币种时同步更新限额显示
                            val limitInfo = priceStrategy?.getAmountLimit(selectedCurrency)
                            if (limitInfo != null) {
                                setLimitAmount(limitInfo)
                            }
                            setQuoteAmount(BigDecimal.ZERO, adDetail.currency)
                        }
                        if (selectedCurrency == adDetail.currency) {
                            binding.tvConvert.isGone = true
                        } else {
                            binding.tvConvert.isVisible = true
                        }
                    }
                    currencyDialog = dialog
                }
                // The isAdded check keeps quick repeated clicks from adding the same fragment
                // twice.
                if (!currencyDialog!!.isAdded) {
                    currencyDialog!!.show(activity.supportFragmentManager, "ChooseCryptoCurrencyDialog")
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }else{
            binding.tvCurrency.setCompoundDrawables(null,null,null,null)
            binding.tvCurrency.setOnClickListener(null)
        }
        // 点击 "all" 一次性填充全部可用余额到交易数量输入框
        binding.tvSellAll.setOnClickListener { view ->
            binding.etQuantity.requestFocus()
            val balance = getViewModel().balanceLiveData().value?.available?.toBigDecimalOrNull()
            // With no balance loaded yet, the click fills nothing.
            if (balance != null) {
                binding.etQuantity.setText(balance.toPlainString())
                binding.etQuantity.postSetSelection(binding.etQuantity.text.length)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        // 默认隐藏可用余额和全部卖出，余额数据就绪后再显示
        binding.tvAvailableBalance.isGone = true
        binding.groupSellAll.isGone = true
        // A balance that is already cached is shown now, because the observer may have fired
        // before adDetail existed and returned early.
        getViewModel().balanceLiveData().value?.let {
            showAvailableBalance(binding.tvAvailableBalance,it.available)
            binding.groupSellAll.isVisible = true
        }
        // 优惠券点击
        binding.tvCoupon.setOnClickListener { view ->
            loadCoupons()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        // 初始化下单按钮状态
        updateActionButton()
    }
    override fun isLimitCheckEnabled():Boolean{
        // Both sides are stripped because BigDecimal.equals is scale-sensitive: 0.50 and 0.5 both
        // become 0.5 and compare equal.
        val available = getViewModel().balanceLiveData().value?.available?.toBigDecimalOrNull()?.stripTrailingZeros()
        // A missing or zero balance triggers a reload. With a missing balance the equality below
        // is false, since a non-null quantity never equals null.
        if(available == null || DecimalUtils.isZero(available)){
            getViewModel().loadBalance(adDetail!!.crypto_currency)
        }
        return quantity.stripTrailingZeros() == available
    }
}
