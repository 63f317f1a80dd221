/*
 * Shows one NFT passed in through the launching Intent, lets the user connect a wallet through
 * WalletManager, and submits a transfer of that NFT to the connected wallet's address after a
 * password prompt. onCreate reads the entity, fills the labels, picks the linked or unlinked
 * wallet layout, starts the image load and asks the server for the fee. The WalletCallback methods
 * update the shared approvedWallet field and redraw the wallet area and button. A transfer runs
 * from the button through the password dialog and encryption to withdrawNft, which reads
 * approvedWallet, so a wallet must be approved first.
 */
package com.jalnevik.coincola.ui.nft

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.nft.ApprovedWallet
import com.jalnevik.coincola.bean.nft.NftEntity
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.PasswordEncryptor
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.WalletCallback
import com.jalnevik.coincola.utils.WalletManager
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.databinding.ActivityNftTransferBinding
import coil.transform.RoundedCornersTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession

/**
 * Nft转账页面
 */
class NftTransferActivity : BaseBindingActivity<ActivityNftTransferBinding>(), WalletCallback {


    /**
     * Set in onCreate before anything else reads it; the fee request and the transfer both send
     * its nft_id.
     */
    private lateinit var nftEntity: NftEntity

    //已授权的钱包
    private var approvedWallet: ApprovedWallet? = null

    /**
     * Shown in the image view until Coil delivers the NFT image.
     */
    private val placeholderDrawable = ColorDrawable(-4274739)

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra must be present; if it is absent, the !! throws here and the page never shows.
        nftEntity = intent.getParcelableExtra(EXTRA_NFT_ENTITY)!!


        with(binding) {
            tvUserName.text = UserSession.getInstance().getUsername()
            //持有者地址
            tvOwner.text = nftEntity.owner?.let { it.take(5) + "..." + it.takeLast(4) }
            //所在链
            tvChain.text = nftEntity.chain
            //名称
            tvName.text = nftEntity.name?.split("#")?.first()
            //NFT编号
            tvTokenId.text = "#" + nftEntity.token_id
            // 连接钱包
            laLinkWallet.setOnClickListener(this@NftTransferActivity::onLinkClick)
            // With no approved wallet the link prompt is shown; otherwise the wallet is copied
            // into the field and its address is shortened to the first 5 and last 4 characters,
            // e.g. "0x1234abcdef56" becomes "0x123...ef56".
            if (WalletManager.approvedWallet() == null) {
                laToUnlink.visibility = View.VISIBLE
                laToLinked.visibility = View.GONE
            } else {
                approvedWallet = WalletManager.approvedWallet()
                tvWalletAddress.text = WalletManager.approvedWallet()!!.address!!.take(5) + "..." +
                        WalletManager.approvedWallet()!!.address!!.takeLast(4)
                laToLinked.visibility = View.VISIBLE
                laToUnlink.visibility = View.GONE
            }

            // Starts disabled when no usable wallet is known; only onApproved or onDisconnected
            // change it afterwards.
            btnTransfer.isEnabled = hasApprovedWallet
            btnTransfer.setOnClickListener(this@NftTransferActivity::onWithdrawClick)

            //加载图片
            val imageView: ImageView = ivNftImage
            val uri = nftEntity.image
            // Coil loads asynchronously into the view; the corner radius is 4dp converted to
            // pixels.
            Coil.imageLoader(imageView.context).let { imageLoader ->
                ImageRequest.Builder(imageView.context)
                    .data(uri)
                    .apply {
                        target(imageView)
                        placeholder(placeholderDrawable)
                        transformations(RoundedCornersTransformation(SystemUtils.dip2px(4f).toFloat()))
                    }
                    .build().also { imageLoader.enqueue(it) }
            }
        }

