/*
 * Binds the buy-side trade form for one advertisement: a fiat amount field and a crypto quantity
 * field that drive each other, their limit labels, an optional currency switch, the coupon label
 * and the create button. bindAdDetail installs input filters, text watchers and focus listeners.
 * Edits in the focused field go to updateFromAmount or updateFromQuantity. These call back into
 * the setters below to write the other field, the quote line and the compliance colours. The form
 * only reacts to input after bindAdDetail has run, and it shares amount, quantity,
 * selectedCurrency, currencyDialog and viewType with its base view.
 */
package com.jalnevik.coincola.ui.ad.view

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.load

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.ad.dialog.ChooseCurrencyDialog
import com.jalnevik.coincola.ui.ad.viewmodel.AmountLimit
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.view.textChangeWithAfter

import com.jalnevik.coincola.databinding.TradeCreateBinding

import java.math.BigDecimal

class BuyTradeCreateView (activity: BaseActivity) : BaseGeneralTradeCreateView(activity) {
    // 0 while the amount input is focused, 1 while the quantity input is focused
    override var viewType = MODE_DEFAULT
    override val binding = TradeCreateBinding.inflate(activity.layoutInflater)

    /**
     * Shakes both the amount field and its limit label, so the whole row signals the rejected
     * value.
     */
    override fun onAmountOutOfRange() {
        binding.layoutAmount.startAnimation(shakeAnimation)
        binding.tvLimitAmount.startAnimation(shakeAnimation)
    }

    override fun onQuantityOutOfRange() {
        binding.layoutQuantity.startAnimation(shakeAnimation)
        binding.tvLimitQuantity.startAnimation(shakeAnimation)
    }

    override fun setQuantityCompliant(compliant: Boolean) {
        val bgResId = if (compliant) R.drawable.selector_otc_trade_create_et_background else R.drawable.shape_otc_trade_create_et_error_background
        binding.etAmount.setBackgroundResource(bgResId)
    }

    @SuppressLint("SetTextI18n")
    override fun setLimitAmount(limitAmount: AmountLimit) {
        val minStr = AmountFormatter.format(limitAmount.minAmount, false)
        val maxStr = AmountFormatter.format(limitAmount.maxAmount, true)
        binding.tvLimitAmount.text = activity.getString(R.string.otc_ad_detail_limit) + "$minStr-$maxStr ${limitAmount.currency}"
        binding.tvLimitAmount.setTextColor(ContextCompat.getColor(activity, R.color.dark_18))
        binding.etAmount.hint = minStr + "-" + maxStr
    }

    /**
     * Colours the amount limit label red while the amount is out of range and dark_18 otherwise.
     */
    override fun setAmountCompliant(compliant: Boolean) {
        val color = if (compliant) ContextCompat.getColor(activity, R.color.dark_18)
            else ContextCompat.getColor(activity, R.color.red_primary)
        binding.tvLimitAmount.setTextColor(color)
    }

    override fun setQuoteCompliant(compliant: Boolean) {
        val color = if (compliant) ContextCompat.getColor(activity, R.color.dark_18)
            else ContextCompat.getColor(activity, R.color.red_primary)
        binding.tvLimitQuantity.setTextColor(color)
    }

    override fun setLimitCompliant(compliant: Boolean) {
        val bgResId = if (compliant) R.drawable.selector_otc_trade_create_et_background else R.drawable.shape_otc_trade_create_et_error_background
        binding.etQuantity.setBackgroundResource(bgResId)
    }

    /**
     * Both couponView and couponLabel resolve to the same tvCoupon view.
     */
    override val couponView: TextView
        get() = binding.tvCoupon

    override val actionButton: Button
        get() = binding.btnCreate

    @SuppressLint("SetTextI18n")
    override fun bindAdDetail(adDetail: AdvertiseDetailBean) {
        // The base binding runs first, before this view adds its own listeners and labels.
        super.bindAdDetail(adDetail)

        val minStr = AmountFormatter.format(adDetail.min_amount,false)
        val maxStr = AmountFormatter.format(adDetail.max_amount,true)
        binding.etAmount.hint = "$minStr-$maxStr"
        // Amount input is limited to 2 decimal places, while quantity uses the crypto-specific
        // scale set below.
        binding.etAmount.filters = arrayOf(NumberValueFilter().setScale(2))
        binding.etAmount.textChangeWithAfter(activity.lifecycleScope) { editable ->
            if (editable != null) {
                val amountValueStr = editable.toString()
                // Text is forwarded only while this field has focus. Text that setAmountText
                // writes into the unfocused field therefore does not feed back into
                // updateFromAmount. Empty or unparseable text such as "" or "." counts as zero.
                if (binding.etAmount.hasFocus()){
                    updateFromAmount(amountValueStr.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                }
            }
        }
        // Gaining focus shows only this field's limit label and recalculates from the current
        // text, because edits made while unfocused were ignored by the watcher. viewType 0 marks
        // the amount field as the driver.
        binding.etAmount.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.tvLimitAmount.visibility = View.VISIBLE
                binding.tvLimitQuantity.visibility = View.INVISIBLE
                updateFromAmount(binding.etAmount.text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO)
                viewType = 0
            }else{
                binding.tvLimitAmount.visibility = View.INVISIBLE
            }          }

