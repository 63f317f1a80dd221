/*
 * Builds the create-trade panel for gift ads whose fiat amount must be one of a fixed list of
 * values, so the amount is picked from a dialog rather than typed. bindAdDetail sets the row
 * titles by trade type and fills the currency labels and icon. It also writes the limit text from
 * exact_amounts and wires the amount picker and coupon click. A picked value is stored in amount
 * and passed to onAmountChanged. The other members override BaseGiftTradeCreateView hooks for
 * validity checks, error shakes and coloring, and for BUY trades the available balance is shown
 * and colored by whether it covers the quantity.
 */
package com.jalnevik.coincola.ui.ad.view

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import coil.imageLoader
import coil.request.ImageRequest
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.ad.dialog.ChooseAmountDialog
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.databinding.ViewGiftExactTradeCreateBinding
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 礼品-固定数额交易创建视图
 */
class GiftExactTradeCreateView(
    activity: BaseActivity
) : BaseGiftTradeCreateView(activity) {
    override val binding = ViewGiftExactTradeCreateBinding.inflate(activity.layoutInflater)
    private var amountDialog: ChooseAmountDialog? = null

    /**
     * SELL quantities always pass. Otherwise the quantity is compared with the loaded available
     * balance, where a missing or unparsable balance counts as zero, so balance "0.5" with
     * quantity 0.6 fails and any positive quantity fails before a balance loads.
     */
    override fun isQuantityValid(quantity: BigDecimal): Boolean {
        val currentTradeType = tradeType
        if (currentTradeType == "SELL") {
            return true
        }
        val balanceString = getViewModel().balanceLiveData().value?.available
        val balanceAmount = balanceString?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        return balanceAmount >= quantity
    }

    override fun isAmountValid(amount: BigDecimal): Boolean {
        // The amount is truncated with toInt before matching, so 100.7 matches an exact amount of
        // 100. Throws if adDetail or its exact_amounts is null.
        return adDetail!!.exact_amounts!!.any { it == amount.toInt() }
    }

    override fun prepareInput() {
        // Nothing
    }

    override fun setQuantityText(quantity: String) {
        binding.tvQuantity.text = quantity
    }

    @SuppressLint("SetTextI18n")
    override fun bindAdDetail(adDetail: AdvertiseDetailBean) {
        super.bindAdDetail(adDetail)
        // BUY labels the quantity row as received and the amount row as paid and shows the
        // balance; any other trade type swaps the labels and hides the balance.
        if (tradeType == "BUY") {
            binding.tvQuantityTitle.text = activity.getString(R.string.otc_ad_detail_will_receive)
            binding.tvAmountTitle.text = activity.getString(R.string.otc_ad_detail_will_pay)
            binding.tvAvailableBalance.isVisible = true
            // 有资产信息时，绑定到UI中
            getViewModel().balanceLiveData().value?.let {
                setBalanceText(it.available)
            }
        } else {
            binding.tvQuantityTitle.text = activity.getString(R.string.otc_ad_detail_will_pay)
            binding.tvAmountTitle.text = activity.getString(R.string.otc_ad_detail_will_receive)
            binding.tvAvailableBalance.isVisible = false
        }
        binding.tvCryptoCurrency.text = adDetail.crypto_currency
        binding.tvCurrency.text = adDetail.currency
        binding.ivCryptocurrencyIcon.apply {
            context.imageLoader.enqueue(
                ImageRequest.Builder(context)
                    .data(CryptoUtils.getIconUrl(adDetail.crypto_currency))
                    .target(this)
                    .build()
            )
        }
        binding.layoutAmount.setOnClickListener {
            // The dialog is created on the first click and reused, so its list comes from the
            // exact_amounts of the adDetail bound at that first click.
            if (amountDialog == null) {
                val exactAmounts = adDetail.exact_amounts!!
                val dialog = ChooseAmountDialog.create(exactAmounts.toIntArray())
                dialog.onItemSelectedListener = {
                    dialog.dismiss()
                    if (amount != BigDecimal.valueOf(it.toLong())) {
                        amount = BigDecimal.valueOf(it.toLong())
                        binding.tvAmount.text = it.toString()
                        onAmountChanged(amount)
                    }
                }
                amountDialog = dialog
            }
            amountDialog!!.show(activity.supportFragmentManager, "ChooseCryptoCurrencyDialog")
        }
        val sb = StringBuilder()
        val exactAmounts = adDetail.exact_amounts!!
        val size = exactAmounts.size
        // Joins the formatted amounts with "/" and appends the currency, e.g. [50, 100, 200] and
        // CNY give the formatted 50/100/200 followed by " CNY".
        exactAmounts.forEachIndexed { index, i ->
            sb.append(AmountFormatter.format(i, false))
            if (index < size - 1) {
                sb.append("/")
            }
        }
        sb.append(" ").append(adDetail.currency)
        binding.tvLimit.text = activity.getString(R.string.otc_ad_detail_limit) + sb
        // 设置优惠券点击事件
        binding.tvCoupon.setOnClickListener {
            loadCoupons()
        }
        // Runs last, after the labels and listeners for this ad are set.
        updateActionButton()
    }

    override fun showAmountLimitError() {
        binding.layoutAmount.startAnimation(shakeAnimation)
        binding.tvLimit.startAnimation(shakeAnimation)
    }

    override fun showQuantityLimitError() {
        binding.layoutAmount.startAnimation(shakeAnimation)
        binding.tvAvailableBalance.startAnimation(shakeAnimation)
    }

    override val couponView: TextView
        get() = binding.tvCoupon

    /**
     * Returns the same view as couponView.
     */
    override val couponLabel: TextView
        get() = binding.tvCoupon

    override val actionButton: Button
        get() = binding.btnCreate

    override fun setLimitCompliant(compliant: Boolean) {
        binding.layoutAmount.setBackgroundResource(
            if (compliant) R.drawable.selector_otc_trade_create_et_background
            else R.drawable.shape_otc_trade_create_et_error_background
        )
    }

    @SuppressLint("SetTextI18n")
    override fun setBalanceText(balance: String) {
        adDetail?.let {
            if (tradeType == "BUY") {
                binding.tvAvailableBalance.isVisible = true
                binding.tvAvailableBalance.text = activity.getString(R.string.otc_ad_detail_balance) + balance + " " + adDetail!!.crypto_currency
                // if both amount and quantity are positive, compare balance and quantity
                if (amount > BigDecimal.ZERO && quantity > BigDecimal.ZERO) {
                    if (!isQuantityValid(quantity)) {
                        setBalanceAdequate(false)
                        setAmountCompliant(true)
                    } else {
                        setBalanceAdequate(true)
                    }
                }
            }
        }
    }

    override fun setBalanceAdequate(adequate: Boolean) {
        if (tradeType == "BUY") {
            binding.tvAvailableBalance.setTextColor(
                if (adequate) ContextCompat.getColor(
                    activity,
                    R.color.dark_18
                ) else ContextCompat.getColor(activity, R.color.red_primary)
            )
        }
    }

    /**
     * Uses the same backgrounds as setLimitCompliant and also colors the limit text.
     */
    override fun setAmountCompliant(compliant: Boolean) {
        binding.layoutAmount.setBackgroundResource(
            if (compliant) R.drawable.selector_otc_trade_create_et_background
            else R.drawable.shape_otc_trade_create_et_error_background
        )
        binding.tvLimit.setTextColor(
            if (compliant) ContextCompat.getColor(
                activity,
                R.color.dark_18
            ) else ContextCompat.getColor(activity, R.color.red_primary)
        )
    }

    override fun onAmountUpdated(amount: BigDecimal) {
        if (amount > BigDecimal.ZERO) {
            // Equivalent value is amount times discount_rate, floored to two decimals: amount 100
            // with rate 0.95678 gives 95.678, shown as 95.67. Throws if adDetail or discount_rate
            // is null.
            val equivalent = amount * BigDecimal(adDetail!!.discount_rate!!)
            // SELL uses the _buy string and every other trade type uses the _sell string.
            binding.tvQuantityDesc.text = activity.getString(
                if (tradeType == "SELL") R.string.otc_ad_detail_gift_quantity_desc_buy
                else R.string.otc_ad_detail_gift_quantity_desc_sell,
                AmountFormatter.format(
                    equivalent.setScale(2, RoundingMode.FLOOR),
                    decimalUp = false
                ), adDetail!!.currency, adDetail!!.crypto_currency
            )
            binding.tvQuantityDesc.isVisible = true
        } else {
            // isInvisible keeps the row's layout space, so surrounding views do not shift when the
            // amount is zero or negative.
            binding.tvQuantityDesc.isInvisible = true
        }
    }
}
