/*
 * Implements the gift-trade creation screen's abstract hooks against the views of
 * ViewGiftTradeCreateBinding. bindAdDetail is the entry point: it runs the inherited binding, sets
 * the labels and balance display by tradeType, shows the limits and currency icons, and wires the
 * amount field so each edit is passed to the inherited onAmountChanged. The validation, error,
 * color and quantity hooks read adDetail with !!, so they rely on an ad detail already being
 * stored. Validity checks return booleans only, and the shake and color hooks just display the
 * result.
 */
package com.jalnevik.coincola.ui.ad.view

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.load
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.ViewGiftTradeCreateBinding
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 礼物单创建视图 - View 层
 * - 将底层抽象实现集中在此类中
 */
class GiftTradeCreateView(activity: BaseActivity) : BaseGiftTradeCreateView(activity) {

    override val binding: ViewGiftTradeCreateBinding = ViewGiftTradeCreateBinding.inflate(activity.layoutInflater)

    override fun isQuantityValid(quantity: BigDecimal): Boolean {
        // Only BUY compares against the balance. A balance that has not arrived, or an available
        // string that does not parse, counts as zero, so any positive quantity fails until a real
        // balance exists.
        if (tradeType == "SELL") {
            return true // 卖出时不检查余额
        } else {
            // 买入时检查余额是否足够
            val balance = getViewModel().balanceLiveData().value?.available?.toBigDecimalOrNull() ?: BigDecimal.ZERO
            return balance >= quantity
        }
    }

    override fun isAmountValid(amount: BigDecimal): Boolean {
        // Both bounds are inclusive: with limits 100 and 500, the amounts 100 and 500 both pass.
        // Throws if adDetail or either limit is null.
        return amount >= adDetail!!.min_amount!! && amount <= adDetail!!.max_amount!!
    }

    override fun prepareInput() {
        binding.etAmount.requestFocus()
    }

    /**
     * couponView and couponLabel return the same tvCoupon view, so writes to either land on one
     * TextView.
     */
    override val couponView: TextView
        get() = binding.tvCoupon

    override val couponLabel: TextView
        get() = binding.tvCoupon

    override val actionButton: Button
        get() = binding.btnCreate

    override fun setQuantityText(quantity: String) {
        binding.tvQuantity.setText(quantity)
    }

    @SuppressLint("SetTextI18n")
    override fun bindAdDetail(adDetail: AdvertiseDetailBean) {
        super.bindAdDetail(adDetail)

        val minAmount = AmountFormatter.format(adDetail.min_amount, false)
        val maxAmount = AmountFormatter.format(adDetail.max_amount, true)

        // The hint shows the range in the form "min-max", with each end formatted separately.
        binding.etAmount.hint = "$minAmount-$maxAmount"

        // 根据交易类型设置UI
        if (tradeType == "BUY") {
            // 买入模式
            binding.tvAmountLabel.text = activity.getString(R.string.otc_ad_detail_will_receive)
            binding.tvQuantityLabel.text = activity.getString(R.string.otc_ad_detail_will_pay)

            // 显示用户余额（只有买入时显示）
            getViewModel().balanceLiveData().value?.let {
                setBalanceText(it.available)
            }
        } else {
            // 卖出模式
            binding.tvAmountLabel.text = activity.getString(R.string.otc_ad_detail_will_pay)
            binding.tvQuantityLabel.text = activity.getString(R.string.otc_ad_detail_will_receive)

            // 不显示余额（卖出时不显示）
            binding.tvAvailableBalance.isVisible = false
        }

        // 设置币种显示
        binding.tvCryptoCurrency.text = adDetail.crypto_currency
        binding.tvCurrency.text = adDetail.currency

        // 加载crypto icon
        val cryptoUrl = CryptoUtils.getIconUrl(adDetail.crypto_currency)
        binding.ivCryptocurrencyIcon.load(cryptoUrl)

        // 设置交易限额显示
        binding.tvLimit.text = activity.getString(R.string.otc_ad_detail_limit) +
            "$minAmount-$maxAmount ${adDetail.currency}"

        // 监听输入变化
        binding.etAmount.textChangeWithAfter(activity.lifecycleScope) { text ->
            if (text != null) {
                // Text that is not a number, such as a lone ".", becomes zero rather than being
                // skipped. Null text never reaches onAmountChanged.
                val amt = text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO
                onAmountChanged(amt)
            }
        }

        // 点击礼券
        binding.tvCoupon.setOnClickListener {
            loadCoupons()
        }

        // 检查是否可以创建交易
        updateActionButton()
    }