        binding.etQuantity.filters = arrayOf(NumberValueFilter().setScale(CryptoUtils.getScale(adDetail.crypto_currency)))
        // Same focus-gated rule as the amount watcher, in the other direction.
        binding.etQuantity.textChangeWithAfter(activity.lifecycleScope) { editable ->
            if (editable != null) {
                val amountValueStr = editable.toString()
                if (binding.etQuantity.hasFocus()){
                    updateFromQuantity(amountValueStr.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                }
            }
        }
        binding.etQuantity.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                binding.tvLimitQuantity.visibility = View.VISIBLE
                binding.tvLimitAmount.visibility = View.INVISIBLE
                updateFromQuantity(binding.etQuantity.text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO)
                viewType = 1
            } else {
                binding.tvLimitQuantity.visibility = View.INVISIBLE
            }
        }

        binding.tvCurrency.text = adDetail.currency
        // The currency switch is offered only when the ad has a USD margin price. Otherwise the
        // arrow and the click handler are removed.
        if(adDetail.currency_to_usd_margin_price != null){
            binding.tvCurrency.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vector_triangle_down_dark, 0)
            binding.tvCurrency.setOnClickListener {
                // The dialog is built once and cached in currencyDialog. Its listener keeps the
                // adDetail from the bind that created it.
                if(currencyDialog == null){
                    val currencyList = arrayListOf(adDetail.currency, "USD")
                    val chooseCryptoCurrencyDialog = ChooseCurrencyDialog.newInstance(currencyList)
                    chooseCryptoCurrencyDialog.onItemSelectedListener = { item ->
                        chooseCryptoCurrencyDialog.dismiss()
                        if(selectedCurrency != item) {
                            selectedCurrency = item
                            binding.tvCurrency.text = item
                            binding.etAmount.setText("")
                            binding.etQuantity.setText("")
                            quantity = BigDecimal.ZERO
                            amount = BigDecimal.ZERO
                            priceStrategy?.getAmountLimit(item)?.let { limit ->
                                setLimitAmount(limit)
                            }
                            setQuoteAmount(BigDecimal.ZERO, adDetail.currency)
                        }
                        if(item == adDetail.currency){
                            binding.tvConvert.visibility = View.GONE
                        }else{
                            binding.tvConvert.visibility = View.VISIBLE
                        }
                    }
                    currencyDialog = chooseCryptoCurrencyDialog
                }
                // The isAdded check stops the same DialogFragment from being shown again while it
                // is already attached, which the fragment manager does not allow.
                if(!currencyDialog!!.isAdded){
                    currencyDialog!!.show(activity.supportFragmentManager,"ChooseCryptoCurrencyDialog")
                }
            }
        }else{
            binding.tvCurrency.setCompoundDrawables(null,null,null,null)
            binding.tvCurrency.setOnClickListener(null)
        }

        binding.tvCryptoCurrency.text = adDetail.crypto_currency

        val cryptoUrl = CryptoUtils.getIconUrl(adDetail.crypto_currency)
        binding.ivCryptocurrencyIcon.load(cryptoUrl)

        // Initial labels use the ad's own currency. Quantities are printed with stripTrailingZeros
        // and toPlainString: 0.0100 becomes "0.01", and 1000 stays "1000" rather than "1E+3".
        binding.tvLimitAmount.text = activity.getString(R.string.otc_ad_detail_limit) + "$minStr-$maxStr ${adDetail.currency}"
        binding.tvLimitQuantity.text = activity.getString(R.string.otc_ad_detail_limit) + "${limitQuantity.minQuantity.stripTrailingZeros().toPlainString()}-${limitQuantity.maxQuantity.stripTrailingZeros().toPlainString()} ${limitQuantity.currency}"

        binding.tvCoupon.setOnClickListener {
            loadCoupons()
        }
        // Runs last so the button state reflects everything bound above.
        updateActionButton()
    }

    override fun prepareAmountInput() {
        binding.etAmount.requestFocus()
    }
    override fun prepareQuantityInput() {
        binding.etQuantity.requestFocus()
    }

    /**
     * After replacing the text, the cursor is moved to the end, at amount.length, so that further
     * typing appends.
     */
    override fun setAmountText(amount: String) {
        binding.etAmount.setText(amount)
        binding.etAmount.postSetSelection(amount.length)
    }

    @SuppressLint("SetTextI18n")
    override fun setQuoteAmount(quoteAmount: BigDecimal,currency:String) {
        // Writes the converted value as "≈ <amount> <currency>". The currency switch resets it to
        // zero in the ad currency.
        val quoteAmountValueStr = AmountFormatter.format(quoteAmount,false)
        binding.tvConvert.text = "≈ " + quoteAmountValueStr + " " + currency
    }

    override val couponLabel: TextView
        get() = binding.tvCoupon

    /**
     * Counterpart of setAmountText: updateFromAmount's result lands here while the quantity field
     * is unfocused, so its watcher ignores the change.
     */
    override fun setQuantityText(quantity: String) {
        binding.etQuantity.setText(quantity)
        binding.etQuantity.postSetSelection(quantity.length)
    }
}
