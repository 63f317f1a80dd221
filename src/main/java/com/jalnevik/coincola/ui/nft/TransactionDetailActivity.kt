/*
 * Shows the details of one NFT transaction event. The event comes either from the launching intent
 * or, when only an id is passed, from a network request. onCreate reads both extras, sets up click
 * handlers and then renders or fetches the event. showNftEvent stores the event in the nftEvent
 * field. The click handlers read that field when clicked, so they act on whichever event was last
 * shown, including one fetched by id. The image loads twice: once with rounded corners into the
 * thumbnail, and once blurred as the header background.
 */
package com.jalnevik.coincola.ui.nft

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.load
import coil.request.ImageRequest
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.nft.NftEvent
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.glide.BlurTransformation
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.utils.TransactionStatusHelper
import com.jalnevik.coincola.view.pop.AlertPopup
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.jalnevik.coincola.databinding.ActivityTransactionDetailBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import coil.transform.RoundedCornersTransformation
import android.annotation.SuppressLint

class TransactionDetailActivity : BaseBindingActivity<ActivityTransactionDetailBinding>() {

    /**
     * Filled from the intent or by showNftEvent; the copy and link handlers read it at click time.
     */
    private var nftEvent: NftEvent? = null
    private var nftEventId: String? = null

    /**
     * Solid colour shown in the thumbnail until the image has loaded.
     */
    private val placeholderDrawable = ColorDrawable(0xffbec5cd.toInt())

    companion object {
        private const val EXTRA_NFT_EVENT = "NftEvent"
        private const val EXTRA_NFT_EVENT_ID = "NftEventId"
        // Carries the whole event, so the screen renders at once without a network call.
        fun createEventIntent(context: Context, nftEvent: NftEvent): Intent {
            val intent = Intent(context, TransactionDetailActivity::class.java)
            intent.putExtra(EXTRA_NFT_EVENT, nftEvent)
            return intent
        }
        // Carries only the id, so the screen fetches the event itself in onCreate.
        fun createEventIdIntent(context: Context, nftEventId: String): Intent {
            val intent = Intent(context, TransactionDetailActivity::class.java)
            intent.putExtra(EXTRA_NFT_EVENT_ID, nftEventId)
            return intent
        }
    }
    

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UltimateBarX.statusBarOnly(this).fitWindow(false).light(true).apply()
        // The status bar is drawn over the window (fitWindow false), so the title bar is padded
        // down by the status bar height to keep its content below it.
        binding.layoutTitleBar.setPadding(0, UltimateBarX.getStatusBarHeight(), 0, 0)

        nftEvent = intent.getParcelableExtra(EXTRA_NFT_EVENT)
        nftEventId = intent.getStringExtra(EXTRA_NFT_EVENT_ID)
        
        binding.ivBack.setOnClickListener {
            finish()
        }
        binding.tvToValue.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(null, nftEvent?.to))
                showToast(getString(R.string.copy_succeed) + nftEvent?.to)
            }
        }
        binding.tvContractValue.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(null, nftEvent?.contract))
                showToast(getString(R.string.copy_succeed) + nftEvent?.contract)
            }
        }

        binding.tvTxidValue.setOnClickListener { view ->

            nftEvent?.txid_url?.let {
                view.context.startActivity(WebActivity.newIntent(view.context, null, it))
            }

        }
         binding.tvTxidValue.paint.flags = Paint.UNDERLINE_TEXT_FLAG
         binding.tvTxidValue.paint.isAntiAlias = true

        binding.ivTxidCopy.setOnClickListener {

            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(null, nftEvent?.txid))
                showToast(resources.getString(R.string.copy_succeed) + nftEvent?.txid)
            }

        }
        binding.tvTxid.setOnClickListener {
            
            AlertPopup.show(this, it, getString(R.string.warm_tips), getString(R.string.nft_transfer_txid_tips), -10)
        }
        
        // A passed event takes priority; otherwise the id extra must be present, and launching
        // with neither extra throws a NullPointerException from !!.
        nftEvent?.let { showNftEvent(it) } ?: requestNftTransactionDetail(nftEventId!!)
    }


    private fun requestNftTransactionDetail(nftEventId: String) {
        // The loading dialog is shown on the main thread. The request runs on IO inside
        // runCatching, so exceptions become a failure Result that is handled back on the main
        // thread. dismissLoadingDialog runs after either branch.
        lifecycleScope.launch {
            showLoadingDialog()
            withContext(Dispatchers.IO) {
                kotlin.runCatching {
                    RetrofitClient.instance.nftApi.getNftEventDetail(nftEventId)
                }
            }.onSuccess { nftEventResponse->
                if (nftEventResponse.success){
                    // A successful response is assumed to carry data; a null data here throws.
                    showNftEvent(nftEventResponse.data!!)
                }else{
                    showToast(nftEventResponse.message)
                }
            }.onFailure {
                // Falls back to the exception's toString when it has no message.
                showToast(it.message?:"$it")
            }
            dismissLoadingDialog()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showNftEvent(nftEvent: NftEvent) {
        this.nftEvent = nftEvent

        binding.tvNftName.text = nftEvent.name
        binding.tvTokenIdValue.text = nftEvent.token_id
        binding.tvStatusValue.text = getString(
            TransactionStatusHelper.getStatusStringRes(
                nftEvent.status,
                nftEvent.type
            )
        )
        binding.tvChainValue.text = nftEvent.chain_name
        // Shortens long values to their first 5 and last 4 characters, e.g. "0xabcdef0123456789"
        // becomes "0xabc...6789"; the full value is still what gets copied on click.
        binding.tvContractValue.text = "${nftEvent.contract.take(5)}...${nftEvent.contract.takeLast(4)}"
        binding.tvToValue.text = "${nftEvent.to.take(5)}...${nftEvent.to.takeLast(4)}"
        // Hides the whole txid row (label, value and copy icon) when there is no txid. Visibility
        // is set in both branches, so a later call with a txid shows the row again.
        if (nftEvent.txid.isNullOrEmpty()){
            binding.tvTxid.visibility=View.GONE
            binding.tvTxidValue.visibility=View.GONE
            binding.ivTxidCopy.visibility=View.GONE
        }else{
            binding.tvTxid.visibility=View.VISIBLE
            binding.tvTxidValue.visibility=View.VISIBLE
            binding.ivTxidCopy.visibility=View.VISIBLE
            binding.tvTxidValue.text = nftEvent.txid
        }
        binding.tvTimeValue.text = TimeUtil.format(nftEvent.created.toLong(), "yyyy/MM/dd HH:mm:ss")

        binding.ivNftImage.load(nftEvent.image){
            placeholder(placeholderDrawable)
            transformations(
             RoundedCornersTransformation(SystemUtils.dip2px(4F).toFloat()),
            )
        }

        // Blurred copy of the NFT image as the header background
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                kotlin.runCatching {
                    // The request is run directly rather than into a view, so the blurred result
                    // (radius 25) can be used as a background drawable.
                    val imageRequest = ImageRequest.Builder(this@TransactionDetailActivity)
                        .data(nftEvent.image)
                        .transformations(
                            BlurTransformation(
                                this@TransactionDetailActivity,
                                25F
                            )
                        )
                        .build()
                    Coil.imageLoader(this@TransactionDetailActivity).execute(imageRequest).drawable
                }
            }.onSuccess {
                // withContext has returned to the main thread here, so the view can be updated
                // safely.
                binding.layoutNftBackground.background=it
            }
        }
    }
}
