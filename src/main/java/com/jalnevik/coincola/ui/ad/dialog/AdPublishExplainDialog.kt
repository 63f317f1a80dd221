/*
 * Explains the ad-publishing rules for two account types, general and gift card, by showing a rate
 * and a list of buy/sell thresholds for each crypto currency. The arguments carry an
 * AccountThresholdsResponse. onViewCreated turns both rates into percent strings and fills two
 * adapters through setListViewData. It then wires the radio group so that changing the selection
 * swaps both the top text and the list's adapter. onStart sizes and centres the window each time
 * the dialog starts.
 */
package com.jalnevik.coincola.ui.ad.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.AccountThresholdsResponse
import com.jalnevik.coincola.bean.otc.advertise.ThresholdsViewData
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.databinding.AdPublishExplainBinding
import java.math.BigDecimal

class AdPublishExplainDialog : DialogFragment() {

    companion object {

        private const val EXTRA_THRESHOLDS = "Thresholds"

        fun newInstance(accountThresholds: AccountThresholdsResponse) =
            AdPublishExplainDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_THRESHOLDS, accountThresholds)
                }
            }
    }

    /**
     * Both adapters are built and filled once; switching account type only changes which adapter
     * the list uses, so no data is rebuilt.
     */
    private val fiatAdapter = ThresholdsAdapter()
    private val giftAdapter = ThresholdsAdapter()

    private var binding: AdPublishExplainBinding? = null

    private var accountThresholds: AccountThresholdsResponse? = null

    /**
     * Each list starts with a header row flagged isHead, followed by one row per crypto_currency.
     */
    private fun setListViewData(accountThresholds: AccountThresholdsResponse) {

        val fiatData =
            mutableListOf(ThresholdsViewData(isHead = true)).apply {
                // For each currency only the first BUY entry and the first SELL entry are used,
                // and a currency lacking either is dropped. For example, BTC BUY 100, BTC SELL 200
                // and ETH BUY 50 give a header row plus a single BTC(100, 200) row.
                addAll(
                    accountThresholds.general_account_thresholds
                        .groupBy { it.crypto_currency }
                        .values
                        .mapNotNull { list ->
                            val buy = list.find { it.trade_type == "BUY" }
                            val sell = list.find { it.trade_type == "SELL" }

                            if (buy == null || sell == null) null
                            else ThresholdsViewData(
                                buy.crypto_currency,
                                buy.threshold,
                                sell.threshold
                            )
                        }
                )
            }
        fiatAdapter.setData(fiatData)


        // This is the same pairing applied to the gift card thresholds.
        val giftData =
            mutableListOf(ThresholdsViewData(isHead = true)).apply {
                addAll(
                    accountThresholds.gift_card_account_thresholds
                        .groupBy { it.crypto_currency }
                        .values
                        .mapNotNull { list ->
                            val buy = list.find { it.trade_type == "BUY" }
                            val sell = list.find { it.trade_type == "SELL" }

                            if (buy == null || sell == null) null
                            else ThresholdsViewData(
                                buy.crypto_currency,
                                buy.threshold,
                                sell.threshold
                            )
                        }
                )
            }
        giftAdapter.setData(giftData)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AdPublishExplainBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.let { window ->
            val params = window.attributes
            params.gravity = Gravity.CENTER
            // The width is the screen width less SystemUtils.dip2px(32.0f); the height follows the
            // content.
            params.width = SystemUtils.getScreenDisplayWidth(requireContext()) - SystemUtils.dip2px(32.0f)
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = params
            // The transparent window background lets the layout's own background and shape show
            // instead of the default dialog frame.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the argument is absent, only the close button is wired, and the text and list stay
        // empty.
        accountThresholds = arguments?.getParcelable(EXTRA_THRESHOLDS)

        accountThresholds?.let {
            // The rate is scaled to a percent: 0.015 becomes 1.500, and stripTrailingZeros gives
            // 1.5. toPlainString is needed because stripTrailingZeros can produce exponent form,
            // such as 1E+2 for 100.
            val generalRate = BigDecimal(it.general_rate)
                .multiply(BigDecimal(100)).stripTrailingZeros()
            val giftRate = BigDecimal(it.gift_card_ad_rate)
                .multiply(BigDecimal(100)).stripTrailingZeros()

            // Any checked id other than rbGiftCard, including rbFiat, takes the general branch.
            binding!!.rgAccountType.setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    binding!!.rbGiftCard.id -> {
                        binding?.tvTop?.text =
                            requireContext().getString(
                                R.string.ad_publish_explain_top,
                                giftRate.toPlainString()
                            )

                        binding!!.rvThresholds.adapter = giftAdapter
                    }

                    else -> {
                        binding?.tvTop?.text =
                            requireContext().getString(
                                R.string.ad_publish_explain_top,
                                generalRate.toPlainString()
                            )

                        binding!!.rvThresholds.adapter = fiatAdapter
                    }
                }
            }
            // RadioGroup.check does not notify the listener when rbFiat is already checked, so the
            // general text and fiatAdapter are also set directly below.
            binding!!.rgAccountType.check(binding!!.rbFiat.id)

            binding?.tvTop?.text = requireContext().getString(
                R.string.ad_publish_explain_top,
                generalRate.toPlainString()
            )
            binding!!.rvThresholds.layoutManager = LinearLayoutManager(requireContext())
            binding!!.rvThresholds.addItemDecoration(
                DividerDecoration(
                    SystemUtils.dip2px(1.0f),
                    ContextCompat.getColor(requireContext(), R.color.new_divider_color)
                )
            )
            binding!!.rvThresholds.adapter = fiatAdapter
            // Both adapters are filled here, so switching to gift card shows its rows at once.
            setListViewData(it)
        }

        // The close button is wired whether or not any thresholds arrived.
        binding?.btnClose?.setOnClickListener {
            dismiss()
        }
    }

}
