/*
 * Shows a paged list of NFT transaction events from the network, with pull-to-refresh, load-more,
 * and a status layout for the loading, empty and error states. Every path runs through
 * requestData. The first view setup and a status-layout click call initData, which reloads
 * everything and shows the loading view. Refresh and the "broadcast_nft_change" broadcast reload
 * from index 0 without that view. Load-more passes the adapter's current item count as the start
 * index. Results go into the adapter and close whichever refresh or load-more animation is
 * running. The receiver is registered in onViewCreated and unregistered in onDestroyView, so it
 * follows the view's lifetime.
 */
package com.jalnevik.coincola.ui.nft.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingFragment
import com.jalnevik.coincola.ui.nft.adapter.NftTransactionHistoryAdapter
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.databinding.FragmentNftTransactionHistoryBinding
import com.scwang.smart.refresh.layout.constant.RefreshState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NftTransactionHistoryFragment : BaseBindingFragment<FragmentNftTransactionHistoryBinding>() {

    private val nftTransactionHistoryAdapter = NftTransactionHistoryAdapter()
    private val nftChangeNotifyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "broadcast_nft_change" -> {
                    requestData()
                }
                else -> {}
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.statusLayout.setEmptyIcon(R.drawable.icon_nft).setEmptyText(getString(R.string.nft_transaction_list_empty))
        binding.statusLayout.setClickListener {
            initData()
        }

        val llm = LinearLayoutManager(requireContext())
        binding.recyclerView.layoutManager = llm
        binding.recyclerView.adapter = nftTransactionHistoryAdapter

        // Load-more stays off until a successful page with rows turns it on in requestData.
        binding.root.setEnableLoadMore(false)
        binding.root.setOnRefreshListener {
            requestData()
        }
        binding.root.setOnLoadMoreListener {
            // The offset is the number of rows already shown, so with 40 rows loaded the next
            // request starts at index 40.
            requestData(nftTransactionHistoryAdapter.itemCount)
        }

        initData()

        BroadcastUtils.register(requireContext(), nftChangeNotifyReceiver, "broadcast_nft_change")
    }

    override fun onDestroyView() {
        BroadcastUtils.unregister(requireContext(), nftChangeNotifyReceiver)
        super.onDestroyView()
    }

    /** 刷新 */
    fun finishRefreshLayout(success: Boolean = true) {
        // The refresh state decides which finisher closes the running animation, and when neither
        // refresh nor load-more is active nothing is called.
        if (binding.root.state == RefreshState.Refreshing) {
            binding.root.finishRefresh(success)
        } else if (binding.root.state == RefreshState.Loading) {
            binding.root.finishLoadMore(success)
        }
    }

    private fun initData() {
        requestData(0, true)
    }

    private fun requestData(startIndex: Int = 0, isLoading: Boolean = false) {
        // The view lifecycle scope cancels this coroutine when the view is destroyed, so a late
        // result does not touch a destroyed binding.
        viewLifecycleOwner.lifecycleScope.launch {
            if (isLoading) binding.statusLayout.showLoading()

            val requestResult = withContext(Dispatchers.IO) {
                kotlin.runCatching {
                    RetrofitClient.instance.nftApi.getNftEvent(null, startIndex, 20)
                }
            }

            requestResult.onSuccess {
                if (it.success) {
                    // An empty next page while rows are already shown keeps the list instead of
                    // switching to the empty state.
                    if (!it.data.isNullOrEmpty() || (startIndex != 0 && nftTransactionHistoryAdapter.itemCount > 0)) {
                        binding.statusLayout.showContent()
                        if (startIndex == 0) {
                            // The !! is reached here only with non-empty data, because with
                            // startIndex 0 the second half of the condition above is false.
                            nftTransactionHistoryAdapter.setData(it.data!!)
                        } else {
                            it.data?.let { d -> nftTransactionHistoryAdapter.addData(d) }
                        }
                        binding.root.setEnableLoadMore(true)
                        // A page shorter than 20 marks the end, so 13 rows stops further load-more
                        // while 20 rows keeps it enabled.
                        binding.root.setNoMoreData((it.data?.size ?: 0) < 20)
                    } else {
                        // On an empty first page the old rows are cleared, so stale rows do not
                        // remain in the adapter behind the empty state.
                        if (startIndex == 0) nftTransactionHistoryAdapter.setData(it.data ?: emptyList())
                        binding.statusLayout.showEmpty()
                    }
                    finishRefreshLayout(true)
                } else {
                    binding.statusLayout.setErrorText(it.message).showError()
                    finishRefreshLayout(false)
                }
            }
            requestResult.onFailure {
                // A failed request replaces the list with the error view only when no rows are
                // shown; otherwise the rows stay and just the message is shown.
                if (nftTransactionHistoryAdapter.itemCount == 0) {
                    binding.statusLayout.setError(it).showError()
                } else {
                    show(it.message ?: it.toString())
                }
                it.printStackTrace()
                finishRefreshLayout(false)
            }
        }
    }
}