    override fun showAmountLimitError() {
        // 触发金额输入区域抖动动画
        binding.layoutAmount.startAnimation(shakeAnimation)
        // 触发交易限额抖动动画
        binding.tvLimit.startAnimation(shakeAnimation)
    }

    override fun showQuantityLimitError() {
        // 触发金额输入区域抖动动画
        binding.layoutAmount.startAnimation(shakeAnimation)
        // 触发余额抖动动画
        binding.tvAvailableBalance.startAnimation(shakeAnimation)
    }

    override fun setLimitCompliant(compliant: Boolean) {
        val bgRes = if (compliant) {
            R.drawable.selector_otc_trade_create_et_background
        } else {
            R.drawable.shape_otc_trade_create_et_error_background
        }
        // Only the input background changes here; the limit text color is handled separately by
        // setAmountCompliant.
        binding.etAmount.setBackgroundResource(bgRes)
    }

    @SuppressLint("SetTextI18n")
    override fun setBalanceText(balance: String) {
        // Does nothing before adDetail is set or in SELL mode, where the balance view stays
        // hidden.
        if (adDetail != null && tradeType == "BUY") {
            binding.tvAvailableBalance.isVisible = true
            binding.tvAvailableBalance.text =
                activity.getString(R.string.otc_ad_detail_balance) + balance + " ${adDetail!!.crypto_currency}"
            // 检查是否需要初始化错误状态
            if (amount > BigDecimal.ZERO && quantity > BigDecimal.ZERO) {
                if (isQuantityValid(quantity)) {
                    setBalanceAdequate(true)
                } else {
                    // 余额不足时不触发动画
                    setBalanceAdequate(false)
                    // 同时将限额设为合规
                    setAmountCompliant(true)
                }
            }
        }
    }

    override fun setBalanceAdequate(adequate: Boolean) {
        // In SELL mode the balance color is left unchanged.
        if (tradeType == "BUY") {
            val color = if (adequate) {
                ContextCompat.getColor(activity, R.color.dark_18)
            } else {
                ContextCompat.getColor(activity, R.color.red_primary)
            }
            binding.tvAvailableBalance.setTextColor(color)
        }
    }

    override fun setAmountCompliant(compliant: Boolean) {
        val color = if (compliant) {
            ContextCompat.getColor(activity, R.color.dark_18)
        } else {
            ContextCompat.getColor(activity, R.color.red_primary)
        }
        binding.tvLimit.setTextColor(color)
    }

    override fun onAmountUpdated(amount: BigDecimal) {
        if (amount > BigDecimal.ZERO) {
            // The gift quantity is the amount times discount_rate, floored to 2 decimals. For
            // example, 100 × 0.955 = 95.5 becomes 95.50, and 33.33 × 0.3 = 9.999 becomes 9.99.
            // Throws if discount_rate is null.
            val giftQuantity = amount
                .multiply(adDetail!!.discount_rate!!.toBigDecimal())
                .setScale(2, RoundingMode.FLOOR)

            // SELL mode uses the desc_buy string, and every other trade type uses desc_sell.
            val quantityDesc = if (tradeType == "SELL") {
                activity.getString(
                    R.string.otc_ad_detail_gift_quantity_desc_buy,
                    AmountFormatter.format(giftQuantity, false),
                    adDetail!!.currency,
                    adDetail!!.crypto_currency
                )
            } else {
                activity.getString(
                    R.string.otc_ad_detail_gift_quantity_desc_sell,
                    AmountFormatter.format(giftQuantity, false),
                    adDetail!!.currency,
                    adDetail!!.crypto_currency
                )
            }

            binding.tvQuantityDesc.text = quantityDesc
            binding.tvQuantityDesc.isVisible = true
        } else {
            // isInvisible keeps the view's layout space, unlike the isVisible = false used for the
            // balance, so the layout does not shift when the amount drops to zero.
            binding.tvQuantityDesc.isInvisible = true
        }
    }
}
