/*
 * Shows one page of the spot exchange tutorial, whose layout comes from the inflater lambda passed
 * in, and forwards its buttons to a host OnActionListener. onAttach finds the listener once.
 * onViewCreated then wires handlers by the generated binding class that was inflated. The start
 * page has Next and a checkbox whose state is saved, the middle two pages have Previous and Next,
 * and the last page has Previous and Complete. Every click handler calls the listener first and
 * then reports the click to Sensors Data.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.databinding.ExchangeSpotTutorialItem1Binding
import com.jalnevik.coincola.databinding.ExchangeSpotTutorialItem2Binding
import com.jalnevik.coincola.databinding.ExchangeSpotTutorialItem3Binding
import com.jalnevik.coincola.databinding.ExchangeSpotTutorialItemStartBinding
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.support.base.BaseBindingFragmentDelegate
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import kotlinx.coroutines.launch

class SpotTutorialItemFragment<T : ViewBinding>(
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> T
) : BaseBindingFragmentDelegate<T>() {
    /**
     * Stays null when no candidate implements OnActionListener; each handler uses a safe call, so
     * clicks then only get tracked.
     */
    private var onActionListener: OnActionListener? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Lookup order is the attach context, then the parent fragment, then the activity; the
        // first match wins and the later ones are not checked.
        if (context is OnActionListener) {
            onActionListener = context
        } else if (parentFragment is OnActionListener) {
            onActionListener = parentFragment as OnActionListener
        } else if (activity is OnActionListener) {
            onActionListener = activity as OnActionListener
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding to a local lets the smart cast on each generated binding type work; a binding of
        // any other class gets no listeners at all.
        when (val binding = binding) {
            is ExchangeSpotTutorialItemStartBinding -> {
                binding.btnNext.setOnClickListener {
                    onActionListener?.onNext()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
                // Fires on every toggle, so each change launches its own save coroutine; these are
                // tied to the fragment lifecycle and are cancelled with it.
                binding.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    // Persist the checkbox state
                    lifecycleScope.launch {
                        UserDataStore.saveChecked(isChecked)
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
                }
            }

            is ExchangeSpotTutorialItem1Binding -> {
                binding.btnPrevious.setOnClickListener {
                    onActionListener?.onPrevious()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
                binding.btnNext.setOnClickListener {
                    onActionListener?.onNext()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
            }

            is ExchangeSpotTutorialItem2Binding -> {
                binding.btnPrevious.setOnClickListener {
                    onActionListener?.onPrevious()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
                binding.btnNext.setOnClickListener {
                    onActionListener?.onNext()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
            }

            is ExchangeSpotTutorialItem3Binding -> {
                binding.btnPrevious.setOnClickListener {
                    onActionListener?.onPrevious()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
                binding.btnComplete.setOnClickListener {
                    onActionListener?.onCompleted()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
            }
        }
    }
}
