/*
 * Binds FragmentMarketOrderItemBinding through the base fragment and adds no behaviour of its own.
 */
package com.jalnevik.coincola.ui.exchange.view

import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.databinding.FragmentMarketOrderItemBinding

class MarketOrderItemFragment : BaseBindingFragmentKT<FragmentMarketOrderItemBinding>()
