/*
 * Shows a confirmation summary of an OTC trade before the user commits to it. newInstance packs
 * the amount, quantity, ad detail, an optional converted amount and currency, and an optional
 * coupon into the arguments bundle. onCreate reads them back and derives advertisementType from
 * the ad's trade_type. onCreateView picks one of two layouts by the ad's advertisement_type, and
 * onViewCreated fills whichever binding was inflated. Callers assign positiveClickListener and
 * negativeClickListener, which the two buttons forward to, and the lifecycle overrides also report
 * to the Sensors analytics helpers.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.bean.otc.advertise.AdvertiseDetailBean
import com.jalnevik.coincola.databinding.OtcGiftTradeConfirmDialogBinding
import com.jalnevik.coincola.databinding.OtcTradeConfirmDialogBinding
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.utils.AmountFormatter
import com.jalnevik.coincola.utils.TradeTypeConverter
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.math.BigDecimal

class OtcTradeConfirmDialog : DialogFragment() {
    companion object {
        private const val EXTRA_AMOUNT = "extra_amount"
        private const val EXTRA_QUANTITY = "extra_quantity"
        private const val EXTRA_AD_DETAIL = "extra_ad_detail"
        private const val EXTRA_CONVERTED_AMOUNT = "extra_converted_amount"
        private const val EXTRA_CONVERTED_CURRENCY = "extra_converted_currency"
        private const val EXTRA_SELECTED_COUPON = "extra_selected_coupon"

        // 用于 Java 直接访问 - JvmStatic 确保静态访问
        @JvmStatic
        fun newInstance(
            amount: Double,
            quantity: String,
            adDetail: AdvertiseDetailBean,
            convertedAmount: String?,
            convertedCurrency: String?,
            selectedCoupon: SceneCouponBean?
        ): OtcTradeConfirmDialog {
            // Values go through the arguments bundle rather than constructor fields so that
            // onCreate can read them back from requireArguments().
            val fragment = OtcTradeConfirmDialog()
            fragment.arguments = Bundle().apply {
                putDouble(EXTRA_AMOUNT, amount)
                putString(EXTRA_QUANTITY, quantity)
                putParcelable(EXTRA_AD_DETAIL, adDetail)
                putString(EXTRA_CONVERTED_AMOUNT, convertedAmount)
                putString(EXTRA_CONVERTED_CURRENCY, convertedCurrency)
                // A null coupon is stored as is; onCreate then reads null, and the coupon line is
                // hidden.
                putParcelable(EXTRA_SELECTED_COUPON, selectedCoupon)
            }
            return fragment
        }
    }

    /**
     * The lateinit fields are assigned in onCreate, which runs before onCreateView and
     * onViewCreated read them.
     */
    private lateinit var adDetail: AdvertiseDetailBean;
    private lateinit var advertisementType: String
    private var amount: Double = 0.0
    private var convertedAmount: String? = null;
    private var convertedCurrency: String? = null
    private lateinit var quantity: String
    private var selectedCoupon: SceneCouponBean? = null
    /**
     * Holds one of two generated binding types, so the view setup has to check the concrete type
     * before using any view.
     */
    private var binding: ViewBinding? = null

    // 监听器
    var positiveClickListener: DialogInterface.OnClickListener? = null
    /**
     * These listeners are not in the arguments bundle, so the caller sets them on the instance.
     * Cancel falls back to dismiss() when negativeClickListener is null. Confirm does nothing
     * without positiveClickListener and never dismisses the dialog itself.
     */
    var negativeClickListener: DialogInterface.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog)
        amount = requireArguments().getDouble(EXTRA_AMOUNT)
        // The `!!` throws if the quantity argument is absent; newInstance always passes a non-null
        // quantity.
        quantity = requireArguments().getString(EXTRA_QUANTITY)!!
        // The `!!` throws if no ad detail was stored; newInstance requires a non-null one.
        adDetail = requireArguments().getParcelable(EXTRA_AD_DETAIL)!!
        convertedAmount = requireArguments().getString(EXTRA_CONVERTED_AMOUNT)
        convertedCurrency = requireArguments().getString(EXTRA_CONVERTED_CURRENCY)
        selectedCoupon = requireArguments().getParcelable(EXTRA_SELECTED_COUPON)
        // Both init methods compare this derived value with "SELL" to decide which side of the
        // trade is paid and which is received.
        advertisementType = TradeTypeConverter.tradeType2AdvertisementType(adDetail.trade_type)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 礼品卡广告使用单独的布局
        binding = if (adDetail.advertisement_type == "GIFT_CARD") {
            OtcGiftTradeConfirmDialogBinding.inflate(inflater, container, false)
        } else {
            OtcTradeConfirmDialogBinding.inflate(inflater, container, false)
        }

        return binding!!.root
    }

    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    @SensorsDataInstrumented
    override fun onPause() {
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        FragmentTrackHelper.trackFragmentResume(this)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val lp = window.attributes
                lp.gravity = Gravity.CENTER
                // The dialog is the screen width minus SystemUtils.dip2px(64f). For example, if
                // the screen is 1080 px wide and dip2px returns 192, the width is 888 px.
                lp.width = SystemUtils.getScreenDisplayWidth(requireContext()) - SystemUtils.dip2px(64f)
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                // A transparent window background lets the inflated layout's own background show
                // instead of the default dialog frame.
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The value is copied into a local because binding is a mutable property, which Kotlin
        // will not smart-cast in the type checks below.
        val localBinding = binding
        if (localBinding is OtcGiftTradeConfirmDialogBinding) {
            initGiftTrade(localBinding)
        } else if (localBinding is OtcTradeConfirmDialogBinding) {
            initTrade(localBinding)
        }
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

    @SuppressLint("SetTextI18n")
    private fun initGiftTrade(binding: OtcGiftTradeConfirmDialogBinding) {
        if (selectedCoupon != null) {
            binding.tvCoupon.visibility = View.VISIBLE
            // stripTrailingZeros drops zeros after the decimal point, so 5.000 shows as 5.
            // toPlainString stops a value like 100 from printing as 1E+2. BigDecimal throws
            // NumberFormatException if the award is not numeric.
            val award = selectedCoupon!!.award_amount?.let { BigDecimal(it).stripTrailingZeros().toPlainString() }
            val text = requireContext().getString(R.string.coupon_trade_complete_award, award, selectedCoupon!!.award_crypto_currency)
            binding.tvCoupon.text = text
        } else {
            binding.tvCoupon.visibility = View.GONE
        }
        binding.tvAmount.text = "${AmountFormatter.format(amount, false)} ${adDetail.currency}"
        binding.tvQuantity.text = "$quantity ${adDetail.crypto_currency}"
        binding.tvPaymentMethod.text = adDetail.payment_providers?.firstOrNull()?.name
        // The amount goes through toString so the BigDecimal keeps the printed decimal rather than
        // the double's binary expansion. For example, amount 100.0 with discount_rate 0.85 shows ≈
        // 85 before formatting. The `!!` throws when discount_rate is null.
        binding.tvAmountConverted.text = "≈ ${AmountFormatter.format((BigDecimal(amount.toString())).multiply((BigDecimal(adDetail.discount_rate!!))), false)} ${adDetail.currency}"
        // For SELL, the fiat amount is what the user pays and the crypto quantity is what they
        // receive. Any other type swaps the two labels.
        if (advertisementType == "SELL") {
            binding.tvAmountLabel.text = getString(R.string.otc_trade_confirm_will_pay)
            binding.tvQuantityLabel.text = getString(R.string.otc_trade_confirm_will_receive)
        } else {
            binding.tvAmountLabel.text = getString(R.string.otc_trade_confirm_will_receive)
            binding.tvQuantityLabel.text = getString(R.string.otc_trade_confirm_will_pay)
        }

        binding.btnCancel.setOnClickListener { view: View ->
            val listener = negativeClickListener
            if (listener != null) {
                // When a negative listener exists, the dialog is not dismissed here; closing it is
                // left to that listener.
                listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE)
            } else {
                dismiss()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        binding.btnConfirm.setOnClickListener { view: View ->
            val listener = positiveClickListener
            // Confirm only notifies the listener; the dialog stays open unless the listener closes
            // it.
            listener?.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initTrade(binding: OtcTradeConfirmDialogBinding) {
        if (selectedCoupon != null) {
            binding.tvCoupon.visibility = View.VISIBLE
            val award = selectedCoupon!!.award_amount?.let { BigDecimal(it).stripTrailingZeros().toPlainString() }
            val text = requireContext().getString(
                R.string.coupon_trade_complete_award,
                award,
                selectedCoupon!!.award_crypto_currency
            )
            binding.tvCoupon.text = text
        } else {
            binding.tvCoupon.visibility = View.GONE
        }
        // SELL puts the fiat amount on the pay side and the crypto quantity on the receive side.
        // The optional converted line goes under the receive side. Otherwise both sides and the
        // converted line are mirrored, so at most one converted line is visible.
        if (advertisementType == "SELL") {
            binding.tvWillPay.text = "${AmountFormatter.format(amount, false)} ${adDetail.currency}"
            binding.tvWillPayConverted.visibility = View.GONE
            binding.tvWillReceive.text = "$quantity ${adDetail.crypto_currency}"
            // Only convertedAmount is checked. convertedCurrency is shown as given alongside it.
            if (convertedAmount != null) {
                binding.tvWillReceiveConverted.visibility = View.VISIBLE
                binding.tvWillReceiveConverted.text = "≈ $convertedAmount $convertedCurrency"
            } else {
                binding.tvWillReceiveConverted.visibility = View.GONE
            }
        } else {
            binding.tvWillPay.text = "$quantity ${adDetail.crypto_currency}"
            binding.tvWillReceiveConverted.visibility = View.GONE
            binding.tvWillReceive.text = "${AmountFormatter.format(amount, false)} ${adDetail.currency}"
            if (convertedAmount != null) {
                binding.tvWillPayConverted.visibility = View.VISIBLE
                binding.tvWillPayConverted.text = "≈ $convertedAmount $convertedCurrency"
            } else {
                binding.tvWillPayConverted.visibility = View.GONE
            }
        }

        // Behaves the same as the gift-card cancel button: the listener if set, otherwise
        // dismiss().
        binding.btnCancel.setOnClickListener(View.OnClickListener { view: View? ->
            val listener = negativeClickListener
            if (listener != null) {
                listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE)
            } else {
                dismiss()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        })
        // Same as the gift-card confirm button: no dismissal happens here.
        binding.btnConfirm.setOnClickListener(View.OnClickListener { view: View? ->
            val listener = positiveClickListener
            listener?.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        })
    }
}
