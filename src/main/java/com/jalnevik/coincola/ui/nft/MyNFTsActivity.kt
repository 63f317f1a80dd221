/*
 * Shows the signed-in user's NFT page. It has a header with avatar and name, a wallet area that
 * switches between a connect button and a connected-address block, and a two-tab pager for favored
 * NFTs and transaction history. As a WalletCallback, the activity receives connection events that
 * drive the loading dialog and that visibility pair. As the disconnect dialog's listener,
 * confirming disconnects the wallet. onResume re-reads the approved wallet to resync the wallet
 * area, and a sign-out broadcast, registered in onCreate and unregistered in onDestroy, closes the
 * page.
 */
package com.jalnevik.coincola.ui.nft

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.nft.ApprovedWallet
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.base.BaseBindingFragment
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.nft.adapter.NftPagerAdapter
import com.jalnevik.coincola.ui.nft.fragment.MyNFTsFragment
import com.jalnevik.coincola.ui.nft.fragment.NftTransactionHistoryFragment
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.WalletCallback
import com.jalnevik.coincola.utils.WalletManager
import com.jalnevik.coincola.view.dialog.OnDialogActionListener
import com.jalnevik.coincola.view.dialog.WalletDisConnectDialog
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarBackground
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.jalnevik.coincola.databinding.ActivityMyNftsBinding
import kotlinx.coroutines.launch
import session.UserSession

class MyNFTsActivity : BaseBindingActivity<ActivityMyNftsBinding>(), WalletCallback,
    OnDialogActionListener {

    /**
     * The order must match the fragment list in onCreate, because TabLayoutMediator looks up a
     * title by pager position; a third fragment without a title here would throw an
     * index-out-of-bounds error.
     */
    private val tabTitles = listOf(
        R.string.nft_tab_favored,
        R.string.nft_tab_transaction_history
    )

    /**
     * 监听全局退出登录广播
     */
    private val signOutReceiver = object : BroadcastReceiver() {
        // Only the sign-out action finishes the page; any other action delivered here is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "broadcast_sign_out") {
                finish()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UltimateBarX.statusBarOnly(this)
            .fitWindow(true)
            .light(true)
            .background(
                BarBackground.newInstance().apply { setColorRes(R.color.my_nft_head) }
            )
            .apply()
        // 用户信息
        UserSession.getInstance().run {
            // The second argument is true only when avatarType is exactly "NFT".
            binding.avatar.loadAvatar(avatar, avatarType == "NFT")
            binding.tvName.text = nickname
        }

        binding.btnWalletConnect.setOnClickListener { view ->
            WalletManager.connectWallet(this)
            EventTracker.track("app_connect_wallet")
        }
        binding.btnDisconnect.setOnClickListener { view ->
            WalletDisConnectDialog().show(supportFragmentManager, "WalletDisConnectDialog")
        }
        // Tapping the shortened address opens the full address in WebActivity; nothing happens
        // when no wallet is approved or its address is null.
        binding.tvAddress.setOnClickListener { view ->
            WalletManager.approvedWallet()?.let {
                it.address?.let { address ->
                    startActivity(WebActivity.newIntent(this, null, "https://www.nftscan.com/$address"))
                }
            }
        }
        binding.btnClose.setOnClickListener { view ->
            finish()
        }

        val fragments = listOf<BaseBindingFragment<*>>(
            MyNFTsFragment(),
            NftTransactionHistoryFragment()
        )
        binding.viewPager.adapter = NftPagerAdapter(this, fragments)

        // 把 TabLayout 和 ViewPager2 绑定在一起
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = getString(tabTitles[position])
        }.attach()

        // index=0 对应“已收藏的NFT”，index=1 对应“NFT交易历史”
        val defaultIndex = intent.getIntExtra(EXTRA_INDEX, 0)
        // Any value other than TAB_TRANSACTIONS, such as a missing extra (0) or an out-of-range 5,
        // falls back to TAB_FAVORED.
        binding.viewPager.currentItem = if (defaultIndex == TAB_TRANSACTIONS) {
            TAB_TRANSACTIONS
        } else {
            TAB_FAVORED
        }

        // 注册接收登出广播
        BroadcastUtils.register(this, signOutReceiver, "broadcast_sign_out")
    }

    override fun onDestroy() {
        BroadcastUtils.unregister(this, signOutReceiver)
        super.onDestroy()
    }

    override fun onConnecting() {
        // lifecycleScope runs these blocks on the main thread and cancels them once the activity
        // is destroyed, so every callback below touches views only while they exist.
        lifecycleScope.launch {
            showLoadingDialog()
        }
    }

    override fun onDisconnected() {
        lifecycleScope.launch {
            dismissLoadingDialog()
            binding.btnWalletConnect.visibility = View.VISIBLE
            binding.laWalletConnected.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onApproved(approvedWallet: ApprovedWallet) {
        lifecycleScope.launch {
            binding.laWalletConnected.visibility = View.VISIBLE
            // Shows the first 5 and last 4 characters, e.g. "0x1234567890abcd" becomes
            // "0x123...abcd".
            binding.tvAddress.text =
                "${approvedWallet.address!!.take(5)}...${approvedWallet.address.takeLast(4)}"
            binding.btnWalletConnect.visibility = View.GONE
        }
    }

    override fun onConnected() {
        lifecycleScope.launch {
            dismissLoadingDialog()
        }
    }

    override fun onError(throwable: Throwable) {
        throwable.printStackTrace()
        lifecycleScope.launch {
            dismissLoadingDialog()
            showToast(throwable.message ?: throwable.toString())
        }
    }

    /**
     * The wallet area is switched back to the connect button right away, without waiting for an
     * onDisconnected callback.
     */
    override fun onConfirm() {
        WalletManager.disconnect()
        binding.btnWalletConnect.visibility = View.VISIBLE
        binding.laWalletConnected.visibility = View.GONE
        EventTracker.track("app_disconnect_wallet")
    }

    /**
     * Cancelling the dialog leaves the wallet state and the views unchanged.
     */
    override fun onCancel() {

    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // Resyncs the wallet area with WalletManager each time the page returns to the foreground,
        // since the connection may have changed while the page was in the background.
        if (WalletManager.approvedWallet() == null) {
            binding.btnWalletConnect.visibility = View.VISIBLE
            binding.laWalletConnected.visibility = View.GONE
        } else {
            // Uses the same 5-then-4 character shortening as onApproved.
            binding.tvAddress.text =
                "${WalletManager.approvedWallet()!!.address!!.take(5)}...${WalletManager.approvedWallet()!!.address!!.takeLast(4)}"
            binding.laWalletConnected.visibility = View.VISIBLE
            binding.btnWalletConnect.visibility = View.GONE
        }
    }

    companion object {
        const val TAB_FAVORED = 0             // 已收藏的 NFT
        const val TAB_TRANSACTIONS = 1        // NFT交易历史

        private const val EXTRA_INDEX = "index"

        /**
         * 创建打开本页的 Intent，index 为默认选中的标签页
         */
        fun createIntent(context: Context, index: Int = TAB_FAVORED): Intent {
            // The index is stored under EXTRA_INDEX and read in onCreate to choose the starting
            // tab.
            return Intent(context, MyNFTsActivity::class.java).apply {
                putExtra(EXTRA_INDEX, index)
            }
        }
    }
}
