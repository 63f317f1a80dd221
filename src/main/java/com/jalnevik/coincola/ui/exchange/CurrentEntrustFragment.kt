/*
 * Shows the user's active exchange orders in a list inside a parent trading fragment and lets the
 * user cancel one order by tapping its row or cancel all at once. The view model comes from the
 * parent in onAttach. initView then wires the checkbox, cancel button and list, collects
 * ordersFlow while the view is resumed, and re-filters when the selected symbol changes. Most list
 * changes end by asking a parent ExchangeTradeFragment to updateHeight. A sign-out broadcast,
 * registered in onViewCreated and unregistered in onDestroyView, empties the list.
 */
package com.jalnevik.coincola.ui.exchange

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.exchange.ExchangeOrderBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.support.base.Resource
import com.jalnevik.coincola.support.base.ViewPager2BindingFragment
import com.jalnevik.coincola.support.view.ListDividerDecoration
import com.jalnevik.coincola.ui.exchange.adapter.EntrustActiveAdapter
import com.jalnevik.coincola.ui.exchange.vm.ExchangeTradeViewModel
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.databinding.FragmentCurrentEntrustBinding
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import session.UserSession

class CurrentEntrustFragment :
    ViewPager2BindingFragment<FragmentCurrentEntrustBinding>() {


    /**
     * Set only in onAttach, and only when the parent fragment implements ViewModelProvider; every
     * later use assumes that happened, or it throws UninitializedPropertyAccessException.
     */
    private lateinit var exchangeViewModel: ExchangeTradeViewModel<*>

    /**
     * Created with the fragment rather than the view, so its rows survive view recreation;
     * initView relies on this when it skips the loading state for a non-empty list.
     */
    private val entrustActiveAdapter = EntrustActiveAdapter()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentCurrentEntrustBinding
        get() = FragmentCurrentEntrustBinding::inflate

    /**
     * Does nothing when no rows are shown. With the box ticked, the message names the selected
     * symbol with underscores turned to slashes, so "BTC_USDT" reads "BTC/USDT".
     */
    private fun onCancelAllOrders() {
        if (entrustActiveAdapter.itemCount > 0) {
            val hideSymbol = binding?.hideCheckBox?.isChecked == true
            var alertMessage = if (hideSymbol) {
                getString(
                    R.string.please_ensure_cancel_symbol_order,
                    exchangeViewModel.selectedSymbol().value!!.replace("_", "/")
                )
            } else {
                getString(R.string.please_ensure_cancel_all_orders)
            }
            AlertDialog.Builder(requireContext(), R.style.AppTheme_Dialog_Alert)
                .setTitle(R.string.title_cancel_order)
                .setMessage(alertMessage)
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.ok) { _, _ ->
                    exchangeViewModel.cancelAllOrders(
                        if (binding?.hideCheckBox?.isChecked == true) {
                            exchangeViewModel.selectedSymbol().value
                        }else {
                            null
                        }
                    )
                        .onEach {
                            // Loading shows the dialog; any other state dismisses it first, then
                            // Success clears the list and Error shows the message.
                            when (it) {
                                is Resource.Loading -> {
                                    showLoadingDialog()
                                }
                                else -> {
                                    dismissLoadingDialog()
                                    when (it) {
                                        is Resource.Success -> {
                                            ordersAllCanceled()
                                        }
                                        is Resource.Error -> {
                                            show(it.error.message)
                                        }
                                        else -> {}
                                    }
                                }
                            }
                        }.launchIn(lifecycleScope)
                }.show().setOwnerActivity(requireActivity())
        }
    }

    /**
     * Applies the filter first, because itemCount then counts only the filtered rows and decides
     * between content and empty states. The height update follows since the row count may have
     * changed.
     */
    private fun onOrdersHideCheckedChanged(checked: Boolean) {
        if (checked) {
            this.entrustActiveAdapter.filterBySymbol(exchangeViewModel.selectedSymbol().value)
        } else {
            this.entrustActiveAdapter.filterBySymbol(null)
        }
        if (entrustActiveAdapter.itemCount > 0) {
            binding?.stateLayout?.showContent()
        } else {
            binding?.stateLayout?.setEmptyText(getString(R.string.no_exchange_entrust))?.showEmpty()
        }

        val exchangeTradeFragment = parentFragment as? ExchangeTradeFragment<*>
        exchangeTradeFragment?.updateHeight()
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // The listener fires on user taps and on programmatic changes alike.
        binding!!.hideCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onOrdersHideCheckedChanged(isChecked)
        }

        binding!!.cancelAllButton.setOnClickListener {
            onCancelAllOrders()
        }

        binding!!.recyclerView.setLayoutManager(
            LinearLayoutManager(
                context,
                RecyclerView.VERTICAL,
                false
            )
        )

        val decoration = ListDividerDecoration(requireContext())
        decoration.setSpacing(SystemUtils.dip2px(16.0f), 0)
        binding!!.recyclerView.addItemDecoration(decoration)

        // The position check skips negative positions such as RecyclerView.NO_POSITION (-1). A tap
        // cancels that order at once, with no confirmation dialog.
        entrustActiveAdapter.setOnItemClickListener { view, position ->
            if (position >= 0) {
                entrustActiveAdapter.getItem(position)?.let { orderBean ->
                    exchangeViewModel.cancelOrder(orderBean)
                        .onEach {
                            when (it) {
                                is Resource.Loading -> {
                                    showLoadingDialog()
                                }
                                else -> {
                                    dismissLoadingDialog()
                                    when (it) {
                                        is Resource.Success -> {
                                            // Removes the row by the id in the returned order, not
                                            // by the tapped position, so rows that moved in the
                                            // meantime do not matter.
                                            orderCanceled(it.data.id)
                                        }
                                        is Resource.Error -> {
                                            show(it.error.message)
                                        }
                                        else -> {}
                                    }
                                }
                            }
                        }.launchIn(lifecycleScope)
                }

            }
        }
        binding!!.recyclerView.setAdapter(entrustActiveAdapter)
        // Tapping the state layout, for example from its error view, fetches the orders again.
        binding!!.stateLayout.setClickListener(){
            exchangeViewModel.fetchOrders()
        }


        // Collect order updates only while the view is resumed
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts on each resume and is cancelled on pause, so updates arriving
            // while paused are not shown until the next resume collects again.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                exchangeViewModel.ordersFlow()
                    .collect { orders ->
                        when (orders) {
                            is Resource.Loading -> {
                                binding?.stateLayout?.showLoading()
                            }
                            is Resource.Success -> {
                                setLatestEntrustOrders(orders.data)
                            }
                            is Resource.Error -> {
                                binding?.stateLayout?.setError(orders.error)?.showError()
                                val exchangeTradeFragment = parentFragment as? ExchangeTradeFragment<*>
                                exchangeTradeFragment?.updateHeight()
                            }
                        }
                    }
            }
        }

        // Replays the current checkbox state so that a ticked box switches its filter to the newly
        // selected symbol; nothing happens when the binding is gone.
        exchangeViewModel.selectedSymbol().observe(this, Observer {
            val orderHideOtherChecked = binding?.hideCheckBox?.isChecked
            orderHideOtherChecked?.let { checked -> onOrdersHideCheckedChanged(checked) }
        })

        // The loading state is shown only for an empty list, so rows kept in the adapter stay
        // visible while they refresh. Signed-out users get an empty list and no fetch.
        if(UserSession.getInstance().isLoggedIn()){
            if(entrustActiveAdapter.itemCount==0){
                binding?.stateLayout?.showLoading()
            }
            exchangeViewModel.fetchOrders()
        }else {
            entrustActiveAdapter.clear()
            binding?.stateLayout?.setEmptyText(getString(R.string.no_exchange_entrust))?.showEmpty()
        }
        val exchangeTradeFragment = parentFragment as? ExchangeTradeFragment<*>
        exchangeTradeFragment?.updateHeight()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent that is not a ViewModelProvider leaves exchangeViewModel unset.
        val viewModelProvider = parentFragment as? ViewModelProvider<*>
        viewModelProvider?.let {
            exchangeViewModel = it.getExchangeTradeViewModel()
        }
    }

    override fun onDestroyView() {
        // Unregistering before super.onDestroyView pairs with the registration in onViewCreated,
        // so each view registers the receiver once.
        BroadcastUtils.unregister(requireContext(), signOutReceiver)
        super.onDestroyView()
    }

    /**
     * Built once with the fragment, so the same instance is registered and unregistered across
     * view recreations.
     */
    private val signOutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onSignOut()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The action string must match the one the sign-out sender broadcasts, or onSignOut never
        // runs.
        BroadcastUtils.register(requireContext(), signOutReceiver, "broadcast_sign_out")
    }

    private fun onSignOut() {
        entrustActiveAdapter.clear()
        binding?.stateLayout?.setEmptyText(getString(R.string.no_exchange_entrust))?.showEmpty()
    }

    /**
     * Public entry for a newly placed order. Content is shown for any type, but only "LIMIT"
     * orders are added; TextUtils.equals treats a null type as not equal.
     */
    fun orderSucceed(orderBean: ExchangeOrderBean) {
        binding?.stateLayout?.showContent()
        if(TextUtils.equals(orderBean.type,"LIMIT")){
            this.entrustActiveAdapter.addOrder(orderBean)
        }
    }

    /**
     * The empty state and height update happen only when the last row is removed; the success
     * message is shown in every case.
     */
    private fun orderCanceled(id: String) {
        this.entrustActiveAdapter.removeById(id)
        if(entrustActiveAdapter.itemCount==0){
            binding?.stateLayout?.setEmptyText(getString(R.string.no_exchange_entrust))?.showEmpty()
            val exchangeTradeFragment = parentFragment as? ExchangeTradeFragment<*>
            exchangeTradeFragment?.updateHeight()
        }
        show(getString(R.string.order_cancel_successfully))
    }

    /**
     * Clears every row locally after the server reports success, then shows the empty state.
     */
    private fun ordersAllCanceled() {
        this.entrustActiveAdapter.clear()
        binding?.stateLayout?.setEmptyText(getString(R.string.no_exchange_entrust))?.showEmpty()
        val exchangeTradeFragment = parentFragment as? ExchangeTradeFragment<*>
        exchangeTradeFragment?.updateHeight()
        show(getString(R.string.order_cancel_successfully))
    }

    /**
     * The filter is set before the orders, so the new data appears already filtered. If the
     * binding is gone, the previous filter stays.
     */
    private fun setLatestEntrustOrders(collection: List<ExchangeOrderBean>) {
        binding?.hideCheckBox?.let {
            if (it.isChecked) {
                entrustActiveAdapter.filterBySymbol(exchangeViewModel.selectedSymbol().value)
            } else {
                entrustActiveAdapter.filterBySymbol(null)
            }
        }
        entrustActiveAdapter.setOrders(collection)
        // The empty or content state follows the filtered row count, as ticking the box does.
        if(entrustActiveAdapter.itemCount==0){
            binding?.stateLayout?.setEmptyText(getString(R.string.no_exchange_entrust))?.showEmpty()
        }else{
            binding?.stateLayout?.showContent()
        }

        // The height is updated after every data load, since both the empty state and a new row
        // count change the list's size.
        val exchangeTradeFragment = parentFragment as? ExchangeTradeFragment<*>
        exchangeTradeFragment?.updateHeight()
    }



}
