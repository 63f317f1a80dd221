/*
 * Shows the user's NFTs in a three-column grid and returns the avatar the user confirms on a
 * preview screen to whoever started this activity. onCreate wires the adapter, pull-to-refresh and
 * a sign-out receiver, then loads the list. requestData fetches the list off the main thread and
 * switches the status view between loading, empty, content and error. finishRefresh stops
 * whichever refresh animation is running.
 */
package com.jalnevik.coincola.ui.nft

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.jalnevik.coincola.bean.user.NftAvatarResponse
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.nft.adapter.NftGridAdapter
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.view.SpacingItemDecoration
import com.jalnevik.coincola.databinding.ActivityMyNftsGridBinding
import com.scwang.smart.refresh.layout.constant.RefreshState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyNFTsGridActivity : BaseBindingActivity<ActivityMyNftsGridBinding>() {

    private lateinit var nftGridAdapter: NftGridAdapter

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // If the preview finishes with RESULT_OK but no Intent, nothing happens and this
            // screen stays open.
            result.data?.let { data ->
                val nftAvatar = data.getParcelableExtra<NftAvatarResponse>(EXTRA_NFT_AVATAR)

                // 設置結果並關閉 Activity
                val intent = Intent()
                // nftAvatar can be null when the preview omitted the extra. It is still forwarded,
                // and the caller receives RESULT_OK with a null avatar.
                intent.putExtra(EXTRA_NFT_AVATAR, nftAvatar)
                setResult(RESULT_OK, intent)

                finish()
            }
        }
    }

    companion object {
        const val EXTRA_NFT_AVATAR = "NftAvatar"
        /**
         * Callers should start this through a result launcher so they can read EXTRA_NFT_AVATAR
         * from the returned Intent.
         */
        fun createIntent(context: Context) = Intent(context, MyNFTsGridActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // set grid adapter
        nftGridAdapter = NftGridAdapter()
        nftGridAdapter.setOnItemClickListener { _, position ->
            nftGridAdapter.getItem(position)?.let {
                // Items whose status is "MINTING" cannot be opened, so clicks on them are ignored.
                if (it.status != "MINTING") {
                    resultLauncher.launch(NftAvatarPreviewActivity.createIntent(this, it.nft_id, it.image))
                }
            }
        }
        val layoutManager = GridLayoutManager(this, 3)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = nftGridAdapter
        // Adds 12dp of spacing to the grid items through the two dip2px arguments.
        binding.recyclerView.addItemDecoration(SpacingItemDecoration(SystemUtils.dip2px(12f), SystemUtils.dip2px(12f)))

        // refresh layout
        binding.refreshLayout.setEnableLoadMore(false)
        // Pull-to-refresh skips the full-screen loading view because the refresh header already
        // shows progress.
        binding.refreshLayout.setOnRefreshListener {
            requestData(false)
        }

        // fetch data
        requestData(true)

        // register broadcast receiver
        BroadcastUtils.register(this, signOutReceiver, "broadcast_sign_out")
    }

    override fun onDestroy() {
        // Unregisters the receiver that was registered in onCreate, so it does not outlive the
        // activity.
        BroadcastUtils.unregister(this, signOutReceiver)
        super.onDestroy()
    }

    private fun requestData(isShowLoading: Boolean) {
        lifecycleScope.launch {
            if (isShowLoading) {
                binding.statusView.showLoading()
            }

            // The request runs on the IO dispatcher. runCatching turns thrown exceptions into a
            // failed Result, which is then handled back on the main thread.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    RetrofitClient.instance.nftApi.getMyNftList(0, 1000)
                }
            }
            result.onSuccess { response ->
                if (response.success) {
                    // Null and empty data both count as empty. The adapter is cleared so items
                    // from an earlier load disappear.
                    if (response.data.isNullOrEmpty()) {
                        binding.statusView.showEmpty()
                        nftGridAdapter.setList(emptyList())
                    } else {
                        binding.statusView.showContent()
                        nftGridAdapter.setList(response.data!!)
                    }
                    finishRefresh(true)
                } else {
                    // 失败，显示错误信息
                    binding.statusView.setErrorText(response.message).showError()
                    finishRefresh(false)
                }
            }.onFailure {
                // For thrown errors, the full error view replaces the grid only when it holds
                // nothing. Otherwise the old items stay visible and a toast reports the message.
                if (nftGridAdapter.itemCount == 0) {
                    binding.statusView.setError(it).showError()
                } else {
                    showToast(it.message ?: it.toString())
                }
                finishRefresh(false)
                it.printStackTrace()
            }
        }
    }

    private fun finishRefresh(success: Boolean) {
        // During the first load the layout is neither refreshing nor loading, so this call does
        // nothing.
        if (binding.refreshLayout.state == RefreshState.Refreshing) {
            binding.refreshLayout.finishRefresh(success)
        } else if (binding.refreshLayout.state == RefreshState.Loading) {
            binding.refreshLayout.finishLoadMore(success)
        }
    }

    // closes this screen when the user signs out
    private val signOutReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the "broadcast_sign_out" action closes the screen. Any other or null action is
            // ignored.
            when (intent?.action) {
                "broadcast_sign_out" -> {
                    finish()
                }
            }
        }
    }
}