        //请求提币手续费
        requestWithdrawNftFee()
    }


    /**
     * Recomputed on every read, false when the field is null or its address is null or empty.
     */
    private val hasApprovedWallet: Boolean
        get() = approvedWallet != null && approvedWallet!!.address?.isNotEmpty() == true


    /**
     * 钱包连接中
     */
    override fun onConnecting() {
        // Launched on lifecycleScope, which runs on the main thread, so the dialog is touched on
        // the UI thread and the work is dropped once the activity is destroyed.
        lifecycleScope.launch {
            showLoadingDialog()
        }
    }

    override fun onConnected() {
        lifecycleScope.launch {
            dismissLoadingDialog()
        }
    }

    /**
     * The field is assigned at once, outside the coroutine, so a transfer started right after this
     * sees the new wallet even before the views update.
     */
    override fun onApproved(approvedWallet: ApprovedWallet) {
        this.approvedWallet = approvedWallet
        lifecycleScope.launch {
            binding.btnTransfer.isEnabled = hasApprovedWallet
            binding.tvWalletAddress.text = approvedWallet.address!!.take(5) + "..." +
                    approvedWallet.address!!.takeLast(4)
            binding.laToLinked.visibility = View.VISIBLE
            binding.laToUnlink.visibility = View.GONE
        }
    }

    /**
     * Clearing the field makes hasApprovedWallet false, which disables the transfer button below.
     */
    override fun onDisconnected() {
        this.approvedWallet = null
        lifecycleScope.launch {
            dismissLoadingDialog()
            binding.btnTransfer.isEnabled = hasApprovedWallet
            binding.laToUnlink.visibility = View.VISIBLE
            binding.laToLinked.visibility = View.GONE
        }
    }

    /**
     * Falls back to toString when the throwable has no message, so the toast is never empty.
     */
    override fun onError(throwable: Throwable) {
        throwable.printStackTrace()
        lifecycleScope.launch {
            dismissLoadingDialog()
            showToast(throwable.message ?: throwable.toString())
        }
    }


    /**
     * 弹出提币密码框
     */
    private fun showPasswordDialog() {
        DialogUtils.showPasswordDialog(
            this,
            getString(R.string.user_set_asserts_password),
            getString(R.string.account_assert_password_btc),
            { dialog: DialogInterface, password: String ->
                onPasswordConfirmed(dialog, password)
            },
            { dialog: DialogInterface, i: Int ->
                onPasswordDialogCancel(dialog, i)
            }
        )
    }

    /**
     * 校验输入的密码，加密后提交转账
     */
    private fun onPasswordConfirmed(dialog: DialogInterface, password: String) {
        // An empty password leaves the dialog open and shows the same hint as a toast; any other
        // input closes it, is encrypted from a char array and starts the transfer.
        when {
            password.isEmpty() -> {
                showToast(resources.getString(R.string.account_assert_password_btc))
            }

            else -> {
                dialog.dismiss()
                val encryptedPassword = PasswordEncryptor.encrypt(
                    password.toCharArray()
                )
                withdrawNft(encryptedPassword)
            }
        }
    }


    private fun onPasswordDialogCancel(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }


    private fun onLinkClick(view: View) {
        WalletManager.connectWallet(this)
    }

    /**
     * 提交转账
     */
    private fun onWithdrawClick(view: View) {
        showPasswordDialog()
    }

    /**
     * Exists so it can be passed as a Runnable reference to postDelayed.
     */
    private fun finishActivity() {
        finish()
    }

    /**
     * 获取Nft提币手续费
     */
    private fun requestWithdrawNftFee() {
        // The call runs on the IO dispatcher inside runCatching, so exceptions come back as a
        // Result handled on the main thread. A response with success false is ignored, and a
        // failure is only logged and sent to Crashlytics, so the fee label keeps its layout text.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    RetrofitClient.instance.nftApi.getWithdrawNftFee(nftEntity.nft_id)
                }
            }.onSuccess {
                if (it.success) {
                    it.data?.let { data ->
                        //更新手续费数量
                        binding.tvFee.text = "${data.quantity} ${data.currency}"
                    }
                }

            }.onFailure {
                Logger.e("cc-nft", it.message ?: it.toString())
                FirebaseCrashlytics.getInstance().recordException(it)
            }
        }
    }

    /**
     * 提交NFT转账
     */
    private fun withdrawNft(password: String) {
        // The loading dialog is dismissed after either outcome because the dismiss follows both
        // handlers. The wallet address and type are read when the request runs, not when the
        // password was entered.
        lifecycleScope.launch {
            showLoadingDialog()
            withContext(Dispatchers.IO) {
                runCatching {
                    RetrofitClient.instance.nftApi.withdrawNft(
                        nftEntity.nft_id,
                        approvedWallet!!.address!!,
                        password,
                        approvedWallet!!.type
                    )
                }
            }.onSuccess {
                if (it.success) {
                    // On success other screens are notified through the "broadcast_nft_change"
                    // broadcast, RESULT_OK is set for the caller, and the page finishes 2500 ms
                    // later.
                    BroadcastUtils.send(this@NftTransferActivity, Intent("broadcast_nft_change"))
                    showToast(getString(R.string.nft_transfer_commit_success))
                    setResult(RESULT_OK)
                    binding.root.postDelayed(this@NftTransferActivity::finishActivity, 2500)
                } else {
                    showToast(it.message)
                }
            }.onFailure {
                showToast(it.message)
            }
            dismissLoadingDialog()
        }
    }

    companion object {

        /**
         * Shared key between createIntent and onCreate; launching without createIntent must use
         * this same key.
         */
        private const val EXTRA_NFT_ENTITY = "NFTEntity"

        /**
         * 创建Nft转账页面的Intent
         * @param context 上下文
         * @param nft nftEntity
         */
        fun createIntent(context: Context, nft: NftEntity): Intent {
            // Builds the only Intent shape onCreate accepts: this activity with the entity stored
            // as a parcelable extra.
            return Intent(context, NftTransferActivity::class.java).apply {
                putExtra(EXTRA_NFT_ENTITY, nft)
            }
        }
    }
}
