/*
 * Shows an explanation with a buy/sell toggle: a segmented control switches between two fixed
 * renderings. Each rendering sets the HTML explanation text, the illustration, and the colours and
 * dot drawables of two legend labels. The buy rendering is applied once on view creation and is
 * then replaced whenever a segment is selected.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.databinding.FragmentLimitOrderItemBinding

class LimitOrderItemFragment : BaseBindingFragmentKT<FragmentLimitOrderItemBinding>() {

    //选择买这个是对应的view
    private fun showBuyView() {
        // Compact-mode fromHtml turns markup in the string resource into styled text. binding!!
        // assumes the view exists, which holds for the calls from onViewCreated and from the
        // segment listener.
        binding!!.tvExplain.text = HtmlCompat.fromHtml(
            getString(R.string.exchange_limit_order_explain_buy),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        binding!!.ivLimitOrder.setImageResource(R.drawable.limit_buy)
        binding!!.tvCircleLegend.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_green))
        // Sets only the start-side drawable; the zeros clear the top, end and bottom slots.
        binding!!.tvCircleLegend.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.circle_dot_green,
            0,
            0,
            0
        )
        binding!!.tvRectangleLegend.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.text_green_translucent_6
            )
        )
        binding!!.tvRectangleLegend.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.rectangle_dot_green,
            0,
            0,
            0
        )
    }

    //选择卖这个是对应的view
    private fun showSellView() {
        binding!!.tvExplain.text = HtmlCompat.fromHtml(
            getString(R.string.exchange_limit_order_explain_sell),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        binding!!.ivLimitOrder.setImageResource(R.drawable.limit_sell)
        binding!!.tvCircleLegend.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_12))
        binding!!.tvCircleLegend.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.circle_dot_red,
            0,
            0,
            0
        )
        binding!!.tvRectangleLegend.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning_translucent_6))
        binding!!.tvRectangleLegend.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.rectangle_dot_red,
            0,
            0,
            0
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The segment order fixes the index mapping used by the listener: 0 is buy, 1 is sell.
        binding!!.segmentedControl.setSegments(listOf(getString(R.string.buy), getString(R.string.sell)))
        // Sets the buy state directly, so the first screen matches the first segment without
        // relying on a selection event.
        showBuyView()

        // Any index other than 0 falls through to the sell rendering.
        binding!!.segmentedControl.setOnSegmentSelectedListener { index ->
            if (index == 0) {
                showBuyView()
            } else {
                showSellView()
            }
        }
    }
}
