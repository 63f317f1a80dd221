/*
 * Shows the user's NFTs as a paged list, fetching pages of 20 from the NFT API by offset.
 * Pull-to-refresh, the status view's click and a "broadcast_nft_change" broadcast all reload from
 * offset 0, while load-more asks for the items after those already listed. Each request runs in
 * the view's lifecycle scope, switches the status view between loading, content, empty and error,
 * then closes whichever refresh or load-more gesture is active. The receiver is registered in
 * onViewCreated and unregistered in onDestroyView.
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
import com.jalnevik.coincola.ui.nft.adapter.NftListAdapter
import com.jalnevik.coincola.utils.BroadcastUtils
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.jalnevik.coincola.databinding.FragmentMyNftsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * @description My NFT
 */
class MyNFTsFragment : BaseBindingFragment<FragmentMyNftsBinding>() {
    val nftListAdapter = NftListAdapter()

    /**
     * Other actions are ignored, and a matching broadcast reloads the first page without the
     * loading screen.
     */
    private val nftChangeNotifyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "broadcast_nft_change") {
                return
            }
            requestData()
        }
    }

    override fun onDestroyView() {
        // Pairs with the register call in onViewCreated, so each created view registers the
        // receiver once.
        BroadcastUtils.unregister(requireContext(), nftChangeNotifyReceiver)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = nftListAdapter

        binding.statusView.setEmptyIcon(R.drawable.icon_nft).setEmptyText(getString(R.string.nft_list_empty))
        binding.statusView.setClickListener {
            initData()
        }

        binding.root.apply {
            // Load-more stays off until a request shows content, which turns it on.
            setEnableLoadMore(false)
            setOnRefreshListener {
                requestData()
            }
            setOnLoadMoreListener {
                // The current item count is the offset: with 40 items listed, the next request
                // starts at 40.
                requestData(nftListAdapter.itemCount)
            }
        }

        initData()
        BroadcastUtils.register(requireContext(), nftChangeNotifyReceiver, "broadcast_nft_change")
    }

    /**
     * The layout's state picks which gesture to end. In any other state, nothing is closed.
     */
    fun finishRefreshLayout(success: Boolean = true) {
        if (binding.root.state == RefreshState.Refreshing) {
            binding.root.finishRefresh(success)
        } else if (binding.root.state == RefreshState.Loading) {
            binding.root.finishLoadMore(success)
        }
    }

    private fun initData() {
        requestData(showLoading = true)
    }

    private fun requestData(offset: Int = 0, showLoading: Boolean = false) {
        viewLifecycleOwner.lifecycleScope.launch {
            if (showLoading) {
                binding.statusView.showLoading()
            }
            withContext(Dispatchers.IO) {
                // A thrown network error becomes a failed Result, handled by onFailure back on the
                // main dispatcher.
                runCatching {
                    RetrofitClient.instance.nftApi.getMyNftList(offset, 20)
                }
            }.onSuccess {
                if (it.success) {
                    // The empty screen shows when a first page or refresh returns nothing, or
                    // nothing is listed yet; otherwise the existing items stay visible.
                    if (it.data.isNullOrEmpty() && (offset == 0 || nftListAdapter.itemCount == 0)) {
                        if (offset == 0) nftListAdapter.setData(emptyList())
                        binding.statusView.showEmpty()
                    } else {
                        binding.statusView.showContent()
                        if (offset == 0) {
                            nftListAdapter.setData(it.data!!)
                        } else {
                            it.data?.let { page -> nftListAdapter.addData(page) }
                        }
                        binding.root.setEnableLoadMore(true)
                        // A page shorter than 20 marks the end. For example, 13 items stops
                        // load-more, while exactly 20 leaves it open.
                        binding.root.setNoMoreData((it.data?.size ?: 0) < 20)
                    }
                    finishRefreshLayout(true)
                } else {
                    binding.statusView.setErrorText(it.message).showError()
                    finishRefreshLayout(false)
                }
            }.onFailure {
                // If items are already listed, the failure keeps them and only shows a message. An
                // empty list gets the error screen instead.
                if (nftListAdapter.itemCount == 0) {
                    binding.statusView.setError(it).showError()
                } else {
                    show(it.message ?: it.toString())
                }
                it.printStackTrace()
                finishRefreshLayout(false)
            }
        }
    }

}
